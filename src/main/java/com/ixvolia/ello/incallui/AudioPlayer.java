/*
 * Plays one sound at a time through a single shared MediaPlayer, loading it from a local file, an
 * http address, or an asset when no path is given. load throws away any earlier player, sets the
 * data source and starts asynchronous preparation. The PlayerCallback learns the sound is ready
 * through onPrepared, and playback begins only when the caller then calls start. On completion the
 * player and callback are released before the callback is told, so a new load made from
 * onCompletion starts from a clean state. Setup exceptions reach the callback through onError
 * instead of being thrown.
 */
package com.ixvolia.ello.incallui;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.log.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

 /**
 * 
* @ClassName: AudioPlayer
* @Description: MediaPlayer + prepareAsync() 작업 사용함
*
 */
public class AudioPlayer {
	/**
	 * Created eagerly; every caller shares this one instance, and with it the same player,
	 * listener and cached asset descriptor.
	 */
	private static AudioPlayer sInstance = new AudioPlayer();

	private MediaPlayer player = null;
	private PlayerCallback listener = null;

	/**
	 * Opened on the first asset load and kept afterwards, so later asset loads reuse it whatever
	 * sendCallSound name is passed; release does not clear it.
	 */
	private AssetFileDescriptor descriptor = null;

	public static AudioPlayer getInstance() {
		return sInstance;
	}

	/**
	*
	* @Title: load
	* @param  filePath // 로컬 파일 경로 또는 http 주소, null 이면 assets 의 sendCallSound 를 사용
	* @param  l
	* @param  sendCallSound
	 */
	public void load(String filePath, PlayerCallback l, String sendCallSound) {
		// Tears down the previous player first, calling stop only while it is playing.
		if (player != null) {
			if (this.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
		player = new MediaPlayer();

		// The listener is assigned before setup, so any exception caught below is reported to the
		// new callback.
		listener = l;

		if (player != null) {
			try {
				if (filePath != null) {
					
					// A path that starts with "http" is passed as a URL; anything else is opened
					// as a file and handed over by file descriptor.
					if (!filePath.startsWith("http")) {
						AppLog.logWarning("AudioPlayer", "normal file path : "+filePath);
						File audioFile = new File(filePath);
						FileInputStream stream = new FileInputStream(audioFile);
						player.setDataSource(stream.getFD());
						player.prepareAsync();
						stream.close();
					} else {
						AppLog.logWarning("AudioPlayer", "normal http path : "+filePath);
						player.setDataSource(filePath);
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.prepareAsync();
					}
					
				} else {
					if (descriptor == null) {
						descriptor = AppContext.getContext().getAssets()
								.openFd(sendCallSound);
					}
					// Plays only the asset's byte range inside the package, given by its offset
					// and length.
					player.reset();
					player.setDataSource(descriptor.getFileDescriptor(),
							descriptor.getStartOffset(), descriptor.getLength());
					player.prepareAsync();
				}

				/**
				 * 미디어 프리페이어드 이벤트 (여기서 플레이 시작하는 것은 아니다
				 * ^^;;;;;;;;;;;;;;......................)
				 */
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								AppLog.logWarning("AudioPlayer", "MEDIA PREAPRED");
								if (listener != null) 
									listener.onPrepared();
							}
						});

				/**
				 * 플레이 완료 이벤트
				 */
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								AppLog.logWarning("AudioPlayer", "MEDIA PLAYING COMPLETED");
								// release() 가 listener 를 비우므로 미리 보관
								PlayerCallback callback = listener;
								release();

								if (callback != null) {
									AppLog.logWarning("AudioPlayer","onCompletion");
									callback.onCompletion();
								}
							}
						});

				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						AppLog.logWarning("AudioPlayer","OnErrorListener " + what + "\t " + extra);
						// Returning false lets MediaPlayer go on to call the completion listener,
						// so an error also ends in release and callback.onCompletion.
						return false;
					}
				});

			} catch (IllegalArgumentException e) {
				if (listener != null) {
					listener.onError();
				}
				e.printStackTrace();
			} catch (SecurityException e) {
				if (listener != null) {
					listener.onError();
				}
				e.printStackTrace();
			} catch (IllegalStateException e) {
				if (listener != null) {
					listener.onError();
				}
				e.printStackTrace();
			} catch (IOException e) {
				if (listener != null) {
					listener.onError();
				}
				e.printStackTrace();
			}
		}
	}

	public boolean isPlaying() {
		if (player != null) {
			return player.isPlaying();
		}
		return false;
	}

	public void start() {
		if (player != null) {
			player.start();
		}
	}

	public void release() {
		// Clearing the listener first keeps later onPrepared or onCompletion events from reaching
		// the old callback.
		if (listener != null) {
			AppLog.logWarning("AudioPlayer", "releasePlayer");
			listener = null;
		}

		if (player != null) {
			if (this.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}

	}
}
