package com.jalvedex.social;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Receives the parsed results of a PPYUrlAchievementRequest. Every failure arrives as
 * onListFailed.
 */
public interface PPYAchievementDelegate {
    void onDownloadIconSuccess(Bitmap icon);

    void onListFailed();

    void onListSuccess(ArrayList<PPYAchievement> list);

    void onLoadSuccess(PPYAchievement achievement);

    void onUnlockSuccess(boolean unlocked);
}
