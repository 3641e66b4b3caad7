/*
 * Stands in for the app's backend, which is not part of the project: the in-memory state of the
 * server stand-in (accounts, app tokens, uploaded files, pending pushes).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory state shared by all areas. The server runs each request under this object's lock;
 * the public methods lock it too, so the host and tests may call them from other threads.
 */
public class Store {

    /** Birth date sent while an account has none (1 January 1990): the app's date picker needs one. */
    public static final long DEFAULT_BDATE = 631152000000L;

    /** Absolute base of this server, set by Server (for file URLs). */
    public String baseUrl = "";

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private int lastIncrementId;
    private final Map<String, Long> appTokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, List<String>> pushes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    // accounts

    /** A new account with a fresh id and incrementId (filled in by the caller). */
    public synchronized Account newAccount() {
        Account a = new Account();
        a.id = newId();
        a.incrementId = ++lastIncrementId;
        accounts.put(a.id, a);
        return a;
    }

    public synchronized Account byId(String id) {
        return id == null ? null : accounts.get(id);
    }

    public synchronized Account byIncrementId(int incrementId) {
        for (Account a : accounts.values()) if (a.incrementId == incrementId) return a;
        return null;
    }

    /** Emails compare trimmed and case-insensitively. */
    public synchronized Account byEmail(String email) {
        for (Account a : accounts.values()) if (email != null && a.email != null && a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    public synchronized Account byAuthHash(String authHash) {
        for (Account a : accounts.values()) if (authHash != null && authHash.equals(a.authHash)) return a;
        return null;
    }

    public synchronized Account bySocialId(String provider, String socialId) {
        for (Account a : accounts.values()) if (socialId != null && socialId.equals(a.socialIds.get(provider))) return a;
        return null;
    }

    /** All accounts in creation order (a copy). */
    public synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    // ids and tokens

    /** A Mongo-style id: 8 hex digits of time, 16 random. */
    public synchronized String newId() {
        return String.format("%08x", System.currentTimeMillis() / 1000) + randomHex(16);
    }

    public synchronized String randomHex(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) s.append(Integer.toHexString(random.nextInt(16)));
        return s.toString();
    }

    /** Random digits, for codes and passwords. */
    public synchronized String randomDigits(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) s.append(1 + random.nextInt(9));
        return s.toString();
    }

    /** Issues an app token valid until expires (epoch seconds). */
    public synchronized String newAppToken(long expires) {
        String token = randomHex(32);
        appTokens.put(token, expires);
        return token;
    }

    public synchronized boolean appTokenValid(String token) {
        Long expires = token == null ? null : appTokens.get(token);
        return expires != null && expires > System.currentTimeMillis() / 1000;
    }

    // files

    /** Stores bytes and returns their id; fileUrl(id) is where they are served. */
    public synchronized String putFile(byte[] bytes) {
        String id = newId();
        files.put(id, bytes);
        return id;
    }

    /** Stores an upload sent base64 (the "file" field); fails with a Russian message. */
    public synchronized String putBase64(String base64) {
        if (base64 == null || base64.isEmpty()) throw new Server.Failure("Файл не получен");
        try {
            return putFile(Base64.getMimeDecoder().decode(base64));
        } catch (IllegalArgumentException e) {
            throw new Server.Failure("Не удалось прочитать файл");
        }
    }

    public synchronized byte[] file(String id) {
        return files.get(id);
    }

    public String fileUrl(String id) {
        return baseUrl + "/files/" + id;
    }

    static String contentType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        return "application/octet-stream";
    }

    // pushes

    /**
     * Records the push the backend would send to `to` (the push_msg JSON the app parses) and returns
     * it. type is a PushType name (MESSAGE, FRIEND_REQUEST, LIKE, VISITOR, MUTUAL_LIKE, SETTINGS,
     * GIFT); message is the notification text.
     */
    public synchronized String push(Account to, Account from, String type, String message) {
        JsonObject params = new JsonObject();
        params.addProperty("type", type);
        params.addProperty("message", message);
        params.addProperty("firstName", from.firstName);
        params.addProperty("lastName", from.lastName);
        params.addProperty("avatar", from.avatarSquare);
        params.addProperty("from", from.incrementId);
        params.addProperty("fromMongoId", from.id);
        params.addProperty("toMongoId", to.id);
        params.addProperty("userId", from.id);
        params.addProperty("uuid", UUID.randomUUID().toString());
        params.add("fromUser", userJson(from, false));
        JsonObject push = new JsonObject();
        push.addProperty("message", message);
        push.add("params", params);
        String json = gson.toJson(push);
        List<String> queue = pushes.get(to.id);
        if (queue == null) pushes.put(to.id, queue = new ArrayList<>());
        queue.add(json);
        return json;
    }

    /** Hands over and forgets the pending pushes of a user (oldest first). */
    public synchronized List<String> takePushes(String userId) {
        List<String> queue = pushes.remove(userId);
        return queue == null ? new ArrayList<String>() : queue;
    }

    // JSON of the app's shapes

    /**
     * The app's User: own = the caller's own account (adds authHash, email, phone and the paid
     * service counts). Avatar URLs are absolute (avatar*DirectUrl) and only sent when set.
     */
    public JsonObject userJson(Account a, boolean own) {
        JsonObject u = new JsonObject();
        u.addProperty("id", a.id);
        u.addProperty("incrementId", a.incrementId);
        u.addProperty("firstName", nz(a.firstName));
        u.addProperty("lastName", nz(a.lastName));
        u.addProperty("age", a.age());
        u.addProperty("ageAsString", a.ageAsString());
        u.addProperty("gender", a.gender);
        u.addProperty("lookingFor", a.lookingFor);
        u.addProperty("city", nz(a.city));
        u.addProperty("country", nz(a.country));
        u.addProperty("isOnline", a.isOnline());
        u.addProperty("hasAvatar", a.hasAvatar());
        u.addProperty("avatarLargeDirectUrl", a.avatarLarge);
        u.addProperty("avatarNormalDirectUrl", a.avatarNormal);
        u.addProperty("avatarSquareDirectUrl", a.avatarSquare);
        u.addProperty("premium", a.premium);
        u.addProperty("promotionIndex", a.promotionIndex);
        u.addProperty("isDelete", false);
        if (own) {
            u.addProperty("authHash", a.authHash);
            u.addProperty("email", a.email);
            u.addProperty("phone", a.phone);
            u.addProperty("countInvisibles", a.countInvisibles);
            u.addProperty("countUps", a.countUps);
            u.addProperty("countStars", a.countStars);
        }
        return u;
    }

    /** The app's Data (extended profile) of target as seen by viewer (may be null). */
    public JsonObject dataJson(Account target, Account viewer) {
        JsonObject d = new JsonObject();
        d.addProperty("height", target.height);
        d.addProperty("about", target.about);
        d.addProperty("bdate", String.valueOf(target.bdate != 0 ? target.bdate : DEFAULT_BDATE));
        d.addProperty("isInFriends", viewer != null && viewer.friendIds.contains(target.id));
        d.addProperty("giftsCount", target.giftsCount);
        d.addProperty("friendsCount", target.friendIds.size());
        d.addProperty("isVerified", target.verified);
        JsonObject interest = new JsonObject();
        interest.addProperty("lookingFor", target.lookingForName());
        interest.addProperty("searchFor", target.searchFor);
        interest.addProperty("drinking", target.drinking);
        interest.addProperty("smoking", target.smoking);
        d.add("interest", interest);
        return d;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
