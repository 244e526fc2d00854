/*
 * Records one playback of a SoundPool sound and the parameters used for it. The seven-argument
 * constructor starts playback immediately and keeps the stream ID that SoundPool.play returns. The
 * two-argument constructor only stores the sound ID and priority, leaving playid at 0 until
 * setPlayID supplies one.
 */
package com.jalvedex.game;

import android.media.SoundPool;

import com.jalvedex.utils.LogUtils;

public class PPYSoundPlayer {

	float leftVolume = 1.0F;
	float rightVolume = 1.0F;

	int priority;
	int loop = 0;
	float rate = 1.0F;
	
	/**
	 * Stream ID from SoundPool.play; 0 means no stream was started.
	 */
	int playid = 0;
	
	int soundID;
	
	public PPYSoundPlayer(int id, int priority) {
		
		this.soundID = id;
		this.priority = priority;
		
	}
	
	public PPYSoundPlayer(SoundPool pool, int id, float lv, float rv, int priority, int loop, float rate) {
		
		this.soundID = id;
		
		// customize the params
		this.leftVolume = lv;
		this.rightVolume = rv;
		this.priority = priority;
		
		this.loop = loop;
		this.rate = rate;
		
		// The settings are stored before play, so the getters report them even when play fails.
		playid = pool.play(id, lv, rv, priority, loop, rate);
		LogUtils.d("init sound playid = %d, loop = %d", playid, loop);
		
		// A failed play is only logged; the object is still constructed with playid 0.
		if (playid == 0) {
			LogUtils.w("Failed to play sound: %d ", id);
		}
		
	}
	
	public void setPlayID(int lastid) {
		this.playid = lastid;
	}
	
	public int getPlayID() {
		return this.playid;
	}	
	
	public int getSoundID() {
		return this.soundID;
	}
	
	public int getLoop() {
		return this.loop;
	}
	
	public float getRate() {
		return this.rate;
	}
	
	public int getPriority() {
		return this.priority;
	}
	
	public float getLeftVolume() {
		return this.leftVolume;
	}
	
	public float getRightVolume() {
		return this.rightVolume;
	}
	
}
