/*
 * Single shared instance that hands element lookups to two native methods, so their library must
 * be loaded before either is called.
 */
package com.melbetia.access.android.utils;

public class CustomXMLParser
{
  private static CustomXMLParser instance = null;

  private CustomXMLParser()
  {
  }

  public static CustomXMLParser getInstance()
  {
    if (instance == null)
      instance = new CustomXMLParser();
    return instance;
  }

  public String getElementContent(String paramString1, String paramString2)
  {
    // A null document is only logged and is still passed to the native lookup.
    if (paramString1 == null)
      AppLogger.logInfo("key", "null");
    return xmlGetElementContentByNameJni(paramString1, paramString2);
  }

  public String getElementAt(String paramString1, String paramString2, int paramInt)
  {
    return xmlElemGetJni(paramString1, paramString2, paramInt);
  }

  public native String xmlElemGetJni(String paramString1, String paramString2, int paramInt);

  public native String xmlGetElementContentByNameJni(String paramString1, String paramString2);
}
