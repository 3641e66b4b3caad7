/*
 * Reads and writes app settings and login state as typed values in one private SharedPreferences
 * file. All state lives in the static context, so init must run before any getter or setter, or
 * getSharedPreferences fails on a null context. Each setter opens its own editor and writes with
 * commit, which blocks until the value is stored. Getters fall back to fixed defaults when a key
 * is absent.
 */
package ru.telsalor.zemgo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ru.telsalor.zemgo.models.TypeSoc;

public class Prefs {
	
	public static final String PREFS_NAME = "ZemgoPrefs";
	
	public static final String DEVICE_ID = "device_id";
	
	public static final String ACCESS_TOKEN = "access_token";
	public static final String ACCESS_TOKEN_TIME = "access_token_time";
	
	public static final String FIRST_NAME_USER = "first_name_user";
	public static final String LAST_NAME_USER = "last_name_user";
	
	public static final String EMAIL_USER = "email_user";
	public static final String PASS_USER = "pass_user";
	
	public static final String SOC_USER_ID = "soc_user_id";
	public static final String SOC_API_TOKEN = "soc_api_token";
	public static final String SOC_TYPE = "soc_type";
	public static final String IS_USER = "is_user";
	public static final String WHAT_LOGIN = "what_login";
	
	public static final String IS_INVISIBLE = "is_invisible";

	public static final String IS_SHOW_TWO_ACTIONS = "is_show_two_actions";
	public static final String IS_SHOW_ACTION_LOW_PRICE = "is_show_action_low_price";
	public static final String IS_SHOW_ACTION_LOW_PRICE_FIRST = "is_show_action_low_price_first";
	public static final String DATE_ACTION_LOW_PRICE = "date_action_low_price";
	public static final String DATE_ACTION_TWO = "date_action_two";

	public static final String USER_ID = "user_id";

	private static Context context;

	public static void init(Context context) {
		Prefs.context = context;
	}

	/**
	 * Looks the file up by name on every call, in MODE_PRIVATE, rather than holding a reference.
	 */
	private static SharedPreferences getSharedPreferences() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getUserFirstName() {
		return getSharedPreferences().getString(FIRST_NAME_USER, "");
	}

	public static void setUserFirstName(String name) {
		getSharedPreferences().edit().putString(FIRST_NAME_USER, name).commit();
	}

	public static String getUserLastName() {
		return getSharedPreferences().getString(LAST_NAME_USER, "");
	}

	public static void setUserLastName(String name) {
		getSharedPreferences().edit().putString(LAST_NAME_USER, name).commit();
	}

	public static String getUserPass() {
		return getSharedPreferences().getString(PASS_USER, "");
	}

	/**
	 * The password is not kept on the device (nothing reads it back: the session goes on with the
	 * server's authHash), so this only clears one stored earlier.
	 */
	public static void setUserPass(String pass) {
		getSharedPreferences().edit().remove(PASS_USER).commit();
	}

	public static String getUserEmail() {
		return getSharedPreferences().getString(EMAIL_USER, "");
	}

	public static void setUserEmail(String email) {
		getSharedPreferences().edit().putString(EMAIL_USER, email).commit();
	}

	/**
	 * The email is written under EMAIL_USER, while pass is passed to setUserPass.
	 */
	public static void setUser(String email,String pass){
		Prefs.setUserEmail(email);
		Prefs.setUserPass(pass);
	}

	public static String getSocToken() {
		return getSharedPreferences().getString(SOC_API_TOKEN, "");
	}

	public static void setSocToken(String token) {
		getSharedPreferences().edit().putString(SOC_API_TOKEN, token).commit();
	}

	/**
	 * Returns -1 when no social user id has been stored.
	 */
	public static long getSocUserId() {
		return getSharedPreferences().getLong(SOC_USER_ID, -1);
	}

	/**
	 * Takes a boxed Long, so passing null throws on unboxing before anything is written.
	 */
	public static void setSocUserId(Long userId) {
		getSharedPreferences().edit().putLong(SOC_USER_ID, userId).commit();
	}

	public static boolean getIsUser() {
		return getSharedPreferences().getBoolean(IS_USER, false);
	}

	/**
	 * Takes a boxed Boolean, so null throws on unboxing.
	 */
	public static void setIsUser(Boolean isUser) {
		getSharedPreferences().edit().putBoolean(IS_USER, isUser).commit();
	}

	public static void setSocType(TypeSoc socType) {
		// Stores the constant's toString form; getSocType matches on the same form when reading it
		// back.
		getSharedPreferences().edit().putString(SOC_TYPE, socType.toString()).commit();
	}

	/**
	 * An absent key gives an empty string, which matches none of the three named types and falls
	 * through to the final default, as does any other unrecognized value.
	 */
	public static TypeSoc getSocType() {
		String type = getSharedPreferences().getString(SOC_TYPE, "");
		if (type.equals(TypeSoc.FB.toString()))
			return TypeSoc.FB;
		else if (type.equals(TypeSoc.MAIL.toString()))
			return TypeSoc.MAIL;
		else if (type.equals(TypeSoc.VK.toString()))
			return TypeSoc.VK;
		else
			return TypeSoc.ZEMGO;
	}

	/**
	 * Returns -1 when no login kind has been stored.
	 */
	public static int getWhatLogin() {
		return getSharedPreferences().getInt(WHAT_LOGIN, -1);
	}

	public static void setWhatLogin(int login) {
		getSharedPreferences().edit().putInt(WHAT_LOGIN, login).commit();
	}
	
	public static String getDeviceId() {
		return getSharedPreferences().getString(DEVICE_ID, "");
	}

	public static void setDeviceId(String deviceId) {
		getSharedPreferences().edit().putString(DEVICE_ID, deviceId).commit();
	}

	public static String getAccessToken() {
		return getSharedPreferences().getString(ACCESS_TOKEN, "");
	}
	
	/**
	 * Returns -1 when no time has been stored.
	 */
	public static long getAccessTokenTime() {
		return getSharedPreferences().getLong(ACCESS_TOKEN_TIME, -1L);
	}

	/**
	 * The token and its time are written in two separate commits, not in one edit.
	 */
	public static void setAccessToken(String accessToken, long time) {
		getSharedPreferences().edit().putString(ACCESS_TOKEN, accessToken).commit();
		getSharedPreferences().edit().putLong(ACCESS_TOKEN_TIME, time).commit();
	}

	/**
	 * The caller must call commit or apply on the returned editor; nothing is saved otherwise.
	 */
	public static SharedPreferences.Editor getEditor() {
		return getSharedPreferences().edit();
	}
	
	
	/**
	 * Reads the flag stored under the IS_INVISIBLE key, which defaults to false.
	 */
	public static boolean getActionVisitors() {
		return getSharedPreferences().getBoolean(IS_INVISIBLE, false);
	}

	public static void setActionVisitors(boolean action) {
		getSharedPreferences().edit().putBoolean(IS_INVISIBLE, action).commit();
	}
	
	public static boolean getActionTwo() {
		return getSharedPreferences().getBoolean(IS_SHOW_TWO_ACTIONS, false);
	}

	public static void setActionTwo(boolean action) {
		getSharedPreferences().edit().putBoolean(IS_SHOW_TWO_ACTIONS, action).commit();
	}
	
	/**
	 * Returns -1 when no date has been stored.
	 */
	public static long getDateActionTwoShow() {
		return getSharedPreferences().getLong(DATE_ACTION_TWO, -1L);
	}

	public static void setDateActionTwoShow(long date) {
		getSharedPreferences().edit().putLong(DATE_ACTION_TWO, date).commit();
	}
	
	public static boolean getActionCoinsLow() {
		return getSharedPreferences().getBoolean(IS_SHOW_ACTION_LOW_PRICE, false);
	}

	public static void setActionCoinsLow(boolean action) {
		getSharedPreferences().edit().putBoolean(IS_SHOW_ACTION_LOW_PRICE, action).commit();
	}
	
	/**
	 * The only boolean here that defaults to true when the key is absent.
	 */
	public static boolean getActionCoinsLowFirst() {
		return getSharedPreferences().getBoolean(IS_SHOW_ACTION_LOW_PRICE_FIRST, true);
	}

	public static void setActionCoinsLowFirst(boolean action) {
		getSharedPreferences().edit().putBoolean(IS_SHOW_ACTION_LOW_PRICE_FIRST, action).commit();
	}
	
	/**
	 * Returns -1 when no date has been stored.
	 */
	public static long getDateActionCoinsLow() {
		return getSharedPreferences().getLong(DATE_ACTION_LOW_PRICE, -1L);
	}

	public static void setDateActionCoinsLow(long date) {
		getSharedPreferences().edit().putLong(DATE_ACTION_LOW_PRICE, date).commit();
	}
	
	/**
	 * The value is stored as an int and widened to long on return; it returns -1 when absent.
	 */
	public static long getUserID() {
		return getSharedPreferences().getInt(USER_ID, -1);
	}
	
	public static void setUserID(int incrementId) {
		getSharedPreferences().edit().putInt(USER_ID, incrementId).commit();
	}
}
