/*
 * Connects a game engine to the Facebook Android SDK. Engine entry points receive UTF-8 byte
 * arrays, decode them, and, where a reply is expected, store the decoded callback id in the static
 * callback map under a key for that operation. The work then goes through the SDK's Session,
 * Request, WebDialog and FacebookDialog classes, and each outcome ends by removing that key's id
 * and posting engine.call(id, args) through EngineManager.postDelayed with zero delay, so a stored
 * id is answered at most once. Most replies are {status, UTF-8 bytes}, with 1 for success and 0
 * for failure or cancel. All state is static (active session, cached user, invite text, share
 * helper, analytics logger), so initLogInstance must run before the buy methods, and activity
 * results must be forwarded to onActivityResult before native share outcomes can arrive.
 */
package com.dorvaren.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AppEventsConstants;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.jalvedex.base.EngineManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	/* Login */
	static final String LOGIN_CALLBACK = "login_callback";
	static final int IS_POKER_LOGIN = 0;
	/**
	 * Maps each operation key to the engine callback id waiting for its result. A second request
	 * of the same kind before the first is answered overwrites the id, so only the latest caller
	 * hears back.
	 */
	public static Map<String, String> callback = new HashMap<String, String>();
	/**
	 * Cached profile of the logged-in user. fetchUserInfo answers from it without a network
	 * request, and logout sets it back to null.
	 */
	public static GraphUser facebook_user;
	public static Session currentSession;
	
	/* friends: */
	static final String FETCHFRIENDS_CALLBACK_OLD = "fetch_friends_callback_old";
	/**
	 * The two friend-list flows use separate keys, so fetchFriendsRequest and fetchFriendsRequest2
	 * can both be pending without overwriting each other's id.
	 */
	static final String FETCHFRIENDS_CALLBACK = "fetch_friends_callback";

	/* invite: */
	static final String INVITE_CALLBACK = "invite_callback";
	/**
	 * Set by invite() and read by doInvite() when it builds the requests dialog; they keep the
	 * last values until the next invite.
	 */
	public static String invite_to = "";
	public static String invite_title = "";
	public static String invite_message = "";

	/* share: */
	static final String SHARE_CALLBACK = "share_callback";
	/**
	 * A different key from SHARE_CALLBACK, so a silent feed post and a dialog share can each hold
	 * their own pending id.
	 */
	static final String SHARE_CALLBACK_SILENCE = "share_callback_silence";
	
	/* hasToken */
	static final String HAS_TOKEN_CALLBACK = "has_token_callback";
	
	/* getToken */
	static final String GET_TOKEN_CALLBACK = "get_token_callback";
	
	/**
	 * Created only by initLogInstance. buyCoins, buyCurrency and buyItem dereference it, so
	 * calling them first throws NullPointerException.
	 */
	public static AppEventsLogger log_instance;
	/**
	 * One shared listener, handed to the SDK for the login opens started by login().
	 */
	static SessionStatusCallback statusCallback = new SessionStatusCallback();

	/**
	 * A non-empty app id is passed to both newLogger and activateApp; null and empty both take the
	 * branch that uses the SDK overloads without an id.
	 */
	public static void initLogInstance(Context act,String appid){
		Log.e("fb---appid:", String.valueOf(appid));
		if(appid != null && !LangUtils.isEmpty(appid)){
			log_instance = AppEventsLogger.newLogger(act,appid);
			AppEventsLogger.activateApp(act,appid);
		}else{
			log_instance = AppEventsLogger.newLogger(act);
			AppEventsLogger.activateApp(act);
		}
	}

	public static void buyCoins(byte[] event){
		// Logs the decoded text as an event name, with no value or parameters.
		log_instance.logEvent(LangUtils.utf8_decode(event));
	}

	public static void buyCurrency(byte[] amount, byte[] currency){
		// amount must decode to a decimal string such as "4.99" and currency to an ISO 4217 code
		// such as "USD". Otherwise BigDecimal throws NumberFormatException or Currency throws
		// IllegalArgumentException, and the exception reaches the caller.
		log_instance.logPurchase(new BigDecimal(LangUtils.utf8_decode(amount)),Currency.getInstance(LangUtils.utf8_decode(currency)));
	}

	public static void buyItem(byte[] price, byte[] currency,byte[] content_id,byte[] content_type){
		Bundle parameters = new Bundle();
		parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, LangUtils.utf8_decode(currency));
		// The item count is fixed at 1 whatever is bought. The price is parsed with
		// Double.valueOf, so "2.5" logs a value of 2.5 and a non-number throws.
		parameters.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, 1);
		parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, LangUtils.utf8_decode(content_type));
		parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, LangUtils.utf8_decode(content_id));
		log_instance.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED,Double.valueOf(LangUtils.utf8_decode(price)),parameters);
	}
	
	public static void loginRequest(byte[] callbackId) {
		// The id is stored before login() runs, because login() can finish synchronously through
		// loginResponse, which finds the id in the map.
		callback.put(Facebook.LOGIN_CALLBACK, LangUtils.utf8_decode(callbackId));
		login();
	}

	public static void loginResponse(int success, String userinfo) {
		// The reply is {success, UTF-8 bytes of the user JSON}. Nothing is sent if no login id is
		// waiting.
		response(LOGIN_CALLBACK, new Object[] { success,LangUtils.utf8_encode(userinfo) });
	}

	public static void logoutRequest() {
		logout();
	}

	public static void hasTokenRequest(byte[] callbackId) {
		callback.put(Facebook.HAS_TOKEN_CALLBACK, LangUtils.utf8_decode(callbackId));
		boolean hasToken = false;
		// get_or_init_Session may swap in a new, unopened session when the old one was missing,
		// closed or expired.
		Session session = get_or_init_Session();
		SessionState sessionState = session.getState();
		// A token counts as present when it is cached but not yet opened (CREATED_TOKEN_LOADED) or
		// when the session is open. For example, a freshly built session in CREATED state answers
		// 0.
		if(!sessionState.equals(SessionState.CREATED_TOKEN_LOADED) && !session.isOpened()){
			hasToken = false;
		}else{
			hasToken = true;
		}
		response(HAS_TOKEN_CALLBACK, new Object[]{hasToken ? 1 : 0});
	}

	/**
	 * For each signing certificate of packageName it computes a SHA digest, Base64-encodes it,
	 * logs it, and then logs and toasts all of them joined together. Base64.DEFAULT ends each
	 * value with a newline, so the joined text puts one hash per line.
	 */
	public static void printHashKey(String packageName) {
		String keyhashes = "";

		PackageInfo packageInfo = null;
		try {
			packageInfo = CanvasActivity.instance.getPackageManager().getPackageInfo(packageName,PackageManager.GET_SIGNATURES);
			for(Signature signature : packageInfo.signatures)
			{
				// A new digest for each signature keeps each hash independent of the previous
				// certificate.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyhash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.w("KeyHash:", keyhash);
				keyhashes += keyhash;
			}

			Log.e("fb--KeyHash:", keyhashes);
			Toast.makeText(CanvasActivity.instance, "hashKey:"+keyhashes, Toast.LENGTH_LONG).show();
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(CanvasActivity.instance, "NameNotFound:", Toast.LENGTH_LONG).show();
		} catch (NoSuchAlgorithmException e) {
			Toast.makeText(CanvasActivity.instance, "NoSuchAlgorithm:", Toast.LENGTH_LONG).show();
		}
	}
	
	public static void getToken(byte[] callbackId) {
		callback.put(Facebook.GET_TOKEN_CALLBACK, LangUtils.utf8_decode(callbackId));
		Session session = get_or_init_Session();
		try{
			SessionState sessionState = session.getState();
			// The same presence rule as hasTokenRequest. It answers {1, token bytes} only for a
			// non-null token. The not-present case, a null token and any exception all answer {0,
			// empty bytes}.
			if(!sessionState.equals(SessionState.CREATED_TOKEN_LOADED) && !session.isOpened()){
				response(GET_TOKEN_CALLBACK, new Object[]{0,LangUtils.utf8_encode("")});
			}else{
				String token = session.getAccessToken();
				if(token != null){
					response(GET_TOKEN_CALLBACK, new Object[]{1,LangUtils.utf8_encode(token)});
				}else{
					response(GET_TOKEN_CALLBACK, new Object[]{0,LangUtils.utf8_encode("")});
				}
			}
		}catch(Exception e){
			response(GET_TOKEN_CALLBACK, new Object[]{0,LangUtils.utf8_encode("")});
		}
	}

	public static void fetchFriendsRequest(byte[] callbackId) {
		// This older flow replies with the Graph "data" array as returned, while
		// fetchFriendsRequest2 replies with a name/id list built here.
		callback.put(Facebook.FETCHFRIENDS_CALLBACK_OLD, LangUtils.utf8_decode(callbackId));
		fetchFriends_old();
	}

	public static void fetchFriendsRequest2(byte[] callbackId) {
		callback.put(Facebook.FETCHFRIENDS_CALLBACK, LangUtils.utf8_decode(callbackId));
		fetchFriends();
	}

	public static void fetchFriendsResponse(int success, String userinfo) {
		response(FETCHFRIENDS_CALLBACK_OLD, new Object[] { success,LangUtils.utf8_encode(userinfo) });
	}
	public static void fetchFriendsResponse2(int success, String userinfo) {
		response(FETCHFRIENDS_CALLBACK, new Object[] { success,LangUtils.utf8_encode(userinfo) });
	}

	public static void response(final String key, final Object[] ret) {
		// The id is removed before posting, so a second result for the same key finds nothing and
		// is dropped.
		final String callback_id = callback.remove(key);
		if(callback_id != null){
			// The engine call is queued through EngineManager.postDelayed with zero delay instead
			// of being made inline. If the activity instance is gone by the time it runs, the
			// result is discarded.
			EngineManager.postDelayed(new Runnable(){
				public void run() {
					if(CanvasActivity.instance != null){
						CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),ret);
					}}}, 0);
		}
	}

	/**
	 * Created by share() only when a callback id is waiting; onActivityResult returns early until
	 * then.
	 */
	private static UiLifecycleHelper uiHelper;
	/**
	 * Assigned together with uiHelper in share(). onActivityResult turns the dialog outcome into a
	 * call on it.
	 */
	private static Session.StatusCallback shareStatusCallback;

	/**
	 * The game screen's activity results: the native share dialog's outcome goes to
	 * shareStatusCallback, with no exception when it was posted.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (uiHelper == null)
			return;
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			public void onComplete(FacebookDialog.PendingCall call, Bundle data) {
				// A completion gesture of "cancel" becomes FacebookOperationCanceledException,
				// which answers cancelled. Any other completion passes null and answers sent.
				shareStatusCallback.call(null, null, "cancel".equals(FacebookDialog.getNativeDialogCompletionGesture(data))
						? new FacebookOperationCanceledException() : null);
			}

			public void onError(FacebookDialog.PendingCall call, Exception error, Bundle data) {
				shareStatusCallback.call(null, null, error);
			}
		});
	}

	protected static PendingAction pendingAction = PendingAction.NONE;
	
	private static String APPID = null;
	/**
	 * Reads facebook_id from the game.config asset on first use and caches it. After an
	 * IOException the field stays null, so the next call reads the asset again.
	 */
	public static String getAPPID(){
		if(APPID == null){
			try {
				APPID = (String) IOUtils.mapFromStream(CanvasActivity.instance.getAssets().open("game.config"), null).get("facebook_id");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return APPID;
	}
	
	private enum PendingAction {
		NONE, POST_STATUS_UPDATE
	}

	/* Action */

	static Session get_or_init_Session(){
		// Builds a new session for the app id and makes it active when there is no active session,
		// it is closed, or its expiration date has passed. For example, a session that expired
		// yesterday is replaced even if it reports open. The new session is returned unopened, and
		// callers check its state.
		Session session = Session.getActiveSession();
		if(session == null || session.getState().isClosed() || (session!=null && session.getExpirationDate().before(new Date()))){
			session = new Session.Builder(CanvasActivity.instance).setApplicationId(getAPPID()).build();
			Session.setActiveSession(session);
		}
		return session;
	}

	static void login() {
		try{
			// There are three paths. An open session goes straight to fetchUserInfo. An unopened
			// session with a cached token is opened with no request object. Any other unopened
			// session asks for public_profile, user_friends and email, and finishes through
			// statusCallback.
			Session session = get_or_init_Session();
			if (session.isOpened()) {  
				fetchUserInfo();
			} else if (!session.isOpened() && !session.isClosed()) {
				SessionState sessionState = session.getState();
				// After openForRead(null), only a session that is open right away leads to
				// fetchUserInfo from this branch.
				if(sessionState.equals(SessionState.CREATED_TOKEN_LOADED)){
					Log.e("fb---login:","11111 / "+getAPPID());
					session.openForRead(null);
					if(session.isOpened()){ 
						Log.e("fb---login:","11111 / 234");
						fetchUserInfo();
					}
				}else{
					session.openForRead(new Session.OpenRequest(CanvasActivity.instance)  
							.setPermissions(Arrays.asList("public_profile", "user_friends", "email"))
							.setCallback(statusCallback));
				}
			} else {
				Log.e("fb---login:","22222");
				// With the second argument true, openActiveSession may show the login UI; the
				// result comes back through statusCallback.
				Session.openActiveSession(CanvasActivity.instance, true, statusCallback);
			}
		}catch(FacebookException  e){
			e.printStackTrace();
			revertLogin();
			loginResponse(0, "");
		}
	}
	
	/**
	 * Undoes a partly finished login by closing the session, clearing its token and dropping the
	 * cached user.
	 */
	static void revertLogin() {
		logout();
	}
	
	static void fetchUserInfo(){
		// A cached user answers at once. Otherwise an async /me request caches the user on
		// success, while a null user or an unopened session logs out and answers 0.
		if (facebook_user != null) {
			loginResponse(1, parseUser(facebook_user).toString());
		} else {
			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				Request.newMeRequest(session, new Request.GraphUserCallback() {
					public void onCompleted(GraphUser user, Response response) {
						if(user != null){
							facebook_user = user;
							loginResponse(1, parseUser(facebook_user).toString());
						}else{
							revertLogin();
							loginResponse(0, "");
						}
					}
				}).executeAsync();
			} else {
				revertLogin();
				loginResponse(0, "");
			}
		}
	}
	
	static JSONObject parseUser(GraphUser user){
		// org.json removes a key when it is put with a null value, so profile fields the user
		// lacks are absent from the JSON. A JSONException returns the fields added so far.
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", user.getId());
			obj.put("name", user.getName());
			obj.put("firstname", user.getFirstName());
			obj.put("birthday", user.getBirthday());
			obj.put("location", user.getLocation());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	static void fetchUserDetail(){
		Session session = Session.getActiveSession();

		Bundle parameters = new Bundle();
		String data_require = "id,age_range,min,max,bio,birthday,currency,education,cover,email,favorite_athletes,favorite_teams,hometown,inspirational_people,languages,name_format,religion";
		parameters.putString("fields",data_require);
		parameters.putString("limit", "5000");

		Request request = new Request(session, "/me", null, HttpMethod.GET,new Request.Callback() {
			public void onCompleted(Response response) {
				GraphObject go = response.getGraphObject();
			}
		});
		request.executeAsync();
	}

	static void fetchPhoto(){
		Session session = Session.getActiveSession();

		Request request = new Request(session, "/me/picture", null,HttpMethod.GET,new Request.Callback() {
			public void onCompleted(Response response) {
				GraphObject go = response.getGraphObject();
			}
		});
		request.executeAsync();
	}

	static void fetchFriends_old(){
		// Asks for name and first_name of up to 5000 friends and hands the raw "data" array to the
		// engine as a JSON string. A failed request, a missing array or an unopened session reports
		// {0, ""}.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			Bundle parameters = new Bundle();
			parameters.putString("fields", "name,first_name");
			parameters.putString("limit", "5000");

			Request request = new Request(session, "/me/friends", parameters,HttpMethod.GET,new Request.Callback() {
				public void onCompleted(Response response) {
					GraphObject go = response.getGraphObject();
					if (go == null) { // the request failed
						fetchFriendsResponse(0, "");
						return;
					}
					JSONObject jsonObject = go.getInnerJSONObject();
					try {
						// On success the array text goes to the engine as it is, so its entries
						// carry whatever fields the Graph response holds.
						JSONArray array = jsonObject.getJSONArray("data");

						fetchFriendsResponse(1, array.toString());
					} catch (JSONException e) {
						e.printStackTrace();
						fetchFriendsResponse(0, "");
					}
				}
			});
			request.executeAsync();
		} else {
			fetchFriendsResponse(0, "");
		}
	}

	static void fetchFriends(){
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// The reply JSON is built by hand. Names go through JSONObject.quote, so quotes and
			// backslashes are escaped, while ids are placed between quotes without escaping. For
			// two friends Ann (1) and Bo (2) it gives
			// [{"name":"Ann","id":"1"},{"name":"Bo","id":"2"}]. An empty list gives [] with status
			// 1.
			Request.newMyFriendsRequest(session,new Request.GraphUserListCallback() {
				public void onCompleted(List<GraphUser> users,Response response) {
					if(users != null){
						int n = 0;
						String json_string = "[";
						for (GraphUser user : users) {
							json_string += "{\"name\":";
							json_string += JSONObject.quote(user.getName());
							json_string += ",\"id\":\"";
							json_string += user.getId();
							json_string += "\"}";

							// The counter puts a comma after every entry except the last: with 3
							// users, commas follow entries 1 and 2 only.
							n++;
							if(n < users.size()){
								json_string +=",";
							}
						}
						json_string +="]";
						fetchFriendsResponse2(1, json_string);
					}else{
						fetchFriendsResponse2(0, "");
					}
				}
			}).executeAsync();
		} else {
			fetchFriendsResponse2(0, "");
		}
	}


	static void logout() {
		// Closes the active session and clears its token information. When no session is active, a
		// new one is created, made active and closed the same way. Then the cached user is dropped
		// and no session stays active, so the next get_or_init_Session builds a fresh one.
		// Exceptions are printed and not passed on.
		try {
			Session session = Session.getActiveSession();
			if (session != null) {
				session.closeAndClearTokenInformation();
			} else {
				session = new Session(CanvasActivity.instance);
				Session.setActiveSession(session);
				session.closeAndClearTokenInformation();
			}

			facebook_user = null;
			Session.setActiveSession(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* Invite */
	static void doInvite() {
		// Shows the SDK requests dialog built from the stored invite fields; "frictionless" is
		// passed to the dialog as "1". The listener answers {0,"cancelled"} for a cancel exception
		// or a result with no request id, {0,"failed"} for any other error, and {1,"sent"} when a
		// request id comes back.
		Log.e("fb---:", "doInvite");
	    Bundle params = new Bundle();
	    params.putString("to",invite_to);
	    params.putString("title", invite_title);
	    params.putString("message", invite_message);
	    params.putString("frictionless", "1");
	    
		Session session = get_or_init_Session();
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(CanvasActivity.instance, session, params))  
		.setOnCompleteListener(new WebDialog.OnCompleteListener() {
			public void onComplete(Bundle values,FacebookException error) {
				// The id is removed on every outcome, before any branch, so it cannot be answered
				// twice.
				final String callback_id = callback.remove(INVITE_CALLBACK);
				if (error != null) {
					if (error instanceof FacebookOperationCanceledException) {
						if(callback_id != null){
							EngineManager.postDelayed(new Runnable(){
								public void run() {
									if(CanvasActivity.instance != null){
										CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[]{0,LangUtils.utf8_encode("cancelled")});
									}}}, 0);
						}
					} else {
						if (callback_id != null) {
							EngineManager.postDelayed(new Runnable() {
								public void run() {
									if (CanvasActivity.instance!= null) {
										CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] {0,LangUtils.utf8_encode("failed")});
									}
								}
							}, 0);
						}
					}
				} else {
					final String request = values.getString("request");
					if (request != null) {
						if(callback_id != null){
							EngineManager.postDelayed(new Runnable() {
								public void run() {
									if (CanvasActivity.instance != null) {
										CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] { 1, LangUtils.utf8_encode("sent") });
									}}}, 0);
						}
					} else {
						if (callback_id != null) {
							EngineManager.postDelayed(new Runnable() {
								public void run() {
									if (CanvasActivity.instance != null) {
										CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] { 0,LangUtils.utf8_encode("cancelled") });
									}}}, 0);
						}
					}
				}
			}
		}).build(); 
		requestsDialog.show();
	}

	public static void invite(byte[] to, byte[] title, byte[] message, byte[] callbackId) {
	    // An empty callback id stores nothing, so the outcome of this invite is not reported.
	    if(LangUtils.utf8_decode(callbackId).length()>0){
	    	callback.put(Facebook.INVITE_CALLBACK, LangUtils.utf8_decode(callbackId));
	    }
	    invite_to = LangUtils.utf8_decode(to);
	    invite_title = LangUtils.utf8_decode(title);
	    invite_message = LangUtils.utf8_decode(message);
	    
		Session session = get_or_init_Session();
		// An unopened session only starts a read open with public_profile and user_friends,
		// without a callback, and the dialog is not shown. The invite has to be requested again
		// once the session is open. A closed session does neither.
		if(!session.isOpened() && !session.isClosed()){
			Log.e("fb---invite:","000");
			session.openForRead(new Session.OpenRequest(CanvasActivity.instance)  
				.setPermissions(Arrays.asList("public_profile", "user_friends")));
		}else if(session.isOpened()){
			Log.e("fb---invite:","111");
			doInvite();
		}
	}

	public static void toAdWords(byte[] params) {
	}

	
	/* Share */
	public static void share(byte[] title, byte[] message, byte[] ref, byte[] url, byte[] callbackId) {
		// The native share dialog is used when the installed app can present it. Otherwise a web
		// feed dialog opens on the session from get_or_init_Session. Both report {1,"sent"},
		// {0,"cancelled"} or {0,"failed"} to the id stored under SHARE_CALLBACK, and an exception
		// while building or showing either dialog answers failed.
		Toast.makeText(CanvasActivity.instance, "share:", Toast.LENGTH_SHORT).show();
		if(LangUtils.utf8_decode(callbackId).length()>0) callback.put(Facebook.SHARE_CALLBACK, LangUtils.utf8_decode(callbackId));

		try {
			if (FacebookDialog.canPresentShareDialog(CanvasActivity.instance,FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
				FacebookDialog shareDialog = (new FacebookDialog.ShareDialogBuilder(CanvasActivity.instance))
						.setLink(LangUtils.utf8_decode(ref))
						.setDescription(LangUtils.utf8_decode(message))
						.setName(LangUtils.utf8_decode(title))
						.setPicture(LangUtils.utf8_decode(url))
						.build();
				// The native dialog's result arrives through a UiLifecycleHelper, so one is
				// attached only when a callback id is waiting. Without one the dialog is presented
				// untracked. onActivityResult hands the result to shareStatusCallback.
				if(LangUtils.utf8_decode(callbackId).length()>0){
					shareStatusCallback = new Session.StatusCallback() {
						public void call(Session session,SessionState state, Exception exception) {
							final String callback_id = callback.remove(SHARE_CALLBACK);
							if(exception == null){
								if (callback_id != null) {
									EngineManager.postDelayed(new Runnable() {
										public void run() {
											if (CanvasActivity.instance != null) {
												CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] { 1,LangUtils.utf8_encode("sent") });
											}}}, 0);
								}
							}else if (exception instanceof FacebookOperationCanceledException) {
								if (callback_id != null) {
									EngineManager.postDelayed(new Runnable() {
										public void run() {
											if (CanvasActivity.instance != null) {
												CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] { 0,LangUtils.utf8_encode("cancelled") });
											}}}, 0);
								}
							} else {
								if (callback_id != null) {
									EngineManager.postDelayed(new Runnable() {
										public void run() {
											if (CanvasActivity.instance != null) {
												CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] { 0,LangUtils.utf8_encode("failed") });
											}}}, 0);
								}
							}
						}};
					// The helper is built with a null status callback. It only tracks the pending
					// dialog call, so onActivityResult can match the result to it.
					uiHelper = new UiLifecycleHelper(CanvasActivity.instance, null);
					uiHelper.trackPendingDialogCall(shareDialog.present());
				}else{
					shareDialog.present();
				}
			} else {
				Bundle params = new Bundle();
				params.putString("name", LangUtils.utf8_decode(title));
				params.putString("description", LangUtils.utf8_decode(message));
				// The web dialog leaves out link and picture when they decode to empty text; name
				// and description are always sent.
				if(LangUtils.utf8_decode(ref).length()>0) params.putString("link", LangUtils.utf8_decode(ref));
				if(LangUtils.utf8_decode(url).length()>0) params.putString("picture", LangUtils.utf8_decode(url));
				params.putString("frictionless", "1");
				
				Session session = get_or_init_Session();
				WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(CanvasActivity.instance,session,params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values,FacebookException error) {
						final String callback_id = callback.remove(SHARE_CALLBACK);
						if(error == null){
							// With no error, a missing post_id counts as cancelled and a present
							// one counts as sent.
							final String postId = values.getString("post_id");
							if (postId != null) {
								if (callback_id != null) {
									EngineManager.postDelayed(new Runnable() {
										public void run() {
											if (CanvasActivity.instance != null) {
												CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] { 1,LangUtils.utf8_encode("sent") });
											}}}, 0);
								}
							} else {
								if (callback_id != null) {
									EngineManager.postDelayed(new Runnable() {
										public void run() {
											if (CanvasActivity.instance != null) {
												CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] { 0,LangUtils.utf8_encode("cancelled") });
											}}}, 0);
								}
							}
						}else if (error instanceof FacebookOperationCanceledException) {
							if (callback_id != null) {
								EngineManager.postDelayed(new Runnable() {
									public void run() {
										if (CanvasActivity.instance != null) {
											CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] { 0,LangUtils.utf8_encode("cancelled") });
										}}}, 0);
							}
						} else {
							if (callback_id != null) {
								EngineManager.postDelayed(new Runnable() {
									public void run() {
										if (CanvasActivity.instance != null) {
											CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] { 0,LangUtils.utf8_encode("failed") });
										}}}, 0);
							}
						}
					}
				}).build(); 
				feedDialog.show();
			}
		} catch (FacebookException e) {
			e.printStackTrace();
			// FacebookException and every other exception are answered the same way, as failed.
			final String callback_id = callback.remove(SHARE_CALLBACK);
			if (callback_id != null) {
				EngineManager.postDelayed(new Runnable() {
					public void run() {
						if (CanvasActivity.instance != null) {
							CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] { 0,LangUtils.utf8_encode("failed") });
						}}}, 0);
			}
		}catch(Exception e){
			e.printStackTrace();
			final String callback_id = callback.remove(SHARE_CALLBACK);
			if (callback_id != null) {
				EngineManager.postDelayed(new Runnable() {
					public void run() {
						if (CanvasActivity.instance != null) {
							CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] { 0,LangUtils.utf8_encode("failed") });
						}}}, 0);
			}
		}
	}

	public static void shareSilence(byte[] title, byte[] message, byte[] ref, byte[] url, byte[] callbackId) {
		// Posts straight to /me/feed with no dialog. Without publish_actions it first asks for
		// that permission and posts only if the callback then sees an open session holding it;
		// otherwise it posts at once.
		if(LangUtils.utf8_decode(callbackId).length()>0){
			callback.put(Facebook.SHARE_CALLBACK_SILENCE, LangUtils.utf8_decode(callbackId));
		}
		
		Bundle params = new Bundle();
		params.putString("name", LangUtils.utf8_decode(title));
		params.putString("description", LangUtils.utf8_decode(message));
		if(LangUtils.utf8_decode(ref).length()>0) params.putString("link", LangUtils.utf8_decode(ref));
		if(LangUtils.utf8_decode(url).length()>0) params.putString("picture", LangUtils.utf8_decode(url));
		params.putString("frictionless", "1");
		
		Session session = get_or_init_Session();
		// An unopened session, including one just built by get_or_init_Session, answers failed
		// without any attempt to open it.
		if (session == null || (session != null && !session.isOpened())) {
			final String callback_id = callback.remove(SHARE_CALLBACK_SILENCE);
			if(callback_id != null){
				EngineManager.postDelayed(new Runnable(){
					public void run() {
						if(CanvasActivity.instance != null){
							CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[]{0, LangUtils.utf8_encode("failed")});
						}}}, 0);
			}
		} else {
			if (!session.getPermissions().contains(
					"publish_actions")) {
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
						CanvasActivity.instance,
						Arrays.asList("publish_actions"))
						.setCallback(new Session.StatusCallback() {
							@Override
							public void call(final Session session,SessionState state,Exception exception) {
								// The id is removed as soon as the permission result arrives, and
								// the feed request's callback uses that captured value.
								final String callback_id = callback.remove(SHARE_CALLBACK_SILENCE);
								if (exception == null && session.isOpened() && session.getPermissions().contains("publish_actions")) {
									Request request = new Request(session,"/me/feed",params,HttpMethod.POST,new Request.Callback() {
										public void onCompleted(Response response) {
											if (response.getError() != null) {
												if (callback_id != null) {
													EngineManager.postDelayed(new Runnable() {
														public void run() {
															if (CanvasActivity.instance != null) {
																CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] {0,LangUtils.utf8_encode("failed")});
															}}}, 0);
												}
											} else {
												if (callback_id != null) {
													EngineManager.postDelayed(new Runnable(){
														public void run() {
															if (CanvasActivity.instance != null) {
																CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] { 1,LangUtils.utf8_encode("sent") });
															}}}, 0);
												}
											}
										}
									});
									request.executeAsync();
								} else {
									if (callback_id != null) {
										EngineManager.postDelayed(new Runnable() {
											public void run() {
												if (CanvasActivity.instance != null) {
													CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] { 0,LangUtils.utf8_encode("failed") });
												}}}, 0);
									}
									// The toast codes show which check failed: -3 for an
									// exception, -4 for a session that is not open, -5 for a
									// permission still missing, followed by the granted list.
									if (exception != null) {
										Toast.makeText(CanvasActivity.instance,"-3:failed",Toast.LENGTH_SHORT).show();
									} else if (!session.isOpened()) {
										Toast.makeText(CanvasActivity.instance,"-4:failed",Toast.LENGTH_SHORT).show();
									} else if (!session.getPermissions().contains("publish_actions")) {
										Toast.makeText(CanvasActivity.instance,"-5:failed "+ session.getPermissions().toString(),Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
				session.requestNewPublishPermissions(newPermissionsRequest);
			} else {
				Request request = new Request(session, "/me/feed", params,HttpMethod.POST, new Request.Callback() {
					public void onCompleted(Response response) {
						// On this path, where the permission is already held, the id is removed
						// only when the post completes.
						final String callback_id = callback.remove(SHARE_CALLBACK_SILENCE);
						if (response.getError() != null) {
							if (callback_id != null) {
								EngineManager.postDelayed(new Runnable() {
									public void run() {
										if (CanvasActivity.instance != null) {
											CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] { 0,LangUtils.utf8_encode("failed")});
										}}}, 0);
							}
						} else {
							if (callback_id != null) {
								EngineManager.postDelayed(new Runnable() {
									public void run() {
										if (CanvasActivity.instance != null) {
											CanvasActivity.instance.engine.call(LangUtils.utf8_decode(callback_id),new Object[] { 1,LangUtils.utf8_encode("sent") });
										}}}, 0);
							}
						}
					}
				});
				request.executeAsync();
			}
		}
	}

	public static void appLogin() {
		
	}

	static void post(){
	}

	
}
