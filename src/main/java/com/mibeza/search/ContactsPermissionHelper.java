/*
 * Routes the READ_CONTACTS permission flow for MainActivity. requestContactsPermission restarts
 * the contacts loader when access is already granted. When a rationale is due, it hands the
 * activity a retry command; otherwise it asks the system with request code 0.
 * onRequestPermissionsResult handles the answer for that same code, so both must keep using 0.
 */
package com.mibeza.search;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.Command;
import permissions.dispatcher.PermissionUtils;

final class ContactsPermissionHelper {
  private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS};

  static void onRequestPermissionsResult(MainActivity activity, int requestCode, int[] grantResults) {
    // Only request code 0, the one both requests here use, is handled; any other code is ignored.
    if (requestCode == 0) {
      if (PermissionUtils.verifyPermissions(grantResults)) {
        activity.restartContactsLoader();
      } else {
        // Denied: if a rationale would still be shown, the user can be asked again; otherwise the
        // contact limit is cleared instead.
        if (PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS)) {
          activity.showContactsPermissionDenied();
        } else {
          activity.clearContactLimit();
        }
      }
    }
  }

  static void requestContactsPermission(MainActivity activity) {
    if (PermissionUtils.hasSelfPermissions(activity, PERMISSIONS)) {
      activity.restartContactsLoader();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS)) {
        activity.runCommand(new RetryPermissionCallback(activity));
      } else {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, 0);
      }
    }
  }

  /**
   * Holds the activity weakly so a pending command does not keep it alive; a retry after it is
   * gone does nothing.
   */
  private static final class RetryPermissionCallback implements Command {
    private final WeakReference<MainActivity> activityRef;

    private RetryPermissionCallback(MainActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void retryPermissionRequest() {
      MainActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      ActivityCompat.requestPermissions(activity, PERMISSIONS, 0);
    }
  }
}
