/*
 * Sends HTML mail through an authenticated SMTP server over an SSL socket, with optional file
 * attachments and an optional copy to the sender. Each send builds a new session and transport
 * from a config: the argument when one is given, otherwise the static default that init stores.
 * The SendMail overloads wrap the private Transport method and turn any exception into false.
 * SendGroupsMail reads subscriber addresses for a system event from the database through
 * IDBProvider and mails each one; the event-code form first resolves the code to the event id.
 */
package com.renrovio.utility;

import com.renrovio.utility.config.MailConfig;
import com.renrovio.utility.data.IDBProvider;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailUtility {
	/**
	 * Default config shared by all instances and the static methods; it is null until init is
	 * called.
	 */
	private static MailConfig mailconfig;
	private static MailUtility single = null;
	public static MailUtility getInstance() {
		if (single == null)
			single = new MailUtility();
		return single;
	}
	public void init(MailConfig config){
		mailconfig = config;
	}
	
	private static Properties GetProperties(MailConfig mailConf) {
		if(mailConf==null)return null;
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", mailConf.getSmtpserver());
		props.setProperty("mail.smtp.auth", "true");
		props.setProperty("mail.smtp.port", mailConf.getSmtpport());
		// The SSL socket factory uses the same port as SMTP, and fallback false stops a retry over
		// a plain connection when SSL fails.
		props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		props.setProperty("mail.smtp.socketFactory.fallback", "false");
		props.setProperty("mail.smtp.socketFactory.port", mailConf.getSmtpport());
		return props;
	}
	
	// 发送邮件
	public boolean SendMail(String receiveemail, String title, String content) {
		// A null config makes Transport use the static default; true means only that no exception
		// was thrown.
		boolean issend = false;
		try {
			Transport(null, receiveemail, title, content, null);
			issend = true;
		} catch (Exception e) {
			issend = false;
		}
		return issend;
	}
	
	public boolean SendMail(MailConfig config, String receiveemail, String title, String content) {
		boolean issend = false;
		try {
			Transport(config, receiveemail, title, content, null);
			issend = true;
		} catch (Exception e) {
			issend = false;
		}
		return issend;
	}
	
	// 发送邮件
	public boolean SendMail(String receiveemail, String title, String content, List<String> filelist) {
		boolean issend = false;
		try {
			// A null or empty file list gives a plain HTML body, the same as the overloads without
			// attachments.
			Transport(null, receiveemail, title, content, filelist);
			issend = true;
		} catch (Exception e) {
			issend = false;
		}
		return issend;
	}
	
	public boolean SendMail(MailConfig config, String receiveemail, String title, String content, List<String> filelist) {
		boolean issend = false;
		try {
			Transport(config, receiveemail, title, content, filelist);
			issend = true;
		} catch (Exception e) {
			issend = false;
		}
		return issend;
	}
	
	// 组发邮件
	public static boolean SendGroupsMail(IDBProvider provider,MailConfig config,String title,String content,int eventid) {
		// Returns true once any subscriber row is processed, even if every send failed: with three
		// subscribers and two failures the result is still true. No rows, or a failed query, gives
		// false.
		boolean issend=false;
		String sql="";
		try {
			sql="select a.eventdescription,c.email from ds_config_systemevent a,ds_user_notify b,ds_user_info c where a.id="+eventid+" and b.eventid=a.id and c.id=b.userid";
			List<Map<String,Object>> list=provider.query(sql);
			if (list!=null&&list.size()>0) {
				for (Map<String, Object> map : list) {
					String email=map.get("email").toString();
					// An empty title is replaced by the first row's event description, and that
					// value stays for every later row.
					if (StringUtility.IsNullorEmpty(title)) {
						title=map.get("eventdescription").toString();
					}
					try {
						Transport(config, email, title, content, null);
					} catch (Exception e) {
						// One subscriber's failure does not stop the mail to the others.
					}
					issend=true;
				}
			}
		} catch (Exception e) {
			issend=false;
		}
		return issend;
	}
	
	// 组发邮件
	public static void SendGroupsMail(IDBProvider provider,MailConfig config,String title,String content,String eventcode) {
		// 转义单引号，防止SQL注入
		String sql = "select id from ds_config_systemevent where eventcode='"+String.valueOf(eventcode).replace("'", "''")+"'";
		// An event code with no matching row sends no mail and reports nothing.
		Map<String, Object> map = provider.queryoneresult(sql);
		if(map!=null&&map.size()>0){
			int id = Integer.parseInt(map.get("id").toString());
			SendGroupsMail(provider, config, title, content,id);
		}
	}
	
	private static void Transport(MailConfig config,String receiveemail, String title,String content, List<String> filelist) {
		try {
			// With no config passed here and no earlier init call, config stays null and the send
			// fails.
			if(config==null)config=mailconfig;
			Properties properties = GetProperties(config);
			Session session = Session.getInstance(properties);
			MimeMessage message = createMimeMessage(session, config.getMailuser(), receiveemail, title, content, filelist,config.isCcsendmail());
			Transport transport = session.getTransport();
			transport.connect(config.getMailuser(), config.getMailpass());
			try {
				// getAllRecipients includes the CC entry, so the sender's own copy is delivered in
				// the same send.
				transport.sendMessage(message, message.getAllRecipients());
			} finally {
				transport.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The failure reaches the caller, so SendMail reports that the mail did not go.
			throw new RuntimeException(e.getMessage());
		}
	}
	
	private static MimeMessage createMimeMessage(Session session, String sendMail, String receiveMail, String title, String content,List<String> filelist,boolean ccsendmail) throws Exception {
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sendMail, sendMail, "UTF-8"));
		// InternetAddress.parse accepts a comma-separated list, so one string can name several TO
		// recipients.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(receiveMail));
		if(ccsendmail){
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(sendMail));
		}
		message.setSubject(title, "UTF-8");
		message.addHeader("X-Mailer", "Microsoft Outlook Express 6.00.2900.2869");
		MimeMultipart multipart = null;
		if (filelist != null && filelist.size()> 0) {
			// With attachments, the HTML body becomes the first part of a multipart message,
			// followed by one part per file.
			multipart = new MimeMultipart();
			MimeBodyPart contentPart = new MimeBodyPart();
			contentPart.setContent(content, "text/html;charset=UTF-8");
			multipart.addBodyPart(contentPart);
			MimeBodyPart attachmentBodyPart=null;
			for (String file : filelist) {
				attachmentBodyPart = new MimeBodyPart();
				// Each path becomes one attachment part, whose content type comes from
				// FileDataSource; the file name must be set on the part, or it goes unnamed.
				attachmentBodyPart.setDataHandler(new DataHandler(new FileDataSource(file)));
				attachmentBodyPart.setFileName(attachmentBodyPart.getDataHandler().getName());
				multipart.addBodyPart(attachmentBodyPart);
			}
			
			message.setContent(multipart);
		} else {
			message.setContent(content, "text/html;charset=UTF-8");
		}
		message.setSentDate(new Date());
		// saveChanges updates the headers to match the content before the message goes out.
		message.saveChanges();
		return message;
	}
}
