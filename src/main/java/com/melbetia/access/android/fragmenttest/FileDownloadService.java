/*
 * Downloads an APK, named by extras in the starting intent, to external storage on a background
 * DownloadThread, and reports each stage through Main.postToChain. Each onStartCommand reads the
 * extras into fields shared by all threads, interrupts the running thread and starts a new one
 * that joins it first. The thread treats an existing file as complete only when its length equals
 * the size stored in PolicyStore. It downloads only when no file exists, and the final status
 * comes from a second size check.
 */
package com.melbetia.access.android.fragmenttest;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.utils.AppInfo;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadService extends Service {

	private String apkName;
	private String apkLink;
	private String apkPath;
	private int expectedSize = 0;
	private int downloadedSize = 0;
	private DownloadThread dt;
	private boolean downloadFailed;
	private static boolean downloadInProgress = false;
	private boolean downloadFinished;

	
/**
 * Resets downloadFailed, then compares the stored size with the file's length. If no file exists,
 * it returns false with downloadFailed false. A stored size of 5000 with a 4000-byte file sets
 * downloadFailed and returns false, and equal sizes return true.
 */
public boolean checkExistingDownload(){
		
		downloadFailed = false;
		boolean downloaded = false;
		String fileName = apkName;
		if(FileUtils.fileExists(apkPath)){
			expectedSize = PolicyStore.getMarbleVpnApkSize();
			downloadedSize = (int)FileUtils.getFileLength(apkPath);
			if(expectedSize != downloadedSize){
				downloadFailed = true;
			}else{
				downloaded = true;
			}
			
		}
		
		return downloaded;	
		
	}
	
	

	/**
	 * This method is responsible for directing the apk download to the targeted location
	 * */
	
	public void downloadApk(){
		try {
			
			URL url = new URL(apkLink);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.setReadTimeout(30000);
			c.connect();
			FileOutputStream fos = null;
			InputStream is = null;
			try {

			// getContentLength returns -1 when the server sends no length. That value is stored
			// and can never equal a byte count.
			expectedSize = c.getContentLength();
			int defSize = PolicyStore.getMarbleVpnApkSize();
			if(expectedSize != defSize){
				PolicyStore.setMarbleVpnApkSize(expectedSize);
			}
			
			// Throws if the name would resolve outside the external storage directory.
			File file = resolveInside(android.os.Environment
					.getExternalStorageDirectory(), apkName);
			fos = new FileOutputStream(file);
			is = c.getInputStream();
			byte[] buffer = new byte[1024];
			int len1 = 0;
			downloadedSize = 0;
			AppLogger.logInfo("APK_SIZE", "size=" + expectedSize);
			while ((len1 = is.read(buffer)) > 0) {
					
				// Each chunk is written only while Main is running, the file at apkPath exists and
				// the thread is not interrupted. Otherwise the loop stops early and downloadedSize
				// falls short of expectedSize.
				if(Main.isRunning() && FileUtils.fileExists(apkPath) && !Thread.currentThread().isInterrupted()){
					fos.write(buffer, 0, len1);
					Main.downloading = true;	
					downloadedSize += len1;
				}else{
					break;
				}
				
				AppLogger.logInfo("APK_SIZE", "SizeOnDownload=" + downloadedSize);
			}
			} finally {
				// The nested finally blocks make the output close and the disconnect run even if
				// an earlier close throws.
				try {
					if (is != null) is.close();
				} finally {
					try {
						if (fos != null) fos.close();
					} finally {
						c.disconnect();
					}
				}
			}
			
			Main.downloading = false;	
			AppLogger.logInfo("APK_SIZE", "size=" + expectedSize);
			AppLogger.logInfo("APK_SIZE", "SizeOnDownload=" + downloadedSize);
			// Success needs the byte count to equal the reported length; a short read leaves
			// downloadFinished unchanged here.
			if(expectedSize == downloadedSize){
				downloadFinished = true;
				downloadInProgress = false;
				downloadFailed = false;
			}	
			
		} catch (Exception e) {
			Main.downloading = false;	
			System.out.println(e);
			// Any failure from connecting, resolving the path, reading or writing ends up here and
			// marks the download as failed.
			Main.postToChain(53, 3, 11);
				
			downloadFailed = true;
		}
		
		
	}

	/**
	 * Compares canonical paths so that ".." and symbolic links are resolved. With base /sdcard,
	 * the name "../x.apk" resolves to /x.apk and is rejected. The trailing separator stops
	 * /sdcard2/a.apk from matching /sdcard.
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File file = new File(base, name);
		String basePath = base.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!file.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is only started.
		return null;
	}
	
	
	 @Override
	    public int onStartCommand(final Intent intent, int flags, int startId) {
		// build a new DownloadThread...
		 AppLogger.logDebug("SERVICE-ONCOMMAND", "onStartCommand");
		apkName = intent.getStringExtra("MARBLE_APK_NAME");
		apkLink = intent.getStringExtra("MARBLE_APK_LINK");
		apkPath = intent.getStringExtra("MARBLE_APK_PATH");
		
		// Interrupting stops the old loop at its next chunk, and the new thread then waits for it
		// to end.
		if(dt!=null){
			dt.interrupt();
			
		}
		DownloadThread previous = dt;
		// and run it
		dt = new DownloadThread();
		dt.previous = previous;
		dt.start();

		
		// never restart if killed
		return START_NOT_STICKY;
	    }
	 
	 @Override
	public void onDestroy() {
		 // Stops a running download at its next chunk check.
		 if(dt!=null){
				dt.interrupt();
				
			}
		 AppLogger.logDebug("SERVICE-DESTROY", "DESTORY");

	}
	    
	 public class DownloadThread extends Thread {
		 
		 private DownloadThread previous;
		 
		 
		 @Override
		 public void run(){
			 
		// do the download in the background
			 
			 try{
				
				 if (previous != null) {
					 // Waiting here means two threads never write the file at once. An interrupt
					 // during the wait ends run through the catch below.
					 previous.join();
					 previous = null;
				 }
				 downloadFinished = checkExistingDownload();
				 if(downloadFinished == false && downloadFailed == false) {
					// When AppInfo refuses the download, the thread reports that and ends without
					// setting a final status.
					if (!AppInfo.canDownload()) {
							Main.postToChain(53, 5, 11);
							return;
					}

					// This is where we really download the apk
						  Main.postToChain(53, 4, 11);
						
					downloadApk();
					
				 }
				 
				 // The result is decided from the failure flag and then a fresh size check, so a
				 // stopped download that left a short file reports as incomplete.
				 if(downloadFailed){
					 Main.postToChain(53, 6, 11);			
				}else{
							
					if (checkExistingDownload()){				  						
						  Main.postToChain(53, 7, 11);
					  }else{
						  Main.postToChain(53, 8, 11);
					  } 
				}
			
			 }catch(Exception e){
				
			 } 
		}
	}
}
