/*
 * Notifies subscribers of a system event found by its code. It loads the event row and sends a
 * DingTalk robot text message when the row's flag is 1 and a token is set. It then mails the
 * event's subscribers with the event description as subject. Each step writes to the given log,
 * and a missing event is only logged.
 */
package com.renrovio.utility;

import com.renrovio.utility.config.MailConfig;
import com.renrovio.utility.data.IDBProvider;
import com.renrovio.utility.dingtalk.DingTalkMessage;

import java.util.Map;

public class NotifyUtility {
	public static void SendGroupNotify(IDBProvider provider,MailConfig config,String eventcode,String content,LogUtility log) {
		// 获取消息配置，转义单引号防止SQL注入
		String sql = "select id,eventdescription,opendingtalkrobot,dingtalkrobottoken from ds_config_systemevent where eventcode='"+String.valueOf(eventcode).replace("'", "''")+"'";
		log.log(null,"NotifyUtility日志","查询消息类型sql====="+sql);
		Map<String, Object> map = provider.queryoneresult(sql);	
		if(map!=null&&map.size()>0){
			map.get("id").toString();
			String opendingtalkrobot = map.get("opendingtalkrobot").toString();
			String dingtalkrobottoken = map.get("dingtalkrobottoken").toString();
			String eventdescription = map.get("eventdescription").toString();
			log.log(null,"NotifyUtility日志","发送机器人消息eventcode====="+eventcode+"=====content======"+content);
			if(opendingtalkrobot.equalsIgnoreCase("1")&&!StringUtility.IsNullorEmpty(dingtalkrobottoken)){
				// The mail also receives this converted content, since the variable is reused.
				content=content.replace("<br><br>", "\n");
				DingTalkMessage message = DingTalkMessage.gettextdingtalkmessage(DingTalkMessage.DingTalkMessageType.TEXT, content,null,false);
				DingTalkMessage.senddingtalkmessage(log,dingtalkrobottoken, message);
			}
			MailUtility mailutility = new MailUtility();
			// Passing the code makes MailUtility look up the event id again.
			mailutility.SendGroupsMail(provider,config, eventdescription, content,eventcode);
		}else{
			log.log(null,"NotifyUtility日志","获取发送消息类型为空");
		}
	}
}
