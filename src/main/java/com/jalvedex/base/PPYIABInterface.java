/*
 * Sends in-app purchase data for server verification and reports the outcome to a caller's
 * delegate. Depending on configuration, the data goes either through the engine's messaging
 * channel or as an HTTP request whose callbacks land in this class. This class then forwards the
 * success flag, the request id and the decoded response to the delegate stored on the request.
 */
package com.jalvedex.base;

import com.jalvedex.game.GameUtils;
import com.jalvedex.http.URLRequest;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import java.net.URL;

public class PPYIABInterface extends PPYIABInterfaceBase implements URLRequest.RequestDelegate {

    @Override
    public void purchaseRequest(String data, String requestId, IABDelegate delegate) {
        if (EngineConfig.CONFIG.containsKey("iab_potp")) {
            // Example: a GAMEID of 12 gives chunk id 1200. On this path no request object is made,
            // so this class never calls the delegate.
            int chunkid = EngineConfig.GAMEID * 100;
            EngineManager.papaya().send(173, chunkid, -1, "google_iab_verify", data);
        } else {
            IABRequest req;
            if (EngineConfig.isBingoApk) {
                String uri = "google_iab_verify?ispotp=True&x=" + data;
                req = new IABRequest(uri, requestId, delegate);
            }   else {
                String uri = "google_iab_verify?x=" + data;
                req = new IABRequest(uri, requestId, delegate);
            }
            // Routes the request's completion callbacks to requestFailed and requestFinished
            // below, which then look up the caller's delegate on the request.
            req.setDelegate(this);
            req.start(true);
        }
    }

    @Override
    public void requestFailed(URLRequest urlRequest, int error) {
        IABRequest iabRequest = (IABRequest) urlRequest;
        if (iabRequest.delegate != null) {
            // A failure reaches the delegate directly, with null data and without posting to the
            // UI thread.
            iabRequest.delegate.onIABFinished(false, iabRequest.requestId, null);
        }
    }

    @Override
    public void requestFinished(URLRequest urlRequest){
        final IABRequest iabRequest = (IABRequest) urlRequest;
        if (iabRequest.delegate != null) {

            // The response is decoded as UTF-8 and handed to the delegate on the UI thread.
            EngineManager.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    String data = IOUtils.decodeData(iabRequest.getData(), "UTF-8");
                    iabRequest.delegate.onIABFinished(true, iabRequest.requestId, data);
                }
            });
        }
    }

    public class IABRequest extends URLRequest {

        public PPYIABInterfaceBase.IABDelegate delegate;
        public String requestId;

        /**
         * If building the URL throws, the error is logged and requestId and delegate stay null, so
         * both callbacks skip the delegate.
         */
        public IABRequest(String uri, String reqid, IABDelegate delegate) {
            try {
                if (EngineConfig.isBingoApk) {
                    this.url = GameUtils.url(uri, new URL("https://payment.provider.example/"));
                } else {
                    this.url = GameUtils.url(uri, EngineConfig.IABServer);
                }
                requestId = reqid;
                this.delegate = delegate;
            } catch (Exception e) {
                LogUtils.w("Failed to create base url :%s", e);
            }
        }
    }
}
