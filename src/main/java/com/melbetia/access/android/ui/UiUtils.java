package com.melbetia.access.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.network.ServerCommunicator;
import com.melbetia.access.android.notification.AlertNotifier;
import com.melbetia.access.android.notification.NotificationInfo;
import com.melbetia.access.android.utils.PasswordPolicy;

/**
 * Static helpers shared by the screens and controllers: header and text setup, the operation error
 * dialog and its retry, app icons and sizes, and a few values handed from one screen to the next.
 */
public class UiUtils {

	/** URL that opcode 79 posts to (the app scan page). */
	private static String title;
	/** Character counts of the password last entered, checked against the policy later. */
	private static PasswordPolicy.PasswordComplexity callback;
	private static String credential;

	public static void setScreenBackground(Activity activity, int headerId) {
		View header = activity.findViewById(headerId);
		if (header != null) {
			header.setBackgroundColor(activity.getResources().getColor(R.color.marble_header_background_color));
		}
	}

	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void setText(Activity activity, int viewId, String text) {
		TextView view = (TextView) activity.findViewById(viewId);
		if (view != null) {
			view.setText(text);
		}
	}

	public static void setTextResource(Activity activity, int viewId, int textId) {
		setText(activity, viewId, activity.getString(textId));
	}

	public static void setTextResourceOnView(View root, int textId, int viewId) {
		TextView view = (TextView) root.findViewById(viewId);
		if (view != null) {
			view.setText(textId);
		}
	}

	/**
	 * Shows the error dialog for a failed operation; its negative button is the retry.
	 */
	public static void handleOperation(Operation operation, Activity activity, OnIndexChangedListener listener) {
		DialogManager.getInstance().showErrorRetryDialog(activity, operation.getProgress(), operation, listener);
	}

	/**
	 * Sends a failed operation again; the result comes back on chain 3 as before.
	 */
	public static void startOperation(Operation operation) {
		if (operation != null) {
			ServerCommunicator.getInstance().submitOperation(operation.getResultCode(), operation.getArgs());
		}
	}

	public static void cancelOperation(Operation operation) {
		ServerCommunicator.getInstance().clearQueue();
	}

	public static Drawable getAppIcon(String packageName) {
		try {
			return Main.context.getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String formatSize(long size) {
		return Formatter.formatFileSize(Main.context, size);
	}

	public static void uninstallPackage(String packageName) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Main.context.startActivity(intent);
	}

	public static void openPlayStore(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void postNotification(int id, Object params) {
		AlertNotifier.getInstance().show(new NotificationInfo(id, params));
	}

	public static String getSslErrorMessage(SslError error) {
		String reason;
		switch (error.getPrimaryError()) {
			case SslError.SSL_UNTRUSTED:
				reason = "The certificate authority is not trusted.";
				break;
			case SslError.SSL_EXPIRED:
				reason = "The certificate has expired.";
				break;
			case SslError.SSL_IDMISMATCH:
				reason = "The certificate does not match the host name.";
				break;
			case SslError.SSL_NOTYETVALID:
				reason = "The certificate is not yet valid.";
				break;
			default:
				reason = "The certificate is invalid.";
				break;
		}
		return Main.context.getString(R.string.msg_ssl_certification_validation_failure) + " " + reason;
	}

	public static void setTitle(String url) {
		title = url;
	}

	public static String getTitle() {
		return title;
	}

	public static void setCredential(String encoded) {
		credential = encoded;
	}

	public static void setCallback(PasswordPolicy.PasswordComplexity complexity) {
		callback = complexity;
	}

	public static PasswordPolicy.PasswordComplexity getCallback() {
		return callback;
	}
}
