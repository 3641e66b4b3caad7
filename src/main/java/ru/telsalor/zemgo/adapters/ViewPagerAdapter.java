/*
 * Splits a user's photos into pages of four thumbnails in a horizontal ViewPager strip. Each page
 * is a LinearLayout built from the slice of the list for that page. Every thumbnail carries its
 * index in the whole list, and a tap passes the full list, that index and the owner's incrementId
 * to PhotoActivity.
 */
package ru.telsalor.zemgo.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.tabs.photo.PhotoActivity;
import ru.telsalor.zemgo.utils.ImageLoader;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.PhotoBean;

/**
 * Photo strip of another user's profile: four photos per page, a tap opens PhotoActivity on that
 * photo. The same strip as ViewPagerMyAdapter without its "add photo" slot.
 */
public class ViewPagerAdapter extends PagerAdapter implements View.OnClickListener {

    ImageLoader imageLoader;
    /**
     * Photos per page; it sets both the page count and each thumbnail's width.
     */
    int count = 4;
    Context context;
    LayoutInflater mInflater;
    List<PhotoBean> photos;
    LinearLayout.LayoutParams paramsItem;
    /**
     * Pixels taken off the display width before it is shared among the thumbnails.
     */
    int marginBetweenNews = 10;
    /**
     * Must be non-null by the time a photo is tapped, because onClick unboxes it into an int
     * extra.
     */
    private Integer incrementId;

    public ViewPagerAdapter(Context context, List<PhotoBean> arrayList, Integer incrementId) {
        this.context = context;
        this.photos = arrayList;
        this.incrementId = incrementId;
        mInflater = LayoutInflater.from(context);
        imageLoader = Utils.getImageLoader(context);
        // Each thumbnail is (display width - 10) / 4 pixels wide and 100 dp tall; e.g. a 1080 px
        // wide display gives 1070 / 4 = 267 px.
        paramsItem = new LinearLayout.LayoutParams((Utils.getDisplayWidth(context) - marginBetweenNews) / count, Utils.getDp(100, context));
    }

    @Override
    public int getCount() {
        // Ceiling of size / 4: 8 photos give 2 pages, 9 give 3, an empty list gives 0.
        return (photos.size() % count == 0) ? photos.size() / count : photos.size() / count + 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is rebuilt on a data change, so pages follow the current list.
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
        return view == ((LinearLayout) o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Page 2 covers indexes 8 to 11; on the last page to is clipped to the final photo, e.g.
        // with 10 photos page 2 shows indexes 8 and 9.
        int startPoint = position * count;
        int to = Math.min(startPoint + count, photos.size()) - 1;

        LinearLayout cont = new LinearLayout(context);
        cont.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cont.setOrientation(LinearLayout.HORIZONTAL);
        cont.setGravity(Gravity.CENTER_HORIZONTAL);

        for (int i = startPoint; i <= to; i++) {
            RelativeLayout itemView = (RelativeLayout) mInflater.inflate(R.layout.photos, null);
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.imageContainer).setLayoutParams(paramsItem);
            itemView.setGravity(Gravity.CENTER_VERTICAL);
            // The index in the whole list, not the place on the page, so onClick opens the tapped
            // photo.
            itemView.setTag(i);
            ImageView photo = (ImageView) itemView.findViewById(R.id.imageSearchItem);
            imageLoader.DisplayImage(photos.get(i).normal.url, photo);
            cont.addView(itemView);
        }

        ((ViewPager) container).addView(cont);
        return cont;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(context, PhotoActivity.class);
        // Copied into an ArrayList, so the extra goes as a Serializable list whatever kind of List
        // photos is.
        intent.putExtra("image", new ArrayList<PhotoBean>(photos));
        intent.putExtra("position", (int) v.getTag());
        intent.putExtra("incrementId", (int) incrementId);
        context.startActivity(intent);
    }
}
