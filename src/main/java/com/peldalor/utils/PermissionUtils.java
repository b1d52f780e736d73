/*
 * Checks and requests runtime permissions for storage, media images, recording, accounts,
 * notifications and media location, choosing the permission by API level. The has... methods only
 * query the current grant state. Each check... method requests a missing permission from the
 * activity and returns false, so the caller continues in its permission-result callback under the
 * same request code. It returns true when nothing has to be asked.
 */
package com.peldalor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static boolean hasWritePermission(Context con) {
        // From API 33 this returns true without any check; below API 33 it reports the
        // WRITE_EXTERNAL_STORAGE grant.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(con, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasMediaPermission(Context con, String imgPermission) {
        // The argument is used only on API 33. From API 34 the check is always the user-selected
        // media permission, so a partial selection made by the user counts as granted. Below API
        // 33 the check is WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= 34) {
            imgPermission = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            imgPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        return ContextCompat.checkSelfPermission(con, imgPermission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermission(Context con, String permission) {
        return ContextCompat.checkSelfPermission(con, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkWritePermission(Activity activity, int REQ) {
        // Activity.requestPermissions exists only from API 23 (M); below that version true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasWritePermission(activity)) {
            String[] permission = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            activity.requestPermissions(permission, REQ);
            return false;
        }
        return true;
    }

    public static boolean checkImagePermission(Activity activity, int REQ) {
        // The grant is tested through hasMediaPermission, and the request asks for the set that
        // imagePermissionStr gives for the same API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasMediaPermission(activity, Manifest.permission.READ_MEDIA_IMAGES)) {
            String[] permission = imagePermissionStr();
            activity.requestPermissions(permission, REQ);
            return false;
        }
        return true;
    }

    public static boolean checkSelectedPermission(Context con, String imgPermission) {
        // && binds tighter than ||. Below API 34 the result is true. From API 34 it is true only
        // when the user-selected permission is granted and imgPermission is not, meaning the user
        // allowed a partial selection rather than full access.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || ContextCompat.checkSelfPermission(con, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(con, imgPermission) != PackageManager.PERMISSION_GRANTED;
    }

    public static String[] imagePermissionStr() {
        // From API 34 both full image access and user-selected access are requested. Exactly API
        // 33 asks for images only, and lower versions ask for WRITE_EXTERNAL_STORAGE.
        String[] permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permission = new String[] { Manifest.permission.READ_MEDIA_IMAGES
                    , Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED };
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            permission = new String[] { Manifest.permission.READ_MEDIA_IMAGES };
        } else {
            permission = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        }
        return permission;
    }

    public static boolean checkRecordPermission(Activity activity, int REQ) {
        // Follows the same request pattern for RECORD_AUDIO.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            String[] permission = new String[] { Manifest.permission.RECORD_AUDIO };
            activity.requestPermissions(permission, REQ);
            return false;
        }
        return true;
    }

    public static boolean checkAccountPermission(Activity activity, int REQ) {
        // Follows the same request pattern for GET_ACCOUNTS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermission(activity, Manifest.permission.GET_ACCOUNTS)) {
            String[] permission = new String[] { Manifest.permission.GET_ACCOUNTS };
            activity.requestPermissions(permission, REQ);
            return false;
        }
        return true;
    }

    public static boolean checkNotificationPermission(Activity activity, int REQ) {
        // The notification permission is requested only from API 33; older versions return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPermission(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            String[] permission = new String[] { Manifest.permission.POST_NOTIFICATIONS };
            activity.requestPermissions(permission, REQ);
            return false;
        }
        return true;
    }

    public static boolean checkMediaLocationPermission(Activity activity, int REQ) {
        // ACCESS_MEDIA_LOCATION is requested only from API 29 (Q); below that version true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasPermission(activity, Manifest.permission.ACCESS_MEDIA_LOCATION)) {
            String[] permission = new String[] { Manifest.permission.ACCESS_MEDIA_LOCATION };
            activity.requestPermissions(permission, REQ);
            return false;
        }
        return true;
    }

}
