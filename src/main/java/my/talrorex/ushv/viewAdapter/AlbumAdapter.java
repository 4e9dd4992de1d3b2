/*
 * Feeds album entries to an Android list view. Entries are appended with add and read back by
 * getCount and getItem. getView builds each row from the album_item layout and caches its text
 * views in an ItemAlbumListHolder kept as the row's tag, so a recycled row skips the view lookups.
 * add does not call notifyDataSetChanged, so the caller must do so after filling.
 */
package my.talrorex.ushv.viewAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import my.talrorex.ushv.R;
import my.talrorex.ushv.entity.AlbumInfo;

public class AlbumAdapter extends BaseAdapter {
	private Context context;
	private List<AlbumInfo> list;
	
	public AlbumAdapter(Context context) {
		list = new Vector<AlbumInfo>();
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public AlbumInfo getItem(int position) {
		// Positions outside 0..size-1 give null rather than throwing; with three albums, position
		// 3 or -1 returns null.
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
	
	public void add(AlbumInfo albumItem) {
		list.add(albumItem);
	}

	public class ItemAlbumListHolder {
		public TextView  itemName;
		public TextView  itemSongsCount;
		public ImageView itemAlbumImg;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ItemAlbumListHolder holder = null;
			if(convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
				convertView = inflater.inflate(R.layout.album_item, null);
				holder      = new ItemAlbumListHolder();
				holder.itemName       = (TextView) convertView.findViewById(R.id.txtAlbumName);
				holder.itemSongsCount = (TextView) convertView.findViewById(R.id.txtSongCount);
				
				// The tag is what the else branch reads back when the list hands this row in again
				// as convertView.
				convertView.setTag(holder);
			} else {
				holder = (ItemAlbumListHolder) convertView.getTag();
			}
			holder.itemName.setText(list.get(position).getAlbumName());
			holder.itemSongsCount.setText(String.format("%d", list.get(position).getSongCount()));
		} catch (Exception e) {
		}
		
		return convertView;
	}
}
