package com.renrovio.utility.dingtalk;

/**
 * One link of a feed card; fastjson writes it as {"title":..., "messageURL":..., "picURL":...}.
 */
public class DingTalkFeedCard {
	private String title;
	private String messageURL;
	private String picURL;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessageURL() {
		return messageURL;
	}

	public void setMessageURL(String messageURL) {
		this.messageURL = messageURL;
	}

	public String getPicURL() {
		return picURL;
	}

	public void setPicURL(String picURL) {
		this.picURL = picURL;
	}
}
