/*
 * Shows the user's conversations as a grid of portrait cells and keeps it in step with model
 * broadcasts and the sync service. onCreate registers a broadcast receiver that works on the
 * refresh layout, grid and adapter assigned in onCreateView. onCreateView builds the grid and
 * adapter, then starts a sync and fills the list. ConversationsAdapter.update turns each
 * non-hidden conversation into a typed cell and pads the grid with one row of blank cells.
 * Clicking a cell passes its conversation to the listener, and a long press opens a delete menu.
 * onHiddenChanged sets _hidden and dismisses _menu, so no menu is shown while the fragment is
 * hidden.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.utils.ImageUtils;
import co.prisator.marcopolo.backend.utils.NetworkUtils;
import co.prisator.marcopolo.frontend.ui.DialogBuilder;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type parameter fixes which callbacks the inherited _listener field offers; this class calls
 * onConversationSelected and onCreateGroup on it.
 */
public class ConversationsListFragment extends BaseFragmentWithListener<ConversationsListFragment.OnConversationListInteractionListener> {
    private final static Logger Log = LoggerFactory.getLogger(ConversationsListFragment.class);

    /** Generated view id assigned to every conversation list cell. */
    public static final int VIEW_ID_NORMAL_CONVERSATION_LIST_ITEM = ActivityUtils.generateViewId();


    /**
     * Spins while a sync runs; only the CONVERSATIONS_SYNCED broadcast turns it off again.
     */
    SwipeRefreshLayout _refreshLayout;
    @SuppressWarnings("FieldCanBeLocal")
    GridView _conversationsList;
    /**
     * Assigned in onCreateView, so it is null before the view exists; refreshConversationsListUI
     * checks for that.
     */
    ConversationsAdapter _conversationsAdapter;
    @SuppressWarnings("FieldCanBeLocal")
    private View _emptyView;

    /**
     * Registered in onCreate and unregistered and nulled in onDestroy, so the broadcast manager
     * stops holding this inner receiver, and through it the fragment, once the fragment is
     * destroyed.
     */
    private BroadcastReceiver _conversationReceiver;

    /** True after calling onHiddenChanged with a true value, false after calling with a false value.
     * This prevents showing a menu when hidden.
     */
    boolean _hidden;

    /* The currently visible menu. This is dismissed when the fragment is hidden. */
    PopupMenu _menu;

    /**
     * The selected Conversation.
     * This may be null, e.g. for the case where the user has no Conversations
     */
    private Conversation _selected = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sync and update actions rebuild the adapter's cell list. New messages and downloaded
        // icons leave the set of cells unchanged, so they only redraw the visible cells.
        _conversationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("co.prisator.marcopolo.models.CONVERSATIONS_SYNCED")) {
                        // The sync started by pull-to-refresh or updateConversations has finished,
                        // so the spinner stops before the list is rebuilt.
                        _refreshLayout.setRefreshing(false);
                        _conversationsAdapter.update();
                    } else if (action.equals("co.prisator.marcopolo.models.CONVERSATIONS_UPDATED")) {
                        _conversationsAdapter.update();
                    } else if (action.equals("co.prisator.marcopolo.models.CONVERSATION_UPDATED")) {
                        _conversationsAdapter.update();
                    } else if (action.equals("co.prisator.marcopolo.models.CONVERSATION_ADDED_MESSAGE") ||
                               action.equals("co.prisator.marcopolo.models.CONVERSATION_ICON_DOWNLOADED")) {
                        _conversationsList.invalidateViews();
                    }
                }
            }
        };
        
        // Registering here rather than in onCreateView keeps the receiver alive from onCreate to
        // onDestroy, across any recreation of the view.
        ModelLibrary.getInstance().getModelBroadcastManager().registerReceiver(
                _conversationReceiver,
                "co.prisator.marcopolo.models.CONVERSATIONS_SYNCED",
                "co.prisator.marcopolo.models.CONVERSATIONS_UPDATED",
                "co.prisator.marcopolo.models.CONVERSATION_UPDATED",
                "co.prisator.marcopolo.models.CONVERSATION_ADDED_MESSAGE",
                "co.prisator.marcopolo.models.CONVERSATION_ICON_DOWNLOADED");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversations_list, container, false);

        _refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_conversations_list_refresh_view);
        // A pull only starts the sync; the spinner keeps turning until CONVERSATIONS_SYNCED
        // arrives.
        _refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MainApplication.getInstance().runSyncService(true);
            }
        });
        
        _emptyView = view.findViewById(R.id.fragment_conversations_list_empty);

        // Conversation List View.
        _conversationsList = (GridView) view.findViewById(R.id.fragment_conversations_list_favorites);
        int layoutId = R.layout.adapter_fragment_conversations_list;
        // The column count has to be set before any update call, because update reads
        // getNumColumns to size the padding row of blank cells.
        int numColumns = calculateNumColumns();
        _conversationsList.setNumColumns(numColumns);
        _conversationsAdapter = new ConversationsAdapter(layoutId);
        _conversationsList.setAdapter(_conversationsAdapter);

        View divider = view.findViewById(R.id.fragment_conversations_list_divider);
        // A freshly built ArrayAdapter has no items, so this branch hides the divider; update
        // shows it once conversations exist.
        if (_conversationsAdapter.getCount() == 0) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
        // Each touch on the grid goes to the activity's onTouchEvent first; when that returns
        // true, the grid treats the event as consumed and does not handle it itself.
        _conversationsList.setOnTouchListener(
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return getActivity().onTouchEvent(event);
                }
            }
        );

        // Starts a sync if online and fills the adapter from the locally stored conversations
        // right away, without waiting for the sync.
        updateConversations();

        return view;
    }

    @Override
    public void onShown() {
        super.onShown();
        // Rebuilds the list so that changes made while the fragment was hidden appear when it is
        // shown again.
        refreshConversationsListUI();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The long-press listener checks this flag, so no new menu opens while the fragment is
        // hidden.
        _hidden = hidden;
        if (hidden && _menu != null) {
            _menu.dismiss();
        }
        if (hidden) {
            // Stops the animations ImageUtils plays while the grid is not visible, and restarts
            // them when it is shown.
            ImageUtils.stopAnimation();
        } else {
            ImageUtils.startAnimation();
        }
    }

    /**
     * Starts a sync if the network is available, then refreshes the Conversations list.
     */
    private void updateConversations() {
        // Without a connection neither the sync nor the spinner starts, but the list is still
        // refreshed from local data below.
        if (NetworkUtils.hasInternetConnection(ModelLibrary.getInstance().getContext())) {
            if (_refreshLayout != null) {
                _refreshLayout.setRefreshing(true);
            }

            MainApplication.getInstance().runSyncService(true);
        }

        refreshConversationsListUI();
    }

    @Override
    public void onDestroy() {
        // The null check together with the nulling below means the receiver is unregistered at
        // most once.
        if (_conversationReceiver != null) {
            ModelLibrary.getInstance().getModelBroadcastManager().unregisterReceiver(_conversationReceiver);
            _conversationReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Public and callable before the view exists; it does nothing until onCreateView has created
     * the adapter.
     */
    public void refreshConversationsListUI() {
        if (_conversationsAdapter != null) {
            _conversationsAdapter.update();
        }
    }

    /**
     * With notifyOfSelectionChange false, the selection is only recorded; with true, the listener
     * hears of it as well.
     */
    final void setSelection(Conversation conversation, boolean notifyOfSelectionChange) {
        _selected = conversation;

        if (notifyOfSelectionChange) {
            notifyOfSelectionChange();
        }
    }

    /**
     * A null selection is stored but never reported, and nothing is reported when no listener is
     * attached.
     */
    private void notifyOfSelectionChange() {
        if (_listener != null) {
            // Pass the newly selected Conversation to the listener
            if (_selected != null) {
                _listener.onConversationSelected(_selected);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 1 rebuilds the list; any other result is ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            _conversationsAdapter.update();
        }
    }

    /**
     * Fits as many cells about three quarters of an inch wide as the screen allows. For example,
     * densityDpi 480 gives a target of 360 px, and a width of 1080 px gives 1080 / 360 = 3
     * columns. Integer division drops the remainder, and a screen narrower than the target gives
     * 0.
     */
    private int calculateNumColumns() {
        int dpi = getActivity().getResources().getDisplayMetrics().densityDpi;
        int targetCellWidthPx = (int)(dpi * 0.75f);
        int screenWidth = MainApplication.getInstance().getDisplaySize().x;
        int numColumns = screenWidth / targetCellWidthPx;
        return numColumns;
    }

    /**
     * Callbacks to the host: a conversation cell was clicked, or group creation was requested.
     */
    public interface OnConversationListInteractionListener {
        public void onConversationSelected(Conversation conversation);
        public void onCreateGroup();
    }

    /**
     * Items are Cell objects, and each cell's CellType decides which builder renders it and which
     * recycled views the grid may hand back for it.
     */
    class ConversationsAdapter extends ArrayAdapter<Cell> {
        public ConversationsAdapter(int layoutId) {
            super(getActivity(), layoutId);
        }

        @Override
        public int getItemViewType(int position) {
            // The enum ordinal serves as the view type, so it always lies between 0 and
            // getViewTypeCount() - 1, as the grid requires.
            Cell cell = getItem(position);
            return cell.getType().ordinal();
        }

        @Override
        public int getViewTypeCount() {
            CellType[] values = CellType.values();
            return values.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            // Normal and test-bot cells share one builder; blank cells use the empty builder; any
            // other type would leave view null.
            int viewType = getItemViewType(position);
            if (viewType == CellType.ROW_TYPE_NORMAL_CONVERSATION.ordinal() ||
                viewType == CellType.ROW_TEST_BOT.ordinal()) {
                ConversationCell row = (ConversationCell)getItem(position);
                view = getNormalConversationView(row._conversation, convertView, viewType);
            } else if (viewType == CellType.ROW_TYPE_BLANK.ordinal()) {
                view = getEmptyConversationView(convertView);
            }

            if (view != null) {
                // Cells are three quarters as wide as they are tall; for example, a 300 px column
                // gives (int)(300 * 1.3333334f) = 400 px.
                int width = _conversationsList.getColumnWidth();
                int height = (int)(width*1.3333334f);
                AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams)view.getLayoutParams();
                // Views inflated with a null parent carry no layout params yet, so new ones are
                // created here; recycled views have theirs resized in place.
                if (layoutParams == null) {
                    layoutParams = new AbsListView.LayoutParams(width, height);
                } else {
                    layoutParams.width = width;
                    layoutParams.height = height;
                }

                view.setLayoutParams(layoutParams);
            }

            return view;
        }

        private View getNormalConversationView(Conversation conversation, View convertView, int viewType) {
            TextView name;
            View nameBg;
            ImageView newMessageIndicator;
            ImageView photo;
            View view;

            int layoutId = R.layout.adapter_fragment_conversations_list;

            // A recycled view is reused only if its tag shows it was inflated by this adapter with
            // this layout; otherwise a fresh view is inflated and tagged.
            if (convertView != null && (Integer)convertView.getTag() == layoutId) {
                view = convertView;
            } else {
                view = View.inflate(getActivity(), layoutId, null);
                view.setId(VIEW_ID_NORMAL_CONVERSATION_LIST_ITEM);
                view.setTag(layoutId);
            }

            newMessageIndicator = (ImageView) view.findViewById(R.id.adapter_fragment_conversations_list_new);
            long unreadMessageCount = conversation.getUnreadMessageCount();
            // The new-message indicator appears for any positive unread count and is removed from
            // layout at zero.
            if (unreadMessageCount > 0) {
                newMessageIndicator.setVisibility(View.VISIBLE);
            } else {
                newMessageIndicator.setVisibility(View.GONE);
            }

            nameBg = view.findViewById(R.id.adapter_fragment_conversations_list_name_bg);
            nameBg.setVisibility(View.VISIBLE);
            // Only normal conversations whose icon has not finished downloading get the fainter
            // overlay; test-bot cells always get the light one.
            if (conversation.getIconDownloadState() != Conversation.IconDownloadState.COMPLETE &&
                (viewType == CellType.ROW_TYPE_NORMAL_CONVERSATION.ordinal())) {
                nameBg.setBackgroundResource(R.color.transparent_overlay_extremely_light_bg);
            } else {
                nameBg.setBackgroundResource(R.color.transparent_overlay_light_bg);
            }

            name = (TextView) view.findViewById(R.id.adapter_fragment_conversations_list_name);
            name.setText(conversation.buildUserNames(getActivity()));

            photo = (ImageView) view.findViewById(R.id.adapter_fragment_conversations_list_photo);

            // The test bot shows a bundled animated image instead of a conversation photo.
            if (viewType == CellType.ROW_TEST_BOT.ordinal()) {
                ImageUtils.setGif(photo, R.drawable.ic_testbot, getResources());
            } else {
                ImageUtils.setConversationPhoto(photo, conversation, getActivity(), false);
            }

            // Listeners are set again on every bind. At click time they look up the view's current
            // position, so a recycled view always resolves the cell it now shows.
            view.setOnClickListener(_selectClickListener);

            // Add cell long click handlers
            view.setOnLongClickListener(_editClickListener);

            return view;
        }

        /**
         * Fills the padding cells: the same layout with the indicator, name background and photo
         * hidden, and sized like the others by getView.
         */
        private View getEmptyConversationView(View convertView) {
            int layoutId = R.layout.adapter_fragment_conversations_list;
            View view;

            if (convertView != null && (Integer)convertView.getTag() == layoutId) {
                view = convertView;
            } else {
                view = View.inflate(getActivity(), layoutId, null);
                view.setId(VIEW_ID_NORMAL_CONVERSATION_LIST_ITEM);
                view.setTag(layoutId);
            }

            ImageView newMessageIndicator = (ImageView) view.findViewById(R.id.adapter_fragment_conversations_list_new);
            newMessageIndicator.setVisibility(View.GONE);

            View nameBg = view.findViewById(R.id.adapter_fragment_conversations_list_name_bg);
            nameBg.setVisibility(View.GONE);

            ImageView photo = (ImageView) view.findViewById(R.id.adapter_fragment_conversations_list_photo);
            photo.setVisibility(View.GONE);

            return view;
        }

        /* Handles clicks to select cells from the ListView */
        private View.OnClickListener _selectClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = _conversationsList.getPositionForView(view);
                // The cast holds because only the normal and test-bot views get this listener, and
                // TestBotCell extends ConversationCell.
                ConversationCell row = (ConversationCell)_conversationsList.getItemAtPosition(position);
                Conversation conversation = row._conversation;
                setSelection(conversation, true);
            }
        };

        private View.OnClickListener _createGroupClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _listener.onCreateGroup();
            }
        };

        /**
         * Rebuilds every cell from Conversation.getAll(). Notifications are paused during clear
         * and add, so the grid gets one notifyDataSetChanged at the end, which also turns
         * automatic notification back on.
         */
        public void update() {
            List<Conversation> conversations = Conversation.getAll();

            setNotifyOnChange(false);
            clear();

            for (Conversation conversation : conversations) {
                // Hidden conversations get no cell; test-bot conversations get the subclass so
                // they render with the bot image.
                if (!conversation.isHidden()) {
                    if (conversation.isTestBot()) {
                        add(new TestBotCell(conversation));
                    } else {
                        add(new ConversationCell(conversation));
                    }
                }
            }

            // Pad the grid with one row of blank cells
            int numColumns = _conversationsList.getNumColumns();
            // For example, with 3 columns and 5 visible conversations the adapter holds 5 + 3 = 8
            // cells.
            for (int i=0; i<numColumns; i++) {
                add(new BlankCell());
            }

            notifyDataSetChanged();

            // The empty view depends on the full list, hidden conversations included, so it stays
            // gone when every conversation is hidden.
            if (conversations.isEmpty()) {
                _emptyView.setVisibility(View.VISIBLE);
            } else {
                _emptyView.setVisibility(View.GONE);
            }

            // getView() is null while the fragment has no view, and then the divider is left as it
            // is.
            View view = ConversationsListFragment.this.getView();
            if (view != null) {
                View divider = view.findViewById(R.id.fragment_conversations_list_divider);
                if (conversations.isEmpty()) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            }
        }

        private View.OnLongClickListener _editClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // No menu opens while the fragment is detached or hidden; the press is still
                // consumed below.
                if (getActivity() != null && !_hidden) {
                    int position = _conversationsList.getPositionForView(view);
                    ConversationCell row = (ConversationCell) _conversationsList.getItemAtPosition(position);
                    final Conversation conversation = row._conversation;
                    _menu = new PopupMenu(getActivity(), view);
                    _menu.inflate(R.menu.menu_conversation_long_press);

                    _menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            boolean shouldUpdateAdapter = false;

                            if (menuItem.getItemId() == R.id.conversations_list_overflow_delete) {
                                // Deletion waits for the user to confirm. By the time the dialog
                                // callback runs the fragment may be gone, so the list is rebuilt
                                // only while it is still added.
                                DialogBuilder.showConfirm(R.string.dialog_delete_conversation, R.string.leave_chat_leave_btn, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        conversation.delete();
                                        if (isAdded()) {
                                            ConversationsAdapter.this.update();
                                        }
                                    }
                                });
                                // Returning true reports the delete item as handled; other items
                                // return false.
                                shouldUpdateAdapter = true;
                            }

                            return shouldUpdateAdapter;
                        }
                    });
                    _menu.show();
                }
                // The long press is always reported as consumed, even when no menu was shown.
                return true;
            }
        };
    }

    /**
     * Each adapter item reports its type, which getItemViewType maps to a view type.
     */
    private interface Cell {
        CellType getType();
    }

    /**
     * Holds the conversation that the click and long-press listeners read after casting the grid
     * item.
     */
    class ConversationCell implements Cell {
        public final Conversation _conversation;

        ConversationCell(Conversation conversation) {
            _conversation = conversation;
        }

        @Override
        public CellType getType() {
            return CellType.ROW_TYPE_NORMAL_CONVERSATION;
        }
    }

    private class TestBotCell extends ConversationCell {
        TestBotCell(Conversation conversation) {
            super(conversation);
        }

        @Override
        public CellType getType() {
            return CellType.ROW_TEST_BOT;
        }
    }

    private class BlankCell implements Cell {
        @Override
        public CellType getType() {
            return CellType.ROW_TYPE_BLANK;
        }
    }

    /**
     * The ordinals are the adapter's view-type ids, and the number of constants is its view-type
     * count.
     */
    private enum CellType {
        ROW_TYPE_NORMAL_CONVERSATION,
        ROW_TEST_BOT,
        ROW_TYPE_BLANK
    }
}
