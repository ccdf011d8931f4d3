/*
 * Downloads one URL into a folder under external storage on whichever thread runs it. Progress
 * goes to a DownloadNotifier, and start, completion, no-space and failure messages go out through
 * Main.postToChain. run connects, keeps the target inside the download folder, picks a free name
 * by adding -1, -2 and so on, then streams the body in 1 KB chunks. The manager supplies the
 * folder, the name stripping and the hash used as the notification id.
 */
package com.melbetia.access.android.utils;

import android.os.Environment;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.ui.DownloadNotifier;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class DownloadTask implements Runnable {

	final FileDownloadManager downloadManager;
	private final String url;
	private final String fileName;

	/**
	 * Compares canonical paths, so names with ".." that resolve outside the folder fail. The
	 * trailing separator stops a folder "/sd/dl" from matching a sibling such as "/sd/dl2/x".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
			}
		}
	}

	DownloadTask(FileDownloadManager downloadManager, String url, String fileName) {
		this.downloadManager = downloadManager;
		this.url = url;
		this.fileName = fileName;
	}

	public void run() {
		// These start empty and fileId starts at 0, so a failure before a name is chosen is
		// reported with empty strings and id 0.
		String outputPath = "", updatedFileName = "";
		DownloadNotifier m_downloadNotifier = new DownloadNotifier();
		int newPrgrsNotifyCount = 5, notifyStepCount = 5;
		double fileSize, downloadedSize, percentage;
		int count, fileId=0;
		HttpURLConnection connection = null;
		FileOutputStream fileOutputStream = null;
		InputStream input = null;
		
		try {
			URL realUrl = new URL(url);
			connection = (HttpURLConnection) realUrl.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.connect();
			String externalStorageDirectory = Environment.getExternalStorageDirectory().toString();
			File downloadDirectory = new File(externalStorageDirectory + downloadManager.downloadDir);
			downloadDirectory.mkdirs();
			File destinationFile = new File(downloadDirectory, fileName);
			if (!isInsideFolder(downloadDirectory, destinationFile)) {
				throw new IOException("Invalid file name: " + fileName);
			}
			String extension = FileUtils.getFileExtension(destinationFile);
			int counter_inc = 1;
			outputPath = destinationFile.getAbsolutePath();
			String outputFilename = downloadManager.stripExtension(fileName);
			updatedFileName = fileName;
			// find a file name that is not taken yet: name-1.ext, name-2.ext, ...
			while (destinationFile.exists()) {
				outputPath = externalStorageDirectory + downloadManager.downloadDir + File.separator
						+ outputFilename + "-" + counter_inc + "." + extension;
				// The name gets the same suffix as the path, so notifications, the hash id and the
				// posted messages all use the final name.
				updatedFileName = outputFilename + "-" + counter_inc + "." + extension;
				destinationFile = new File(outputPath);
				counter_inc++;
			}
			// The renamed candidate is a new path, so it is checked again before anything is
			// written.
			if (!isInsideFolder(downloadDirectory, destinationFile)) {
				throw new IOException("Invalid file name: " + updatedFileName);
			}
			fileId = downloadManager.computeHash(updatedFileName);
			fileOutputStream = new FileOutputStream(outputPath);
			input = new BufferedInputStream(connection.getInputStream());
			// getContentLength gives -1 when the server sends no length. That passes the space
			// check but makes every percentage negative, so only the completion notification
			// fires.
			fileSize = connection.getContentLength();
			// Free space is compared once, before reading; no data is read when the reported size
			// does not fit.
			if (fileSize < FileUtils.getFreeSpace()) {
				byte data[] = new byte[1024];
				downloadedSize = 0;
				Main.postToChain(56, new Object[] { updatedFileName }, 12);
				
				while ((count = input.read(data)) > 0) {
					fileOutputStream.write(data, 0, count);
					downloadedSize += count;
					// A progress notification fires when the whole percent reaches or passes the next
					// threshold of 5, 10, 15 and so on. For example, 512 of 10240 bytes gives 5.
					percentage = (downloadedSize / fileSize) * 100;
					int per = (int) percentage;
					if (per >= newPrgrsNotifyCount) {
						m_downloadNotifier.notifyDownload(outputPath, updatedFileName, per, fileId, 1);
						AppLogger.logDebug("Test",
								"DownloadManager: downloadFile: Download Progress Changed per->"
										+ percentage);
						// Rounds the next threshold up past the current percent, so a jump that
						// crosses several thresholds notifies once. For example, per 12 gives
						// (12/5 + 1) * 5 = 15.
						newPrgrsNotifyCount = (per / notifyStepCount + 1) * notifyStepCount;
					}
				}
				// Closed here so the file is complete before the completion notification and
				// message go out; the finally block closes it again harmlessly.
				fileOutputStream.close();
				AppLogger.logDebug("Test", "DownloadManager: downloadFile: Download Complete");
				m_downloadNotifier.notifyDownload(outputPath, updatedFileName, 100, fileId, 2);
				Main.postToChain(57, new Object[] {updatedFileName, outputPath}, 12);
			} else {
				Main.postToChain(58,
						new Object[] { Main.context.getString(R.string.no_free_space) },
						12);
			}
		} catch (MalformedURLException e) {
			// MalformedURLException is a subclass of IOException, so this handler must stay ahead
			// of the IOException one. It reports 102, IOException reports 103 and anything else
			// reports 101.
			AppLogger.logError("Test", "Error : MalformedURLException " + e.getMessage());
			e.printStackTrace();
			m_downloadNotifier.notifyDownload(outputPath, updatedFileName, 0, fileId, 3);
			Main.postToChain(0,
					new Object[] {  updatedFileName, 102, outputPath},
					12);
		} catch (IOException e) {
			AppLogger.logError("Test", "Error : IOException " + e.getMessage());
			e.printStackTrace();
			m_downloadNotifier.notifyDownload(outputPath, updatedFileName, 0, fileId, 3);
			Main.postToChain(0,
					new Object[] { updatedFileName, 103, outputPath},
					12);
		} catch (Exception e) {
			// Unlike the two handlers above, this one prints no stack trace.
			AppLogger.logError("Test", "Error : Please check your internet connection " + e.getMessage());
			m_downloadNotifier.notifyDownload(outputPath, updatedFileName, 0, fileId, 3);
			Main.postToChain(0,
					new Object[] {  updatedFileName, 101, outputPath},
					12);
		} finally {
			closeQuietly(input);
			closeQuietly(fileOutputStream);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
