/*
 * Calls the service's buyUp for the given number of days and returns its BaseBean, or null when
 * any exception is thrown, since both catch blocks are empty.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class UpTask extends ProgressTask<BaseBean> {
    private int days;
    
    public UpTask(Context context, int day){
        super(context, true);
        this.days = day;
    }

    @Override
    protected BaseBean doInBackground(Object... args) {
        BaseBean result = null;
        try {
            result = serviceProvider.buyUp(days);
        } catch (JsonSyntaxException e) {
            
        } catch (Exception e) {
            
        }
        return result;
    }

}
