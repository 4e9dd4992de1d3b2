/*
 * Flattens sections kept in insertion order into one list: getItem, getItemViewType and getView
 * each walk the sections, subtracting each section's size, its rows plus one header, until the
 * position falls inside one. Header titles sit in a second ArrayAdapter in the same order, and
 * getView asks it for header rows.
 */
package my.talrorex.ushv.viewAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

import my.talrorex.ushv.R;

/**
 * Joins several adapters into one list: each section is a header row with its title, then the
 * rows of its adapter. Header rows are not clickable; getItem gives a header's title.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_SECTION_HEADER = 0;

	private final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	private final ArrayAdapter<String> headers;

	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header, R.id.list_header_title);
	}

	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.put(section, adapter);
	}

	@Override
	public Object getItem(int position) {
		for (Map.Entry<String, Adapter> section : sections.entrySet()) {
			// Example: section A with 2 rows and B with 3; position 4 is past A's size of 3,
			// becomes 1 in B, and returns B's item 0.
			int size = section.getValue().getCount() + 1;
			if (position == 0) {
				return section.getKey();
			}
			if (position < size) {
				return section.getValue().getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections.values()) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// One type for headers plus every section's own types; ListView reads this count when the
		// adapter is set.
		int total = 1;
		for (Adapter adapter : sections.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Section types are offset past the header's 0 so none clash: with two sections of one
		// type each, the first maps to 1 and the second to 2.
		int type = 1;
		for (Adapter adapter : sections.values()) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				return type + adapter.getItemViewType(position - 1);
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		// Past the last row this is -1, as getItem and getView give null there.
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionIndex = 0;
		for (Adapter adapter : sections.values()) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return headers.getView(sectionIndex, convertView, parent);
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
			sectionIndex++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
