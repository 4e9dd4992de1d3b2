package my.talrorex.ushv.viewAdapter;

import my.talrorex.ushv.PurpleListener;

/**
 * One row of the home list: an icon, a text and what a click on it does.
 */
public class PurpleEntry {
	private int				drawableId;
	private int				textId;
	private PurpleListener	listener;

	public PurpleEntry(int drawableId, int textId, PurpleListener listener) {
		this.drawableId = drawableId;
		this.textId = textId;
		this.listener = listener;
	}

	public int getDrawableId() {
		return drawableId;
	}

	public int getTextId() {
		return textId;
	}

	public PurpleListener getListener() {
		return listener;
	}
}
