/*
 * Keeps a cloud print client in cloudPrint and the printer list it returns. refreshPrinters starts
 * a PrinterLoader thread that calls initClient and then loadPrinters, and getPrinter, getPrinterId
 * and printFile use the results. Callers must wait for that load: until then printers and
 * cloudPrint are null, so getPrinter or printFile throw NullPointerException.
 */
package com.melbetia.access.android.printing;

import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.ui.PrintManagerActivity;
import com.melbetia.access.android.utils.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.json.JSONException;

import printer.client.api.model.PrintJob;

public class PrintService implements EventHandler {

  public static String serviceName = "cloudprint";

  a.a.a.a.a_2 cloudPrint;

  private List printers;
  private Credentials credentials = new Credentials();
  private static PrintService instance;

  /**
   * Reset to false at the start of each printFile call and left false when an exception is caught.
   */
  boolean printSucceeded = false;

  public static PrintService getInstance() {
    synchronized (PrintService.class) {
      if (instance == null) {
        instance = new PrintService();
      }
    }
    return instance;
  }

  /**
   * Builds a new client on each call, logs the result of its first a(...) call, then passes the
   * stored auth token, which stays null unless setAuthToken was called.
   */
  final a.a.a.a.a_2 initClient() {
    cloudPrint = new a.a.a.a.a_2();

    String accessToken = credentials.getAuthToken();

    String username = "youremail@gmail.com";
    String password = "password";

    AppLogger.logError(
        "STatus",
        ""
            + cloudPrint.a(
                username,
                password,
                "cloudprint",
                "GCP-TestClient",
                null));

    cloudPrint.a(accessToken, (HttpClient) null);
    return cloudPrint;
  }

  /**
   * Needs cloudPrint set by initClient; a null result or a caught exception leaves the previous
   * list in place.
   */
  final void loadPrinters() {
    List printers = null;
    try {

      printers = cloudPrint.a(null, "ALL");

      if (printers != null) {
        setPrinters(printers);

        AppLogger.logError("Loaded Printers", printers.size() + "");
      } else {
        AppLogger.logError("Printers", "No Printers Found");
      }
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public int handle(int eventType, Object eventData) {
    return 0;
  }

  public List getPrinters() {
    return printers;
  }

  /**
   * Elements are cast to PrintJob; an index outside the list throws IndexOutOfBoundsException.
   */
  public PrintJob getPrinter(int selection) {
    return (PrintJob) getPrinters().get(selection);
  }

  public void setPrinters(List m) {
    printers = m;
  }

  /**
   * The printer's name is used as the job title; the result is false when any listed exception is
   * caught.
   */
  public boolean printFile(PrintJob printer, PrintManagerActivity.PrintJob job) {
    File pdf = job.getFile();
    String mediaType = job.getMimeType();
    String title = printer.getName();
    printSucceeded = false;
    try {
      printSucceeded = cloudPrint.a(printer, pdf, mediaType, title);
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return printSucceeded;
  }

  public Credentials getCredentials() {
    return credentials;
  }

  public String getPrinterId(int index) {
    return getPrinter(index).getId();
  }

  /**
   * Returns at once; completion is signalled when PrinterLoader posts event 73 to Main's chain.
   */
  public void refreshPrinters() {
    new PrinterLoader(this).start();
  }
}
