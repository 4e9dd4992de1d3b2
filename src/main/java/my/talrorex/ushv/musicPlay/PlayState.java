package my.talrorex.ushv.musicPlay;

/**
 * 播放状态
 */
public class PlayState {
	/**
	 * 文件未找到
	 */
	public static final int PS_FILE_NOT_FOUND = 1;
	/**
	 * 正在播放
	 */
	public static final int PS_PLAYING = 2;
	/**
	 * 暂停
	 */
	public static final int PS_PAUSE = 3;
	/**
	 * 未知的错误
	 */
	public static final int PS_ERROR_UNKNOWN = 4;
	/**
	 * 停止
	 */
	public static final int PS_STOP = 5;
	/**
	 * 播放列表播放完成
	 */
	public static final int PS_PLAYLIST_FINISHED = 6;
}
