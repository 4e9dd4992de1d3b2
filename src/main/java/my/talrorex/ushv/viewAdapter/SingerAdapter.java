/*
 * Feeds singer entries to a list view, each row from singerinfo_item showing the singer's name and
 * song count. Entries are appended with add, which does not refresh the view, and read back by
 * getCount and getItem. getView caches both text views in an ItemSingerListHolder on the row's
 * tag, so recycled rows skip the lookups.
 */
package my.talrorex.ushv.viewAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import my.talrorex.ushv.R;
import my.talrorex.ushv.entity.SingerInfo;

public class SingerAdapter extends BaseAdapter {
	private Context context;
	private List<SingerInfo> list;
	
	public SingerAdapter(Context context) {
		list = new Vector<SingerInfo>();
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public SingerInfo getItem(int position) {
		// Positions outside 0..size-1 return null instead of throwing; with two singers, position
		// 2 gives null.
		if (list.size() > position && position >= 0) {
			return list.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void add(SingerInfo singerItem) {
		list.add(singerItem);
	}

	public class ItemSingerListHolder {
		public TextView itemSingerName;
		public TextView itemSongsCount;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ItemSingerListHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
				convertView             = inflater.inflate(R.layout.singerinfo_item, null);
				holder                  = new ItemSingerListHolder();
				holder.itemSingerName   = (TextView) convertView.findViewById(R.id.txtSingerName);
				holder.itemSongsCount   = (TextView) convertView.findViewById(R.id.txtSongsCount);
				
				convertView.setTag(holder);
			} else {
				holder = (ItemSingerListHolder) convertView.getTag();
			}
			holder.itemSingerName.setText(list.get(position).getSingerName());
			// The song count prints as a plain decimal, e.g. 7.
			holder.itemSongsCount.setText(String.format("%d", list.get(position).getSongCount()));
		} catch (Exception e) {
		}
		
		return convertView;
	}
}
