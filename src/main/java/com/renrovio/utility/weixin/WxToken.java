/*
 * Supplies a WeChat access token for each app id through a three-level lookup: an in-memory map of
 * WxTokenConfig, then the ds_weixin_token table, then a signed GET to a token service under the
 * configured base URL. init must be called on the instance from getInstance before any lookup,
 * because GetToken, updatetoken and apiWxToken use its provider and log. Senders call updatetoken
 * with an empty token to drop a token that the WeChat API rejected.
 */
package com.renrovio.utility.weixin;

import com.alibaba.fastjson.JSONObject;
import com.renrovio.utility.DateUtility;
import com.renrovio.utility.LogUtility;
import com.renrovio.utility.NetUtility;
import com.renrovio.utility.SignUtility;
import com.renrovio.utility.SortUtility;
import com.renrovio.utility.StringUtility;
import com.renrovio.utility.config.WxTokenConfig;
import com.renrovio.utility.data.IDBProvider;
import com.renrovio.utility.encrypt.MD5;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WxToken {
	private IDBProvider provider;
	private String apibaseurl;
	private LogUtility log = null;
	private String errorMessage = "";
	private static WxToken instance = null;

	/**
	 * Creates the shared instance lazily on the first call; the sender classes' HTTP callbacks
	 * reach the same instance and map through this method.
	 */
	public static WxToken getInstance() {
		if (instance == null) {
			instance = new WxToken();
		}
		return instance;
	}

	// Read and written by every sending thread and HTTP callback, so access is synchronized.
	public Map<String, Object> map = Collections.synchronizedMap(new HashMap<String, Object>());

	/**
	 * Always replaces the cached entry. Only a null or empty token, which is the reset path used
	 * by the senders, also writes the expiry to the database row.
	 */
	public void updatetoken(String wxappid, String token, String expiretime) {
		this.updatamap(wxappid, token, expiretime);
		if (StringUtility.IsNullorEmpty(token)) {
			String sql = "update ds_weixin_token set expiretime='" + expiretime + "' where wxappid='" + wxappid + "'";
			provider.execute(sql);
		}
	}

	public void init(IDBProvider provider, String mapibaseurl, LogUtility mlog) {
		this.provider = provider;
		this.log = mlog;
		this.apibaseurl = mapibaseurl;
	}

	/**
	 * Returns a cached token only if the token and the expiry are both set and the expiry is later
	 * than now. Otherwise, or when there is no entry, it asks apiWxToken.
	 */
	public String GetToken(String wxappid) {
		if (this.map != null && this.map.size() > 0 && this.map.containsKey(wxappid)) {
			WxTokenConfig config = (WxTokenConfig) this.map.get(wxappid);
			if (config.getToken() != null && config.getExpiretime() != null
					&& DateUtility.GetDateFromString(config.getExpiretime()).getTime() > new Date().getTime()) {
				return config.getToken();
			} else {
				return this.apiWxToken(wxappid);
			}
		}else {
			return this.apiWxToken(wxappid);
		}
	}

	private String apiWxToken(String wxappid) {
		String token = "";
		String sql = "select token,expiretime,wxappid from ds_weixin_token where wxappid='" + wxappid + "'";
		Map<String, Object> tokenresult = provider.queryoneresult(sql);
		this.log.log(this, "wxtoken日志", "查询数据库token的sql：" + sql);
		// A database row is used only while its expiretime is in the future, and it is copied into
		// the map so the next call is served from memory.
		if (tokenresult != null && tokenresult.size() > 0 && new Date().getTime() < DateUtility
				.GetDateFromString(tokenresult.get("expiretime").toString()).getTime()) {
			token = tokenresult.get("token").toString();
			String expiretime = tokenresult.get("expiretime").toString();
			updatamap(wxappid, token, expiretime);
			this.log.log(this, "wxtoken日志", "获取数据库token=" + token + ",过期时间="
					+ DateUtility.GetDateFromString(expiretime));
		} else {
			// The remote fetch runs under the instance lock, so concurrent fetches for any app ids
			// run one at a time.
			synchronized (this) {
				try {
					sql = "select wwyappid,wwysecret from ds_config_wwy order by id asc limit 1";
					Map<String, Object> sitemap = provider.queryoneresult(sql);
					String baseapiurl = this.apibaseurl + "/weixin/api/token/getwxtoken";
					String wwyappid = sitemap.get("wwyappid").toString();
					String wwysecret = sitemap.get("wwysecret").toString();
					this.log.log(this, "wxtoken日志", "wwyappid=" + wwyappid + ",baseapiurl="
							+ baseapiurl);

					String timestamp = String.valueOf(new Date().getTime());
					Map<String, String> map = new HashMap<String, String>();
					map.put("wxappid", wxappid);
					map.put("timestamp", timestamp);
					// Parameters are sorted by key, so timestamp comes before wxappid. The sign is
					// md5_32_lower of the SignUtility.GetSignStr output followed by the secret.
					Map<String, String> resultMap = SortUtility.sortMapByKey(map);
					String sign = MD5.md5_32_lower(SignUtility.GetSignStr(resultMap) + wwysecret);

					String data = "wwyappid=" + wwyappid + "&wxappid=" + wxappid + "&timestamp=" + timestamp + "&sign="
							+ sign;
					String requesturl = baseapiurl + "?" + data;
					this.log.log(this, "wxtoken日志", "requesturl=" + requesturl);
					String json = NetUtility.request_get(requesturl);
					String message = "";

					try {
						if (!StringUtility.IsNullorEmpty(json)) {
							JSONObject object = JSONObject.parseObject(json);
							Integer code = object.getInteger("code");
							message = object.getString("message");
							this.log.log(this, "wxtoken日志", "code=" + code + ",message=" + message);
							// Only code 0 yields a token; it is cached with the service's
							// expiretime but not written to ds_weixin_token. A missing code, data
							// or token field throws into the catch below and leaves the result
							// empty.
							if (code == 0) {
								JSONObject objectdata = object.getJSONObject("data");
								token = objectdata.get("token").toString();
								updatamap(wxappid, token, objectdata.getString("expiretime"));
							}
						}
					} catch (RuntimeException e) {
						this.errorMessage = "获取wxtoken接口出错url=" + requesturl + "\n" + message;
					} catch (Exception g) {
						this.errorMessage = "获取wxtoken接口出错url=" + requesturl + "\n" + message;
					}

				} catch (Exception e) {
					this.errorMessage += e.getMessage();
					e.printStackTrace();
				}
			}
		}
		// Empty when neither the database nor the service supplied a token; the details are then
		// kept in errorMessage.
		return token;
	}

	/**
	 * Stores a new WxTokenConfig, overwriting any earlier entry for the app id.
	 */
	private void updatamap(String wxappid, String token, String expiretime) {
		WxTokenConfig config = new WxTokenConfig();
		config.setToken(token);
		config.setExpiretime(expiretime);
		this.map.put(wxappid, config);
	}

}
