/*
 * Holds one achievement's id, title, description and its secret and unlocked flags, as filled in
 * from the server's achievement replies. It fetches its own icon either straight from the game
 * cache, keyed by the icon URL, or through a PPYUrlAchievementRequest that reports to the given
 * delegate. Unlocking is also handed to such a request, which records the id locally and then
 * calls the server.
 */
package com.jalvedex.social;

import android.graphics.drawable.Drawable;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.game.GameUtils;

public class PPYAchievement {
    private CharSequence title;   
    private CharSequence description;
    private Drawable iconDrawable;
    private boolean secret,unlock;
    private int id;
    int position;
    
    public PPYAchievement(int aid, CharSequence title, CharSequence description, boolean secret, boolean unlock) {
        this.title = title;
        this.description = description;
        this.secret = secret;
        this.unlock = unlock;
        this.id = aid;
    }
    
    /**
     * Matches the key the downloadicon response is cached under: its full URL, e.g. id 7 gives
     * SocialServer + "achievementicon?id=7".
     */
    private String cacheName() {
        return GameUtils.url("achievementicon?id=" + id, EngineConfig.SocialServer).toString();
    }
    
    public void downloadIcon(Boolean cache, PPYAchievementDelegate delegate) {
        // On a cache hit the delegate is called at once, before this method returns; on a miss, or
        // when cache is false, the icon is downloaded and the delegate is called later from the
        // request's reply.
        if (cache && EngineManager.getGameCache().cacheFD(cacheName()) != null) {
            if (delegate != null)
                delegate.onDownloadIconSuccess(EngineManager.getGameCache().cacheFD(cacheName()).getBitmap());
        } else {
            PPYUrlAchievementRequest ach = new PPYUrlAchievementRequest(this, delegate);
            ach.downloadicon();
        }
    }
    
    public void unlock(PPYAchievementDelegate delegate) {
        // An achievement already marked unlocked sends nothing, so the delegate is never called;
        // this method does not change the unlock flag itself.
        if(!unlock){
            PPYUrlAchievementRequest ach = new PPYUrlAchievementRequest(this, delegate);
            ach.unlock();
        }
    }
    
    public Drawable getIconDrawable() {
		return iconDrawable;
	}

	public void setIconDrawable(Drawable iconDrawable) {
		this.iconDrawable = iconDrawable;
	}
    
    public CharSequence getTitle() {
        return title;
    }
    
    public CharSequence getDescription() {
        return description;
    }
    
    public CharSequence iconUrl() {
        return "";
    }
    
    public boolean isSecret(){
        return secret;
    }
    
    public boolean isUnlocked(){
        return unlock;
    }
    
    public CharSequence unlockDate() {
        return "";
    }
    
    public int getId(){
        return id;
    }
}
