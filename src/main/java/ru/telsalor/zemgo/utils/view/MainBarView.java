/*
 * Keeps the app's top bar in static fields, so other code can change its title, buttons, money
 * text and avatar without holding the view. Every static setter works on the view inflated by the
 * most recently constructed instance, so none of them may run before one exists. The bar's click
 * handlers call out to other classes: settings and message open the two menus on MainActivity,
 * back calls onBackPressed, add-photo calls PhotoFragment.loadPhoto and the avatar opens the
 * stored user's profile. updatePushes ties the notification badge to the push count and also
 * refreshes the likes menu.
 */
package ru.telsalor.zemgo.utils.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.models.Push;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.PeoplesFragment;
import ru.telsalor.zemgo.tabs.photo.PhotoFragment;
import ru.telsalor.zemgo.utils.ImageLoader;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.User;

public class MainBarView extends LinearLayout implements View.OnClickListener{

    /**
     * Static and overwritten by each constructor. The click handlers and updatePushes cast it to
     * Activity or MainActivity.
     */
    private static Context context;
    private static View view;
    private static PeoplesFragment fr;
    private static User user;
    /**
     * Value passed on the next filter click, then flipped, so successive clicks alternate show and
     * hide, starting with show.
     */
    public static boolean showFilter = true;
    protected static ImageLoader imageLoader;

    public MainBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainBarView.context = context;
        init();
    }

    public MainBarView(Context context) {
        super(context);
        MainBarView.context = context;
        init();
    }

    private void init() {

        imageLoader = new ImageLoader(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        view = View.inflate(getContext(), R.layout.bar_title, null);
        view.setLayoutParams(params);
        addView(view);

        ((TextView)view.findViewById(R.id.mainTitle)).setTypeface(Utils.getFonts(Utils.FONT_REGULAR));

        view.findViewById(R.id.settings).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.menu != null){
                    MainActivity.menu.showMenu();
                }
            }
        });

        view.findViewById(R.id.starsFilter).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // fr is set only through setPeoplesFragment, which must have been called before
                // this button is clicked.
                fr.showFilter(showFilter);
                showFilter = !showFilter;
            }
        });

        view.findViewById(R.id.message).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainActivity.menuFriends != null){
					MainActivity.menuFriends.showMenu();
				}
			}
		});

        view.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).onBackPressed();
            }
        });
        view.findViewById(R.id.addPhoto).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                PhotoFragment.loadPhoto();
            }
        });
        // Opens the profile of the user last passed to addAvatarProfileMessage.
        view.findViewById(R.id.avatarMessage).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) context).openOtherUser(user, null);
            }
        });
    }

    public static void setTitle(String title){
        ((TextView)view.findViewById(R.id.mainTitle)).setText(title);
    }

    public static void showHideFilter(boolean show){
        ((ImageView)view.findViewById(R.id.starsFilter)).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public static void hideBar(boolean hide){
        view.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public static void hideMonety(boolean hide){
        ((TextView)view.findViewById(R.id.barMoney)).setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * An empty string is shown as 0; a null money value throws, because equals is called on it.
     */
    public static void setMoney(String money){
        ((TextView)view.findViewById(R.id.barMoney)).setText(money.equals("") ? "0" : money);
    }

    public static void showHideMessage(boolean show){
        ((ImageView)view.findViewById(R.id.message)).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The notification badge is hidden while the back button shows; hiding back recomputes the
     * badge from the push count.
     */
    public static void showHideBack(boolean show){
        ((ImageView)view.findViewById(R.id.back)).setVisibility(show ? View.VISIBLE : View.GONE);

        if (show)
            ((TextView)view.findViewById(R.id.barNotif)).setVisibility(View.GONE);
        else
            updatePushes();
    }

    /**
     * Same badge rule as showHideBack, keyed to the settings button instead.
     */
    public static void hideSettings(boolean hide){
        ((ImageView)view.findViewById(R.id.settings)).setVisibility(hide ? View.GONE : View.VISIBLE);
        if (hide)
            ((TextView)view.findViewById(R.id.barNotif)).setVisibility(View.GONE);
        else
            updatePushes();
    }

    public static void showHideAddPhoto(boolean show){
        ((ImageView)view.findViewById(R.id.addPhoto)).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static void showHideSharePhoto(boolean show){
    }

    @Override
    public void onClick(View v) {}

    public static void addAvatarProfileMessage(User user){
        // Stored first so the avatar click handler opens this user; the user must not be null,
        // since its avatar is read next.
        MainBarView.user = user;
        // When the avatar is null, the default goes into the background and an earlier user's
        // image is cleared off it.
        if (user.getSquareAvatar() != null){
            imageLoader.DisplayImage(user.getSquareAvatar(), ((ImageView)view.findViewById(R.id.avatarMessage)));
        } else {
            ((ImageView)view.findViewById(R.id.avatarMessage)).setImageDrawable(null);
            ((ImageView)view.findViewById(R.id.avatarMessage)).setBackgroundResource(R.drawable.default_avatar);
        }
    }

    public static void showHideAvatar(boolean show){
        ((ImageView)view.findViewById(R.id.avatarMessage)).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Posts to the UI thread, so it can be called from any thread, and does nothing until a bar
     * has been constructed.
     */
    public static void updatePushes(){
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Push.getCountPushes() == 0) {
                        view.findViewById(R.id.barNotif).setVisibility(View.GONE);
                    } else {
                        // isShown also checks every ancestor, so the badge appears only while the
                        // settings button is really on screen. Otherwise its visibility is left
                        // unchanged, and showHideBack and hideSettings set it to GONE when they
                        // hide that button.
                        if (view.findViewById(R.id.settings).isShown()) {
                            view.findViewById(R.id.barNotif).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.barNotif)).setText(String.valueOf(Push.getCountPushes()));
                        }
                        // Reached only when the count is non-zero, so the menu is redrawn only
                        // then.
                        ListLikesMenuView.refreshMenu();
                    }
                }
            });
        }
    }

    public static void setPeoplesFragment(PeoplesFragment fr){
        MainBarView.fr = fr;
    }
}
