/*
 * Lays out a user's photos as horizontal ViewPager pages of four tiles each, with a leading "add"
 * tile. The constructor puts an empty PhotoBean at index 0 ahead of the given list, so each
 * photo's index in photos is one more than in the caller's list. instantiateItem builds each page
 * as a LinearLayout of inflated tiles tagged with their index in photos. onClick reads that tag:
 * index 0 opens the upload DialogPhoto through the MainActivity's fragment manager, and any other
 * index starts PhotoActivity, so the context must be a MainActivity for the add tile to work.
 */
package ru.telsalor.zemgo.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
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
import ru.telsalor.zemgo.dialogs.DialogPhoto;
import ru.telsalor.zemgo.interfaces.OnDialogPhotoDismissListener;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.photo.PhotoActivity;
import ru.telsalor.zemgo.tabs.profile.AvatarFragment;
import ru.telsalor.zemgo.utils.ImageLoader;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.PhotoBean;

public class ViewPagerMyAdapter extends PagerAdapter implements View.OnClickListener {

    ImageLoader imageLoader;
    /**
     * Tiles per page, used for paging in getCount and instantiateItem and to split the screen
     * width in the constructor.
     */
    int count = 4;
    Context context;
    LayoutInflater inflater;
    Point point;
    LayoutInflater mInflater;
    List<PhotoBean> photos = new ArrayList<>();
    LinearLayout.LayoutParams paramsItem;
    int currentWidth;
    int currentHeight;
    int marginBetweenNews = 10;
    /**
     * Holds only the page most recently built by instantiateItem, since each call replaces it.
     */
    LinearLayout cont;
    private OnDialogPhotoDismissListener listener;
    private int incrementId;

    // Constructor
    public ViewPagerMyAdapter(Context context, List<PhotoBean> arrayList, int incrementId, OnDialogPhotoDismissListener listener) {
        this.context = context;
        photos.add(new PhotoBean());
        photos.addAll(arrayList);
        this.incrementId = incrementId;
        mInflater = LayoutInflater.from(context);
        imageLoader = Utils.getImageLoader(context);
        // Each tile is a quarter of the display width left after marginBetweenNews, and 100dp
        // tall; on a 1080px screen that is (1080 - 10) / 4 = 267px wide.
        paramsItem = new LinearLayout.LayoutParams((Utils.getDisplayWidth(context) - marginBetweenNews) / count, getDp(100));
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Rounds up so a partly filled last page still counts: 5 photos plus the placeholder give
        // size 6, and 6 / 4 + 1 = 2 pages.
        return (photos.size() % count == 0) ? photos.size() / count : photos.size() / count + 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager destroy and rebuild every page on notifyDataSetChanged, so
        // a changed photo list is redrawn.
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
        // The cast matches the LinearLayout page that instantiateItem returns.
        return view == ((LinearLayout) o);
    }

    // Binds the Available Images to ViewPager
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RelativeLayout itemView;
        ImageView photo;

        int startPoint = position * count;

        int to = (count * position + count - 1);
        // Clamps the page's last index to the end of the list; for page 1 with size 6 the range
        // 4..7 becomes 4..5.
        to = to >= photos.size() ? photos.size() - 1 : to;

        cont = new LinearLayout(context);
        cont.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cont.setOrientation(LinearLayout.HORIZONTAL);
        cont.setGravity(Gravity.CENTER_HORIZONTAL);

        for (int i = startPoint; i <= to; i++) {
            itemView = (RelativeLayout) mInflater.inflate(R.layout.photos, null);
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.imageContainer).setLayoutParams(paramsItem);
            itemView.setGravity(Gravity.CENTER_VERTICAL);
            // The tag is the index in photos, which onClick uses to choose the action and the
            // position.
            itemView.setTag(i);
            photo = (ImageView) itemView.findViewById(R.id.imageSearchItem);
            // Index 0 is the placeholder with no image data, so it shows the plus icon instead of
            // loading a URL.
            if (i == 0) {
                photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                photo.setImageResource(R.drawable.plus);
            } else {
                imageLoader.DisplayImage(photos.get(i).normal.url, photo);
            }
            cont.addView(itemView);
        }

        ((ViewPager) container).addView(cont);
        return cont;
    }

    private int getDp(int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 100dp at density 2.0 gives 200.5, truncated to 200.
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public void onClick(View v) {

        if ((int) v.getTag() != 0) {
            Intent intent = new Intent(context, PhotoActivity.class);
            // The photo list is only sent when the shown profile is not the signed-in user's.
            if (incrementId != Utils.getUser().incrementId) {
                // pass the photos without the leading "add photo" placeholder
                ArrayList<PhotoBean> images = new ArrayList<>(photos);
                images.remove(0);
                intent.putExtra("image", images);
            }
            // Subtracts one to turn the photos index into the caller's list index, so tile 3 opens
            // position 2.
            intent.putExtra("position", (int) v.getTag() - 1);
            intent.putExtra("incrementId", incrementId);

            context.startActivity(intent);
        } else {
            DialogPhoto dialog = new DialogPhoto(listener, "Загрузить фото", AvatarFragment.LOAD_PHOTO);
            dialog.show(((MainActivity) context).getSupportFragmentManager(), "photo");
        }
    }
}
