/*
 * Static helpers for files, assets and storage; DownloadTask relies on getFreeSpace and
 * getFileExtension. readText builds on readBytes, and wipeFile builds on createBlankChars. Several
 * helpers reach Main.context, which must be set before they are called. writeBytes, wipeFile and
 * readAsset print and swallow exceptions and return false or null, while readBytes and readText
 * throw IOException to the caller.
 */
package com.melbetia.access.android.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.webkit.MimeTypeMap;

import com.melbetia.access.android.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileUtils {

	public static double getFreeSpace() {
		String path = Environment.getExternalStorageDirectory().getPath();
		StatFs stat = new StatFs(path);
		// The cast to double comes before the multiply, so the product cannot overflow int:
		// 1,000,000 blocks of 4096 bytes gives 4,096,000,000, above the int range.
		double freeBytes = (double) stat.getAvailableBlocks() * stat.getBlockSize();
		return freeBytes;
	}

	public static String getFileExtension(File f) {
		String name = f.getName();
		// Takes the text after the last dot, so "a.tar.gz" gives "gz". A name with no dot gives
		// index -1 + 1 = 0, and the whole name comes back.
		int x = name.lastIndexOf(".");		
		return name.substring(x+1);
	}

	public static boolean writeBytes(String filePath, byte[] data, boolean append)
	{
		FileOutputStream fOut = null;
		try {
			// With append false the file is created or truncated even when data is null, which
			// leaves it empty.
			fOut = new FileOutputStream(filePath, append);
			if(data!=null)
				fOut.write(data);
			fOut.flush();
			fOut.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if(fOut != null)
				try { fOut.close(); } catch (IOException e2) { }
			
		}
		
		return false;
	}
	
	public static byte[] readBytes(String filePath) throws IOException
	{
		RandomAccessFile f = new RandomAccessFile(filePath, "r");
		try {
	    int byteArraySize = (int)f.length(); //TODO: almost casting long to int, need to use big int?
	    f.seek(0);
	    byte[] byteArray = new byte[byteArraySize];
	    // A short read shrinks the result to the bytes actually read.
	    int actualRead = f.read(byteArray);
	    if(actualRead != byteArray.length)
	    {
	    	byte[] temp = new byte[actualRead];
	    	System.arraycopy(byteArray, 0, temp, 0, actualRead);
	    	byteArray = temp;
	    }
	    return byteArray;
		} finally {
			f.close();
		}
	}
	
	public static char[] createBlankChars(int numChars)
	{
		char[] ch = new char[numChars];
		
		for(int i=0;i<ch.length;i++)
			ch[i] = 0;
		return ch;
	}
	
	public static String getMimeType(File file) {
	    String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
	    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	public static String readText(String filePath) throws IOException
	{
		byte[] bytes = readBytes(filePath);
		// Decodes with the platform default charset.
		return new String(bytes);
	}
	
	public static String getPrivateDirPath(String name){
		// getDir creates the directory when it is missing; the separator is appended so callers
		// can add a file name directly.
		return Main.context.getDir(name, Context.MODE_PRIVATE)+File.separator;
	}
	
	public static boolean wipeFile(String file)
	{
		boolean deleted = true;
		
		File f = new File(file);
		
		if(f.exists())
		{
			if(!f.isDirectory())
			{
				//overwrite file with zeros
				try {
					long fileSize = f.length();
					if(!f.canWrite())
						f.setWritable(true);					
					
					FileWriter fWriter = new FileWriter(f, false);				
					char[] contents = FileUtils.createBlankChars(1024);
					try {
					
					// Files under 1024 chars get exactly their length in zeros. Larger ones get
					// whole 1024-char blocks, so 1500 becomes two blocks, 2048 chars, before
					// deletion; size 0 writes nothing.
					if(fileSize>0 && fileSize < 1024){
						fWriter.write(contents,0,(int) fileSize);
					}else{
					
					while(fileSize > 0){
						fWriter.write(contents);
						fileSize -= 1024;
					}
					}					
					
					} finally {
						fWriter.close();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}			
				f.delete();		
			}
			else
				deleted = false;		
		}
		// True when the path does not exist or the overwrite finished; false for a directory or
		// when overwriting threw.
		return deleted;
	}
	
	public static boolean deleteFile(String s){
		File f = new File(s);
		return f.delete();
	}

	public static String readAsset(String filePath) {
		
		String result = null;		
		try {
			InputStream is = Main.context.getAssets().open(filePath);		
			try {
			
			// Treats available() as the whole asset size and reads it in one call; an IOException
			// yields null.
			int size = is.available();				
			byte[] buffer = new byte[size];						
							
			is.read(buffer);
						
			//Convert text to string						
			ByteArrayOutputStream baos = new ByteArrayOutputStream();			
			baos.write(buffer);						
			baos.close();		
			is.close();
			
			result = baos.toString();			
			} finally {
				is.close();
			}
			
		} catch (IOException ex) {
			ex.printStackTrace();			
		}		
		
		return result;		
	}	
	
	public static boolean fileExists(String path){
		File file = new File(path);
		return file.exists();
	}
	
	public static long getFileLength(String path){
		File file = new File(path);
		// File.length gives 0 for a missing path, so this cannot tell an absent file from an empty
		// one.
		return file.length();
	}

}
