/*
 * Hosts a GalleryFragment for picking media Uris and hands the picked list back to the caller as
 * the activity result. Callers launch it through startActivity, which packs the limit, the earlier
 * selection and the media type filters into extras that onCreate passes to the fragment. Sort
 * order and column counts for the folder and media views come from Utils.prefs, and a toolbar
 * popup saves them when they change. The fragment reports bucket clicks and selection changes
 * through its Callbacks so the toolbar title and icon can follow. From API 34, a header can open
 * app settings or ask for image access again, and both routes restart the activity.
 */
package com.peldalor.lib.louvre.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.peldalor.dialog.popupwindows.PopupGalleryFolder;
import com.peldalor.dialog.popupwindows.PopupGalleryImage;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.PermissionUtils;
import com.peldalor.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class GalleryActivity extends BaseActivity implements GalleryFragment.Callbacks, View.OnClickListener {

    private static final String EXTRA_MEDIA_TYPE_FILTER = "extra.MEDIA_TYPE_FILTER";
    private static final String EXTRA_MAX_SELECTION = "extra.MAX_SELECTION";
    /**
     * Carries two encodings: incoming extras hold a Serializable LinkedList, while the result
     * holds a parcelable ArrayList, which is the form getSelection reads.
     */
    private static final String EXTRA_SELECTION = "extra.SELECTION";
    /**
     * Used when the caller passes no limit or a limit of zero or less.
     */
    private static final int DEFAULT_MAX_SELECTION = 10;

    /**
     * The bucket last opened in the fragment, reused when the media sort order is reloaded.
     */
    private long bucketId = 0;
    private TextView title;
    private ImageView allPhoto;
    private GalleryFragment mFragment;

    private int maxSelection = 0;

    /**
     * Builds the launch intent and starts it for a result with a fade-in; an empty filter list
     * leaves the filter extra out.
     */
    public static void startActivity(Activity activity, int requestCode, int maxSelection, List<Uri> selection, String... mediaTypeFilters) {

        Utils.callActivityForResult(activity, buildIntent(activity, maxSelection, selection, mediaTypeFilters), requestCode, R.anim.n_fade_in);
    }

    private static Intent buildIntent(Context context, int maxSelection, List<Uri> selection, String[] mediaTypeFilters) {

        Intent intent = new Intent(context, GalleryActivity.class);

        // A limit of 0 is left out, so onCreate falls back to 10.
        if (maxSelection > 0) {
            intent.putExtra(EXTRA_MAX_SELECTION, maxSelection);
        }

        if (selection != null) {
            // A LinkedList goes in through the Serializable overload, which is why onCreate reads
            // it back with getSerializableExtra.
            intent.putExtra(EXTRA_SELECTION, new LinkedList<>(selection));
        }

        if (mediaTypeFilters != null && mediaTypeFilters.length > 0) {

            intent.putExtra(EXTRA_MEDIA_TYPE_FILTER, mediaTypeFilters);
        }

        return intent;
    }

    /**
     * Reads only the result intent written by mFinish; returns null when the extra is missing.
     */
    public static List<Uri> getSelection(Intent intent) {

        return intent.getParcelableArrayListExtra(EXTRA_SELECTION);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_activity);
        loadAdView();
        // setupToolbar runs before mFragment is assigned; this works only because the initial
        // toolbar state, type 0, never touches the fragment.
        setupToolbar();
        setupHeader();
        getPreference();
        mFragment = (GalleryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_gallery);

        // The limit must reach the fragment before any selection is set.
        maxSelection = getIntent().getIntExtra(EXTRA_MAX_SELECTION, DEFAULT_MAX_SELECTION);
        mFragment.setMaxSelection(maxSelection);

        if (getIntent().hasExtra(EXTRA_SELECTION)) {

            mFragment.setSelection((List<Uri>) getIntent().getSerializableExtra(EXTRA_SELECTION));
        }

        if (getIntent().hasExtra(EXTRA_MEDIA_TYPE_FILTER)) {

            mFragment.setMediaTypeFilter(getIntent().getStringArrayExtra(EXTRA_MEDIA_TYPE_FILTER));
        }
        // Needs getPreference to have run first, or the field defaults would be used.
        mFragment.initOrderBy(bucketOrderBy, mediaOrderBy);
        mFragment.initColumns(bucketColumns, mediaColumns);
        // When this flag is set, the screen opens the bucket with id 0 straight away instead of
        // listing buckets first.
        if (Utils.prefs.getBoolean("gallery_image", false)) {
            mFragment.onBucketClick(0);
        } else {
            mFragment.loadBuckets();
        }
        backPressedCallback();
    }

    private void setupToolbar() {

        title = findViewById(R.id.toolbar_title);
        allPhoto = findViewById(R.id.toolbar_action_03);

        findViewById(R.id.toolbar_action_01).setOnClickListener(this);
        findViewById(R.id.toolbar_action_02).setOnClickListener(this);
        allPhoto.setOnClickListener(this);

        resetToolbarUi();
    }

    private void setupHeader() {
        RelativeLayout galleryHeader = findViewById(R.id.gallery_header);
        // API 34 or higher, and only when PermissionUtils reports the selected image permission
        // for this app.
        if (Build.VERSION.SDK_INT >= 34) {
            if (PermissionUtils.checkSelectedPermission(this, android.Manifest.permission.READ_MEDIA_IMAGES)) {
                galleryHeader.setVisibility(View.VISIBLE);
                findViewById(R.id.header_manage).setOnClickListener(v -> {
                    try {
                        // Request code 110 is checked in onActivityResult. If the app details
                        // screen is missing, the general app settings list is opened instead.
                        Utils.callActivityForResult(this, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.parse("package:" + getPackageName())), 110, 0);
                    } catch (ActivityNotFoundException e) {
                        Utils.callActivityForResult(this, new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), 110, 0);
                    }
                });
                findViewById(R.id.header_appInfo).setOnClickListener(v -> {
                    // Request code 9105 restarts the screen whatever the user answered.
                    requestPermissions(PermissionUtils.imagePermissionStr(), 9105);
                });
            }
        }
    }

    /**
     * These field defaults differ from the preference defaults, 3 and 4 columns, that
     * getPreference writes over them during onCreate. Each old value holds the setting as it was
     * when a popup opened, so a change can be detected on dismiss.
     */
    int bucketOrderBy = 1, oldBucketOrderBy = 1;
    int bucketColumns = 2, oldBuckColumns = 2;
    int mediaOrderBy = 1, oldMediaOrderBy = 1;
    int mediaColumns = 3, oldMediaColumns = 3;

    private void getPreference() {
        bucketOrderBy = Utils.prefs.getInt("bucketOrderBy", 1);
        bucketColumns = Utils.prefs.getInt("bucketColumns", 3);
        mediaOrderBy = Utils.prefs.getInt("mediaOrderBy", 1);
        mediaColumns = Utils.prefs.getInt("mediaColumns", 4);
        oldBucketOrderBy = bucketOrderBy;
        oldBuckColumns = bucketColumns;
        oldMediaOrderBy = mediaOrderBy;
        oldMediaColumns = mediaColumns;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_action_01:
                mFinish();
                break;
            case R.id.toolbar_action_02:
                // View type 1 is the media grid; any other value is the bucket list.
                if (mFragment.getViewType() == 1) {
                    oldMediaOrderBy = mediaOrderBy;
                    oldMediaColumns = mediaColumns;
                    PopupGalleryImage popupGalleryImage = new PopupGalleryImage(this, mediaOrderBy, mediaColumns);
                    // Runs when the popup closes. For example, opening it with order 1 and 4
                    // columns and closing it with order 2 and 4 columns saves and applies only the
                    // order.
                    popupGalleryImage.setOnDismissListener(dialogInterface -> {
                        mediaOrderBy = popupGalleryImage.getMediaOrderBy();
                        mediaColumns = popupGalleryImage.getMediaColumns();
                        boolean orderByChanged = oldMediaOrderBy != mediaOrderBy;
                        boolean columnsChanged = oldMediaColumns != mediaColumns;
                        // When both settings change, the column count is written straight into the
                        // fragment field and only the order-by reload is called.
                        if (orderByChanged && columnsChanged) {
                            Utils.savePrefs("mediaColumns", mediaColumns);
                            mFragment.mediaColumns = mediaColumns;
                            Utils.savePrefs("mediaOrderBy", mediaOrderBy);
                            mFragment.mediaOrderBy(bucketId, mediaOrderBy);
                        } else if (orderByChanged){
                            Utils.savePrefs("mediaOrderBy", mediaOrderBy);
                            mFragment.mediaOrderBy(bucketId, mediaOrderBy);
                        }else if (columnsChanged){
                            Utils.savePrefs("mediaColumns", mediaColumns);
                            mFragment.mediaColumns(mediaColumns);
                        }
                    });
                    popupGalleryImage.show();
                } else {
                    oldBucketOrderBy = bucketOrderBy;
                    oldBuckColumns = bucketColumns;
                    PopupGalleryFolder popupGalleryFolder = new PopupGalleryFolder(this, bucketOrderBy, bucketColumns);
                    // Same change detection as the media branch, but for bucket settings; the
                    // bucket reorder takes no bucket id.
                    popupGalleryFolder.setOnDismissListener(dialogInterface -> {
                        bucketOrderBy = popupGalleryFolder.getBucketOrderBy();
                        bucketColumns = popupGalleryFolder.getBucketColumns();
                        boolean orderByChanged = oldBucketOrderBy != bucketOrderBy;
                        boolean columnsChanged = oldBuckColumns != bucketColumns;
                        if (orderByChanged && columnsChanged) {
                            Utils.savePrefs("bucketColumns", bucketColumns);
                            mFragment.bucketColumns = bucketColumns;
                            Utils.savePrefs("bucketOrderBy", bucketOrderBy);
                            mFragment.bucketOrderBy(bucketOrderBy);
                        } else if (orderByChanged){
                            Utils.savePrefs("bucketOrderBy", bucketOrderBy);
                            mFragment.bucketOrderBy(bucketOrderBy);
                        } else if (columnsChanged){
                            Utils.savePrefs("bucketColumns", bucketColumns);
                            mFragment.bucketColumns(bucketColumns);
                        }
                    });
                    popupGalleryFolder.show();
                }
                break;
            case R.id.toolbar_action_03:
                // Acts as a toggle: in the media grid it behaves like back, otherwise it opens
                // bucket 0.
                if (mFragment.getViewType() == 1) {
                    backAction();
                } else {
                    mFragment.onBucketClick(0);
                }
                break;
        }
    }

    @Override
    public void onBucketClick(long bucketId, int type) {

        this.bucketId = bucketId;
        setToolbarUi(type);
    }

    @Override
    public void onSelectionUpdated(int selectionSize) {

        setTitleCount(selectionSize);
    }

    @Override
    public void onMaxSelectionReached() {
        // Formats with the default locale, unlike the title, which uses Locale.US.
        Utils.showToast(this, String.format(getString(R.string.file_19), maxSelection));
    }

    @Override
    public void onWillExceedMaxSelection() {
        Utils.showToast(this, String.format(getString(R.string.file_19), maxSelection));
    }

    private void setToolbarUi(int type) {
        // Type 1 shows the count out of the limit and a folder icon; any other type shows a fixed
        // title and the all-photo icon.
        if (type == 1) {
            setTitleCount(mFragment.getSelection().size());
            allPhoto.setImageResource(R.drawable.ic_action_folder_a);
        } else {
            title.setText(getString(R.string.note_004));
            allPhoto.setImageResource(R.drawable.ic_action_allphoto_a);
        }
    }

    private void setTitleCount(int count) {

        // With 3 picked and a limit of 10, the format receives 3 and 10 as its two arguments.
        title.setText(String.format(Locale.US, getString(R.string.title_51), count, maxSelection));
    }

    private void resetToolbarUi() {

        setToolbarUi(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 110) {
            // Restarts only when the screen opened with code 110 returns and full image access is
            // now granted.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                restart();
            }
        }
        // Cleared after every result, whatever the request code.
        Utils.lockState2 = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 9105) {
            restart();
        }
    }

    private void restart() {
        // Reuses the launching intent, so the restarted screen gets the original extras rather
        // than the current selection.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    private void backAction() {
        // The fragment returns true when it has handled back itself, so the activity only resets
        // the toolbar; otherwise it closes with the selection.
        if (mFragment.onBackPressed()) {

            resetToolbarUi();
        } else {
            mFinish();
        }
    }

    private void mFinish() {
        Intent data = new Intent();
        // The cast requires the fragment to return an ArrayList. The result is always RESULT_OK,
        // back press included.
        data.putParcelableArrayListExtra(EXTRA_SELECTION, (ArrayList<Uri>) mFragment.getSelection());
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(0, R.anim.n_fade_out);
    }

    private void loadAdView() {
        AdView AdView = findViewById(R.id.adView);
        // Premium users get the ad hidden and no ad request.
        if (Utils.isPremium()) {
            AdView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdView.loadAd(adRequest);
        }
    }

}
