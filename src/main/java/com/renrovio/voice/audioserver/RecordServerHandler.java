/*
 * Runs a WebSocket endpoint that turns JSON text frames into commands on a recorder and sends the
 * recorder's events back as JSON frames. Each handler instance builds a callback, replaces the
 * single static recorder with a new one tied to that callback, and starts it. Replies can only go
 * out after the first frame arrives, because only channelRead0 stores the context that the
 * callbacks write to. Removing a channel resets the recorder and closes its database; a "close"
 * command also shuts down the parent channel and deletes the settings file.
 */
package com.renrovio.voice.audioserver;

import com.alibaba.fastjson.JSONObject;
import com.renrovio.utility.FileUtility;
import com.renrovio.utility.StringUtility;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;

public class RecordServerHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {
	
	/**
	 * Static, so every handler instance shares one recorder, and the last one constructed owns it.
	 */
	private static AudioRecordUtility audioRecorder = null;
	private static final String settingfilename="audioserver.json";
	/**
	 * Static and overwritten by each constructor; the "close" command appends the file name to it
	 * directly, so it must end with a separator, as "/data/" giving "/data/audioserver.json".
	 */
	private static String rootpath="";
	/**
	 * Stays null until the first frame is read, so events raised earlier are silently dropped;
	 * volatile makes the stored context visible to whatever thread invokes the callbacks.
	 */
	private volatile ChannelHandlerContext ctx = null;//用于回送消息
	public RecordServerHandler(String rootpath,String dbpath) {
		RecordServerHandler.rootpath = rootpath;

		// Every event is sent as {code, message, data:{action, ...}}, and send failures are
		// swallowed so a dead channel cannot break the recorder.
		IAudioRecordCallback callback = new IAudioRecordCallback() {
			
			@Override
			public void OnAudioRecordCut(int code, String message, int totaltime) {
				if(ctx != null) {
					try {
						JSONObject json = new JSONObject();
						json.put("code", code);
						json.put("message", message);
						
						JSONObject jsondata = new JSONObject();
						jsondata.put("action", "recorddatacut");
						jsondata.put("totaltime", String.valueOf(totaltime));
						json.put("data",jsondata);
						
						ctx.channel().writeAndFlush(new TextWebSocketFrame(json.toJSONString()));
					}
					catch(Exception g) {}
				}
			}
			
			@Override
			public void OnAudioFileSaved(int code, String message, String filepath) {
				if(ctx != null) {
					try {
						JSONObject json = new JSONObject();
						json.put("code", code);
						json.put("message", message);
						
						JSONObject jsondata = new JSONObject();
						jsondata.put("action", "audiofilesave");
						jsondata.put("filepath", filepath);
						json.put("data",jsondata);
						
						ctx.channel().writeAndFlush(new TextWebSocketFrame(json.toJSONString()));
					}
					catch(Exception g) {}
				}
			}

			@Override
			public void onAudioPlayUpdate(int code, String message, int curtime) {
				if(ctx != null) {
					try {
						JSONObject json = new JSONObject();
						json.put("code", code);
						json.put("message", message);
						JSONObject jsondata = new JSONObject();
						jsondata.put("action", "playupdate");
						// The current play position goes under the key "totaltime", the same key
						// the record events use.
						jsondata.put("totaltime", String.valueOf(curtime));
						json.put("data",jsondata);
						
						ctx.channel().writeAndFlush(new TextWebSocketFrame(json.toJSONString()));
					}
					catch(Exception g) {}
				}
			}
			
			@Override
			public void OnAudioRecordFinish(int code, String message, int totaltime) {
				if(ctx != null) {
					try {
						JSONObject json = new JSONObject();
						json.put("code", code);
						json.put("message", message);
						
						JSONObject jsondata = new JSONObject();
						jsondata.put("action", "recorddatafinish");
						jsondata.put("totaltime", String.valueOf(totaltime));
						json.put("data",jsondata);
						
						ctx.channel().writeAndFlush(new TextWebSocketFrame(json.toJSONString()));
					}
					catch(Exception g) {}
				}
			}

			@Override
			public void OnRecordMute() {
				if(ctx != null) {
					try {
						JSONObject json = new JSONObject();
						json.put("code", 0);
						json.put("message", "发现静音");
						
						JSONObject jsondata = new JSONObject();
						jsondata.put("action", "recordmute");
						json.put("data",jsondata);
						
						ctx.channel().writeAndFlush(new TextWebSocketFrame(json.toJSONString()));
					}
					catch(Exception g) {}
				}
			}

			@Override
			public void OnNoMic() {
				if(ctx != null) {
					try {
						JSONObject json = new JSONObject();
						json.put("code", 0);
						json.put("message", "无可用的mic");
						
						JSONObject jsondata = new JSONObject();
						jsondata.put("action", "nomic");
						json.put("data",jsondata);
						
						ctx.channel().writeAndFlush(new TextWebSocketFrame(json.toJSONString()));
					}
					catch(Exception g) {}
				}
			}
		};
		
		// An earlier connection's recorder is reset first, as on its removal, so its recording stops
		// before this one replaces it.
		try {
			if(audioRecorder != null) {
				audioRecorder.resetrecording();
			}
		}
		catch(Exception g) {}
		// The callback is bound to this instance's ctx, so events go to this connection's channel
		// only.
		audioRecorder = new AudioRecordUtility(rootpath, dbpath, callback);
		audioRecorder.start();//启动跟踪
	}
	
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame msg) throws Exception {
		try {
			this.ctx = ctx;
			// Blank frames are dropped before parsing, so they never reach the error reply below.
			if(msg == null || msg.text() == null || StringUtility.IsNullorEmpty(msg.text())) {
				System.out.println("服务器收到空消息 ");
				return;
			}
			System.out.println("服务器收到消息 " + msg.text());
			JSONObject json = JSONObject.parseObject(msg.text());
			String action = json.getString("action");
			// A frame without "action" makes this switch throw, which is answered with the error
			// frame; an unknown action falls through and is ignored.
			switch(action) {
				case "start":
					audioRecorder.startRecording();
					return;
				case "stop":
					audioRecorder.stopRecording();
					return;
				case "save":
					// Recording is stopped before pcm2wav so the conversion runs on finished data.
					audioRecorder.stopRecording();
					audioRecorder.pcm2wav();
					return;
				case "cut":
					int cutstarttime = 0;
					int cutendtime = 0;
					if(json.containsKey("starttime")) {
						// Missing times default to 0, but a non-numeric value throws
						// NumberFormatException, which ends in the error reply.
						cutstarttime = Integer.parseInt(json.getString("starttime"));
					}
					if(json.containsKey("endtime")) {
						cutendtime = Integer.parseInt(json.getString("endtime"));
					}	
					audioRecorder.cutaudio(cutstarttime,cutendtime);		
					return;
				case "reset":
					audioRecorder.resetrecording();
					return;
				case "play":
					int playstarttime = 0;
					if(json.containsKey("starttime")) {
						playstarttime = Integer.parseInt(json.getString("starttime"));
					}
					audioRecorder.play(playstarttime);
					return;
				case "playpause":	
					audioRecorder.playpause();
					return;
				case "close":
					audioRecorder.resetrecording();
					// Closes the parent channel, not this connection's own channel.
					ctx.channel().parent().close();
					try {
						File settingfile = new File(rootpath + settingfilename);
						if(settingfile.exists()) {
							FileUtility.deleteFileOrDirectory(settingfile);
						}
					} catch (Exception e) 
					{
						
					}
					return;
			}
		}
		catch(Exception gg) {
			try {
				// Error reply uses code 1; String.valueOf turns a null exception message into the
				// text "null" rather than failing.
				JSONObject json = new JSONObject();
				json.put("code", 1);
				json.put("message", "出错了");
				
				JSONObject jsondata = new JSONObject();
				jsondata.put("action", "onservererror");
				jsondata.put("servermessage", String.valueOf(gg.getMessage()));
				json.put("data",jsondata);
				
				ctx.channel().writeAndFlush(new TextWebSocketFrame(json.toJSONString()));
				System.out.print("服务出错了" + gg.getMessage());
			}
			catch(Exception g) {
				
			}	
		}	
	}
	
	@Override
	public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
		System.out.println("handlerAdded 被调用"+ctx.channel().id().asLongText());
	}

	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {//当channel断开连接时会移除channel
		System.out.println("handlerRemoved 被调用"+ctx.channel().id().asLongText());
		try {
			// The static field is left set after reset and closedb, so a later constructor resets
			// this same recorder again before replacing it.
			if(audioRecorder != null) {
				audioRecorder.resetrecording();
				audioRecorder.closedb();
			}
		}
		catch(Exception g) {}
	}
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {//遇到异常时会移除
		System.out.println("异常发生 " +cause.getMessage());
		// Closing the channel removes this handler, which runs handlerRemoved and resets the
		// recorder.
		ctx.close();
	}
}
