package com.unicom.push.shell.model;

/**
 * A received message as the shell schedules it; CoreReflect fills it from the stored JSON and
 * MessageStorage.displayMessage moves its delay (0 show now, -1 expired).
 */
public class UnicomMessage {

	private int messageId;
	private int sdkVersion;
	private long received;
	private String appkey;
	private String channelId;
	private String pushInfo;
	/** ms after received when the message is due */
	private long delay;

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public void setSdkVersion(int sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public long getReceived() {
		return received;
	}

	public void setReceived(long received) {
		this.received = received;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setPushInfo(String pushInfo) {
		this.pushInfo = pushInfo;
	}

	public long getDelay() {
		return delay;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public void addDelay(long addTime) {
		this.delay += addTime;
	}
}
