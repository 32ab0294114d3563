/*
 * Stand-in for the host app's video player, a renderer that is not rebuilt here. It decodes
 * nothing: it "plays" any source for a set length on the main looper's clock and calls the
 * listeners the way a real player does.
 */
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.miui.videoplayer.media.IMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class StandInPlayer implements IMediaPlayer {

	/** Every source the player was given, in order. */
	public final List<String> sources = new ArrayList<String>();
	/** The source of each start from a stop or pause, in order. */
	public final List<String> started = new ArrayList<String>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final int mLength;
	private String mSource;
	private int mPosition;
	private long mStartedAt = -1;
	private OnPreparedListener mOnPrepared;
	private OnSeekCompleteListener mOnSeekComplete;
	private OnCompletionListener mOnCompletion;

	private final Runnable mComplete = new Runnable() {
		@Override
		public void run() {
			mPosition = mLength;
			mStartedAt = -1;
			if (mOnCompletion != null) {
				mOnCompletion.onCompletion(StandInPlayer.this);
			}
		}
	};

	/** Every source plays for lengthMillis. */
	public StandInPlayer(int lengthMillis) {
		mLength = lengthMillis;
	}

	public String getSource() {
		return mSource;
	}

	public boolean isPlaying() {
		return mStartedAt >= 0;
	}

	/**
	 * The holder is ignored, so nothing is drawn, whereas a real player renders video into it.
	 */
	@Override
	public void setDisplay(SurfaceHolder holder) {
	}

	@Override
	public void setDataSource(String path) {
		mSource = path;
		sources.add(path);
	}

	@Override
	public void prepareAsync() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnPrepared != null) {
					mOnPrepared.onPrepared(StandInPlayer.this);
				}
			}
		});
	}

	@Override
	public void start() {
		if (!isPlaying()) {
			started.add(mSource);
			mStartedAt = SystemClock.uptimeMillis();
			mHandler.postDelayed(mComplete, mLength - mPosition);
		}
	}

	@Override
	public void pause() {
		if (isPlaying()) {
			mPosition = getCurrentPosition();
			mStartedAt = -1;
			mHandler.removeCallbacks(mComplete);
		}
	}

	@Override
	public void stop() {
		pause();
		mPosition = 0;
	}

	@Override
	public void reset() {
		stop();
		mSource = null;
	}

	@Override
	public void seekTo(int msec) {
		boolean playing = isPlaying();
		pause();
		mPosition = Math.min(msec, mLength);
		if (playing) {
			start();
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnSeekComplete != null) {
					mOnSeekComplete.onSeekComplete(StandInPlayer.this);
				}
			}
		});
	}

	@Override
	public int getCurrentPosition() {
		if (!isPlaying()) {
			return mPosition;
		}
		return (int) Math.min(mLength, mPosition + SystemClock.uptimeMillis() - mStartedAt);
	}

	@Override
	public int getDuration() {
		return mLength;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPrepared = listener;
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOnSeekComplete = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletion = listener;
	}

	/**
	 * The listener is dropped, so this stub never reports an error, whereas a real player calls it
	 * when playback fails.
	 */
	@Override
	public void setOnErrorListener(OnErrorListener listener) {
	}
}
