/*
 * Stands in for the app's backend, which is not part of the project: the settings area of the
 * server stand-in (profile fields, verification by email code, phone code and photo, feedback).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * saveGeneralInfo, savePersonalInfo, getVerifStatus, verifySendEmail, verifyConfirmEmail,
 * verifySendPhone, verifyConfirmPhone, verifyByPhoto, sendFeedback.
 * <p>
 * Codes are "mailed" and "texted" by printing them. A verification photo waits for a moderator;
 * nobody moderates in the stand-in, so photoApproved, photoModeratorCanceled and Account.verified
 * stay false.
 */
public final class Settings {

    /** The verification state of one account (the shape of getVerifStatus). */
    static final class Verification {
        boolean email, waitForEmailConfirm, phone, waitForPhoneConfirm;
        boolean photo, photoApproved, photoModeratorCanceled;
        String emailAddress, emailCode, phoneNumber, phoneCode;
        /** The submitted photo: a stored file id or the id of an own photo. */
        String photoRef;
    }

    /** One feedback message as stored. */
    public static final class Feedback {
        public final String userId, title, text;
        public final float point;

        Feedback(String userId, String title, String text, float point) {
            this.userId = userId;
            this.title = title;
            this.text = text;
            this.point = point;
        }
    }

    private static final Map<Store, Settings> AREAS = Collections.synchronizedMap(new WeakHashMap<Store, Settings>());

    private final Map<String, Verification> verifications = new HashMap<>();
    private final List<Feedback> feedback = new ArrayList<>();

    private Settings() {
    }

    static void register(Server s) {
        Settings area = new Settings();
        AREAS.put(s.store, area);
        s.register("saveGeneralInfo", area::saveGeneralInfo);
        s.register("savePersonalInfo", area::savePersonalInfo);
        s.register("getVerifStatus", c -> area.status(c.me()));
        s.register("verifySendEmail", area::sendEmail);
        s.register("verifyConfirmEmail", area::confirmEmail);
        s.register("verifySendPhone", area::sendPhone);
        s.register("verifyConfirmPhone", area::confirmPhone);
        s.register("verifyByPhoto", c -> area.byPhoto(c, s));
        s.register("sendFeedback", area::sendFeedback);
    }

    /** The feedback the server with this store has received, oldest first (a copy). */
    public static List<Feedback> feedback(Server s) {
        Settings area = AREAS.get(s.store);
        synchronized (s.store) {
            return new ArrayList<>(area.feedback);
        }
    }

    // profile

    /** Interest, height and about. */
    Object saveGeneralInfo(Server.Call c) {
        Account me = c.me();
        String lookingFor = oneOf(c, "lookingFor", "GIRL", "GUY");
        String drinking = oneOf(c, "drinking", "NEGATIVE", "NEUTRAL", "POSITIVE");
        String smoking = oneOf(c, "smoking", "NEGATIVE", "NEUTRAL", "POSITIVE");
        String searchFor = oneOf(c, "searchFor", "SEX", "FLIRT", "SERIOUS");
        int height = c.intParam("height", me.height);
        if (lookingFor != null) me.lookingFor = "GIRL".equals(lookingFor) ? 0 : 1;
        if (drinking != null) me.drinking = drinking;
        if (smoking != null) me.smoking = smoking;
        if (searchFor != null) me.searchFor = searchFor;
        me.height = height;
        me.about = c.param("about");
        return null;
    }

    /** Name, gender, city, country and birth date (epoch ms as text). */
    Object savePersonalInfo(Server.Call c) {
        Account me = c.me();
        String firstName = c.param("firstName");
        if (firstName == null || firstName.trim().isEmpty()) throw new Server.Failure("Введите имя");
        int gender = c.intParam("gender", me.gender);
        if (gender != 0 && gender != 1) throw new Server.Failure("Выберите пол");
        long bdate = c.longParam("bdate", me.bdate);
        me.firstName = firstName.trim();
        me.lastName = c.param("lastName") == null ? "" : c.param("lastName").trim();
        me.gender = gender;
        if (c.param("city") != null) me.city = c.param("city").trim();
        if (c.param("country") != null) me.country = c.param("country").trim();
        me.bdate = bdate;
        return null;
    }

    /** The value of an enum parameter, null when absent; any other value fails. */
    private static String oneOf(Server.Call c, String name, String... allowed) {
        String v = c.param(name);
        if (v == null) return null;
        for (String a : allowed) if (a.equals(v)) return v;
        throw new Server.Failure("Неверное значение параметра " + name);
    }

    // verification

    private Verification of(Account a) {
        Verification v = verifications.get(a.id);
        if (v == null) verifications.put(a.id, v = new Verification());
        return v;
    }

    Object status(Account me) {
        Verification v = of(me);
        Map<String, Object> data = new HashMap<>();
        data.put("email", v.email);
        data.put("waitForEmailConfirm", v.waitForEmailConfirm);
        data.put("phone", v.phone);
        data.put("waitForPhoneConfirm", v.waitForPhoneConfirm);
        data.put("photo", v.photo);
        data.put("photoApproved", v.photoApproved);
        data.put("photoModeratorCanceled", v.photoModeratorCanceled);
        return data;
    }

    /** Issues a new email code; the address need not be the sign-in one. */
    Object sendEmail(Server.Call c) {
        Verification v = of(c.me());
        String email = c.param("email");
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Server.Failure("Неверный email");
        v.emailAddress = email.trim();
        v.emailCode = c.store().randomDigits(6);
        v.waitForEmailConfirm = true;
        v.email = false;
        System.out.println("mail to " + v.emailAddress + ": код подтверждения " + v.emailCode);
        return null;
    }

    Object confirmEmail(Server.Call c) {
        Verification v = of(c.me());
        if (!v.waitForEmailConfirm || v.emailCode == null || !v.emailCode.equals(c.param("code"))) {
            throw new Server.Failure("Неверный код");
        }
        // waitForEmailConfirm stays true: the screen reads email && waitForEmailConfirm as "email done"
        v.email = true;
        v.emailCode = null;
        return null;
    }

    /** Issues a phone code; the email step comes first. */
    Object sendPhone(Server.Call c) {
        Verification v = of(c.me());
        if (!v.email) throw new Server.Failure("Сначала подтвердите email");
        String phone = c.param("phone");
        if (phone == null || !phone.trim().matches("\\+?[0-9]{10,15}")) throw new Server.Failure("Неверный номер телефона");
        v.phoneNumber = phone.trim();
        v.phoneCode = c.store().randomDigits(6);
        v.waitForPhoneConfirm = true;
        v.phone = false;
        System.out.println("sms to " + v.phoneNumber + ": код подтверждения " + v.phoneCode);
        return null;
    }

    Object confirmPhone(Server.Call c) {
        Verification v = of(c.me());
        if (!v.waitForPhoneConfirm || v.phoneCode == null || !v.phoneCode.equals(c.param("code"))) {
            throw new Server.Failure("Неверный код");
        }
        v.phone = true;
        v.phoneCode = null;
        return null;
    }

    /**
     * The photo arrives as "file" (an upload) or as "pathOrPhotoId" (one of the caller's photos, as
     * listed by getPhotosByUserId). It then waits for a moderator.
     */
    Object byPhoto(Server.Call c, Server s) {
        Account me = c.me();
        Verification v = of(me);
        if (!v.phone) throw new Server.Failure("Сначала подтвердите телефон");
        String ref;
        if (c.param("file") != null) {
            ref = c.store().putBase64(c.param("file"));
        } else {
            ref = c.param("pathOrPhotoId");
            if (ref == null || !ownPhoto(s, me, ref)) throw new Server.Failure("Фото не найдено");
        }
        v.photoRef = ref;
        v.photo = true;
        v.photoApproved = false;
        v.photoModeratorCanceled = false;
        return null;
    }

    /** Asks the photos area (if any) whether the id is among the account's photos. */
    private static boolean ownPhoto(Server s, Account me, String photoId) {
        Server.Handler photos = s.handler("getPhotosByUserId");
        if (photos == null) return false;
        Map<String, List<String>> form = new HashMap<>();
        form.put("incrementId", Collections.singletonList(String.valueOf(me.incrementId)));
        form.put("authHash", Collections.singletonList(me.authHash));
        Object data;
        try {
            data = photos.handle(new Server.Call("getPhotosByUserId", form, s.store));
        } catch (Server.Failure f) {
            return false;
        }
        if (data instanceof Server.Reply) data = ((Server.Reply) data).data;
        JsonElement list = new Gson().toJsonTree(data);
        if (!list.isJsonArray()) return false;
        for (JsonElement p : list.getAsJsonArray()) {
            if (p.isJsonObject() && p.getAsJsonObject().has("id") && photoId.equals(p.getAsJsonObject().get("id").getAsString())) return true;
        }
        return false;
    }

    // feedback

    Object sendFeedback(Server.Call c) {
        Account me = c.me();
        String title = c.param("title"), text = c.param("text");
        if (text == null || text.trim().isEmpty()) throw new Server.Failure("Текст не может быть пустым");
        float point;
        try {
            point = Float.parseFloat(c.param("point"));
        } catch (RuntimeException e) {
            throw new Server.Failure("Поставьте оценку");
        }
        if (point < 1 || point > 5) throw new Server.Failure("Поставьте оценку");
        feedback.add(new Feedback(me.id, title == null ? "" : title, text, point));
        return null;
    }
}
