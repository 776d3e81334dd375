/*
 * Displays all reciters in a grid. Each resume runs a background task that merges the full reciter
 * list with the on-disk reciters. On the UI thread the task then hides the progress bar, binds the
 * grid and opens ReciterSurahList for the tapped reciter's source. mReciters is shared between the
 * task and the click listener.
 */
package com.meldavik.aya;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.meldavik.aya.adapters.ReciterAdapter;
import com.meldavik.aya.models.ReciterInfo;
import com.meldavik.aya.utily.Utili;

import java.util.ArrayList;

public class RecitersGrid extends Activity {

	private GridView reciterGridView=null;
	/**
	 * Written in doInBackground and read in onPostExecute and the click listener. onPostExecute
	 * runs only after doInBackground returns, so the list is set by then.
	 */
	private ArrayList<ReciterInfo> mReciters;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reciters);
		reciterGridView=(GridView) findViewById(R.id.reciter_girdView);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new task on every resume rechecks disk state when the user returns to this screen.
		new LoadRecitersTask().execute();
	}

	private class LoadRecitersTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			ArrayList<ReciterInfo> allReciter= Utili.getRecitersList(RecitersGrid.this);
			ArrayList<ReciterInfo> diskReciter=Utili.getDiskReciters(RecitersGrid.this);
			// replace each listed reciter with its on-disk entry when one exists
			for (int i = 0; i < diskReciter.size(); i++) {
				// Each disk reciter replaces the listed reciter with the same source at the same
				// index, and the break stops after the first match. Disk reciters with no listed
				// source are not added. For example, [A, B, C] with disk [B'] for B's source
				// becomes [A, B', C].
				for (int j = 0; j < allReciter.size(); j++) {
					if(diskReciter.get(i).source.equals(allReciter.get(j).source)){
						allReciter.remove(j);
						allReciter.add(j, diskReciter.get(i));
						break;
					}
				}
			}
			mReciters=allReciter;
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			ProgressBar pb=(ProgressBar) findViewById(R.id.reciter_progressBar);
			pb.setVisibility(View.GONE);

			ReciterAdapter mReciterAdapter=new ReciterAdapter(RecitersGrid.this, R.layout.grid_row, mReciters);
			reciterGridView.setAdapter(mReciterAdapter);
			reciterGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// The position indexes mReciters, the same list the adapter was built from.
					ReciterInfo rc=mReciters.get(position);
					String reciterSource=rc.source;

					Intent i=new Intent(RecitersGrid.this, ReciterSurahList.class);
					i.putExtra(ReciterSurahList.RECITER_SOURCE,reciterSource);
					startActivity(i);
				}
			});
		}
	}
}
