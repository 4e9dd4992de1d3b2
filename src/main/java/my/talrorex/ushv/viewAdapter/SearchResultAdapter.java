/*
 * Shows search results as numbered rows built from searchresult_item, one per SearchResultEntity.
 * Results arrive through addSearchResult or setList and are cleared by removeAll, and getList
 * copies them out as a Parcelable array. OnPlayMusic and OnDownLoadMusic turn a row position into
 * an action on the hosting Activity_TabHost: they either play the result, or add it to the
 * download list with a toast naming the song.
 */
package my.talrorex.ushv.viewAdapter;

import android.app.Activity;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import my.talrorex.ushv.Activity_TabHost;
import my.talrorex.ushv.R;
import my.talrorex.ushv.Utils.Helper;
import my.talrorex.ushv.entity.SearchResultEntity;

public class SearchResultAdapter extends BaseAdapter {
	List<SearchResultEntity> mSearchResultEntitys;

    public SearchResultAdapter(Activity context) {
    	mSearchResultEntitys = new LinkedList<SearchResultEntity>();
    }
    
    /**
     * Only this constructor stores the activity in mContext, which getView and the two action
     * methods depend on.
     */
    public SearchResultAdapter(Activity_TabHost context) {
    	mSearchResultEntitys = new LinkedList<SearchResultEntity>();
    	mContext = context;
    }
    
    private Activity_TabHost mContext;
    public Boolean mIsFinished;
   	
    @Override
    public int getCount() {
        return mSearchResultEntitys.size();
    }

    @Override
    public SearchResultEntity getItem(int position) {
    	SearchResultEntity entity = null;
    	// An out-of-range position makes LinkedList.get throw; the exception is swallowed and null
    	// returned, which getView checks.
    	try {
    		entity = mSearchResultEntitys.get(position);
    	}catch(Exception e){
    		
    	}
    	
        return entity;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public void removeAll() {
    	mSearchResultEntitys.clear();
    	notifyDataSetChanged();
    }
    
	public class SRViewHolder {
		TextView resIndex;
		TextView resSongName;
		TextView resSinger;
		TextView resAlum;
		TextView resRate;
		TextView resSize;
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
    	SRViewHolder vh;
    	
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
			v = vi.inflate(R.layout.searchresult_item, parent, false);
			
			vh = new SRViewHolder();
			// 从view中取得记录行的各个控件
			vh.resIndex = (TextView) v.findViewById(R.id.resIndex);
			vh.resSongName = (TextView) v.findViewById(R.id.resSongName);
			vh.resSize = (TextView) v.findViewById(R.id.resSize);
			vh.resSinger = (TextView) v.findViewById(R.id.resSinger);
			vh.resAlum = (TextView) v.findViewById(R.id.resAlum);
			vh.resRate = (TextView) v.findViewById(R.id.resRate);
			
			v.setTag(vh);
		} else {
			vh = (SRViewHolder) v.getTag();
		}
        
        SearchResultEntity rt = getItem(position);
        if (rt != null) {
        	// 序号 start from 1
        	vh.resIndex.setText(String.format("%d.", position+1));
        	
            // Null fields set no text, so a recycled row keeps the previous result's value for
            // that field.
            if(rt.getSongname() != null)
            	vh.resSongName.setText(rt.getSongname());

            if(rt.getSize() != null)
            	vh.resSize.setText(rt.getSize());

            if(rt.getSinger() != null)
            	vh.resSinger.setText(rt.getSinger());

            if(rt.getAlbum() != null)
            	vh.resAlum.setText(rt.getAlbum());
            	
            if(rt.getRate() != null)
                vh.resRate.setText(rt.getRate());
            
        }
        
        return v;
    }
    
    void OnPlayMusic(int nPos) {
    	mContext.threadPlaySearchMusic(nPos);
    }
    
    void OnDownLoadMusic(int nPos) {
    	// nPos indexes the stored results directly, so it must be a valid row position.
    	SearchResultEntity selEntity = mSearchResultEntitys.get(nPos);
    	
    	Helper.addToDownloadList(mContext, selEntity);
    	
    	mContext.showToast(selEntity.getSongname());
    }
    
    public void addSearchResult(SearchResultEntity rt) {
    	// Appends without notifying the view; callers call notifyDataSetChanged to show it.
    	mSearchResultEntitys.add(rt);
	}

	public Parcelable[] getList() {
		// Each entity must be Parcelable, or toArray throws ArrayStoreException.
		return mSearchResultEntitys.toArray(new Parcelable[0]);
	}

	public void setList(List<SearchResultEntity> _lst) {
		// Replaces all results with those of _lst in order and refreshes the view; _lst must not
		// be null.
		mSearchResultEntitys.clear();
		for (int n = 0; n < _lst.size(); n++) {
			mSearchResultEntitys.add(_lst.get(n));
		}
		notifyDataSetChanged();
	}
}
