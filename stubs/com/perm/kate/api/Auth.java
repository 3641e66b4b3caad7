/*
 * Stand-in for com.perm.kate.api.Auth of the Kate Mobile VK API sources (not served by any
 * registry), with only the members the app calls. There is no VK sign-in page here: getUrl hands
 * back the redirect address the sign-in page would end at, carrying the token
 * "standin-vkontakte-<id>" and user_id <id>, where <id> is one social id per device, made once and
 * kept in this stand-in's SharedPreferences. The server stand-in accepts only tokens of that form;
 * no real service would.
 */
package com.perm.kate.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

import com.perm.utils.Utils;

public class Auth {

	public static final String redirect_url = "https://oauth.vk.com/blank.html";

	private static final String PREFS = "com.perm.kate.api.standin";
	private static final String KEY_SOCIAL_ID = "socialId";

	/** Used only if no Application can be found (outside an app process). */
	private static String processSocialId;

	/**
	 * The address to open for signing in. The stand-in skips the sign-in page (for which the app id
	 * and scope were meant) and returns the redirect with the granted token.
	 */
	public static String getUrl(String apiId, String scope) {
		String id = socialId();
		return redirect_url + "#access_token=standin-vkontakte-" + id + "&expires_in=0&user_id=" + id;
	}

	/** Reads {access_token, user_id} from the fragment of the redirect address. */
	public static String[] parseRedirectUrl(String url) throws Exception {
		String accessToken = Utils.extractPattern(url, "access_token=(.*?)&");
		String userId = Utils.extractPattern(url, "user_id=(\\d*)");
		if (accessToken == null || accessToken.length() == 0 || userId == null || userId.length() == 0)
			throw new Exception("Failed to parse redirect url " + url);
		return new String[] { accessToken, userId };
	}

	private static synchronized String socialId() {
		Context app = currentApplication();
		if (app == null) {
			if (processSocialId == null)
				processSocialId = newSocialId();
			return processSocialId;
		}
		SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_SOCIAL_ID, null);
		if (id == null) {
			id = newSocialId();
			prefs.edit().putString(KEY_SOCIAL_ID, id).commit();
		}
		return id;
	}

	private static String newSocialId() {
		return String.valueOf(100000000 + new SecureRandom().nextInt(900000000));
	}

	/**
	 * getUrl takes no Context, so the process's Application is looked up the way framework code
	 * does it, through ActivityThread.currentApplication().
	 */
	private static Context currentApplication() {
		try {
			return (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}
}
