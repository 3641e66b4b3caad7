/*
 * Lists purchasable gifts with their image and price. The price is coloured black when the current
 * user's money is strictly greater than the price, and no_money otherwise. Pages of gifts can be
 * appended through addData, and a null list is treated as empty until the first append.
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
import ru.telsalor.zemgo.utils.gson_objects.GiftsBean;

/**
 * Адаптер на подарки.
 *
 */
public class GiftsAdapter extends MyBaseAdapter<GiftsBean.Gift> {

    List<GiftsBean.Gift> data;
    Context context;


    public GiftsAdapter(Context c, List<GiftsBean.Gift> data) {
        super(c, R.layout.gifts_item);
        context = c;
        this.data = data;
    }

    /**
     * The list is created on first use if the constructor got null. The new items are appended and
     * the view is refreshed.
     */
    public void addData(List<GiftsBean.Gift> listGifts) {
        if (data == null) data = new ArrayList<>();
        data.addAll(listGifts);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list reports zero rows instead of throwing.
        return data != null ? data.size() : 0;
    }

    @Override
    public GiftsBean.Gift getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GiftsBean.Gift bean = data.get(position);

        View view = View.inflate(context, R.layout.gifts_item, null);
        ImageView image = (ImageView) view.findViewById(R.id.giftImage);
        TextView price = (TextView) view.findViewById(R.id.price);
        price.setText(String.valueOf(bean.price));
        boolean hasEnoughMoney = false;
        // The user's money is parsed from a string on every row, and a non-numeric value throws
        // NumberFormatException. The test is strict: with 100 money, a 100-priced gift stays the
        // no_money colour.
        if(Integer.parseInt(Utils.getUser().getUserMoney()) > bean.price)
            hasEnoughMoney=true;
        price.setTextColor(context.getResources().getColor(hasEnoughMoney ? android.R.color.black : R.color.no_money));
        imagesLoader.DisplayImage(bean.imagePath, image);


        return view;
    }

}
