/*
 * Game-specific achievement request that reuses the parent's URL handling but calls the json_game
 * endpoints and reports to a PPYGameAchievementDelegate. The list reply is passed on as raw bytes
 * rather than parsed into achievements.
 */
package com.jalvedex.social;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.game.GameUtils;
import com.jalvedex.game.ObjNative;
import com.jalvedex.http.URLRequest;
import com.jalvedex.utils.LogUtils;

public class PPYGameAchievementRequest extends PPYUrlAchievementRequest {
	
	private int aid =0;
	private PPYGameAchievementDelegate aDelegate;
	public ObjNative func;
	public Object param;
	public int id;
	
	public PPYGameAchievementRequest(PPYGameAchievementDelegate delegate) {
		 // The parent is given no delegate; every reply goes through the overrides below to
		 // aDelegate instead.
		 super(null);
		 this.aDelegate = delegate;
	}
	
	@Override
	public void getAchievementList() {
		url = GameUtils.url("json_game_achievementlist?unlock=" + EngineManager.getAchieveDB().stringList(), EngineConfig.SocialServer);
     	start(true);
	}
	
	public void unlock(int aid) {
	    this.aid = aid;
	    // The id is stored locally before the call and removed only when the unlock reply arrives,
	    // so after a failed unlock it is sent again in the next list request's unlock parameter.
	    EngineManager.getAchieveDB().addAchievement(aid);
		url = GameUtils.url("json_game_unlock?aid=" + aid, EngineConfig.SocialServer);
		start(true);
	}

	@Override
	public void requestFailed(URLRequest req, int errcode) {
		// Every failure, an unlock included, is reported through onListFailed.
		if (aDelegate != null) aDelegate.onListFailed(this);
	}
	
	@Override
	public void requestFinished(URLRequest req) {
		try {
			if (aDelegate == null) {
				return;
			}
			String url = req.getUrl().toString();
			if (url.contains("json_game_achievementlist")) {
				// The list request already carried the locally stored ids, so they are dropped
				// once the server answers.
				EngineManager.getAchieveDB().clearAchievements();
			    aDelegate.onListSuccess(this, req.getData());
			} else if (url.contains("json_game_unlock")) {
			    EngineManager.getAchieveDB().deleteAchievement(aid);
			    aDelegate.onUnlockSuccess(this, req.getData());
			}
		} catch (Exception e) {
		    LogUtils.e(e, "Failed in PPYGameAchievementRequest");
		}
	}
}
