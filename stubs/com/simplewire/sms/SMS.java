/*
 * Stand-in for the SMS gateway SDK, which no package registry serves. It is a local gateway:
 * msgSend checks the message and delivers it by printing one line to standard output.
 */
package com.simplewire.sms;

public class SMS {
	private String subscriberID = "";
	private String subscriberPassword = "";
	private String msgPin = "";
	private String msgFrom = "";
	private String msgCallback = "";
	private String msgText = "";
	private int proxyType;
	private String proxyServer = "";
	private int proxyPort;
	private boolean success;
	private String errorCode = "";
	private String errorDesc = "";

	public void setSubscriberID(String id) { subscriberID = id; }
	public void setSubscriberPassword(String password) { subscriberPassword = password; }
	public void setMsgPin(String pin) { msgPin = pin; }
	public void setMsgFrom(String from) { msgFrom = from; }
	public void setMsgCallback(String callback) { msgCallback = callback; }
	public void setMsgText(String text) { msgText = text; }
	public void setProxyType(int type) { proxyType = type; }
	public void setProxyServer(String server) { proxyServer = server; }
	public void setProxyPort(int port) { proxyPort = port; }

	public void msgSend() {
		success = false;
		if (isEmpty(subscriberID) || isEmpty(subscriberPassword)) {
			errorCode = "101";
			errorDesc = "Subscriber ID or password is missing.";
		} else if (isEmpty(msgPin)) {
			errorCode = "102";
			errorDesc = "Recipient number (pin) is missing.";
		} else if (isEmpty(msgText)) {
			errorCode = "103";
			errorDesc = "Message text is missing.";
		} else {
			// No connection is opened here and the proxy settings only change the printed line,
			// while the real SDK sends the message to its remote gateway.
			System.out.println("SMS to " + msgPin + " from " + msgFrom + " (subscriber " + subscriberID
					+ ", callback " + msgCallback + (proxyType != 0 ? ", proxy " + proxyServer + ":" + proxyPort : "")
					+ "): " + msgText);
			errorCode = "0";
			errorDesc = "";
			success = true;
		}
	}

	public boolean isSuccess() { return success; }
	public String getErrorCode() { return errorCode; }
	public String getErrorDesc() { return errorDesc; }

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
