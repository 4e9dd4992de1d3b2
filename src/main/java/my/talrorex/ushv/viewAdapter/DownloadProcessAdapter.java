/*
 * Shows download tasks as list rows, each built from downloadprocess_item. Tasks enter one at a
 * time through Add or all at once through setList, and getList copies them out as a Parcelable
 * array. For each row, getView takes the task's SearchResultEntity and picks one of three looks
 * from its status: completed, failed in red, or in progress with a percentage and a progress bar.
 * Row views are cached in a DLViewHolder on the row's tag, so each branch must set whatever a
 * recycled row could still carry from another task.
 */
package my.talrorex.ushv.viewAdapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import my.talrorex.ushv.R;
import my.talrorex.ushv.download.DownloadHelper;
import my.talrorex.ushv.download.DownloadProcess;
import my.talrorex.ushv.entity.SearchResultEntity;

public class DownloadProcessAdapter extends BaseAdapter {
	public class DLViewHolder {
		public TextView songName;
		public TextView singer;
		public TextView musicSize;
		public ProgressBar proBar_download;
		public TextView downProgress;
		public TextView alumb;
		public TextView rate;
	}
	
	private List<DownloadProcess> mDownProcessEntitys;
	public boolean bFinished = false;

	private Activity mContext;

    public DownloadProcessAdapter(Activity context) {
    	mDownProcessEntitys = new LinkedList<DownloadProcess>();
    	mContext = context;
    }
   	
    public boolean handleMessage(Message msg) {
        return true;
    }
  	
    /**
     * Appends without calling notifyDataSetChanged, so the caller refreshes the list.
     */
    public void Add(DownloadProcess dnProcess) {
    	mDownProcessEntitys.add(dnProcess);
    }
    
    @Override
    public int getCount() {
        return mDownProcessEntitys.size();
    }

    @Override
    public DownloadProcess getItem(int position) {
    	if(mDownProcessEntitys.size() > position && position >= 0) {
    		return mDownProcessEntitys.get(position);
    	}
    	return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
    	DLViewHolder vh;
    	
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);

			// Inflating against parent with attachToRoot false keeps the layout's row parameters
			// while leaving it to the list to attach the row.
			v = vi.inflate(R.layout.downloadprocess_item, parent, false);
			vh = new DLViewHolder();
			
			vh.songName = (TextView) v.findViewById(R.id.songName);
			vh.singer = (TextView) v.findViewById(R.id.singer);
			vh.musicSize = (TextView) v.findViewById(R.id.dlmusicsize);
			vh.proBar_download = (ProgressBar) v
					.findViewById(R.id.proBar_download);
			vh.downProgress = (TextView) v.findViewById(R.id.downProgress);

			v.setTag(vh);
		} else {
			vh = (DLViewHolder) v.getTag();
		}
    	
        DownloadProcess dp = getItem(position);
        SearchResultEntity rt = dp.getDownloadingEntity();
        
        // A task with no entity gets no updates, so the row keeps whatever a recycled view last
        // showed.
        if (rt != null) {
            DownloadHelper.getDownloadInfo(rt.getDownloadUrl());

            // A recycled row may have shown a failed task in red: the layout's colours come back.
            vh.songName.setTextColor(mContext.getResources().getColor(R.color.black));
            vh.singer.setTextColor(mContext.getResources().getColor(R.color.gray));
            vh.downProgress.setTextColor(mContext.getResources().getColor(R.color.black));

            if(rt.getSongname() != null) {
            	vh.songName.setText(rt.getSongname());
            }
            
            if(rt.getSinger() != null) {
            	vh.singer.setText(rt.getSinger());
            }

            if(rt.getSize() != null) {
            	vh.musicSize.setText(rt.getSize());
            }
            
            // A null status means the download is still running. Completed and Error are the other
            // two handled values, and any other non-null status changes neither text nor
            // visibility.
            if(rt.getStatus() != null) {
            	// 已经下载完成
                if (rt.getStatus() == DownloadHelper.Completed) {
                	vh.downProgress.setText(R.string.UI_Completed);
                	
                	vh.proBar_download.setVisibility(View.GONE);
                	
                	vh.downProgress.setVisibility(View.GONE);
                }else if(rt.getStatus() == DownloadHelper.Error){
                	vh.downProgress.setText(R.string.Err_Down_Play);
                	
                	vh.proBar_download.setVisibility(View.GONE);
                	
                	vh.downProgress.setVisibility(View.VISIBLE);
                	vh.songName.setTextColor(Color.rgb(255, 0, 0));
                	vh.singer.setTextColor(Color.rgb(255, 0, 0));
                	vh.downProgress.setTextColor(Color.rgb(255, 0, 0));
                }
            }else{
            	vh.proBar_download.setVisibility(View.VISIBLE);
            	vh.downProgress.setVisibility(View.VISIBLE);
            	// 正在下载
            	int iProgress = getItem(position).getProgress();
        		// The doubled percent sign prints a literal one, so a progress of 42 shows as 42%
        		// and fills the bar to the same value.
        		vh.downProgress.setText(String.format("%d%%", iProgress));
        		vh.proBar_download.setProgress(iProgress);
            }
        }
        
        return v;
    }

	public Parcelable[] getList() {
		// Each DownloadProcess must be Parcelable, or toArray throws ArrayStoreException.
		return mDownProcessEntitys.toArray(new Parcelable[0]);
	}

	public void setList(List<DownloadProcess> _lst) {
		// A null list is ignored and leaves the current rows; otherwise the contents are replaced
		// and the view refreshed.
		if (_lst != null) {
			mDownProcessEntitys.clear();
			for (int n = 0; n < _lst.size(); n++) {
				mDownProcessEntitys.add(_lst.get(n));
			}
			notifyDataSetChanged();
		}
	}
	
}
