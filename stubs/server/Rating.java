/*
 * Stands in for the app's backend, which is not part of the project: the rating area of the server
 * stand-in (grading people, likes, mutual likes, visitors, and the paid unlocks and offer of those
 * screens).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * checkItOutReset, checkItOutGrade, getWhoLikedMe, getILikes, getMutualLikes, getVisitors,
 * getLastUsers, clearVisitors, buyVisitors, buyWhoLikedMe, getTwoActions, buyActionTwoLowPrice.
 * <p>
 * A grade of GOOD or better is a like of the graded person; two people who like each other are a
 * mutual like. Each vote earns the level's coinsPerVote coins; ten votes make a level, which ends
 * with coinsOnEnd coins. The lists are newest first, paged from 1; an entry the owner has not
 * fetched yet comes with isViewed false, and fetching a list resets its counter.
 */
final class Rating {

    static final int VOTES_PER_LEVEL = 10;
    /** Price of the visitors or who-liked-me unlock (the client's "Стоимость 10000 монет."). */
    static final int UNLOCK_PRICE = 10000;
    /** The two-for-one offer: invisibility and up (the client's LIGHT_UP, shown as "НАВЕРХ"). */
    static final int TWO_DAYS = 3;
    static final int TWO_PRICE = TWO_DAYS * Shop.INVISIBLE_PRICE_PER_DAY;
    static final long TWO_PERIOD_MS = 30 * Shop.DAY_MS;

    private static final class Grade {
        int points;
        boolean like;
        long time;
    }

    /** Votes in the current level and levels completed, per rater. */
    private static final class Progress {
        int votes, levels, levelCoins;

        int coinsPerVote() {
            return Math.min(levels + 1, 5);
        }

        int coinsOnEnd() {
            return 10 * coinsPerVote();
        }
    }

    private final Store store;
    /** rater id -> graded id -> grade */
    private final Map<String, Map<String, Grade>> grades = new HashMap<>();
    private final Map<String, Progress> progress = new HashMap<>();
    /** owner id -> ids already fetched in that list */
    private final Map<String, Set<String>> seenLikes = new HashMap<>(), seenMutual = new HashMap<>(),
            seenVisitors = new HashMap<>();
    /** When each account last bought the two-for-one offer. */
    private final Map<String, Long> twoBought = new HashMap<>();

    private Rating(Store store) {
        this.store = store;
    }

    static void register(Server s) {
        Rating r = new Rating(s.store);
        s.register("checkItOutReset", c -> r.next(c.me()));
        s.register("checkItOutGrade", r::grade);
        s.register("getWhoLikedMe", c -> r.page(c, r.whoLikes(c.me()), r.seenLikes));
        s.register("getILikes", c -> r.page(c, r.iLike(c.me()), null));
        s.register("getMutualLikes", c -> r.page(c, r.mutual(c.me()), r.seenMutual));
        s.register("getVisitors", c -> r.page(c, r.visitors(c.me()), r.seenVisitors));
        s.register("getLastUsers", r::lastUsers);
        s.register("clearVisitors", r::clearVisitors);
        s.register("buyVisitors", c -> unlock(c.me()));
        s.register("buyWhoLikedMe", c -> unlock(c.me()));
        s.register("getTwoActions", r::twoActions);
        s.register("buyActionTwoLowPrice", r::buyTwo);
    }

    // rating

    private Progress progress(Account a) {
        Progress p = progress.get(a.id);
        if (p == null) progress.put(a.id, p = new Progress());
        return p;
    }

    private Map<String, Grade> given(Account a) {
        Map<String, Grade> g = grades.get(a.id);
        if (g == null) grades.put(a.id, g = new LinkedHashMap<>());
        return g;
    }

    /**
     * The next person for me to grade, of the gender I look for: first those I have not graded,
     * among them those with bought stars; then the one I graded longest ago.
     */
    private Account nextFor(Account me) {
        final Map<String, Grade> mine = given(me);
        List<Account> list = new ArrayList<>();
        for (Account a : store.accounts()) {
            if (a != me && (me.lookingFor < 0 || a.gender == me.lookingFor)) list.add(a);
        }
        Collections.sort(list, new Comparator<Account>() {
            @Override
            public int compare(Account x, Account y) {
                Grade gx = mine.get(x.id), gy = mine.get(y.id);
                if ((gx == null) != (gy == null)) return gx == null ? -1 : 1;
                if ((x.countStars > 0) != (y.countStars > 0)) return x.countStars > 0 ? -1 : 1;
                if (gx != null && gx.time != gy.time) return gx.time < gy.time ? -1 : 1;
                return Integer.compare(x.incrementId, y.incrementId);
            }
        });
        return list.isEmpty() ? null : list.get(0);
    }

    /** The ResetBean data: the next person, my votes in this level, my balance and the level. */
    private JsonObject next(Account me) {
        Account next = nextFor(me);
        Progress p = progress(me);
        JsonObject data = new JsonObject();
        if (next != null) data.add("account", store.userJson(next, false));
        data.addProperty("result", next != null);
        data.addProperty("voteCounter", p.votes);
        data.addProperty("coins", String.valueOf(me.coins));
        JsonObject level = new JsonObject();
        level.addProperty("coinsOnEnd", p.coinsOnEnd());
        level.addProperty("coinsPerVote", p.coinsPerVote());
        level.addProperty("levelCoins", p.levelCoins);
        data.add("level", level);
        return data;
    }

    private Object grade(Server.Call c) {
        Account me = c.me();
        Account target = store.byId(c.param("userId"));
        int points;
        try {
            points = points(c.param("grade"));
        } catch (RuntimeException e) {
            throw new Server.Failure("Неверная оценка", next(me));
        }
        if (target == null || target == me) throw new Server.Failure("Пользователь не найден", next(me));

        Map<String, Grade> mine = given(me);
        Grade g = mine.get(target.id);
        boolean liked = g != null && g.like;
        if (g == null) mine.put(target.id, g = new Grade());
        g.points = points;
        g.like = points >= points("GOOD");
        g.time = System.currentTimeMillis();
        if (target.countStars > 0) target.countStars--;

        Progress p = progress(me);
        int coins = p.coinsPerVote();
        p.votes++;
        p.levelCoins += coins;
        if (p.votes == VOTES_PER_LEVEL) {
            coins += p.coinsOnEnd();
            p.votes = 0;
            p.levels++;
            p.levelCoins = 0;
        }
        me.coins += coins;

        if (g.like && !liked) {
            target.whoLikesMe++;
            store.push(target, me, "LIKE", "Вы понравились: " + me.name());
            Grade back = given(target).get(me.id);
            if (back != null && back.like) {
                me.mutualLikes++;
                target.mutualLikes++;
                store.push(target, me, "MUTUAL_LIKE", "Взаимная симпатия с " + me.name());
                store.push(me, target, "MUTUAL_LIKE", "Взаимная симпатия с " + target.name());
            }
        }
        return next(me);
    }

    /** The buttons' 1, 5, 25 and 100 points. */
    private static int points(String grade) {
        switch (grade) {
            case "NOT_VERY":
                return 1;
            case "GOOD":
                return 5;
            case "COOL":
                return 25;
            case "SUPER":
                return 100;
            default:
                throw new IllegalArgumentException(grade);
        }
    }

    // lists (ids newest first)

    private List<String> whoLikes(Account me) {
        final Map<String, Long> when = new HashMap<>();
        for (Map.Entry<String, Map<String, Grade>> e : grades.entrySet()) {
            Grade g = e.getValue().get(me.id);
            if (g != null && g.like) when.put(e.getKey(), g.time);
        }
        // a wink counts in who-likes-me too (People.sendWinkSmile), so its sender is listed
        for (People.Wink w : People.of(store).winks) {
            Long t = when.get(w.fromId);
            if (w.toId.equals(me.id)) when.put(w.fromId, t == null ? w.time : Math.max(t, w.time));
        }
        return newestFirst(when);
    }

    private List<String> iLike(Account me) {
        Map<String, Long> when = new HashMap<>();
        for (Map.Entry<String, Grade> e : given(me).entrySet()) {
            if (e.getValue().like) when.put(e.getKey(), e.getValue().time);
        }
        return newestFirst(when);
    }

    private List<String> mutual(Account me) {
        Map<String, Long> when = new HashMap<>();
        for (Map.Entry<String, Grade> e : given(me).entrySet()) {
            Map<String, Grade> theirs = grades.get(e.getKey());
            Grade back = theirs == null ? null : theirs.get(me.id);
            if (e.getValue().like && back != null && back.like) {
                when.put(e.getKey(), Math.max(e.getValue().time, back.time));
            }
        }
        return newestFirst(when);
    }

    private List<String> visitors(Account me) {
        return new ArrayList<>(me.visitorIds);
    }

    private static List<String> newestFirst(final Map<String, Long> when) {
        List<String> ids = new ArrayList<>(when.keySet());
        Collections.sort(ids, new Comparator<String>() {
            @Override
            public int compare(String x, String y) {
                return Long.compare(when.get(y), when.get(x));
            }
        });
        return ids;
    }

    /**
     * One page (from 1) of the users with these ids; seen (null for "I like") marks the ones not
     * fetched before with isViewed false, then counts the page as fetched and resets the counter.
     */
    private JsonArray page(Server.Call c, List<String> ids, Map<String, Set<String>> seen) {
        Account me = c.me();
        int perPage = Math.max(c.intParam("perPage", 12), 1);
        int from = (Math.max(c.intParam("page", 1), 1) - 1) * perPage;
        JsonArray list = new JsonArray();
        Set<String> fetched = seen == null ? null : seenBy(seen, me);
        for (int i = from; i < ids.size() && i < from + perPage; i++) {
            Account a = store.byId(ids.get(i));
            if (a == null) continue;
            JsonObject u = store.userJson(a, false);
            if (fetched != null) {
                u.addProperty("isViewed", fetched.contains(a.id));
                fetched.add(a.id);
            }
            list.add(u);
        }
        if (seen == seenLikes) me.whoLikesMe = 0;
        else if (seen == seenMutual) me.mutualLikes = 0;
        else if (seen == seenVisitors) me.visitors = 0;
        return list;
    }

    private static Set<String> seenBy(Map<String, Set<String>> seen, Account me) {
        Set<String> s = seen.get(me.id);
        if (s == null) seen.put(me.id, s = new HashSet<>());
        return s;
    }

    /** The first page of each event list, without counting them as fetched. */
    private Object lastUsers(Server.Call c) {
        Account me = c.me();
        JsonObject data = new JsonObject();
        data.add("whoLikesMe", firstPage(whoLikes(me), seenBy(seenLikes, me)));
        data.add("visitors", firstPage(visitors(me), seenBy(seenVisitors, me)));
        data.add("mutualLikes", firstPage(mutual(me), seenBy(seenMutual, me)));
        return data;
    }

    private JsonArray firstPage(List<String> ids, Set<String> fetched) {
        JsonArray list = new JsonArray();
        for (int i = 0; i < ids.size() && list.size() < 12; i++) {
            Account a = store.byId(ids.get(i));
            if (a == null) continue;
            JsonObject u = store.userJson(a, false);
            u.addProperty("isViewed", fetched.contains(a.id));
            list.add(u);
        }
        return list;
    }

    private Object clearVisitors(Server.Call c) {
        Account me = c.me();
        me.visitorIds.clear();
        me.visitors = 0;
        seenBy(seenVisitors, me).clear();
        return null;
    }

    /** Viewing the visitors or who-liked-me list, bought for coins: the account becomes premium. */
    private static Object unlock(Account me) {
        Shop.charge(me, UNLOCK_PRICE);
        me.premium = true;
        return null;
    }

    // two-for-one offer

    private void twoAvailable(Account me) {
        Long bought = twoBought.get(me.id);
        if (bought != null && bought + TWO_PERIOD_MS > System.currentTimeMillis()) {
            throw new Server.Failure("Предложение уже использовано");
        }
    }

    private Object twoActions(Server.Call c) {
        twoAvailable(c.me());
        JsonArray items = new JsonArray();
        items.add(item(TWO_DAYS * Shop.INVISIBLE_PRICE_PER_DAY, "INVISIBLE"));
        items.add(item(TWO_DAYS * Shop.UP_PRICE_PER_DAY, "LIGHT_UP"));
        JsonObject data = new JsonObject();
        data.addProperty("price", TWO_PRICE);
        data.add("data", items);
        return data;
    }

    private static JsonObject item(int price, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("price", price);
        o.addProperty("count", TWO_DAYS);
        o.addProperty("type", type);
        return o;
    }

    private Object buyTwo(Server.Call c) {
        Account me = c.me();
        twoAvailable(me);
        Shop.charge(me, TWO_PRICE);
        Shop.grantInvisible(me, TWO_DAYS);
        Shop.grantUp(me, TWO_DAYS);
        twoBought.put(me.id, System.currentTimeMillis());
        return null;
    }
}
