/*
 * Shows the chat with one partner: it loads message history page by page, sends new messages and
 * appends newly arrived ones. The partner travels in the fragment's arguments under "user";
 * onCreateView copies it into the static currentUser and the user field, and every later request
 * uses user.userId. onTaskComplete dispatches on the task's class: a successful send reloads page
 * 1, a history page is sorted, stored in the local database and shown or appended, and a failed
 * page falls back to the stored messages. Sending a message whose what is 0 to the static handler
 * makes updateMessages fetch the latest message on a background thread and add it on the UI
 * thread. onDestroy resets the shared partner and the paging state.
 */
package ru.telsalor.zemgo.tabs.message;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.adapters.MessageAdapter;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.utils.ServiceProvider;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.db.HelperFactory;
import ru.telsalor.zemgo.utils.gson_objects.LastMessage;
import ru.telsalor.zemgo.utils.gson_objects.LastMessageBean;
import ru.telsalor.zemgo.utils.gson_objects.MessageBean;
import ru.telsalor.zemgo.utils.gson_objects.User;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.GetLastMessageTask;
import ru.telsalor.zemgo.utils.tasks.GetUserMessagesTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.SendMessageTask;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class MessageFragment extends BaseFragment implements View.OnClickListener, OnTaskCompleteListener, PullToRefreshBase.OnRefreshListener2<ListView>
{
    ListView listMessages;

    MessageAdapter adapter;

    EditText message;

    Button send;

    private User user;

    /**
     * The static field holds the chat partner of the chat last shown (getCurrentUser); each
     * instance keeps its own in its arguments and sets it again in onCreateView. It is shared by
     * every instance and cleared in onDestroy.
     */
    private static User currentUser;

    private static Activity main;

    private PullToRefreshListView mPullRefreshListView;

    /**
     * Next history page to request, starting at 1. Each successful non-empty load increments it,
     * and a successful send or a pull-up resets it to 1. Page 1 replaces the adapter, while later
     * pages are appended to it.
     */
    private int page = 1;

    private int perPage = 10;

    /**
     * Copied from the server's hasNextPage after each non-empty page, and cleared on pull-up and
     * in onDestroy.
     */
    private boolean hasNewPage = false;

    /**
     * Static, so each onCreateView replaces it and it reaches the fragment created last. It is
     * built without a Looper argument, so it runs on the thread that ran onCreateView. Only what
     * == 0 triggers updateMessages; other codes are ignored.
     */
    public static Handler handler;

    public MessageFragment()
    {
    }

    /**
     * Sets the static currentUser at once, so getCurrentUser returns the partner even before the
     * view exists. The partner is also stored as a Serializable under "user", where onCreateView
     * reads it back.
     */
    public MessageFragment( User partner )
    {
        currentUser = partner;
        Bundle args = new Bundle();
        args.putSerializable( "user", partner );
        setArguments( args );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        handler = new Handler()
        {
            @Override
            public void handleMessage( Message mes )
            {
                if ( mes.what == 0 )
                {
                    updateMessages();
                }
            }

        };
        // The partner is re-read from the arguments on every view creation, so the argument, not
        // the static value, decides which chat this instance shows.
        currentUser = (User) getArguments().getSerializable( "user" );
        if ( currentUser != null )
        {
            user = currentUser;
        }

        main = getActivity();
        // A fresh manager bound to this fragment is handed the activity's last non-configuration
        // instance before any task is set up on it.
        mAsyncTaskManager = new AsyncTaskManager( getActivity(), this );
        mAsyncTaskManager.handleRetainedTask( mActivity.getLastCustomNonConfigurationInstance() );

        View v = inflater.inflate( R.layout.message_screen, null );
        mPullRefreshListView = (PullToRefreshListView) v.findViewById( R.id.listMessage );
        // BOTH enables pulls from either end: pull-down requests the current page through
        // onPullDownToRefresh, and pull-up reloads page 1 through onPullUpToRefresh.
        mPullRefreshListView.setMode( PullToRefreshBase.Mode.BOTH );
        listMessages = mPullRefreshListView.getRefreshableView();

        listMessages.setDivider( null );
        listMessages.setDividerHeight( 0 );
        send = (Button) v.findViewById( R.id.sendMessage );
        message = (EditText) v.findViewById( R.id.textMessage );
        send.setTypeface( Utils.getFonts( Utils.FONT_BOLD ) );
        message.setTypeface( Utils.getFonts( Utils.FONT_LIGHT ) );
        SimpleDateFormat sdf = new SimpleDateFormat( "dd MM yyyy" );
        sdf.format( new Date() );
        send.setOnClickListener( this );
        // user is set only from currentUser. If currentUser is null here, this line throws.
        String title = user.firstName + "\n";
        MainBarView.setTitle( title + ( user.isOnline ? "в сети" : "не в сети" ) );
        MainBarView.showHideFilter( false );
        MainBarView.hideMonety( true );
        MainBarView.showHideBack( false );
        MainBarView.showHideMessage( false );
        MainBarView.showHideAddPhoto( false );
        MainBarView.addAvatarProfileMessage( user );
        MainBarView.showHideAvatar( true );
        MainBarView.hideBar( false );
        MainBarView.hideSettings( true );

        // If the instance keeps a non-empty adapter when its view is recreated, the loaded
        // messages are shown again without a request. Otherwise the current page is requested.
        if ( adapter != null && adapter.getCount() != 0 )
        {
            listMessages.setAdapter( adapter );
        } else
        {
            mAsyncTaskManager.setupTask( new GetUserMessagesTask( getActivity(), user.userId, page, perPage ) );
        }

        mPullRefreshListView.setOnRefreshListener( this );

        return v;
    }

    @Override
    public void onClick( View v )
    {
        // Only an exactly empty text is rejected, so text made only of spaces is sent. The input
        // is cleared only when the device is online and the send starts, so an offline attempt
        // keeps the typed text. The keyboard is hidden in both of these cases, but not on the
        // empty-text toast.
        String text = message.getText().toString();
        if ( !text.equals( "" ) )
        {
            if ( Utils.isOnline( getActivity() ) )
            {
                sendMessage( text, user.userId, null );
                message.setText( "" );
            } else
            {
                Utils.toastText( mActivity, "Возможно отсутствует интернет" );
            }
            hideKeyboard();
        } else
        {
            Toast.makeText( mActivity, "Сообщение не может быть пустым.", Toast.LENGTH_SHORT ).show();
        }
    }

    private void sendMessage( String text, String userId, String title )
    {
        // Each send creates a new manager that replaces the one from onCreateView, so later tasks,
        // including pull refreshes, are set up on this newer manager.
        mAsyncTaskManager = new AsyncTaskManager( mActivity, this );
        mAsyncTaskManager.handleRetainedTask( mActivity.getLastCustomNonConfigurationInstance() );
        mAsyncTaskManager.setupTask( new SendMessageTask( getActivity(), text, userId, title ) );
    }

    @Override
    public void onDestroy()
    {
        // Clears the shared static partner, whichever instance set it last, and resets paging so a
        // reused instance starts again at page 1.
        currentUser = null;
        user = null;
        hasNewPage = false;
        page = 1;
        super.onDestroy();
    }

    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow( message.getWindowToken(), 0 );
    }

    @Override
    public void onTaskComplete( AsyncTask task )
    {
        // Dispatch is by the task's class; a task of any other class is ignored.
        if ( task instanceof SendMessageTask )
        {
            try
            {
                // A true result reloads page 1, which replaces the adapter, so the sent message
                // appears through the server's list. A false result or a failed get shows the
                // offline toast instead.
                boolean result = (Boolean) task.get();
                if ( result )
                {
                    page = 1;
                    mAsyncTaskManager = new AsyncTaskManager( mActivity, this );
                    mAsyncTaskManager.handleRetainedTask( mActivity.getLastCustomNonConfigurationInstance() );
                    mAsyncTaskManager.setupTask( new GetUserMessagesTask( getActivity(), user.userId, page, perPage ) );
                } else
                {
                    Utils.toastText( getActivity(), "Возможно отсутствует интернет" );
                }
            } catch ( InterruptedException | ExecutionException e )
            {
                Utils.toastText( getActivity(), "Возможно отсутствует интернет" );
            }
        } else if ( task instanceof GetUserMessagesTask )
        {
            if ( task != null )
            {
                try
                {
                    MessageBean result = (MessageBean) task.get();
                    if ( result != null && result.response.result )
                    {
                        if ( result.response.data.items.size() != 0 )
                        {
                            // Sorted with CustomComparator, so items are ordered by the text of
                            // _created before they are stored and shown.
                            Collections.sort( result.response.data.items, new CustomComparator() );
                            int i = 0;
                            for ( LastMessage m : result.response.data.items )
                            {
                                if ( m != null )
                                {
                                    // Only the last item after sorting gets type 0; the others
                                    // keep the type the server sent.
                                    if ( i == ( result.response.data.items.size() - 1 ) )
                                    {
                                        m.type = 0;
                                    }
                                    // Copies the sender and recipient ids into userFrom and
                                    // userTo. Each row is tagged with the partner's id, the same
                                    // id the offline fallback below passes to
                                    // getLastMessageByUserId, and is marked read because it is
                                    // being shown.
                                    m.userFrom = m.from.userId;
                                    m.userTo = m.to.userId;
                                    m.userId = user.userId;
                                    m.isReaded = true;
                                    HelperFactory.getHelper().getLastMessageDao().createOrUpdate( m );
                                    // Stores the side of the message that is not the logged-in
                                    // user, that is the partner, if it is absent. For a message
                                    // whose sender and recipient are both the logged-in user, the
                                    // ternary picks m.to.
                                    HelperFactory.getHelper().getUserDao()
                                                 .createIfNotExists( m.from.userId.equals( Utils.getUser().userId ) ? m.to : m.from );
                                    i++;
                                }
                            }
                            // Page 1 replaces the list, so a reload after a send or a pull-up
                            // drops older pages already shown. Later pages go through addMessages
                            // into the existing adapter.
                            if ( page != 1 )
                            {
                                adapter.addMessages( result.response.data.items );
                                adapter.notifyDataSetChanged();
                            } else
                            {
                                adapter = new MessageAdapter( getActivity(), result.response.data.items );
                                listMessages.setAdapter( adapter );
                            }
                            // page advances only after a successful non-empty page. An empty
                            // successful page leaves page and hasNewPage unchanged, so the next
                            // pull-down asks for the same page again.
                            page++;
                            hasNewPage = result.response.hasNextPage;
                        }
                    } else
                    {
                        // When the request gave no successful result, the stored messages for this
                        // partner are shown instead, with from and to rebuilt from the user table
                        // by their stored ids. If nothing is stored, the fragment leaves through
                        // onBackPressed.
                        List<LastMessage> bean = HelperFactory.getHelper().getLastMessageDao().getLastMessageByUserId( user.userId );
                        if ( bean != null && bean.size() != 0 )
                        {
                            Collections.sort( bean, new CustomComparator() );
                            for ( LastMessage m : bean )
                            {
                                m.from = HelperFactory.getHelper().getUserDao().getUserById( m.userFrom );
                                m.to = HelperFactory.getHelper().getUserDao().getUserById( m.userTo );
                            }
                            adapter = new MessageAdapter( getActivity(), bean );
                            listMessages.setAdapter( adapter );
                        } else
                        {
                            onBackPressed();
                        }
                    }
                    // The refresh indicator is stopped both on normal completion and on each
                    // caught exception, so a pull does not stay spinning after those outcomes.
                    mPullRefreshListView.onRefreshComplete();
                } catch ( InterruptedException | ExecutionException | SQLException e )
                {
                    mPullRefreshListView.onRefreshComplete();
                }
            }
        } else if ( task instanceof GetLastMessageTask )
        {
            try
            {
                LastMessageBean bean = null;
                try
                {
                    bean = (LastMessageBean) task.get();
                    if ( bean != null && bean.response.result )
                    {
                        // Prepared like the page items, but fromTo also marks the sender 0 and the
                        // recipient 1. Unlike updateMessages, this branch appends straight to the
                        // existing adapter.
                        bean.response.data.type = 0;
                        bean.response.data.userFrom = bean.response.data.from.userId;
                        bean.response.data.userTo = bean.response.data.to.userId;
                        bean.response.data.userId = user.userId;
                        bean.response.data.from.fromTo = 0;
                        bean.response.data.to.fromTo = 1;
                        bean.response.data.isReaded = true;
                        HelperFactory.getHelper().getLastMessageDao().createOrUpdate( bean.response.data );
                        HelperFactory.getHelper().getUserDao()
                                     .createIfNotExists( bean.response.data.from.userId.equals( Utils.getUser().userId ) ? bean.response.data.to
                                             : bean.response.data.from );
                        adapter.add( bean.response.data );
                        adapter.notifyDataSetChanged();
                    }
                } catch ( InterruptedException e )
                {
                }
            } catch ( ExecutionException | SQLException e )
            {
            }
        }
    }

    public void updateMessages()
    {
        // The partner is captured on the UI thread before the worker starts, so the worker does
        // not read the mutable field.
        final User partner = user;
        Thread trd = new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                ServiceProvider sp = ServiceProvider.getInstance( mActivity );
                try
                {
                    // This uses the partner taken on the UI thread, not the static currentUser or the
                    // field, which onDestroy or another chat may change meanwhile.
                    final LastMessageBean last = sp.getLastMessage( String.valueOf( partner.incrementId ) );
                    // The request is keyed by the partner's incrementId, while the stored row uses
                    // userId. Any exception, including a JSON parse error, ends the thread quietly
                    // and adds nothing.
                    if ( last != null && last.response.result )
                    {
                        last.response.data.type = 0;
                        last.response.data.userFrom = last.response.data.from.userId;
                        last.response.data.userTo = last.response.data.to.userId;
                        last.response.data.userId = partner.userId;
                        last.response.data.isReaded = true;
                        HelperFactory.getHelper().getLastMessageDao().createOrUpdate( last.response.data );
                        HelperFactory.getHelper().getUserDao()
                                     .createIfNotExists( last.response.data.from.userId.equals( Utils.getUser().userId ) ? last.response.data.to
                                             : last.response.data.from );
                        // The database writes stay on the worker thread; only the adapter change
                        // is posted to the UI thread, because views must be touched there.
                        mActivity.runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A chat whose first page was empty has no adapter yet.
                                if ( adapter == null )
                                {
                                    adapter = new MessageAdapter( mActivity, new ArrayList<LastMessage>() );
                                    listMessages.setAdapter( adapter );
                                }
                                adapter.addMessage( last.response.data );
                            }
                        } );
                    }
                } catch ( JsonSyntaxException je )
                {
                } catch ( Exception e )
                {
                }
            }
        } );
        trd.start();
    }

    public class CustomComparator implements Comparator<LastMessage>
    {
        @Override
        public int compare( LastMessage lhs, LastMessage rhs )
        {
            // Compares the string forms of _created, so the order is textual. For example, if the
            // values were the numbers 9 and 10, 9 would sort after 10, because "9" is greater than
            // "10" as text.
            return String.valueOf( lhs._created ).compareTo( String.valueOf( rhs._created ) );
        }
    }

    /**
     * Returns the shared partner: null before any chat is opened and again after any instance's
     * onDestroy.
     */
    public static User getCurrentUser()
    {
        return currentUser;
    }

    @Override
    public void onPullDownToRefresh( PullToRefreshBase<ListView> refreshView )
    {
        // Requests the current page. That is the next page after a successful non-empty load, or
        // the same page again after an empty one.
        mAsyncTaskManager.setupTask( new GetUserMessagesTask( getActivity(), user.userId, page, perPage ) );
    }

    @Override
    public void onPullUpToRefresh( PullToRefreshBase<ListView> refreshView )
    {
        // Restarts at page 1, whose result replaces the whole adapter when it arrives.
        page = 1;
        hasNewPage = false;
        mAsyncTaskManager.setupTask( new GetUserMessagesTask( getActivity(), user.userId, page, perPage ) );
    }
}
