/*
 * Supplies the action bar's navigation rows from a list of title and icon items. getView inflates
 * the row layout only when Android passes no view to reuse, then fills the icon and title from the
 * item at that position. The opened dropdown shows the same views as the closed bar.
 */
package com.meldavik.aya.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavik.aya.R;
import com.meldavik.aya.models.SpinnerNavItem;

import java.util.ArrayList;

/**
 * Adapter of the action bar's list navigation. The item id is the position, and QPlayer reads id
 * 1 as storage mode.
 */
public class TitleNavigationAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<SpinnerNavItem> spinnerNavItem;

	public TitleNavigationAdapter(Context context, ArrayList<SpinnerNavItem> spinnerNavItem) {
		this.context = context;
		this.spinnerNavItem = spinnerNavItem;
	}

	@Override
	public int getCount() {
		return spinnerNavItem.size();
	}

	@Override
	public Object getItem(int position) {
		return spinnerNavItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already has the right layout, so only the inflation is skipped; icon and
		// title are set on every call so a reused row never keeps its previous item.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_title_navigation, parent, false);
		}
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.nav_icon);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.nav_title);
		SpinnerNavItem item = spinnerNavItem.get(position);
		imgIcon.setImageResource(item.getIcon());
		txtTitle.setText(item.getTitle());
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The dropdown delegates to getView, so both lists share one layout and binding.
		return getView(position, convertView, parent);
	}
}
