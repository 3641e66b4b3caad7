/*
 * Stands in for the app's backend, which is not part of the project: the people area of the
 * server stand-in (search, the light-up strip, profile visits, winks, complaints about users).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * search, getLightUsers, sendWinkSmile, complainUser, complainUserAvatar, and a wrap of
 * getUserGeneralInfo that records the visit. Complaints (these and complainUserPhoto) are kept in
 * {@link #complaints} for moderation.
 */
public final class People {

    /** The age range the search filter offers; an account without a birth date matches it only. */
    static final int MIN_AGE = 18, MAX_AGE = 89;

    /** A complaint: kind is SPAM, AFFRONT, AVATAR or PHOTO (then photoId is set). */
    public static final class Complaint {
        public final String kind;
        public final String fromId;
        public final String targetId;
        public final String photoId;
        public final long time = System.currentTimeMillis();

        Complaint(String kind, String fromId, String targetId, String photoId) {
            this.kind = kind;
            this.fromId = fromId;
            this.targetId = targetId;
            this.photoId = photoId;
        }
    }

    /** A wink from one user to another. */
    public static final class Wink {
        public final String fromId;
        public final String toId;
        public final long time = System.currentTimeMillis();

        Wink(String fromId, String toId) {
            this.fromId = fromId;
            this.toId = toId;
        }
    }

    private static final Map<Store, People> AREAS = Collections.synchronizedMap(new WeakHashMap<Store, People>());

    public final List<Complaint> complaints = Collections.synchronizedList(new ArrayList<Complaint>());
    public final List<Wink> winks = Collections.synchronizedList(new ArrayList<Wink>());

    private People() {
    }

    /** The people area of a running stand-in (its state, for the host and tests). */
    public static People of(Store store) {
        return AREAS.get(store);
    }

    /** Registered after Auth: wraps its getUserGeneralInfo. */
    static void register(Server s) {
        People p = new People();
        AREAS.put(s.store, p);
        s.register("search", p::search);
        s.register("getLightUsers", p::getLightUsers);
        s.register("sendWinkSmile", p::sendWinkSmile);
        s.register("complainUser", p::complainUser);
        s.register("complainUserAvatar", p::complainUserAvatar);
        Server.Handler info = s.handler("getUserGeneralInfo");
        s.register("getUserGeneralInfo", c -> {
            Object data = info.handle(c);
            visit(c.store(), c.caller(), c.store().byId(c.param("userId")));
            return data;
        });
    }

    /** Filters by the search parameters, hides the invisible and the caller, puts bought "up" first. */
    Object search(Server.Call c) {
        Account me = c.caller();
        long now = System.currentTimeMillis();
        int from = c.intParam("from", MIN_AGE), to = c.intParam("to", MAX_AGE), gender = c.intParam("gender", -1);
        String city = trim(c.param("city")), country = trim(c.param("country"));
        boolean online = c.boolParam("isOnline"), withPhoto = c.boolParam("withPhoto"), withVerif = c.boolParam("withVerif");
        Photos photos = Photos.of(c.store());
        List<Account> found = new ArrayList<>();
        for (Account a : c.store().accounts()) {
            int age = a.age();
            if (a == me || a.invisibleUntil > now) continue;
            if (age == 0 ? from > MIN_AGE || to < MAX_AGE : age < from || age > to) continue;
            if ((gender == 0 || gender == 1) && a.gender != gender) continue;
            if (!city.isEmpty() && !city.equalsIgnoreCase(trim(a.city))) continue;
            if (!country.isEmpty() && !country.equalsIgnoreCase(trim(a.country))) continue;
            if (online && !a.isOnline()) continue;
            if (withPhoto && !a.hasAvatar() && photos.album(a).isEmpty()) continue;
            if (withVerif && !a.verified) continue;
            found.add(a);
        }
        rank(found, now);
        int page = Math.max(c.intParam("page", 0), 0), perPage = c.intParam("perPage", 15);
        if (perPage <= 0) perPage = 15;
        JsonArray peoples = new JsonArray();
        for (int i = page * perPage; i < found.size() && i < (page + 1) * perPage; i++) {
            peoples.add(c.store().userJson(found.get(i), false));
        }
        JsonObject data = new JsonObject();
        data.addProperty("hasNextPage", (page + 1) * perPage < found.size());
        data.add("peoples", peoples);
        return data;
    }

    /** Search order: running "up" first (latest end first), then the newest accounts. */
    public static void rank(List<Account> accounts, final long now) {
        Collections.sort(accounts, new Comparator<Account>() {
            @Override
            public int compare(Account a, Account b) {
                boolean upA = a.upUntil > now, upB = b.upUntil > now;
                if (upA != upB) return upA ? -1 : 1;
                if (upA && a.upUntil != b.upUntil) return Long.compare(b.upUntil, a.upUntil);
                return Integer.compare(b.incrementId, a.incrementId);
            }
        });
    }

    /** Users with a running light-up, latest end first, at most count. */
    Object getLightUsers(Server.Call c) {
        long now = System.currentTimeMillis();
        List<Account> lit = new ArrayList<>();
        for (Account a : c.store().accounts()) if (a.lightUpUntil > now && a.invisibleUntil <= now) lit.add(a);
        Collections.sort(lit, new Comparator<Account>() {
            @Override
            public int compare(Account a, Account b) {
                return Long.compare(b.lightUpUntil, a.lightUpUntil);
            }
        });
        JsonArray data = new JsonArray();
        for (int i = 0; i < lit.size() && i < c.intParam("count", 20); i++) data.add(c.store().userJson(lit.get(i), false));
        return data;
    }

    /** Viewer at the front of target's visitors, the counter and a VISITOR push; not for oneself or while invisible. */
    private static void visit(Store store, Account viewer, Account target) {
        if (viewer == null || target == null || viewer == target || viewer.invisibleUntil > System.currentTimeMillis()) return;
        target.visitorIds.remove(viewer.id);
        target.visitorIds.add(0, viewer.id);
        target.visitors++;
        store.push(target, viewer, "VISITOR", viewer.name() + (viewer.gender == 0 ? " посмотрела" : " посмотрел") + " Вашу анкету");
    }

    /** Kept for the other user, who gets a LIKE push (the who-likes-me counter). */
    Object sendWinkSmile(Server.Call c) {
        Account me = c.me();
        Account to = c.store().byId(c.param("userId"));
        if (to == null) throw new Server.Failure("Пользователь не найден");
        if (to == me) throw new Server.Failure("Нельзя подмигнуть себе");
        winks.add(new Wink(me.id, to.id));
        to.whoLikesMe++;
        c.store().push(to, me, "LIKE", me.name() + (me.gender == 0 ? " подмигнула" : " подмигнул") + " Вам");
        return null;
    }

    Object complainUser(Server.Call c) {
        String type = c.param("type");
        if (!"SPAM".equals(type) && !"AFFRONT".equals(type)) throw new Server.Failure("Неизвестный тип жалобы");
        complain(type, c.me(), target(c), null);
        return null;
    }

    Object complainUserAvatar(Server.Call c) {
        complain("AVATAR", c.me(), target(c), null);
        return null;
    }

    void complain(String kind, Account from, Account target, String photoId) {
        complaints.add(new Complaint(kind, from.id, target == null ? null : target.id, photoId));
    }

    private static Account target(Server.Call c) {
        Account a = c.store().byIncrementId(c.intParam("incrementId", -1));
        if (a == null) throw new Server.Failure("Пользователь не найден");
        return a;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
