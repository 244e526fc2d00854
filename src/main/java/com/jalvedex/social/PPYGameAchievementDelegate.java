package com.jalvedex.social;

/**
 * Receives the results of a PPYGameAchievementRequest. data is the raw response, a byte[] of UTF-8
 * JSON.
 */
public interface PPYGameAchievementDelegate {
    void onListSuccess(PPYGameAchievementRequest request, Object data);

    void onUnlockSuccess(PPYGameAchievementRequest request, Object data);

    void onListFailed(PPYGameAchievementRequest request);
}
