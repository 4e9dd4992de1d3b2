/*
 * Holds a chart's title and URL so Android can pass it between components as a Parcelable.
 * writeToParcel writes the title and then the URL, and CREATOR rebuilds the object through the
 * private Parcel constructor, which reads them back in that same order.
 */
package my.talrorex.ushv.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ChartInfo implements Parcelable {
	private String	chartTitle;
	private String	chartURL;

	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitle(String chartTitle) {
		this.chartTitle = chartTitle;
	}

	public String getChartURL() {
		return chartURL;
	}

	public void setChartURL(String chartURL) {
		this.chartURL = chartURL;
	}

	public int describeContents() {
		return 0;
	}

	public ChartInfo() {
		super();
	}

	/**
	 * Reads the fields in the order writeToParcel wrote them; swapping the two reads would swap
	 * the title and the URL.
	 */
	private ChartInfo(Parcel in) {

		chartTitle = in.readString();
		chartURL = in.readString();

	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(chartTitle);
		dest.writeString(chartURL);
	}

	public static final Parcelable.Creator<ChartInfo>	CREATOR	= new Parcelable.Creator<ChartInfo>() {

																	public ChartInfo createFromParcel(Parcel in) {
																		return new ChartInfo(in);
																	}

																	public ChartInfo[] newArray(int size) {
																		return new ChartInfo[size];
																	}
																};

}
