/*
 * Shows the playing queue, numbering songs from 1 and drawing the current song in blue and all
 * others in black. Songs are kept in a SongList, filled with add and emptied with Clear; neither
 * refreshes the view. setCurrentIndex only stores the position that getView compares against. Rows
 * come from playing_queue_item and reuse an ItemPlayingHolder stored as the view tag.
 */
package my.talrorex.ushv.viewAdapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import my.talrorex.ushv.R;
import my.talrorex.ushv.Utils.MyLog;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.entity.SongList;

public class PlayingQueueAdapter extends BaseAdapter {
	private Context context;
	private SongList list;
	private int currentIndex;
	
	public PlayingQueueAdapter(Context context) {
		list = new SongList();
		// -1 matches no position, so no row is highlighted until setCurrentIndex is called.
		currentIndex = -1;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Song getItem(int position) {
		return list.GetSong(position);
	}
	
	public void add(Song song) {
		list.AddSong(song);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void setCurrentIndex(int position) {
		this.currentIndex = position;
	}
	
	public void Clear() {
		list.clear();
	}

	public class ItemPlayingHolder {
		public TextView  itemNumber;
		public TextView  itemTitle;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ItemPlayingHolder holder = null;
			if(convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
				
				convertView = inflater.inflate(R.layout.playing_queue_item, null);
				
				holder = new ItemPlayingHolder();

				holder.itemNumber = (TextView) convertView.findViewById(R.id.txtNumber);
				holder.itemTitle = (TextView) convertView.findViewById(R.id.txtTitle);
				
				convertView.setTag(holder);
			} else {
				holder = (ItemPlayingHolder) convertView.getTag();
			}
			
			// Position 0 shows as 1, and position 4 as 5.
			holder.itemNumber.setText(String.valueOf(position+1));
			holder.itemTitle.setText(list.GetSong(position).getTitle());
			
			if(position == currentIndex) {
				holder.itemNumber.setTextColor(Color.BLUE);
				holder.itemTitle.setTextColor(Color.BLUE);
			} else {
				// Black is set explicitly because a recycled row may still be blue from the
				// previous current song.
				holder.itemNumber.setTextColor(Color.BLACK);
				holder.itemTitle.setTextColor(Color.BLACK);
			}
		} catch (Exception e) {
			MyLog.d("hotmusic", "OperationPlaylistAdapter_getView_Exception:" + e.getMessage());
		}
		return convertView;
	}
}
