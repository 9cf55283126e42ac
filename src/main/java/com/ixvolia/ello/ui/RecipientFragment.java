/*
 * Shows the members of a group as a list of contacts sorted by name, and refreshes that list when
 * contacts change. onCreate reads the group id and the member numbers from the launching intent,
 * builds the adapter, fills it through setGroupMemberList and then registers a broadcast receiver.
 * Each contact update broadcast reruns setGroupMemberList and notifies the adapter.
 * setGroupMemberList looks up each number among stored contacts, files the result in one of two
 * TreeMaps keyed by a case-insensitive SortKey, and adds the letter-keyed entries before the
 * others. onDestroy unregisters the receiver only while the registration flag is set.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.sonus.wificalling.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.ContactInfo;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

  public class RecipientFragment extends AppCompatActivity {

    private AddGroupAdapter mAdapter;
    /**
     * Member numbers taken from the intent's "member_list" extra; setGroupMemberList walks this
     * list on every rebuild.
     */
    private ArrayList<NgnPhoneNumber> numberList;
    private int groupId;
    /**
     * Matches any string with at least one ASCII letter, so "Anna" or "x123" match but "+15551234"
     * does not.
     */
    private static String letterPattern = ".*[a-zA-Z]+.*";
    private int[] mMaterialColors;
    /**
     * Set once the receiver is registered, so that onDestroy unregisters only a receiver that was
     * actually registered.
     */
    private boolean mReceiverRegistered;

    /**
     * TreeMap key that orders names while ignoring case, so "anna" and "Anna" count as the same
     * key and the second one takes the duplicate path in setGroupMemberList.
     */
    class SortKey implements Comparable {
        String value;

        @Override
        public int compareTo(Object another) {
              return compareSortKey((SortKey)another);
          }
        SortKey(String key) { value = key; }
        public int compareSortKey(SortKey other) {
            return value.compareToIgnoreCase(other.value);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug("SmartChat:RecipientFragment", "onCreate()");

        super.onCreate(savedInstanceState);

        setTheme(R.style.MyMaterialTheme);
        mMaterialColors = IxvoliaAppUtils.getMaterialDesignColors();

        setContentView(R.layout.recipient_layout);
        // Without a support action bar onCreate returns here, and the adapter, the member list and
        // the receiver are never set up.
        if (null == getSupportActionBar()) {
            AppLog.logTrace("SmartChat:RecipientFragment", "null == mActionBar");
            return;
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                    getResources().getColor(R.color.ColorPrimary)));
            IxvoliaAppUtils.setStatusBarColor(this,
                    getResources().getColor(R.color.ColorPrimary));
            getSupportActionBar().setTitle(
                    getResources().getString(com.ixvolia.ello.R.string.recipient_list_hint));
        }

        ListView mListView = (ListView) findViewById(android.R.id.list);
        // The adapter has to exist before setGroupMemberList runs, because that method starts by
        // clearing it.
        mAdapter = new AddGroupAdapter(this, getSupportFragmentManager());

        // The launching intent must carry extras; "group_id" is only logged here, while
        // "member_list" supplies the numbers that are shown.
        Bundle extras = getIntent().getExtras();
        groupId = extras.getInt("group_id");
        numberList = extras.getParcelableArrayList("member_list");
        AppLog.logWarning("SmartChat:RecipientFragment", "getIntent() groupId : " + groupId);
        setGroupMemberList();
        mListView.setAdapter(mAdapter);

        // Register for contact update events.
        registerForEvents();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resp = true;
        switch (item.getItemId()) {
            // The action bar's up arrow closes this activity; any other item goes to the
            // superclass, whose result is returned.
            case android.R.id.home:
                AppLog.logDebug("SmartChat:RecipientFragment", "home");
                this.finish();
                break;
            default:
                resp = super.onOptionsItemSelected(item);
        }
        return resp;
    }

    private void registerForEvents() {
        AppLog.logDebug("SmartChat:RecipientFragment", "registerForEvents()");
        final IntentFilter eventFilter = new IntentFilter();
        eventFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
        // The receiver stays registered until onDestroy, so updates that arrive while the activity
        // is paused still rebuild the list.
        this.registerReceiver(mEventReceiver, eventFilter);
        mReceiverRegistered = true;
    }

    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            AppLog.logDebug("SmartChat:RecipientFragment", "mEventReceiver : onReceive Enter");
            final String action = intent.getAction();
            AppLog.logWarning("SmartChat:RecipientFragment", "onReceive : action : " + action);

            // A contact update rebuilds the list from the same member numbers, and the adapter is
            // then told that its data changed.
            if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
                setGroupMemberList();
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private void setGroupMemberList() {
        // Counter appended to duplicate sort keys so that they stay distinct; it is shared by both
        // branches within a single rebuild.
        int j = 0;
        // Sort key -> Contact maps
        AppLog.logDebug("SmartChat:RecipientFragment", "Enter setGroupMemberList()");
        // Clearing first makes each call a full rebuild rather than an append.
        mAdapter.clear();
        TreeMap<SortKey, Contact> mapLetterContacts = new TreeMap<SortKey, Contact>();
        TreeMap<SortKey, Contact> mapOtherContacts = new TreeMap<SortKey, Contact>();

        for (NgnPhoneNumber ngnPhoneNumber : numberList) {
            NgnPhoneNumber ngnPhoneNumber1;

            ArrayList<NgnContact> contactList = Engine.initPlugins().getCallSettings()
                    .getContactsByNumber(ngnPhoneNumber);
            Contact cntObject = new Contact();

            if (contactList != null && contactList.size() > 0) {

                AppLog.logWarning("SmartChat:RecipientFragment", "contactList size for num :"
                        + ngnPhoneNumber.getNumber() + " is : " + contactList.size());

                NgnContact contact = null;
                // Only the first matching contact is used. When several contacts share the number,
                // just its display name becomes the sort key.
                contact = contactList.iterator().next();

                if (contactList.size() > 1) {

                    String displayName = contact.getDisplayNameByOrder();
                    AppLog.logDebug("SmartChat:RecipientFragment", "displayName: " + displayName);

                    cntObject.sortKey = displayName;
                } else {
                    cntObject.priority = contact.getContactId();
                    cntObject.visible = false;
                    cntObject.sortKey = contact.getDisplayNameByOrder();
                    cntObject.prefix = contact.getLastName();
                    cntObject.nickname = contact.getNickname();
                    cntObject.phoneticName = contact.getMiddleName();
                    cntObject.note = contact.getFirstName();
                    cntObject.email = contact.getSuffix();
                }

                if (contact.getPhoto() != null) {
                    Bitmap bitmap = contact.getPhoto();
                    cntObject.thumbnail = IxvoliaAppUtils.getRoundedCornerBitmap(bitmap,
                            bitmap.getWidth(), bitmap.getHeight(), 1, 1);
                } else {
                    cntObject.thumbnail = null;
                }
                Iterator<NgnPhoneNumber> iter;
                if (contact != null) {
                    // Looks for the contact's stored form of the member number and shows that
                    // form. If no stored number matches, displayName keeps whatever value the new
                    // Contact starts with.
                    for (iter = contact.getPhoneNumbers().iterator(); iter.hasNext(); ) {
                        ngnPhoneNumber1 = iter.next();
                        if (NgnPhoneNumber.isSameNumber(ngnPhoneNumber1.getNumber(),
                                ngnPhoneNumber.getNumber())) {
                            cntObject.displayName = ngnPhoneNumber1.getNumber();

                            // A contactType is picked from the displayed number only when material
                            // colours were loaded in onCreate.
                            if (mMaterialColors != null && mMaterialColors.length != 0)
                                cntObject.contactType = TelephonyUtils
                                        .pickTableEntry(cntObject.displayName);
                            break;
                        }
                    }
                    AppLog.logWarning("SmartChat:RecipientFragment",
                            "ngnConversation.number :" + cntObject.displayName);
                }

                Boolean isDispByFirstName = TelephonyUtils
                        .isSortByFirstName();
                AppLog.logWarning("SmartChat:RecipientFragment", "sortListByFirstName : "
                        + isDispByFirstName);

                // Copies the contact's fields into a ContactInfo so that TelephonyUtils.sortingKey
                // can build a key, ordering by first name when primary is true.
                ContactInfo ngnPhoneNumber2 = new ContactInfo();
                ngnPhoneNumber2.firstName = cntObject.sortKey;
                ngnPhoneNumber2.lastName = cntObject.prefix;
                ngnPhoneNumber2.middleName = cntObject.phoneticName;
                ngnPhoneNumber2.nickname = cntObject.nickname;
                ngnPhoneNumber2.company = cntObject.note;
                ngnPhoneNumber2.jobTitle = cntObject.email;
                ngnPhoneNumber2.primary = isDispByFirstName;
                String sortKeyName = TelephonyUtils
                        .sortingKey(ngnPhoneNumber2);

                // Contacts found in the store always go into the letter map, and only that map is
                // checked for duplicates. For example, if two numbers both yield "Anna", the
                // second is stored as "Anna0" and j becomes 1.
                if (mapLetterContacts.containsKey(new SortKey(sortKeyName))) {
                    mapLetterContacts.put(new SortKey(sortKeyName + j),
                            cntObject);
                    j++;
                } else {
                    mapLetterContacts.put(new SortKey(sortKeyName),
                            cntObject);
                }

            } else {

                // The number matches no stored contact, so a name comes from
                // TelephonyUtils.getContactName when it returns one, and otherwise the raw number
                // becomes the sort key.
                cntObject.displayName = ngnPhoneNumber.getNumber();
                cntObject.priority = TelephonyUtils
                        .getContactId(ngnPhoneNumber.getNumber()) != -1 ? TelephonyUtils
                        .getContactId(ngnPhoneNumber.getNumber()) : -1;
                cntObject.visible = false;
                cntObject.sortKey = TelephonyUtils
                        .getContactName(ngnPhoneNumber.getNumber()) != null ? TelephonyUtils
                        .getContactName(ngnPhoneNumber.getNumber()) : ngnPhoneNumber.getNumber();

                if (mMaterialColors != null && mMaterialColors.length != 0)
                    cntObject.contactType = TelephonyUtils.pickTableEntry(cntObject.displayName);
                // Keys containing a letter try to load a photo by the contact id. A number-only
                // key such as "+1555" gets the add-person icon instead.
                if (cntObject.sortKey.matches(letterPattern)) {
                    Bitmap thumbnail = TelephonyUtils.getContactPhoto(cntObject.priority);

                    if (thumbnail != null)
                        cntObject.thumbnail = IxvoliaAppUtils.getRoundedCornerBitmap(thumbnail,
                                thumbnail.getWidth(), thumbnail.getHeight(), 1, 1);
                } else {
                    cntObject.thumbnail = BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_person_add_white_64dp);
                }

                // Here both maps are checked for duplicates, and the key's first non-space
                // character picks the map: "Bob" goes to the letter map, while "+1555" or "9Lives"
                // go to the other map.
                if (mapLetterContacts.containsKey(new SortKey(cntObject.sortKey))
                        || mapOtherContacts.containsKey(new SortKey(cntObject.sortKey))) {

                    // Duplicate key...
                    if (cntObject.sortKey != null && cntObject.sortKey.length() > 0) {
                        char c = cntObject.sortKey.trim().charAt(0);
                        if (!Character.isLetter(c)) {
                            mapOtherContacts.put(new SortKey(cntObject.sortKey + j),
                                    cntObject);
                        } else {
                            mapLetterContacts.put(new SortKey(cntObject.sortKey + j),
                                    cntObject);
                        }
                        j++;
                    }
                } else {

                    // Put to corresponding map depending on sort key...
                    if (cntObject.sortKey != null && cntObject.sortKey.length() > 0) {
                        char c = cntObject.sortKey.trim().charAt(0);
                        if (!Character.isLetter(c)) {
                            mapOtherContacts.put(new SortKey(cntObject.sortKey),
                                    cntObject);
                        } else {
                            mapLetterContacts.put(new SortKey(cntObject.sortKey),
                                    cntObject);
                        }
                    }
                }
            }
        }

        // Add letter-keyed contacts first, then the others
        for (SortKey sortKey : mapLetterContacts.keySet()) {

            Contact tCntObject = mapLetterContacts.get(sortKey);
            mAdapter.add(tCntObject);
        }

        for (SortKey sortKey : mapOtherContacts.keySet()) {

            Contact cntObject = mapOtherContacts.get(sortKey);
            mAdapter.add(cntObject);
        }

        AppLog.logWarning("SmartChat:RecipientFragment", "Exit setGroupMemberList() size = "
                + mAdapter.getCount());

    }

    @Override
    protected void onDestroy() {
        // The flag makes unregistering happen at most once and only after a registration, which
        // avoids an error from unregistering a receiver that is not registered.
        if (mReceiverRegistered) {
            this.unregisterReceiver(mEventReceiver);
            mReceiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean onNavigateUp() {
        AppLog.logWarning("SmartChat:RecipientFragment", "onNavigateUp called!");
        // The superclass result is ignored and the activity always handles up navigation itself as
        // a back press, returning true.
        super.onNavigateUp();
        onBackPressed();
        return true;
    }

}
