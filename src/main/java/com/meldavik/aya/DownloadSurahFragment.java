/*
 * Lists the chapters of one reciter that are not yet on the device and lets the user pick several
 * to download. Each tap counts the checked rows and shows the count as the title of an action
 * mode, which is started on the first tap and ended when nothing is checked. The mode's download
 * item goes through downloadInitial, which asks for confirmation on a mobile connection, and then
 * downloadAction. downloadAction queues each checked chapter with DownloadUtili.downloadSurah,
 * removes those rows and stores the reciter under DownloadUtili.DOWNLOAD_RECITER_NAME for
 * DiskSurahFragment's completion receiver.
 */
package com.meldavik.aya;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavik.aya.models.DiskFile;
import com.meldavik.aya.utily.ConnectionManager;
import com.meldavik.aya.utily.DownloadUtili;
import com.meldavik.aya.utily.Utili;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadSurahFragment extends Fragment {

	private ListView mListView;
	private TextView downloadCountTv;
	private AsyncTask<String, Void, Integer> mTask;
	private String reciterSource;
	private SparseBooleanArray checkedPositions;
	private ArrayAdapter<DiskFile> swarAdapter;
	private Button downloadBtn;
	private ActionMode mActionMode;
    /**
     * Chapter numbers picked in the last downloadAction; it is cleared at the start of each call.
     */
    ArrayList<Integer> suwahsIndexsToDownload = new ArrayList<Integer>();
	/**
	 * Backing list of swarAdapter; ArrayAdapter.remove mutates this same list, so its indexes
	 * always match the rows shown.
	 */
	ArrayList<DiskFile> listSuwar = new ArrayList<DiskFile>();
	long totaleSize;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		reciterSource = getArguments().getString("reciterSource");
		View disk = inflater.inflate(R.layout.reciter_surah_list, container, false);
		
		mListView = (ListView) disk.findViewById(R.id.surah_list);
		downloadCountTv = (TextView) disk.findViewById(R.id.surah_list_download_count);
		String[] suwarLists = getActivity().getResources().getStringArray(R.array.sura_index_names);
		int[] deviceSuwar = Utili.deviceSurahIndexListForReciter(reciterSource);

		// Chapter numbers are 1-based: row i of sura_index_names is chapter i+1. If deviceSuwar is
		// {1, 2}, the first row listed is chapter 3.
		for (int i = 0; i < suwarLists.length; i++) {
			if (!containItem(i + 1, deviceSuwar)) {
				DiskFile mDiskFile = new DiskFile();
				mDiskFile.surahName = suwarLists[i];
				mDiskFile.surahIndex = i + 1;
				listSuwar.add(mDiskFile);
			}
		}
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		swarAdapter = new ArrayAdapter<DiskFile>(getActivity(), android.R.layout.simple_list_item_multiple_choice, listSuwar);

		mListView.setAdapter(swarAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				
				//count checked items
				checkedPositions = mListView.getCheckedItemPositions();
				int counter = 0;
                // The array can keep entries for rows that were unchecked again, with the value
                // false, so only true values are counted.
                for(int i=0; i<checkedPositions.size(); i++) {
                  if (checkedPositions.valueAt(i))
                      counter++;
                }
                
                //for action mode
                if (mActionMode != null ) {
                	if ( counter == 0) 
                		mActionMode.finish();
                	else	
                		mActionMode.setTitle("" + counter);
                } else {
			        // The first checked row starts the mode; ending it later runs
			        // onDestroyActionMode, which resets mActionMode to null.
			        mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(mActionModeCallBack);
			        mActionMode.setTitle("" + counter);
                }
			}
		});

		return disk;
	}

	/**
	 * Linear search that returns true on the first match; an empty array gives false.
	 */
	private boolean containItem(int item, int[] listOfItems) {

		boolean found = false;
		for (int i = 0; i < listOfItems.length; i++) {
			if (listOfItems[i] == item) {
				found = true;
				break;
			}
		}

		return found;
	}

	public void downloadInitial() {

		// On a mobile connection the download waits for the user's confirmation. Cancelling leaves
		// the rows checked and the action mode open.
		if (ConnectionManager.isConnectedMobile(getActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.attention));
			builder.setMessage(getString(R.string.mobiledata_warning));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.download,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					downloadAction();
				}
			});

			builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			final AlertDialog alert = builder.create();
			alert.show();

		} else {
			downloadAction();
		}

	}

	public void downloadAction() {
		
        SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
        int itemCount = mListView.getCount();
        suwahsIndexsToDownload.clear();
        // Walks from the last row to the first so that removing a row never shifts the indexes
        // still to be read. For example, with rows 1 and 3 checked, row 3 is removed first and row
        // 1 keeps its index. The chapter numbers therefore end up in descending order.
        for(int i=itemCount-1; i >= 0; i--){
            if(checkedItemPositions.get(i)){
                DiskFile ds = listSuwar.get(i);
                suwahsIndexsToDownload.add(ds.surahIndex);
                swarAdapter.remove(ds);
            }
        }
        // Cleared because the removals shifted the remaining rows, so the old positions would mark
        // the wrong ones as checked.
        checkedItemPositions.clear();
        swarAdapter.notifyDataSetChanged();
        
        for (int j = 0; j < suwahsIndexsToDownload.size(); j++) {
        	DownloadUtili.downloadSurah(getActivity(), reciterSource, suwahsIndexsToDownload.get(j));
        }
            
		// store last download reciter
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// commit writes synchronously, so the reciter name is stored before the completion
		// broadcast is handled.
		pref.edit().putString(DownloadUtili.DOWNLOAD_RECITER_NAME, reciterSource).commit();
		if (mActionMode != null)
			mActionMode.finish();

	}

	private ActionMode.Callback mActionModeCallBack = new ActionMode.Callback() {

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.dowload_context, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false means the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select_all:
            	for (int i = 0; i < mListView.getCount(); i++) {
            		mListView.setItemChecked(i, true);
            	}
            	// After select all, the title shows the number of rows, matching the count the
            	// click handler would show.
            	mActionMode.setTitle("" + mListView.getCount());
                return true;

            case R.id.action_download: 
            	// downloadAction ends the mode, after the mobile-data question when there is one:
            	// ending it now would clear the checked rows before they are read.
            	downloadInitial();
                return true;

            default:
            	break;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    	// Unchecks every row whichever way the mode ends, whether by download, by the close button
    	// or by a count of zero.
    	mListView.clearChoices();
    	for (int i = 0; i < mListView.getCount(); i++)
            mListView.setItemChecked(i, false);

        checkedPositions.clear();
        // Clears the field only if it still refers to this mode, leaving a newer mode in place.
        if (mode == mActionMode) {
            mActionMode = null;
        }
    }
};

	// calc the total size with asyntask;
	@SuppressWarnings("unused")
	private class showFileSize extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {

			int lenghtOfFile = 0;
			for (int i = 0; i < params.length; i++) {
				URL url;
				try {
					url = new URL(params[i]);
					URLConnection conection = url.openConnection();
					conection.connect();
					lenghtOfFile += conection.getContentLength();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return lenghtOfFile;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			totaleSize = result / 1024 / 1024;
			downloadCountTv.setText(String.format("%.1f %s", (double) totaleSize, "MB"));
			if (totaleSize == 0) {
				downloadCountTv.setVisibility(View.GONE);
			} else {
				downloadCountTv.setVisibility(View.VISIBLE);
			}
		}
	}

}
