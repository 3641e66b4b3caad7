/*
 * Gson shape of a verification-status reply; Data holds boolean flags for the email, phone and
 * photo checks, including the two waiting-for-confirmation states.
 */
package ru.telsalor.zemgo.utils.gson_objects;

public class VerifBean {

    public Response response;

    public class Response{
        public Data data;
        public Boolean result;
    }

    public class Data{

        public boolean email;

        public boolean photoApproved;

        public boolean phone;

        public boolean photoModeratorCanceled;

        public boolean photo;

        public boolean waitForEmailConfirm;

        public boolean waitForPhoneConfirm;
    }
}
