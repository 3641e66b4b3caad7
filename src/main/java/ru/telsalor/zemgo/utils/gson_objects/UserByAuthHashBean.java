/*
 * Gson shape of a lookup-by-auth-hash reply: a result flag, a User and a failure message.
 */
package ru.telsalor.zemgo.utils.gson_objects;

public class UserByAuthHashBean {

    public Response response;

    public class Response{

        public Boolean result;

        public User data;

        public String failureMessage;

    }

}
