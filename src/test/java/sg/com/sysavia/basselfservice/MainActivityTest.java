/*
 * Runs MainActivity under Robolectric through its full start-up and checks what Cordova set up:
 * the start page in the web view, the registered liveness plugin, the notification permission
 * request, and whether the task goes to the background. The second test launches it with an intent
 * extra that asks for a background start.
 */
package sg.com.sysavia.basselfservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import co.garvatix.LivenessTestPlugin;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The app starts as Android starts it. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsCordovaWithItsConfigAndAsksForNotifications() {
        // setup() runs create, start, post-create, resume and visible, so whatever those callbacks
        // did is done before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The field is read by reflection, so renaming it breaks this lookup at run time rather
        // than at compile time.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        WebView webView = (WebView) appView.getView();
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(appView.getPluginManager().getPlugin("LivenessTestPlugin") instanceof LivenessTestPlugin);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void startedInBackgroundMovesTheTaskBack() {
        // The test expects this extra to make the activity move its task back during start-up.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("cdvStartInBackground", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
