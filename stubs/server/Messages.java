/*
 * Stands in for the app's backend, which is not part of the project: the messages area of the
 * server stand-in (dialogs between two users and their messages).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * getDialogs, getDialogWith, sendMessage, getLastMessage, deleteDialog. A dialog is keyed by the
 * pair of user ids; deleting it hides its messages from the caller only. unreadedDialogs is the
 * number of dialogs holding an unread message to that user.
 */
final class Messages {

    /** One message. */
    private static final class Message {
        final String id, fromId, toId, text;
        final long created;
        boolean readed;
        /** Users who deleted the dialog while this message was in it. */
        final Set<String> hiddenFor = new HashSet<>();

        Message(String id, String fromId, String toId, String text, long created) {
            this.id = id;
            this.fromId = fromId;
            this.toId = toId;
            this.text = text;
            this.created = created;
        }
    }

    /** Messages by dialog key, oldest first. */
    private final Map<String, List<Message>> dialogs = new LinkedHashMap<>();
    private long lastCreated;

    private Messages() {
    }

    static void register(Server s) {
        Messages m = new Messages();
        s.register("getDialogs", m::dialogs);
        s.register("getDialogWith", m::dialogWith);
        s.register("sendMessage", m::send);
        s.register("getLastMessage", m::last);
        s.register("deleteDialog", m::delete);
    }

    /** The caller's dialogs with their last message, newest first, paged from page 1. */
    private Object dialogs(Server.Call c) {
        Account me = c.me();
        List<Message> lasts = new ArrayList<>();
        for (List<Message> d : dialogs.values()) {
            List<Message> seen = visible(d, me);
            if (!seen.isEmpty()) lasts.add(seen.get(seen.size() - 1));
        }
        Collections.sort(lasts, (x, y) -> Long.compare(y.created, x.created));
        JsonArray items = new JsonArray();
        for (Message m : Friends.page(lasts, c)) {
            JsonObject dialog = new JsonObject();
            dialog.add("from", c.store().userJson(c.store().byId(m.fromId), false));
            dialog.add("to", c.store().userJson(c.store().byId(m.toId), false));
            dialog.add("lastMessage", json(c.store(), m));
            JsonObject item = new JsonObject();
            item.add("dialog", dialog);
            items.add(item);
        }
        int page = Math.max(1, c.intParam("page", 1));
        boolean more = page * Math.max(1, c.intParam("perPage", 10)) < lasts.size();
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("hasNextPage", more);
        data.addProperty("page", page);
        return Server.reply(data).with("nextPage", page + 1);
    }

    /** Messages with userId: page 1 holds the newest; reading marks the partner's messages read. */
    private Object dialogWith(Server.Call c) {
        Account me = c.me();
        Account other = partner(c.store().byId(c.param("userId")), me);
        List<Message> seen = visible(dialog(me, other), me);
        Collections.reverse(seen);
        JsonArray items = new JsonArray();
        for (Message m : Friends.page(seen, c)) items.add(json(c.store(), m));
        for (Message m : seen) if (m.toId.equals(me.id)) m.readed = true;
        countUnread(me);
        int page = Math.max(1, c.intParam("page", 1));
        JsonObject data = new JsonObject();
        data.add("items", items);
        return Server.reply(data).with("page", page)
                .with("hasNextPage", page * Math.max(1, c.intParam("perPage", 10)) < seen.size());
    }

    /** Stores a message for both users, marks it unread for the recipient and pushes MESSAGE. */
    private Object send(Server.Call c) {
        Account me = c.me();
        Account to = partner(c.store().byId(c.param("userId")), me);
        String text = c.param("text");
        if (text == null || text.trim().isEmpty()) throw new Server.Failure("Сообщение не может быть пустым");
        lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1);
        dialog(me, to).add(new Message(c.store().newId(), me.id, to.id, text, lastCreated));
        countUnread(to);
        c.store().push(to, me, "MESSAGE", "Новое сообщение от " + me.name() + ": " + text);
        return null;
    }

    /** The newest message between the caller and the user with this incrementId (read by the caller). */
    private Object last(Server.Call c) {
        Account me = c.me();
        Account other = partner(c.store().byIncrementId(c.intParam("fromIncrementId", -1)), me);
        List<Message> seen = visible(dialog(me, other), me);
        if (seen.isEmpty()) throw new Server.Failure("Сообщений нет");
        Message m = seen.get(seen.size() - 1);
        if (m.toId.equals(me.id)) m.readed = true;
        countUnread(me);
        return json(c.store(), m);
    }

    /** Hides the dialog with userId from the caller. */
    private Object delete(Server.Call c) {
        Account me = c.me();
        Account other = partner(c.store().byId(c.param("userId")), me);
        List<Message> seen = visible(dialog(me, other), me);
        if (seen.isEmpty()) throw new Server.Failure("Диалог не найден");
        for (Message m : seen) m.hiddenFor.add(me.id);
        countUnread(me);
        return null;
    }

    private static Account partner(Account other, Account me) {
        if (other == null || other == me) throw new Server.Failure("Пользователь не найден");
        return other;
    }

    private List<Message> dialog(Account a, Account b) {
        String key = a.id.compareTo(b.id) < 0 ? a.id + ":" + b.id : b.id + ":" + a.id;
        List<Message> d = dialogs.get(key);
        if (d == null) dialogs.put(key, d = new ArrayList<>());
        return d;
    }

    private static List<Message> visible(List<Message> dialog, Account me) {
        List<Message> seen = new ArrayList<>();
        for (Message m : dialog) {
            if ((m.fromId.equals(me.id) || m.toId.equals(me.id)) && !m.hiddenFor.contains(me.id)) seen.add(m);
        }
        return seen;
    }

    private void countUnread(Account a) {
        int n = 0;
        for (List<Message> d : dialogs.values()) {
            for (Message m : visible(d, a)) {
                if (m.toId.equals(a.id) && !m.readed) {
                    n++;
                    break;
                }
            }
        }
        a.unreadedDialogs = n;
    }

    private static JsonObject json(Store store, Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("_created", m.created);
        o.addProperty("text", m.text);
        o.addProperty("isReaded", m.readed);
        o.addProperty("messageType", "PLAIN_TEXT");
        o.add("from", store.userJson(store.byId(m.fromId), false));
        o.add("to", store.userJson(store.byId(m.toId), false));
        return o;
    }
}
