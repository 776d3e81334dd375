/*
 * Binds ReciterInfo items to the row layout passed at construction, showing each reciter's name
 * and photo and, only when it is nonzero, a saved-chapter count line. A recycled convertView is
 * reused instead of inflating a new row.
 */
package com.meldavik.aya.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavik.aya.R;
import com.meldavik.aya.models.ReciterInfo;

import java.util.ArrayList;

public class ReciterAdapter extends ArrayAdapter<ReciterInfo> {
	private final Context context;
	ArrayList<ReciterInfo> recitersInfo;
	private final int layoutResource;

	public ReciterAdapter(Context context, int resource,
			ArrayList<ReciterInfo> arrayList) {
		super(context, resource, arrayList);
		this.context = context;
		this.layoutResource = resource;

		recitersInfo = arrayList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflation happens only when the list supplies no view to reuse; parent is passed for
		// layout params but the row is not attached.
		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(
					layoutResource, parent,false);
		}

			ReciterInfo data = recitersInfo.get(position);
			
			if (data != null) {
				TextView reciter_name = (TextView) view
						.findViewById(R.id.grid_reciter_name);
				TextView reciter_surahCount = (TextView) view
						.findViewById(R.id.grid_reciter_surah_count);
				ImageView reciter_photo = (ImageView) view
						.findViewById(R.id.grid_reciter_photo);
				
				reciter_name.setText(data.name);
				reciter_photo.setImageBitmap(data.photo);
				// A zero count hides the label with GONE so it takes no space, and the text is
				// cleared so a reused row shows no stale count; a count of 3 shows the
				// saved_chapter_i string followed by 3.
				if(data.surahDiskCount !=0) {
					reciter_surahCount.setVisibility(View.VISIBLE);
					reciter_surahCount.setText(context.getString(R.string.saved_chapter_i)+data.surahDiskCount);
				} else {
					reciter_surahCount.setVisibility(View.GONE);
					reciter_surahCount.setText("");
				}
			}
		return view;
	}
}
