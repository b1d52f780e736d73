/*
 * Full-screen photo viewer. It takes a list of file paths and a starting position from the
 * launching intent and pages through them in a ViewPager, keeping a "n / total" counter and
 * currentPos in step with the selected page. Taps on a page come back from the adapter through
 * clickPhotoView and slide the top bar in or out. Buttons reach photoViewOnClick to close, share
 * or show info. Info reads EXIF data, formats size, resolution, date, address and device, and
 * hands them to PhotoPopupWindow.
 */
package com.peldalor.photo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.PermissionUtils;
import com.peldalor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoFullScreenActivity extends BaseActivity {

    private RelativeLayout photo_top;
    private TextView photo_count;
    private PhotoFullScreenViewPager viewPager;
    private Animation animSlideUpTop, animSlideDownTop;

    private ArrayList<String> photoArray = new ArrayList<>();
    /**
     * Index in photoArray of the page on screen. Share and info both read the photo at this index.
     */
    private int currentPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_fullscreen_view);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));

        findViews();
        initUI();
        backPressedCallback();
    }

    private void findViews() {
        viewPager = findViewById(R.id.photoView_pager);
        photo_top = findViewById(R.id.photoView_top);
        photo_count = findViewById(R.id.photoView_count);

        animSlideUpTop = AnimationUtils.loadAnimation(this, R.anim.slide_up_to_top);
        animSlideDownTop = AnimationUtils.loadAnimation(this, R.anim.slide_down_from_top);
    }

    private void initUI() {
        Intent intent = getIntent();
        // Only the presence of "trash" is checked, not its value; when present, the share button
        // is hidden.
        if (intent.hasExtra("trash"))
            findViewById(R.id.photoView_share).setVisibility(View.GONE);

        int intPosition = intent.getIntExtra("position", 0);
        // The intent must carry this list, because the adapter, the counter and every later lookup
        // use it.
        photoArray = intent.getStringArrayListExtra("photoArray");
        int pageMargin = getResources().getDimensionPixelSize(R.dimen.dimen_16);

        PhotoFullScreenAdapter adapter = new PhotoFullScreenAdapter(this, Glide.with(this), photoArray);

        viewPager.setAdapter(adapter);
        // Keeps two pages on each side of the current one created, so nearby photos are already
        // loaded when swiped to.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPageMargin(pageMargin);
        viewPager.setPageMarginDrawable(R.drawable.fullscreen_photo_margin);
        viewPager.setCurrentItem(intPosition);

        // memo_037 receives the 1-based position and the total; for example, position 0 of 5
        // photos gives the arguments 1 and 5.
        photo_count.setText(String.format(getString(R.string.memo_037), intPosition+1, photoArray.size()));

        // Set here directly because the listener is attached after setCurrentItem and does not see
        // the initial page.
        currentPos = intPosition;
        
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageSelected(int i) {
                photo_count.setText(String.format(getString(R.string.memo_037), i+1, photoArray.size()));
                currentPos = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });

        Utils.photoMaskVisibility(findViewById(R.id.photoView_mask));
    }

    public void photoViewOnClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.photoView_close) {
            finish();
        } else if (viewId == R.id.photoView_info) {
            // 9205 must match the request code handled in onRequestPermissionsResult, which calls
            // showImageInfo once the permission is granted.
            if (PermissionUtils.checkMediaLocationPermission(this, 9205)) {
                showImageInfo();
            }
        } else if (viewId == R.id.photoView_share) {
            // The path becomes a shareable Uri through Utils.getFileUri. The read-permission flag
            // lets the chosen app open it.
            String path = photoArray.get(currentPos);

            Uri externalUri = Utils.getFileUri(this, new File(path));
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, externalUri);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.title_24)));
        }
    }

    private void showImageInfo() {
        String path = photoArray.get(currentPos);
        ExifInterface exif;

        // If the file cannot be opened as EXIF, an IOException leads to a toast and no popup.
        try {
            exif = new ExifInterface(path);

            showExif(exif, path);
        } catch (IOException e) {
            Utils.showToast(this, getString(R.string.file_08));
        }
    }

    // Display the information of the image
    private void showExif(ExifInterface exif, String path) {
        // File Pathway
        File file = new File(path);
        String filename = getString(R.string.file_09) + " : " + path;

        // File Volume
        long fileLength = file.length();
        String fileSize;
        // The division happens on longs before Math.round, so the result is truncated to one
        // decimal. For example, 2,700,000 bytes gives 27,000,000 / 1,048,576 = 25, which becomes
        // "2.5MB". Below 1 MiB, 5,000 bytes gives 4 kB.
        if (fileLength >= 1024 * 1024) {
            double fileLengthMB = Math.round(fileLength * 10 / (1024 * 1024)) / 10.0;
            fileSize = fileLengthMB + "MB";
        } else {
            long fileLengthKB = Math.round(fileLength/1024);
            fileSize = fileLengthKB + "kB";
        }
        String filediskSize = getString(R.string.file_10) + " : " + fileSize;

        // File Resolution
        String imageWidth = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
        String imageHeight = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
        // A missing or non-numeric EXIF tag counts as 0. The product is an int.
        int imageResolutionInt = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                * exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
        String imageResolution;
        // The arithmetic is integer and truncating. A 4000 x 3000 image gives 120,000,000 /
        // 1,000,000 = 120, shown as "12.0MP". A 640 x 480 image gives 307,200 pixels, shown as
        // "0.3MP". A 50 x 50 image gives 2,500 pixels, shown as "2kP".
        if (imageResolutionInt >= 100000) {
            double imageResolutionMB = Math.round(imageResolutionInt * 10 / 1000000) / 10.0;
            imageResolution = imageResolutionMB + "MP";
        } else if (imageResolutionInt >= 1000) {
            long imageResolutionKB = Math.round(imageResolutionInt / 1000);
            imageResolution = imageResolutionKB + "kP";
        } else {
            imageResolution = imageResolutionInt + "px";
        }

        String resolution = getString(R.string.file_11) + " : " + imageWidth + " x " + imageHeight + " (" + imageResolution + ")";

        // Combine all data, Pathway, Volume and Resolution.
        String details = filename + "\n\n" + filediskSize + "\n\n" + resolution;

        // Photo taken time
        String photoTakenTime;

        String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
        // A missing or empty DateTime tag shows the file_16 text instead of a date.
        if (!TextUtils.isEmpty(dateTime)) {
            photoTakenTime = ConvertDateFormat(dateTime);
        } else {
            photoTakenTime = getString(R.string.file_16);
        }

        // Got the photo location information
        double[] latLong = exif.getLatLong();

        // Without GPS tags the coordinates default to 0, 0, and that point is still looked up.
        if (latLong == null)
            latLong = new double[2];

        // Location change from LAT / LNG to address
        String location = getAddress(latLong[0], latLong[1]);

        // Device type
        String deviceType;

        String maker = exif.getAttribute(ExifInterface.TAG_MAKE);
        if (!TextUtils.isEmpty(maker)) {
            String model = exif.getAttribute(ExifInterface.TAG_MODEL);
            if (!TextUtils.isEmpty(model)) {
                deviceType = maker + " " + model;
            } else {
                deviceType = maker;
            }
        } else {
            deviceType = getString(R.string.file_18);
        }


        PhotoPopupWindow popup = new PhotoPopupWindow(this, path, details, photoTakenTime, location, deviceType);
        popup.show();
    }

    /**
     * Asks Geocoder for at most one match. An IOException leaves the list null, and null or empty
     * shows file_17. Otherwise the non-null parts are joined in order: country, admin area,
     * locality, sub-locality, thoroughfare. For example, a match with only a country and a
     * locality gives "Country Locality " with a trailing space.
     */
    private String getAddress(double lat, double lng) {
        List<Address> addressList = null;
        String address;

        try {
            Geocoder geocoder = new Geocoder(this);
            addressList = geocoder.getFromLocation(lat, lng, 1);
        } catch (IOException ignored) {
        }

        if (addressList != null && !addressList.isEmpty()) {
            String country = addressList.get(0).getCountryName();
            String city = addressList.get(0).getAdminArea();
            String local = addressList.get(0).getLocality();
            String sub_local = addressList.get(0).getSubLocality();
            String thoroughfare = addressList.get(0).getThoroughfare();

            StringBuilder stringBuilder = new StringBuilder();

            if (country != null)
                stringBuilder.append(country).append(" ");
            if (city != null)
                stringBuilder.append(city).append(" ");
            if (local != null)
                stringBuilder.append(local).append(" ");
            if (sub_local != null)
                stringBuilder.append(sub_local).append(" ");
            if (thoroughfare != null)
                stringBuilder.append(thoroughfare);

            address = stringBuilder.toString();
        } else {
            address = getString(R.string.file_17);
        }

        return address;
    }

    // Change Time Format
    public String ConvertDateFormat(String input) {
        String[] input_array = input.split("\\s+");
        String[] input_date = input_array[0].split(":");
        String[] input_time = input_array[1].split(":");

        // Year, Month, Date, Format
        String date = DateUtils.format(Integer.parseInt(input_date[0]),
                Integer.parseInt(input_date[1])-1,
                Integer.parseInt(input_date[2]),
                ".", true, false);

        // Hour, Minute, 1-12 Format
        String time = DateUtils.format12hour(input_time[0]+":"+input_time[1]);

        return date + "  " + time;
    }

    /**
     * Visibility is changed before the animation starts, so the next tap tests the new state and
     * alternates hide and show.
     */
    public void clickPhotoView() {
        if (photo_top.getVisibility() == View.VISIBLE) {
            photo_top.setVisibility(View.GONE);
            photo_top.startAnimation(animSlideUpTop);
        } else {
            photo_top.setVisibility(View.VISIBLE);
            photo_top.startAnimation(animSlideDownTop);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request 9205 is handled, and only when its first result is granted; a denial does
        // nothing.
        if (requestCode == 9205) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showImageInfo();
            }
        }
    }

    /**
     * Back always closes the viewer.
     */
    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }
}
