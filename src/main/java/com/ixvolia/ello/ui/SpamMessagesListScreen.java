/*
 * Shows the messaging service's spam messages in a list and lets the user select some of them to
 * delete, restore or unblock. Selection state lives in static fields of SpamMessagesListAdapter
 * (multiSelectMode, selectAllActive and the selected set), so this screen and the adapter read and
 * write the same flags. A long press or the edit menu item calls setMultiSelectionView, which
 * swaps in a custom action bar with a count and a select-all box; resetMultiSelectionView undoes
 * all of it. Delete and restore go through a confirm dialog and then an AsyncTask that works on a
 * copy of the selection. A broadcast receiver reloads the list through updateSpamList when the
 * service announces a spam list change.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sonus.wificalling.R;
import com.ixvolia.common.platform.os.version.FeatureChecker;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ContactSummary;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.services.messaging.intents.MessagingIntents;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Receives onSelectionChanged callbacks from the adapter whenever the user toggles a row while
 * selection mode is on.
 */
public class SpamMessagesListScreen extends AppCompatActivity implements SpamMessagesListAdapter.SelectionListener {

    /**
     * Built in onCreate with this activity as its selection listener; updateSpamList refills it
     * and notifies it after every reload.
     */
    private SpamMessagesListAdapter adapter = null;
    private ListView listView = null;
    private TextView emptyView = null;
    /**
     * Holds the list from the messaging service, and the adapter is filled with these same
     * objects. Their selected flags are set here and read for display. It is null until
     * updateSpamList first runs, and resetMultiSelectionView iterates it.
     */
    private ArrayList<ContactSummary> spamMessages;
    /**
     * All four are null until onCreateOptionsMenu runs. updateSpamList and resetMultiSelectionView
     * check for null, but setMultiSelectionView uses them directly, so it needs the menu to exist.
     */
    private MenuItem editMenuItem, restoreMenuItem, deleteMenuItem, unblockMenuItem;
    /**
     * Each one holds only the most recently shown dialog of its kind; onPause dismisses and clears
     * all three.
     */
    private Dialog unblockDialog, deleteDialog, restoreDialog;

    /**
     * Both are looked up again in every newly inflated custom action bar view, so they always
     * point to the latest one and stay null until setMultiSelectionView first runs.
     */
    protected TextView spamMessagesCount;
    protected AppCompatCheckBox checkAll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug("SmartChat:SpamMessagesListScreen", "onCreate");
        super.onCreate(savedInstanceState);
        setTheme(R.style.MyMaterialTheme);
        setContentView(R.layout.spam_messages_list_layout);

        initView();
        getSupportActionBar().setTitle(getResources().getString(
                com.ixvolia.ello.R.string.spam_messages_screen_title));
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.ColorPrimary)));
        IxvoliaAppUtils.setStatusBarColor(this, getResources().getColor(
                R.color.ColorPrimary));
        // The receiver is registered here and unregistered in onDestroy, so the two calls must
        // stay paired.
        registerForEvents();

        listView = (ListView) findViewById(R.id.list);
        emptyView = (TextView) findViewById(R.id.empty);

        // The adapter needs the fragment manager and this listener; it must exist before
        // updateSpamList, which clears and refills it.
        adapter = new SpamMessagesListAdapter(this, getLayoutInflater(),
                getSupportFragmentManager(), this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Selection is only allowed while this app is the default SMS app
                if (!TelephonyUtils.isSdkAtLeast19() || (TelephonyUtils.isDefaultSmsApp())) {
                    AppLog.logDebug("SmartChat:SpamMessagesListScreen",
                            "mListView : setOnItemLongClickListener");
                    // A long press only starts selection mode. Once selection mode is on, the
                    // adapter handles row toggles and reports them through onSelectionChanged. The
                    // size check keeps get(arg2) from running on an empty list.
                    if (!SpamMessagesListAdapter.multiSelectMode && (spamMessages != null)
                            && (spamMessages.size() > 0)) {
                        ContactSummary spamMessage = spamMessages.get(arg2);
                        spamMessage.selected = true;
                        // The message is added to the shared selection before
                        // setMultiSelectionView runs, so the new action bar shows a count of 1 and
                        // the delete and restore items.
                        SpamMessagesListAdapter.addSelectedMessage(spamMessage);
                        setMultiSelectionView();
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    AppLog.logWarning("SmartChat:SpamMessagesListScreen",
                            "Do not handle if not default app");
                }
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        IxvoliaAppUtils.setStatusBarColor(this, getResources().getColor(R.color.primary));
        // This order is required: updateSpamList needs the adapter, list and empty views set
        // above, and resetMultiSelectionView iterates spamMessages, which is non-null only after
        // updateSpamList. The reset also clears any selection state still left in the adapter's
        // static fields.
        updateSpamList();
        resetMultiSelectionView();
        // Forces onCreateOptionsMenu to run again so the menu item fields get set and the edit
        // item reflects the service's current list.
        invalidateOptionsMenu();
    }

    private void registerForEvents() {
        AppLog.logWarning("SmartChat:SpamMessagesListScreen", "registerForEvents");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MessagingIntents.SPAM_MESSAGES_LIST_UPDATE_INTENT);
        intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
        registerReceiver(eventReceiver, intentFilter);
    }

    private void initView() {
        AppLog.logDebug("SmartChat:SpamMessagesListScreen", "initView");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.logWarning("SmartChat:SpamMessagesListScreen", "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logWarning("SmartChat:SpamMessagesListScreen", "onResume");

        // On SDK 19 and later, delete, restore and unblock are refused unless this app is the
        // default SMS app. The screen therefore leaves selection mode when it comes back without
        // that role.
        if ((TelephonyUtils.isSdkAtLeast19()) && (!TelephonyUtils.isDefaultSmsApp())) {
            resetMultiSelectionView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.logWarning("SmartChat:SpamMessagesListScreen", "onPause");

        // Dismissing on pause keeps a confirm dialog from staying attached to a screen that is no
        // longer in front. Clearing the field then marks that no dialog is open.
        if (unblockDialog != null) {
            unblockDialog.dismiss();
            unblockDialog = null;
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        if (restoreDialog != null) {
            restoreDialog.dismiss();
            restoreDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        AppLog.logWarning("SmartChat:SpamMessagesListScreen", "Back button pressed");

        // The first back press only leaves selection mode; a second one finishes the activity.
        if (SpamMessagesListAdapter.multiSelectMode) {
            resetMultiSelectionView();
            invalidateOptionsMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logWarning("SmartChat:SpamMessagesListScreen", "onDestroy");
        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(eventReceiver);

        // The selection flags are static and outlive this activity, so they are cleared here to
        // keep the next instance from opening in selection mode.
        if (SpamMessagesListAdapter.multiSelectMode) {
            resetMultiSelectionView();
        }
    }

    /**
     * Reloads the list from the messaging service, switches between the list and the empty view,
     * and keeps the selection consistent with the new data. In selection mode the old selection is
     * mapped onto the new list by id. Outside selection mode the normal action bar is restored.
     */
    private void updateSpamList() {
        AppLog.logWarning("SmartChat:SpamMessagesListScreen",
                "updateSpamList : getMultiSelectSpamObjects().size() before : "
                        + SpamMessagesListAdapter.getSelectedMessages().size());
        spamMessages = new ArrayList<>();
        spamMessages.clear();

        // The service's list replaces the empty list built just above, so the new list is what the
        // adapter is filled with.
        spamMessages = Engine.initPlugins().getMessagingService().getSpamMessages();

        if (spamMessages.size() > 0) {
            emptyView.setVisibility(View.GONE);
            // The edit item is made visible only outside selection mode, because the selection
            // action bar keeps it hidden.
            if (!SpamMessagesListAdapter.multiSelectMode) {
                if (editMenuItem != null) {
                    editMenuItem.setVisible(true);
                }
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            if (editMenuItem != null) {
                editMenuItem.setVisible(false);
            }
        }

        adapter.clear();
        adapter.addAll(spamMessages);

        if (spamMessages.size() > 0) {
            if (listView.getVisibility() == View.GONE) {
                listView.setVisibility(View.VISIBLE);
            }
        } else {
            listView.setVisibility(View.GONE);
        }

        if (SpamMessagesListAdapter.multiSelectMode) {
            if (SpamMessagesListAdapter.getSelectedMessages().size() > 0) {
                // Select-all is dropped when the counts differ. For example, with 4 messages all
                // selected and one removed by the service, the list has 3 against 4 selected, so
                // the box is unchecked. This check runs before the stale entries are pruned below.
                if (spamMessages.size() != SpamMessagesListAdapter.getSelectedMessages().size()) {
                    SpamMessagesListAdapter.selectAllActive = false;
                    if (checkAll != null) {
                        checkAll.setChecked(false);
                    }
                }

                // Rebuilds the selection from the new list's objects. Only those whose id matches
                // a selected message are kept, and each one is marked selected. For example, with
                // ids {3, 7} selected and a new list of ids {3, 5}, the selection becomes just
                // message 3 from the new list and the count shows 1.
                HashSet<ContactSummary> tempNgnSpamMessages = new HashSet<ContactSummary>();

                for (ContactSummary message : spamMessages) {
                    HashSet<ContactSummary> selectedMessages = SpamMessagesListAdapter.getSelectedMessages();
                    if ((selectedMessages != null)
                            && (selectedMessages.size() > 0)) {
                        for (ContactSummary ngnMsg : selectedMessages) {
                            if (ngnMsg.id == message.id) {
                                tempNgnSpamMessages.add(message);
                                message.selected = true;
                            }
                        }
                    }
                }
                AppLog.logWarning("SmartChat:SpamMessagesListScreen",
                        "tempNgnSpamMessages.size : " + tempNgnSpamMessages.size());

                // The whole set is replaced so that the selection holds the new list's objects and
                // not the old ones, which the adapter no longer shows.
                SpamMessagesListAdapter.clearSelectedMessages();

                SpamMessagesListAdapter.addAllSelectedMessages(tempNgnSpamMessages);
                final int size = SpamMessagesListAdapter.getSelectedMessages().size();
                spamMessagesCount.setText("" + size);
                AppLog.logWarning("SmartChat:SpamMessagesListScreen", "size : " + size);
            }
        } else {
            // Outside selection mode the plain title bar is put back, in case a custom view was
            // still showing.
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(
                    com.ixvolia.ello.R.string.spam_messages_screen_title));
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources()
                            .getColor(R.color.ColorPrimary)));
            IxvoliaAppUtils.setStatusBarColor(this, getResources().getColor(
                    R.color.ColorPrimary));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the spam list update action triggers a reload; every other received action is logged
     * and ignored.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            final String action = intent.getAction();

            AppLog.logWarning("SmartChat:SpamMessagesListScreen",
                    "mEventReceiver : action : " + action);
            if (action.equals(MessagingIntents.SPAM_MESSAGES_LIST_UPDATE_INTENT)) {
                // Routes the reload through the activity's UI thread because updateSpamList
                // touches views.
                SpamMessagesListScreen.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSpamList();
                    }
                });
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_spam_messages_list, menu);
        editMenuItem = menu.findItem(R.id.action_spam_messages_edit);
        // The edit item is shown only when the service reports a non-empty spam list.
        if (Engine.initPlugins().getMessagingService().isSpamListEmpty()) {
            editMenuItem.setVisible(false);
        } else {
            editMenuItem.setVisible(true);
        }

        // These references are kept so the selection code can show and hide the items later
        // without a menu.
        deleteMenuItem = menu.findItem(R.id.action_spam_messages_delete);
        restoreMenuItem = menu.findItem(R.id.action_spam_messages_restore);
        unblockMenuItem = menu.findItem(R.id.action_spam_messages_unblock_numbers);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up button behaves like back, so in selection mode it leaves selection mode
            // instead of finishing the activity.
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_spam_messages_edit:
                // Each action first checks for SDK below 19 or the default SMS role. Without that
                // role, it shows a snackbar offering to request the role.
                if (!TelephonyUtils.isSdkAtLeast19() || (TelephonyUtils.isDefaultSmsApp())) {
                    AppLog.logWarning("SmartChat:SpamMessagesListScreen",
                            "Spam messages list in edit mode");

                    editMenuItem.setVisible(false);
                    // Enters selection mode with whatever is currently selected, normally nothing,
                    // so the count is blank and delete, restore and unblock start hidden.
                    setMultiSelectionView();
                    adapter.notifyDataSetChanged();
                } else {
                    showDefaultAppSnackbar();
                }

                return true;

            case R.id.action_spam_messages_delete:
                if (!TelephonyUtils.isSdkAtLeast19() || (TelephonyUtils.isDefaultSmsApp())) {
                    AppLog.logWarning("SmartChat:SpamMessagesListScreen",
                            "Spam messages list in delete mode");

                    showDeleteDialog();
                } else {
                    showDefaultAppSnackbar();
                }

                return true;

            case R.id.action_spam_messages_restore:
                if (!TelephonyUtils.isSdkAtLeast19() || (TelephonyUtils.isDefaultSmsApp())) {
                    AppLog.logWarning("SmartChat:SpamMessagesListScreen",
                            "Spam messages list in restore mode");

                    showRestoreDialog();
                } else {
                    showDefaultAppSnackbar();
                }

                return true;

            case R.id.action_spam_messages_unblock_numbers:
                if (!TelephonyUtils.isSdkAtLeast19() || (TelephonyUtils.isDefaultSmsApp())) {
                    AppLog.logWarning("SmartChat:SpamMessagesListScreen",
                            "Spam messages list in unblocked numbers mode");

                    // setMultiSelectionView shows this item only when exactly one message is
                    // selected and its number is blocked, so normally this opens one dialog. The
                    // displayName field is what is passed on as the number to unblock.
                    for (ContactSummary spamMesg : SpamMessagesListAdapter.getSelectedMessages()) {
                        AppLog.logWarning("SmartChat:SpamMessagesListScreen",
                                "spamMesg.number : " + spamMesg.displayName);
                        showUnblockNumberDialog(spamMesg.displayName);
                    }
                } else {
                    showDefaultAppSnackbar();
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Installs the selection action bar and sets menu items from the size of the shared selection,
     * then turns on multiSelectMode. A fresh view is inflated on every call, so the select-all
     * listener and onSelectionChanged call this again to rebuild after each change.
     */
    private void setMultiSelectionView() {
        AppLog.logWarning("SmartChat:SpamMessagesListScreen", "setMultiSelectionView");
        LayoutInflater inflater = LayoutInflater.from(SpamMessagesListScreen.this);
        View customActionBarView = inflater.inflate(R.layout.custom_actionbar_spam_messages_list,
                null);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setCustomView(customActionBarView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        spamMessagesCount = (TextView) customActionBarView
                .findViewById(R.id.spam_messages_count);

        HashSet<ContactSummary> spamMessageList = SpamMessagesListAdapter.getSelectedMessages();
        final int spamMessageListSize = spamMessageList.size();
        AppLog.logWarning("SmartChat:SpamMessagesListScreen", "spamMessageListSize : "
                + spamMessageListSize);

        // With one or more selected, edit is hidden and delete and restore are shown. Unblock is
        // hidden for more than one selected message and is checked against the service's block
        // list for exactly one.
        if (spamMessageListSize > 0) {
            spamMessagesCount.setText("" + spamMessageListSize);

            editMenuItem.setVisible(false);
            deleteMenuItem.setVisible(true);
            restoreMenuItem.setVisible(true);

            if (spamMessageListSize > 1) {
                unblockMenuItem.setVisible(false);
            } else {
                for (ContactSummary spamMesg : spamMessageList) {
                    AppLog.logWarning("SmartChat:SpamMessagesListScreen",
                            "spamMesg.number : " + spamMesg.displayName);
                    if (Engine.initPlugins().getMessagingService().isBlockedNumber(spamMesg.displayName)) {
                        unblockMenuItem.setVisible(true);
                    }
                }
            }
        } else {
            // With nothing selected, the count is blank and no action item is offered.
            spamMessagesCount.setText("");

            deleteMenuItem.setVisible(false);
            restoreMenuItem.setVisible(false);
            unblockMenuItem.setVisible(false);
        }

        checkAll = (AppCompatCheckBox) customActionBarView
                .findViewById(R.id.spam_messages_check_all);
        checkAll.setVisibility(View.VISIBLE);
        SpamMessagesListAdapter.multiSelectMode = true;
        // The adapter gets the new checkbox on every rebuild, so it always holds the one currently
        // on screen.
        SpamMessagesListAdapter.setSelectAllCheckBox(checkAll);

        checkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking selects every message now in the list. For example, with 5 messages the
                // count becomes 5; because more than one message is selected, the rebuild below
                // hides unblock. Unchecking clears every selected flag and empties the shared set.
                if (checkAll.isChecked()) {
                    SpamMessagesListAdapter.clearSelectedMessages();
                    ConversationListUtil.selectAllChecked = true;

                    final int spamMessageListSize = spamMessages.size();
                    spamMessagesCount.setText("" + spamMessageListSize);

                    // The selection is replaced rather than merged, so messages selected earlier
                    // that are no longer in the list do not remain.
                    SpamMessagesListAdapter.addAllSelectedMessages(new HashSet<ContactSummary>(spamMessages));

                    for (ContactSummary message : spamMessages) {
                        message.selected = true;
                    }

                    if (FeatureChecker.isLollipopOrLater()) {
                        checkAll.setSupportButtonTintList(ColorStateList.valueOf(AppContext
                                .getContext().getResources()
                                .getColor(R.color.background_light)));
                    }
                } else {
                    for (ContactSummary message : spamMessages) {
                        message.selected = false;
                    }

                    SpamMessagesListAdapter.selectAllActive = false;
                    spamMessagesCount.setText("");

                    SpamMessagesListAdapter.clearSelectedMessages();

                    if (FeatureChecker.isLollipopOrLater()) {
                        checkAll.setSupportButtonTintList(ColorStateList.valueOf(AppContext
                                .getContext().getResources()
                                .getColor(R.color.background_light)));
                    }
                }

                // Rebuilds the action bar and menu for the new selection size, then redraws the
                // rows so their checkboxes follow the selected flags.
                setMultiSelectionView();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Leaves selection mode. It clears every message's flag and the adapter's static selection
     * state, sets the menu back to just the edit item, and restores the normal title bar.
     * spamMessages must already be loaded, because it is iterated here without a null check.
     */
    private void resetMultiSelectionView() {
        AppLog.logWarning("SmartChat:SpamMessagesListScreen", "resetMultiSelectionView");

        for (ContactSummary messsage : spamMessages) {
            messsage.selected = false;
        }
        // Each item is null-checked because this can run from onCreate before onCreateOptionsMenu
        // has set the fields.
        if ((editMenuItem != null) && !editMenuItem.isVisible()) {
            editMenuItem.setVisible(true);
        }
        if ((deleteMenuItem != null) && deleteMenuItem.isVisible()) {
            deleteMenuItem.setVisible(false);
        }
        if ((restoreMenuItem != null) && restoreMenuItem.isVisible()) {
            restoreMenuItem.setVisible(false);
        }
        if ((unblockMenuItem != null) && unblockMenuItem.isVisible()) {
            unblockMenuItem.setVisible(false);
        }

        SpamMessagesListAdapter.selectAllActive = false;

        SpamMessagesListAdapter.clearSelectedMessages();
        // multiSelectMode is cleared last, after the selection has been emptied.
        SpamMessagesListAdapter.multiSelectMode = false;

        getSupportActionBar().setTitle(
                getResources().getString(com.ixvolia.ello.R.string.spam_messages_screen_title));
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.ColorPrimary)));
        IxvoliaAppUtils.setStatusBarColor(this, getResources().getColor(
                R.color.ColorPrimary));

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSelectionChanged() {
        // The count is read from the shared set that the adapter has just updated. Nothing happens
        // outside selection mode, because spamMessagesCount belongs to the selection action bar.
        final int selectedMessagesSize = SpamMessagesListAdapter.getSelectedMessages().size();
        AppLog.logWarning("SmartChat:SpamMessagesListScreen",
                "setSpamMessageCount : count : " + selectedMessagesSize);

        if (SpamMessagesListAdapter.multiSelectMode) {
            if (selectedMessagesSize > 0) {
                spamMessagesCount.setText("" + selectedMessagesSize);
            } else {
                spamMessagesCount.setText("");
            }

            setMultiSelectionView();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the user to confirm unblocking one number. The dialog text and toast name the matching
     * contact when one is found, while the service is always called with the raw number.
     */
    private void showUnblockNumberDialog(final String unBlockNumber) {
        AppLog.logDebug("SmartChat:SpamMessagesListScreen",
                "show_unblock_number_pop_up : unBlockNumber : " + unBlockNumber);

        unblockDialog = new Dialog(SpamMessagesListScreen.this);
        unblockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        unblockDialog.setContentView(R.layout.custom_dialog_unblock_number);

        TextView textView = (TextView) unblockDialog.findViewById(R.id.mTxt1);

        final String unBlockContact;
        String temp;

        NgnContact contact = Engine.initPlugins().getCallSettings().findContact(unBlockNumber);

        // A missing contact or one with an id of zero or less counts as unknown, so the raw number
        // is shown instead of a name.
        if ((contact == null) || (contact.getContactId() <= 0)) {
            temp = unBlockNumber;
        } else {
            temp = contact.getDisplayNameByOrder();
        }
        AppLog.logDebug("SmartChat:SpamMessagesListScreen",
                "unBlockContact : " + temp);
        unBlockContact = temp;
        textView.setText(getString(com.ixvolia.ello.R.string.number_will_be_unblocked_title,
                unBlockContact));

        Button cancelButton = (Button) unblockDialog
                .findViewById(R.id.dialog_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unblockDialog.dismiss();
            }
        });

        Button unblockButton = (Button) unblockDialog
                .findViewById(R.id.dialog_unblock_btn);
        unblockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.logDebug("SmartChat:SpamMessagesListScreen",
                        "mNumberUnBlockDialog clicked");
                unblockDialog.dismiss();
                // The dialog is dismissed before the service call, so the dialog is gone even if
                // the unblock call fails.
                Engine.initPlugins().getMessagingService().unblockNumber(unBlockNumber);

                Toast.makeText(
                        SpamMessagesListScreen.this,
                        getString(com.ixvolia.ello.R.string.toast_unblocked_number,
                                unBlockContact), Toast.LENGTH_SHORT).show();

                // After unblocking, selection mode is left and invalidateOptionsMenu rebuilds the
                // menu, so its items reflect the service's current state.
                if (SpamMessagesListAdapter.multiSelectMode) {
                    resetMultiSelectionView();
                    invalidateOptionsMenu();
                } else {
                    setMultiSelectionView();
                }
            }
        });

        unblockDialog.show();
    }

    /**
     * Asks the user to confirm deleting the current selection. The dialog text includes the number
     * of selected messages, read when the dialog is built.
     */
    private void showDeleteDialog() {
        AppLog.logDebug("SmartChat:SpamMessagesListScreen",
                "show_delete_spam_message_pop_up");

        deleteDialog = new Dialog(SpamMessagesListScreen.this);
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.custom_dialog_delete_spam_messages);

        TextView textView = (TextView) deleteDialog.findViewById(R.id.mTxt1);

        textView.setText(getString(com.ixvolia.ello.R.string.spam_messages_will_be_deleted_title,
                SpamMessagesListAdapter.getSelectedMessages().size()));

        Button cancelButton = (Button) deleteDialog
                .findViewById(R.id.dialog_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        Button deleteButton = (Button) deleteDialog
                .findViewById(R.id.dialog_delete_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppLog.logDebug("SmartChat:SpamMessagesListScreen",
                        "mDeleteSpamMessageDialog clicked");
                deleteDialog.dismiss();

                // The task copies the static selection when it is created, so the selection must
                // not be cleared before that.
                new DeleteSpamMessagesTask().execute();
            }
        });
        deleteDialog.show();
    }

    /**
     * Asks the user to confirm restoring the current selection, counting the selected messages the
     * same way the delete dialog does.
     */
    private void showRestoreDialog() {
        AppLog.logDebug("SmartChat:SpamMessagesListScreen",
                "show_restore_spam_message_pop_up");

        restoreDialog = new Dialog(SpamMessagesListScreen.this);
        restoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        restoreDialog.setContentView(R.layout.custom_dialog_restore_spam_messages);

        TextView textView = (TextView) restoreDialog.findViewById(R.id.mTxt1);

        textView.setText(getString(
                com.ixvolia.ello.R.string.spam_messages_will_be_restored_title,
                SpamMessagesListAdapter.getSelectedMessages().size()));

        Button cancelButton = (Button) restoreDialog.findViewById(R.id.dialog_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreDialog.dismiss();
            }
        });

        Button deleteButton = (Button) restoreDialog.findViewById(R.id.dialog_restore_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppLog.logDebug("SmartChat:SpamMessagesListScreen",
                        "mRestoreSpamMessageDialog clicked");
                restoreDialog.dismiss();

                // As with delete, the task is created while the selection is still intact, because
                // its field copies the shared set at creation.
                new RestoreSpamMessagesTask().execute();
            }
        });
        restoreDialog.show();
    }

    /**
     * With true, it records the preference, commits it and asks the system to make this app the
     * default SMS app. The only caller here is the snackbar action, which passes true.
     */
    private void handleDefaultAppSelected(boolean isDefaultAppSelected) {
        AppLog.logWarning("SmartChat:SpamMessagesListScreen",
                "defaultAppSelected : isDefaultAppSelected : " + isDefaultAppSelected);

        if (isDefaultAppSelected) {
            Engine.initPlugins().getConfig().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
            Engine.initPlugins().getConfig().commit();
            TelephonyUtils.requestDefaultSmsApp(this);
            Engine.initPlugins().getConfig().putBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", true);
        } else {
            Engine.initPlugins().getConfig().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
            Engine.initPlugins().getConfig().commit();
            RegistrationRulesUtil.onDefaultMessagingDisabled(this);
        }
    }

    /**
     * Tells the user the action needs the default SMS role and offers a button that starts the
     * request through handleDefaultAppSelected. It needs a CoordinatorLayout with the id
     * mCoordinatorLayout in the current layout. The message is the snackbar title string with the
     * app name filled in.
     */
    protected void showDefaultAppSnackbar() {

        Snackbar snackbar = Snackbar
                .make((CoordinatorLayout) findViewById(R.id.mCoordinatorLayout),
                        (String.format(String.format(getResources().getString(com.ixvolia.ello.R.string.snackbar_title),
                                getString(com.ixvolia.ello.R.string.app_name)))), Snackbar.LENGTH_SHORT)
                .setAction(com.ixvolia.ello.R.string.snackbar_action_button_title,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                handleDefaultAppSelected(true);
                            }
                        });
        snackbar.setActionTextColor(Color.YELLOW);
        View sbView = snackbar.getView();
        // The message text is found through the snackbar's own text view id so its color can be
        // changed; setActionTextColor above affects only the button.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.light_primary_text));
        snackbar.show();
    }

    /**
     * Deletes the selected messages off the UI thread, with a progress dialog up for the whole
     * run. onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
     * thread.
     */
    private class DeleteSpamMessagesTask extends AsyncTask<Void, Void, Void> {
        private Dialog progressDialog = null;
        /**
         * Copying into a new set means the worker thread never iterates the adapter's static set,
         * which the UI thread can still change while the task runs.
         */
        private final HashSet<ContactSummary> selectedMessages =
                new HashSet<ContactSummary>(SpamMessagesListAdapter.getSelectedMessages());

        @Override
        protected void onPreExecute() {
            AppLog.logDebug("SmartChat:SpamMessagesListScreen",
                    "DeleteSpamMessagesTask : onPreExecute");
            progressDialog = DialogFactory.createProgressDialog(SpamMessagesListScreen.this,
                    getResources().getString(com.ixvolia.ello.R.string.deleting_messages));
            // createProgressDialog may return null; in that case the task still runs, just without
            // a visible dialog.
            if (progressDialog != null) {
                // The dialog cannot be cancelled, so the user cannot act on the list while the
                // delete is running.
                progressDialog.setCancelable(false);
                progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                progressDialog.show();
            } else {
                AppLog.logTrace("SmartChat:SpamMessagesListScreen",
                        "progressDialog == null : cannot show progress dialog");
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppLog.logDebug("SmartChat:SpamMessagesListScreen",
                    "DeleteSpamMessagesTask : doInBackground");
            // Uses the copy of the selection taken when the task was created on the UI thread.
            Engine.initPlugins().getMessagingService().deleteSpamMessages(selectedMessages);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            AppLog
                    .logDebug("SmartChat:SpamMessagesListScreen",
                            "DeleteSpamMessagesTask : onPostExecute");
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Back on the UI thread, the task leaves selection mode, and invalidateOptionsMenu
            // makes onCreateOptionsMenu recompute the edit item from the service's list.
            if (SpamMessagesListAdapter.multiSelectMode) {
                resetMultiSelectionView();
                invalidateOptionsMenu();
            } else {
                setMultiSelectionView();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Works the same way as the delete task but calls restoreSpamMessages, with its own progress
     * text and its own copy of the selection taken at creation.
     */
    private class RestoreSpamMessagesTask extends AsyncTask<Void, Void, Void> {
        private Dialog progressDialog = null;
        private final HashSet<ContactSummary> selectedMessages =
                new HashSet<ContactSummary>(SpamMessagesListAdapter.getSelectedMessages());

        @Override
        protected void onPreExecute() {
            AppLog.logDebug("SmartChat:SpamMessagesListScreen",
                    "RestoreSpamMessagesTask : onPreExecute");
            progressDialog = DialogFactory.createProgressDialog(SpamMessagesListScreen.this,
                    getResources().getString(com.ixvolia.ello.R.string.restoring_messages));
            // The null check and the non-cancelable dimmed dialog follow the same rules as in the
            // delete task.
            if (progressDialog != null) {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                progressDialog.show();
            } else {
                AppLog.logTrace("SmartChat:SpamMessagesListScreen",
                        "progressDialog == null : cannot show progress dialog");
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppLog.logDebug("SmartChat:SpamMessagesListScreen",
                    "RestoreSpamMessagesTask : doInBackground");
            // Uses the copy of the selection taken when the task was created; the shared selection
            // stays in place until onPostExecute resets it.
            Engine.initPlugins().getMessagingService().restoreSpamMessages(selectedMessages);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            AppLog.logDebug("SmartChat:SpamMessagesListScreen",
                    "RestoreSpamMessagesTask : onPostExecute");
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The same cleanup as after a delete: leave selection mode and rebuild the menu so the
            // edit item follows the service's list.
            if (SpamMessagesListAdapter.multiSelectMode) {
                resetMultiSelectionView();
                invalidateOptionsMenu();
            } else {
                setMultiSelectionView();
            }
            super.onPostExecute(result);
        }
    }
}
