/*
 * Serves a WebView's file-upload requests by launching a system chooser and handing the picked
 * content, or a photo just taken, to the page's ValueCallback. openFileChooser or
 * openCaptureChooser stores the callback and starts a chooser with request code 3. The outcome of
 * that request has to reach onActivityResult, which works out a Uri and passes it to
 * deliverResult; until then the callback stays pending. Only one request is held at a time: while
 * uploadCallback is set, new requests are ignored, and deliverResult clears it. cameraImagePath
 * links launch and result, so the photo path chosen at launch is the one checked afterwards.
 */
package com.melbetia.access.android.controller.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.widget.Toast;

import java.io.File;

public class FileUploadHandler {
	/**
	 * Path the camera is told to write to, set whenever a chooser is built; onActivityResult looks
	 * here when an OK result carries no intent.
	 */
	private String cameraImagePath;
	private String acceptType;
	final String acceptImage = "image/*";
	final String acceptVideo = "video/*";
	final String acceptAudio = "audio/*";
	final String captureKey = "capture";
	final String cameraKey = "camera";
	final String filesystemKey = "filesystem";
	final String camcorderKey = "camcorder";
	final String microphoneKey = "microphone";

	/**
	 * True once the fallback chooser has been launched, so that a cancel from it answers the
	 * callback with null.
	 */
	private boolean fallbackActive;
	private Activity activity;

	/**
	 * Callback awaiting an answer; a non-null value means a request is pending.
	 */
	private ValueCallback uploadCallback; // NOSONAR
	/**
	 * Set after any answer is delivered and never cleared in this class.
	 */
	private boolean uploadComplete;

	public FileUploadHandler(Activity host) {
		acceptType = acceptImage;
		activity = host;
	}

	/**
	 * Puts the given intents in as extra chooser options; the caller adds the main EXTRA_INTENT.
	 */
	private Intent createChooser(Intent... intents) {
		Intent chooseIntent = new Intent(Intent.ACTION_CHOOSER);
		chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
		chooseIntent.putExtra(Intent.EXTRA_TITLE, "choose upload");
		return chooseIntent;
	}

	/**
	 * If no activity handles the chooser, it retries once with the full file, camera, video and
	 * audio chooser, and shows a toast if that also fails.
	 */
	private void launchChooser(Intent chooser) {
		try {
			activity.startActivityForResult(chooser, 3);
		} catch (ActivityNotFoundException e) {
			try {
				// Set before the fallback launch, so cancelling the fallback is recognised and
				// answered with no result.
				fallbackActive = true;
				Intent chooser2 = buildFileChooserIntent();
				activity.startActivityForResult(chooser2, 3);
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(activity, "uploads disabled", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * The main intent picks any openable content, and image capture, video capture and sound
	 * recording are offered alongside it. Image capture is pointed at a new file in
	 * DCIM/browser-photos, named from the current time in milliseconds plus .jpg, and that path is
	 * kept in cameraImagePath.
	 */
	private Intent buildFileChooserIntent() {
		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("*/*");

		Intent imageCaptureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		File sdDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

		File browserDirectory = new File(
				sdDir.getAbsolutePath() + File.separator
						+ "browser-photos");

		// Creates the folder and any missing parents so the camera has a place to write.
		browserDirectory.mkdirs();

		cameraImagePath = browserDirectory.getAbsolutePath() + File.separator
				+ System.currentTimeMillis() + ".jpg";
		imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(cameraImagePath)));

		Intent videoCapture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		Intent audioCapture = new Intent(
				MediaStore.Audio.Media.RECORD_SOUND_ACTION);

		Intent chooser = createChooser(imageCaptureIntent, videoCapture,
				audioCapture);
		chooser.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		return chooser;
	}

	/**
	 * Outcomes: a cancel after the fallback gives null; OK with an intent gives the intent's data;
	 * OK with no intent gives the camera file if it exists; anything else gives null.
	 */
	public void onActivityResult(int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_CANCELED && fallbackActive) {
			fallbackActive = false;
			deliverResult(uploadCallback, null);
			return;
		}

		// Only an OK result that has an intent yields data here; a cancel or a missing intent
		// leaves null.
		Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
				: intent.getData();

		// A camera app given EXTRA_OUTPUT can return OK with no intent, so the photo is looked for
		// at the path set at launch.
		if (result == null && intent == null && resultCode == Activity.RESULT_OK) {
			File cameraFile = new File(cameraImagePath);
			if (cameraFile.exists()) {
				result = Uri.fromFile(cameraFile);
				// Asks the media scanner to index the new photo.
				activity.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
			}
		}

		deliverResult(uploadCallback, result);
	}

	/**
	 * Answers uploadMsgV1 with the Uri, where null means no file, and resets the request state;
	 * uploadMsgV1 must not be null.
	 */
	public void deliverResult(ValueCallback uploadMsgV1, Uri result) {
		// The callback is answered and then released, so a later request can be held.
		if (uploadCallback == null) {
			uploadCallback = uploadMsgV1;
		}
		uploadMsgV1.onReceiveValue(result);
		uploadCallback = null;
		uploadComplete = true;
		fallbackActive = false;
	}

	/**
	 * Ignored while another request is pending; the chooser always offers any content plus image,
	 * video and sound capture.
	 */
	public void openFileChooser(ValueCallback uploadMsg,
			String acceptType) {
		if (uploadCallback != null) {
			return;
		}
		uploadCallback = uploadMsg;

		String types[] = acceptType.split(";");

		String mimeType = types[0];
		// Cleared so that a path from an earlier request is never reused; building the chooser
		// sets a fresh one.
		cameraImagePath = null;
		launchChooser(buildFileChooserIntent());
	}

	/**
	 * Ignored while a request is pending; offers image capture alongside a content picker limited
	 * to one MIME type.
	 */
	public void openCaptureChooser(ValueCallback filePathCallback,
			String acceptTypes, boolean captureEnabled) {
		if (uploadCallback != null)
			return;

		uploadCallback = filePathCallback;
		cameraImagePath = null;
		// Takes the first accepted type, trimmed, so "image/png; image/jpeg" gives image/png; a
		// null or blank value falls back to acceptType.
		String mimeType = acceptTypes == null || acceptTypes.trim().isEmpty() ? acceptType
				: acceptTypes.split(";")[0].trim();

		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType(mimeType);

		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		File sdDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

		File browserDirectory = new File(
				sdDir.getAbsolutePath() + File.separator
						+ "browser-photos");

		browserDirectory.mkdirs();

		cameraImagePath = browserDirectory.getAbsolutePath() + File.separator
				+ System.currentTimeMillis() + ".jpg";
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(cameraImagePath)));

		Intent chooser = createChooser(captureIntent);
		chooser.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		launchChooser(chooser);
	}

	public boolean isUploadComplete() {
		return uploadComplete;
	}
}
