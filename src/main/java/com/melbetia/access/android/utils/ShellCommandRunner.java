package com.melbetia.access.android.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ShellCommandRunner
{
  private static String logTag = ShellCommandRunner.class.getName();

  /**
   * Returns null if the process cannot start. Otherwise it returns the stdout lines, which may be
   * none or only those read before an error. Stderr is not read.
   */
  public ArrayList runCommand(SuLookupCommand paramSuLookupCommand)
  {
    ArrayList localArrayList = new ArrayList();
    Process localProcess;
    try
    {
      localProcess = Runtime.getRuntime().exec(paramSuLookupCommand.arguments);
    }
    catch (Exception localException1)
    {
      return null;
    }
    new BufferedWriter(new OutputStreamWriter(localProcess.getOutputStream()));
    BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
    try
    {
      while (true)
      {
        String str = localBufferedReader.readLine();
        if (str == null)
          return localArrayList;
        localArrayList.add(str);
      }
    }
    catch (Exception localException2)
    {
      localException2.printStackTrace();
    }
    finally
    {
      closeQuietly(localBufferedReader);
      closeQuietly(localProcess.getOutputStream());
      closeQuietly(localProcess.getErrorStream());
      localProcess.destroy();
    }
    return localArrayList;
  }

  private static void closeQuietly(Closeable paramCloseable)
  {
    try
    {
      paramCloseable.close();
    }
    catch (Exception localException)
    {
    }
  }

  public enum SuLookupCommand
  {
    /**
     * "which" prints su's path when it is on PATH, so a non-empty result means an su binary is
     * present.
     */
    su_bin(new String[] { "/system/xbin/which", "su" });

    String[] arguments;

    private SuLookupCommand(String[] paramArrayOfString)
    {
      this.arguments = paramArrayOfString;
    }
  }
}
