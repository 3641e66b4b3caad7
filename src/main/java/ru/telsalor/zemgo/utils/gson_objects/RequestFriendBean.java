/*
 * Friend request list in which each Data holds from and to Users and the friendRequestId, beside
 * result; failureMessage sits on the outer object.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.util.List;

public class RequestFriendBean {
    public Response response;
    public String failureMessage;

    public class Response {
        public List<Data> data;
        public Boolean result;
        public class Data {
            public User from;
            public User to;
            public String friendRequestId;
        }
    }

}
