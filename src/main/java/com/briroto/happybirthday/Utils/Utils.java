/*
 * Static helpers for the output folders on external storage, a saved list of finished videos, and
 * sharing and notifying about results. initWorkspace must run first: it creates the output and
 * temp folders and fills m_videos from data.db, which AddInfo, RemoveInfo and shareVideo then use.
 * The list is stored as one line where records are joined by '#' and each record's fields by '&',
 * and SaveInfos rewrites it after every add or remove. saveResultVideo moves the fixed result file
 * to a timestamped name, builds a thumbnail from a frame image, records the entry and posts a
 * notification. Several helpers reach the app context through MainActivity.m_instance, so that
 * must be set before they run.
 */
package com.briroto.happybirthday.Utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.briroto.happybirthday.MainActivity;
import com.briroto.happybirthday.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Utils
{	
	/**
	 * The temp folder, data.db, the result video, saved videos and thumbnails all sit under this
	 * folder.
	 */
	public static final String OUT_FOLDER_PATH = "/sdcard/MickeyHappyBirthday";
	public static final String OUT_TEMP_PATH = OUT_FOLDER_PATH + "/Temp";
	public static WorkUnit m_workUnit;
	/**
	 * Assigned only in LoadInfos, so it stays null until initWorkspace has run.
	 */
	public static List<ContentInfo> m_videos;
	public static String m_strVideo = "";
	public static String m_strFrame = "";
	public static String m_keygalleryIndex = "GalleryIndex"; 
		
	static String m_templateInfo[][]=
	{
		{"3", "thumb0", "00:08", "Apachi"},
		{"3", "thumb1", "00:05", "Drohne Attack1"}
	};
	/**
	 * Number of photo slots each WorkUnit allocates when it is constructed.
	 */
	public static int PHOTO_COUNT = 4;
		
	/**
	 * Both folders are made before LoadInfos, because data.db is read from the temp folder.
	 */
	public static void initWorkspace()
	{
		File OutFolder = new File(OUT_FOLDER_PATH);
		
		if (!OutFolder.exists())
		{
			OutFolder.mkdirs();
		}
		
		File OutTempFolder = new File(OUT_TEMP_PATH);
		
		if (!OutTempFolder.exists())
		{
			OutTempFolder.mkdirs();
		}
		
		LoadInfos();
	}
	
	/**
	 * Takes milliseconds, drops any remainder below one second, and shows hours only when nonzero.
	 * Example: 3725000 gives 3725 s, hour 1, min 62-60=2, secs 5, so "01:02:05"; 65000 gives
	 * "01:05".
	 */
	public static String getFormattedTime(long nDuration)
	{
		int mSecs = (int)(nDuration/1000);
	    int hour = mSecs / 3600;
	    int min = mSecs / 60 - hour * 60;
	    int secs = mSecs - hour * 3600 - min * 60;
	    String strTime = String.format("%02d:%02d:%02d", hour, min, secs);
	    
	    if(hour==0)
	    {
	    	strTime = String.format("%02d:%02d", min, secs);
	    }
	    
	    return strTime;
	}
	
	/**
	 * Fixed path where the finished video must be before saveResultVideo renames it.
	 */
	public static String getResultVideoName()
	{
		return String.format("%s/result.mp4", OUT_FOLDER_PATH);
	}
	
	public static String getTempImageName()
	{
		return String.format("%s/temp.jpg", OUT_TEMP_PATH);
	}
	
	public static String getWorkImageName()
	{
		return String.format("%s/work.jpg", OUT_TEMP_PATH);		
	}
	
	/**
	 * Scales to exactly 320x240 without filtering, ignoring the aspect ratio, writes PNG data to
	 * strOutPath, and returns the written size in whole kilobytes, e.g. 53000 bytes gives
	 * 53000/1024 = 51, "51Kb".
	 */
	static String CreateThumb(Bitmap bitmap, String strOutPath)
	{
		int w = 320;
		int h = 240;
		long nSize = 0;
		
		Bitmap out = Bitmap.createScaledBitmap(bitmap, w, h, false);

		File file = new File(strOutPath);
		 
		try 
		{
		    FileOutputStream fOut = new FileOutputStream(file);
		    out.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		    fOut.flush();
		    fOut.close();
		    
		    // The input bitmap is recycled here, so a caller cannot draw from it afterwards.
		    bitmap.recycle();
		    out.recycle();
		    
		    nSize = file.length();
		}
		catch (Exception e) 
		{
		}
		
		out.recycle();
		
		// Integer division truncates; when an exception skips the write, nSize stays 0 and the
		// result is "0Kb".
		nSize/=1024;
		
		return String.format("%dKb", nSize);
	}	
	
	/**
	 * Sends entry nIndex's file to a chooser as a file URI with a generic video type; nIndex must
	 * be a valid index into m_videos.
	 */
	public static void shareVideo(int nIndex)
	{
		String strVideo = m_videos.get(nIndex).strFile;
				
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("video/*");
		
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.m_instance.getResources().getString(R.string.app_name) );
		shareIntent.putExtra(Intent.EXTRA_TITLE, MainActivity.m_instance.getResources().getString(R.string.app_name) );
		
	    File media = new File(strVideo); // strVideo is the String with the complete address  
        Uri mediaUri = Uri.fromFile(media);
	    shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
		MainActivity.m_instance.startActivity(Intent.createChooser(shareIntent,  MainActivity.m_instance.getResources().getString(R.string.tool_share_video)));
	}
	
	/**
	 * A MediaPlayer is opened only to read the length in milliseconds; any failure returns
	 * "00:00", and the finally block releases the player on both paths.
	 */
	public static String getDuration(String videoFile)
	{
         MediaPlayer mp = new MediaPlayer();
         int nDuration = 0;
         
         try
         {        	 
        	 mp.setDataSource(videoFile);
             mp.prepare();
             nDuration = mp.getDuration();
         }
         
         catch (Exception e) 
         {
        	 return getFormattedTime(0);
         }
         finally 
         {
        	 mp.release();
         }
         
         return getFormattedTime(nDuration);
	}		
	
	/**
	 * Copies an asset into the temp folder under the given name, replacing any existing file; true
	 * only after the whole copy, false on any exception.
	 */
	public static boolean copyAssetsToSdcard(String strAsset, String strSdcard)
	{		
		try
    	{	    	
    		InputStream myInput;
    		String outFileName = "";
    		myInput = MainActivity.m_instance.getAssets().open(strAsset);    		
        	
			outFileName = String.format("%s/%s", OUT_TEMP_PATH, strSdcard);
			File file = new File(outFileName);
			if(file.exists())
			{
				file.delete();
			}
			    			
    		OutputStream myOutput = new FileOutputStream(outFileName);
    		
    		byte[] buffer = new byte[1024];
    		int length;
    		// Copies in 1 KB chunks until read reports the end of the stream with -1.
    		while ((length = myInput.read(buffer))>0)
    		{
    			myOutput.write(buffer, 0, length);
    		}   		
    		
    		myOutput.flush();
    		myOutput.close();
    		myInput.close();
    		
    		return true;
    	}
    	catch (Exception e) 
    	{
    	}
		
		return false;
	}	
	
	/**
	 * Returns false when the copy fails.
	 */
	public static boolean copyFile(String strSource, String strTarget)
	{
		// Unlike copyAssetsToSdcard, both paths are used as given, not placed under the temp
		// folder.
		File src = new File(strSource);
		File dst = new File(strTarget);
		
		try 
		{
			if(dst.exists())
			{
				dst.delete();
			}
		    InputStream in = new FileInputStream(src);
		    OutputStream out = new FileOutputStream(dst);
		    // Transfer bytes from in to out
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) 
		    {
		        out.write(buf, 0, len);
		    }
		    
		    out.close();
		    in.close();
		}
		catch (Exception e) 
		{
			return false;
		}
		
		return true;
	}
	
	public static boolean renameFile(String strSource, String strTarget)
	{
		File sourceFile = new File(strSource);
		File targetFile = new File(strTarget);
				
		// The target is deleted first because whether renameTo replaces an existing file depends
		// on the platform.
		if(targetFile.exists())
		{
			targetFile.delete();
		}
		
		sourceFile.renameTo(targetFile);
		
		return true;
	}
	
	/**
	 * Stamps the entry with the current time and rewrites data.db at once, so each add costs a
	 * full save of the list.
	 */
	static void AddInfo(String strPath, String strThumb, String strDuration, List<ContentInfo> array)
	{
		ContentInfo info = new ContentInfo();
		
		info.strFile = strPath;
		info.strDate = getCurTimeString();
		info.strDuration = strDuration;
		info.strThumb = strThumb;
		
		array.add(info);
		
		SaveInfos();
	}
	
	/**
	 * Takes a bare file name and deletes only inside the temp folder; a missing file is ignored.
	 */
	public static void RemoveFile(String strFileName)
	{
		String removeFile = String.format("%s/%s", Utils.OUT_TEMP_PATH, strFileName);
		
		File file = new File(removeFile);
		
		if(file.exists())
		{
			file.delete();
		}
	}
	
	/**
	 * An out-of-range nIndex throws at the first get, before any file is deleted; otherwise the
	 * video and thumbnail go first, then the entry, then the list is saved.
	 */
	public static void RemoveInfo(int nIndex, List<ContentInfo> array)
	{
		File content = new File(array.get(nIndex).strFile);
		if(content.exists())
		{
			content.delete();
		}
		
		File thumb = new File(array.get(nIndex).strThumb);
		if(thumb.exists())
		{
			thumb.delete();
		}		
		
		array.remove(nIndex);
		
		SaveInfos();
	}
	
	/**
	 * Starts a fresh list, then parses only the first line of data.db, since SaveInfos writes the
	 * whole list as one line; a missing file leaves the list empty.
	 */
	static void LoadInfos()
	{
		int nIndex = 0;
		
		m_videos = new ArrayList<ContentInfo>();
			
		try
		{
			String filename = String.format("%s/data.db", OUT_TEMP_PATH);
			BufferedReader in = new BufferedReader(new FileReader(filename));
			
			String str;
			while ( (str = in.readLine()) != null ) 
			{		
				if(nIndex==0)
				{
					SetReadInfo( str, m_videos);
				}
				
				nIndex++; 
			}
			
			in.close();
		}		
		catch(Exception e)
		{
		}
	}
	
	/**
	 * An empty list writes just a newline, which LoadInfos reads back as an empty line and skips.
	 */
	public static void SaveInfos()
	{
		String filename = String.format("%s/data.db", OUT_TEMP_PATH);
		
		File file = new File(filename);
		if(file.exists())
		{
			file.delete();
		}
		
		try
		{
			BufferedWriter outputWriter = new BufferedWriter(new FileWriter(filename));
			
			String strWrite = GetWriteInfo(m_videos);
			
			outputWriter.write(strWrite);
			outputWriter.newLine();
			
			outputWriter.flush();  
			outputWriter.close(); 
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Adds one entry per '#' record, including records that parse into fewer than four parts,
	 * whose fields stay empty. Fields must not contain '#' or '&', since separators are not
	 * escaped. String.split also drops trailing empty parts, so "f&d&&" yields two parts and that
	 * entry keeps all fields empty.
	 */
	static void SetReadInfo(String strData, List<ContentInfo> array)
	{
		String[] readDatas = null;
		
		if(!strData.equals(""))
		{
			readDatas = strData.split("#");
			
			for(int i=0;i<readDatas.length;i++)
			{
				ContentInfo newInfo = new ContentInfo(); 
				newInfo.SetReadInfo(readDatas[i]);
				
				array.add(newInfo);
			}
		}
	}
	
	/**
	 * Puts '#' only between records, never leading or trailing; two entries give
	 * "a&d&00:05&t#b&d&00:08&u".
	 */
	static String GetWriteInfo(List<ContentInfo> array)
	{
		String strResult = "";
		
		for(int i=0;i<array.size();i++)
		{
			if(strResult.equals(""))
			{
				strResult += array.get(i).GetWriteInfo();
			}
			else
			{
				strResult += "#" + array.get(i).GetWriteInfo();
			}
		}
		
		return strResult;
	}
	
	/**
	 * Timestamp used inside file names, in the form yyyyMMdd_HHmmss with 24-hour hours.
	 */
	public static String getHashString()
	{
		// Resolution is one second, so two calls within the same second return the same string.
		DateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		dateFormatter.setLenient(false);
		 
		Date today = new Date();
		String s = dateFormatter.format(today);
		
		return s;
	}
	
	public static String getCurTimeString()
	{
		// Contains neither '&' nor '#', so as strDate it fits the saved record format.
		DateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy   HH:mm:ss");
		dateFormatter.setLenient(false);
		 
		Date today = new Date();
		String s = dateFormatter.format(today);
		
		return s;
	}	
	
	/**
	 * Only when strFirstFrame decodes is the entry added and a notification shown; otherwise the
	 * error message appears and false is returned, with the video already renamed.
	 */
	public static boolean saveResultVideo(String strFirstFrame)
	{
		String strVideo = String.format("%s/%s.mp4", OUT_FOLDER_PATH, getHashString());
		
		File sourceFile = new File(getResultVideoName());
		File targetFile = new File(strVideo);
		
		if(targetFile.exists())
		{
			targetFile.delete();
		}
		
		sourceFile.renameTo(targetFile);
		
		String strDuration = Utils.getDuration(strVideo);
		
		Bitmap frame = BitmapFactory.decodeFile(strFirstFrame);

		if(frame!=null)
		{
			// The thumbnail name takes its own timestamp, which can be one second later than the
			// video's.
			String strThumb = String.format("%s/thumb_%s.jpg", OUT_TEMP_PATH, getHashString());
			Utils.CreateThumb(frame, strThumb);
			
			frame.recycle();
			
			AddInfo(strVideo, strThumb, strDuration, m_videos);
			
			ShowNotification();
			
			return true;
		}
		else
		{
			MainActivity.m_instance.ShowErrorMessage();
		}		
		
		return false;
	}
	
	/**
	 * Tapping the notification reopens MainActivity with extra notificationId 9999.
	 */
	public static void ShowNotification()
	{
		Resources res = MainActivity.m_instance.getResources();
		
		Intent notificationIntent = new Intent(MainActivity.m_instance, MainActivity.class);
		notificationIntent.putExtra("notificationId", 9999);
		
		PendingIntent contentIntent = PendingIntent.getActivity(MainActivity.m_instance, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.m_instance);
		
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		builder.setContentTitle(MainActivity.m_instance.getResources().getString(R.string.app_name)) // required
		       .setContentText(MainActivity.m_instance.getResources().getString(R.string.notify_message)) // required
		       .setTicker(MainActivity.m_instance.getResources().getString(R.string.notify_message))
		       .setSmallIcon(R.mipmap.ic_launcher)
		       .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
		       .setContentIntent(contentIntent)
		       .setAutoCancel(true)
		   	   .setVibrate(new long[] { 500, 500, 500, 500 })
			   .setLights(Color.RED, 3000, 3000)
			   .setSound(alarmSound)
			   .setWhen(System.currentTimeMillis())
		   	   .setDefaults(Notification.DEFAULT_ALL);
		
		// Category, priority and visibility are set only on API 21 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{			
			builder.setCategory(Notification.CATEGORY_MESSAGE)
			   .setPriority(Notification.PRIORITY_HIGH)
			   .setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		
		NotificationManager nm = (NotificationManager) MainActivity.m_instance.getSystemService(Context.NOTIFICATION_SERVICE);
	    
		// The fixed id means each new notification replaces the last and CancelNotification can
		// remove it.
		int notifyId = 1108;
		
	    nm.notify(notifyId, builder.build());
	}	
	
	/**
	 * Removes the notification posted under the same id, 1108, that ShowNotification uses.
	 */
	public static void CancelNotification()
	{
		NotificationManager notificationManager = (NotificationManager)MainActivity.m_instance.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    
		int notifyId = 1108;
	    notificationManager.cancel(notifyId);
	}	
}
