/*
 * Stands in for the app's backend, which is not part of the project: the user account model of
 * the in-memory server state.
 */
package server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A user of the stand-in. Fields are public so every area reads and changes them directly;
 * Store.userJson and Store.dataJson turn them into the app's User and Data shapes.
 */
public class Account {

    /** Online means signed in and seen within this time. */
    static final long ONLINE_MS = 15 * 60 * 1000L;

    public String id;
    public int incrementId;

    public String email;
    public String password;
    public String phone;
    public String firstName = "";
    public String lastName = "";
    /** 0 = female, 1 = male. */
    public int gender = 1;
    /** 0 = women, 1 = men, -1 = anyone. */
    public int lookingFor = -1;
    public String city = "";
    public String country = "";
    /** Birth date in epoch milliseconds; 0 = not given. */
    public long bdate;

    // extended profile (Data / Interest)
    public int height;
    public String about;
    public String searchFor = "FLIRT";
    public String drinking = "NEUTRAL";
    public String smoking = "NEUTRAL";
    public boolean verified;

    /** Absolute avatar URLs (see Store.fileUrl); null while there is no avatar. */
    public String avatarLarge, avatarNormal, avatarSquare;

    public int coins;
    public boolean premium;
    public int promotionIndex, countInvisibles, countUps, countStars;

    /** Unread counters of getCountPushes. */
    public int friendsRequests, whoLikesMe, unreadedDialogs, mutualLikes, visitors, gifts;

    /** Ids of the accounts that are friends (kept on both sides). */
    public final Set<String> friendIds = new LinkedHashSet<>();
    /** Ids of the accounts that viewed this profile, newest first (recorded on a profile view). */
    public final List<String> visitorIds = new ArrayList<>();
    /** Until when (epoch ms) the bought light-up, up and invisibility run (set by the shop calls). */
    public long lightUpUntil, upUntil, invisibleUntil;
    /** Number of gifts received (Data.giftsCount). */
    public int giftsCount;

    /** Social id per provider ("facebook", "vkontakte", "mailru"). */
    public final Map<String, String> socialIds = new HashMap<>();

    /** Current session; null when signed out. */
    public String authHash;
    /** Push (GCM) id of the signed-in device. */
    public String deviceId;
    public long lastSeen;

    public boolean isOnline() {
        return authHash != null && System.currentTimeMillis() - lastSeen < ONLINE_MS;
    }

    public boolean hasAvatar() {
        return avatarLarge != null;
    }

    /** Full years since bdate, 0 when unknown. */
    public int age() {
        if (bdate == 0) return 0;
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(bdate);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH)
                < birth.get(Calendar.MONTH) * 100 + birth.get(Calendar.DAY_OF_MONTH)) age--;
        return Math.max(age, 0);
    }

    /** "25 лет", "21 год", "23 года"; "" when unknown. */
    public String ageAsString() {
        int n = age();
        if (n <= 0) return "";
        int d = n % 10, h = n % 100;
        return n + (d == 1 && h != 11 ? " год" : d >= 2 && d <= 4 && (h < 12 || h > 14) ? " года" : " лет");
    }

    /** Interest.lookingFor of the app: GIRL or GUY ("anyone" shows as the opposite gender). */
    public String lookingForName() {
        int l = lookingFor >= 0 ? lookingFor : 1 - gender;
        return l == 0 ? "GIRL" : "GUY";
    }

    public String name() {
        return lastName.isEmpty() ? firstName : firstName + " " + lastName;
    }
}
