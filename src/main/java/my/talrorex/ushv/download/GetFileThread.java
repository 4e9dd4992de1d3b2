package my.talrorex.ushv.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import my.talrorex.ushv.Utils.Helper;

/**
 * Fetches bytes startPos to endPos-1 of one URL into partFileName + ".tp", going on after the
 * bytes that file already holds. A finished part is renamed to partFileName; the last part to
 * finish joins all parts, in order, into localFileAddress + fileName.
 */
public class GetFileThread extends Thread {
	DownloadProcess mDownLoadProcess;
	String localFileAddress;
	String mFileName;
	String urlFile;
	long startPos;
	long endPos;
	String partFileName;

	public GetFileThread(DownloadProcess dlProcess, String localFileAddress, String fileName, String urlFile,
			long startPos, long endPos, String partFileName, int index) {
		mDownLoadProcess = dlProcess;
		this.localFileAddress = localFileAddress;
		mFileName = fileName;
		this.urlFile = urlFile;
		this.startPos = startPos;
		this.endPos = endPos;
		this.partFileName = partFileName;
	}

	@Override
	public void run() {
		File tpFile = new File(partFileName + ".tp");
		try {
			long from = startPos + tpFile.length();
			if (from < endPos) {
				HttpURLConnection connection = (HttpURLConnection) new URL(urlFile).openConnection();
				connection.setConnectTimeout(Helper.CONNECT_TIMEOUT);
				connection.setReadTimeout(Helper.READ_TIMEOUT);
				connection.setRequestProperty("User-Agent", Helper.USER_AGENT);
				connection.setRequestProperty("Range", "bytes=" + from + "-" + (endPos - 1));
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(tpFile, true);
				try {
					byte[] buffer = new byte[8 * 1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						DownloadInfo dlInfo = DownloadHelper.getDownloadInfo(urlFile);
						if (dlInfo != null && dlInfo.mIsDelete) {
							out.close();
							tpFile.delete();
							return;
						}
						// paused: the .tp keeps what has come so far for a later resume
						if (DownloadHelper.isUIPause(urlFile)) {
							return;
						}
						out.write(buffer, 0, read);
						dlInfo.mURLDownloadedSize += read;
						mDownLoadProcess.setDownloadedSize(dlInfo.mURLDownloadedSize);
					}
				} finally {
					out.close();
					in.close();
					connection.disconnect();
				}
			}
			// a connection that ends early leaves the part short: that is a failed transfer
			if (tpFile.length() < endPos - startPos) {
				throw new IOException("Part ended early: " + tpFile);
			}
			tpFile.renameTo(new File(partFileName));
			if (DownloadHelper.reduceThreadNum(urlFile) == 0) {
				joinParts();
				mDownLoadProcess.setmIsComplited(true);
			}
		} catch (IOException e) {
			e.printStackTrace();
			mDownLoadProcess.setmIsError(true);
		}
	}

	/**
	 * Appends .part1, .part2, ... while they exist, deleting each once it is copied.
	 */
	private void joinParts() throws IOException {
		OutputStream out = new FileOutputStream(localFileAddress + mFileName);
		try {
			byte[] buffer = new byte[8 * 1024];
			File part;
			for (int i = 1; (part = new File(localFileAddress + "tmp/" + mFileName + ".part" + i)).exists(); i++) {
				InputStream in = new FileInputStream(part);
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				part.delete();
			}
		} finally {
			out.close();
		}
	}
}
