/*
 * Encrypts and decrypts strings and byte arrays with a cipher whose transformation name, key and
 * IV are fetched from MasterKeyManager on every call rather than kept here. The string methods
 * turn text into bytes as ISO-8859-1 and carry ciphertext as uppercase hex. encrypt and decrypt
 * build a fresh Cipher each time and turn each of the six caught checked exceptions into a logged
 * error and a null result. decryptWithActivationKey swaps in the key from Activator but keeps the
 * shared IV and transformation.
 */
package com.melbetia.access.android.dataencryption;

import com.melbetia.access.android.controller.activation.Activator;
import com.melbetia.access.android.utils.AppLogger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataEncryptor {

  private static DataEncryptor instance;

  /**
   * Used only as the key algorithm for SecretKeySpec; the full transformation, with mode and
   * padding, comes from MasterKeyManager.getAlgorithm().
   */
  private final String algorithm = "AES";

  public DataEncryptor() {}

  public static DataEncryptor getInstance() {
    synchronized (DataEncryptor.class) {
      if (instance == null) {
        instance = new DataEncryptor();
      }
    }
    return instance;
  }

  private IvParameterSpec getIvSpec() {
    String ivString = MasterKeyManager.getInstance().getIv();
    IvParameterSpec iv =
        new IvParameterSpec(hexToBytes(ivString));
    return iv;
  }

  /**
   * Decodes the hex master key into raw key bytes, so a 32-character hex string gives a 16-byte
   * key; getMasterKey may load and decrypt it from PolicyStore on first use.
   */
  private SecretKeySpec getKeySpec() {
    byte[] cryptKey = hexToBytes(MasterKeyManager.getInstance().getMasterKey());
    SecretKeySpec secretKey = new SecretKeySpec(cryptKey, algorithm);
    return secretKey;
  }

  /**
   * Null or empty text returns an empty string without touching the key manager; ISO-8859-1 maps
   * each char to exactly one byte, which decryptFromHex reverses.
   */
  public String encryptToHex(String text) {

    if (text != null && text.length() > 0) {

      byte[] bytes = null;
      try {
        bytes = text.getBytes("ISO-8859-1");
      } catch (UnsupportedEncodingException e) {
        AppLogger.logError("AES", "no String support for ISO-8859-1");
      }

      String alg = MasterKeyManager.getInstance().getAlgorithm();
      byte[] crypt = encrypt(alg, getKeySpec(), getIvSpec(), bytes);
      // A failed encrypt returns null, and bytesToHex maps null to null, so callers can receive
      // null as well as hex.
      return bytesToHex(crypt);
    } else {

      return "";
    }
  }

  /**
   * No empty check here: the array goes straight to the cipher, and a failure yields null.
   */
  public byte[] encryptBytes(byte[] data) {
    String alg = MasterKeyManager.getInstance().getAlgorithm();
    byte[] crypt = encrypt(alg, getKeySpec(), getIvSpec(), data);
    bytesToHex(crypt);
    return crypt;
  }

  /**
   * Package-private so MasterKeyManager can encrypt under its own key; a new Cipher per call means
   * no cipher state is shared between callers.
   */
  byte[] encrypt(String alg, SecretKey secretKey, IvParameterSpec iv, byte[] data) {
    byte[] crypt = null;

    try {
      Cipher cipher = Cipher.getInstance(alg);
      cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
      crypt = cipher.doFinal(data);
    } catch (NoSuchAlgorithmException e) {
      AppLogger.logError("AES", "no cipher getinstance support for " + alg);
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      AppLogger.logError("AES", "no cipher getinstance support for padding " + alg);
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      AppLogger.logError("AES", "invalid key exception");
      e.printStackTrace();
    } catch (InvalidAlgorithmParameterException e) {
      AppLogger.logError("AES", "invalid algorithm parameter exception");
      e.printStackTrace();
    } catch (IllegalBlockSizeException e) {
      AppLogger.logError("AES", "illegal block size exception");
      e.printStackTrace();
    } catch (BadPaddingException e) {
      AppLogger.logError("AES", "bad padding exception");
      e.printStackTrace();
    }

    return crypt;
  }

  /**
   * Mirrors encryptToHex: null or empty input gives an empty string, a failed decrypt gives null,
   * and success rereads the bytes as ISO-8859-1 chars.
   */
  public String decryptFromHex(String hex) {
    if (hex != null && hex.length() > 0) {
      byte[] encryptedBytes = hexToBytes(hex);
      String alg = MasterKeyManager.getInstance().getAlgorithm();
      byte[] decrypted = decrypt(alg, getKeySpec(), getIvSpec(), encryptedBytes);
      return decrypted != null ? new String(decrypted, Charset.forName("ISO-8859-1")) : null;
    } else {
      return "";
    }
  }

  byte[] decrypt(String alg, SecretKey secretKey, IvParameterSpec iv, byte[] data) {
    byte[] decrypted = null;

    try {
      Cipher cipher = Cipher.getInstance(alg);
      cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
      decrypted = cipher.doFinal(data);
    } catch (NoSuchAlgorithmException e) {
      AppLogger.logError("AES", "no cipher getinstance support for " + alg);
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      AppLogger.logError("AES", "no cipher getinstance support for padding " + alg);
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      AppLogger.logError("AES", "invalid key exception");
      e.printStackTrace();
    } catch (InvalidAlgorithmParameterException e) {
      AppLogger.logError("AES", "invalid algorithm parameter exception");
      e.printStackTrace();
    } catch (IllegalBlockSizeException e) {
      AppLogger.logError("AES", "illegal block size exception");
      e.printStackTrace();
    } catch (BadPaddingException e) {
      AppLogger.logError("AES", "bad padding exception");
      e.printStackTrace();
    }

    return decrypted;
  }

  /**
   * Only the key differs from decryptWithMasterKey; data for this path must have been encrypted
   * with the same IV and transformation.
   */
  public byte[] decryptWithActivationKey(byte[] data) {
    byte[] cryptKey = hexToBytes(Activator.getInstance().getEncryptionKey());
    SecretKeySpec secretKey = new SecretKeySpec(cryptKey, algorithm);
    return decrypt(MasterKeyManager.getInstance().getAlgorithm(), secretKey, getIvSpec(), data);
  }

  public byte[] decryptWithMasterKey(byte[] data) {
    return decrypt(MasterKeyManager.getInstance().getAlgorithm(), getKeySpec(), getIvSpec(), data);
  }

  /**
   * Emits two uppercase hex digits per byte, high nibble first, so byte 0xA7 becomes "A7"; null or
   * empty input returns null, not an empty string.
   */
  public String bytesToHex(byte[] bytes) {
    if (bytes != null && bytes.length > 0) {
      String hex = "0123456789ABCDEF";
      StringBuffer strBuf = new StringBuffer(2 * bytes.length);
      int count;
      byte byteVal;
      byte nybbl;

      for (count = 0; count < bytes.length; count++) {
        byteVal = bytes[count];

        // byteVal is signed: for 0xA7 (-89) the masked shift cast back to byte gives -6, and the
        // second 0xF mask brings it to 10, a valid index for 'A'.
        nybbl = (byte) ((byteVal & (byte) 0xF0) >>> 4);
        nybbl = (byte) (nybbl & (byte) (0xF));
        strBuf.append(hex.substring(nybbl, nybbl + 1));

        nybbl = (byte) (byteVal & 0x0F);
        strBuf.append(hex.substring(nybbl, nybbl + 1));
      }

      return new String(strBuf);
    }

    return null;
  }

  /**
   * Reads two chars per output byte with Character.digit in base 16, accepting either letter case,
   * so "3f" gives 0x3F; an odd length makes the last charAt(i + 1) throw
   * StringIndexOutOfBoundsException.
   */
  public byte[] hexToBytes(String hex) {
    int len = hex.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] =
          (byte) (
              (Character.digit(hex.charAt(i), 16) << 4)
                  + Character.digit(hex.charAt(i + 1), 16));
    }
    return data;
  }

}
