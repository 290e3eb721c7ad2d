package com.renrovio.utility.dingtalk;

/**
 * One button of an action card; fastjson writes it as {"title":..., "actionURL":...}.
 */
public class DingTalkActionCardBtn {
	private String title;
	private String actionURL;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getActionURL() {
		return actionURL;
	}

	public void setActionURL(String actionURL) {
		this.actionURL = actionURL;
	}
}
