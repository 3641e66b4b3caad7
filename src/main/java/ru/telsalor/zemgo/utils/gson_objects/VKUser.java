/*
 * Gson shape of a VK login reply, holding a result flag, a failure message, and the account User
 * together with its authHash.
 */
package ru.telsalor.zemgo.utils.gson_objects;

public class VKUser {

    public Response response;


    public class Response{

        public Boolean result;
        public String failureMessage;

        public VK data;
    }


    public class VK {
        public String authHash;
        public User account;
    }
}
