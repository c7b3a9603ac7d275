package com.draviria.remote.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

/**
 * Process-wide singleton that keeps callbacks waiting for a permission dialog result, keyed by
 * request code.
 */
public class PermissionManager {
    private static PermissionManager instance = null;

    /**
     * Keyed by request code. A second request with the same code before its result arrives
     * replaces the earlier callback.
     */
    private SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<PermissionCallback>();

    private PermissionManager(){
    };

    public static PermissionManager getInstance(){
        if(instance == null){
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Method checks permission and calls back with either granted or denied.
     * 
     * @param activity
     *            Activity to check the permission. Must not be null
     * @param permission
     *            Permission string to be checked. Must not be null.
     * @param requestCode
     *            Any request code to identify requests with callback.
     * @param callback
     *            This callback will be invoked depending on check result.
     */
    public void requestPermission(Activity activity, String permission, int requestCode,
                                  PermissionCallback callback) {

        if (callback != null) {
            // Below API 23, permissions are granted at install time. The callback then fires at
            // once and no dialog is shown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted(requestCode);
            } else {
                // Stored before the dialog is requested so that onRequestPermissionsResult can
                // find it.
                pendingCallbacks.put(requestCode, callback);
                ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
            }
        }


    }

    /**
     * Method checks permission and calls back with either granted or denied.
     * This method needs to be called from the onRequestPermissionsResult method to
     * finish permission handling.
     *
     * @param requestCode
     *            Any request code to identify requests with callback.
     * @param permissions
     *            permissions to be checked
     * @param grantResults
     *            result of the request
     **/
    public boolean onRequestPermissionsResult(int requestCode, String permissions[],
                                              int[] grantResults) {
        // Codes not registered here return false, so the caller can pass the result on to other
        // handlers.
        PermissionCallback callback = pendingCallbacks.get(requestCode);
        if (callback != null) {
            // Each registered callback is answered at most once. It is removed before it runs, so
            // a callback that asks again with the same code keeps its new entry.
            pendingCallbacks.remove(requestCode);
            // Only the first permission is examined. An empty result array, as when the dialog is
            // interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted(requestCode);
            } else {
                callback.onDenied(requestCode);
            }
            return true;
        }
        return false;
    }

}
