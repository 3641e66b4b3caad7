/*
 * Static helpers for the app: they hold the signed-in user and the related user lists in static
 * fields, each set and read through a pair of accessors, and they cache one image loader and four
 * typefaces loaded from assets. They also format counts and dates, validate text, hash strings,
 * copy streams, and read screen size and connectivity. initFonts must run before getFonts returns
 * anything but null, and setUser must be given a user before getUserInfo or setUserInfo is called.
 * clearUser empties the user and resets the stored login values through Prefs.
 */
package ru.telsalor.zemgo.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.telsalor.zemgo.utils.gson_objects.Data;
import ru.telsalor.zemgo.utils.gson_objects.User;

public class Utils {

	public static final String APP_ID_MAIL_RU = "YOUR_MAIL_RU_APP_ID";
	public static final String APP_ID_VK = "YOUR_VK_APP_ID";
	public static final String APP_ID_FACE = "YOUR_FACEBOOK_APP_ID";
	public static final String testFlightToken = "YOUR_TESTFLIGHT_TOKEN";
	
	/**
	 * Used by CitiesDataBase.getCity as the country_id filter value.
	 */
	public static final String RUSSIA_ID = "3159";
	/**
	 * Null until setUser is called, and null again after clearUser.
	 */
	private static User user;
	
	private static List<User> friends;
	/**
	 * Shared static state that holds whatever the last matching setter stored, with no copying or
	 * validation.
	 */
	private static User mutLikes, likes, iLikes, visitors;
	private static ImageLoader imageLoader;
	
	/**
	 * Keys accepted by getFonts; any other int makes it return null.
	 */
	public static final int FONT_BOLD = 0;
	public static final int FONT_LIGHT = 1;
	public static final int FONT_SEMIBOLD = 2;
	public static final int FONT_REGULAR = 3;	

	private static Typeface tfBold, tfLight, tfSemibold, tfRegular;	
	
	/**
	 * Built lazily on the first call; later calls return the same instance and ignore their
	 * context argument.
	 */
	public static ImageLoader getImageLoader(Context context){
		if(imageLoader == null){
			imageLoader = new ImageLoader(context);
		}
		return imageLoader;
	}
	
	public static User getUser() {
		return user;
	}
	public static void setUser(final User data) {
		user = data;
	}	
	
	public static Data getUserInfo(){
		// Delegates to the stored user, so this throws NullPointerException when no user is set or
		// after clearUser.
		return user.getUserInfo();
	}
	public static void setUserInfo(final Data data){
		user.setUserInfo(data);
	}
	public static boolean isOnline(Context context) {
	
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	 
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which gives false
		// here, as does a network that is neither connected nor connecting.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	public static User getUserMutLikes() {
		return mutLikes;
	}
	public static void setUserMutLikes(User data) {
		mutLikes = data;
	}
	public static List<User> getUserFriends() {
		return friends;
	}
	public static void setUserFriends(List <User> data) {
		friends = data;
	}
	public static User getUserVisitors() {
		return visitors;
	}
	public static void setUserVisitors(User data) {
		visitors = data;
	}	
	public static User getUserLikes() {
		return likes;
	}
	public static void setUserLikes(User data) {
		likes = data;
	}	
	public static User getUserILikes() {
		return iLikes;
	}
	public static void setUserILikes(User data) {
		iLikes = data;
	}	
	/**
	 * Reads all four OpenSans files from assets/fonts on every call and replaces the cached
	 * typefaces.
	 */
	public static void initFonts(Context context){
		tfBold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
		tfLight = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Light.ttf");
		tfSemibold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf");
		tfRegular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");		
		
		
	}
	/**
	 * Returns the cached typeface for a FONT_ constant, or null for an unknown type or before
	 * initFonts has run.
	 */
	public static Typeface getFonts(int type){
		Typeface tf = null;
		switch (type) {
		case FONT_BOLD:
			tf = tfBold;
			break;
		case FONT_LIGHT:
			tf = tfLight;
			break;
		case FONT_SEMIBOLD:
			tf = tfSemibold;
			break;	
		case FONT_REGULAR:
			tf = tfRegular;
			break;		
		default:
			tf = null;
			break;
		}
		return tf;
	}
	/**
	 * Picks the Russian plural form by count: last two digits 5..20, or last digit 0 or 5..9, use
	 * the first form, other counts ending in 1 the second, the rest the third. Example: 21 gives
	 * the second form, 12, 25, 100 and 111 the first, 22 the third.
	 */
	public static String getCountMonets(int count){
		if((count%100<21 && count%100>4) || count%10 == 0 || count%10 > 4){
			return "\u043c\u043e\u043d\u0435\u0442";
		}
		else if(count == 1 || String.valueOf(count).endsWith("1") ){
			return "\u043c\u043e\u043d\u0435\u0442\u0430";
		}
		else{
			return "\u043c\u043e\u043d\u0435\u0442\u044b";
		}		
	}
	/**
	 * Takes a millisecond timestamp as text, drops its last three characters and multiplies by
	 * 1000, which truncates to whole seconds: "12345678" becomes 12345, then 12345000 ms. A string
	 * shorter than three characters throws StringIndexOutOfBoundsException, and non-numeric text
	 * throws NumberFormatException.
	 */
	public static String getDate(String date, boolean withYear){
		String newDate = date.substring(0, date.length()- 3);

		Calendar mydate = Calendar.getInstance();
		long dateInMillis = Long.parseLong(newDate);
		mydate.setTimeInMillis(dateInMillis*1000);

		// Zero-pads the day of month, so 7 becomes "07" and 15 stays "15".
		String day = String.valueOf((mydate.get(Calendar.DATE) < 10) ? "0" + mydate.get(Calendar.DATE) : mydate.get(Calendar.DATE));
		// %tB gives the full month name in the device's default locale.
		String month = String.format(Locale.getDefault(), "%tB", mydate);
		
		if(withYear){
			String year = String.valueOf(mydate.get(Calendar.YEAR));
			return (day +" "+month +" "+year).toUpperCase();
		}
		else{
			Calendar c = Calendar.getInstance();
			int minutes = c.get(Calendar.MINUTE);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int dayofmonth = c.get(Calendar.DAY_OF_MONTH);
			// Returns the fixed string when the day of month and hour match the current time and
			// the current minute is at most 2 above the timestamp's minute.
			if((minutes - mydate.get(Calendar.MINUTE) <= 2) && hour == mydate.get(Calendar.HOUR_OF_DAY) && dayofmonth==mydate.get(Calendar.DATE)){
				return "\u0442\u043e\u043b\u044c\u043a\u043e \u0447\u0442\u043e";
			}
			// Otherwise it builds the uppercased day and the first three letters of the month,
			// then the unpadded hour and the zero-padded minute, so hour 9 and minute 5 give
			// "9:05".
			return ((day +" "+month.substring(0, 3)).toUpperCase() + " " + mydate.get(Calendar.HOUR_OF_DAY) + ":" + ((mydate.get(Calendar.MINUTE)<10) ? "0"+mydate.get(Calendar.MINUTE) : mydate.get(Calendar.MINUTE)));
		}

	}
	/**
	 * Width is in pixels from the default display; the value is logged at error level under the
	 * tag WIDTH before it is compared with 500.
	 */
	public static boolean isDisplayVeryBig(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		Log.e("WIDTH", String.valueOf(width));
		return ((width >= 500)) ? (true) : (false);
	}
	public static int getDisplayWidth(Context c) {
		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		return width;
	}
	public static int getDisplayHeight(Context c) {
		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int height = display.getHeight();
		return height;
	}	
	
	public static void toastTestText(Context c){
		Toast.makeText(c, "\u041d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u043d\u0430 \u0441\u0442\u0430\u0434\u0438\u0438 \u0440\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u043a\u0438", Toast.LENGTH_SHORT).show();
	}
	
	public static void toastText(Context c, String text){
		Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
	}

	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}		
	/**
	 * Tests four character ranges in turn, two Latin and two Cyrillic, and returns true if any one
	 * of them finds a match: "123" gives false, "1a" gives true.
	 */
	public static boolean isContainSymbols(String text) {
		boolean isValid = false;
		Pattern patter = Pattern.compile("[A-Z]");
		Matcher matchers = patter.matcher(text);
		if (matchers.find()) {
			isValid = true;
		}
		patter = Pattern.compile("[a-z]");
		matchers = patter.matcher(text);
		if (matchers.find()) {
			isValid = true;
		}
		patter = Pattern.compile("[А-Я]");
		matchers = patter.matcher(text);
		if (matchers.find()) {
			isValid = true;
		}
		patter = Pattern.compile("[а-я]");
		matchers = patter.matcher(text);
		if (matchers.find()) {
			isValid = true;
		}
		return isValid;
	}
	
	public static boolean isContainsDecimal(String text) {
		boolean isValid = false;
		// The range covers 1 through 9 only, so "100" gives true from its 1 while "000" gives
		// false.
		Pattern patter = Pattern.compile("[1-9]");
		Matcher matchers = patter.matcher(text);
		if (matchers.find()) {
			isValid = true;
		}
		return isValid;
	}	
	
	public final static String md5(final String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform's default charset, so the hash depends on that encoding
			// for non-ASCII input.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF stops the sign extension of negative bytes, so byte -1 gives
				// "ff"; the loop then pads a single digit, so byte 10 gives "a" and then "0a", for
				// 32 lowercase hex characters in all.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when MessageDigest has no MD5 implementation.
		return "";
	}
	/**
	 * Copies in chunks of up to 1024 bytes until read returns -1. It closes neither stream, so the
	 * caller keeps ownership of both.
	 */
	public static void CopyStream(InputStream is, OutputStream os)
	{
		try {
			final int buffer_size = 1024;
			byte[] bytes = new byte[buffer_size];
			for (;;) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		}
		catch (Exception ex) {}
	}	
	public static int getDp(int dp, Context context){
		float scale = context
				.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: with dp 3 and density 1.5,
		// 4.5 + 0.5 = 5.0 gives 5.
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Uses the same three-way count rule as getCountMonets and returns one of three fixed strings,
	 * so 1 and 21 take the second form, 2 takes the third, and 5 and 11 take the first.
	 */
	public static String getCountDays(int count){
		if((count%100<21 && count%100>4) || count%10 == 0 || count%10 > 4){
			return "\u0434\u043d\u0435\u0439";
		}
		else if(count == 1 || String.valueOf(count).endsWith("1") ){
			return "\u0434\u0435\u043d\u044c";
		}
		else{
			return "\u0434\u043d\u044f";
		}		
	}
	public static void clearUser() {
		Utils.setUser(null);	
		// An empty social token means email and password login was used, so those credentials are
		// cleared; otherwise the social token and id are reset. The user ID becomes -1 in both
		// cases.
		if (Prefs.getSocToken().equals("")) {
			Prefs.setUserEmail("");
			Prefs.setUserPass("");
		} else {
			Prefs.setSocToken("");
			Prefs.setSocUserId(-1L);
		}
		Prefs.setUserID(-1);
	}
}
