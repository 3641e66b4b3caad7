/*
 * Shows the lit-up users one per ViewPager page with avatar and name, the age added when present,
 * and opens a user's profile in MainActivity on a tap. The list is held by reference and every
 * page is rebuilt on a data change.
 */
package ru.telsalor.zemgo.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.utils.ImageLoader;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.User;

/**
 * "Best today" pager of PeoplesFragment: one lit-up user per page; a tap opens the profile. A null
 * list (PeoplesFragment.hideViewPager) gives no pages.
 */
public class ViewPagerLightUserAdapter extends PagerAdapter implements View.OnClickListener {

    Context context;
    List<User> users;
    LayoutInflater mInflater;
    ImageLoader imageLoader;

    public ViewPagerLightUserAdapter(Context context, List<User> data) {
        this.context = context;
        this.users = data;
        this.mInflater = LayoutInflater.from(context);
        imageLoader = Utils.getImageLoader(context);
    }

    @Override
    public int getCount() {
        return users != null ? users.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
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
        return view == ((RelativeLayout) o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        User user = users.get(position);
        RelativeLayout itemView = (RelativeLayout) mInflater.inflate(R.layout.light_user_item, null);
        itemView.setOnClickListener(this);
        // The position tag lets onClick find the user in the same list.
        itemView.setTag(position);
        ImageView avatar = (ImageView) itemView.findViewById(R.id.imageLightUser);
        TextView name = (TextView) itemView.findViewById(R.id.textLightUserName);
        name.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
        // The name stands alone when ageAsString is null or empty, otherwise it is followed by a
        // comma and the age; e.g. age 25 gives "Name, 25".
        name.setText(user.ageAsString != null && !user.ageAsString.equals("") ? user.firstName + ", " + user.ageAsString : user.firstName);
        imageLoader.DisplayImage(user.getNormalAvatar(), avatar);

        ((ViewPager) container).addView(itemView);
        return itemView;
    }

    /**
     * The context must be the MainActivity itself for this cast; the second argument is passed to
     * openOtherUser as null.
     */
    @Override
    public void onClick(View v) {
        ((MainActivity) context).openOtherUser(users.get((Integer) v.getTag()), null);
    }
}
