/*
 * Runs a face capture flow through CaptureManager and hands its outcome back to the caller as a
 * JSON string. onCreate initializes CaptureManager, and onStart launches either enrollment or
 * verification, chosen by the "requestCode" extra. onActivityResult maps the capture result code
 * to a status and message. On success it saves the front-facing bitmap as a JPEG in a cache
 * directory, then returns the JSON under the "data" extra and finishes. The isStarted flag, shared
 * by onStart and onActivityResult, keeps the capture from launching twice.
 */
package co.garvatix;

import ai.solrera.facecapture.CaptureManager;
import ai.solrera.facecapture.CaptureResultCodes;
import ai.solrera.facecapture.FaceAction;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.cordova.camera.ExifHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class FacecaptureViewer extends AppCompatActivity {

	private static final String TAG = "FacecaptureViewer";
	/**
	 * Set before launching a capture and cleared only in onActivityResult, so the onStart call
	 * that runs when the capture screen closes does not start a second capture.
	 */
	private boolean isStarted = false;

	/**
	 * These values must match the "requestCode" extra the plugin sends; they are also passed to
	 * CaptureManager and come back as requestCode in onActivityResult.
	 */
	private static final int CAPTURE_VERIFICATION_REQUEST_CODE = 2;
	private static final int CAPTURE_ENROLLMENT_REQUEST_CODE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// Must run before onStart calls captureEnrollment or captureVerification.
		CaptureManager.initialize(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		
		Bundle extras = getIntent().getExtras();
		// Kept because inside the anonymous Runnable, this refers to the Runnable, not the
		// activity.
		final FacecaptureViewer that = this;
		
		if (!isStarted) {
			isStarted = true;
			if (extras != null) {
				String app_id = extras.getString("app_id");
				// getInt yields 0 when the key is absent, which matches neither code, so no
				// capture starts and the activity stays open.
				int requestCode = extras.getInt("requestCode");

			    if(requestCode == CAPTURE_ENROLLMENT_REQUEST_CODE){
					that.runOnUiThread(new Runnable() {
			            public void run() {
							Log.d(TAG,"Liveness Enrol");
							CaptureManager.captureEnrollment(that, CAPTURE_ENROLLMENT_REQUEST_CODE);
			            }
			        });
			    }else if (requestCode == CAPTURE_VERIFICATION_REQUEST_CODE){
					that.runOnUiThread(new Runnable() {
						public void run() {
							Log.d(TAG,"Liveness Verify");
							CaptureManager.captureVerification(that, CAPTURE_VERIFICATION_REQUEST_CODE);
						}
					});
			    }
			}
		}
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)  {
		Log.d(TAG, "onActivityResult");
		// Cleared first so that a later onStart can launch a new capture.
		isStarted = false;
		super.onActivityResult(requestCode, resultCode, data);

		// These defaults stay as they are in the default branch, so an unrecognised code produces
		// an empty status, an empty message and an empty data object.
		String status = "";
		String message = "";
		JSONObject jsonData = new JSONObject();

		// Capture failures are still reported as RESULT_OK with their status in the JSON
		int viewerResultCode = RESULT_OK;
		
		Log.d(TAG,""+resultCode);
		// Result codes returned by the capture activity
		switch(resultCode) {
			// RESULT_SUCCESS is the only success code. Enrollment bitmaps come from CaptureManager
			// itself, while verification bitmaps are read from the result intent.
			case CaptureResultCodes.RESULT_SUCCESS:
					Bitmap frontImage = null;

					// Any requestCode other than enrollment takes the verification path and reads
					// the bitmaps from the result intent.
					if(requestCode == CAPTURE_ENROLLMENT_REQUEST_CODE){
						frontImage = CaptureManager.getEnrollmentBitmaps(this).get(FaceAction.LOOK_FRONT);
					}else{
						frontImage = CaptureManager.getActionBitmaps(this,data).get(FaceAction.LOOK_FRONT);
					}
					status = "SUCCESS";
					viewerResultCode = RESULT_OK;
					try {
						// This returns an empty string on an I/O failure, reported as an IO error.
						String imgPath = convertBitmapToFileUri(frontImage);
						// The status becomes an IO error, but viewerResultCode stays RESULT_OK and
						// the empty path is still stored under "image".
						if (imgPath.isEmpty()) {
							status = "RESULT_FAILURE_IO_ERROR";
							message = "Process failed due to IO error";
						}
						jsonData.put("image", imgPath);
					} catch (JSONException e) {
						status = "ERROR";
						message = "Error processing image";
						viewerResultCode = RESULT_CANCELED;
						e.printStackTrace();
					}
				break;
			// RESULT_CANCELED is the code returned when the user backs out.
			case RESULT_CANCELED:
					status = "CANCELLED";
					viewerResultCode = RESULT_CANCELED;
				break;
			case CaptureResultCodes.RESULT_FAILURE_TIMEOUT:
					status = "RESULT_FAILURE_TIMEOUT";
					message = "Process failed due to timeout";
				break;
			case CaptureResultCodes.RESULT_FAILURE_IO_ERROR:
					status = "RESULT_FAILURE_IO_ERROR";
					message = "Process failed due to IO error";
				break;
			case CaptureResultCodes.RESULT_FAILURE_INCORRECT_ACTION_SEQUENCE:
					status = "RESULT_FAILURE_INCORRECT_ACTION_SEQUENCE";
					message = "Process failed due to incorrect action sequence";
				break;
			case CaptureResultCodes.RESULT_FAILURE_DISCONTINUOUS_MOTION:
					status = "RESULT_FAILURE_DISCONTINUOUS_MOTION";
					message = "Process failed due to discontinuos motion";
				break;
			default:
					// The plugin turns RESULT_CANCELED into its own CANCELLED JSON without reading
					// this intent.
					viewerResultCode = RESULT_CANCELED;
				break;
		}
		String jsonResp;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("status",status);
			jsonObj.put("message",message);
			jsonObj.put("data", jsonData);
			jsonResp = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// Hand-written fallback with the same status, message and data shape, so the receiver
			// can always parse the result.
			jsonResp = "{\"status\":\"ERROR\",\"message\":\"Error returning result\", \"data\":{}}";
		}
		Intent intent = new Intent();
		intent.putExtra("data",jsonResp);
		// RESULT_OK tells the plugin to forward jsonResp as it is, including failure statuses such
		// as RESULT_FAILURE_TIMEOUT.
		setResult(viewerResultCode,intent);
		finish();
	}


	private String convertBitmapToFileUri(Bitmap bitmap) {
		try {
			ExifHelper exif = new ExifHelper();

			// The name is the current time in milliseconds plus .jpg, which is unique only per
			// millisecond.
			String fileName = System.currentTimeMillis() + ".jpg";

			Uri outUri = Uri.fromFile(new File(getTempDirectoryPath(), fileName));
			try (OutputStream os = this.getContentResolver().openOutputStream(outUri)) {
				// Quality 100 is the highest JPEG quality setting; the try-with-resources closes
				// the stream before EXIF is written.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			}

			// Write exif data to file
			exif.createOutFile(outUri.getPath());
			exif.writeExifData();

			return outUri.toString();
		}catch(IOException e){
			Log.d(TAG,"LivenessTestPlugin::convertBitmapToFileUri error");
			e.printStackTrace();
		}
		// Reached only after an IOException; onActivityResult treats the empty string as an IO
		// error.
		return "";
	}

	private String getTempDirectoryPath() {
		File cache_dir;
		// SD Card Mounted
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cache_dir = this.getExternalCacheDir();
		}
		// Use internal storage
		else {
			cache_dir = this.getCacheDir();
		}

		// Create the cache directory if it doesn't exist
		cache_dir.mkdirs();
		return cache_dir.getAbsolutePath();
	}

}
