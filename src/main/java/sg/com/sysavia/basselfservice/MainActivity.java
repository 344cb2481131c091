/*
 * Starts the Cordova web app: initializes Firebase, asks for notification permission on Android 13
 * and later, may send the task to the background, then loads the launch URL; the permission result
 * returns through onRequestPermissionsResult.
 */
package sg.com.sysavia.basselfservice;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    /**
     * Links the permission callback back to the request made in getNotificationPermission.
     */
    final int NOTIFICATION_PERMISSION_REQUEST_CODE = 112;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);

        // Levels above S_V2 are API 33 and up, where posting notifications needs a runtime grant.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            this.getNotificationPermission();
        }

        // A missing cdvStartInBackground extra counts as false, so normal launches stay in front.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        loadUrl(launchUrl);
    }

    public void getNotificationPermission() {
        // Any failure while requesting the permission is ignored so the activity keeps running.
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST_CODE);
            }
        }catch(Exception e) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The Cordova base class still receives every result before this request code is checked.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case NOTIFICATION_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
            }
        }
    }
}
