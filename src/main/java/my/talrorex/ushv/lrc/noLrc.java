/*
 * Activity that only shows the lrcview1 layout and has no logic beyond inflating it.
 */
package my.talrorex.ushv.lrc;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import my.talrorex.ushv.R;

public class noLrc extends Activity {
	ImageView imgForClick;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lrcview1);
	
	}
	
}
