/*
 * Shows a full-screen list of holiday calendars, each with a checkbox, and converts the selection
 * to and from a preference string. initHolidayList builds a fixed list of names and then reads
 * "CountryList" from Utils.prefs, whose format is a "Holiday" prefix followed by "_index" for each
 * selected entry. The shared checked array holds the selection state: the adapter reads it when
 * binding rows, the row click listener flips it, and getCheckedCountry rebuilds the string from
 * it. getCheckedCountry works only after onCreate has run, because checked is allocated there.
 */
package com.peldalor.nav;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import java.util.ArrayList;

public class SettingsHolidayDialog extends Dialog {

    private Context context;
    private ArrayList<Country> holidaysArray = new ArrayList<>();

    private CountryArrayAdapter countryAdapter;
    /**
     * Scratch list that is rebuilt on every getCheckedCountry call and cleared first, so repeated
     * calls do not pile up indices.
     */
    private final ArrayList<Integer> selectedPos = new ArrayList<>();
    /**
     * Holds one flag per entry of holidaysArray, at the same index; this array is the only
     * selection state the adapter and getCheckedCountry use.
     */
    private boolean[] checked;

    public SettingsHolidayDialog(Context context) {
        super(context, R.style.TranslucentDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_holiday_dialog);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        initToolbar();
        initHolidayList();
    }

    private void initToolbar() {
        Utils.customStatusBarColor(this, R.color.color_setting);

        TextView dialogTitle = findViewById(R.id.toolbar_title);
        dialogTitle.setText(context.getString(R.string.setting_58));

        ImageView btnClose = findViewById(R.id.toolbar_close);
        btnClose.setOnClickListener(view -> dismiss());
    }
    
    private void initHolidayList() {
        // A name's position in this list is the number stored in the preference, so inserting or
        // reordering entries would make saved indices point at different holidays.
        holidaysArray.add(new Country("Australian Holidays"));
        holidaysArray.add(new Country("Österreichische Ferien"));
        holidaysArray.add(new Country("Feriados Brasileiros"));
        holidaysArray.add(new Country("Canadian Holidays"));
        holidaysArray.add(new Country("中国节假日"));
        holidaysArray.add(new Country("Christian Holidays"));
        holidaysArray.add(new Country("Danske Helligdage"));
        holidaysArray.add(new Country("Nederlandse Feestdagen"));
        holidaysArray.add(new Country("Suomalainen Lomien"));
        holidaysArray.add(new Country("Vacances Scolaires"));
        holidaysArray.add(new Country("Deutsch Urlaub"));
        holidaysArray.add(new Country("Ελληνική διακοπές"));
        holidaysArray.add(new Country("Hong Kong Holidays"));
        holidaysArray.add(new Country("Indian Holidays"));
        holidaysArray.add(new Country("Liburan Indonesia"));
        holidaysArray.add(new Country("Laethanta saoire na hÉireann"));
        holidaysArray.add(new Country("Islamic Holidays"));
        holidaysArray.add(new Country("Vacanze Italiane"));
        holidaysArray.add(new Country("日本の祝日"));
        holidaysArray.add(new Country("Jewish Holidays"));
        holidaysArray.add(new Country("Cuti Malaysia"));
        holidaysArray.add(new Country("días festivos en México"));
        holidaysArray.add(new Country("New Zealand Holidays"));
        holidaysArray.add(new Country("Norske Helligdager"));
        holidaysArray.add(new Country("Philippines Holidays"));
        holidaysArray.add(new Country("Polskie święta"));
        holidaysArray.add(new Country("Feriados Portugueses"));
        holidaysArray.add(new Country("Российские праздники"));
        holidaysArray.add(new Country("Singapore Holidays"));
        holidaysArray.add(new Country("South Africa Holidays"));
        holidaysArray.add(new Country("대한민국 공휴일"));
        holidaysArray.add(new Country("Vacaciones en España"));
        holidaysArray.add(new Country("Svenska Helgdagar"));
        holidaysArray.add(new Country("台灣節假日"));
        holidaysArray.add(new Country("UK Holidays"));
        holidaysArray.add(new Country("US Holidays"));
        holidaysArray.add(new Country("ngày lễ việt"));

        // Allocated only after the list is filled, so its length matches the number of entries
        // (37).
        checked = new boolean[holidaysArray.size()];

        // With the default "Holiday", split yields a single token and the loop below never runs,
        // so nothing is checked. "Holiday_0_35" sets checked[0] and checked[35]. The XOR toggles,
        // so a repeated index such as "Holiday_2_2" leaves entry 2 unchecked. An index outside
        // 0–36 throws ArrayIndexOutOfBoundsException, and a non-numeric token throws
        // NumberFormatException.
        String str = Utils.prefs.getString("CountryList", "Holiday");
        String[] arrayString = str.split("_");
        // Starts at 1 to skip the "Holiday" prefix token.
        for (int i = 1; i < arrayString.length; i++) {
            checked[Integer.parseInt(arrayString[i])] ^= true;
        }

        RecyclerView recyclerView = findViewById(R.id.holidays_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        countryAdapter = new CountryArrayAdapter(context, holidaysArray);
        recyclerView.setAdapter(countryAdapter);
    }

    /**
     * Returns "Holiday" followed by "_i" for each checked index in ascending order. For example,
     * flags at 4 and 19 give "Holiday_4_19", and no flags give plain "Holiday", which is the same
     * default initHolidayList reads.
     */
    public String getCheckedCountry() {
        StringBuilder builder = new StringBuilder().append("Holiday");

        selectedPos.clear();

        for (int i = 0; i < checked.length; i++) {
            if (checked[i])
                selectedPos.add(i);
        }

        for (int i = 0; i < selectedPos.size(); i++) {
            builder.append("_")
                    .append(selectedPos.get(i));
        }

        return builder.toString();
    }

    /**
     * Binds names from the outer list and checkbox state from the outer checked array. It stores
     * no selection of its own.
     */
    private class CountryArrayAdapter extends RecyclerView.Adapter {

        Context context;
        private ArrayList<Country> items = new ArrayList<>();

        private CountryArrayAdapter(Context context, ArrayList<Country> list) {
            this.context = context;
            this.items = list;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.settings_holiday_item, viewGroup, false);
            return new CountryHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CountryHolder countryHolder = (CountryHolder) holder;
            Country model = items.get(position);

            countryHolder.holidays_country.setText(model.getCountry());
            countryHolder.holidays_check.setId(position);
            // Every bind sets the checkbox from checked, so a recycled row never keeps the
            // previous row's state.
            countryHolder.holidays_check.setChecked(checked[position]);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class CountryHolder extends RecyclerView.ViewHolder {
            TextView holidays_country;
            CheckBox holidays_check;

            private CountryHolder(@NonNull View itemView) {
                super(itemView);
                holidays_country = itemView.findViewById(R.id.holidays_country);
                holidays_check = itemView.findViewById(R.id.holidays_check);
                // A tap anywhere on the row flips that row's flag. notifyDataSetChanged then
                // rebinds all rows so the checkbox shows the new value.
                itemView.setOnClickListener(v -> {
                    checked[getAbsoluteAdapterPosition()] = !checked[getAbsoluteAdapterPosition()];
                    countryAdapter.notifyDataSetChanged();
                });
            }
        }
    }

    /**
     * Wraps a display name. The adapter reads it through getCountry.
     */
    private class Country {
        String country;
        boolean checked = false;

        private Country() {
        }

        private Country(String country) {
            this.country = country;
        }

        private Country(String country, boolean checked) {
            this.country = country;
            this.checked = checked;
        }

        private String getCountry() {
            return country;
        }

        private void setCountry(String country) {
            this.country = country;
        }

        private boolean isChecked() {
            return checked;
        }

        private void setChecked(boolean checked) {
            this.checked = checked;
        }

        private void toggleChecked() {
            this.checked = !this.checked;
        }
    }

}
