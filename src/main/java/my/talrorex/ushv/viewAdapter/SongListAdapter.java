/*
 * Binds songs to list rows from musiclist_item, showing title, artist, duration, album name and an
 * album picture. Songs are managed through add, set and a bounds-checked remove; none of these
 * refreshes the view. For the picture, getView looks for a .jpg named after the album under
 * Helper.SDDOWNALBUMIMGPATH and decodes it with MusicUtils.decodeFile, falling back to the app
 * icon. Row views are cached in an ItemListViewHolder on the view tag.
 */
package my.talrorex.ushv.viewAdapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Vector;

import my.talrorex.ushv.R;
import my.talrorex.ushv.Utils.Helper;
import my.talrorex.ushv.Utils.MusicUtils;
import my.talrorex.ushv.Utils.MyLog;
import my.talrorex.ushv.db.DatabaseAdapter;
import my.talrorex.ushv.entity.Song;

/**
 * 每一首歌的列表常用功能
 */
public class SongListAdapter extends BaseAdapter {
    private DatabaseAdapter dbAdapter;
	private Activity context;
	private List<Song> list;
	public boolean bFinished = false;
	public SongListAdapter(Activity context, DatabaseAdapter dbAdapter) {
		list = new Vector<Song>();
		this.context = context;
		this.dbAdapter = dbAdapter;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Song getItem(int position) {
		if (list.size() > position && position >= 0) {
			return list.get(position);
		} else {
			return null;
		}
	}
	
	public void add(Song song) {
		list.add(song);
	}
	
	public void set(int location, Song song) {
		// Unlike remove, this is not bounds-checked: a location outside the list throws
		// IndexOutOfBoundsException.
		list.set(location, song);
	}
	
	public void remove(int location) {
		// An out-of-range location is ignored rather than throwing.
		if (list.size() > location && location >= 0) {
			list.remove(location);
		}
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	public class ItemListViewHolder {
		public ImageView imageAlbum;
		public TextView  txtTitle;
		public TextView  txtArtist;
		public TextView  txtDuration;
		public TextView  txtAlbumName;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ItemListViewHolder holder = null;
			if(convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
				convertView = inflater.inflate(R.layout.musiclist_item, null);
				holder = new ItemListViewHolder();
				holder.txtTitle = (TextView) convertView.findViewById(R.id.txtSongTitle);
				holder.txtArtist = (TextView) convertView.findViewById(R.id.txtArtist);
				holder.imageAlbum = (ImageView) convertView.findViewById(R.id.imageviewAlbum);
				holder.txtDuration = (TextView) convertView.findViewById(R.id.txtDuration);
			    holder.txtAlbumName = (TextView) convertView.findViewById(R.id.txtAlbumName);
				
				convertView.setTag(holder);
			} else {
				holder = (ItemListViewHolder) convertView.getTag();
			}
			holder.txtTitle.setText(list.get(position).getTitle());
			
			// Each optional field is written even when missing, as an empty string, so a recycled
			// row never shows the previous song's artist, duration or album.
			if(list.get(position).getArtist() != null && list.get(position).getArtist() != "") {
				holder.txtArtist.setText(list.get(position).getArtist());
			} else {
				holder.txtArtist.setText("");
			}
			if(list.get(position).getTime() != null && list.get(position).getTime() != "") {
				holder.txtDuration.setText(list.get(position).getTime());
			} else {
				holder.txtDuration.setText("");
			}
			if(list.get(position).getAlbum() != null && list.get(position).getAlbum() != "") {
				holder.txtAlbumName.setText(list.get(position).getAlbum());
			}
			else {
				holder.txtAlbumName.setText("");
			}

			// For an album named Blue, the path is SDDOWNALBUMIMGPATH followed by Blue.jpg.
			String albumImgPath = Helper.SDDOWNALBUMIMGPATH+list.get(position).getAlbum()+".jpg";
			File fileAlbum = new File(albumImgPath);
			if(fileAlbum.exists()) {
				Bitmap bp = MusicUtils.decodeFile(fileAlbum, 60);
				holder.imageAlbum.setImageBitmap(bp);
			}
			else {
				// The icon is set explicitly so a recycled row does not keep the previous song's
				// album art.
				holder.imageAlbum.setImageResource(R.drawable.icon);
			}
			
		} catch (Exception e) {
			// Binding failures are logged under the getView tag, and the partly filled row is
			// still returned.
			MyLog.d("getView", "hotmusic:Exception:" + e.getMessage());
		}
		
		return convertView;
	}
}
