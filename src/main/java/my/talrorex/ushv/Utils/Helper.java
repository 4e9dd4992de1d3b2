/*
 * Gathers static helpers for the player: download folders on external storage, HTTP timeouts and
 * user agent, time formatting both ways, extraction of text between markers, file saving, a
 * persistent notification and SD card checks. getURLHtmlContent reads a whole URL into one string,
 * which between can then slice by start and end markers. addToDownloadList hands a search result
 * to the application's download interface only while external storage is mounted.
 */
package my.talrorex.ushv.Utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import my.talrorex.ushv.ContextApplication;
import my.talrorex.ushv.R;
import my.talrorex.ushv.download.IDownload;
import my.talrorex.ushv.entity.SearchResultEntity;

public class Helper {
    /**
     * Both paths are fixed when the class loads, from the external storage directory at that
     * moment.
     */
    public static final String SDDOWNPATH = Environment.getExternalStorageDirectory().getPath()+"/music/";
	public static final String SDDOWNALBUMIMGPATH = Environment.getExternalStorageDirectory().getPath()+"/music/albumImg/";

    /**
     * Timeouts are in milliseconds (8000 is 8 seconds) and are static but not final, so a change
     * applies to every later fetch.
     */
    public static int CONNECT_TIMEOUT = 8000;
    
    public static int READ_TIMEOUT = 8000;
    
    public static String USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-GB; rv:1.8.1.6) Gecko/20070725 Firefox/2.0.0.6";
	
    public static String secondsToString(int time){
    	// Formats seconds as m:ss, e.g. 125 gives "2:05"; minutes are not wrapped into hours, so
    	// 3725 gives "62:05".
    	return time/60 + ":" + ((time % 60)<10?("0"+(time % 60)):(time % 60) );
    }

    /**
     * 向指定的目录创建目录
     * @param dirPath
     */
    public static void createDir(String dirPath)
    {
    	if(dirPath==null || "".equals(dirPath) )
    	{
    		return ;
    	}
    	File file = new File(dirPath);  
    	// mkdirs also creates any missing parent folders.
    	if (!file.exists()&&!file.isDirectory()) {  
	        file.mkdirs();  
	    } 
    }    
    /**
     * SD卡可用时将歌曲加入下载队列
     * @param activity
     * @param srEntity
     */
	public static void addToDownloadList(Activity activity , SearchResultEntity srEntity){
	// When storage is not mounted the call does nothing.
	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		IDownload iDownload = ContextApplication.getInstance().getDownloadInterface();	
		iDownload.addToDownloadQueue(srEntity);	
				}
     }	 
	/**
	 * 获取url对应的文件内容
	 * @param theURL  URL地址
	 * @param enc 编码格式
	 * @return
	 */
	public static String getURLHtmlContent(String theURL,String enc)
	{ 

        // Returns "" when the URL is malformed or opening or reading the stream fails, but an
        // error in the read loop keeps the text already read.
        String result = "";

        BufferedReader dis=null;

        try { 
            URL u = new URL(theURL);
            URLConnection uc = u.openConnection();

            uc.setConnectTimeout(CONNECT_TIMEOUT);
            uc.setReadTimeout(READ_TIMEOUT);
            uc.setRequestProperty("User-Agent",USER_AGENT);

            dis = new BufferedReader(new InputStreamReader(uc.getInputStream(),enc));
            // Reads in chunks of up to 4096 characters decoded with the given encoding.
            char[] buf=new char[4096];

            try {
				int len;
				while ((len = dis.read(buf))!=-1) {
					result += new String(buf, 0, len);
				}
			} catch (Exception e) {
			}
        } catch (MalformedURLException e) { 
            return ""; 
          
        } catch (SocketTimeoutException e) {
        	return "";
        } catch (IOException e) { 
            return ""; 
        }
        finally{
            // Runs on every exit path, including the early returns above.
            if(dis!=null){
                try {
					dis.close();
				} catch (IOException e) {
				}

            }
        }
        return result;
    } 
	
	/**
	 * 获取Source中两个标识符间的内容,以list方式返回
	 * @param Source 需要被处理的串
	 * @param start  起始标识符
	 * @param finish 结束标识符
	 * @return 
	 */
	public static  List<String> between(String Source,String start,String finish)
	{ 
	 	List<String> result=new ArrayList<String>(); 
	 	// The end marker is searched only after the start marker, e.g. Source "a[x]b[y]", start
	 	// "[", finish "]": i=1, j=3 gives "x"; i=5, j=7 gives "y"; then i=-1 ends the loop with
	 	// ["x","y"]. A start marker with no end after it also ends the loop.
	 	int i=Source.indexOf(start); int j=Source.indexOf(finish,i+start.length()); 
	 	while(i>=0 && j>=0) 
	 	{ 
	  		result.add(Source.substring(i+start.length(),j)); 
	  		i=Source.indexOf(start,j+finish.length()); 
	  		j=Source.indexOf(finish,i+start.length()); 
	  
	  	}
	 return result; 
	}
	
	/**
	 * Closes a stream that may not have been opened; a second close does nothing.
	 */
	public static void close(Closeable stream) {
		// A null stream is ignored, and a failure on close is printed, not thrown.
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 以utf-8编码保存文件
	 * @param FileName
	 * @param strContent
	 */
	public static void saveFile(String FileName,String strContent) 
	{ 
		FileOutputStream out = null;
	  	try {
	   		File file = new File(FileName); 
	   		// Replaces any existing file of that name and writes the whole text as UTF-8 bytes.
	   		out = new FileOutputStream(file);
	   		out.write(strContent.getBytes("utf-8"));   
	   		out.flush();   
	   		
	  	}	catch (IOException e) {e.printStackTrace();}  
	  	finally {
	  		close(out);
	  	}
	 } 
	
	/**
	 * 毫秒转成 分:秒 格式的时间
	 * @return
	 */
	public static String  MillisTimeToSting(int MillisSecond)
	{
		String s = "";
		try{
		  // Milliseconds become m:ss with whole seconds truncated, e.g. 125500 gives minutes 2 and
		  // seconds (125500 - 120000) / 1000 = 5, so "2:05".
		  int nTime = MillisSecond / 60000;
		  int nSecond = (MillisSecond - nTime * 60000) / 1000;
		  s =  new StringBuilder(String.valueOf(nTime)).append(":")
				.append(String.format("%02d", nSecond)).toString();
		}
		catch(Exception e){}	   	     
		 return s;
	}
	
	/**
	 * 分:秒 格式的时间转成毫秒
	 * @param time
	 * @return
	 */
	public static long StingToMillisTime(String time){
		long result = 0;
		try{
			// Parses "m:ss", e.g. "2:05" gives 2 * 60000 + 5 * 1000 = 125000; parts past the
			// second are ignored, and fewer than two parts or a non-number gives 0.
			String[] strTime = time.split(":");
			if(strTime.length > 1){
				result = Integer.valueOf(strTime[0]) * 1000 * 60 + Integer.valueOf(strTime[1]) * 1000; 
			}
		}		
		catch(Exception e){}
		
		return result;
		
	}
	/**
	 * 发送Notification
	 * @param context
	 * @param tickerText
	 * @param activity
	 * @param contentTitle
	 * @param contentText
	 */
    @SuppressWarnings("deprecation")
    public static void Notification(Context context,CharSequence tickerText,Activity activity,CharSequence contentTitle,CharSequence contentText){
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);		 
		Notification notification = new Notification(R.drawable.icon,tickerText,System.currentTimeMillis());
		// The tap target is the passed activity's class, and REORDER_TO_FRONT brings a running
		// instance forward instead of starting another.
		Intent intent = new Intent(context, activity.getClass()); 
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);//已存在的界面移到前台
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);		
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);		
		//常驻通知
		notification.flags = Notification.FLAG_ONGOING_EVENT;		
		// Every call uses id 0, so each new notification replaces the previous one.
		mNotificationManager.notify(0,notification);				
		MyLog.d("hotmusic", "Utils.Notification_" + contentTitle);
	}
	
	/**
	 * 查看是否有SD卡
	 * @return
	 */
    public static Boolean HasSDCard()
    {
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * 返回SD卡路径,或者data/data/...其它空间路径
     * @return
     */
    public static String GetSDCardPath()
    {
    	String sdPath;
    	// Falls back to the internal data directory when external storage is not mounted.
    	Boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    	
    	if(sdCardExist)
    	{
    		sdPath = Environment.getExternalStorageDirectory().toString();
    	}
    	else
    	{
    		sdPath = Environment.getDataDirectory().toString();
    	}  
    						
    	return sdPath;
    }
}
