/*
 * Loads LRC-style lyrics for one song and turns them into a time-sorted list of Sentence ranges.
 * The constructor does all the work, including any download, before it returns. It first uses the
 * song's stored lyric path if that file exists. Otherwise it looks for a matching .lrc file next
 * to a local song or, if auto download is on, fetches one through DownloadHelper. InitFile then
 * reads the text, ParseLine and ParseTime turn tags into sentences, and InitLyric sorts them and
 * stretches each one to the start of the next.
 */
package my.talrorex.ushv.lrc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import my.talrorex.ushv.Utils.Helper;
import my.talrorex.ushv.Utils.MyLog;
import my.talrorex.ushv.download.DownloadHelper;
import my.talrorex.ushv.entity.Song;

public class Lyric {
	/**
	 * Captures the text inside each pair of square brackets, without the brackets, so
	 * "[00:01.00][00:05.00]Hi" yields "00:01.00" and then "00:05.00".
	 */
	private static final Pattern	pattern			= Pattern.compile("(?<=\\[).*?(?=\\])");

	/**
	 * Taken from the first offset tag seen while it is still 0, and copied to the song; the times
	 * parsed here are not shifted by it.
	 */
	private int						offset;
	private boolean					cutBlankChars	= false;

	private List<Sentence>			listSentences	= new ArrayList<Sentence>();
	public boolean					isFinished		= false;
	private boolean					isAutoDownloadLyric	= true;

	public String					lyricFilePath;
	public Song						song;

	public Lyric(Song entity, boolean isAutoDownload) {

		song = entity;
		this.isAutoDownloadLyric = isAutoDownload;
		boolean isExist = false;
		if (song.getLyricPath() != null && !song.getLyricPath().equals("")) {
			File file = new File(song.getLyricPath());
			if (file.exists()) {
				isExist = true;
				lyricFilePath = song.getLyricPath();
				InitFile(file);
				isFinished = true;
			}
		}

		if (!isExist) {
			SearchLyricFile(song);
		}

	}

	private void SearchLyricFile(final Song songEntity) {

		SearchLocalLyricFile(songEntity);
		// Marks loading as finished even when no file was found or fetched, leaving the sentence
		// list empty.
		if (lyricFilePath == null || lyricFilePath.equals("")) {
			isFinished = true;
		}

	}

	private void SearchLocalLyricFile(Song songEntity) {
		String songPath = songEntity.getFilePath();
		// A path that contains "http" anywhere, in any case, is handled as a stream, and its lyric
		// is stored under Helper.SDDOWNPATH in a folder named after the artist.
		int nIndexURL = songPath.toLowerCase().indexOf("http");
		if (nIndexURL < 0) {
			// A path such as "/song.mp3" gives index 0, so no search happens and SearchLyricFile
			// sets isFinished.
			int index = songPath.lastIndexOf("/");
			if (index > 0) {
				String dir = songPath.substring(0, index);
				File fileDir = new File(dir);
				MyLog.d("hotmusic", "Lyric_SearchLocalLyricFile_dir:" + dir);
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				File matchedFile = GetMatchedLyricFile(fileDir, songEntity);
				if (matchedFile != null && matchedFile.exists()) {
					MyLog.d("hotmusic", "Lyric_SearchLocalLyricFile_matchedFile:" + matchedFile.getPath());
					lyricFilePath = matchedFile.getAbsolutePath();
					InitFile(matchedFile);
					isFinished = true;
				} else {
					if (isAutoDownloadLyric) {
						MyLog.d("hotmusic", "Thread start download  lyric;isAutoDownloadLyric:" + isAutoDownloadLyric);
						// Example: "/sdcard/a/x.mp3" downloads to "/sdcard/a/x.mp3.lrc".
						String LyricFileName = songEntity.getFilePath() + ".lrc";
						Boolean ret = DownloadHelper.downLyricFile_Baidu(LyricFileName, songEntity.getTitle(),
								songEntity.getArtist());
						if (ret) {
							lyricFilePath = LyricFileName;
							InitFile(new File(lyricFilePath));
							isFinished = true;
						}
					} else {
						isFinished = true;
					}
				}
			}
		} else {
			String uid = songEntity.getArtist();
			String dir = Helper.SDDOWNPATH + uid + "/";
			File fileDir = new File(dir);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}

			if (isAutoDownloadLyric) {

				String LyricFileName = dir + songEntity.getTitle() + ".mp3.lrc";
				Boolean ret = DownloadHelper.downLyricFile_Baidu(LyricFileName, songEntity.getTitle(),
						songEntity.getArtist());
				if (ret) {
					lyricFilePath = LyricFileName;
					InitFile(new File(lyricFilePath));
					isFinished = true;
				}
			} else {
				isFinished = true;
			}

		}

	}

	private File GetMatchedLyricFile(File dir, Song songEntity) {
		File matched = null;
		// Keeps only names ending in .lrc, ignoring case, and returns the first one MatchSongName
		// accepts, in the unspecified order that listFiles returns.
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {

				return pathname.getName().toLowerCase().endsWith(".lrc");
			}
		});
		if (files == null) {
			// not a directory or not readable
			return matched;
		}
		for (File file : files) {
			if (MatchSongName(songEntity, file)) {
				matched = file;
				break;
			}
		}
		return matched;
	}

	private boolean MatchSongName(Song song, File file) {

		String songTitle = song.getTitle().toLowerCase();
		// Drops the last extension and matches when the names are equal or either one contains the
		// other, so the title "Love" matches "love song.lrc" and ".lrc" matches every title.
		String fileName = file.getName().substring(0, file.getName().lastIndexOf(".")).toLowerCase();
		return songTitle.equalsIgnoreCase(fileName) || songTitle.contains(fileName) || fileName.contains(songTitle);

	}

	private void InitFile(File file) {
		BufferedReader fileReader = null;
		try {
			// Uses the platform default charset and joins the lines with "\n"; a read error is
			// logged, InitLyric is not called and the list stays unchanged.
			fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			StringBuilder sb = new StringBuilder();
			String temp = null;
			while (true) {
				temp = fileReader.readLine();
				if (temp == null) {
					break;
				}
				sb.append(temp).append("\n");

			}
			InitLyric(sb.toString());
		} catch (Exception ex) {
			Logger.getLogger(Lyric.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			try {
				fileReader.close();
			} catch (Exception ex) {
				Logger.getLogger(Lyric.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

	}

	private void InitLyric(String content) {
		if (content == null || content.trim().equals("")) {
			// no lyric text: show the song title for the whole time
			listSentences.add(new Sentence(song.getTitle(), Integer.MIN_VALUE, Integer.MAX_VALUE));
			return;
		}
		try {

			BufferedReader br = new BufferedReader(new StringReader(content));
			String temp = null;
			while (true) {
				temp = br.readLine();
				if (temp == null) {
					break;
				}
				ParseLine(temp.trim());
			}
			br.close();
			Collections.sort(listSentences, new Comparator<Sentence>() {

				public int compare(Sentence o1, Sentence o2) {

					return (int) (o1.getFromTime() - o2.getFromTime());
				}
			});

			int size = listSentences.size();
			// Each sentence ends 1 ms before the next one starts: starts of 0, 5000 and 9000 give
			// ends of 4999 and 8999.
			for (int i = 0; i < size; i++) {
				Sentence next = null;
				if (i + 1 < size) {
					next = listSentences.get(i + 1);
				}
				Sentence now = listSentences.get(i);
				if (next != null) {
					now.setToTime(next.getFromTime() - 1);
				}
			}
			// The first sentence is pulled back to 0. A single sentence then runs to
			// Integer.MAX_VALUE, while with several the last one ends at the song duration.
			if (listSentences.size() != 0) {
				if (listSentences.size() == 1) {
					listSentences.get(0).setFromTime(0);
					listSentences.get(0).setToTime(Integer.MAX_VALUE);
				} else {
					listSentences.get(0).setFromTime(0);
					Sentence last = listSentences.get(listSentences.size() - 1);
					last.setToTime(song == null ? Integer.MAX_VALUE : song.getDuration());
				}
			}

		} catch (Exception ex) {
			Logger.getLogger(Lyric.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Integer.MAX_VALUE marks that the tag is not an offset: "offset:500" gives 500, but "ar:Name"
	 * gives MAX_VALUE.
	 */
	private int ParseOffset(String str) {
		String[] ss = str.split("\\:");
		if (ss.length == 2 && ss[0].equalsIgnoreCase("offset")) {
			return Integer.parseInt(ss[1]);
		}
		return Integer.MAX_VALUE;
	}

	private void ParseLine(String line) {
		if (line.equals("")) {
			return;
		}
		Matcher matcher = pattern.matcher(line);
		List<String> temp = new ArrayList<String>();
		// These track the previous tag so the text between two tags can be cut out: in
		// "[00:01.00]A[00:05.00]B", 00:01.00 gets "A" when the second tag is found, and 00:05.00
		// gets "B" after the loop.
		int lastIndex = -1;
		int lastLength = -1;

		while (matcher.find()) {
			String s = matcher.group();
			int index = line.indexOf("[" + s + "]");
			// Adjacent tags leave no gap, so they collect in temp and share the text that follows,
			// as in "[00:01.00][00:30.00]Chorus".
			if (lastIndex != -1 && index - lastIndex > lastLength + 2) {
				String content = line.substring(lastIndex + lastLength + 2, index);
				for (String str : temp) {
					long t = ParseTime(str);
					if (t != -1) {
						listSentences.add(new Sentence(content, t));
					}
				}
				temp.clear();
			}
			temp.add(s);
			lastIndex = index;
			lastLength = s.length();
		}
		if (temp.isEmpty()) {
			return;
		}
		try {
			String content = line.substring(Math.min(lastIndex + lastLength + 2, line.length()));
			if (cutBlankChars) {
				content = content.trim();
			}
			// A line of tags with no text is checked for an offset tag, but only while offset is
			// still 0.
			if (content.equals("") && offset == 0) {
				for (String s : temp) {
					int of = ParseOffset(s);
					if (of == Integer.MAX_VALUE) {
						continue;
					}
					offset = of;
					this.song.setOffset(offset);
					return;
				}
				// tags without text and without offset add no sentence
				return;
			}
			for (String s : temp) {
				long t = ParseTime(s);
				if (t != -1) {
					listSentences.add(new Sentence(content, t));
				}
			}
		} catch (Exception ex) {

		}
	}

	private long ParseTime(String time) {
		// Splits on ':' and '.': "01:02" gives (60+2)*1000 = 62000. Fewer than two parts, a
		// non-number or out-of-range values return -1 and add no sentence, and a two-part
		// "offset:N" tag sets the offset and also returns -1.
		String[] ss = time.split("\\:|\\.");
		if (ss.length < 2) {
			return -1;
		} else if (ss.length == 2) {
			try {
				if (offset == 0 && ss[0].equalsIgnoreCase("offset")) {
					offset = Integer.parseInt(ss[1]);
					song.setOffset(offset);
				} else {

					int min = Integer.parseInt(ss[0]);
					int sec = Integer.parseInt(ss[1]);
					if (min < 0 || sec < 0 || sec >= 60) {
						throw new RuntimeException("\ufffd\ufffd\ufffd\u05b2\ufffd\ufffd\u03f7\ufffd!");
					}
					return (min * 60 + sec) * 1000L;
				}
			} catch (Exception ex) {

			}
		} else if (ss.length == 3) {
			try {
				int min = Integer.parseInt(ss[0]);
				int sec = Integer.parseInt(ss[1]);
				int mm = Integer.parseInt(ss[2]);
				if (min < 0 || sec < 0 || sec >= 60 || mm < 0 || mm > 999) {
					throw new RuntimeException("\ufffd\ufffd\ufffd\u05b2\ufffd\ufffd\u03f7\ufffd!");
				}
				// The third part counts hundredths, or thousandths when it has three digits.
				// "01:02.50" gives 62000 + 50*10 = 62500, and "01:02.500" gives 62500 too.
				return (min * 60 + sec) * 1000L + (ss[2].length() == 3 ? mm : mm * 10);
			} catch (Exception ex) {

			}
		}
		return -1;
	}

	public void SetHeight(int h) {
	}

	public void SetWidth(int w) {
	}

	public List<Sentence> GetSentences() {
		return listSentences;
	}

}
