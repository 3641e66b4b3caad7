package ru.telsalor.zemgo.tabs.menu;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.adapters.FriendsDialogAdapter;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.tabs.message.MessagesFragment;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.FriendsBean;
import ru.telsalor.zemgo.utils.gson_objects.User;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.GetUserFriendsTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class FriendsFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnTaskCompleteListener
{
    private static float sideIndexX;
    private static float sideIndexY;
    private int sideIndexHeight;
    private ArrayList<Object[]> indexList = null;
    private MainActivity act;
    private int indexListSize;
    private GestureDetector mGestureDetector;
    View view;
    ListView friendsList;
    FriendsDialogAdapter adapter;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        MainBarView.showHideAddPhoto( false );
        MainBarView.showHideMessage( false );
        act = (MainActivity) getActivity();
        view = inflater.inflate( R.layout.friends_dialog_screen, null );
        friendsList = (ListView) view.findViewById( R.id.listFriendsDialog );
        friendsList.setDividerHeight( 0 );
        friendsList.setOnItemClickListener( FriendsFragment.this );
        mGestureDetector = new GestureDetector( new SideIndexGestureListener() );
        getFriends();
        return view;
    }

    private void getFriends()
    {
        mAsyncTaskManager = new AsyncTaskManager( getActivity(), this );
        mAsyncTaskManager.handleRetainedTask( getActivity().getLastCustomNonConfigurationInstance() );
        mAsyncTaskManager.setupTask( new GetUserFriendsTask( getActivity(), Utils.getUser(), null, 1, 100 ) );
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View itemView, int position, long id )
    {
        MainActivity.menuFriends.showContent();
        MessagesFragment.user = (User) parent.getItemAtPosition( position );
        act.openFragment( MainActivity.OPEN_MESSAGE, true, true );
    }

    @Override
    public void onTaskComplete( AsyncTask task )
    {
        if ( !task.isCancelled() )
        {
            try
            {
                List<FriendsBean> bean = (List<FriendsBean >)task.get();
                if ( bean.get( 0 ).response.data.size() != 0 )
                {
                    adapter = new FriendsDialogAdapter( getActivity(), bean.get( 0 ).response.data );
                    createList( view, (ArrayList<User>) bean.get( 0 ).response.data );
                    friendsList.setAdapter( adapter );
                }
            } catch ( InterruptedException e )
            {
                e.printStackTrace();
            } catch ( ExecutionException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one entry per run of equal first letters: {letter, start, end}. Users must already be
     * sorted so each letter forms one run. An empty firstName has the letter " ", and an empty list
     * still yields one entry with end -1.
     */
    private ArrayList<Object[]> createIndex( ArrayList<User> users )
    {
        String tmpLetter = "";
        Object[] tmpIndexItem;
        ArrayList<Object[]> tmpIndexList = new ArrayList<Object[]>();
        String currentLetter;
        int tmpPos = 0;
        for ( int j = 0; j < users.size(); j++ )
        {
            // The entry for a letter is written only when the next letter appears, so each item
            // describes the previous run. For first letters A,A,B it adds {"",-1,-1} at j=0,
            // {"A",0,1} at j=2, then {"B",2,2} after the loop.
            currentLetter = ( users.get( j ).firstName + " " ).substring( 0, 1 );

            // A new first letter closes the group of the previous letter
            if ( !currentLetter.equals( tmpLetter ) )
            {

                // Isi Array tmpIndexItem dengan
                // Huruf awal, posisi awal, dan posisi akhir
                tmpIndexItem = new Object[3];
                // Huruf
                tmpIndexItem[0] = tmpLetter;
                // Posisi awal
                tmpIndexItem[1] = tmpPos - 1;
                // Posisi Akhir
                tmpIndexItem[2] = j - 1;
                tmpLetter = currentLetter;
                // The start is stored one ahead and read back as tmpPos - 1, so it equals the
                // index where the new letter first appears.
                tmpPos = j + 1;
                tmpIndexList.add( tmpIndexItem );
            }
        }
        // The last run has no following letter to close it, so it is added after the loop and ends
        // at the last user.
        tmpIndexItem = new Object[3];
        tmpIndexItem[0] = tmpLetter;
        tmpIndexItem[1] = tmpPos - 1;
        tmpIndexItem[2] = users.size() - 1;
        tmpIndexList.add( tmpIndexItem );

        if ( tmpIndexList != null && tmpIndexList.size() > 0 )
        {
            // Drops the placeholder entry made at j = 0 for the initial empty letter.
            tmpIndexList.remove( 0 );
        }

        return tmpIndexList;
    }

    /**
     * Maps the touch Y on the side index to a list row. With height 200 and 4 letters, each letter
     * gets 50 px. Y=130 gives letter 2 with minPosition 100. If that letter spans rows 10..20,
     * each row gets 5 px, so row 10 + 30/5 = 16 is selected.
     */
    public void displayListItem()
    {
        // using the position of the side index, calculate the position in the list. The list will be updated correspondingly.
        double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;
        // Y at or past sideIndexHeight, or a zero height or zero entry count, gives an index
        // outside indexList and get throws.
        int itemPosition = (int) ( sideIndexY / pixelPerIndexItem );
        int minPosition = (int) ( itemPosition * pixelPerIndexItem );

        Object[] indexItem = indexList.get( itemPosition );
        int indexMin = Integer.parseInt( indexItem[1].toString() );
        // At least 1, so a one-row letter does not divide by zero.
        int indexDelta = Math.max( 1, Integer.parseInt( indexItem[2].toString() ) - indexMin );
        double pixelPerSubitem = pixelPerIndexItem / indexDelta;
        int subitemPosition = (int) ( indexMin + ( sideIndexY - minPosition ) / pixelPerSubitem );
        friendsList.setSelection( subitemPosition );
    }

    private void createList( View view, ArrayList<User> users )
    {
        LinearLayout sideIndex = null;
        // Sorting must come before createIndex, because the index assumes each first letter forms
        // one contiguous run.
        Collections.sort( users, new User.UserComparator() );
        sideIndex = (LinearLayout) view.findViewById( R.id.sideIndex );
        // The height is read at the time the data arrives. If the layout has not been measured yet
        // it is 0, which leaves indexMaxSize at 0; a touch reads it again.
        sideIndexHeight = sideIndex.getHeight();
        sideIndex.removeAllViews();
        indexList = createIndex( users );
        indexListSize = indexList.size();

        // Roughly 20 px per letter cell caps how many letters are shown.
        int indexMaxSize = (int) Math.floor( sideIndex.getHeight() / 20 );

        int tmpIndexListSize = indexListSize;
        // Halves the shown count until it fits. When indexMaxSize is 0 (no height yet) every letter
        // is shown, as halving would reach 0 and the integer division below would throw.
        while ( indexMaxSize > 0 && tmpIndexListSize > indexMaxSize )
        {
            tmpIndexListSize = tmpIndexListSize / 2;
        }
        // This is integer division, so delta is a whole step. For example, 26 letters and a limit
        // of 13 give a step of 2, so every second letter is shown.
        double delta = indexListSize / tmpIndexListSize;

        String tmpLetter = null;

        Object[] tmpIndexItem = null;
        TextView tmpTV = null;

        for ( double i = 1; i <= indexListSize; i = i + delta )
        {
            tmpIndexItem = indexList.get( (int) i - 1 );
            tmpLetter = tmpIndexItem[0].toString();

            tmpTV = new TextView( mActivity );
            tmpTV.setText( tmpLetter );
            tmpTV.setGravity( Gravity.CENTER );
            tmpTV.setTextSize( getDp( 10 ) );
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                              1.0f );
            tmpTV.setLayoutParams( params );
            sideIndex.addView( tmpTV );
        }

        sideIndex.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View v, MotionEvent event )
            {
                sideIndexHeight = v.getHeight();
                sideIndexX = event.getX();
                sideIndexY = event.getY();
                // A finger moved off the index selects nothing.
                if ( sideIndexY >= 0 && sideIndexY < sideIndexHeight )
                    displayListItem();
                // Returning true claims the touch stream, so the moves of a drag along the index
                // come here as well.
                return true;
            }
        } );
    }

    /**
     * Listener that handles the user touch for the side index
     */
    class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
        {
            // Scroll distances are the change since the last event, so subtracting them moves the
            // stored touch point along with the finger.
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;
            if ( sideIndexX >= 0 && sideIndexY >= 0 )
            {
                displayListItem();
            }
            return super.onScroll( e1, e2, distanceX, distanceY );
        }
    }

}
