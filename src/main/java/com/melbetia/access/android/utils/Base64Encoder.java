/*
 * Encodes bytes as standard Base64. encode wraps a byte array in memory streams and calls
 * encodeStream without line breaks; encodeStream reads large blocks, turns each 3 bytes into 4
 * characters and pads the last 1 or 2 bytes with '='.
 */
package com.melbetia.access.android.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Base64Encoder
{
  private static final byte[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
      .getBytes();

  public static final String encode(byte[] paramArrayOfByte)
  {
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(paramArrayOfByte);
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    String str = null;
    try
    {
      encodeStream(localByteArrayInputStream, localByteArrayOutputStream, false);
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      str = new String(arrayOfByte, "ASCII");
    }
    catch (IOException localIOException)
    {
    }
    // null is returned if encodeStream or the ASCII conversion throws IOException.
    return str;
  }

  // Base64-encodes the stream; with paramBoolean set, lines are broken with CRLF every 76 characters.
  public static final void encodeStream(InputStream paramInputStream, OutputStream paramOutputStream, boolean paramBoolean)
    throws IOException
  {
    // The 98304-byte block is a multiple of 3, so a full block never splits a group; the 78-byte
    // line buffer holds 76 characters plus CR LF.
    byte[] arrayOfByte1 = new byte[98304];
    byte[] arrayOfByte2 = new byte[78];
    int i2 = arrayOfByte1.length;
    int m = 0;
    int j = 0;
    int i5 = 0;
    int i1 = 0;
    while (true)
    {
      int k = paramInputStream.read(arrayOfByte1, j, arrayOfByte1.length - j);
      if (k == -1)
      {
        // At end of input m holds the 0 to 2 leftover bytes and i2 the length in whole groups:
        // with j = 10, m = 1 and i2 = 9.
        m = j % 3;
        i2 = j - m;
      }
      else
      {
        j += k;
        // A partial read loops back to fill the rest of the block before anything is encoded.
        if (j != arrayOfByte1.length)
          continue;
      }
      int i4 = 0;
      int i3 = 0;
      while (i3 < i2)
      {
        // A finished line gets its CR LF before the next group, never after the last one.
        if (i5 != 0)
        {
          int i30 = i4 + 1;
          arrayOfByte2[i4] = 13;
          i4 = i30 + 1;
          arrayOfByte2[i30] = 10;
          i5 = 0;
        }
        int i6 = i3 + 1;
        int i7 = (0xFF & arrayOfByte1[i3]) << 16;
        int i8 = i6 + 1;
        int i9 = i7 | (0xFF & arrayOfByte1[i6]) << 8;
        i3 = i8 + 1;
        // Three bytes form 24 bits, written as four 6-bit indexes from the right: "Man" is
        // 0x4D616E, giving "TWFu".
        int i10 = i9 | 0xFF & arrayOfByte1[i8];
        i4 += 4;
        int i11 = i4 - 1;
        arrayOfByte2[i11] = alphabet[(i10 & 0x3F)];
        int i12 = i11 - 1;
        arrayOfByte2[i12] = alphabet[(0x3F & i10 >>> 6)];
        int i13 = i12 - 1;
        arrayOfByte2[i13] = alphabet[(0x3F & i10 >>> 12)];
        arrayOfByte2[(i13 - 1)] = alphabet[(63 & i10 >>> 18)];
        i1++;
        // 19 groups make 76 characters, then the line is flushed; i1 carries over between blocks,
        // so lines can span a block end.
        if (i1 != 19)
          continue;
        paramOutputStream.write(arrayOfByte2, 0, i4);
        if (paramBoolean)
        {
          i5 = 1;
          i4 = 0;
          i1 = 0;
          continue;
        }
        i4 = 0;
        i1 = 0;
      }
      paramOutputStream.write(arrayOfByte2, 0, i4);
      if (m > 0)
      {
        // One leftover byte "M" (77): 77 << 10 = 78848, shifted right by 6 is 1232, giving indexes
        // 19 and 16, so "TQ==".
        int i16 = (0xFF & arrayOfByte1[i2]) << 10;
        int i17;
        if (m == 2)
        {
          j--;
          i17 = (0xFF & arrayOfByte1[j]) << 2;
        }
        else
        {
          i17 = 0;
        }
        int i22 = i16 | i17;
        arrayOfByte2[3] = 61;
        arrayOfByte2[2] = m == 2 ? alphabet[(i22 & 0x3F)] : (byte) 61;
        int i26 = i22 >>> 6;
        arrayOfByte2[1] = alphabet[(i26 & 0x3F)];
        arrayOfByte2[0] = alphabet[(i26 >> 6)];
        paramOutputStream.write(arrayOfByte2, 0, 4);
      }
      if (k == -1)
        return;
      j = 0;
    }
  }
}
