/*
 * Starts one of three verification requests for the signed-in user, picked by the type code, and
 * returns the service's BaseBean.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class VerifTask extends ProgressTask<BaseBean> {
    private String phone, url, email;
    private int type;
    
    public VerifTask(Context context, int typeVerif, String email, String phone, String url){
        super(context, true);
        this.type = typeVerif;
        this.email = email;
        this.phone = phone;
        this.url = url;
    }

    @Override
    protected BaseBean doInBackground(Object... args) {
        BaseBean result = null;
        
        try {
            // Type 0 sends the email, 1 the phone number and 2 the photo url, and only the field
            // for that type is read; any other code, or any exception, leaves result null.
            switch (type) {
            case 0:
                result = serviceProvider.verifySendEmail(Utils.getUser().authHash, email);
                break;
            case 1:
                result = serviceProvider.verifySendPhone(Utils.getUser().authHash, phone);
                break;
            case 2:
                result = serviceProvider.verifyByPhoto(Utils.getUser().authHash, url);
                break;
            }
        } catch (Exception e) {
        }
        return result;
    }

}
