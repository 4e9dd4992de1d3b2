/*
 * Carries one song search result between Android components as a Parcelable: track details,
 * download and lyric links with temporary variants, paging counts, a status and image links.
 * writeToParcel and the private Parcel constructor must move the fields in one fixed sequence, and
 * CREATOR is the entry point the platform uses to reach that constructor. Apart from
 * getDownloadUrl, the getters and setters just store and return values.
 */
package my.talrorex.ushv.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchResultEntity implements Parcelable {

	private String	rate;

	private String	engine;
	/**
	 * Not written to the parcel, so an unparcelled copy keeps its initial value of false.
	 */
	private Boolean	bIsFound			= false;
	
	private String	singer;

	private String	album;

	private String	size;

	private String	songname;

	private String	downloadUrl;

	/**
	 * lyricUrl and lyricURL are separate fields: setLyric and getLyric use the first, setLyricURL
	 * and getLyricURL use the second, and both travel through the parcel.
	 */
	private String	lyricUrl;

	/**
	 * These are stored and parcelled independently of downloadUrl and lyricUrl; no method here
	 * copies one into the other.
	 */
	private String	downloadUrlTmp;

	private String	lyricUrlTmp;

	private int		maxpagecount;

	/**
	 * Both counts default to 0 and are parcelled as ints between lyricUrlTmp and status.
	 */
	private int		maxresultcound;
	private String	status;
	private String	songid_xiami;
	private String	lyricUrl_xiami;
	private String	albumPic_xiami;
	private String	lyricURL;
	private String	albumPicURL;

	public String getLyricUrl_xiami() {
		return lyricUrl_xiami;
	}

	public void setLyricUrl_xiami(String lyricUrl_xiami) {
		this.lyricUrl_xiami = lyricUrl_xiami;
	}

	public String getAlbumPic_xiami() {
		return albumPic_xiami;
	}

	public void setAlbumPic_xiami(String albumPic_xiami) {
		this.albumPic_xiami = albumPic_xiami;
	}

	public String getSongid_xiami() {
		return songid_xiami;
	}

	public void setSongid_xiami(String songid_xiami) {
		this.songid_xiami = songid_xiami;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public String getSinger() {
		return this.singer;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getAlbum() {
		return this.album;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getSize() {
		return this.size;
	}

	public void setSongname(String songname) {
		this.songname = songname;
	}

	public String getSongname() {
		return this.songname;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getRate() {
		return this.rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	/**
	 * Gives an empty string instead of null when no download URL was set, so callers can
	 * concatenate the result without a null check.
	 */
	public String getDownloadUrl() {
		return (this.downloadUrl != null && this.downloadUrl != "") ? this.downloadUrl : "";
	}

	public void setLyric(String lyric) {
		this.lyricUrl = lyric;
	}

	/**
	 * Declared to throw Exception even though it only returns the field, so every caller must
	 * catch or rethrow it.
	 */
	public String getLyric() throws Exception {
		return this.lyricUrl;
	}

	public void setDownloadUrlTmp(String downloadUrlTmp) {
		this.downloadUrlTmp = downloadUrlTmp;
	}

	public String getDownloadUrlTmp() {
		return this.downloadUrlTmp;
	}

	public void setLyricUrlTmp(String lyricUrlTmp) {
		this.lyricUrlTmp = lyricUrlTmp;
	}

	public String getLyricUrlTmp() {
		return this.lyricUrlTmp;
	}

	public SearchResultEntity() {
		super();
	}



	/**
	 * Read order must match writeToParcel exactly. Sixteen strings and two ints are read in a fixed
	 * sequence; adding a field means adding it at the same spot in both methods.
	 */
	private SearchResultEntity(Parcel in) {
		engine = in.readString();
		singer = in.readString();
		album = in.readString();
		size = in.readString();
		songname = in.readString();
		downloadUrl = in.readString();
		lyricUrl = in.readString();
		downloadUrlTmp = in.readString();
		lyricUrlTmp = in.readString();
		maxpagecount = in.readInt();
		maxresultcound = in.readInt();
		status = in.readString();
		songid_xiami = in.readString();
		lyricUrl_xiami = in.readString();
		albumPic_xiami = in.readString();
		lyricURL = in.readString();
		albumPicURL = in.readString();
		rate = in.readString();
	}

	public void setEngine(String engine) {
		this.engine = engine;
	}

	public String getEngine() {
		return this.engine;
	}

	public int describeContents() {
		return 0;
	}

	public void setMaxpageCount(int maxpagecount) {
		this.maxpagecount = maxpagecount;
	}

	public int getMaxpageCount() {
		return this.maxpagecount;
	}

	public void setMaxResultCcound(int maxresultcound) {
		this.maxresultcound = maxresultcound;
	}

	public int getMaxResultCound() {
		return this.maxresultcound;
	}

	/**
	 * The two ints sit between lyricUrlTmp and status; moving them here without also changing the
	 * reader would make it read string data as ints and shift every later field.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(engine);
		dest.writeString(singer);
		dest.writeString(album);
		dest.writeString(size);
		dest.writeString(songname);
		dest.writeString(downloadUrl);
		dest.writeString(lyricUrl);
		dest.writeString(downloadUrlTmp);
		dest.writeString(lyricUrlTmp);
		dest.writeInt(maxpagecount);
		dest.writeInt(maxresultcound);
		dest.writeString(status);
		dest.writeString(songid_xiami);
		dest.writeString(lyricUrl_xiami);
		dest.writeString(albumPic_xiami);
		dest.writeString(lyricURL);
		dest.writeString(albumPicURL);
		dest.writeString(rate);

	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLyricURL() {
		return lyricURL;
	}

	public void setLyricURL(String lyricURL) {
		this.lyricURL = lyricURL;
	}

	public String getAlbumPicURL() {
		return albumPicURL;
	}

	public void setAlbumPicURL(String albumPicURL) {
		this.albumPicURL = albumPicURL;
	}
	/**
	 * The platform looks this static field up by name to rebuild instances; newArray returns an
	 * array filled with nulls.
	 */
	public static final Parcelable.Creator<SearchResultEntity>	CREATOR	= new Parcelable.Creator<SearchResultEntity>() {

																			public SearchResultEntity createFromParcel(Parcel in) {
																				return new SearchResultEntity(in);
																			}

																			public SearchResultEntity[] newArray(int size) {
																				return new SearchResultEntity[size];
																			}
																		};
}
