/*
 * Supplies the transformation name, IV and master key that DataEncryptor reads, keeping them in
 * static fields filled on demand: a null field triggers a native call, and the Java setters here
 * are the only code that assigns those fields. The master key lives in PolicyStore as hex
 * ciphertext under an initial key that setData2 derives through HashUtils; loadMasterKey decrypts
 * it and asks native code for a new one when none is stored. getAddrs1 and getAddrs2 return the
 * device values that the log lines say are sent to native code.
 */
package com.melbetia.access.android.dataencryption;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.controller.WifiHelper;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.HashUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MasterKeyManager {

  private static MasterKeyManager instance;

  /**
   * Static, so every instance shares these values; only initialKey can be reset, through
   * resetInitialKey.
   */
  private static String masterKey = null;
  private static String initialKey = null;
  private static String algorithm = null;
  private static String iv = null;

  /**
   * Read by getAddrs1: addressPending skips one WiFi lookup and is cleared when used, while
   * replacementForced stays set.
   */
  private boolean addressPending;
  private boolean replacementForced;
  private String replacementAddress;

  public static MasterKeyManager getInstance() {
    synchronized (MasterKeyManager.class) {
      if (instance == null) {
        instance = new MasterKeyManager();
      }
    }

    return instance;
  }

  /**
   * When initialKey is null, generateInitKeyJni runs first; setData2 is the only method here that
   * gives initialKey a value.
   */
  private SecretKeySpec getSecretKey() {
    if (initialKey == null) {
      generateInitKeyJni();
    }

    byte[] cryptKey = DataEncryptor.getInstance().hexToBytes(initialKey);
    SecretKeySpec secretKey = new SecretKeySpec(cryptKey, "AES");
    return secretKey;
  }

  private IvParameterSpec getIvSpec() {
    String ivString = getIv();
    IvParameterSpec iv =
        new IvParameterSpec(DataEncryptor.getInstance().hexToBytes(ivString));
    return iv;
  }

  /**
   * Decrypts with the initial key, not the master key; the result is not checked, so a failed
   * decrypt makes the String constructor throw NullPointerException.
   */
  public String decrypt(String hex) {
    byte[] encryptedBytes = DataEncryptor.getInstance().hexToBytes(hex);

    SecretKeySpec secretKey = getSecretKey();
    byte[] decrypted =
        DataEncryptor.getInstance().decrypt(getAlgorithm(), secretKey, getIvSpec(), encryptedBytes);

    return new String(decrypted, Charset.forName("ISO-8859-1"));
  }

  /**
   * Once set, getAddrs1 takes the replacement path on every later call; nothing in this class
   * clears the flag.
   */
  public void forceReplacement(boolean is) {
    replacementForced = true;
  }

  /**
   * Encrypts under the initial key and saves hex, the form loadMasterKey reads back through
   * decrypt.
   */
  public void storeMasterKey(byte[] rawKey) {
    SecretKeySpec secretKey = getSecretKey();
    byte[] encrypted =
        DataEncryptor.getInstance().encrypt(getAlgorithm(), secretKey, getIvSpec(), rawKey);

    String key = DataEncryptor.getInstance().bytesToHex(encrypted);
    PolicyStore.saveMasterKey(key);
    AppLogger.logInfo("key", "MK: set in DB the generated master key from JNI ciphertext : " + key);
  }

  public native void initKeysJni();

  public native void initEncryptionJni();

  public String getMasterKey() {
    if (masterKey == null) {
      masterKey = loadMasterKey();
    }

    return masterKey;
  }

  public void setAlgorithm(String algo) {
    AppLogger.logInfo("key", "MK: got algorithm from JNI = " + algo);
    algorithm = algo;
  }

  public void resetInitialKey() {
    initialKey = null;
  }

  public void setIv(String ivStr) {
    AppLogger.logInfo("key", "MK: got IV from JNI = " + ivStr);
    iv = ivStr;
  }

  /**
   * Initializes the server Keystore
   */
  public native void initServerKeystore();

  /**
   * Initializes the client Keystore
   */
  public native void initClientKeystore();

  public void markAddressPending() {
    addressPending = true;
  }

  /**
   * With nothing stored, initKeysJni runs and the method calls itself to read again, so the retry
   * returns only once a key has been stored, for example via setData1 and storeMasterKey.
   */
  public String loadMasterKey() {
    String sMasterKey = PolicyStore.getMasterKey();

    if (sMasterKey == null || sMasterKey.equals("")) {
      initKeysJni();
      sMasterKey = loadMasterKey();
    } else {
      sMasterKey = decrypt(sMasterKey);
    }
    AppLogger.logInfo(
        "key",
        "MK: got decrypted master key from DB");

    return sMasterKey;
  }

  /**
   * Returns whatever algorithm holds after initEncryptionJni; only setAlgorithm and setData3
   * assign it, so it can still be null.
   */
  public String getAlgorithm() {
    if (algorithm == null) {
      initEncryptionJni();
    }
    return algorithm;
  }

  public String getIv() {
    if (iv == null) {
      initEncryptionJni();
    }
    return iv;
  }

  /**
   * Stores the key through storeMasterKey only; a masterKey already cached by getMasterKey is not
   * replaced.
   */
  public void setData1(String masterKeyFromCallback) {
    AppLogger.logInfo("key", "MK: generated random key from JNI");

    byte[] rawKey = null;
    try {
      rawKey = masterKeyFromCallback.getBytes("ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      AppLogger.logError("key", "no String support for ISO-8859-1");
    }

    storeMasterKey(rawKey);
  }

  /**
   * The hash of password plus publicKeyHex, with randomKey as the second argument, becomes
   * initialKey, which getSecretKey decodes as hex into AES key bytes.
   */
  public void setData2(
      String password,
      String publicKeyHex,
      String randomKey) {
    // Generate Initial Master Key
    String hash = HashUtils.hashSha256(password + publicKeyHex, randomKey);

    initialKey = hash;

    AppLogger.logInfo("key", "MK: got final initial key from JNI");
  }

  public void setData3(String algorithm, String iv) {
    setAlgorithm(algorithm);
    setIv(iv);
  }

  public void setData4(String pw) {
    PolicyStore.setPkcsPassword(pw);
  }

  public void setData5(String serverPass) {
    PolicyStore.setServerCertKeystorePass(serverPass);
  }

  public void setData6(String addrs1) {
    replacementAddress = addrs1;
  }

  /**
   * Because && binds tighter than ||, the replacement path runs when replacement is forced or the
   * migration value equals "Version2". Otherwise the placeholder "macAddress" is returned when
   * addressPending was set (and is cleared), when the MAC lookup gives null, or when it throws.
   */
  public String getAddrs1() {
    String mv = PolicyStore.getMigrationVal();
    String addrs1 = "macAddress";

    if (replacementForced || mv != null && mv.equals("Version2")) {
      generateWifiReplacementKey();
      addrs1 = replacementAddress;
    } else {
      try {
        if (addressPending) {
          addressPending = false;
        } else {
          addrs1 = WifiHelper.getMacAddress();
          if (addrs1 == null) {
            addrs1 = "macAddress";
          }

          AppLogger.logInfo("key", "MK: sending wifi address to JNI = " + addrs1);
        }
      } catch (Exception e) {
        AppLogger.logInfo("key", "MK: sending wifi address to JNI = macAddress");
        addrs1 = "macAddress";
      }
    }

    return addrs1;
  }

  /**
   * Requires Main.context to be non-null, or getPackageName throws NullPointerException.
   */
  public String getAddrs2() {
    String packageName = Main.context.getPackageName();
    AppLogger.logInfo("key", "MK: sending package name to JNI = " + packageName);
    return packageName;
  }

  public native void generateInitKeyJni();

  public native void generateWifiReplacementKey();
}
