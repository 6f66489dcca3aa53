/*
 * Plain holder for one push message's text fields: each setter stores its argument unchanged and
 * each getter returns it, so nothing is parsed or checked here.
 */
package com.zenvator.push;

/**
 * One received push message, filled from the payload keys subject, multiple_subject, message,
 * uri, sound and image.
 */
public class PushMessage {

	/**
	 * No initial value, so any payload key that was never set reads back as null rather than an
	 * empty string.
	 */
	private String subject;

	private String multipleSubject;

	private String message;

	private String URI;

	private String soundURL;

	private String imageURL;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMultipleSubject() {
		return multipleSubject;
	}

	public void setMultipleSubject(String multipleSubject) {
		this.multipleSubject = multipleSubject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getURI() {
		return URI;
	}

	public void setURI(String uRI) {
		URI = uRI;
	}

	public void setSoundURL(String soundURL) {
		this.soundURL = soundURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
}
