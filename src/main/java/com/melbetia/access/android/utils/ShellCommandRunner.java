/*
 * Runs a fixed command as a separate process and collects its standard output as lines. The only
 * command defined runs which to look up su.
 */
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

  public ArrayList runCommand(SuLookupCommand command)
  {
    ArrayList lines = new ArrayList();
    Process process;
    try
    {
      process = Runtime.getRuntime().exec(command.arguments);
    }
    catch (Exception e)
    {
      // If the process cannot be started, null is returned rather than an empty list.
      return null;
    }
    new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    try
    {
      while (true)
      {
        String line = reader.readLine();
        // End of output returns the lines; the finally block still runs, closing the streams and
        // destroying the process.
        if (line == null)
          return lines;
        lines.add(line);
      }
    }
    catch (Exception e)
    {
      // A read error keeps the lines read so far, which are returned after cleanup.
      e.printStackTrace();
    }
    finally
    {
      closeQuietly(reader);
      closeQuietly(process.getOutputStream());
      closeQuietly(process.getErrorStream());
      process.destroy();
    }
    return lines;
  }

  private static void closeQuietly(Closeable closeable)
  {
    try
    {
      closeable.close();
    }
    catch (Exception e)
    {
    }
  }

  public enum SuLookupCommand
  {
    su_bin(new String[] { "/system/xbin/which", "su" });

    String[] arguments;

    private SuLookupCommand(String[] paramArrayOfString)
    {
      this.arguments = paramArrayOfString;
    }
  }
}
