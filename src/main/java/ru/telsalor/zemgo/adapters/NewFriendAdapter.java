/*
 * Shows each pending incoming friend request as one ViewPager page with the sender's name, avatar
 * and accept and decline buttons. A button click finds its request through the position tag of its
 * page and hands a confirm or delete task to an AsyncTaskManager built with this adapter as its
 * listener. When that task's Boolean result is true, the adapter shows a toast and asks the
 * PeoplesFragment to reset its page and load the requests again; false shows a retry message
 * instead.
 */
package ru.telsalor.zemgo.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.tabs.PeoplesFragment;
import ru.telsalor.zemgo.utils.ImageLoader;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.RequestFriendBean;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.ConfirmFriendTask;
import ru.telsalor.zemgo.utils.tasks.DeleteFriendRequestTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;

/**
 * Pager of incoming friend requests above the friends grid, one request per page. Accepting or
 * declining reloads the requests and, from them, the friends list of the fragment.
 */
public class NewFriendAdapter extends PagerAdapter implements View.OnClickListener, OnTaskCompleteListener {

    /**
     * Held by reference, not copied; the position tags on the buttons index into it, so it must
     * keep the same order between building a page and clicking its button.
     */
    List<RequestFriendBean.Response.Data> requests;
    Context context;
    LayoutInflater mInflater;
    ImageLoader imageLoader;
    /**
     * The screen that owns this pager, called back after a successful answer so it can reload.
     */
    private PeoplesFragment fr;
    /**
     * Built with this adapter as its listener, so tasks set up here come back to onTaskComplete.
     */
    private AsyncTaskManager mAsyncTaskManager;

    public NewFriendAdapter(List<RequestFriendBean.Response.Data> data, Context context, PeoplesFragment fr) {
        this.requests = data;
        this.context = context;
        this.fr = fr;
        mInflater = LayoutInflater.from(context);
        imageLoader = Utils.getImageLoader(context);
        mAsyncTaskManager = new AsyncTaskManager(context, this);
    }

    @Override
    public int getCount() {
        return requests.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on a data change, so each page
        // and its button tags are made again from the current list.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(View collection, int position, Object o) {
        ViewPager vp = (ViewPager) collection;
        View view = (View) o;
        vp.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Each page object is the inflated RelativeLayout itself, so comparing identity is enough.
        return view == ((RelativeLayout) o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RequestFriendBean.Response.Data request = requests.get(position);
        // Inflated without a parent; the view is attached to the pager by hand below.
        RelativeLayout itemView = (RelativeLayout) mInflater.inflate(R.layout.new_friend_item, null);
        ImageView avatar = (ImageView) itemView.findViewById(R.id.imageNewFriend);
        TextView name = (TextView) itemView.findViewById(R.id.textNewFriendName);
        Button accept = (Button) itemView.findViewById(R.id.buttonNewFriendAccept);
        Button decline = (Button) itemView.findViewById(R.id.buttonNewFriendDecline);
        name.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
        accept.setTypeface(Utils.getFonts(Utils.FONT_BOLD));
        decline.setTypeface(Utils.getFonts(Utils.FONT_BOLD));
        name.setText(request.from.getUserName());
        imageLoader.DisplayImage(request.from.getSquareAvatar(), avatar);
        // The buttons carry their position, so onClick knows which request was answered.
        accept.setTag(position);
        decline.setTag(position);
        accept.setOnClickListener(this);
        decline.setOnClickListener(this);

        ((ViewPager) container).addView(itemView);
        return itemView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer set in instantiateItem; unboxing it gives the index into
        // requests.
        RequestFriendBean.Response.Data request = requests.get((Integer) v.getTag());
        switch (v.getId()) {
            case R.id.buttonNewFriendAccept:
                // Accepting sends the sender's user id, while declining sends the id of the
                // request itself.
                mAsyncTaskManager.setupTask(new ConfirmFriendTask(context, true, request.from.userId));
                break;
            case R.id.buttonNewFriendDecline:
                mAsyncTaskManager.setupTask(new DeleteFriendRequestTask(context, request.friendRequestId));
                break;
        }
    }

    @Override
    public void onTaskComplete(AsyncTask task) {
        try {
            // The task has already finished here, so get() returns its result without waiting; the
            // result must be non-null for the unboxing in the if.
            Boolean result = (Boolean) task.get();
            if (result) {
                // The task's class tells which button was pressed: a ConfirmFriendTask means
                // accept, any other task means decline.
                Utils.toastText(context, task instanceof ConfirmFriendTask ? "Заявка принята" : "Заявка отклонена");
                // The fragment's page is reset before the reload starts.
                fr.setDefaultPage();
                fr.getRequestFriends();
            } else {
                Utils.toastText(context, "Не удалось ответить на заявку, попробуйте еще раз.");
            }
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        }
    }
}
