/*
 * A menu panel that shows the last gift in the signed-in user's gift list, with its image, the
 * sender's first and last name, and an underlined "see all" link. The inflated layout is added
 * only when that list is non-empty, so with no gifts the panel stays empty. Tapping the link
 * clears the gift push count, returns the side menu to its content and opens the user's gift list.
 */
package ru.telsalor.zemgo.utils.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.models.Push;
import ru.telsalor.zemgo.models.PushType;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.utils.ImageLoader;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.UserGiftsBean;

public class GiftsMenuView extends LinearLayout {
    /**
     * view and imageGift are static, so each new GiftsMenuView overwrites what earlier instances
     * stored there.
     */
    private static View view;
    private List<UserGiftsBean.UserGift> listGifts;
    private ImageLoader imagesLoader;
    private static ImageView imageGift;
    Context context;
    
    public GiftsMenuView(Context context) {
        super(context);
        this.context = context;
        imagesLoader = Utils.getImageLoader(context);
        init();
    }

    public GiftsMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        imagesLoader = Utils.getImageLoader(context);
        init();
    }
    
    private void init(){
        view = View.inflate(getContext(), R.layout.gifts_menu_screen, null);
        
        TextView name = (TextView)view.findViewById(R.id.giftMenuUserName);
        TextView lastName = (TextView)view.findViewById(R.id.giftMenuUserLastName);
        TextView seeAll = (TextView)view.findViewById(R.id.giftMenuUserSeeAll);
        
        name.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
        lastName.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
        seeAll.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
        
        seeAll.setPaintFlags(seeAll.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        
        imageGift = (ImageView)view.findViewById(R.id.giftMenuImage);
        
        listGifts = Utils.getUser().getUserGifts();
        if (listGifts != null && listGifts.size() != 0) {
            // The entry at the end of the list is shown; for a list of 3 gifts that is index 2.
            UserGiftsBean.UserGift gift = listGifts.get(listGifts.size() - 1);
            imagesLoader.DisplayImage(gift.type.imagePath, imageGift);
            name.setText(gift.from.firstName);
            lastName.setText(gift.from.lastName);
            seeAll.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    // The click handler casts this view's context to MainActivity, so the view
                    // must be built with that activity as its context or the tap throws
                    // ClassCastException.
                    Push.clearPushByType(PushType.GIFT);
                    MainActivity.menu.showContent();
                    ((MainActivity)context).openUserGifts(String.valueOf(Utils.getUser().incrementId));
                }
            });
            addView(view);
        }
    }
}
