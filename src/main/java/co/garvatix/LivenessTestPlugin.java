/*
 * Bridges Cordova JavaScript calls to FacecaptureViewer. For "echo", execute shows the message as
 * a toast and echoes it back. For "livenessEnrol" and "livenessVerify", it starts the viewer with
 * request code 1 or 2 in the intent extras. It stores the callback context in a field so that
 * onActivityResult can later send the viewer's JSON string through it. Every result sent from
 * onActivityResult uses status OK with keep-callback set, so JavaScript reads success, failure or
 * cancellation from the JSON's status field.
 */
package co.garvatix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import org.apache.cordova.BuildHelper;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class LivenessTestPlugin extends CordovaPlugin {

	private static final String TAG = "LivenessTestPlugin";

	private static final int CAPTURE_VERIFICATION_REQUEST_CODE = 2;
	private static final int CAPTURE_ENROLLMENT_REQUEST_CODE = 1;

	private String applicationId;

	/**
	 * Overwritten on every execute call, so only the most recent caller receives the capture
	 * result.
	 */
	public CallbackContext callbackContext;
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.d(TAG, "Initializing LivenessTestPlugin");
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Context appContext = this.cordova.getActivity().getApplicationContext();
		this.callbackContext = callbackContext;
		
		// The build config APPLICATION_ID serves as the default, and a non-empty "applicationId"
		// preference replaces it.
		applicationId = (String) BuildHelper.getBuildConfigValue(this.cordova.getActivity(), "APPLICATION_ID");
        applicationId = this.preferences.getString("applicationId", applicationId);

		 // Shows a toast
		if (action.equals("echo")) {
			Log.d(TAG, "LivenessTestPlugin::echo");
			// args.getString(0) throws JSONException when the array has no element, and execute
			// propagates that exception.
			String message = args.getString(0);
			if (message != null && message.length() > 0) {
				Toast.makeText(webView.getContext(), message, Toast.LENGTH_LONG).show();
				callbackContext.success(message);
			} else {
				callbackContext.error("Empty message!");
			}
			return true;
		}
		else if(action.equals("livenessEnrol")){
			Log.d(TAG, "LivenessTestPlugin::livenessEnrol");
			Intent livenessTestIntent = new Intent(appContext,FacecaptureViewer.class);

			livenessTestIntent.putExtra("app_id",applicationId);
			livenessTestIntent.putExtra("requestCode", CAPTURE_ENROLLMENT_REQUEST_CODE);
			// Cordova sees request code 0 for both flows; the viewer tells enrollment from
			// verification by the extra instead.
			cordova.startActivityForResult(this,livenessTestIntent, 0);

			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);
			return true;

		}else if(action.equals("livenessVerify")){
			Log.d(TAG, "LivenessTestPlugin::livenessVerify");
			Intent livenessTestIntent = new Intent(appContext,FacecaptureViewer.class);

			livenessTestIntent.putExtra("app_id",applicationId);
			livenessTestIntent.putExtra("requestCode", CAPTURE_VERIFICATION_REQUEST_CODE);
			cordova.startActivityForResult(this,livenessTestIntent, 0);

			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);
			return true;
		}

		return false;
	}

	  public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    	if(this.callbackContext != null) {

    		// On RESULT_OK the viewer's "data" extra is forwarded unchanged, so its status field
    		// carries any capture failure.
    		if (resultCode == this.cordova.getActivity().RESULT_OK){
				Bundle extras = intent.getExtras();
    			if(extras != null){

					String v = extras.getString("data");
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, v);
					pluginResult.setKeepCallback(true);
					this.callbackContext.sendPluginResult(pluginResult);

				}else{
					// Reached when the intent carries no extras, and keeps the same JSON shape the
					// viewer produces.
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,"{\"status\":\"ERROR\",\"message\":\"Unexpected error\", \"data\":{}}");
					pluginResult.setKeepCallback(true);
					this.callbackContext.sendPluginResult(pluginResult);
				}
				return;
    		}else if (resultCode == this.cordova.getActivity().RESULT_CANCELED){
				// Mirrors the viewer's CANCELLED result, so a cancellation looks the same whether
				// or not the viewer wrote JSON.
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,"{\"status\":\"CANCELLED\",\"message\":\"\", \"data\":{}}");
				pluginResult.setKeepCallback(true);
				this.callbackContext.sendPluginResult(pluginResult);
				return;
			}
    	}
    	// Reached for any other result code, or when no callback has been stored.
    	super.onActivityResult(requestCode, resultCode, intent);
    }

}
