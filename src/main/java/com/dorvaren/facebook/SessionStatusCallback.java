package com.dorvaren.facebook;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Receives the outcome of the login that Facebook.login() starts. An opened session goes on to
 * the user fetch, as login() does for a session that is already open; a closed one (failed or
 * cancelled login) is reverted and reported as a failed login, as login()'s own failure path does.
 * States in between (opening) are waited out.
 */
public class SessionStatusCallback implements Session.StatusCallback {

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (session.isOpened()) {
			Facebook.fetchUserInfo();
		} else if (session.isClosed()) {
			Facebook.revertLogin();
			Facebook.loginResponse(0, "");
		}
	}
}
