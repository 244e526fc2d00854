/*
 * Sends achievement calls to the social server and turns their JSON or image replies into calls on
 * a PPYAchievementDelegate. Each call sets the URL and starts the request, and the request is its
 * own delegate, so requestFinished picks the handler from the URL path. Unlocks are kept in the
 * local achievement table until the server confirms them, and the list request reports every
 * stored id so the server can catch up on any that were missed.
 */
package com.jalvedex.social;

import android.graphics.Bitmap;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.game.GameUtils;
import com.jalvedex.http.URLRequest;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPYUrlAchievementRequest extends URLRequest implements URLRequest.RequestDelegate {

    private PPYAchievement achievement;
    private PPYAchievementDelegate aDelegate;
    
    /**
     * Without an achievement, only the list and load calls do anything; downloadicon and unlock
     * return at once and no reply arrives.
     */
    public PPYUrlAchievementRequest(PPYAchievementDelegate delegate) {
    	 this.aDelegate = delegate;
    	 this.setCacheable(false);
    	 this.setDispatchable(true);
    	 this.setRequireSid(true);
         this.setDelegate(this);
    }
    
    public PPYUrlAchievementRequest(PPYAchievement a,PPYAchievementDelegate delegate) {
   	 this.achievement = a;
   	 this.aDelegate = delegate;
     this.setCacheable(false);
   	 this.setDispatchable(true);
   	 this.setRequireSid(true);
     this.setDelegate(this);
    }
    
    public void getAchievementList() {
        // Locally stored unlocks go in as a comma list, for example stored ids 3 and 7 give
        // unlock=3,7.
        url = GameUtils.url("json_achievementlist?all=1&unlock=" + EngineManager.getAchieveDB().stringList(), EngineConfig.SocialServer);
        start(true);
    }
    
    public void downloadicon() {
        if (achievement == null)
            return;
        url = GameUtils.url("achievementicon?id=" + achievement.getId(),
                EngineConfig.SocialServer);
        start(true);
    }
    
    public void loadAchievement(int aid) {
        url = GameUtils.url("json_loadachievement?aid="+aid,EngineConfig.SocialServer);
        start(true);
    }
    
    public void unlock(){
        if (achievement == null)
            return;
        // Stored first, so an unlock whose reply never comes is still reported by the next list
        // request.
        EngineManager.getAchieveDB().addAchievement(achievement.getId());
        url = GameUtils.url("json_unlock?aid=" + achievement.getId(), EngineConfig.SocialServer);
        start(true);
    }
    
    @Override
	public void requestFailed(URLRequest req, int errcode) {
		// Any failed call, icon download and unlock included, reaches the delegate as
		// onListFailed.
		if (aDelegate != null) aDelegate.onListFailed();
	}

	@Override
	public void requestFinished(URLRequest req) {
		try {
			if (aDelegate == null) {
				return;
			}
			String url = req.getUrl().toString();
			// Matched by substring of the request URL, so each branch depends on the endpoint
			// names used above.
			if (url.contains("json_achievementlist")) {
				// The ids just sent with the list request are cleared, before the reply is parsed.
				EngineManager.getAchieveDB().clearAchievements();
				JSONObject json = LangUtils.parseJsonObject(LangUtils.utf8String(req.getData(), null));
                JSONArray items = json.getJSONArray("items");
                ArrayList<PPYAchievement> achievements = new ArrayList<PPYAchievement>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if(LogUtils.D) LogUtils.d("item %d: %s", i, item.toString());
                    // secret and unlock arrive as integers, and any nonzero value counts as true.
                    // A missing key throws, and the whole list is reported as failed.
                    achievements.add(new PPYAchievement(item.getInt("aid"), item
                            .getString("title"), item.getString("desc"), item
                            .getInt("secret") != 0, item
                            .getInt("unlock") != 0));
                }
			    aDelegate.onListSuccess(achievements);
			} else if (url.contains("json_loadachievement")) {
			    JSONObject item = LangUtils.parseJsonObject(LangUtils.utf8String(req.getData(), null));
				PPYAchievement ach = new PPYAchievement(item.getInt("aid"),item.getString("title"),item.getString("desc"),item.getInt("secret") != 0,item.getInt("unlock") != 0);
			    aDelegate.onLoadSuccess(ach);
			} else if (achievement != null) {
                if (url.contains("achievementicon")) {
                    Bitmap image = req.getBitmap();
                    aDelegate.onDownloadIconSuccess(image);
                } else if (url.contains("json_unlock")) {
                    // Confirmed unlocks leave the local table whatever the server's ret value is.
                    EngineManager.getAchieveDB().deleteAchievement(achievement.getId());
                    JSONObject rs = LangUtils.parseJsonObject(LangUtils.utf8String(req.getData(), null));
                    // A nonzero ret reports success as true; a missing ret throws and ends in
                    // onListFailed.
                    aDelegate.onUnlockSuccess(rs.getInt("ret") != 0);
                }
			}
		} catch (Exception e) {
			// A reply that does not parse is reported as a failure.
			LogUtils.e(e, "Failed in PPYUrlAchievementRequest");
			if (aDelegate != null) aDelegate.onListFailed();
		}
	}
}
