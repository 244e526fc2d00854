/*
 * Builds and sends the login POST to the social server, then reads its composite JSON reply and
 * acts on each command in it. tryLogin creates the static instance, which is its own request
 * delegate; on failure requestFailed restarts that same instance after loginInterval ms. setData
 * unwraps a "__COMPOSITE__" body: each payload command goes to handleResponse, and the kept data
 * becomes the "__ORIGINAL__" object's text. Command 0 starts the persistent connection and
 * registers this object for command 600, so onConnectionEstablished sends 600 and
 * handleServerResponse then calls the script's onPotpLogin on the UI thread.
 */
package com.jalvedex.game.external;

import android.os.Build;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.base.RR;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameUtils;
import com.jalvedex.http.URLRequest;
import com.jalvedex.potp.PapayaThreadManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/*
* 登陆验证
*
* 发送登陆请求，接受服务器数据并分析
* */

public class URLLoginRequest extends URLRequest implements PapayaThreadManager.PotpConnectionDelegate,
        PapayaThreadManager.CmdHandler, URLRequest.RequestDelegate {

    /**
     * Delay in milliseconds before requestFailed restarts the login; 1500 means a retry every 1.5
     * s for as long as requests keep failing.
     */
    private int loginInterval = 1500;
    private static URLLoginRequest instance;
    /**
     * File name under the app's private files directory that keeps the server-issued credential
     * between launches; initRequest reads it, and commands -3 and -2 rewrite or delete it.
     */
    public static final String FILE_CREDENTIAL = "__game_credential__";

    /**
     * Sent as "api_version" in the login POST, while CHAT_MODEL and SDK_VERSION below are only
     * sent inside command 600.
     */
    public static int SOCIAL_VERSION = 181;
    public static int CHAT_MODEL = 9;
    public static int SDK_VERSION = 150;
    /**
     * Sent both as the POST "lang" field and inside command 600, so it must be set before tryLogin
     * to reach both.
     */
    public static String Lang = "en";
    private static boolean inrequest; // 登陆是否正在进行中的标志
    /**
     * Read only in initRequest, so a value set after tryLogin is not sent until the next tryLogin.
     */
    public static JSONObject appfloodData = null; // appflood的数据信息

    /**
     * All parameters, the credential file included, are read once here, so a delayed retry resends
     * the same values.
     */
    private URLLoginRequest() {
        requireSid = false; // 不需要sid
        initRequest(); // 其他参数初始化
    }

    private void initRequest() {
        Map<String, Object> params = new HashMap<String, Object>();
        int api_version = SOCIAL_VERSION;
        params.put("api_version", api_version);
        int model = 6;
        params.put("model", model);
        // Both device ids pass through IOUtils.encrypt before being sent.
        params.put("device", IOUtils.encrypt(SplashActivity.ANDROID_ID));
        params.put("device2", IOUtils.encrypt(SplashActivity.TELE_DEVICE_ID));
        int encrypted = 1; // 是否加密
        params.put("encrypt", encrypted);
        params.put("app_id", RR.PACKAGE_NAME);
        params.put("api_key", SplashActivity.Social_Key);
        int db_version = -1; // 数据库版本
        params.put("db_version", db_version);
        params.put("lang", Lang); // 语言，默认是en
        params.put("source", SplashActivity.Source);
        params.put("fast_login", 1);
        if (appfloodData != null) {
            // 放入appflood的数据信息
            params.put("appflood_data", appfloodData);
        }

        // 本地保存的用户凭证及其签名
        File file = new File(EngineManager.getApplicationContext().getFilesDir(), FILE_CREDENTIAL);
        // The credential is only sent when the file exists and is not empty; its signature is the
        // md5 of the credential text followed by the social key.
        if (file.exists() && file.length() > 0) {
            byte[] bytes = IOUtils.dataFromFile(file);
            String credential = LangUtils.utf8String(bytes, null);
            if (LangUtils.isNotEmpty(credential)) {
                params.put("__credential", credential);
                params.put("__sig", IOUtils.md5(credential + SplashActivity.Social_Key));
            }
        }

        String _params = "";
        // Values go in as strings, a null becoming ""; HashMap order means parameter order in the
        // POST and the log is not fixed.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String _key = entry.getKey();
            String _value = (entry.getValue() == null) ? "" : entry.getValue().toString();
            addPostParam(_key, _value);
            // 凭证和签名不写入日志
            _params += "&" + _key + "=" + (_key.startsWith("__") ? "***" : _value);
        }
        // The URL is built from the "json_login" path on the configured social server.
        url = GameUtils.url("json_login", EngineConfig.SocialServer);
        LogUtils.d("login url: %s  + %s", toString(), _params);
    }

    // 静态创建登陆请求
    public synchronized static void tryLogin() {
        // Each call replaces the static instance, so the credential file is read again;
        // requestFailed retries through this field, that is, the latest instance.
        instance = new URLLoginRequest();
        instance.setDelegate(instance);
        instance.start(true);
    }

    // 设置服务器返回的数据

    @Override
    public void setData(byte[] data) {
        // The raw body and its length are stored first, so a reply without "__COMPOSITE__" is kept
        // as received.
        this.data = data;
        // 设置好数据已更新哦
        setDataLength(this.data == null ? 0 : this.data.length);

        String dataString = LangUtils.utf8String(this.data, "");
        if (dataString.contains("__COMPOSITE__")) {
            dataString = parseCompositeString(dataString);
            // A null result means the body was not a JSON object, and the raw data stays in place.
            if (dataString != null) {
                this.data = LangUtils.getBytes(dataString);
                setDataLength(this.data.length);
            }
        }
    }
    // 处理相关的服务端返回
    private String parseCompositeString(String dataString) {
        LogUtils.d("login response data: %s", dataString);
        JSONObject json = LangUtils.parseJsonObject(dataString);
        LogUtils.d("json: %s", json);
        String result = null;
        if (json != null) {
            JSONObject original = LangUtils.getJsonObject(json, "__ORIGINAL__");
            LogUtils.d("json: original %s", original);
            // The "__ORIGINAL__" object as text, or "" when it is missing.
            result = LangUtils.toString(original, "");
            LogUtils.d("json: original  ret %s", result);
            // SDK 8及以上去掉转义的斜杠
            if (LangUtils.intValue(Build.VERSION.SDK, 0) >= 8) {
                result = result.replaceAll("\\\\/", "/");
            }

            int compositeType = LangUtils.getJsonInt(json, "__COMPOSITE__");
            JSONArray compositePayload = LangUtils.getJsonArray(json, "__PAYLOAD__");
            LogUtils.d("json: type :%d, payload: %s", compositeType, compositePayload);
            // Type 1 means the payload is one command such as [0, ...]; any other type means an
            // array of commands, e.g. [[-3,"x"],[0,...]], handled in order.
            if (compositeType == 1) { // payload本身就是单条命令
                // 开始处理response
                handleResponse(compositePayload);
            } else {
                for (int i = 0; i < compositePayload.length(); ++i) {
                    handleResponse(compositePayload.optJSONArray(i));
                }
            }
        }
        return result;
    }

    /* 根据收到的消息进行不同的相应行为 */

    public void handleResponse(JSONArray json) {
        LogUtils.d("handle response: %s", json);
        if (json == null)
            return;
        try {
            // optInt gives 0 for a missing or non-numeric first element, which selects case 0;
            // codes other than 0, -2 and -3 are ignored.
            int cmd = json.optInt(0);
            LogUtils.d("handle cmd: %d", cmd);
            switch (cmd) {
                case 0:
                    // The whole command array goes to loginSuccess before the connection starts,
                    // and this object is then registered for command 600 and as connection
                    // delegate.
                    EngineManager.loginSuccess(json); // 登陆成功
                    EngineManager.papaya().start(EngineConfig.SERVER_ADDRESS, EngineConfig.POTP_port);
                    EngineManager.papaya().registerCmds(this, 600);
                    EngineManager.papaya().addConnectionDelegate(this);
                    break;
                case -2: { // 删除本地凭证
                    File file = new File(EngineManager.getApplicationContext().getFilesDir(), FILE_CREDENTIAL);
                    IOUtils.deleteFile(file);
                    break;
                }
                case -3: { // 更新本地凭证，为空时删除
                    File file = new File(EngineManager.getApplicationContext().getFilesDir(), FILE_CREDENTIAL);
                    // A missing second element yields null and deletes the file; otherwise the
                    // text overwrites it and is sent by the next initRequest.
                    String credential = json.optString(1, null);
                    if (LangUtils.isEmpty(credential)) {
                        IOUtils.deleteFile(file);
                    } else {
                        byte[] bytes = LangUtils.getBytes(credential);
                        IOUtils.writeBytesToFile(file, bytes);
                    }
                    break;
                }
            }
        } catch (Throwable e) {

            LogUtils.d("error");
            // Errors are logged with the payload and swallowed, so in a composite reply the
            // remaining commands still run.
            LogUtils.e(e, "Failed to process payload %s", json);
        }
    }

    // 连接建立后发送登陆命令600
    public void onConnectionEstablished() {
        // Nothing is sent unless the connection runs and the social key is set.
        if (EngineManager.papaya().isRunning() && SplashActivity.Social_Key != null) {
            // The arguments are positional after code 600, so reordering them changes what each
            // slot carries.
            EngineManager.papaya().send(
                    600, // cmd
                    CHAT_MODEL,
                    SDK_VERSION,
                    SplashActivity.ANDROID_ID,
                    SplashActivity.Social_Key,
                    SplashActivity.WIDTH,
                    RR.PACKAGE_NAME,
                    SplashActivity.HEIGHT,
                    Lang,
                    EngineManager.getGameSession().getUID(),
                    EngineManager.getGameSession().getSessionKey(),
                    1);
        }
    }


    /**
     * A lost connection triggers no new login here.
     */
    public void onConnectionLost() {
    }

    // 命令600的返回表示potp登陆成功
    public void handleServerResponse(Vector<Object> response) {
        // The first element must be an Integer; any other type throws ClassCastException here.
        int cmd = ((Integer) response.elementAt(0)).intValue();
        if (cmd == 600) {
            // Set before any activity check, so the flag is recorded even when no game screen
            // exists.
            CanvasActivity.potpLogined = true;
            // The activity is checked before posting, and again, with its engine, on the UI
            // thread when the runnable runs: the game may have been left in between.
            if (CanvasActivity.instance != null){
                EngineManager.runOnUIThread(new Runnable() { // 放在主线程中运行
                    public void run() {
                        if (CanvasActivity.instance != null && CanvasActivity.instance.engine != null) {
                            // Calls the script function with no arguments.
                            CanvasActivity.instance.engine.call("onPotpLogin", new Object[0]); // js onPotpLogin函数
                            LogUtils.w("call onPotp login in on session update");
                        }
                    }
                });
            }
        }
    }

    // 请求失败
    public void requestFailed(URLRequest request, int error) {
        // 登陆失败时延迟重新登陆
        EngineManager.postDelayed(new Runnable() { // 就是延迟一定时间执行这个线程内部的内容
                    public void run() {
                        // Restarts the latest static instance with its already built parameters;
                        // failures keep retrying every loginInterval with no limit.
                        instance.start(true); // 就是请求登陆哦
                    }
                }, loginInterval
        );
    }

    public void requestFinished(URLRequest request) {
        // Only cleared here, on a finished request; the failure path leaves it untouched.
        inrequest = false;
    }
}
