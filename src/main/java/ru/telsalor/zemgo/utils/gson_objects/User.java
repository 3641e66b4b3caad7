/*
 * Holds one user record that Gson fills from server JSON and ORMLite stores in the Users table,
 * keyed by userId. Only fields marked @DatabaseField are stored; the gift, photo, info and
 * push-message data live in memory only. The avatar getters build full image addresses,
 * setUserType sets list flags that decide canDelete, and several helpers read or write global
 * state through Utils.getUser() and Prefs rather than through this instance.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.telsalor.zemgo.utils.Prefs;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.db.DBHelper;

@DatabaseTable(tableName = "Users")
public class User implements Serializable{

    private static final long serialVersionUID = -642442086795706684L;
    public boolean isViewed = true;
    public static final int USER_FROM = 0;
    public static final int USER_TO = 1;
    public static final int ZEMGO = 2;
    public static final int VK = 1;
    public static final int FACEBOOK = 0;
    /**
     * These strings match the field names userId, fromTo, idMainUser, typeILike, typeMut,
     * typeVisitor and me, which ORMLite uses as column names by default, so renaming one of those
     * fields also changes the column a query built from these names refers to.
     */
    public static final String ID_MESSAGE_FIELD = "userId";
    public static final String USER_FROM_TO = "fromTo";
    public static final String MAIN_USER_ID = "idMainUser";
    public static final String TYPE_I_LIKE = "typeILike";
    public static final String TYPE_MUT = "typeMut";
    public static final String TYPE_VISITORS = "typeVisitor";
    public static final String ME = "me";
    @DatabaseField
    public int age;
    @DatabaseField
    public String ageAsString;
    @DatabaseField
    public String authHash;
    @DatabaseField
    public String avatarLarge;
    @DatabaseField
    public String avatarLargeDirectUrl;
    @DatabaseField
    public String avatarNormal;
    @DatabaseField
    public String avatarNormalDirectUrl;
    @DatabaseField
    public String avatarSquare;
    @DatabaseField
    public String avatarSquareDirectUrl;
    @DatabaseField
    public String city;
    @DatabaseField
    public String country;
    @DatabaseField
    public String email;
    @DatabaseField
    public String firstName;
    /**
     * -1 is only the column default in the table definition; a User made in Java starts with 0
     * here.
     */
    @DatabaseField(defaultValue = "-1")
    public int lookingFor;
    @DatabaseField
    public int gender;
    @DatabaseField
    public Boolean isDelete;
    @DatabaseField
    public boolean isOnline;
    /**
     * verif and confirm start at -1 both in Java and as the column default.
     */
    @DatabaseField(defaultValue = "-1")
    public int verif = -1;
    @DatabaseField(defaultValue = "-1")
    public int confirm = -1;
    @DatabaseField
    public boolean push = true;
    @DatabaseField
    public boolean sound = true;
    @DatabaseField
    public String lastName;
    @DatabaseField
    public String phone;
    /**
     * Primary key of the Users table, so createOrUpdate replaces the row with the same id; Gson
     * reads it from the JSON key "id".
     */
    @DatabaseField(id = true, unique = true)
    @SerializedName("id")
    public String userId;
    @DatabaseField
    public String url;
    @DatabaseField
    public Boolean premium;
    @DatabaseField
    public Boolean hasAvatar;
    @DatabaseField
    public boolean me;
    @DatabaseField
    public int type;
    @DatabaseField
    private boolean typeILike;
    @DatabaseField
    private boolean typeMut;
    @DatabaseField
    private boolean typeVisitor;
    @DatabaseField
    public int promotionIndex;
    @DatabaseField
    public Integer incrementId;
    @DatabaseField
    public int countInvisibles = 0;
    @DatabaseField
    public int countUps = 0;
    @DatabaseField
    public int countStars = 0;
    @DatabaseField
    public int idMessage;
    /**
     * Not a table column, so gifts are lost when a user is reloaded from the database;
     * getUserGifts creates an empty list on demand.
     */
    private List<UserGiftsBean.UserGift> listGifts;
    @DatabaseField
    public int fromTo;
    @DatabaseField
    private String money;
    @DatabaseField
    public String idMainUser = "";

    public Data info;

    /**
     * Starts as an empty list, but setListPhotos can replace it with null.
     */
    private List<PhotoBean> listPhotos = new ArrayList<PhotoBean>();

    public List<PushMessages> pushMessages;


    public String getNormalAvatar(){
        // Prefers the direct URL; when it is null, the relative path is appended to a fixed site
        // prefix. The square and large getters below follow the same rule.
        return avatarNormalDirectUrl == null ? "http://www.app.example"+avatarNormal : avatarNormalDirectUrl;
    }

    public String getSquareAvatar(){
        return avatarSquareDirectUrl == null ? "http://www.app.example"+avatarSquare : avatarSquareDirectUrl;
    }

    public String getLargeAvatar(){
        return avatarLargeDirectUrl == null ? "http://www.app.example"+avatarLarge : avatarLargeDirectUrl;
    }

    public void setUserMoney(String money){
        this.money = money;
    }

    public String getUserMoney(){
        return money;
    }

    public String getUserName(){
        // For example, "Anna" with lastName null or "" gives "Anna", and with lastName "Lee" gives
        // "Anna Lee".
        String name = this.firstName;
        if (lastName == null || lastName.equals("")){
            return name;
        }
        name += " "+this.lastName;
        return name;
    }

    public Data getUserInfo(){
        return this.info;
    }

    public void setUserInfo(Data info){
        this.info = info;
    }

    public void setListPhotos(List<PhotoBean> list){
        listPhotos = list;
    }

    public List<PhotoBean> getListPhoto() {
        return listPhotos;
    }

    public void setPushGet(boolean value, Context context){
        // Changes the flag on the user returned by Utils.getUser(), not on this instance, then
        // saves that user; a failed save is ignored, so the new value stays in memory only.
        Utils.getUser().push = value;
        try {
            DBHelper.getHelper(context).getUserDao().createOrUpdate(Utils.getUser());
        } catch (SQLException e) {
        }
    }

    public void setSoundToggle(boolean value, Context context){
        // Same pattern as setPushGet, but for the sound flag.
        Utils.getUser().sound = value;
        try {
            DBHelper.getHelper(context).getUserDao().createOrUpdate(Utils.getUser());
        } catch (SQLException e) {}
    }

    // Marks the user as belonging to one of the lists by its type code
    public void setUserType(int type){
        // 31 sets typeILike, 33 sets typeVisitor and 34 sets typeMut; any other code changes
        // nothing. Flags are only set here and never cleared, so a user can carry several.
        switch (type){
            case 31: this.typeILike = true;break;
            case 33: this.typeVisitor = true;break;
            case 34: this.typeMut = true ;break;
        }

    }

    public boolean canDelete(){
        // True only when no list flag is set; for example, after setUserType(33) it returns false.
        return !typeILike && !typeMut && !typeVisitor;
    }

    public boolean isInvisible(){

        // Any non-zero countInvisibles counts, negative included, and so does the global visitors
        // flag in Prefs, whatever this user's own counts are.
        return countInvisibles != 0 || Prefs.getActionVisitors();
    }

    public boolean isTwoActionsShow(){
        return Prefs.getActionTwo();
    }

    public boolean isLowPriceActionShow(){
        return Prefs.getActionCoinsLow();
    }

    public class Interest{

        public String lookingFor;

        public String searchFor;

        public String smoking;

        public String drinking;
    }

    public void setUserGifts(List<UserGiftsBean.UserGift> gifts){
        this.listGifts = gifts;
    }

    public List<UserGiftsBean.UserGift> getUserGifts(){
        if (listGifts == null){
            listGifts = new ArrayList<>();
        }
        return this.listGifts;
    }

    public UserGiftsBean.UserGift getLastGift(){
        UserGiftsBean.UserGift gift = null;
        // Returns the most recently added gift, or null for a null or empty list; unlike
        // getUserGifts, it does not create the list.
        if (listGifts != null && !listGifts.isEmpty()){
            gift = listGifts.get(listGifts.size()-1);
        }

        return gift;
    }

    /**
     * This is an overload, not an override of Object.equals, so HashMap and the collection methods
     * do not use it; only userId is compared.
     */
    public boolean equals(User user){
        return this.userId.equals(user.userId);
    }

    public static class UserComparator implements Comparator<User>
    {
        @Override
        public int compare(User left, User right) {
            // Orders by first name, ignoring case; for example, "alice" sorts before "Bob".
            return left.firstName.compareToIgnoreCase(right.firstName);
        }
    }

    public class PushMessages {
        public PushBean push;
    }

    public void clearActions(){
        // Resets both stored action dates to -1 in Prefs; this is global state, not state of this
        // user.
        Prefs.setDateActionCoinsLow(-1L);
        Prefs.setDateActionTwoShow(-1L);
    }

}
