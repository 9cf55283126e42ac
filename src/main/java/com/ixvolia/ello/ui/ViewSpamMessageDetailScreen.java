/*
 * Shows one message from the spam store in detail and lets the user delete or restore it. onCreate
 * first runs readIntentExtras, which may swap the passed number for a matching number stored on
 * the contact. That number then sets the action bar text and colours. The message is looked up
 * again by its event id, so MMS size and expiry come from the messaging service, not from the
 * extras. The static screenClosed flag is false from onCreate until onDestroy. Both menu actions
 * work on the same event id and close the screen, unless the app must first become the default SMS
 * app, in which case a snackbar offers that instead.
 */
package com.ixvolia.ello.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.model.ContactSummary;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.HashSet;
import java.util.List;

public class ViewSpamMessageDetailScreen extends AppCompatActivity {

    /**
     * Id of the message in the messaging service, used by onCreate and by both menu actions. It is
     * -1 until readIntentExtras runs; if the extra is absent, Bundle.getInt yields 0, not -1.
     */
    private int eventId = -1;

    private String contactName;

    /**
     * Starts as the number from the intent. readIntentExtras may replace it with a stored contact
     * number, and onCreate both shows it and uses it to pick the bar colour.
     */
    private String contactNumber = null;

    /**
     * Key for the contact lookup in readIntentExtras. The branches that take the first stored
     * number run only when it is positive.
     */
    private int contactId = -1;

    private String messageBody;

    private String displayTime;

    /**
     * Byte count shown for an MMS as whole kilobytes; it stays 0 for other messages.
     */
    private int messageSize = 0;

    /**
     * Static, so it is shared by every instance and readable without one. Each onCreate clears it
     * and each onDestroy sets it, so with two instances open, closing one sets it to true.
     */
    public static boolean screenClosed = true;

    /**
     * Parsed from the message's phone field, and only for an MMS.
     */
    private long expiresDate;

    /**
     * Stored numbers of the contact found in readIntentExtras; it stays null when no contact
     * matches contactId.
     */
    private List<NgnPhoneNumber> phoneNumbers = null;

    private int messageType; // Determines if the message is sms/mms.

    /**
     * Matches any string with at least one ASCII letter. For example "Bob" matches and "+15551234"
     * does not. onCreate uses it to tell names from bare numbers.
     */
    private String alphaPattern = ".*[a-zA-Z]+.*";

    public ViewSpamMessageDetailScreen() {
        super();
        AppLog.logDebug("SmartChat:ViewSpamMessageDetailScreen", "ViewSpamMessageDetailScreen");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug("SmartChat:ViewSpamMessageDetailScreen", "Enter onCreate()");
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the layout inflates with it.
        setTheme(R.style.MyMaterialTheme);
        setContentView(R.layout.view_spam_message_detail_layout);
        screenClosed = false;
        // Must run before anything below, because contactName, contactNumber, eventId, messageBody
        // and displayTime are all read from the extras here.
        readIntentExtras(getIntent());
        TelephonyUtils telephonyUtils = new TelephonyUtils();
        // Appending an empty string turns a null contactNumber into the text "null" rather than
        // passing null to NgnPhoneNumber.
        NgnPhoneNumber phone = new NgnPhoneNumber(contactNumber + "");
        String number = phone.getNumber();
        AppLog.logDebug("SmartChat:ViewSpamMessageDetailScreen", "number :  " + number);
        // When the number has no letters and the name has at least one, the name becomes the title
        // and the number the subtitle. In every other case, such as a name that is itself digits,
        // only the name is shown as the title.
        if (!number.matches(alphaPattern) && contactName.matches(alphaPattern)) {
            if (contactName.matches(alphaPattern)) {
                getSupportActionBar().setTitle(telephonyUtils.replaceNumbersIn(contactName));
                getSupportActionBar().setSubtitle(telephonyUtils.replaceNumbersIn(number));
            } else {
                getSupportActionBar().setTitle(telephonyUtils.replaceNumbersIn(number));
            }
            // Makes the menu be built again through onCreateOptionsMenu after the bar has changed.
            invalidateOptionsMenu();
        } else {
            getSupportActionBar().setTitle(telephonyUtils.replaceNumbersIn(contactName));
            invalidateOptionsMenu();
        }
        // to get message store type and recognize a SMS or MMS
        ContactSummary message = Engine.initPlugins().getMessagingService().getMessageById(eventId);
        // The message's starred field holds its store type here; the test below compares it with
        // 2.
        messageType = message.starred;
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.mms_lyt);
        // type 2 is an MMS
        if (messageType == 2) {
            linearLayout.setVisibility(View.VISIBLE);
            TextView expiresDateTextView = (TextView) this.findViewById(R.id.expires_date);
            // Long.parseLong throws NumberFormatException if the phone field of an MMS is not a
            // plain number.
            expiresDate = Long.parseLong(message.phone);
            messageSize = message.rating;
            expiresDateTextView.setText(IxvoliaAppUtils.getExpDisplayTime(expiresDate));
            TextView messageSizeTextView = (TextView) this.findViewById(
                    R.id.message_size);
            // Integer division drops the remainder. For example 3000 bytes shows as "2KB", and
            // anything under 1024 bytes shows as "0KB".
            messageSizeTextView.setText(((messageSize / 1024) + "KB"));
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        TextView displayTimeTextView = (TextView) this.findViewById(R.id.display_time);
        TextView messageBodyTextView = (TextView) this.findViewById(R.id.message_body);
        displayTimeTextView.setText(displayTime);
        messageBodyTextView.setText(messageBody);
        // The colour derived from the number also tints the status bar at the end of onCreate, so
        // both bars match.
        ColorDrawable colorDrawable = new ColorDrawable(
                TelephonyUtils.pickTableEntry(number));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setHomeButtonEnabled(true); // to enable home
        // as up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show ac back
        // button in
        // handset
        getSupportActionBar().setDisplayShowHomeEnabled(true); // to show small
        // icon in
        // front of
        // ActionBar
        IxvoliaAppUtils.setStatusBarColor(this,
                TelephonyUtils.pickTableEntry(number));
    }

    /**
     * Copies the launch extras into fields and may swap contactNumber for a number stored on the
     * contact. It calls getContactById again on each use rather than keeping the result.
     */
    private void readIntentExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        eventId = extras.getInt("event_id");
        contactName = extras.getString("contact_name");
        contactNumber = extras.getString("contact_number");
        contactId = extras.getInt("contact_id");
        messageBody = extras.getString("message_body");
        displayTime = extras.getString("display_time");
        if (Engine.initPlugins().getCallSettings().getContactById(contactId) != null) {

            phoneNumbers = Engine.initPlugins().getCallSettings().getContactById(contactId)
                    .getPhoneNumbers();
            // With several stored numbers, a stored number that contains the passed number, or is
            // contained in it, replaces it. For example, passed "5551234" and stored "+15551234"
            // give "+15551234". The loop keeps going after a match and compares later entries with
            // the replaced value, so the last match wins.
            if (phoneNumbers != null && phoneNumbers.size() > 1) {
                for (int i = 0; i < phoneNumbers.size(); i++) {
                    if (phoneNumbers.get(i).getNumber().contains(contactNumber)) {
                        contactNumber = Engine.initPlugins().getCallSettings().getContactById(
                                contactId)
                                .getPhoneNumbers().get(i).getNumber();
                    } else if (contactNumber.contains(phoneNumbers.get(i).getNumber())) {
                        contactNumber = Engine.initPlugins().getCallSettings().getContactById(
                                contactId)
                                .getPhoneNumbers()
                                .get(i).getNumber();
                    }
                }
            } else if (contactId > 0 && phoneNumbers != null && !phoneNumbers.isEmpty()) {
                // With one stored number, that stored number replaces the passed
                // one.
                if (Engine.initPlugins().getCallSettings().getContactById(contactId) != null) {
                    contactNumber = Engine.initPlugins().getCallSettings().getContactById(
                            contactId).getPhoneNumbers().get(0)
                            .getNumber();
                }
            }
        } else {
            // No contact was found for this id, so contactNumber keeps the value from the extras.
            if (contactId > 0) {
                if (Engine.initPlugins().getCallSettings().getContactById(contactId) != null) {
                    contactNumber = Engine.initPlugins().getCallSettings().getContactById(
                            contactId).getPhoneNumbers().get(0)
                            .getNumber();
                }
            }
        }

        // Logs every value read, including the message body, at warning level.
        AppLog.logWarning("SmartChat:ViewSpamMessageDetailScreen",
                "mId : " + eventId
                        + " mDisplayName: " + contactName
                        + " mNonContactNumber : " + contactNumber
                        + " mContactId: " + contactId
                        + " mMessageBody : " + messageBody
                        + " mDisplayTime : " + displayTime
        );

    }

    @Override
    protected void onDestroy() {
        AppLog.logDebug("SmartChat:ViewSpamMessageDetailScreen", "onDestroy()");
        // Cleared in onCreate; setting it here lets other code see that no detail screen is open.
        screenClosed = true;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logDebug("SmartChat:ViewSpamMessageDetailScreen", "onResume()");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_view_spam_message_detail, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items not matched below fall through to the superclass handler.
        switch (id) {
            case R.id.action_view_spam_message_delete:
                // On API 19 and above only the default SMS app may change the message store.
                // Without that role, the snackbar offers the switch and the message stays where it
                // is.
                if(TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                    showDeleteSnackbar();
                    return true;
                }
                AppLog.logDebug("SmartChat:ViewSpamMessageDetailScreen", "action_view_spam_message_delete");
                ContactSummary message = Engine.initPlugins().getMessagingService().getMessageById(eventId);
                // Wraps the single message in a set, because deleteSpamMessages and
                // restoreSpamMessages take a collection.
                HashSet<ContactSummary> messages = new HashSet<ContactSummary>();
                messages.add(message);
                Engine.initPlugins().getMessagingService().deleteSpamMessages(messages);
                // Closes the screen, since the message it shows has left the spam store.
                finish();
                return true;

            case R.id.action_view_spam_message_restore:
                if(TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                    showDeleteSnackbar();
                    return true;
                }
                AppLog.logDebug("SmartChat:ViewSpamMessageDetailScreen", "action_view_spam_message_restore");
                ContactSummary messageToRestore = Engine.initPlugins().getMessagingService().getMessageById(eventId);
                HashSet<ContactSummary> messagesToRestore = new HashSet<ContactSummary>();
                messagesToRestore.add(messageToRestore);
                Engine.initPlugins().getMessagingService().restoreSpamMessages(messagesToRestore);
                finish();
                return true;

            case android.R.id.home:
                AppLog.logDebug("SmartChat:ViewSpamMessageDetailScreen", "home");
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.logDebug("SmartChat:ViewSpamMessageDetailScreen", "onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.logDebug("SmartChat:ViewSpamMessageDetailScreen", "onStop()");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Handles the user's answer on becoming the default SMS app. Both branches record the choice
     * in USER_CONF_DEFAULT_SMS_SETTING_PREFS and commit it. The true branch then asks the system
     * for the default SMS role and puts NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS after that
     * commit. The false branch hands over to RegistrationRulesUtil.onDefaultMessagingDisabled.
     */
    private void handleDefaultApp(boolean isDefaultAppSelected) {
        AppLog.logWarning("SmartChat:ViewSpamMessageDetailScreen", "defaultAppSelected : isDefaultAppSelected : " + isDefaultAppSelected);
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
     * Needs a CoordinatorLayout with id mCoordinatorLayout in this layout, or the cast or
     * Snackbar.make fails. The title is the snackbar_title string filled in with the app name. The
     * action button only ever calls handleDefaultApp(true).
     */
    protected void showDeleteSnackbar() {
        Snackbar snackbar = Snackbar.make((CoordinatorLayout) findViewById(R.id.mCoordinatorLayout),
                String.format(String.format(getResources().getString(com.ixvolia.ello.R.string.snackbar_title), getString(com.ixvolia.ello.R.string.app_name))), Snackbar.LENGTH_SHORT)
                .setAction(com.ixvolia.ello.R.string.snackbar_action_button_title, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleDefaultApp(true);
                    }
                });
        snackbar.setActionTextColor(Color.YELLOW);
        // Reaches into the snackbar's own text view by its id to set the text colour, which
        // Snackbar does not set directly.
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.light_primary_text));
        snackbar.show();
    }

}
