/*
 * Lists music folders, one folder_music_item row each, showing the folder name, its song count and
 * its path. Rows come from add one by one, or from setList, which copies a FolderList by index and
 * refreshes the view. getView caches the three text views in an ItemFolderListHolder on the row's
 * tag and reuses it when the list passes a recycled row back.
 */
package my.talrorex.ushv.viewAdapter;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import my.talrorex.ushv.R;
import my.talrorex.ushv.entity.FolderInfo;
import my.talrorex.ushv.entity.FolderList;

public class FolderAdapter extends BaseAdapter {
    private Context context;
    
    List<FolderInfo>  lstFolderInfo = new ArrayList<FolderInfo>();
   	
    public FolderAdapter(Context context) {
        this.context = context;
    }
   	
    public boolean handleMessage(Message msg) {
        return true;
    }
  	
    @Override
    public int getCount() {
        return lstFolderInfo.size();
    }

    @Override
    public FolderInfo getItem(int position) {
    	// Positions outside 0..size-1 return null, which getView checks before filling the row.
    	if(lstFolderInfo.size() > position && position >= 0) {
    		return lstFolderInfo.get(position);
    	}
    	return null;
    }
    
    /**
     * Unlike setList, this does not call notifyDataSetChanged.
     */
    public void add(FolderInfo folderItem) {
    	lstFolderInfo.add(folderItem);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public class ItemFolderListHolder {
		public TextView txtFolderName;
		public TextView txtSongsNum;
		public TextView txtFolderPath;
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View viewItem = null;
    	
        try {
            ItemFolderListHolder holder = null;
            
    		if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
                viewItem               = inflater.inflate(R.layout.folder_music_item, null);
                holder                 = new ItemFolderListHolder();
                
                //得到显示文件夹的控件
                holder.txtFolderName = (TextView) viewItem.findViewById(R.id.txtFolderName);  //文件夹名称，标题
                holder.txtSongsNum   = (TextView) viewItem.findViewById(R.id.txtSongsCount);   //歌曲数量
                holder.txtFolderPath = (TextView) viewItem.findViewById(R.id.txtFolderPath);   //文件夹路径
                viewItem.setTag(holder);
    		} else {
    			viewItem = convertView;
    			holder   = (ItemFolderListHolder) viewItem.getTag();
    		}
            
            FolderInfo rt = getItem(position);
            // A missing entry or a null folder name sets no text, so a recycled row keeps the
            // previous folder's values. The count is printed as a plain decimal, e.g. 12.
            if (rt != null) {
                if(rt.getFolderName() != null) {
                	holder.txtFolderName.setText(rt.getFolderName());
                	holder.txtSongsNum.setText(String.format("%d", rt.getSongCount()));
                	holder.txtFolderPath.setText(rt.getFolderPath());
                }
            }
    		
        } catch (Exception e) {
        }
        return viewItem;
    }
    
	public void setList(FolderList lstFolder) {
		// Clearing first makes this a full replacement, not an append; positions 0 to size-1 of
		// lstFolder become rows in the same order.
		lstFolderInfo.clear();
		for(int n = 0; n < lstFolder.size(); n++) {
			lstFolderInfo.add(lstFolder.GetFolderInfo(n));
		}
		notifyDataSetChanged();
	}
}
