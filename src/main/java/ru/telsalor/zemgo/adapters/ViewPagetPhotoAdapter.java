/*
 * Shows one full-size photo per ViewPager page, loading each PhotoBean's large image URL through
 * the shared ImageLoader. Tapping a page asks the hosting PhotoActivity to hide the keyboard and
 * the comments bar, so the context must be a PhotoActivity.
 */
package ru.telsalor.zemgo.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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

public class ViewPagetPhotoAdapter extends PagerAdapter implements View.OnClickListener {

    View itemView;
    Context context;
    List<PhotoBean> photos;
    LayoutInflater mInflater;
    /**
     * Static, so all instances share one loader, and each constructor replaces it with one built
     * from its own context.
     */
    protected static ImageLoader imageLoader;

    List<LinearLayout> listComments;

    // Constructor
    public ViewPagetPhotoAdapter(Context context, List<PhotoBean> data) {
        this.context = context;
        this.photos = data;
        this.mInflater = LayoutInflater.from(context);
        imageLoader = Utils.getImageLoader(context);

        listComments = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // One page per photo, with no placeholder entry.
        return photos.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager rebuild every page on notifyDataSetChanged.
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
        // The cast matches the RelativeLayout root inflated in instantiateItem.
        return view == ((RelativeLayout) o);
    }

    // Binds the Available Images to ViewPager
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // itemView keeps only the most recently built page.
        itemView = (RelativeLayout) mInflater.inflate(R.layout.photo_one_item, null);
        itemView.setOnClickListener(this);
        itemView.setTag(position);
        ImageView photo = (ImageView) itemView.findViewById(R.id.imagePhoto);


        imageLoader.DisplayImage(photos.get(position).large.url, photo);

        ((ViewPager) container).addView(itemView);
        return itemView;
    }

    @Override
    public void onClick(View v) {

        ((PhotoActivity) context).hideKeyboard();
        ((PhotoActivity) context).hideBarComments(true);
    }
}
