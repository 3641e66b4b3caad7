/*
 * Gson shape of a gift-list reply; each UserGift pairs a gift Type (price, type, name, image path)
 * with its sender and its receiver, both given as User.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.util.List;

public class UserGiftsBean {

    public Response response;

    public class Response {
        public boolean result;
        public List<UserGift> data;

    }

    public class UserGift {

        public Type type;
        public User from;
        public User to;
    }

    public class Type{
        public int price;
        public String type;
        public String name;
        public String imagePath;
    }

}
