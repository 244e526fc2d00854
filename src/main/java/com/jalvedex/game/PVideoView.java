/*
 * SurfaceView that plays one video with a MediaPlayer, taken from either a URI or a
 * CacheFileDescriptor. A player is built only once both a source and a surface holder exist, so
 * openVideo runs from both setVideoURI and surfaceCreated, and whichever comes second does the
 * work. Preparation is asynchronous: start and seek requests made before onPrepared are held in
 * mStartWhenPrepared and mSeekWhenPrepared and applied by mPreparedListener. destroy releases the
 * player, and the duration, position and buffer queries return fixed values.
 */
package com.jalvedex.game;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import com.jalvedex.game.utils.CacheFileDescriptor;
import com.jalvedex.utils.LogUtils;

import java.io.IOException;

public class PVideoView extends SurfaceView implements MediaController.MediaPlayerControl {
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private int mVideoHeight;
	private int mVideoWidth;
	private boolean mIsPrepared;
	private boolean mIsSurfaceCreated;
	private Uri mResourceUri;
	private int mCurrentBufferPercentage;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	/**
	 * Source used only while mResourceUri is null.
	 */
	private CacheFileDescriptor mCache=null;
	private boolean	mStartWhenPrepared;
	private int mSeekWhenPrepared; // recording the seek position while preparing
	private MediaPlayer mMediaPlayer=null;
	private SurfaceHolder mSurfaceHolder=null;
	private Context mContext;

	public PVideoView(Context context) {
		super(context);
		initPVideoView(context);
	}
	
	public PVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPVideoView(context);
	}
	
	public PVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPVideoView(context);
	}
	
	private void initPVideoView(Context context) {
		mContext = context;
		mVideoHeight = 0;
		mVideoWidth = 0;
		mSeekWhenPrepared = 0;
		getHolder().addCallback(mSHCallback);
		// The push-buffer surface type is needed for video output on older Android releases; newer
		// releases ignore it.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	/**
	 * Does not open anything; the descriptor is used at the next openVideo, for example from
	 * surfaceCreated, and only while no URI is set.
	 */
	public void setVideoFD(CacheFileDescriptor fd){
		mCache = fd;
	}
	
	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	public void setVideoURI(Uri uri) {
		mResourceUri = uri;
		// Clears the deferred start and seek so requests made for an earlier video do not carry
		// over.
		mStartWhenPrepared = false;
		mSeekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}
	
	private void openVideo() {
		// Returns silently until a source and a surface both exist; surfaceCreated calls this
		// again later.
		if ((mResourceUri == null && mCache == null) || mSurfaceHolder == null) {
			return;
		}
		
		// Tell the music playback service to pause
		Intent pause = new Intent("com.android.music.musicservicecommand");
		pause.putExtra("command", "pause");
		mContext.sendBroadcast(pause);

		// Any previous player is reset and released first, so at most one player is held.
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(mPreparedListener);
			// Stays false until mPreparedListener runs; until then start and seekTo only record
			// requests.
			mIsPrepared = false;
			mCurrentBufferPercentage = 0;
			// A URI takes precedence over the cache descriptor.
			if(mResourceUri!=null)
				mMediaPlayer.setDataSource(mContext, mResourceUri);
			else
				mCache.setMediaDataSource(mMediaPlayer);
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			// Returns at once; onPrepared runs later, when the source is ready.
			mMediaPlayer.prepareAsync();
		} catch (IOException ex) {
			// On these two exceptions the new player stays in mMediaPlayer with mIsPrepared false;
			// other exceptions propagate to the caller.
			Log.w("VideoView", "Unable to open content: " + mResourceUri, ex);
			return;
		} catch (IllegalArgumentException ex) {
			Log.w("VideoView", "Unable to open content: " + mResourceUri, ex);
			return;
		}
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}
	
	MediaPlayer.OnPreparedListener mPreparedListener =
		new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			mIsPrepared = true;
			if (mOnPreparedListener!= null) {
				// The external listener gets the player before the video size is read and before
				// deferred requests are applied.
				mOnPreparedListener.onPrepared(mMediaPlayer);
			}
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();

			// A pending seek is applied only when the size is known; in the else branch only the
			// deferred start is honoured.
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				getHolder().setFixedSize(mVideoWidth, mVideoHeight);
				if (mSeekWhenPrepared != 0) {
					mMediaPlayer.seekTo(mSeekWhenPrepared);
				}
				if (mStartWhenPrepared) {
					mMediaPlayer.start();
				}
			} else {
				// We don't know the video size yet, but should start anyway.
				// The video size might be reported to us later.
				Log.d("VideoView", "Couldn't get video size after prepare(): " + mVideoWidth + "/" + mVideoHeight);
				if (mStartWhenPrepared) {
					mMediaPlayer.start();
				}
			}
		}
	};
	
	SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback()
	{
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
		{
			mSurfaceWidth = w;
			mSurfaceHeight = h;
			// After preparation, a surface resize with a nonzero stored position (for example one
			// saved by pause) seeks there and starts playback, whatever mStartWhenPrepared holds.
			if (mIsPrepared && mSeekWhenPrepared != 0) {
				mMediaPlayer.seekTo(mSeekWhenPrepared);
				mMediaPlayer.start();
			}
		}

		public void surfaceCreated(SurfaceHolder holder)
		{    	
			mIsSurfaceCreated = true;
			mSurfaceHolder = holder;
			LogUtils.w("the surface created");
			// Surface arrival is the second trigger for openVideo, so a source set earlier gets
			// its player built now; a re-created surface rebuilds the player from scratch.
			openVideo();
			requestLayout();
			invalidate();
		}
		
		public void surfaceDestroyed(SurfaceHolder holder)
		{
				// Only the flag is cleared; mSurfaceHolder and the player are kept.
				mIsSurfaceCreated = false;
			}
		};
	
    public boolean isPlaying() {
        if (mMediaPlayer != null && mIsPrepared) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }
    
    /**
     * Fixed values, so an attached MediaController sees no duration or position.
     */
    public int getDuration() {
        return 0;
    }

    public int getCurrentPosition() {
        return 0;
    }

	/**
	 * Before preparation the position is stored, and onPrepared applies it once the video size is
	 * known.
	 */
	public void seekTo(int msec) {
        if (mMediaPlayer != null && mIsPrepared) {
            mMediaPlayer.seekTo(msec);
        } else {
            mSeekWhenPrepared = msec;
        }
    }

	public void start() {
        // Also needs the surface. Otherwise the start is deferred: start() called before
        // surfaceCreated sets the flag, and onPrepared of the player that surfaceCreated builds
        // begins playback.
        if (mMediaPlayer != null && mIsPrepared && mIsSurfaceCreated) {
            mMediaPlayer.start();
            mStartWhenPrepared = false;
        } else {
            mStartWhenPrepared = true;
        }
    }

	public void stop() {
    	if (mMediaPlayer != null && mIsPrepared) {
        	if(mMediaPlayer.isPlaying()){
        		mMediaPlayer.stop();
        		// A stopped MediaPlayer must be prepared again before it can start. This fires
        		// onPrepared again; until then control calls are deferred.
        		mIsPrepared = false;
        		mMediaPlayer.prepareAsync();
        	}
        }
    }
    
	public void pause() {
        if (mMediaPlayer != null && mIsPrepared) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                // The saved position is the seek target used by surfaceChanged and by the next
                // onPrepared.
                mSeekWhenPrepared = mMediaPlayer.getCurrentPosition();
            }
        }
        // Cancels any deferred start even when nothing was playing.
        mStartWhenPrepared = false;
    }
    
    public void destroy() {
        // With the holder cleared, openVideo does nothing until surfaceCreated supplies a new one.
        mSurfaceHolder = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
    
    public int getBufferPercentage() {
        return 0;
    }

    public boolean canPause() {
        return true;
    }

    /**
     * Fixed capability answers for MediaController.
     */
    public boolean canSeekBackward() {
        return false;
    }

    public boolean canSeekForward() {
        return false;
    }

	public int getAudioSessionId() {
		return 0;
	}
}
