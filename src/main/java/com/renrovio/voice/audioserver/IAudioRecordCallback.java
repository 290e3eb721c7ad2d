package com.renrovio.voice.audioserver;

/**
 * OnRecordMute and OnAudioRecordFinish are invoked on the recording thread, not the caller's
 * thread.
 */
public interface IAudioRecordCallback {
	// 剪切音频完成，totaltime 为剪切后的总时长(毫秒)
	void OnAudioRecordCut(int errorcode,String msg,int totaltime);
	//0 保存成功，1 文件保存失败
	void OnAudioFileSaved(int errorcode,String msg,String filepath);
	//0 开始播放，1 播放失败了
	void onAudioPlayUpdate(int errorcode,String msg,int totaltime);
	//0 -- 录音结束了
	void OnAudioRecordFinish(int errorcode,String msg,int totaltime);
	//录音平均音量过低
	void OnRecordMute();
	//没有可用的麦克风
	void OnNoMic();
}
