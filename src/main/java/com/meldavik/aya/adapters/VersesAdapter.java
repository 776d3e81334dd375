/*
 * Shows Verse items as rows of verse text and verse number, keeping the row's two text views in a
 * ViewHolder stored as the view tag so reused rows skip the lookups.
 */
package com.meldavik.aya.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldavik.aya.R;
import com.meldavik.aya.models.Verse;

import java.util.ArrayList;

public class VersesAdapter extends ArrayAdapter<Verse> {
	Context mContext;
	ArrayList<Verse> verses = new ArrayList<Verse>();
	int layoutResource;
	private LayoutInflater inflater;

	public VersesAdapter(Context context, int resource,
			ArrayList<Verse> verses) {
		super(context, resource, verses);
		this.mContext = context;
		this.verses = verses;
		this.layoutResource = resource;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The new holder is used only for a freshly inflated row; a reused row replaces it with
		// the one in its tag.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			// The row layout is fixed to list_row_aya; the resource given to the constructor only
			// reaches the superclass and the field.
			convertView = inflater.inflate(R.layout.list_row_aya, parent,false);
			holder.aya = (TextView) convertView.findViewById(R.id.aya_text_list);
			holder.number=(TextView) convertView.findViewById(R.id.aya_number_list);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Verse v = verses.get(position);
		holder.aya.setText(v.getAyaText());
		// Verse number 5 is shown as "5. " ahead of the text.
		holder.number.setText(v.getAyaNumber()+". "); 
		return convertView;
	}

	private class ViewHolder {
		TextView aya,number;
	}
}
