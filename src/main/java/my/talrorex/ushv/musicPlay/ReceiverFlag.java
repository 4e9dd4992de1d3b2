package my.talrorex.ushv.musicPlay;

/**
 * 内部广播接收器标识
 */
public class ReceiverFlag {

	/**
	 * 主界面接收器标识
	 */
	public class MainReceiverFlag {

		/**
		 * 更新下载歌曲列表
		 */
		public static final int MRF_UPDATEDOWNLIST = 1;
		/**
		 * 加载播放信息
		 */
		public static final int MRF_LOADPLAYINFO = 2;
		/**
		 * 设置歌词字体大小
		 */
		public static final int MRF_SETLYRICFONTSIZE = 3;
		/**
		 * 加载专辑图片
		 */
		public static final int MRF_LOADALBUMIMG = 4;
		/**
		 * 专辑信息编辑完成
		 */
		public static final int MRF_EDITEDTAGINFO=100;

	}
	
	/**
	 *服务接收器标识 
	 */
	public class ServiceReceiverFlag {
		/**
		 *播放上一首 
		 */
		public static final int SRF_PREVIOUS_PLAY = 2;
		/**
		 * 播放下一首
		 */
		public static final int SRF_NEXT_PLAY = 1;
		/**
		 * 播放标识
		 */
		public static final int SRF_PLAY = 0;
		/**
		 * 暂停
		 */
		public static final int SRF_PAUSE = 3;
		/**
		 * 停止
		 */
		public static final int SRF_STOP = 4;
		/**
		 * 播放模式发生改变
		 */
		public static final int SRF_PLAYMODE_CHANGED = 5;
		/**
		 * SeekBar快进后刷新进度
		 */
		public static final int SRF_SEEKBAR_PROGRESS_CHANGED = 6;
		/**
		 * 继续播放
		 */
		public static final int SRF_CONTINUE_PLAY=7;
		/**
		 * 获取播放信息
		 */
		public static final int SRF_GETPLAYINFO=8;
		
	}
	
	/**
	 * Activity接收器标识
	 */
	public class ActivityReceiverFlag {
		/**
		 * 正在播放
		 */
		public static final int ARF_IS_PLAYING = 0;
		/**
		 * 暂停
		 */
		public static final int ARF_IS_PAUSE = 1;
		/**
		 * 播放完成
		 */
		public static final int ARF_IS_PLAY_FINISHED = 2;
		/**
		 * 停止
		 */
		public static final int ARF_IS_STOP = 3;
		/**
		 * 更新当前播放进度
		 */
		public static final int ARF_UPDATE_SEEKBAR=4;
		/**
		 * 返回播放信息
		 */
		public static final int ARF_RETURN_PLAYINFO=5;
		
	}
}
