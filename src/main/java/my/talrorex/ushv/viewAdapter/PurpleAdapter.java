/*
 * Feeds a ListView from a list of PurpleEntry rows: setList swaps in a new list and asks the view
 * to redraw, and getView fills a purple_row layout with the entry's icon and text.
 */
package my.talrorex.ushv.viewAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import my.talrorex.ushv.R;

/**
 * Lists PurpleEntry rows: icon, text and an arrow.
 */
public class PurpleAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<PurpleEntry> list = new ArrayList<PurpleEntry>();

	public PurpleAdapter(Context context) {
		this.context = context;
	}

	public void setList(ArrayList<PurpleEntry> list) {
		// Stores the caller's list itself, not a copy, so changes the caller makes later reach
		// getCount and getView.
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public PurpleEntry getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old views; both icon and text are set every time, so nothing
		// from a previous entry stays.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.purple_row, parent, false);
		}
		PurpleEntry entry = list.get(position);
		((ImageView) convertView.findViewById(R.id.PurpleImageView)).setImageResource(entry.getDrawableId());
		((TextView) convertView.findViewById(R.id.PurpleRowTextView)).setText(entry.getTextId());
		return convertView;
	}
}
