/*
 * A URLRequest that writes its download into the given file, has requireSid turned off, and keeps
 * a caller key for matching.
 */
package com.jalvedex.game;

import com.jalvedex.http.URLRequest;

import java.io.File;
import java.net.URL;

public class GameResourceUrlRequest extends URLRequest {
    public String key;

    public GameResourceUrlRequest(String key, URL url, File file) {
        super(url, true);

        saveFile = file;
        requireSid = false;
        this.key = key;
    }
}
