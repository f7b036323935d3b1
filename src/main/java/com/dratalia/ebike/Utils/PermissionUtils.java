/*
 * A single helper that sends the user to this app's details page in the system settings.
 */
package com.dratalia.ebike.Utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionUtils {

    /**
     * Opens this app's page in the system settings, where the user can grant a permission that was
     * denied for good; newTask starts it outside the app's task.
     */
    public static void openPermissionSettings(Activity activity, boolean newTask) {
        // The package URI selects which app's details page opens.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        if (newTask) {
            // Needed only when the activity should not host the settings page in its own task; an
            // Activity can start it without the flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }
}
