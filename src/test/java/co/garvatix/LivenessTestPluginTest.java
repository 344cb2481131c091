/*
 * Exercises the plugin inside MainActivity through Cordova's JavaScript bridge: setUp answers the
 * bridge's init prompt to learn its secret, and exec calls the plugin with that secret. Each
 * capture action makes the plugin start FacecaptureViewer for a result, and the viewer in turn
 * starts FaceCaptureActivity. The tests build each activity from the intent it was sent, feed
 * frames with the shared helpers, and hand results back up the chain with receiveResult. The
 * answer is then read from the bridge's queued messages.
 */
package co.garvatix;

import static ai.solrera.facecapture.FaceCaptureActivityTest.face;
import static ai.solrera.facecapture.FaceCaptureActivityTest.frame;
import static ai.solrera.facecapture.FaceCaptureActivityTest.installFrontCamera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import ai.solrera.facecapture.FaceAction;
import ai.solrera.facecapture.FaceCaptureActivity;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import sg.com.sysavia.basselfservice.MainActivity;

import java.io.File;
import java.time.Duration;

/** The plugin's actions sent through Cordova's bridge as cordova.js sends them. */
@RunWith(RobolectricTestRunner.class)
public class LivenessTestPluginTest {
    private MainActivity main;
    private ExposedJsApi bridge;
    private int secret;
    private Intent viewerIntent;
    private FacecaptureViewer viewer;
    private Intent captureIntent;

    @Before
    public void setUp() {
        installFrontCamera();
        // Granting both permissions before MainActivity is built lets each capture open the camera
        // as soon as it is set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView appView = ReflectionHelpers.getField(main, "appView");
        WebView webView = (WebView) appView.getView();
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // cordova.js sends this init prompt and takes the prompt's answer as the secret that exec
        // and retrieveJsMessages expect as their first argument.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        // _cordovaNative is the name under which Cordova registers its bridge object in the
        // WebView.
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    private String exec(String action, String callbackId, String args) throws Exception {
        // The service name must match the one the plugin is registered under, and args is a JSON
        // array given as text.
        return bridge.exec(secret, "LivenessTestPlugin", action, callbackId, args);
    }

    /** Starts the viewer that the plugin asked for, then the capture that the viewer asked for. */
    private FaceCaptureActivity startCapture(int requestCode, String mode) {
        // The plugin's request code goes in the intent's requestCode extra: 1 for enrolment and 2
        // for verification in these tests.
        viewerIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(requestCode, viewerIntent.getIntExtra("requestCode", 0));
        viewer = Robolectric.buildActivity(FacecaptureViewer.class, viewerIntent).setup().get();
        captureIntent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        // The mode extra is compared by its string form, ENROLL or VERIFY.
        assertEquals(mode, String.valueOf(captureIntent.getSerializableExtra("FACE_ACTIVITY_EXTRA_MODE")));
        return Robolectric.buildActivity(FaceCaptureActivity.class, captureIntent).setup().get();
    }

    /** Hands the capture's result to the viewer, and the viewer's to MainActivity; returns the viewer's JSON. */
    private String returnResults(Activity capture, int viewerResultCode) {
        // The viewer gets the capture's own code and intent and finishes with a code of its own;
        // that result, passed to MainActivity, becomes the plugin's callback.
        shadowOf(viewer).receiveResult(captureIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals(viewerResultCode, shadowOf(viewer).getResultCode());
        assertTrue(viewer.isFinishing());
        shadowOf(main).receiveResult(viewerIntent, viewerResultCode, shadowOf(viewer).getResultIntent());
        return shadowOf(viewer).getResultIntent().getStringExtra("data");
    }

    /** The one callback result that the bridge holds for JavaScript, as its JSON. */
    private JSONObject callbackJson(String callbackId) throws Exception {
        String messages = bridge.retrieveJsMessages(secret, false);
        String prefix = "S11 " + callbackId + " s"; // success, keepCallback, Status.OK, a string
        assertTrue(messages, messages.contains(prefix));
        // Everything after the prefix is parsed as the JSON the viewer produced.
        return new JSONObject(messages.substring(messages.indexOf(prefix) + prefix.length()));
    }

    private static void assertSavedJpeg(JSONObject json) throws Exception {
        assertEquals("SUCCESS", json.getString("status"));
        Uri image = Uri.parse(json.getJSONObject("data").getString("image"));
        // The image comes back as a file URI, and a decoded width of 640 shows the full, unturned
        // frame was saved.
        assertEquals("file", image.getScheme());
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        assertEquals(640, bitmap.getWidth());
    }

    @Test
    public void echoToastsTheMessageAndRejectsAnEmptyOne() throws Exception {
        // exec returns the messages queued by then, so the echo's reply comes back with the call,
        // its 0 showing that the callback is not kept.
        assertTrue(exec("echo", "cb1", "[\"hello\"]").endsWith("S01 cb1 shello"));
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // An empty message ends in a failure result, marked F, carrying the text as a string.
        assertTrue(exec("echo", "cb2", "[\"\"]").endsWith("F09 cb2 sEmpty message!"));
    }

    @Test
    public void livenessEnrolAnswersWithTheFrontImage() throws Exception {
        exec("livenessEnrol", "cb3", "[]");
        FaceCaptureActivity capture = startCapture(1, "ENROLL");
        frame(capture, face(FaceAction.LOOK_FRONT));
        // After the reference frame, one frame per FaceAction value, in declaration order,
        // completes the enrolment.
        for (FaceAction pose : FaceAction.values()) {
            frame(capture, face(pose));
        }

        String data = returnResults(capture, Activity.RESULT_OK);
        JSONObject json = callbackJson("cb3");
        // The callback carries exactly the JSON string the viewer put in its data extra.
        assertEquals(data, json.toString());
        assertSavedJpeg(json);
    }

    @Test
    public void livenessVerifyAnswersWithTheFrontImage() throws Exception {
        exec("livenessVerify", "cb4", "[]");
        FaceCaptureActivity capture = startCapture(2, "VERIFY");
        FaceAction[] actions = (FaceAction[]) captureIntent.getSerializableExtra("FACE_ACTIVITY_EXTRA_ACTIONS");
        // The plugin asks for two random actions.
        assertEquals(2, actions.length);
        frame(capture, face(FaceAction.LOOK_FRONT));
        for (FaceAction action : actions) {
            frame(capture, face(action));
        }

        returnResults(capture, Activity.RESULT_OK);
        assertSavedJpeg(callbackJson("cb4"));
    }

    @Test
    public void livenessVerifyReportsAnImageThatCannotBeSaved() throws Exception {
        exec("livenessVerify", "cb7", "[]");
        FaceCaptureActivity capture = startCapture(2, "VERIFY");
        frame(capture, face(FaceAction.LOOK_FRONT));
        for (FaceAction action : (FaceAction[]) captureIntent.getSerializableExtra("FACE_ACTIVITY_EXTRA_ACTIONS")) {
            frame(capture, face(action));
        }
        File cache = viewer.getCacheDir(); // a file where the cache folder should be
        assertTrue(cache.delete() && cache.createNewFile());

        // The capture itself succeeded and the viewer still finishes with RESULT_OK; the failed
        // save shows only in the JSON status.
        returnResults(capture, Activity.RESULT_OK);
        assertEquals("RESULT_FAILURE_IO_ERROR", callbackJson("cb7").getString("status"));
    }

    @Test
    public void livenessVerifyReportsTimeoutAndCancel() throws Exception {
        exec("livenessVerify", "cb5", "[]");
        FaceCaptureActivity capture = startCapture(2, "VERIFY");
        // Sixty seconds without any frame runs past the verification timeout; the viewer still
        // answers RESULT_OK and reports the timeout in status and message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        returnResults(capture, Activity.RESULT_OK);
        JSONObject json = callbackJson("cb5");
        assertEquals("RESULT_FAILURE_TIMEOUT", json.getString("status"));
        assertEquals("Process failed due to timeout", json.getString("message"));

        exec("livenessVerify", "cb6", "[]");
        capture = startCapture(2, "VERIFY");
        // Backing out gives the viewer RESULT_CANCELED, which it reports as CANCELLED.
        capture.onBackPressed();
        returnResults(capture, Activity.RESULT_CANCELED);
        assertEquals("CANCELLED", callbackJson("cb6").getString("status"));
    }
}
