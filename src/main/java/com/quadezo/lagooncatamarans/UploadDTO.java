package com.quadezo.lagooncatamarans;

/**
 * One location entry. Gson writes these fields into the upload JSON and the stored queue.
 */
public class UploadDTO {

	private String latitude;
	private String longitude;
	private String locationName;
	private String date;
	private String time;
	private String timeZone;
	private String text;
	private String hash;

	public UploadDTO(String latitude, String longitude, String locationName,
			String date, String time, String timeZone, String text, String hash) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.locationName = locationName;
		this.date = date;
		this.time = time;
		this.timeZone = timeZone;
		this.text = text;
		this.hash = hash;
	}
}
