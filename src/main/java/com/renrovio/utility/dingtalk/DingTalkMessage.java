/*
 * Builds DingTalk robot webhook messages of six kinds and posts them. Each static factory creates
 * a fresh instance and sets only its kind's fields through a private init method. getmessagejson
 * then picks a JSON layout from messagetype and reads just those fields. senddingtalkmessage turns
 * an instance into JSON, logs it, and POSTs it asynchronously to the robot send endpoint with the
 * given access token. It logs either the failure or the response body, and the caller gets no
 * result back.
 */
package com.renrovio.utility.dingtalk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renrovio.utility.LogUtility;
import com.renrovio.utility.StringUtility;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DingTalkMessage {

	/**
	 * Chooses the JSON layout in getmessagejson. The factories store whatever type the caller
	 * passes, so it has to match the factory used, or the layout reads fields that were left null.
	 */
	private DingTalkMessageType messagetype;
	private String content;
	/**
	 * Used only by the TEXT and MARKDOWN layouts. A null or empty list is sent as an empty array.
	 */
	private List<String> atMobiles;
	private boolean isAtAll;
	private String title;
	private String text;
	private String picUrl;
	private String messageUrl;
	private String singleTitle;
	private String singleURL;
	/**
	 * btnOrientation and hideAvatar are strings, so both action-card layouts write them as quoted
	 * JSON strings.
	 */
	private String btnOrientation;
	private String hideAvatar;
	/**
	 * Read only by OWNACTIONCARD, and links only by FEEDCARD; each element is turned into whatever
	 * JSON object fastjson produces for it.
	 */
	private List<DingTalkActionCardBtn> btns;
	private List<DingTalkFeedCard> links;

	/**
	 * ALLACTIONCARD builds an action card with one button from singleTitle and singleURL, while
	 * OWNACTIONCARD uses the btns list. Both send msgtype "actionCard".
	 */
	public static enum DingTalkMessageType {

		TEXT, LINK, MARKDOWN, ALLACTIONCARD, OWNACTIONCARD, FEEDCARD
	}

	/**
	 * Every factory calls its init method on a new instance, so fields belonging to other kinds
	 * stay null or false.
	 */
	private void inittextdingtalkmessage(DingTalkMessageType messagetype, String content, List<String> atMobiles,
			boolean isAtAll) {
		this.messagetype = messagetype;
		this.content = content;
		this.atMobiles = atMobiles;
		this.isAtAll = isAtAll;
	}
	private void initlinkdingtalkmessage(DingTalkMessageType messagetype, String text, String title, String picUrl,
			String messageUrl) {
		this.messagetype = messagetype;
		this.text = text;
		this.title = title;
		this.picUrl = picUrl;
		this.messageUrl = messageUrl;
	}
	private void initmarkdowndingtalkmessage(DingTalkMessageType messagetype, String title, String text,
			List<String> atMobiles, boolean isAtAll) {
		this.messagetype = messagetype;
		this.title = title;
		this.text = text;
		this.atMobiles = atMobiles;
		this.isAtAll = isAtAll;
	}
	private void initallactioncarddingtalkmessage(DingTalkMessageType messagetype, String title, String text,
			String hideAvatar, String btnOrientation, String singleTitle, String singleURL) {
		this.messagetype = messagetype;
		this.title = title;
		this.text = text;
		this.hideAvatar = hideAvatar;
		this.btnOrientation = btnOrientation;
		this.singleTitle = singleTitle;
		this.singleURL = singleURL;
	}
	private void initownactioncarddingtalkmessage(DingTalkMessageType messagetype, String title, String text,
			String hideAvatar, String btnOrientation, List<DingTalkActionCardBtn> btns) {
		this.messagetype = messagetype;
		this.title = title;
		this.text = text;
		this.hideAvatar = hideAvatar;
		this.btnOrientation = btnOrientation;
		this.btns = btns;
	}
	private void initfeedcarddingtalkmessage(DingTalkMessageType messagetype, List<DingTalkFeedCard> links) {
		this.messagetype = messagetype;
		this.links = links;
	}

	/**
	 * Lists are stored by reference, so changes made to them before sending appear in the
	 * generated JSON.
	 */
	public static DingTalkMessage gettextdingtalkmessage(DingTalkMessageType messagetype, String content,
			List<String> atMobiles, boolean isAtAll) {
		DingTalkMessage item = new DingTalkMessage();
		item.inittextdingtalkmessage(messagetype, content, atMobiles, isAtAll);
		return item;
	}
	public static DingTalkMessage getlinkdingtalkmessage(DingTalkMessageType messagetype, String text, String title,
			String picUrl, String messageUrl) {
		DingTalkMessage item = new DingTalkMessage();
		item.initlinkdingtalkmessage(messagetype, text, title, picUrl, messageUrl);
		return item;
	}
	public static DingTalkMessage getmarkdowndingtalkmessage(DingTalkMessageType messagetype, String title, String text,
			List<String> atMobiles, boolean isAtAll) {
		DingTalkMessage item = new DingTalkMessage();
		item.initmarkdowndingtalkmessage(messagetype, title, text, atMobiles, isAtAll);
		return item;
	}
	public static DingTalkMessage getallactioncarddingtalkmessage(DingTalkMessageType messagetype, String title, String text,
			String hideAvatar, String btnOrientation, String singleTitle, String singleURL) {
		DingTalkMessage item = new DingTalkMessage();
		item.initallactioncarddingtalkmessage(messagetype, title, text, hideAvatar, btnOrientation, singleTitle, singleURL);
		return item;
	}
	public static DingTalkMessage getownactioncarddingtalkmessage(DingTalkMessageType messagetype, String title, String text,
			String hideAvatar, String btnOrientation, List<DingTalkActionCardBtn> btns) {
		DingTalkMessage item = new DingTalkMessage();
		item.initownactioncarddingtalkmessage(messagetype, title, text, hideAvatar, btnOrientation, btns);
		return item;
	}
	public static DingTalkMessage getfeedcarddingtalkmessage(DingTalkMessageType messagetype, List<DingTalkFeedCard> links) {
		DingTalkMessage item = new DingTalkMessage();
		item.initfeedcarddingtalkmessage(messagetype, links);
		return item;
	}

	/**
	 * messagetype must not be null: switching on a null enum throws NullPointerException. Field
	 * values are written as escaped JSON strings, so quotes and line breaks stay inside them.
	 */
	private String getmessagejson() {
		String json = "";
		// The empty-array default keeps the "at" block valid JSON when atMobiles is null or empty,
		// giving "atMobiles": [].
		String atmobilesjson = "[]";
		switch (this.messagetype) {
			case TEXT:
				if (atMobiles != null && atMobiles.size() > 0) {
					atmobilesjson = JSONObject.toJSON(atMobiles).toString();
				}
				// isAtAll is written unquoted, as the JSON literal true or false.
				json = "{\"msgtype\": \"text\",\"text\": {\"content\": " + JSON.toJSONString(content) + "},\"at\": {\"atMobiles\": "
						+ atmobilesjson + ",\"isAtAll\": " + String.valueOf(isAtAll) + "}}";
				break;
			case LINK:
				json = "{\"msgtype\": \"link\",\"link\": {\"text\": " + JSON.toJSONString(text) + ",\"title\": " + JSON.toJSONString(title)
						+ ",\"picUrl\": " + JSON.toJSONString(picUrl) + ",\"messageUrl\": " + JSON.toJSONString(messageUrl) + "}}";
				break;
			case MARKDOWN:
				if (atMobiles != null && atMobiles.size() > 0) {
					atmobilesjson = JSONObject.toJSON(atMobiles).toString();
				}
				json = "{\"msgtype\": \"markdown\",\"markdown\": {\"title\": " + JSON.toJSONString(title) + ",\"text\": " + JSON.toJSONString(text)
						+ "},\"at\": {\"atMobiles\": " + atmobilesjson + ",\"isAtAll\": " + isAtAll + "}}";
				break;
			case ALLACTIONCARD:
				json = "{\"actionCard\": {\"title\": " + JSON.toJSONString(title) + ",\"text\": " + JSON.toJSONString(text) + ",\"hideAvatar\": "
						+ JSON.toJSONString(hideAvatar) + ",\"btnOrientation\": " + JSON.toJSONString(btnOrientation) + ",\"singleTitle\": "
						+ JSON.toJSONString(singleTitle) + ",\"singleURL\": " + JSON.toJSONString(singleURL) + "},\"msgtype\": \"actionCard\"}";
				break;
			case OWNACTIONCARD:
				String btnsjson = "";
				if (btns != null && btns.size() > 0) {
					btnsjson = JSONObject.toJSON(btns).toString();
				}
				json = "{\"actionCard\": {\"title\": " + JSON.toJSONString(title) + ",\"text\": " + JSON.toJSONString(text) + ",\"hideAvatar\": "
						+ JSON.toJSONString(hideAvatar) + ",\"btnOrientation\": " + JSON.toJSONString(btnOrientation) + ",\"btns\": " + btnsjson
						+ "},\"msgtype\": \"actionCard\"}";
				break;
			case FEEDCARD:
				String linksjson = "";
				if (links != null && links.size() > 0) {
					linksjson = JSONObject.toJSON(links).toString();
				}
				json = "{\"feedCard\": {\"links\": " + linksjson + "},\"msgtype\": \"feedCard\"}";
				break;
		}
		return json;
	}

	public static void senddingtalkmessage(final LogUtility log, String token, DingTalkMessage item) {
		// The JSON is built on the calling thread, so a null messagetype throws here to the caller
		// rather than inside the callback.
		final String json = item.getmessagejson();
		log.log(null, "DingTalkMessage日志", "请求接口=====" + "====json===="+json);
		OkHttpClient client = new OkHttpClient();
		MediaType mediaType = MediaType.Companion.parse("application/json;charset=utf-8");
		// The string is encoded with the charset named in the media type, here UTF-8.
		RequestBody requestBody = RequestBody.Companion.create(json, mediaType);
		Request request = new Request.Builder().url("https://oapi.dingtalk.com/robot/send?access_token=" + token)
				.post(requestBody).build();
		// enqueue returns at once and the callbacks run later on OkHttp's own thread, so this
		// method finishes before any outcome is known.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				log.log(null, "DingTalkMessage日志", "接口请求失败");
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// the response body can only be read once
				String body = response.body().string();
				Map maps=(Map) JSON.parse(body);
				log.log(null, "DingTalkMessage日志", "接口返回结果======"+body);
				if(maps!=null && maps.size()>0) {
					// errcode is compared as text, so a numeric 0 parsed from the body becomes "0"
					// via toString and matches.
					String code=maps.get("errcode").toString(); 
					maps.get("errmsg").toString();
					if(!StringUtility.IsNullorEmpty(code) && code.equals("0")) {
						
					}
				}
			}
		});

	}


}
