/*
 * Holds a sound ID together with playback settings that start at full volume on both channels,
 * priority 0, no looping and rate 1.0. The getters are public, but the fields can be changed only
 * from inside the package.
 */
package com.jalvedex.game;

public class PPYSound {

	float leftVolume = 1.0F;
	float rightVolume = 1.0F;

	int priority = 0;
	int loop = 0;
	float rate = 1.0F;
	
	int soundID;
	
	public PPYSound(int id) {
		
		this.soundID = id;
		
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
