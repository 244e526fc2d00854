/*
 * Tracks each pending asynchronous job the script engine starts (HTTP gets and posts, social
 * queries, achievement calls and delayed notifications) and routes its result back to an engine
 * callback. Each start method bumps the shared requestCount, stores the job in its list under that
 * id, then starts it. The delegates hand results off through EngineManager, lock the engine and
 * then this manager, and call func with {id, 1 or 0, result, param} only if the job is still
 * listed, removing it afterwards. The static helpers convert between JSON and the engine's Map,
 * Vector, int and UTF-8 encoded values.
 */
package com.jalvedex.game;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalvedex.base.EngineManager;
import com.jalvedex.base.GameConstants;
import com.jalvedex.http.URLRequest;
import com.jalvedex.social.GameSocialQuery;
import com.jalvedex.social.PPYGameAchievementDelegate;
import com.jalvedex.social.PPYGameAchievementRequest;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.UrlQueryRequest;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameHttpRequestManager {
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Pending HTTP requests. A request's callback fires only while it is still in this list.
     */
    private ArrayList<GameHttpUrlRequest> requests = new ArrayList<>(10);
    private ArrayList<GameSocialQuery> queries = new ArrayList<>(10);
    private ArrayList<PPYGameAchievementRequest> achieves = new ArrayList<>(10);
    private CommonDelegate commonDelegate = new CommonDelegate();
    /**
     * Notification callbacks waiting for their timer. popNotification removes the first entry
     * whose id matches.
     */
    private ArrayList<NotificationCallback> notifications = new ArrayList<>(10);
    /**
     * Shared counter for ids from every start method, so requests, queries, achievement calls and
     * generated notification ids are numbered from one sequence.
     */
    int requestCount = 0;
    private Notification gameNotification = null;
    private int gameNotificationId = 0;
    private int gameNotificationDelay = 0;
    private QueryDelegate queryDelegate = new QueryDelegate();
    private PPYGameAchievementDelegate achievementDelegate = new AchievementDelegate();

    GameEngine engine;

    public GameHttpRequestManager(GameEngine engine) {
        this.engine = engine;
    }

    /**
     * Returns and removes the first callback with this id, or null. The timer task relies on this:
     * a callback that was already popped or cleared comes back as null, and nothing is shown.
     */
    public synchronized NotificationCallback popNotification(int id) {
        for (int i = 0; i < notifications.size(); i++) {
            if (notifications.get(i).id == id) {
                return notifications.remove(i);
            }
        }
        return null;
    }

    /**
     * Every timer still scheduled will then find nothing to pop, so no status bar notification
     * appears for any of them.
     */
    public synchronized void clearNotifications() {
        notifications.clear();
    }

    public synchronized Notification getNotification() {
        return gameNotification;
    }

    public synchronized int getNotificationId() {
        return gameNotificationId;
    }

    public synchronized int getNotificationDelay() {
        return gameNotificationDelay;
    }

    /**
     * delaytime is in seconds and nparam is unused here. A non-null id replaces the generated
     * one, but requestCount still advances. Returns the notification id, or 0 if scheduling threw.
     */
    public synchronized int addNotification(String title, String content, int icon, int nparam, long delaytime, ObjNative func, Object param, Integer id) {
        try {
            requestCount++;
            final NotificationCallback fcb = new NotificationCallback();
            // A caller-supplied id is used as is. With duplicate ids, popNotification returns the
            // earliest matching entry.
            fcb.id = id != null ? id : requestCount;
            fcb.func = func;
            fcb.param = param;
            notifications.add(fcb);
            final int notificationId = fcb.id;

            // delaytime is the delay in seconds before the status bar notification is shown
            final Timer timer = new Timer(true);
            // The timer is a daemon, so a pending task does not keep the process alive. For
            // example, a delaytime of 5 schedules the task 5000 ms later.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel(); // its only task: the timer's thread ends after it
                    // This runs on the timer thread and takes the manager lock only for the pop.
                    NotificationCallback fcb = popNotification(notificationId);
                    LogUtils.d("run notification :id: %d, fcb: %s, canvas: %s", notificationId, fcb, CanvasActivity.instance);
                    Context context = EngineManager.getApplicationContext();
                    // The notification is posted only while CanvasActivity.instance is null and
                    // the callback was still pending.
                    if (context != null && fcb != null && CanvasActivity.instance == null) {
                        Intent i = new Intent(context, ResumeGameService.class);
                        // A data URI built from the current time makes each Intent distinct, so
                        // PendingIntent.getService with request code 0 does not return an earlier
                        // PendingIntent that carries an old notification_id.
                        i.setData(Uri.parse("test://" + System.currentTimeMillis()));
                        i.putExtra("notification_id", fcb.id);
                        PendingIntent appIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
                        GameConstants.showStatusBarNotification(context,
                                title, content, icon, appIntent, fcb.id);
                    }
                }
            }, delaytime * 1000);

            return fcb.id;
        } catch (Exception e) {
            LogUtils.w(e, "failed in showNotification");
        }
        // Reached only when scheduling threw, for example when a negative delaytime makes schedule
        // reject the task. The callback stays in notifications in that case.
        return 0;
    }

    /**
     * Works like add but uses GameHttpPostRequest to send data with the given timeout.
     */
    public synchronized int addPost(String path, boolean json, ObjNative func, Object data, int timeout, Object param) {
        requestCount++;
        GameHttpUrlRequest request = new GameHttpPostRequest(requestCount, GameUtils.url(path), json, func, data, timeout, param);
        request.setDelegate(commonDelegate);
        // The request is listed before start, because the delegates call func only for requests
        // still in requests.
        requests.add(request);
        request.start(false);
        return request.id;
    }

    /**
     * Starts a request for GameUtils.url(path). The json flag decides whether the finished body is
     * parsed with jsonString2java or handed to func as raw bytes.
     */
    public synchronized int add(String path, boolean json, ObjNative func, Object param) {
        requestCount++;
        GameHttpUrlRequest request = new GameHttpUrlRequest(requestCount, GameUtils.url(path), json, func, param);
        request.setDelegate(commonDelegate);
        requests.add(request);
        request.start(false);
        return request.id;
    }

    /**
     * timeout is passed on to the request.
     */
    public synchronized int add(String path, boolean json, ObjNative func, int timeout, Object param) {
        requestCount++;
        GameHttpUrlRequest request = new GameHttpUrlRequest(requestCount, GameUtils.url(path), json, func, timeout, param);
        request.setDelegate(commonDelegate);
        requests.add(request);
        request.start(false);
        return request.id;
    }

    /**
     * Linear search that returns null when the id has finished, was cancelled or never existed.
     */
    public synchronized GameHttpUrlRequest find(int id) {
        for (int i = 0; i < requests.size(); i++) {
            GameHttpUrlRequest request = requests.get(i);
            if (request.id == id) {
                return request;
            }
        }
        return null;
    }

    /**
     * Removing the request also makes any callback already queued skip func, because the callback
     * checks requests.contains first.
     */
    public synchronized boolean cancel(int id) {
        GameHttpUrlRequest request = find(id);
        if (request != null) {
            request.cancel();
            requests.remove(request);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks all four pending lists and hands each non-null func and param to engine.touchobj.
     */
    public synchronized void touchCallbacks() {
        for (int i = 0; i < requests.size(); i++) {
            GameHttpUrlRequest request = requests.get(i);
            if (request.func != null) {
                engine.touchobj(request.func);
            }
            if (request.param != null) {
                engine.touchobj(request.param);
            }
        }

        for (int i = 0; i < queries.size(); i++) {
            GameSocialQuery query = queries.get(i);
            if (query.func != null) {
                engine.touchobj(query.func);
            }
            if (query.param != null) {
                engine.touchobj(query.param);
            }
        }

        for (int i = 0; i < achieves.size(); i++) {
            PPYGameAchievementRequest request = achieves.get(i);
            if (request.func != null) {
                engine.touchobj(request.func);
            }
            if (request.param != null) {
                engine.touchobj(request.param);
            }
        }

        for (int i = 0; i < notifications.size(); i++) {
            NotificationCallback fcb = notifications.get(i);
            if (fcb.func != null) {
                engine.touchobj(fcb.func);
            }
            if (fcb.param != null) {
                engine.touchobj(fcb.param);
            }
        }
    }

    /**
     * Parses text into engine values through json2java and returns null on any failure, including
     * null input. For example, "42" is wrapped as "[42]", whose element 0 converts to 42.
     */
    public static Object jsonString2java(String jsonStr) {
        Object result;
        try {
            // Trimming first lets text with leading whitespace still match the { and [ checks.
            jsonStr = jsonStr.trim();
            if (jsonStr.startsWith("{")) {
                JSONObject jsonObj = new JSONObject(jsonStr);
                result = json2java(jsonObj);
            } else if (jsonStr.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(jsonStr);
                result = json2java(jsonArray);
            } else {
                // wrap bare values so they can be parsed as a one-element array
                JSONArray jsonArray = new JSONArray("[" + jsonStr + "]");
                result = json2java(jsonArray.opt(0));
            }
        } catch (Exception e) {
            LogUtils.w("Failed to convert json to script object: " + e);
            result = null;
        }
        return result;
    }

    /**
     * Converts the opposite way to json2java. A List becomes a JSONArray, a Map becomes a
     * JSONObject with keys passed through utf8_decode, byte[] becomes a decoded String, null
     * becomes JSONObject.NULL, and anything else is returned unchanged. A map entry whose
     * conversion or put throws is printed and left out.
     */
    public static Object java2jsonValue(Object obj) {
        if (obj instanceof List) {
            JSONArray array = new JSONArray();
            List list = (List) obj;
            for (Object item : list) {
                array.put(java2jsonValue(item));
            }
            obj = array;
        } else if (obj instanceof Map) {
            JSONObject json = new JSONObject();
            Map map = (Map) obj;
            for (Object key : map.keySet()) {
                try {
                    Object val = map.get(key);
                    val = java2jsonValue(val);
                    json.put(LangUtils.utf8_decode(key), val);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            obj = json;
        } else if (obj instanceof byte[]) {
            obj = LangUtils.utf8_decode(obj);
        } else if (obj == null) {
            obj = JSONObject.NULL;
        }
        return obj;
    }

    /**
     * Converts JSON to engine types, recursing into nested values. Objects become a HashMap with
     * utf8_encode'd keys and arrays become a Vector. Numbers become int through intValue, so 2.9
     * becomes 2. JSONObject.NULL becomes null, booleans become 1 or 0, and strings go through
     * utf8_encode.
     */
    public static Object json2java(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject json = (JSONObject) obj;
            Map map = new HashMap(json.length());
            JSONArray names = json.names();
            // names() is null for an empty object, which yields an empty map.
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.optString(i);
                    map.put(LangUtils.utf8_encode(key), json2java(json.opt(key)));
                }
            }
            obj = map;
        } else if (obj instanceof JSONArray) {
            JSONArray json = (JSONArray) obj;
            Vector array = new Vector(json.length());
            for (int i = 0; i < json.length(); i++) {
                array.add(json2java(json.opt(i)));
            }
            obj = array;
        } else if (obj instanceof Number) {
            obj = ((Number) obj).intValue();
        } else if (obj == JSONObject.NULL) {
            obj = null;
        } else if (obj instanceof Boolean) {
            obj = ((Boolean) obj).booleanValue() ? 1 : 0;
        } else if (obj instanceof String) {
            obj = LangUtils.utf8_encode((String) obj);
        }
        return obj;
    }

    /**
     * value.equals(null) is true for JSONObject.NULL, so that value also prints as null. Anything
     * other than a number, boolean, object or array is quoted with JSONObject.quote of its
     * toString.
     */
    public static String valueToString(final Object value) throws JSONException {
        if (value == null || value.equals(null)) {
            return "null";
        }
        if (value instanceof Number) {
            return JSONObject.numberToString((Number) value);
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof JSONObject) {
            return ((JSONObject) value).toString();
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).toString();
        }
        return JSONObject.quote(value.toString());
    }

    /**
     * Returns an empty string when conversion or serialisation throws.
     */
    public static String jsonDumps(Object obj) {
        try {
            return valueToString(java2jsonValue(obj));
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * A Map becomes key=value pairs joined by &, each part run through Uri.encode, in the map's
     * iteration order. For example, {a: "x y"} gives a=x%20y. A null value encodes to null, which
     * StringBuilder appends as the text null.
     */
    public static String uri_encode(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof byte[]) {
            return Uri.encode(LangUtils.utf8_decode(obj));
        }
        if (obj instanceof Map) {
            Map map = (Map) obj;
            StringBuilder builder = new StringBuilder();
            int cnt = 0;
            for (Object key : map.keySet()) {
                builder.append(uri_encode(key));
                builder.append('=');
                builder.append(uri_encode(map.get(key)));
                // Leaves out the & after the last pair.
                if (cnt < map.size() - 1) {
                    builder.append('&');
                }
                cnt++;
            }
            return builder.toString();
        }
        return Uri.encode(obj.toString());
    }

    /**
     * byte[] input is UTF-8 decoded before Uri.decode. Any other object is decoded from its
     * toString.
     */
    public static String uri_decode(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof byte[]) {
            return Uri.decode(LangUtils.utf8_decode(obj));
        }
        return Uri.decode(obj.toString());
    }

    /**
     * The map becomes a JSONObject with type stored under api, which overwrites any api entry in
     * data. Returns 0 if conversion or start throws, but requestCount has still advanced.
     */
    public synchronized int addQuery(String type, Map data, ObjNative func, Object param) {
        try {
            requestCount++;
            JSONObject jsonObject;
            if (data != null) {
                // A Map always converts to a JSONObject, so this cast holds.
                jsonObject = (JSONObject) java2jsonValue(data);
            } else {
                jsonObject = new JSONObject();
            }
            jsonObject.put("api", type);
            GameSocialQuery query = new GameSocialQuery(jsonObject, queryDelegate);
            query.id = requestCount;
            query.func = func;
            query.param = param;

            queries.add(query);
            // The query is listed before it starts, so QueryDelegate can find it.
            new UrlQueryRequest(query).start(false);
            return query.id;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Result is delivered through AchievementDelegate.onListSuccess or onListFailed.
     */
    public synchronized int listAchievements(ObjNative func, Object param) {
        requestCount++;
        PPYGameAchievementRequest request = new PPYGameAchievementRequest(achievementDelegate);
        request.id = requestCount;
        request.func = func;
        request.param = param;
        // The call is listed before it is issued, because AchievementDelegate answers only listed
        // requests.
        achieves.add(request);
        request.getAchievementList();
        return request.id;
    }

    /**
     * A successful unlock is delivered through AchievementDelegate.onUnlockSuccess.
     */
    public synchronized int unlockAchievements(int achievementId, ObjNative func, Object param) {
        requestCount++;
        PPYGameAchievementRequest request = new PPYGameAchievementRequest(achievementDelegate);
        request.id = requestCount;
        request.func = func;
        request.param = param;
        achieves.add(request);
        request.unlock(achievementId);
        return request.id;
    }

    /**
     * Both handlers post a runnable through EngineManager.postDelayed with zero delay. The
     * runnable locks the engine before this manager, in the same order as the other delegates, and
     * calls func only if the query is still listed.
     */
    private class QueryDelegate implements PPYSocialQuery.QueryDelegate {

        public void onQueryFailed(PPYSocialQuery query, final String error) {
            try {
                final GameSocialQuery q = (GameSocialQuery) query;
                EngineManager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (engine) {
                            synchronized (GameHttpRequestManager.this) {
                                if (queries.contains(q)) {
                                    if (q.func != null) {
                                        // Status 0 and the UTF-8 encoded error text mark a
                                        // failure.
                                        engine.callfunc(q.func, new Object[]{q.id, 0, LangUtils.utf8_encode(error), q.param});
                                    }
                                    queries.remove(q);
                                }
                            }
                        }
                    }
                }, 0);
            } catch (Exception e) {
                LogUtils.w("Failed to invoke query failed: " + e);
            }
        }

        public void onQueryResponse(PPYSocialQuery query, final JSONObject response) {
            try {
                final GameSocialQuery q = (GameSocialQuery) query;
                // The response is converted before posting, so the runnable receives ready engine
                // values.
                final Object result = json2java(response);
                EngineManager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (engine) {
                            synchronized (GameHttpRequestManager.this) {
                                if (queries.contains(q)) {
                                    if (q.func != null) {
                                        engine.callfunc(q.func, new Object[]{q.id, 1, result, q.param});
                                    }
                                    queries.remove(q);
                                }
                            }
                        }
                    }
                }, 0);
            } catch (Exception e) {
                LogUtils.w("Failed to invoke query callback: " + e);
            }
        }
    }

    /**
     * Both handlers run their work on the UI thread. On failure func gets status 0 and a null
     * result, and resultCode is not passed on.
     */
    private class CommonDelegate implements URLRequest.RequestDelegate {
        public void requestFailed(URLRequest request, int resultCode) {
            EngineManager.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        GameHttpUrlRequest cb = (GameHttpUrlRequest) request;
                        synchronized (engine) {
                            synchronized (GameHttpRequestManager.this) {
                                if (requests.contains(cb)) {
                                    if (cb.func != null) {
                                        engine.callfunc(cb.func, new Object[]{cb.id, 0, null, cb.param});
                                    }
                                    requests.remove(cb);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.w("Failed to invoke request failed callback: " + e);
                    }
                }
            });
        }

        public void requestFinished(final URLRequest request) {
            EngineManager.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        GameHttpUrlRequest cb = (GameHttpUrlRequest) request;
                        synchronized (engine) {
                            synchronized (GameHttpRequestManager.this) {
                                if (requests.contains(cb)) {
                                    if (cb.func != null) {
                                        byte[] buff = request.getData();
                                        // For json requests the body is decoded as UTF-8 and
                                        // parsed. A parse failure gives func a null result while
                                        // the status stays 1.
                                        if (cb.json) {
                                            String content = IOUtils.decodeData(buff, "UTF-8");
                                            Object result = jsonString2java(content);
                                            engine.callfunc(cb.func, new Object[]{cb.id, 1, result, cb.param});
                                        } else {
                                            // For non-json requests func receives the raw body
                                            // bytes.
                                            engine.callfunc(cb.func, new Object[]{cb.id, 1, buff, cb.param});
                                        }
                                    }
                                    requests.remove(cb);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.w("Failed to invoke request callback: " + e);
                    }
                }
            });
        }
    }

    /**
     * The methods synchronize on the delegate itself, which is separate from the manager lock
     * taken inside each posted runnable. Success handlers cast data to byte[] and parse it as
     * UTF-8 JSON.
     */
    private class AchievementDelegate implements PPYGameAchievementDelegate {

        public synchronized void onListSuccess(final PPYGameAchievementRequest request, final Object data) {
            try {
                EngineManager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (engine) {
                            synchronized (GameHttpRequestManager.this) {
                                if (achieves.contains(request)) {
                                    if (request.func != null) {
                                        Object result = jsonString2java(IOUtils.decodeData((byte[]) data, "UTF-8"));
                                        engine.callfunc(request.func, new Object[]{request.id, 1, result, request.param});
                                    }
                                    achieves.remove(request);
                                }
                            }
                        }
                    }
                }, 0);
            } catch (Exception e) {
                LogUtils.w("Failed to invoke request failed callback: " + e);
            }
        }

        public synchronized void onUnlockSuccess(final PPYGameAchievementRequest request, final Object data) {
            try {
                EngineManager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (engine) {
                            synchronized (GameHttpRequestManager.this) {
                                if (achieves.contains(request)) {
                                    if (request.func != null) {
                                        Object result = jsonString2java(IOUtils.decodeData((byte[]) data, "UTF-8"));
                                        engine.callfunc(request.func, new Object[]{request.id, 1, result, request.param});
                                    }
                                    achieves.remove(request);
                                }
                            }
                        }
                    }
                }, 0);
            } catch (Exception e) {
                LogUtils.w("Failed to invoke request failed callback: " + e);
            }
        }

        public synchronized void onListFailed(final PPYGameAchievementRequest request) {
            try {
                EngineManager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (engine) {
                            synchronized (GameHttpRequestManager.this) {
                                if (achieves.contains(request)) {
                                    if (request.func != null) {
                                        // Status 0 with a null result marks a failed listing.
                                        engine.callfunc(request.func, new Object[]{request.id, 0, null, request.param});
                                    }
                                    achieves.remove(request);
                                }
                            }
                        }
                    }
                }, 0);
            } catch (Exception e) {
                LogUtils.w("Failed to invoke request failed callback: " + e);
            }
        }
    }

}
