/*
 * Stands in for the app's backend, which is not part of the project: the gifts area of the server
 * stand-in (the gift catalogue with its images, sending a gift for coins, a user's received gifts).
 */
package server;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * getAllGifts, getUserGifts, sendGift. The catalogue is this area's own data; each gift's image is
 * a small solid-colour PNG made here and served by the stand-in under /files/.
 */
final class Gifts {

    /** A gift of the catalogue. */
    static final class Gift {
        final int id;
        final String type, name;
        final int price;
        final String imagePath;

        Gift(int id, String type, String name, int price, String imagePath) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.price = price;
            this.imagePath = imagePath;
        }
    }

    /** A gift sent: {type, from, to}. */
    static final class Sent {
        final Gift gift;
        final String fromId, toId;

        Sent(Gift gift, String fromId, String toId) {
            this.gift = gift;
            this.fromId = fromId;
            this.toId = toId;
        }
    }

    private final Map<String, Gift> catalogue = new LinkedHashMap<>();
    /** Every gift sent, oldest first. */
    private final List<Sent> sent = new ArrayList<>();

    private Gifts(Store store) {
        add(store, "rose", "Роза", 10, 0xD81B60);
        add(store, "candy", "Конфеты", 20, 0x8D6E63);
        add(store, "bear", "Мишка", 50, 0xA1887F);
        add(store, "cake", "Торт", 70, 0xFFB74D);
        add(store, "champagne", "Шампанское", 100, 0xFDD835);
        add(store, "ring", "Кольцо", 300, 0x90CAF9);
    }

    private void add(Store store, String type, String name, int price, int rgb) {
        String url = store.fileUrl(store.putFile(png(rgb)));
        catalogue.put(type, new Gift(catalogue.size() + 1, type, name, price, url));
    }

    static void register(Server s) {
        Gifts area = new Gifts(s.store);
        s.register("getAllGifts", c -> area.all());
        s.register("getUserGifts", area::userGifts);
        s.register("sendGift", area::send);
    }

    Object all() {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Gift g : catalogue.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", g.id);
            m.put("imagePath", g.imagePath);
            m.put("price", g.price);
            m.put("type", g.type);
            data.add(m);
        }
        return data;
    }

    /** The gifts a user received, newest first; one's own list resets the gifts counter. */
    Object userGifts(Server.Call c) {
        Store store = c.store();
        Account to = store.byIncrementId(c.intParam("incrementId", -1));
        if (to == null) throw new Server.Failure("Пользователь не найден", new ArrayList<>());
        int page = Math.max(1, c.intParam("page", 1)), perPage = Math.max(1, c.intParam("perPage", 14));
        List<Sent> received = new ArrayList<>();
        for (int i = sent.size() - 1; i >= 0; i--) if (sent.get(i).toId.equals(to.id)) received.add(sent.get(i));
        List<JsonObject> data = new ArrayList<>();
        for (int i = (page - 1) * perPage; i < Math.min(received.size(), page * perPage); i++) {
            Sent g = received.get(i);
            JsonObject type = new JsonObject();
            type.addProperty("price", g.gift.price);
            type.addProperty("type", g.gift.type);
            type.addProperty("name", g.gift.name);
            type.addProperty("imagePath", g.gift.imagePath);
            JsonObject item = new JsonObject();
            item.add("type", type);
            Account from = store.byId(g.fromId);
            item.add("from", store.userJson(from, false));
            item.add("to", store.userJson(to, false));
            data.add(item);
        }
        if (to == c.caller()) to.gifts = 0;
        return Server.reply(data).with("hasNextPage", page * perPage < received.size());
    }

    /** Charges the price, records the gift, bumps the recipient's counters and pushes GIFT. */
    Object send(Server.Call c) {
        Account me = c.me();
        Account to = c.store().byId(c.param("userId"));
        if (to == null) throw new Server.Failure("Пользователь не найден");
        Gift gift = c.param("type") == null ? null : catalogue.get(c.param("type"));
        if (gift == null) throw new Server.Failure("Подарок не найден");
        if (me.coins < gift.price) throw new Server.Failure("Недостаточно монет");
        me.coins -= gift.price;
        sent.add(new Sent(gift, me.id, to.id));
        to.giftsCount++;
        to.gifts++;
        c.store().push(to, me, "GIFT", me.name() + " дарит вам подарок: " + gift.name);
        return null;
    }

    /** A 16x16 PNG of one colour (8-bit RGB, no filter). */
    static byte[] png(int rgb) {
        int size = 16;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0);
                for (int x = 0; x < size; x++) {
                    raw.write(rgb >> 16 & 0xff);
                    raw.write(rgb >> 8 & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(idat);
            z.write(raw.toByteArray());
            z.close();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[] {8, 2, 0, 0, 0});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(name);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
