/*
 * Lists the gifts a user has received, each row showing the gift type's image and the sender's
 * name, with later pages appended through addData.
 */
package ru.telsalor.zemgo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.UserGiftsBean;

/**
 * Адаптер на полученные подарки: картинка подарка и от кого он.
 *
 */
public class UserGiftsAdapter extends MyBaseAdapter<UserGiftsBean.UserGift> {

    /**
     * May be null when the caller passes none; getCount and getView need it set, which addData
     * does on its first call.
     */
    List<UserGiftsBean.UserGift> data;
    Context context;


    public UserGiftsAdapter(Context c, List<UserGiftsBean.UserGift> data) {
        super(c, R.layout.user_gifts_item);
        context = c;
        this.data = data;
    }

    public void addData(List<UserGiftsBean.UserGift> listGifts) {
        // A null list is replaced by a new one before appending, so the first page can arrive
        // after a construction with null.
        if (data == null) data = new ArrayList<>();
        data.addAll(listGifts);
        // Refreshes the list so the appended gifts show.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public UserGiftsBean.UserGift getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserGiftsBean.UserGift gift = data.get(position);

        View view = View.inflate(context, R.layout.user_gifts_item, null);
        ImageView image = (ImageView) view.findViewById(R.id.userGiftImage);
        TextView from = (TextView) view.findViewById(R.id.userGiftFrom);
        from.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
        // Each gift must carry both a sender and a type, or this row cannot be built.
        from.setText("от " + gift.from.getUserName());
        imagesLoader.DisplayImage(gift.type.imagePath, image);

        return view;
    }

}
