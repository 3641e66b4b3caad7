/*
 * Opens one of four screens inside balans_content_screen. The choice comes from an int extra under
 * BalansFragment.TAG, whose codes are the NEVIDIMOST, ZASVETIS, STAR and UP constants.
 */
package ru.telsalor.zemgo.tabs.balans;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.telsalor.zemgo.R;

public class BaseBalansActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balans_content_screen);

        // The starting intent must carry extras. If the key is missing, getInt returns 0, which
        // opens NevidimostFragment.
        int fr = getIntent().getExtras().getInt(BalansFragment.TAG);
        switch (fr) {
            case BalansFragment.NEVIDIMOST :
                openFragment(new NevidimostFragment());
                break;
            case BalansFragment.ZASVETIS:
                openFragment(new ZasvetisFragment());
                break;
            case BalansFragment.STAR:
                openFragment(new StarsFragment());
                break;
            case BalansFragment.UP:
                openFragment(new UpFragment());
                break;
            // An unknown code leaves the container empty.
            default:
                break;
        }

    }

    /**
     * The fragment is added to the contentBalans container and committed immediately.
     */
    private void openFragment(Fragment fr) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(R.id.contentBalans, fr);
        ft.commit();
    }
}
