/*
 * Builds customer-service messages of text, image or news type, one per recipient openid, turns
 * each into the JSON body of the WeChat custom/send API and posts it. Callers fill instances
 * through the init methods or the list factories, then pass them to sendkefumessage or
 * sendkefumessagelist, which hand the whole batch to a new background thread. That thread
 * serializes each message and calls sendkefumessagejson, which queues an asynchronous OkHttp
 * request and returns at once. Results are handled only in the HTTP callbacks: success updates
 * counters through the IDBProvider, and the listed token errors reset the app's token in the
 * WxToken singleton.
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

public class KefuMessage {

	/**
	 * Recipient openid, written as the touser field whatever the message type.
	 */
	private String useropenid;
	/**
	 * Chooses the JSON shape in getmessagejson; it stays null until an init method runs.
	 */
	private KefuMessageType messagetype;
	private String content;
	private String mediaid;
	private String newstitle;
	private String newsdescription;
	private String newsurl;
	private String newspicurl;
	
	public static enum KefuMessageType{
		NEWS,
		TEXT,
		IMAGE
	}
	
	/**
	 * Sets only the recipient, text and type. The type argument, not the choice of init method,
	 * decides which branch getmessagejson takes, so content is sent only when the type is TEXT.
	 */
	public void inittextkefumessage(KefuMessageType messagetype, String museropenid,String mcontent){
		this.useropenid = museropenid;
		this.content = mcontent;
		this.messagetype = messagetype;
	};
	
	/**
	 * Creates one message per openid with the same content, in the list's order; duplicate openids
	 * give duplicate messages and an empty list gives an empty result.
	 */
	public static List<KefuMessage> gettextkefumessagelist(KefuMessageType messagetype, List<String> openidlist,String content) {
		List<KefuMessage> list = new ArrayList<KefuMessage>();
		for (String openid : openidlist) {
			KefuMessage item = new KefuMessage();
			item.inittextkefumessage(messagetype, openid, content);
			list.add(item);
		}
		return list;
	}

	/**
	 * Image counterpart of inittextkefumessage; mediaid is sent as media_id only when the type is
	 * IMAGE.
	 */
	public void initimagekefumessage(KefuMessageType messagetype, String museropenid,String mmediaid){
		this.useropenid = museropenid;
		this.mediaid = mmediaid;
		this.messagetype = messagetype;
	};
	
	public static List<KefuMessage> getimagekefumessagelist(KefuMessageType messagetype, List<String> openidlist,String mediaid) {
		List<KefuMessage> list = new ArrayList<KefuMessage>();
		for (String openid : openidlist) {
			KefuMessage item = new KefuMessage();
			item.initimagekefumessage(messagetype, openid, mediaid);
			list.add(item);
		}
		return list;
	}
	
	/**
	 * Fills the single article of a news message; all four strings go into one articles entry when
	 * the type is NEWS.
	 */
	public void initnewskefumessage(KefuMessageType messagetype, String museropenid,String mtitle,String mdescription,String murl,String mpicurl){
		this.useropenid = museropenid;
		this.newstitle = mtitle;
		this.newsdescription = mdescription;
		this.newsurl = murl;
		this.newspicurl = mpicurl;
		this.messagetype = messagetype;
	};
	
	/**
	 * Same per-openid expansion as gettextkefumessagelist, with one article shared by every
	 * recipient.
	 */
	public static List<KefuMessage> getnewskefumessagelist(KefuMessageType messagetype, List<String> openidlist,String mtitle,String mdescription,String murl,String mpicurl) {
		List<KefuMessage> list = new ArrayList<KefuMessage>();
		for (String openid : openidlist) {
			KefuMessage item = new KefuMessage();
			item.initnewskefumessage(messagetype, openid, mtitle, mdescription, murl, mpicurl);
			list.add(item);
		}
		return list;
	}
	
	/**
	 * Builds the request body by concatenating fixed JSON text around JSON.toJSONString of each
	 * value. The type must be set first, because switching on a null enum throws
	 * NullPointerException. Example: TEXT with openid o1 and content hi gives
	 * {"touser":"o1","msgtype":"text","text":{"content":"hi"}}.
	 */
	private String getmessagejson() {
		String json = "";
		switch (messagetype) {
		case NEWS:
			// Each value is written as an escaped JSON string, so quotes and line breaks stay inside it.
			json = "{\"touser\":" + JSON.toJSONString(this.useropenid) + ",\"msgtype\":\"news\",\"news\":{\"articles\": [{\"title\":"
					+ JSON.toJSONString(this.newstitle) + ",\"description\":" + JSON.toJSONString(this.newsdescription) + ",\"url\":" + JSON.toJSONString(this.newsurl)
					+ ",\"picurl\":" + JSON.toJSONString(this.newspicurl) + "}]}}";
			break;
		case TEXT:
			json = "{\"touser\":" + JSON.toJSONString(this.useropenid) + ",\"msgtype\":\"text\",\"text\":{\"content\":" + JSON.toJSONString(this.content)
					+ "}}";
			break;
		case IMAGE:
			json = "{\"touser\":" + JSON.toJSONString(this.useropenid) + ",\"msgtype\":\"image\",\"image\":{\"media_id\":" + JSON.toJSONString(this.mediaid)
					+ " }}";
			break;
		default:
			break;
		}
		return json;
	}
	
	/**
	 * Wraps one message in a list so that single and batch sends share the same background path.
	 */
	public static void sendkefumessage(IDBProvider provider, String classname, LogUtility log, String wxappid,
			String token, KefuMessage messageitem, String messagetaskid) {
		List<KefuMessage> list = new ArrayList<KefuMessage>();
		list.add(messageitem);
		
		sendkefumessagelist(provider, classname, log, wxappid, token, list, messagetaskid);
	}
	
	/**
	 * Returns before any request is made, because the batch runs on a newly created cached thread
	 * pool. Callers therefore get no per-message outcome, and exceptions thrown while sending are
	 * not seen here. A null token returns without sending, and a null or empty list does nothing.
	 */
	public static void sendkefumessagelist(IDBProvider provider, String classname, LogUtility log, String wxappid,
			String token, List<KefuMessage> messagelist, String messagetaskid) {
		String errorMessage = "";
		try {
			if(token==null) {
				return;
			}
			if (messagelist != null && messagelist.size() > 0) {
				try {
					ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
					cachedThreadPool.execute(new Runnable() {
						public void run() {
						// Messages are sent one after another from a single thread. Each call only
						// enqueues an HTTP request, so responses may arrive in any order.
						for (KefuMessage item : messagelist) {
							try {
								String json = item.getmessagejson();
								sendkefumessagejson(provider, classname, wxappid, token, json, messagetaskid,log);
							} catch (Exception e3) {
								e3.printStackTrace();
							}
						}
						}
					});
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Any exception that reaches this point is rethrown unchecked, carrying only its
			// message.
			errorMessage += e.getMessage();
			throw new RuntimeException(errorMessage);
		}
	}
	
	/**
	 * Same request and response handling as the seven-argument overload. On errcode 0 it also adds
	 * a ds_log_reply_user row for the given userid, replytype and openid, and adds one to that
	 * user's usedquota.
	 */
	public static void sendkefumessagejson(IDBProvider provider, String classname, String wxappid,String token,String json,String messagetaskid,LogUtility log,String userid,String replytype,String openid) {
		OkHttpClient client = new OkHttpClient();
		MediaType mediaType = MediaType.Companion.parse("application/json;charset=utf-8");
		RequestBody requestBody = RequestBody.Companion.create(json, mediaType);
		Request request = new Request.Builder()
				.url("https://api.weixin.qq.com/cgi-bin/message/custom/send?access_token=" + token)
				.post(requestBody)
				.build();
		// enqueue returns immediately and the callback runs on an OkHttp thread, so the database
		// writes happen after this method has returned.
		client.newCall(request).enqueue(new Callback() {
			@Override
			     public void onFailure( Call call, IOException e) {
				if(log!=null) {
					log.log(null, "KefuMessage日志",
							classname + "：调用接口失败====" + e.getMessage()+"===messagetaskid==="+messagetaskid);
				}
			}
			
			@Override
	         public void onResponse( Call call, Response response) throws IOException { 
            	  String data = response.body().string();
            	  // The reply is parsed with fastjson and read as a map of its top-level fields,
            	  // here errcode and errmsg.
            	  Map<String, Object> maps = (Map<String, Object>) JSON.parse(data);
            	  if(maps!=null && maps.size()>0) {
            		  String code = maps.get("errcode").toString();
            		  if(!StringUtility.IsNullorEmpty(code)) {
            			  if(log!=null) {
            				  log.log(this, "KefuMessage日志", classname + "：调用接口返回值code===" + code+",errormsg="+maps.get("errmsg").toString()+"===任务messagetaskid==="+messagetaskid);
            			  }
            			  if (code.equalsIgnoreCase("0")) {
            				  // A task id that is empty or "0" means there is no task row to count
            				  // against; otherwise successusercnt grows by one for each accepted
            				  // recipient.
            				  if(!StringUtility.IsNullorEmpty(messagetaskid) && !messagetaskid.equalsIgnoreCase("0")) {
            					  String sql = "update ds_weixin_kefumessage_task set successusercnt=successusercnt+1 where id=?";
                    			  provider.execute(sql, messagetaskid);
            				  }
            				  String sql = "insert into ds_log_reply_user (userid,replytype,wxappid,openid) values (?,?,?,?)";
                			  provider.execute(sql, userid, replytype, wxappid, openid);
                			  provider.execute("update ds_user_quota set usedquota=usedquota+1 where userid=?", userid);
            			  }else if(code.equalsIgnoreCase("40001") || code.equalsIgnoreCase("40014") || code.equalsIgnoreCase("40030") || code.equalsIgnoreCase("42001") || code.equalsIgnoreCase("42007")) {
            				  String expiretime=DateUtility.getBeforeTime(10);
            				  WxToken.getInstance().updatetoken(wxappid, "", expiretime);
            			  }
            		  }else {
            			  log.log(this, "KefuMessage日志", classname + "：调用接口返回值code为空maps====" + maps);
            		  }
            	  }else {
            		  if(log!=null) {
        				  log.log(this, "KefuMessage日志", classname + "：调用接口返回值===" + maps);
        			  }
            	  }
	         }
		});

	}
	
	/**
	 * Posts one prebuilt JSON body to the custom/send endpoint, with the token as the access_token
	 * query parameter, and counts successes against the task row only.
	 */
	public static void sendkefumessagejson(IDBProvider provider, String classname, String wxappid,String token,String json,String messagetaskid,LogUtility log) {
		OkHttpClient client = new OkHttpClient();
		MediaType mediaType = MediaType.Companion.parse("application/json;charset=utf-8");
		RequestBody requestBody = RequestBody.Companion.create(json, mediaType);
		Request request = new Request.Builder()
				.url("https://api.weixin.qq.com/cgi-bin/message/custom/send?access_token=" + token)
				.post(requestBody)
				.build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			     public void onFailure( Call call, IOException e) {
				if(log!=null) {
					log.log(null, "KefuMessage日志",
							classname + "：调用接口失败====" + e.getMessage()+"===messagetaskid==="+messagetaskid);
				}
			}
			
			@Override
	         public void onResponse( Call call, Response response) throws IOException { 
            	  String data = response.body().string();
            	  Map<String, Object> maps = (Map<String, Object>) JSON.parse(data);
            	  // A null or empty parse result is only logged, and only when a log is present.
            	  if(maps!=null && maps.size()>0) {
            		  String code = maps.get("errcode").toString();
            		  if(!StringUtility.IsNullorEmpty(code)) {
            			  if(log!=null) {
            				  log.log(this, "KefuMessage日志", classname + "：调用接口返回值code===" + code+",errormsg="+maps.get("errmsg").toString()+"===任务messagetaskid==="+messagetaskid);
            			  }
            			  if (code.equalsIgnoreCase("0")) {
            				  if(!StringUtility.IsNullorEmpty(messagetaskid) && !messagetaskid.equalsIgnoreCase("0")) {
            					  String sql = "update ds_weixin_kefumessage_task set successusercnt=successusercnt+1 where id=?";
                    			  provider.execute(sql, messagetaskid);
            				  }
            			  }else if(code.equalsIgnoreCase("40001") || code.equalsIgnoreCase("40014") || code.equalsIgnoreCase("40030") || code.equalsIgnoreCase("42001") || code.equalsIgnoreCase("42007")) {
            				  String expiretime=DateUtility.getBeforeTime(10);
            				  WxToken.getInstance().updatetoken(wxappid, "", expiretime);
            			  }
            		  }else {
            			  log.log(this, "KefuMessage日志", classname + "：调用接口返回值code为空maps====" + maps);
            		  }
            	  }else {
            		  if(log!=null) {
        				  log.log(this, "KefuMessage日志", classname + "：调用接口返回值===" + maps);
        			  }
            	  }
	         }
		});

	}
	
}
