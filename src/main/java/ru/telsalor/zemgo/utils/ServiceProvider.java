/*
 * Wraps each backend API method in a typed Java method that sends its arguments as name/value
 * pairs and returns the parsed Gson bean. call runs post and, when post throws or parses to null,
 * builds a failure bean from JSON text, trying with a data array first and dropping it if the type
 * rejects it. post URL-encodes the pairs, adds the app token, the device id and, unless the caller
 * gave one, the current user's authHash, then opens a new HttpURLConnection for each request. The
 * single instance holds an application context, read only when a content: URI is uploaded.
 */
package ru.telsalor.zemgo.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import ru.telsalor.zemgo.models.Attitude;
import ru.telsalor.zemgo.models.ComplainUserType;
import ru.telsalor.zemgo.models.LookingFor;
import ru.telsalor.zemgo.models.SearchFor;
import ru.telsalor.zemgo.models.TypeGrade;
import ru.telsalor.zemgo.utils.gson_objects.AccessTokenBean;
import ru.telsalor.zemgo.utils.gson_objects.ActionCoinsByLowPriceBean;
import ru.telsalor.zemgo.utils.gson_objects.AuthBean;
import ru.telsalor.zemgo.utils.gson_objects.AvatarBean;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;
import ru.telsalor.zemgo.utils.gson_objects.CityRankBean;
import ru.telsalor.zemgo.utils.gson_objects.CountPushesBean;
import ru.telsalor.zemgo.utils.gson_objects.FriendsBean;
import ru.telsalor.zemgo.utils.gson_objects.GeneralUserInfoBean;
import ru.telsalor.zemgo.utils.gson_objects.GiftsBean;
import ru.telsalor.zemgo.utils.gson_objects.LastEventsBean;
import ru.telsalor.zemgo.utils.gson_objects.LastMessageBean;
import ru.telsalor.zemgo.utils.gson_objects.MessageBean;
import ru.telsalor.zemgo.utils.gson_objects.MessagesBean;
import ru.telsalor.zemgo.utils.gson_objects.MoneyBean;
import ru.telsalor.zemgo.utils.gson_objects.PhotoCommentsBean;
import ru.telsalor.zemgo.utils.gson_objects.PhotosBean;
import ru.telsalor.zemgo.utils.gson_objects.PushBean;
import ru.telsalor.zemgo.utils.gson_objects.PushBodyBean;
import ru.telsalor.zemgo.utils.gson_objects.RequestFriendBean;
import ru.telsalor.zemgo.utils.gson_objects.ResetBean;
import ru.telsalor.zemgo.utils.gson_objects.SearchBean;
import ru.telsalor.zemgo.utils.gson_objects.SendPhotoCommentBean;
import ru.telsalor.zemgo.utils.gson_objects.TwoActionsBean;
import ru.telsalor.zemgo.utils.gson_objects.User;
import ru.telsalor.zemgo.utils.gson_objects.UserByAuthHashBean;
import ru.telsalor.zemgo.utils.gson_objects.UserGiftsBean;
import ru.telsalor.zemgo.utils.gson_objects.VerifBean;

/**
 * Client of the backend. Every call is a form POST to {base}/api/{method} with the method's
 * parameters plus token, authHash and deviceId; the base address is the system property
 * "zemgo.server" (DEFAULT_HOST when unset). A failed request gives a bean with result false and an
 * empty data list where data is a list; only createAppKeys throws, so the splash can fall back to
 * the cached token.
 */
public class ServiceProvider {

	public static final String DEFAULT_HOST = "http://www.app.example";

	private static final String TAG = "ServiceProvider";
	/**
	 * Put into both failureMessage fields of every failure bean.
	 */
	private static final String NO_CONNECTION = "Нет связи с сервером";

	/**
	 * Created lazily in the synchronized getInstance, so one instance is shared by all threads.
	 */
	private static ServiceProvider instance;

	/**
	 * One Gson instance parses every response, push and failure bean.
	 */
	private final Gson gson = new Gson();
	/**
	 * Read only by readBase64 for content: URIs; null until a non-null context reaches
	 * getInstance.
	 */
	private Context context;

	private ServiceProvider(Context context) {
		setContext(context);
	}

	/**
	 * Keeps the application context; a null context is allowed and filled in by a later call.
	 */
	public static synchronized ServiceProvider getInstance(Context context) {
		// The first caller creates the instance; later callers only fill in a context that is
		// still missing, and any other context they pass is ignored.
		if (instance == null) {
			instance = new ServiceProvider(context);
		} else if (instance.context == null) {
			instance.setContext(context);
		}
		return instance;
	}

	private void setContext(Context c) {
		if (c != null) {
			// The application context is kept when there is one, so the singleton does not hold on
			// to the activity it was given.
			context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
		}
	}

	// start / auth

	public AccessTokenBean createAppKeys() throws IOException {
		// Uses post, not call, so IO errors and a null parse reach the caller instead of becoming
		// a failure bean.
		return post(AccessTokenBean.class, "createAppKeys");
	}

	public AuthBean authUser(String name, String email, String pass, int gender) {
		// Every value goes as text through String.valueOf, e.g. gender 1 as "1".
		return call(AuthBean.class, "authUser", "name", name, "email", email, "pass", pass, "gender", gender);
	}

	public AuthBean getSocName(String token, long id, String provider) {
		// the social token goes as "socToken", because "token" is the app token of every request
		return call(AuthBean.class, "getSocName", "socToken", token, "id", id, "provider", provider);
	}

	public MoneyBean getUserMoney(String authHash) {
		// Passing authHash here sets post's auth flag, so the stored user's hash is not added a
		// second time; a null authHash is skipped and the stored one is sent instead.
		return call(MoneyBean.class, "getUserMoney", "authHash", authHash);
	}

	public BaseBean restorePass(String email) {
		return call(BaseBean.class, "restorePass", "email", email);
	}

	public UserByAuthHashBean getUserInfoByIncrementId(int incrementId) {
		// With no logged-in user, post sends no authHash at all.
		return call(UserByAuthHashBean.class, "getUserInfoByIncrementId", "incrementId", incrementId);
	}

	// profile / photos

	public GeneralUserInfoBean getUserGeneralInfo(String userId) {
		return call(GeneralUserInfoBean.class, "getUserGeneralInfo", "userId", userId);
	}

	public PhotosBean getPhotosByUserId(int incrementId) {
		return call(PhotosBean.class, "getPhotosByUserId", "incrementId", incrementId);
	}

	public PhotosBean uploadPhoto(String authHash, String[] paths) {
		// Only the first path is sent, so paths must hold at least one element; its file is read
		// and sent in base64 as "file".
		return call(PhotosBean.class, "uploadPhoto", "authHash", authHash, "file", paths[0]);
	}

	public AvatarBean uploadAvatar(String authHash, String path) {
		// The file is read while the body is built, before the connection opens, so a missing file
		// fails the call without any network traffic.
		return call(AvatarBean.class, "uploadAvatar", "authHash", authHash, "file", path);
	}

	public BaseBean photoAsAvatar(String photoId) {
		// There is no authHash argument here, so post adds the stored user's hash.
		return call(BaseBean.class, "photoAsAvatar", "photoId", photoId);
	}

	public BaseBean photoDelete(String photoId) {
		return call(BaseBean.class, "photoDelete", "photoId", photoId);
	}

	public PhotoCommentsBean getPhotoComments(String photoId) {
		return call(PhotoCommentsBean.class, "getPhotoComments", "photoId", photoId);
	}

	public SendPhotoCommentBean sendPhotoComment(String photoId, String text) {
		return call(SendPhotoCommentBean.class, "sendPhotoComment", "photoId", photoId, "text", text);
	}

	// people

	public SearchBean search(int from, int to, boolean isOnline, String country, String city, int page,
			int gender, int lightUpPerPage, int perPage, boolean withPhoto, boolean withVerif) {
		// Booleans go as true or false text, and a null country or city is left out of the body.
		return call(SearchBean.class, "search", "from", from, "to", to, "isOnline", isOnline, "country", country,
				"city", city, "page", page, "gender", gender, "lightUpPerPage", lightUpPerPage, "perPage", perPage,
				"withPhoto", withPhoto, "withVerif", withVerif);
	}

	public FriendsBean getLightUsers(int count) {
		return call(FriendsBean.class, "getLightUsers", "count", count);
	}

	public FriendsBean getWhoLikedMe(String authHash, int page, int perPage) {
		return call(FriendsBean.class, "getWhoLikedMe", "authHash", authHash, "page", page, "perPage", perPage);
	}

	public FriendsBean getILikes(String authHash, int page, int perPage) {
		return call(FriendsBean.class, "getILikes", "authHash", authHash, "page", page, "perPage", perPage);
	}

	public FriendsBean getVisitors(String authHash, int page, int perPage) {
		return call(FriendsBean.class, "getVisitors", "authHash", authHash, "page", page, "perPage", perPage);
	}

	public FriendsBean getMutualLikes(String authHash, int page, int perPage) {
		return call(FriendsBean.class, "getMutualLikes", "authHash", authHash, "page", page, "perPage", perPage);
	}

	public LastEventsBean getLastUsers() {
		return call(LastEventsBean.class, "getLastUsers");
	}

	public BaseBean clearVisitors() {
		return call(BaseBean.class, "clearVisitors");
	}

	public BaseBean sendWinkSmile(String authHash, String userId) {
		return call(BaseBean.class, "sendWinkSmile", "authHash", authHash, "userId", userId);
	}

	// rating

	public ResetBean checkItOutReset(String authHash) {
		return call(ResetBean.class, "checkItOutReset", "authHash", authHash);
	}

	public ResetBean checkItOutGrade(String authHash, TypeGrade grade, String userId) {
		// The TypeGrade value is sent by its constant name.
		return call(ResetBean.class, "checkItOutGrade", "authHash", authHash, "grade", grade, "userId", userId);
	}

	// friends

	public FriendsBean getMyFriends(int incrementId, int page, int perPage) {
		return call(FriendsBean.class, "getMyFriends", "incrementId", incrementId, "page", page, "perPage", perPage);
	}

	public RequestFriendBean getIncomingFriend(int page, int perPage) {
		// No authHash argument, so the current user's hash is added by post.
		return call(RequestFriendBean.class, "getIncomingFriend", "page", page, "perPage", perPage);
	}

	public BaseBean addUserInFriend(String userId) {
		return call(BaseBean.class, "addUserInFriend", "userId", userId);
	}

	public BaseBean getConfirmFriend(String userId) {
		// Takes the sender's user id.
		return call(BaseBean.class, "getConfirmFriend", "userId", userId);
	}

	public BaseBean refuseFriendRequest(String requestId) {
		// Takes the id of the request itself, not of its sender.
		return call(BaseBean.class, "refuseFriendRequest", "requestId", requestId);
	}

	public BaseBean deleteFriend(String userId) {
		return call(BaseBean.class, "deleteFriend", "userId", userId);
	}

	// messages

	public MessagesBean getDialogs(String authHash, int page, int perPage) {
		return call(MessagesBean.class, "getDialogs", "authHash", authHash, "page", page, "perPage", perPage);
	}

	public MessageBean getDialogWith(String authHash, String userId, int page, int perPage) {
		return call(MessageBean.class, "getDialogWith", "authHash", authHash, "userId", userId, "page", page,
				"perPage", perPage);
	}

	public BaseBean sendMessage(String authHash, String text, String userId, String title) {
		// A null title is left out of the body.
		return call(BaseBean.class, "sendMessage", "authHash", authHash, "text", text, "userId", userId, "title", title);
	}

	public LastMessageBean getLastMessage(String fromIncrementId) {
		return call(LastMessageBean.class, "getLastMessage", "fromIncrementId", fromIncrementId);
	}

	public BaseBean deleteDialog(String authHash, String userId) {
		return call(BaseBean.class, "deleteDialog", "authHash", authHash, "userId", userId);
	}

	// gifts

	public GiftsBean getAllGifts() {
		return call(GiftsBean.class, "getAllGifts");
	}

	public UserGiftsBean getUserGifts(String incrementId, int page, int perPage) {
		return call(UserGiftsBean.class, "getUserGifts", "incrementId", incrementId, "page", page, "perPage", perPage);
	}

	public BaseBean sendGift(String userId, String type) {
		return call(BaseBean.class, "sendGift", "userId", userId, "type", type);
	}

	// coins and paid services

	public BaseBean buyMoney(int count, String publicKey, String sign, String message) {
		// publicKey, sign and message are passed on unchanged as text.
		return call(BaseBean.class, "buyMoney", "count", count, "publicKey", publicKey, "sign", sign, "message", message);
	}

	public ActionCoinsByLowPriceBean getActionCoinsByLowPrice() {
		return call(ActionCoinsByLowPriceBean.class, "getActionCoinsByLowPrice");
	}

	public BaseBean buyActionLowPrice(String publicKey, String sign, String message) {
		return call(BaseBean.class, "buyActionLowPrice", "publicKey", publicKey, "sign", sign, "message", message);
	}

	public TwoActionsBean getTwoActions() {
		return call(TwoActionsBean.class, "getTwoActions");
	}

	public BaseBean buyActionTwoLowPrice() {
		return call(BaseBean.class, "buyActionTwoLowPrice");
	}

	public BaseBean buyInvisible(int days) {
		return call(BaseBean.class, "buyInvisible", "days", days);
	}

	public BaseBean buyUp(int days) {
		return call(BaseBean.class, "buyUp", "days", days);
	}

	public CityRankBean getUserPlace() {
		return call(CityRankBean.class, "getUserPlace");
	}

	public BaseBean buyStar(int count, String photoId) {
		return call(BaseBean.class, "buyStar", "count", count, "photoId", photoId);
	}

	public BaseBean buyLightUp(String photoId, String unused) {
		return call(BaseBean.class, "buyLightUp", "photoId", photoId, "unused", unused);
	}

	public BaseBean buyVisitors() {
		return call(BaseBean.class, "buyVisitors");
	}

	public BaseBean buyWhoLikedMe() {
		return call(BaseBean.class, "buyWhoLikedMe");
	}

	// settings / verification / feedback / complaints

	public BaseBean saveGeneralInfo(LookingFor lookingFor, Attitude drinking, Attitude smoking, SearchFor searchFor,
			int height, String about) {
		// Each enum goes by its constant name, and a height of 0 is still sent as "0".
		return call(BaseBean.class, "saveGeneralInfo", "lookingFor", lookingFor, "drinking", drinking, "smoking", smoking,
				"searchFor", searchFor, "height", height, "about", about);
	}

	public BaseBean savePersonalInfo(String firstName, String lastName, int gender, String city, String country,
			String bdate) {
		return call(BaseBean.class, "savePersonalInfo", "firstName", firstName, "lastName", lastName, "gender", gender,
				"city", city, "country", country, "bdate", bdate);
	}

	public VerifBean getVerifStatus() {
		return call(VerifBean.class, "getVerifStatus");
	}

	public BaseBean verifySendEmail(String authHash, String email) {
		return call(BaseBean.class, "verifySendEmail", "authHash", authHash, "email", email);
	}

	public BaseBean verifyConfirmEmail(String authHash, long code) {
		// The code is sent as the decimal text of the long, e.g. 4821 as "4821".
		return call(BaseBean.class, "verifyConfirmEmail", "authHash", authHash, "code", code);
	}

	public BaseBean verifySendPhone(String authHash, String phone) {
		return call(BaseBean.class, "verifySendPhone", "authHash", authHash, "phone", phone);
	}

	public BaseBean verifyConfirmPhone(String authHash, long code) {
		return call(BaseBean.class, "verifyConfirmPhone", "authHash", authHash, "code", code);
	}

	/**
	 * A local file path or content:// URI is uploaded as "file"; anything else is the id of an own
	 * photo and goes as "pathOrPhotoId".
	 */
	public BaseBean verifyByPhoto(String authHash, String pathOrPhotoId) {
		boolean local = pathOrPhotoId != null && (pathOrPhotoId.startsWith("/") || pathOrPhotoId.contains("://"));
		return call(BaseBean.class, "verifyByPhoto", "authHash", authHash, local ? "file" : "pathOrPhotoId", pathOrPhotoId);
	}

	public BaseBean sendFeedback(String title, String text, float point) {
		// The rating goes through String.valueOf, e.g. 4.5f as "4.5".
		return call(BaseBean.class, "sendFeedback", "title", title, "text", text, "point", point);
	}

	public BaseBean exitUser() {
		return call(BaseBean.class, "exitUser");
	}

	public BaseBean complainUser(ComplainUserType type, int incrementId) {
		// type is sent by its enum constant name.
		return call(BaseBean.class, "complainUser", "type", type, "incrementId", incrementId);
	}

	public BaseBean complainUserAvatar(int incrementId) {
		return call(BaseBean.class, "complainUserAvatar", "incrementId", incrementId);
	}

	public BaseBean complainUserPhoto(String photoId) {
		return call(BaseBean.class, "complainUserPhoto", "photoId", photoId);
	}

	// pushes

	public CountPushesBean getCountPushes() {
		return call(CountPushesBean.class, "getCountPushes");
	}

	/**
	 * Parses the push_msg JSON; a push without fromUser gets one from the flat sender fields.
	 */
	public PushBean parsePush(String json, Context context) {
		// A null push, or one without params, is returned as it is.
		PushBean push = gson.fromJson(json, PushBean.class);
		PushBodyBean p = push != null ? push.params : null;
		if (p != null) {
			// Each fromUser field is filled only while it is still null, so values the push
			// already carries win over the flat fields.
			if (p.fromUser == null) p.fromUser = new User();
			if (p.fromUser.userId == null) p.fromUser.userId = p.fromMongoId;
			// A from of -1 leaves incrementId unset.
			if (p.fromUser.incrementId == null && p.from != -1) p.fromUser.incrementId = p.from;
			if (p.fromUser.firstName == null) p.fromUser.firstName = p.firstName;
			if (p.fromUser.lastName == null) p.fromUser.lastName = p.lastName;
		}
		return push;
	}

	// request helper

	/**
	 * post() turned into a failure bean when the request or the parsing fails.
	 */
	private <T> T call(Class<T> type, String method, Object... params) {
		try {
			T bean = post(type, method, params);
			// A null bean falls through to the failure bean, just like a thrown exception.
			if (bean != null) return bean;
		} catch (Exception e) {
			// Any exception is caught here, including Gson parse errors and HTTP error statuses,
			// which make getInputStream throw.
			Log.w(TAG, method + ": " + e);
		}
		// The failure JSON carries result false and the message both at the top level and inside
		// response; Gson ignores whichever of these fields a bean type lacks.
		String head = "{\"failureMessage\":\"" + NO_CONNECTION + "\",\"response\":{\"result\":false,\"failureMessage\":\""
				+ NO_CONNECTION + "\"";
		try {
			// The first attempt has an empty data array; a type whose data is not a list rejects
			// it with JsonSyntaxException, and the second attempt leaves data out.
			return gson.fromJson(head + ",\"data\":[]}}", type);
		} catch (JsonSyntaxException e) {
			return gson.fromJson(head + "}}", type);
		}
	}

	/**
	 * POSTs the name/value pairs (null values left out, enums by name, values under "file" read from
	 * a path or URI and sent in base64) with token, authHash and deviceId, and parses the answer.
	 */
	private <T> T post(Class<T> type, String method, Object... params) throws IOException {
		StringBuilder body = new StringBuilder();
		boolean auth = false;
		// params alternate name and value, so the loop steps by two; an odd count fails on the
		// missing last value.
		for (int i = 0; i < params.length; i += 2) {
			Object v = params[i + 1];
			// A null value drops the whole pair, so optional arguments can be passed as null.
			if (v == null) continue;
			// Set only by a non-null authHash pair, which then stops post from adding the stored
			// one.
			auth |= params[i].equals("authHash");
			// Only the pair named file is read from storage, and its value must be a String path
			// or URI.
			add(body, (String) params[i], params[i].equals("file") ? readBase64((String) v)
					: v instanceof Enum ? ((Enum<?>) v).name() : String.valueOf(v));
		}
		// token and deviceId go with every request; add skips either one when it is null.
		add(body, "token", Prefs.getAccessToken());
		// With no logged-in user, no authHash is sent at all.
		if (!auth && Utils.getUser() != null) add(body, "authHash", Utils.getUser().authHash);
		add(body, "deviceId", Prefs.getDeviceId());

		// The property is read on each call, so a value set at runtime applies to the next
		// request.
		URL url = new URL(System.getProperty("zemgo.server", DEFAULT_HOST) + "/api/" + method);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			// 15 seconds to connect and 60 to read the answer; a timeout throws, and call turns it
			// into a failure bean.
			c.setConnectTimeout(15000);
			c.setReadTimeout(60000);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			// The body is URL-encoded UTF-8 form data, matching the Content-Type set above.
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			Reader in = new InputStreamReader(c.getInputStream(), "UTF-8");
			try {
				// Gson reads the stream straight into the requested bean type.
				return gson.fromJson(in, type);
			} finally {
				in.close();
			}
		} finally {
			// The connection is released whether parsing succeeds or throws.
			c.disconnect();
		}
	}

	private static void add(StringBuilder body, String name, String value) throws IOException {
		// Null values are skipped, which keeps token or authHash out of the body when they are
		// absent.
		if (value == null) return;
		// An ampersand goes before every pair but the first.
		if (body.length() > 0) body.append('&');
		// Only the value is encoded, e.g. the text "a b&c" becomes a+b%26c.
		body.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}

	private String readBase64(String path) throws IOException {
		// content: paths open through the ContentResolver and need the context; file: URIs are
		// turned into plain paths; anything else is used as a file path.
		InputStream in = path.startsWith("content:") ? context.getContentResolver().openInputStream(Uri.parse(path))
				: new FileInputStream(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The file is read into memory in 8 KB chunks before encoding.
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
			// NO_WRAP keeps the base64 on one line, with no line breaks inside the form value.
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} finally {
			// The stream is closed even when reading fails.
			in.close();
		}
	}
}
