/*
 * Stand-in for the host app's player interface (com.miui.videoplayer.media.IMediaPlayer), which
 * the host hands to WoleSDK.play(). Only the members the library calls are here.
 */
package com.miui.videoplayer.media;

import android.view.SurfaceHolder;

import java.io.IOException;

public interface IMediaPlayer {

	interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	interface OnSeekCompleteListener {
		void onSeekComplete(IMediaPlayer mp);
	}

	interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}

	interface OnErrorListener {
		boolean onError(IMediaPlayer mp, int what, int extra);
	}

	void setDisplay(SurfaceHolder holder);

	void setDataSource(String path) throws IOException;

	void prepareAsync();

	void start();

	void pause();

	void stop();

	void reset();

	void seekTo(int msec);

	int getCurrentPosition();

	int getDuration();

	void setOnPreparedListener(OnPreparedListener listener);

	void setOnSeekCompleteListener(OnSeekCompleteListener listener);

	void setOnCompletionListener(OnCompletionListener listener);

	void setOnErrorListener(OnErrorListener listener);
}
