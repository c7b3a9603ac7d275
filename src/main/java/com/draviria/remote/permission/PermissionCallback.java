package com.draviria.remote.permission;

/**
 * Interface for permission callback implementing class result delivery.
 *
 */
public interface PermissionCallback {

        /**
         * Receives the request code that was given to requestPermission.
         */
        public abstract void onGranted(int requestCode);

        /**
         * Also called when the result array is empty.
         */
        public abstract void onDenied(int requestCode);

}
