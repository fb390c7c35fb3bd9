package com.zalvavo.ringstop.service;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.zalvavo.ringstop.R;

/**
 * A class to centralize permissions handling
 */
public class PermissionHandler {

    /**
     * Also used as the request code, so onRequestPermissionsResult receives 1 for this request.
     */
    public static final int RECORD_AUDIO = 1;

    /**
     * Request permission to the user for the desired permission
     *
     * @param permissionConst the permission constant
     * @param activity        the Activity calling for permission
     */
    public static void askForPermission(int permissionConst, Activity activity) {
        // Below API 23 permissions are granted at install time, so there is nothing to request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Check if permission has already been granted and request for it if needed
            switch (permissionConst) {
                // Case to check for record audio permission
                case RECORD_AUDIO:
                    // If the permission is already granted no need to pursue it anymore
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                        break;

                    // Check if the permission has already been refused by the user
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))
                        Toast.makeText(activity, activity.getString(R.string.record_audio_is_required), Toast.LENGTH_LONG).show();
                    else
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO);
                // The RECORD_AUDIO case falls through to here, which only breaks.
                default:
                    break;
            }
        }
    }

    /**
     * Check if the permission is already accepted
     *
     * @param activity       the activity calling the permission
     * @param permissionCode the permission code
     * @return true if permission already accepted, false otherwise
     */
    public static boolean checkPermission(Activity activity, int permissionCode) {
        // Below API 23 this always reports granted.
        boolean res = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (permissionCode) {
                case RECORD_AUDIO:
                    res = (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED);
                    break;
                default:
                    // On API 23+ an unknown code reports not granted.
                    res = false;
                    break;
            }
        }
        return res;
    }
}
