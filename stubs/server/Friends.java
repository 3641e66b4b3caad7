/*
 * Stands in for the app's backend, which is not part of the project: the friends area of the
 * server stand-in (friend lists, friend requests and their answers).
 */
package server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * getMyFriends, getIncomingFriend, addUserInFriend, getConfirmFriend, refuseFriendRequest,
 * deleteFriend. Friendships live in Account.friendIds (both sides); pending requests live here.
 */
final class Friends {

    /** A pending request from one user to another. */
    private static final class Request {
        final String id, fromId, toId;

        Request(String id, String fromId, String toId) {
            this.id = id;
            this.fromId = fromId;
            this.toId = toId;
        }
    }

    /** Pending requests, oldest first. */
    private final List<Request> requests = new ArrayList<>();

    private Friends() {
    }

    static void register(Server s) {
        Friends f = new Friends();
        s.register("getMyFriends", f::myFriends);
        s.register("getIncomingFriend", f::incoming);
        s.register("addUserInFriend", f::add);
        s.register("getConfirmFriend", f::confirm);
        s.register("refuseFriendRequest", f::refuse);
        s.register("deleteFriend", f::delete);
    }

    /** The friends of any user (by incrementId), sorted by name, paged from page 1. */
    private Object myFriends(Server.Call c) {
        Account a = c.store().byIncrementId(c.intParam("incrementId", -1));
        if (a == null) throw new Server.Failure("Пользователь не найден", new ArrayList<Object>());
        List<Account> friends = new ArrayList<>();
        for (String id : a.friendIds) {
            Account f = c.store().byId(id);
            if (f != null) friends.add(f);
        }
        Collections.sort(friends, (x, y) -> x.name().compareToIgnoreCase(y.name()));
        List<JsonObject> data = new ArrayList<>();
        for (Account f : page(friends, c)) data.add(c.store().userJson(f, false));
        return data;
    }

    /** Requests addressed to the caller, newest first; seeing them clears the friendsRequests counter. */
    private Object incoming(Server.Call c) {
        Account me = c.me();
        List<Request> mine = new ArrayList<>();
        for (Request r : requests) if (r.toId.equals(me.id)) mine.add(0, r);
        List<JsonObject> data = new ArrayList<>();
        for (Request r : page(mine, c)) {
            JsonObject o = new JsonObject();
            o.add("from", c.store().userJson(c.store().byId(r.fromId), false));
            o.add("to", c.store().userJson(me, false));
            o.addProperty("friendRequestId", r.id);
            data.add(o);
        }
        me.friendsRequests = 0;
        return data;
    }

    /** A request to userId; when userId has already asked the caller, they become friends at once. */
    private Object add(Server.Call c) {
        Account me = c.me();
        Account to = c.store().byId(c.param("userId"));
        if (to == null) throw new Server.Failure("Пользователь не найден");
        if (to == me) throw new Server.Failure("Нельзя добавить в друзья себя");
        if (me.friendIds.contains(to.id)) throw new Server.Failure("Пользователь уже в друзьях");
        if (find(me.id, to.id) != null) throw new Server.Failure("Запрос уже отправлен");
        Request back = find(to.id, me.id);
        if (back != null) {
            requests.remove(back);
            befriend(me, to);
            return null;
        }
        requests.add(new Request(c.store().newId(), me.id, to.id));
        to.friendsRequests++;
        c.store().push(to, me, "FRIEND_REQUEST", me.name() + " хочет добавить Вас в друзья");
        return null;
    }

    /** Accepts the request userId sent to the caller. */
    private Object confirm(Server.Call c) {
        Account me = c.me();
        Request r = find(c.param("userId"), me.id);
        if (r == null) throw new Server.Failure("Заявка не найдена");
        requests.remove(r);
        befriend(me, c.store().byId(r.fromId));
        return null;
    }

    /** Declines a request to the caller, or withdraws one the caller sent. */
    private Object refuse(Server.Call c) {
        Account me = c.me();
        String id = c.param("requestId");
        for (Iterator<Request> it = requests.iterator(); it.hasNext(); ) {
            Request r = it.next();
            if (r.id.equals(id) && (r.toId.equals(me.id) || r.fromId.equals(me.id))) {
                it.remove();
                return null;
            }
        }
        throw new Server.Failure("Заявка не найдена");
    }

    /** Ends the friendship on both sides. */
    private Object delete(Server.Call c) {
        Account me = c.me();
        Account other = c.store().byId(c.param("userId"));
        if (other == null || !me.friendIds.contains(other.id)) throw new Server.Failure("Пользователь не в друзьях");
        me.friendIds.remove(other.id);
        other.friendIds.remove(me.id);
        return null;
    }

    private Request find(String fromId, String toId) {
        for (Request r : requests) if (r.fromId.equals(fromId) && r.toId.equals(toId)) return r;
        return null;
    }

    private static void befriend(Account a, Account b) {
        a.friendIds.add(b.id);
        b.friendIds.add(a.id);
    }

    /** Page (from 1) of perPage items. */
    static <T> List<T> page(List<T> all, Server.Call c) {
        int page = Math.max(1, c.intParam("page", 1)), perPage = Math.max(1, c.intParam("perPage", 12));
        int from = Math.min(all.size(), (page - 1) * perPage);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + perPage)));
    }
}
