/*
 * Stands in for the app's backend, which is not part of the project: the paid services area of the
 * server stand-in (light up, up in search, invisibility, stars), bought with the account's coins.
 */
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * buyLightUp, buyUp, getUserPlace, buyInvisible, buyStar. Prices are the client's hard-coded
 * tables (balans/ZasvetisFragment, UpFragment, NevidimostFragment, StarsFragment); the balance is
 * checked here before anything is spent.
 */
final class Shop {

    static final long DAY_MS = 24L * 3600 * 1000;
    /** Light up: 5 000 coins, shown in the light users strip for 24 hours. */
    static final int LIGHT_UP_PRICE = 5000;
    static final int UP_PRICE_PER_DAY = 2000;
    static final int INVISIBLE_PRICE_PER_DAY = 2500;
    static final int STAR_PRICE = 100;
    /** The day and star choices the screens offer. */
    static final List<Integer> DAYS = Arrays.asList(1, 3, 5, 10);
    static final List<Integer> STARS = Arrays.asList(10, 50, 100, 250);

    private Shop() {
    }

    static void register(Server s) {
        s.register("buyLightUp", Shop::buyLightUp);
        s.register("buyUp", Shop::buyUp);
        s.register("getUserPlace", Shop::userPlace);
        s.register("buyInvisible", Shop::buyInvisible);
        s.register("buyStar", Shop::buyStar);
    }

    /** Takes price coins, or refuses when the balance is short. */
    static void charge(Account me, int price) {
        if (me.coins < price) throw new Server.Failure("Недостаточно монет");
        me.coins -= price;
    }

    /** photoId (the screen sends none) is not used: the strip shows the avatar. */
    static Object buyLightUp(Server.Call c) {
        Account me = c.me();
        charge(me, LIGHT_UP_PRICE);
        me.lightUpUntil = Math.max(me.lightUpUntil, System.currentTimeMillis()) + DAY_MS;
        return null;
    }

    static Object buyUp(Server.Call c) {
        Account me = c.me();
        int days = days(c);
        charge(me, days * UP_PRICE_PER_DAY);
        grantUp(me, days);
        return null;
    }

    static Object buyInvisible(Server.Call c) {
        Account me = c.me();
        int days = days(c);
        charge(me, days * INVISIBLE_PRICE_PER_DAY);
        grantInvisible(me, days);
        return null;
    }

    /**
     * count grades "вне очереди": the rating area shows accounts with countStars first and each
     * grade uses one. photoId is not used: the rating card shows the avatar.
     */
    static Object buyStar(Server.Call c) {
        Account me = c.me();
        int count = c.intParam("count", 0);
        if (!STARS.contains(count)) throw new Server.Failure("Неверное количество оценок");
        charge(me, count * STAR_PRICE);
        me.countStars += count;
        return null;
    }

    /** Up in search for days more; countUps holds the days of the running period. */
    static void grantUp(Account a, int days) {
        long now = System.currentTimeMillis();
        if (a.upUntil <= now) a.countUps = 0;
        a.upUntil = Math.max(a.upUntil, now) + days * DAY_MS;
        a.countUps += days;
    }

    /** Invisible for days more; countInvisibles holds the days of the running period. */
    static void grantInvisible(Account a, int days) {
        long now = System.currentTimeMillis();
        if (a.invisibleUntil <= now) a.countInvisibles = 0;
        a.invisibleUntil = Math.max(a.invisibleUntil, now) + days * DAY_MS;
        a.countInvisibles += days;
    }

    private static int days(Server.Call c) {
        int days = c.intParam("days", 0);
        if (!DAYS.contains(days)) throw new Server.Failure("Неверный срок");
        return days;
    }

    /**
     * The order of people in a city's search, the search's own (People.rank). Invisible people are
     * not listed.
     */
    static List<Account> cityRanking(Store store, String city) {
        final long now = System.currentTimeMillis();
        List<Account> list = new ArrayList<>();
        for (Account a : store.accounts()) {
            if (a.city.trim().equalsIgnoreCase(city.trim()) && a.invisibleUntil <= now) list.add(a);
        }
        People.rank(list, now);
        return list;
    }

    /** cityRank: the caller's place (from 1) in the search of the own city. */
    static Object userPlace(Server.Call c) {
        Account me = c.me();
        List<Account> ranking = cityRanking(c.store(), me.city);
        int place = ranking.indexOf(me) + 1;
        Map<String, Object> data = new HashMap<>();
        data.put("cityRank", place > 0 ? place : ranking.size() + 1);
        return data;
    }
}
