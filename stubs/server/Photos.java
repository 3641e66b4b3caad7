/*
 * Stands in for the app's backend, which is not part of the project: the photos area of the
 * server stand-in (albums, avatar, photo comments, photo complaints).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * getPhotosByUserId, uploadPhoto, uploadAvatar, photoAsAvatar, photoDelete, getPhotoComments,
 * sendPhotoComment, complainUserPhoto. An uploaded image is kept once and served at its /files URL
 * in every size of the app's PhotoBean.
 */
public final class Photos {

    /** One photo of a user's album. */
    public static final class Photo {
        public final String id;
        public final String ownerId;
        public final String url;
        public final List<Comment> comments = new ArrayList<>();

        Photo(String id, String ownerId, String url) {
            this.id = id;
            this.ownerId = ownerId;
            this.url = url;
        }
    }

    /** A comment on a photo. */
    public static final class Comment {
        public final String id;
        public final String fromId;
        public final String text;
        public final long created;

        Comment(String id, String fromId, String text, long created) {
            this.id = id;
            this.fromId = fromId;
            this.text = text;
            this.created = created;
        }
    }

    private static final Map<Store, Photos> AREAS = Collections.synchronizedMap(new WeakHashMap<Store, Photos>());

    /** All photos by id, in upload order. */
    private final Map<String, Photo> photos = new LinkedHashMap<>();

    private Photos() {
    }

    /** The photos area of a running stand-in (its state, for the host and tests). */
    public static Photos of(Store store) {
        return AREAS.get(store);
    }

    static void register(Server s) {
        Photos p = new Photos();
        AREAS.put(s.store, p);
        s.register("getPhotosByUserId", p::getPhotosByUserId);
        s.register("uploadPhoto", p::uploadPhoto);
        s.register("uploadAvatar", p::uploadAvatar);
        s.register("photoAsAvatar", p::photoAsAvatar);
        s.register("photoDelete", p::photoDelete);
        s.register("getPhotoComments", p::getPhotoComments);
        s.register("sendPhotoComment", p::sendPhotoComment);
        s.register("complainUserPhoto", p::complainUserPhoto);
    }

    /** The album of an account, oldest first. */
    public synchronized List<Photo> album(Account a) {
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos.values()) if (p.ownerId.equals(a.id)) list.add(p);
        return list;
    }

    public synchronized Photo photo(String id) {
        return id == null ? null : photos.get(id);
    }

    Object getPhotosByUserId(Server.Call c) {
        Account a = c.store().byIncrementId(c.intParam("incrementId", -1));
        if (a == null) throw new Server.Failure("Пользователь не найден", new JsonArray());
        JsonArray data = new JsonArray();
        for (Photo p : album(a)) data.add(photoJson(p));
        return data;
    }

    Object uploadPhoto(Server.Call c) {
        JsonArray data = new JsonArray();
        data.add(photoJson(add(c, c.me())));
        return data;
    }

    /** The upload goes into the album and becomes the avatar. */
    Object uploadAvatar(Server.Call c) {
        Account me = c.me();
        Photo p = add(c, me);
        setAvatar(me, p);
        return photoJson(p);
    }

    Object photoAsAvatar(Server.Call c) {
        Account me = c.me();
        setAvatar(me, own(c, me));
        return null;
    }

    /** Deleting the photo that is the avatar leaves the account without one. */
    Object photoDelete(Server.Call c) {
        Account me = c.me();
        Photo p = own(c, me);
        synchronized (this) {
            photos.remove(p.id);
        }
        if (p.url.equals(me.avatarLarge)) {
            me.avatarLarge = me.avatarNormal = me.avatarSquare = null;
        }
        return null;
    }

    Object getPhotoComments(Server.Call c) {
        Photo p = existing(c.param("photoId"));
        JsonArray data = new JsonArray();
        for (Comment m : p.comments) data.add(commentJson(c.store(), m));
        return data;
    }

    Object sendPhotoComment(Server.Call c) {
        Account me = c.me();
        Photo p = existing(c.param("photoId"));
        String text = c.param("text") == null ? "" : c.param("text").trim();
        if (text.isEmpty()) throw new Server.Failure("Введите текст комментария");
        Comment m = new Comment(c.store().newId(), me.id, text, System.currentTimeMillis());
        p.comments.add(m);
        return commentJson(c.store(), m);
    }

    Object complainUserPhoto(Server.Call c) {
        Account me = c.me();
        Photo p = existing(c.param("photoId"));
        People.of(c.store()).complain("PHOTO", me, c.store().byId(p.ownerId), p.id);
        return null;
    }

    private Photo add(Server.Call c, Account owner) {
        String fileId = c.store().putBase64(c.param("file"));
        Photo p = new Photo(c.store().newId(), owner.id, c.store().fileUrl(fileId));
        synchronized (this) {
            photos.put(p.id, p);
        }
        return p;
    }

    private static void setAvatar(Account a, Photo p) {
        a.avatarLarge = a.avatarNormal = a.avatarSquare = p.url;
    }

    private Photo existing(String photoId) {
        Photo p = photo(photoId);
        if (p == null) throw new Server.Failure("Фото не найдено", new JsonArray());
        return p;
    }

    private Photo own(Server.Call c, Account me) {
        Photo p = existing(c.param("photoId"));
        if (!p.ownerId.equals(me.id)) throw new Server.Failure("Это не Ваше фото");
        return p;
    }

    /** The app's PhotoBean: the one stored image in each size. */
    static JsonObject photoJson(Photo p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        for (String size : new String[] {"large", "normal", "small", "thumbnail", "square"}) {
            JsonObject s = new JsonObject();
            s.addProperty("url", p.url);
            s.addProperty("key", p.id);
            o.add(size, s);
        }
        return o;
    }

    private static JsonObject commentJson(Store store, Comment m) {
        JsonObject o = new JsonObject();
        Account from = store.byId(m.fromId);
        o.add("from", store.userJson(from, false));
        o.addProperty("id", m.id);
        o.addProperty("uuid", UUID.nameUUIDFromBytes(m.id.getBytes()).toString());
        o.addProperty("humman_time", humanTime(m.created));
        o.addProperty("text", m.text);
        return o;
    }

    /** "только что", "5 мин. назад", "3 ч. назад", or the date. */
    static String humanTime(long time) {
        long minutes = (System.currentTimeMillis() - time) / 60000;
        if (minutes < 1) return "только что";
        if (minutes < 60) return minutes + " мин. назад";
        if (minutes < 24 * 60) return minutes / 60 + " ч. назад";
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", new Locale("ru")).format(new Date(time));
    }
}
