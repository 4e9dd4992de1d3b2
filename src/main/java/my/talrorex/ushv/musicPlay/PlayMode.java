package my.talrorex.ushv.musicPlay;

/**
 * 播放模式
 */
public class PlayMode {
	/**
	 * 单曲循环
	 */
	public static final int PM_SINGLE_LOOP=1;
	/**
	 * 顺序播放
	 */
	public static final int PM_ORDER = 2;
	/**
	 * 列表循环
	 */
	public static final int PM_LIST_LOOP=3;
	/**
	 * 随机播放
	 */
	public static final int PM_RANDOM=4;
}
