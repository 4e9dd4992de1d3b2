/*
 * Backs a grid of MusicListItem tiles, each a gridview_item showing a title with the item's image
 * resource as its background. The list can be edited in place by position through add, set and
 * remove. None of these refreshes the view, so the caller calls notifyDataSetChanged afterwards.
 * getView reuses recycled tiles through an ItemGridViewHolder kept as the view tag.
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
import my.talrorex.ushv.Utils.MyLog;
import my.talrorex.ushv.entity.MusicListItem;

public class GridViewAdapter extends BaseAdapter {
    private Context     context;
    private List<MusicListItem> list;
    
	public GridViewAdapter(Context context) {
		list             = new Vector<MusicListItem>();
        this.context     = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public MusicListItem getItem(int position) {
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
	
	public void add(MusicListItem listItem) {
		list.add(listItem);
	}
	
	/**
	 * Inserts before location and shifts later items up. location may equal the size to append;
	 * anything beyond that throws IndexOutOfBoundsException.
	 */
	public void add(int location, MusicListItem listItem) {
		list.add(location,listItem);
	}
	
	public void set(int location, MusicListItem listItem) {
		list.set(location, listItem);
	}
	
	/**
	 * Unlike getItem, set and remove are not bounds-checked and throw on a position outside the
	 * list.
	 */
	public void remove(int location) {
		list.remove(location);
	}
	
	public class ItemGridViewHolder {
		public TextView  itemText;
		public ImageView itemImage;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ItemGridViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
				
				convertView = inflater.inflate(R.layout.gridview_item, null);
				holder                = new ItemGridViewHolder();
				holder.itemImage      = (ImageView) convertView.findViewById(R.id.ItemImage);
				holder.itemText       = (TextView) convertView.findViewById(R.id.ItemText);

				convertView.setTag(holder);
			} else {
				holder = (ItemGridViewHolder) convertView.getTag();
			}

			holder.itemText.setText(list.get(position).getTitle());
			holder.itemImage.setBackgroundResource(list.get(position).getImageResId());
			
		} catch (Exception e) {
			// Any failure while binding is logged under the hotmusic tag, and the view is returned
			// as far as it was filled.
			MyLog.d("hotmusic", "GridViewAdapter_getView_Exception:" + e.getMessage());
		}
		
		return convertView;
	}
}
