/*
 * Sends each message at its priority to logcat under one tag when logcat output is on, and appends
 * it with a timestamp to the file at logPath when file output is on and a path is set. The
 * switches and the path are static, so one setting holds for every caller in the process.
 */
package com.evrozo.android.cameraview;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The camera and engine log: to logcat and, when asked, appended to a file.
 */
public class DebugLog
{

	private static final String TAG = "cameraview";
	private static boolean logcat = false;
	private static boolean toFile = false;
	private static String logPath;

	public static void setLogEnabled(boolean logcatEnabled, boolean saveToFile)
	{
		logcat = logcatEnabled;
		toFile = saveToFile;
	}

	public static void setLogPath(String path)
	{
		logPath = path;
	}

	public static void debug(String msg)
	{
		log(Log.DEBUG, msg);
	}

	public static void info(String msg)
	{
		log(Log.INFO, msg);
	}

	public static void warn(String msg)
	{
		log(Log.WARN, msg);
	}

	public static void error(String msg)
	{
		log(Log.ERROR, msg);
	}

	/**
	 * The file is opened, appended to and closed for every message, with its parent folders
	 * created first. A write error goes to logcat through Log.w even when logcat output is off,
	 * and that message is then lost from the file.
	 */
	private static void log(int priority, String msg)
	{
		if (logcat)
		{
			Log.println(priority, TAG, msg);
		}
		if (toFile && logPath != null)
		{
			File file = new File(logPath);
			File dir = file.getParentFile();
			if (dir != null)
			{
				dir.mkdirs();
			}
			try (FileWriter writer = new FileWriter(file, true))
			{
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
				writer.write(time + " " + priority + " " + msg + "\n");
			}
			catch (IOException e)
			{
				Log.w(TAG, "log file " + logPath + ": " + e);
			}
		}
	}
}
