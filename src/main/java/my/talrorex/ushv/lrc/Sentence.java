/*
 * Pairs one lyric line with its display window, and isInTime tests a playback time against both
 * ends.
 */
package my.talrorex.ushv.lrc;

/**
 * One line of a lyric, shown from fromTime to toTime (milliseconds, both included).
 */
public class Sentence {
	private String	content;
	private long	fromTime;
	private long	toTime;

	public Sentence(String content, long fromTime, long toTime) {
		this.content = content;
		this.fromTime = fromTime;
		this.toTime = toTime;
	}

	/**
	 * toTime starts at 0, so isInTime fails for any fromTime above 0 until setToTime is called:
	 * fromTime 1500 and time 2000 check 2000 <= 0, which is false.
	 */
	public Sentence(String content, long fromTime) {
		this(content, fromTime, 0);
	}

	public boolean isInTime(long time) {
		return time >= fromTime && time <= toTime;
	}

	public String getContent() {
		return content;
	}

	public long getFromTime() {
		return fromTime;
	}

	public void setFromTime(long fromTime) {
		this.fromTime = fromTime;
	}

	public long getToTime() {
		return toTime;
	}

	public void setToTime(long toTime) {
		this.toTime = toTime;
	}
}
