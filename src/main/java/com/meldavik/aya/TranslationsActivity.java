/*
 * Manages translation files. Names from translations_names are paired by index with URLs from
 * translations_links. Names whose file exists in TRANSLATIONS_FOLDER go to the on-disk list, and
 * the rest go to the download list. Tapping an on-disk item asks before deleting it, and tapping a
 * download item enqueues it with DownloadManager. A receiver registered only while the activity is
 * resumed rebuilds both lists whenever a download-complete broadcast arrives.
 */
package com.meldavik.aya;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavik.aya.utily.ConnectionManager;
import com.meldavik.aya.utily.DownloadUtili;

import java.io.File;
import java.util.ArrayList;

public class TranslationsActivity extends ActionBarActivity {

	/**
	 * Same key as the literal "translation_file_chosen" that QplayerPreferences reads and writes.
	 */
	public static final String TRANSLATIONS_CHOSEN_KEY = "translation_file_chosen";

	/**
	 * QplayerPreferences also scans this folder to decide which translations are selectable.
	 */
	public static final String TRANSLATIONS_FOLDER = DownloadUtili.APP_FOLDER_PATH + "translations/";

	/**
	 * setListFiles replaces these with new lists each time it runs, and the adapters are bound to
	 * whichever list objects existed when they were built.
	 */
	ArrayList<TranslationFile> existFiles, downloadList;
	ArrayAdapter<TranslationFile> diskFileAdapter, downloadAdapter;

	private BroadcastReceiver mCurrentDownloadReciever;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_translations);

		setListFiles();
		intialListsAdapters();

	}

	/**
	 * Builds adapters over the current list objects. Because setListFiles creates new lists, this
	 * must run again after each reset, as the delete handler and the receiver do.
	 */
	private void intialListsAdapters() {

		ListView diskFileListview = (ListView) findViewById(R.id.trans_disk_list);
		diskFileAdapter = new ArrayAdapter<TranslationFile>(this,
				android.R.layout.simple_list_item_1, existFiles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);

				// On-disk rows get a trailing discard icon and download rows get a download icon,
				// showing what a tap will do.
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_discard, 0);
				return view;
			}
		};
		diskFileListview.setAdapter(diskFileAdapter);

		ListView downloadListview = (ListView) findViewById(R.id.trans_list);
		downloadAdapter = new ArrayAdapter<TranslationFile>(this,
				android.R.layout.simple_list_item_1, downloadList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);

				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.action_download, 0);
				return view;
			}
		};
		downloadListview.setAdapter(downloadAdapter);

		diskFileListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				final TranslationFile mTranslationFile = (TranslationFile) adapterView.getItemAtPosition(i);
				final File file = new File(mTranslationFile.path);
				AlertDialog.Builder builder = new AlertDialog.Builder(TranslationsActivity.this);
				builder.setTitle(getString(R.string.attention));
				builder.setMessage(String.format(getString(R.string.sure_to_delete), mTranslationFile.name));
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deleting the file and then rebuilding the lists and adapters moves the
						// entry back to the download list.
						file.delete();
						resetAndNotifyDataChange();
						intialListsAdapters();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}

		});

		downloadListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				final TranslationFile mTranslationFile = (TranslationFile) adapterView.getItemAtPosition(i);
				if (!ConnectionManager.isOnline(TranslationsActivity.this)) {
					Toast.makeText(TranslationsActivity.this, getString(R.string.no_internet_connection),
							Toast.LENGTH_LONG).show();
				} else {
					downlodTranslations(mTranslationFile.path, mTranslationFile.name);
					// Removing the entry right away stops a second tap. It reappears, in the
					// on-disk list, only after a completion broadcast rebuilds the lists.
					downloadAdapter.remove(mTranslationFile);
					downloadAdapter.notifyDataSetChanged();
				}

			}

		});

	}
	
	/**
	 * Sets the list of translation files:
	 * - existFiles: which have been downloaded by the user
	 * - downloadList: which still not downloaded
	 */
	private void setListFiles() {

		Resources res = getResources();
		String[] names = res.getStringArray(R.array.translations_names);
		// Links are matched to names by index, so the links array needs at least as many entries
		// as names.
		String[] links = res.getStringArray(R.array.translations_links);
		existFiles = new ArrayList<TranslationFile>();
		downloadList = new ArrayList<TranslationFile>();

		for (int i = 0; i < names.length; i++) {
			File file = new File(TRANSLATIONS_FOLDER, names[i]);

			if (file.exists()) {
				TranslationFile mTranslationFile = new TranslationFile();
				mTranslationFile.name = names[i];
				// For on-disk files path is the local file path; for download entries it is the
				// download URL.
				mTranslationFile.path = TRANSLATIONS_FOLDER + names[i];
				existFiles.add(mTranslationFile);
			} else {
				TranslationFile mTranslationFile = new TranslationFile();
				mTranslationFile.name = names[i];
				mTranslationFile.path = links[i];
				downloadList.add(mTranslationFile);
			}

		}

	}
	
	/**
	 * Downloads one translation file
	 * @param link the link that will be used to download the translations
	 * @param name The name that will be saved local
	 */
	private void downlodTranslations(String link, String name) {
		if (!ConnectionManager.isOnline(TranslationsActivity.this)) {
			Toast.makeText(TranslationsActivity.this, getString(R.string.no_internet_connection),
					Toast.LENGTH_LONG).show();
		} else {
			DownloadUtili.createNoMedia(TRANSLATIONS_FOLDER);
			File dstFile = new File(TRANSLATIONS_FOLDER, name);
			Uri serveruri = Uri.parse(link);
			Uri deviceUri = Uri.fromFile(dstFile);

			// Allows mobile or Wi-Fi but not roaming. The destination is TRANSLATIONS_FOLDER plus
			// the translation's name, which is exactly where setListFiles looks for it.
			DownloadManager.Request request = new DownloadManager.Request(serveruri)
					.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
							DownloadManager.Request.NETWORK_WIFI).setAllowedOverRoaming(false)
					.setTitle(name)
					.setDescription(getString(R.string.title_activity_translations))
					.setDestinationUri(deviceUri)
					.setShowRunningNotification(true);

			DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			mgr.enqueue(request);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Unregistering any leftover receiver first keeps at most one registered.
		if (mCurrentDownloadReciever != null) {
			unregisterReceiver(mCurrentDownloadReciever);
			mCurrentDownloadReciever = null;
		}
		mCurrentDownloadReciever = new CurrentDownloadReciever();
		registerReceiver(mCurrentDownloadReciever, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mCurrentDownloadReciever != null) {
			unregisterReceiver(mCurrentDownloadReciever);
			mCurrentDownloadReciever = null;
		}
	}

	/**
	 * Refreshes the lists when a download completes
	 */
	private class CurrentDownloadReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The download id is not checked, so every completion broadcast refreshes both lists.
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				resetAndNotifyDataChange();
				intialListsAdapters();
			}

		}
	}
	
	private class TranslationFile {
		public String name;
		public String path;

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Should be called when we need to notify the adapter that the data have changed
	 */
	private void resetAndNotifyDataChange() {
		setListFiles();
		downloadAdapter.notifyDataSetChanged();
		diskFileAdapter.notifyDataSetChanged();
	}
}
