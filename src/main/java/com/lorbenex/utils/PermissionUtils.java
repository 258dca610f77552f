/*
 * Static helpers to check and request runtime permissions; the class cannot be instantiated.
 */
package com.lorbenex.utils;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class PermissionUtils {
        private PermissionUtils(){
        }


    /**
     * True only if every listed permission is granted; stops at the first denied one and returns
     * true for an empty list.
     */
    public static boolean checkPermissions( Context context,  String... permissions) {
        for (String permission : permissions) {
            if (!checkPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkPermission( Context context,  String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isDeviceInfoGranted( Context context) {
        // Checks only READ_EXTERNAL_STORAGE.
        return checkPermission(context, READ_EXTERNAL_STORAGE);

    }


    public static void requestPermissions( Object object,  int requestCode,  String... permissions) {
        // Requests are made only for an Activity; any other object makes this call do nothing.
        if (object instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) object, permissions, requestCode);
        }

    }
}
