/*
 * Maps a JSON array into XiamiWebResponse objects with Jackson, one public field per property.
 */
package my.talrorex.ushv.search;

import org.codehaus.jackson.map.ObjectMapper;

public class XiamiWebResponse {	
	public String id;
	public String cover;
	public String src;
	public String author;
	public String title;
	
	/**
	 * Prints the stack trace and returns null when parsing fails, such as on malformed JSON.
	 */
	public static XiamiWebResponse[] createInstances(String json) {
		XiamiWebResponse[] instances = null;
		try {
			ObjectMapper codec = new ObjectMapper();
			instances = codec.readValue(json, XiamiWebResponse[].class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return instances;
	}
}
