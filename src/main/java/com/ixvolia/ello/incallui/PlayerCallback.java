package com.ixvolia.ello.incallui;

 /**
 * 
* @ClassName: PlayerCallback
* @Description: AudioPlayer 재생 이벤트 콜백
*
 */
public interface PlayerCallback {
	/**
	 * Called after the player has been released, so the callback may load again.
	 */
	void onCompletion();
	void onPrepared(); //미디어 프리페이드 인터페이스
	void onError();
}
