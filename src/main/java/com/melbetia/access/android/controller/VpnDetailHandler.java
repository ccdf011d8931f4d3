package com.melbetia.access.android.controller;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;

/**
 * Handles the download state messages of the VPN detail controller.
 * 
 */
class VpnDetailHandler extends Handler {

	final VpnDetailController controller;

	VpnDetailHandler(VpnDetailController vpnDetailController) {
		controller = vpnDetailController;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 4:
			// download starts, lock the install button so that people doesn't
			// flood with clicks
			controller.downloading = true;

			if (controller.isAppInForeground())
				controller.fragment.showDownloadProgress();
			break;

		case 3:
			// download finished, so we can allow install again.
			controller.downloading = false;
			controller.fragment.dismissProgress();

			controller.isAppInForeground();

			break;

		case 5:
			// download failed, so we can allow install again.
			controller.downloading = false;

			controller.fragment.dismissProgress();
			if (controller.isAppInForeground())
				Toast.makeText(Main.context,
						"Please insert an SDCard to download the application.",
						Toast.LENGTH_LONG).show();
			break;

		case 6:
			// download failed, show the failure dialog.
			controller.downloading = false;
			controller.fragment.showDownloadFailedDialog();
			break;

		case 7:
			// download finished fine, so we can allow install again.
			controller.downloading = false;
			controller.fragment.dismissProgress();
			if (controller.isAppInForeground())
				controller.openApkInstaller();
			break;

		case 8:
			controller.downloading = false;
			break;

		case 9:
			// we are already downloading and he clicks again. notify
			String message = controller.fragment.getString(
					R.string.download_already_in_progress);
			Toast.makeText(Main.context, message, Toast.LENGTH_LONG)
					.show();
			break;
		}
	}
}
