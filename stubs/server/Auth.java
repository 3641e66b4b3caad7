/*
 * Stands in for the app's backend, which is not part of the project: the start/auth area of the
 * server stand-in (app keys, sign-up and sign-in, social sign-in, password reset, own account).
 */
package server;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * createAppKeys, authUser, getSocName, getUserMoney, restorePass, getUserInfoByIncrementId,
 * getUserGeneralInfo, getCountPushes, exitUser.
 */
final class Auth {

    /** Lifetime of an app token, in seconds. */
    static final long TOKEN_SECONDS = 30L * 24 * 3600;

    private Auth() {
    }

    static void register(Server s) {
        s.register("createAppKeys", Auth::createAppKeys);
        s.register("authUser", Auth::authUser);
        s.register("getSocName", Auth::getSocName);
        s.register("getUserMoney", c -> money(c.me()));
        s.register("restorePass", Auth::restorePass);
        s.register("getUserInfoByIncrementId", Auth::userInfo);
        s.register("getUserGeneralInfo", Auth::generalInfo);
        s.register("getCountPushes", c -> counters(c.me()));
        s.register("exitUser", Auth::exitUser);
    }

    static Object createAppKeys(Server.Call c) {
        long expires = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
        Map<String, Object> data = new HashMap<>();
        data.put("accessToken", c.store().newAppToken(expires));
        data.put("expires", expires);
        return data;
    }

    /** Sign-up when name is given with gender 0/1, sign-in when name is absent. */
    static Object authUser(Server.Call c) {
        Store store = c.store();
        String name = c.param("name"), email = c.param("email"), pass = c.param("pass");
        int gender = c.intParam("gender", -1);
        if (email == null || email.trim().isEmpty() || pass == null || pass.isEmpty()) {
            throw new Server.Failure("Введите email и пароль");
        }
        Account a;
        if (name != null) {
            if (gender != 0 && gender != 1) throw new Server.Failure("Выберите пол");
            if (name.trim().isEmpty()) throw new Server.Failure("Введите имя");
            if (store.byEmail(email) != null) throw new Server.Failure("Этот email уже зарегистрирован");
            a = store.newAccount();
            a.email = email.trim();
            a.password = pass;
            a.firstName = name.trim();
            a.gender = gender;
            a.lookingFor = 1 - gender;
        } else {
            a = store.byEmail(email);
            if (a == null || !pass.equals(a.password)) throw new Server.Failure("Неверный email или пароль");
        }
        return signIn(c, a);
    }

    /**
     * The sign-in stand-ins send socToken "standin-<provider>-<socialId>" (for vkontakte the social
     * id equals id); the account linked to that social id is found or created.
     */
    static Object getSocName(Server.Call c) {
        String provider = c.param("provider"), token = c.param("socToken");
        String prefix = "standin-" + provider + "-";
        boolean known = "facebook".equals(provider) || "vkontakte".equals(provider) || "mailru".equals(provider);
        String socialId = known && token != null && token.startsWith(prefix) ? token.substring(prefix.length()) : "";
        if (socialId.isEmpty() || "vkontakte".equals(provider) && !socialId.equals(String.valueOf(c.longParam("id", -1)))) {
            throw new Server.Failure("Не удалось войти через социальную сеть");
        }
        Account a = c.store().bySocialId(provider, socialId);
        if (a == null) {
            a = c.store().newAccount();
            a.socialIds.put(provider, socialId);
            a.firstName = "Пользователь";
            a.gender = 1;
            a.lookingFor = 0;
        }
        return signIn(c, a);
    }

    /** A fresh session for the account on this device. */
    private static Object signIn(Server.Call c, Account a) {
        a.authHash = c.store().randomHex(32);
        String deviceId = c.param("deviceId");
        if (deviceId != null && !deviceId.isEmpty()) a.deviceId = deviceId;
        a.lastSeen = System.currentTimeMillis();
        JsonObject data = new JsonObject();
        data.add("account", c.store().userJson(a, true));
        return data;
    }

    static Object money(Account me) {
        Map<String, Object> data = new HashMap<>();
        data.put("coins", String.valueOf(me.coins));
        return data;
    }

    static Object restorePass(Server.Call c) {
        Account a = c.store().byEmail(c.param("email"));
        if (a == null || a.password == null) throw new Server.Failure("Пользователь с таким email не найден");
        a.password = c.store().randomDigits(8);
        System.out.println("mail to " + a.email + ": новый пароль " + a.password);
        return null;
    }

    static Object userInfo(Server.Call c) {
        Account a = c.store().byIncrementId(c.intParam("incrementId", -1));
        if (a == null) throw new Server.Failure("Пользователь не найден");
        return c.store().userJson(a, a == c.caller());
    }

    /** userId absent means the caller. */
    static Object generalInfo(Server.Call c) {
        String userId = c.param("userId");
        Account a = userId == null ? c.me() : c.store().byId(userId);
        if (a == null) throw new Server.Failure("Пользователь не найден");
        return c.store().dataJson(a, c.caller());
    }

    static Object counters(Account me) {
        Map<String, Object> data = new HashMap<>();
        data.put("friendsRequests", me.friendsRequests);
        data.put("whoLikesMe", me.whoLikesMe);
        data.put("unreadedDialogs", me.unreadedDialogs);
        data.put("mutualLikes", me.mutualLikes);
        data.put("visitors", me.visitors);
        data.put("gifts", me.gifts);
        return data;
    }

    static Object exitUser(Server.Call c) {
        Account me = c.me();
        me.authHash = null;
        me.deviceId = null;
        return null;
    }
}
