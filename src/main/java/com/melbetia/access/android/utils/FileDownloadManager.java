/*
 * Service that reads the URL and FILENAME extras of each start request and runs a DownloadTask for
 * them on a new thread; it offers no binding.
 */
package com.melbetia.access.android.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FileDownloadManager extends Service
{
  String downloadDir = "/Download/Marble";

  final int computeHash(String paramString)
  {
    // Starts at 7 and folds in each char as i * 31 + c, with int overflow wrapping: "ab" gives
    // 314, then 9832.
    int i = 7;
    for (int j = 0; ; j++)
    {
      if (j >= paramString.length())
        return i;
      i = i * 31 + paramString.charAt(j);
    }
  }

  private void startDownload(String paramString1, String paramString2)
  {
    new Thread(new DownloadTask(this, paramString1, paramString2)).start();
  }

  final String stripExtension(String paramString)
  {
    String str = null;
    if (paramString != null)
    {
      int i = paramString.lastIndexOf(".");
      // Cuts at the last dot: "a.tar.gz" becomes "a.tar", a name without a dot is kept, and null
      // gives null.
      if (i != -1)
        str = paramString.substring(0, i);
      else
        str = paramString;
    }
    return str;
  }

  @Override
  public IBinder onBind(Intent paramIntent)
  {
    return null;
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    String str1 = paramIntent.getStringExtra("URL");
    String str2 = paramIntent.getStringExtra("FILENAME");
    startDownload(str1, str2);
    // 2 is START_NOT_STICKY, so the system does not restart the service by itself after killing
    // it.
    return 2;
  }
}
