/*
 * Custom TextView that shows a scrolling lyric list: the current line is drawn centred in green,
 * and the other lines are drawn above and below it in a colour taken from resources. Callers pass
 * timed sentences to setSentences. FitSentences then wraps each one to the view width with
 * BreakText and splits its time span across the wrapped pieces. Drawing and SetIndex both refer to
 * that fitted list. Fitting reruns from the unwrapped list when the size changes in onSizeChanged
 * or the font size changes, so callers should index into the list that is returned, not the one
 * passed in.
 */
package my.talrorex.ushv.lrc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import my.talrorex.ushv.R;
import my.talrorex.ushv.Utils.MyLog;

public class LyricCtrl extends TextView {
	/**
	 * Set in onSizeChanged; both stay 0 until the view is laid out, and while mWidth is 0
	 * BreakText does no wrapping.
	 */
	private float mHeight;
	private float mWidth;
	/**
	 * Distance between the baselines of neighbouring lines; recomputed from font metrics in
	 * setLyricCtrlTextSize.
	 */
	private float mTextHeight = 30;
	private float mTextSize = 25;
	private Paint mCurrentPaint;
	private Paint mOriginalPaint;
	
	/**
	 * Index into listSentences of the highlighted line; -1 or an out-of-range value makes onDraw
	 * draw nothing.
	 */
	private int mCurrentIndex = 0;
	private Context mContext;
	
	private List<Sentence> listSentences = new ArrayList<Sentence>();
	/**
	 * The unwrapped sentences exactly as passed to setSentences (the same list object), kept so
	 * wrapping can be redone for a new width or font size.
	 */
	private List<Sentence> listInitialSentences = new ArrayList<Sentence>();

	public LyricCtrl(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public LyricCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	public LyricCtrl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		init();
	}

	public List<Sentence> setSentences(List<Sentence> lst) {
		// If the view is not laid out yet, sentences pass through unsplit and are refitted later
		// in onSizeChanged.
		listInitialSentences = lst;
		FitSentences();
		return listSentences;
	}
	public void clearSentences() {
		// Clears in place, so the caller's list given to setSentences and the fitted list returned
		// earlier are emptied too.
		if(listInitialSentences!=null)listInitialSentences.clear();
		if(listSentences!=null)listSentences.clear();
	}
	// 设置字号，按新的行高重新拆分歌词
	public List<Sentence> setLyricCtrlTextSize(int fontsize) {
		List<Sentence> lstNewSen = new Vector<Sentence>();
		try {
			mTextSize = fontsize;
			mCurrentPaint.setTextSize(mTextSize);
			mOriginalPaint.setTextSize(mTextSize);
			Paint.FontMetrics fm = mCurrentPaint.getFontMetrics();
			// Example: an ascent of -23.2 and a descent of 6.1 give ceil(29.3) = 30, so lines sit
			// 40 px apart after the 10 px gap.
			float tempmTextHeight = (float) Math.ceil(fm.descent - fm.ascent);
			mTextHeight = tempmTextHeight + 10;
			MyLog.d("hotmusic", "setLyricCtrlTextSize mTextHeight:"
					+ mTextHeight + ";mTextSize" + mTextSize);
			
			lstNewSen = new Vector<Sentence>();
			// Refits only when sentences were already fitted; otherwise the empty Vector is
			// returned.
			if (listSentences != null && listSentences.size() > 0)
				lstNewSen = FitSentences();
		} catch (Exception exfitsize) {
			return listSentences;
		}
		return lstNewSen;
	}
	// 初始化的时候，设置画笔
	private void init() {
		setFocusable(true);

		mCurrentPaint = new Paint();
		mCurrentPaint.setAntiAlias(true);
		mCurrentPaint.setTextAlign(Paint.Align.CENTER);
		mCurrentPaint.setColor(Color.GREEN);
		mCurrentPaint.setTextSize(mTextSize);
		mCurrentPaint.setTypeface(Typeface.SERIF);

		mOriginalPaint = new Paint();
		mOriginalPaint.setAntiAlias(true);
		mOriginalPaint.setTextAlign(Paint.Align.CENTER);
		mOriginalPaint.setColor(getResources().getColor(R.color.lightWhite)); // 颜色取自资源文件
		mOriginalPaint.setTextSize(mTextSize);
		mOriginalPaint.setTypeface(Typeface.SERIF);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (canvas == null)
			return;
		// A single sentence is shown as ordinary TextView text instead of being drawn on the
		// canvas.
		if (listSentences.size() == 1) {
			MyLog.d("Hhotmusic", "listSentences.size()==1");
			String content = listSentences.get(0).getContent();
			setText(content);
			return;
		}
		// Any exception, such as mCurrentIndex being -1 when no line matches the playback time,
		// silently ends drawing for this frame.
		try {
			// The y value is the text baseline, so the current line's baseline sits at the
			// vertical centre.
			canvas.drawText(listSentences.get(mCurrentIndex).getContent(),
					mWidth / 2, mHeight / 2, mCurrentPaint); // 当前歌词画到画布中央，drawText 不支持换行。

			// Earlier lines stack upward one mTextHeight each from the centre and later lines
			// stack downward; lines beyond the view's edges are clipped by the canvas.
			float tempY = mHeight / 2;
			// 画出本句之前的句子
			for (int i = mCurrentIndex - 1; i >= 0; i--) {
				// 向上推移
				tempY = tempY - mTextHeight;
				canvas.drawText(listSentences.get(i).getContent(), mWidth / 2,
						tempY, mOriginalPaint);
			}
			tempY = mHeight / 2;
			// 画出本句之后的句子
			for (int i = mCurrentIndex + 1; i < listSentences.size(); i++) {
				// 往下推移
				tempY = tempY + mTextHeight;
				canvas.drawText(listSentences.get(i).getContent(), mWidth / 2,
						tempY, mOriginalPaint);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Rebuilds listSentences from listInitialSentences. A sentence that fits on one line is reused
	 * as is; one that wraps is replaced by new Sentence objects that share its time span equally.
	 */
	private List<Sentence> FitSentences() {
		try {
			List<Sentence> lstNewSentences = new Vector<Sentence>();
			for (int i = 0; i < listInitialSentences.size(); i++) {
				List<String> lstBreakText = new Vector<String>();
				String strLyricContent = listInitialSentences.get(i)
						.getContent();

				BreakText(strLyricContent, lstBreakText, 0);
				// If BreakText added nothing because of an exception, the sentence is dropped.
				if (lstBreakText.size() > 0) {
					if (lstBreakText.size() == 1) {
						lstNewSentences.add(listInitialSentences.get(i));
						continue;
					}
					long timeSpace = listInitialSentences.get(i).getToTime()
							- listInitialSentences.get(i).getFromTime();
					// Example: 1000–4001 ms wrapped into 3 pieces gives a timeSpace of 1000, so
					// the pieces run 1000–2000, 2000–3000 and 3000–4000; the last piece's end is
					// then reset to 4001, so the integer-division remainder is not lost.
					timeSpace = timeSpace / lstBreakText.size();
					for (int j = 0; j < lstBreakText.size(); j++) {
						Sentence sen = new Sentence(lstBreakText.get(j),
								listInitialSentences.get(i).getFromTime() + j
										* timeSpace, listInitialSentences.get(i)
										.getFromTime() + (j + 1) * timeSpace);
						if (j == lstBreakText.size() - 1)
							sen.setToTime(listInitialSentences.get(i)
									.getToTime());

						lstNewSentences.add(sen);
					}
				}
				
			}
			// Replaced only after the whole loop succeeds; on an exception the previous fitted
			// list is kept and returned.
			listSentences = lstNewSentences;
		} catch (Exception exFitSentences) {
			MyLog.d("hotmusic",
					"FitSentences_Exception:" + exFitSentences.getMessage());
		}
		return listSentences;
	}

	// 按控件宽度把一句歌词拆成多行，最多拆10次
	private void BreakText(String strContent, List<String> listBreakText,
			int breakCount) {
		// Each recursive call handles the remainder, so at most 10 pieces are produced; any text
		// still left after the tenth is not added.
		breakCount += 1;
		if (breakCount > 10)
			return;
		try {
			float measureWidth = mCurrentPaint.measureText(strContent);

			// Only text wider than the view is split; before layout, while mWidth is 0, every
			// sentence stays whole.
			if (mWidth > 0 && measureWidth > mWidth) {
				float[] measuredWidth = new float[5];
				String strSentence1 = "", strSentence2 = "";
				// breakText returns how many leading characters fit within mWidth.
				int number = mCurrentPaint.breakText(strContent, true, mWidth,
						measuredWidth);
				strSentence1 = strContent.substring(0, number);
			
				// Breaking at the last space inside the fitting prefix keeps words whole: if
				// "hello big world" fits only "hello big wo", the line becomes "hello big" and
				// "world" is carried over.
				if (strSentence1.contains(" ")) {
					int last_space = strSentence1.lastIndexOf(" ");
					strSentence1 = strContent.substring(0, last_space).trim();
					strSentence2 = strContent.substring(last_space).trim();
				} else {
					// With no space, as in Chinese text, the cut falls exactly at the character
					// count.
					strSentence2 = strContent.substring(number).trim();
				}
				MyLog.d("hotmusic", "measureWidth:" + measureWidth
						+ ";mWidth:" + mWidth + ";breakCount:" + breakCount);
				MyLog.d("hotmusic", "BreakText_number:" + number
						+ "breakText:" + strSentence1 + ";leftText:"
						+ strSentence2);

				listBreakText.add(strSentence1);
				
				// A blank remainder ends the recursion.
				if (!strSentence2.trim().equals(""))
					BreakText(strSentence2, listBreakText, breakCount);
			} else {
				
				listBreakText.add(strContent);
			}
		} catch (Exception ex) {
			MyLog.d("hotmusic", "BreakText_Exception:" + ex.getMessage());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		mHeight = h;
		mWidth = w;
		MyLog.d("hotmusic", "onSizeChanged mHeight:" + mHeight + ";mWidth"
				+ mWidth);

		try {

			// Refitting on every size change keeps the wrapping matched to the new width.
			if (listInitialSentences != null && listInitialSentences.size() > 0) 
				FitSentences();
		} catch (Exception exr) {
			MyLog.d("hotmusic", "LyricCtrl_onSizeChanged Exception:"
					+ exr.getMessage());
		}
	}

	// ----------------外部接口---------------------

	// 设置高亮的行
	public void SetIndex(int index) {
		// There is no bounds check, and the caller must call invalidate for the change to show.
		mCurrentIndex = index;
	}
}
