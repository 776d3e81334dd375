/*
 * Lists the chapter files of one reciter that are already on the device and lets the user delete
 * them one at a time, showing the reciter folder's size in megabytes. onCreateView reads the
 * "reciterSource" argument, builds the rows with Utili.deviceReciterFiles and sizes the folder
 * under DownloadUtili.APP_FOLDER_PATH with folderSize. A receiver registered in onResume and
 * removed in onPause rebuilds the list when a download completes. It rebuilds only if the reciter
 * stored under DownloadUtili.DOWNLOAD_RECITER_NAME, which DownloadSurahFragment.downloadAction
 * writes, matches this fragment's reciter.
 */
package com.meldavik.aya;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavik.aya.models.DiskFile;
import com.meldavik.aya.utily.DownloadUtili;
import com.meldavik.aya.utily.Utili;

import java.io.File;
import java.util.ArrayList;

public class DiskSurahFragment extends Fragment {

	private ArrayList<DiskFile> reciterFiles;
	private ArrayAdapter<DiskFile> swarAdapter;
	private String[] suwarLists;
	ListView mListView;
	TextView sizeInfoTv;
	String reciterSource;
	private View emptyView;
	private BroadcastReceiver mCurrentDownloadReciever;
	/**
	 * Reciter folder; onCreateView sets it, and the delete handler reads it again to recompute the
	 * size.
	 */
	File dir;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		reciterSource = getArguments().getString("reciterSource");
		View disk = inflater.inflate(R.layout.reciter_surah_list, container, false);

		mListView = (ListView) disk.findViewById(R.id.surah_list);
		sizeInfoTv = (TextView) disk.findViewById(R.id.surah_list_download_count);
		suwarLists = getActivity().getResources().getStringArray(R.array.sura_index_names);
		reciterFiles = Utili.deviceReciterFiles(suwarLists, reciterSource);

        dir = new File(DownloadUtili.APP_FOLDER_PATH + reciterSource);
        // Integer division truncates before formatting. For example, 1,572,864 bytes (1.5 MB)
        // gives 1, shown as "1.0 MB". Anything under 1 MB gives 0, and the label is not made
        // visible.
        long len = folderSize(dir)/1024/1024;
        if (len > 0) {
            sizeInfoTv.setText(getString(R.string.folder_size) + String.format("%.1f %s", (double) len, "MB"));
            sizeInfoTv.setVisibility(View.VISIBLE);
        }

		swarAdapter = new ArrayAdapter<DiskFile>(getActivity(), android.R.layout.simple_list_item_1, reciterFiles);
		mListView.setAdapter(swarAdapter);

		emptyView = disk.findViewById(R.id.empty_list);
		TextView emtv = (TextView)disk.findViewById(R.id.empty_textView);
		emtv.setText(getString(R.string.empty_disk_chapter));
		// The ListView shows emptyView in place of rows whenever the adapter holds none.
		mListView.setEmptyView(emptyView);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Captured as final so the dialog's button handler, which runs later, still refers
				// to this row's file.
				final DiskFile diskFile = (DiskFile) parent.getItemAtPosition(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.attention));
				builder.setMessage(String.format(getString(R.string.sure_to_delete) , diskFile.surahName));
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.delete,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						File file = new File(diskFile.path);
						 try {
							file.delete();
							 // Removes the row at the position clicked when the dialog was built;
							 // this also mutates reciterFiles, the list the adapter wraps.
							 swarAdapter.remove(swarAdapter.getItem(position));
							 swarAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					
						// Recomputes the displayed size from disk after the deletion; under 1 MB hides it.
						long len = folderSize(dir)/1024/1024;
						if (len > 0) {
							sizeInfoTv.setText(getString(R.string.folder_size) + String.format("%.1f %s", (double) len, "MB"));
							sizeInfoTv.setVisibility(View.VISIBLE);
						} else
							sizeInfoTv.setVisibility(View.GONE);
						
					}
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		
		return disk;
	}

    /**
     * Sums file lengths in bytes, recursing into subfolders. listFiles returns null for a path
     * that is missing or is not a folder, so such a path counts as 0.
     */
    public static long folderSize(File directory) {
        long length = 0;
        File[] files = directory.listFiles();
        // missing or unreadable folder
        if (files == null)
            return length;
        for (File file : files) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Any receiver left from before is unregistered first, so at most one instance is
		// registered at a time.
		if (mCurrentDownloadReciever != null) {
			getActivity().unregisterReceiver(mCurrentDownloadReciever);
			mCurrentDownloadReciever = null;
		}
		// A fresh receiver is made on each resume; onPause unregisters it and sets the field to
		// null, so registrations stay paired.
		mCurrentDownloadReciever = new CurrentDownloadReciever();

		getActivity().registerReceiver(mCurrentDownloadReciever, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mCurrentDownloadReciever != null) {
			getActivity().unregisterReceiver(mCurrentDownloadReciever);
			mCurrentDownloadReciever = null;
		}
	}

	private class CurrentDownloadReciever extends BroadcastReceiver {
		SharedPreferences preferenceManager;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				preferenceManager = PreferenceManager.getDefaultSharedPreferences(context);
				String downloadReciter = preferenceManager.getString(DownloadUtili.DOWNLOAD_RECITER_NAME, "");
				// Only a download started for this fragment's reciter triggers a rebuild;
				// downloads for other reciters are ignored.
				if (reciterSource.equals(downloadReciter)) {
					reciterFiles = Utili.deviceReciterFiles(suwarLists, reciterSource);
					// The new adapter replaces swarAdapter, so later deletions remove rows from
					// the rebuilt list rather than the old one.
					swarAdapter = new ArrayAdapter<DiskFile>(getActivity(), android.R.layout.simple_list_item_1, reciterFiles);
					mListView.setAdapter(swarAdapter);
         			swarAdapter.notifyDataSetChanged();
				}
			}
		}
	}

}
