/*
 * Holds account data parsed from a server response in one shared instance. parseAccounts pulls the
 * licensed and unlicensed account sections out with CustomXMLParser, splits each into account
 * pieces, and fills parallel arrays where one index refers to one account; the getters return
 * those arrays.
 */
package com.melbetia.access.android.utils;

public class AccountConfig
{
  /**
   * Created on the first getInstance call; the check and assignment run inside a lock on the
   * class.
   */
  public static AccountConfig instance = null;
  public String[] accountList;
  public String[] accountNames;
  public int licenseCount;
  public String[] noLicenseAccountList;
  public int noAccountMatchedCount;
  public int noLicenseCount;
  public String[] userIds;
  public boolean hasLicenseAccounts = false;
  public boolean hasNoLicenseAccounts = false;
  public String[] noLicenseNames;
  public String[] supportEmails;
  public String[] supportPhones;
  public String[] supportUrls;
  /**
   * Starts at -1 and is not changed by the code here.
   */
  public int selectedIndex = -1;

  public AccountConfig()
  {
    this.licenseCount = 0;
    this.noLicenseCount = 0;
  }

  public static AccountConfig getInstance()
  {
    synchronized (AccountConfig.class)
    {
      if (instance == null)
        instance = new AccountConfig();
    }
    return instance;
  }

  public void parseAccounts(String paramString)
  {
    // Both flags are cleared first, so an empty section leaves its flag false even after an
    // earlier call set it.
    this.hasLicenseAccounts = false;
    this.hasNoLicenseAccounts = false;
    CustomXMLParser.getInstance().getElementContent(paramString, "account_list");
    String str2 = CustomXMLParser.getInstance().getElementContent(paramString, "license_accounts");
    String str3 = CustomXMLParser.getInstance().getElementContent(paramString, "no_license_accounts");
    String str4 = CustomXMLParser.getInstance().getElementContent(paramString, "no_account_matched_count");
    // The count is parsed only when non-empty; a non-numeric value throws NumberFormatException
    // before the account sections are read.
    if (!str4.equals(""))
      this.noAccountMatchedCount = Integer.parseInt(str4);
    if (!str2.equals(""))
    {
      this.hasLicenseAccounts = true;
      this.accountList = HashUtils.splitAfterRemoving(str2, "<account>", "</account>");
      // userIds and accountNames are sized to the piece count, so index i in both refers to
      // accountList[i].
      this.userIds = new String[this.accountList.length];
      this.accountNames = new String[this.accountList.length];
      for (int i = 0; i < this.accountList.length; i++)
      {
        this.userIds[i] = CustomXMLParser.getInstance().getElementContent(this.accountList[i], "user_id");
        this.accountNames[i] = CustomXMLParser.getInstance().getElementContent(this.accountList[i], "account_name");
        // licenseCount is only zeroed in the constructor, so it adds up across calls: two calls
        // with 3 accounts each leave it at 6 while the arrays hold 3.
        this.licenseCount = (1 + this.licenseCount);
      }
    }
    else
    {
      // Arrays from an earlier call stay as they were, so hasLicenseAccounts is what tells whether
      // they are current.
      this.hasLicenseAccounts = false;
    }
    if (!str3.equals(""))
    {
      this.hasNoLicenseAccounts = true;
      this.noLicenseAccountList = HashUtils.splitAfterRemoving(str3, "<account>", "</account>");
      this.noLicenseNames = new String[this.noLicenseAccountList.length];
      this.supportUrls = new String[this.noLicenseAccountList.length];
      this.supportEmails = new String[this.noLicenseAccountList.length];
      this.supportPhones = new String[this.noLicenseAccountList.length];
      for (int k = 0; k < this.noLicenseAccountList.length; k++)
      {
        this.noLicenseNames[k] = CustomXMLParser.getInstance().getElementContent(this.noLicenseAccountList[k], "account_name");
        this.supportUrls[k] = CustomXMLParser.getInstance().getElementContent(this.noLicenseAccountList[k], "support_url");
        this.supportEmails[k] = CustomXMLParser.getInstance().getElementContent(this.noLicenseAccountList[k], "support_email");
        this.supportPhones[k] = CustomXMLParser.getInstance().getElementContent(this.noLicenseAccountList[k], "support_phone");
        // noLicenseCount adds up across calls in the same way.
        this.noLicenseCount = (1 + this.noLicenseCount);
      }
      return;
    }
    this.hasNoLicenseAccounts = false;
  }

  /**
   * Getters hand out the stored arrays themselves, so changes a caller makes to them show up here.
   */
  public String[] getAccountList()
  {
    return accountList;
  }

  public String[] getUserIds()
  {
    return userIds;
  }

  public String[] getAccountNames()
  {
    return accountNames;
  }

  public String[] getNoLicenseNames()
  {
    return noLicenseNames;
  }

  public String[] getSupportUrls()
  {
    return supportUrls;
  }

  public String[] getSupportEmails()
  {
    return supportEmails;
  }

  public String[] getSupportPhones()
  {
    return supportPhones;
  }
}
