/*
 * Builds WeChat template messages, one per recipient, and posts them to the template/send API.
 * sendtemplatemessage and sendtemplatemessagelist hand the batch to a background thread. That
 * thread turns each message into JSON and calls sendtemplatemessagejson, which queues an
 * asynchronous OkHttp request. The callback counts successes on the ds_weixin_template_task row
 * and resets the app's token in WxToken on the listed errcodes.
 */
package com.renrovio.utility.weixin;

import com.alibaba.fastjson.JSON;
import com.renrovio.utility.DateUtility;
import com.renrovio.utility.LogUtility;
import com.renrovio.utility.StringUtility;
import com.renrovio.utility.data.IDBProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TemplateMessage {

	private String useropenid;
	private String templateid;
	private String url="";
	/**
	 * Raw JSON text for the data field, inserted as is, so it must already be a valid JSON value.
	 */
	private String templatedata;
	
	public void inittemplatemessage(String museropenid,String mtemplateid,String murl,String mtemplatedata) {
		this.useropenid = museropenid;
		this.templateid = mtemplateid;
		this.url = murl;
		this.templatedata = mtemplatedata;
	}
	
	public static List<TemplateMessage> inittemplatemessagelist(List<String> openidlist,String mtemplateid,String murl,String mtemplatedata) {
		List<TemplateMessage> list = new ArrayList<TemplateMessage>();
		for (String openid : openidlist) {
			TemplateMessage item = new TemplateMessage();
			item.inittemplatemessage(openid, mtemplateid,murl , mtemplatedata);
			list.add(item);
		}
		return list;
	}
	
	/**
	 * Concatenates the fields without escaping, so openid, template id and url must not contain
	 * quotes or backslashes. Example: openid o1, template t1, empty url and data {} give
	 * {"touser":"o1","template_id":"t1","url":"","miniprogram":{},"data":{}}.
	 */
	public String gettemplatemessagejson() {
		String json = "{\"touser\":\"" + this.useropenid + "\",\"template_id\":\""
				+ this.templateid + "\",\"url\":\"" + this.url
				+ "\",\"miniprogram\":{},\"data\":" + this.templatedata + "}";
		return json;
	}
	
	public static void sendtemplatemessagelist(IDBProvider provider,LogUtility log,List<TemplateMessage> messagelist,String wxappid,String token, String templatetaskid) {
		String errorMessage = "";
		try {
			if (token == null) {
				return;
			}
			if (messagelist != null && messagelist.size() > 0) {
				ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
				cachedThreadPool.execute(new Runnable() {
					public void run() {
						for (TemplateMessage item : messagelist) {
							String json = item.gettemplatemessagejson();
							sendtemplatemessagejson(provider, log, wxappid, token, json, templatetaskid);
						}
					}
				});
				// The task gets sendstatus 2 as soon as the batch is queued, before any request
				// has been sent or answered. Unlike the success counter, an id of "0" is not
				// skipped here.
				if (!StringUtility.IsNullorEmpty(templatetaskid)) {
					String sql = "update ds_weixin_template_task set sendstatus=2 where id=?";
					provider.execute(sql, templatetaskid);
				}
			}
		} catch (Exception e) {
			errorMessage += e.getMessage();
			throw new RuntimeException(errorMessage);
		}
	}
	
	/**
	 * Sends a single message through the batch path; exceptions are rethrown unchecked with only
	 * their message.
	 */
	public static void sendtemplatemessage(IDBProvider provider,LogUtility log,TemplateMessage templatemessage,String wxappid,String token, String templatetaskid) {
		String errorMessage = "";
		try {
			List<TemplateMessage> list = new ArrayList<TemplateMessage>();
			list.add(templatemessage);
			sendtemplatemessagelist(provider, log, list, wxappid, token, templatetaskid);
		}catch (Exception e) {
			errorMessage += e.getMessage();
			throw new RuntimeException(errorMessage);
		}
	}
	
	public static void sendtemplatemessagejson(IDBProvider provider, LogUtility log, String wxappid,
			String tokenStr, String jsonStr, String templatetaskid) {
		OkHttpClient client = new OkHttpClient();
		MediaType mediaType = MediaType.parse("application/json;charset=utf-8");
		RequestBody requestBody = RequestBody.create(mediaType, jsonStr);
		// log is used without a null check here and in the callbacks, so callers must pass one.
		log.log(null, "TemplateMessage日志", "发送模版消息json数据=====" + jsonStr);
		Request request = new Request.Builder()
				.url("https://api.weixin.qq.com/cgi-bin/message/template/send?access_token=" + tokenStr)
				.post(requestBody).build();
		client.newCall(request).enqueue(new Callback() {
			// okHttpClient request invoke method call failed
			public void onFailure(Call call, IOException e) {
				log.log(null, "TemplateMessage日志", "接口调用失败======" + e.getMessage());
			}

			public void onResponse(Call call, Response response) throws IOException {
				String data = response.body().string();
				Map<String, Object> maps = (Map<String, Object>) JSON.parse(data);
				if(maps!=null && maps.size()>0){
					String code = maps.get("errcode").toString();
					log.log(null, "TemplateMessage日志", "666666调用接口code===" + code+",errormsg="+maps.get("errmsg").toString());
					// Only errcode "0" counts as success, and it is counted only for a task id
					// that is neither empty nor "0".
					if(!StringUtility.IsNullorEmpty(code) && code.equals("0")) {
						if(!StringUtility.IsNullorEmpty(templatetaskid) && !templatetaskid.equalsIgnoreCase("0")) {
							String sql = "update ds_weixin_template_task set successusercnt=successusercnt+1 where id=?";
							provider.execute(sql, templatetaskid);
						}
						
					}else {
						// Same token reset as in KefuMessage: the cached token becomes empty, and
						// an expiry from DateUtility.getBeforeTime(10) is written to
						// ds_weixin_token.
						if(code.equalsIgnoreCase("40001") || code.equalsIgnoreCase("40014") || code.equalsIgnoreCase("40030") || code.equalsIgnoreCase("42001") || code.equalsIgnoreCase("42007")) {
							String expiretime=DateUtility.getBeforeTime(10);
							WxToken.getInstance().updatetoken(wxappid, "", expiretime);
						}
					}
				}
				

			}
		});
	}
	
}
