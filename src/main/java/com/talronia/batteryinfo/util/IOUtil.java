/*
 * Small read/write helpers: one-line reads from absolute file paths such as sysfs entries, and
 * single-value reads and writes in the app's private files through the Context. Every reader
 * swallows IOExceptions and returns the caller's default. The typed readers parse the default's
 * text when the file is missing.
 */
package com.talronia.batteryinfo.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class IOUtil {
	/**
	 * Returns the first line trimmed; an empty file or any read error yields defval.
	 */
	public static String get(String file,String defval){
		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(file));
			try {
				String line=reader.readLine();
				if (line != null)
					return line.trim(); 
			} finally {
				reader.close();
			}
		} catch (IOException e) {
		}
		return defval;
	}

	public static int getInt(String file,int defval){
		String str=get(file,Integer.toString(defval));
		// A missing file parses the default text, so defval comes back; text that is not a number
		// yields 0 instead, e.g. "abc" gives 0 even with defval -1.
		int ret=0;
		try {
			ret=Integer.parseInt(str);
		} catch (NumberFormatException e) {
		}
		return ret;
	}

	/**
	 * Unlike the path reader, the line is returned untrimmed, so stray whitespace makes the
	 * numeric parsers fall back to 0.
	 */
	public static String get(Context context,String file,String defval){
		try {
			InputStream in=context.openFileInput(file);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line=reader.readLine();
				if (line != null)
					return line;
			} finally {
				in.close();
			}
		} catch (IOException e) {
		}
		return defval;
	}

	public static boolean get(Context context,String file,boolean defval){
		String str=get(context,file,Boolean.toString(defval));
		return Boolean.parseBoolean(str);
	}

	public static long get(Context context,String file,long defval){
		String str=get(context,file,Long.toString(defval));
		long ret=0;
		try {
			ret=Long.parseLong(str);
		} catch (NumberFormatException e) {
		}
		return ret;
	}

	public static int getInt(Context context,String file,int defval){
		String str=get(context,file,Integer.toString(defval));
		int ret=0;
		try {
			ret=Integer.parseInt(str);
		} catch (NumberFormatException e) {
		}
		return ret;
	}

	public static void set(Context context,String file,String value){
		OutputStream out;
		try {
			// MODE_PRIVATE replaces earlier content, so each file holds only the last value
			// written.
			out=context.openFileOutput(file, Context.MODE_PRIVATE);
			try {
				PrintWriter pw=new PrintWriter(new OutputStreamWriter(out));
				pw.print(value);
				pw.flush();
			} finally{
				out.close();
			}
		} catch (IOException e) {
		}

	}

	public static void set(Context context,String file,boolean value){
		set(context,file,Boolean.toString(value));
	}

	public static void set(Context context,String file,long value){
		set(context,file,Long.toString(value));
	}

	public static void setInt(Context context,String file,int value){
		set(context,file,Integer.toString(value));
	}

	public static boolean hasSDCard(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());	
	}

}
