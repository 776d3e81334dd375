/*
 * Queues a sura's mp3 download through the system DownloadManager into APP_FOLDER_PATH/<reciter
 * folder>/<three-digit sura>.mp3, the same place AyaUtil looks for local files. Before queuing it
 * puts .nomedia files in the app folder and the reciter folder. It skips the download with a toast
 * when the file already exists or the device is offline, and returns the download id, or 0 when
 * nothing was queued. It can also check whether the system downloads list activity resolves.
 */
package com.meldavik.aya.utily;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.meldavik.aya.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DownloadUtili {
	
	public static String APP_FOLDER="Aya";
	/**
	 * Computed once, when the class loads, from the external storage path at that moment.
	 */
	public static String APP_FOLDER_PATH=Environment
			.getExternalStorageDirectory().getPath()+"/"+APP_FOLDER+"/";

	public static String DOWNLOAD_ID="download_id";
	public static String DOWNLOAD_SURAH_INDEX="download_surah_index";
	public static String DOWNLOAD_RECITER_NAME="download_reciter_name";
	
	/**
	 * The sura index is 1-based: it picks the name at index minus one, so 1 gives the first name,
	 * and 0 or a value past the array's end throws.
	 */
	public static long downloadSurah( Context context, String reciterFolderpath,int surahIndex) {
		String baseLink= Utili.getUrlFromSourceTxt(context, reciterFolderpath);
		String surahLink=Utili.generateLink(surahIndex, baseLink);
		String[] suwarLists=context.getResources().getStringArray(R.array.sura_index_names);
		String  suraname=suwarLists[surahIndex-1];
		String dstName = Utili.threeDigitsFormat(surahIndex)+".mp3";
		String destinationFolder = APP_FOLDER_PATH+reciterFolderpath;
		long downloadReference = 0;
		File dstFile=new File(destinationFolder, dstName);
		// The app folder comes first because createNoMedia makes only one directory level, so the
		// reciter folder's parent has to exist before it is made.
		createNoMedia(APP_FOLDER_PATH);
		createNoMedia(destinationFolder);
		if(dstFile.exists()) {
			Toast.makeText(context, String.format(context.getString(R.string.already_exist),suraname), Toast.LENGTH_LONG).show();
		} else {
			if(ConnectionManager.isOnline(context)) {
				Uri serveruri=Uri.parse(surahLink);
				Uri deviceUri=Uri.fromFile(dstFile);
				// Allowed over Wi-Fi and mobile data but not while roaming; the notification title
				// is the sura name, the description is the reciter folder, and the file goes
				// straight to the destination path.
				DownloadManager.Request request = new DownloadManager.Request(serveruri)
				    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
					.setAllowedOverRoaming(false)
					.setTitle(suraname)
					.setDescription(reciterFolderpath)
					.setMimeType("audio/mpeg")
					.setDestinationUri(deviceUri)
					.setShowRunningNotification(true);
				DownloadManager mgr=(DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
				downloadReference = mgr.enqueue(request);
			}  else {
				Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
			}
		}
	     
		return downloadReference;
	}
	
	/**
	 * Returns false below Gingerbread; otherwise true only if the downloads list activity
	 * resolves, and any exception during the query counts as false.
	 */
	public static boolean isDownloadManagerAvailable(Context context) {
	    try {
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
	            return false;
	        }
	        Intent intent = new Intent("android.intent.action.MAIN");
	        intent.addCategory("android.intent.category.LAUNCHER");
	        intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
	        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
	                PackageManager.MATCH_DEFAULT_ONLY);
	        return list.size() > 0;
	    } catch (Exception e) {
	        return false;
	    }
	}
	
	/**
	 * Leaves an existing .nomedia file alone; mkdir creates only the last folder level, and an
	 * IOException is logged and printed but not thrown.
	 */
	public static void createNoMedia(String fullCacheDir) {
        File noMedia = new File(fullCacheDir, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.getParentFile().mkdir();
                noMedia.createNewFile();
            	Log.i("CACHE", "Cache created");
            } catch (IOException e) {
            	Log.i("CACHE", "Couldn't create .nomedia file");
                e.printStackTrace();
            }
        }
    }
}
