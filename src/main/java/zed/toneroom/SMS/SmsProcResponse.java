/*
 * Holds the four strings of a processed-SMS reply (response code, action URL, body and title) as a
 * plain bean with a getter and setter for each field and no checks, so any field stays null until
 * it is set.
 */
package zed.toneroom.SMS;

/**
 * The service's reply to a processed SMS.
 */
public class SmsProcResponse {
	private String responseCode;
	private String actionUrl;
	private String body;
	private String title;

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
