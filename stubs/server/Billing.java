/*
 * Stands in for the app's backend, which is not part of the project: the coin purchase area of the
 * server stand-in (store purchases of coin packs and the low-price coin offer).
 */
package server;

import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * buyMoney, getActionCoinsByLowPrice, buyActionLowPrice. The stand-in has no store key, so it
 * cannot check the store's signature: it credits only a receipt (the "message" JSON) that names a
 * known productId and a purchaseToken it has not credited before, by the product, never by the
 * count the app sends.
 */
final class Billing {

    /** Coins per coin pack (the app's BalansFragment table). */
    private static final Map<String, Integer> PACKS = new HashMap<>();

    static {
        PACKS.put("gas", 12000);
        PACKS.put("22k", 26000);
        PACKS.put("52k", 52000);
        PACKS.put("104k", 124000);
        PACKS.put("260k", 314000);
    }

    /** Product of the low-price offer. */
    static final String OFFER_SKU = "100";
    /** The offer: OFFER_COINS coins instead of OFFER_OLD_COINS for OFFER_PRICE roubles. */
    static final int OFFER_PRICE = 100, OFFER_OLD_COINS = 12000, OFFER_COINS = 26000;

    /** Purchase tokens already credited. */
    private final Set<String> credited = new HashSet<>();

    private Billing() {
    }

    static void register(Server s) {
        Billing b = new Billing();
        s.register("buyMoney", c -> b.credit(c, PACKS.get(field(c, "productId"))));
        s.register("getActionCoinsByLowPrice", c -> offer());
        s.register("buyActionLowPrice", c -> b.credit(c, OFFER_SKU.equals(field(c, "productId")) ? OFFER_COINS : null));
    }

    private static Object offer() {
        Map<String, Object> data = new HashMap<>();
        data.put("price", String.valueOf(OFFER_PRICE));
        data.put("moneyOld", String.valueOf(OFFER_OLD_COINS));
        data.put("moneyNew", String.valueOf(OFFER_COINS));
        return data;
    }

    /** Credits coins for the receipt's purchase token, once per token; coins null = unknown product. */
    private Object credit(Server.Call c, Integer coins) {
        Account me = c.me();
        String token = field(c, "purchaseToken");
        if (coins == null || token == null || token.isEmpty() || credited.contains(token)) {
            throw new Server.Failure("Покупка не подтверждена");
        }
        credited.add(token);
        me.coins += coins;
        return Auth.money(me);
    }

    /** A text field of the receipt JSON ("message"), or null when it cannot be read. */
    private static String field(Server.Call c, String name) {
        try {
            return JsonParser.parseString(c.param("message")).getAsJsonObject().get(name).getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
