/*
 * Relays a home-screen shortcut to the matching conversation screen. It reads the contact id,
 * thread id, group flag, name and number from the launching intent's extras and copies them into
 * an intent for the group or the one-to-one conversation activity. While an activation timer is
 * pending, it opens HandleNotificationClick's re-activation dialog instead. On every path it
 * finishes itself, so it never stays on the back stack.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;

public class HandleShortcut extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Missing keys fall back to defaults: getInt gives 0 and getBoolean gives false, so a
        // shortcut without is_group takes the one-to-one branch.
        int contactId = extras.getInt("contact_id");
        int threadId = extras.getInt("thread_id");
        boolean isGroup = extras.getBoolean("is_group");
        AppLog.logWarning("SmartChat:HandleShortcut", "contactID : " + contactId + " threadId : " + threadId + " isGroup : " + isGroup);
        if (isGroup) {
            // A pending activation timer is treated as an expired token, so the re-activation
            // dialog replaces the conversation.
            if (!IxvoliaAppUtils.hasPendingActivationTimer()) {
                // Group launches forward the name, number and thread id but not contact_id, unlike
                // the one-to-one branch.
                Intent intent1 = new Intent(AppContext.getContext(), GroupConversationDetailFragment.class);
                intent1.setAction(Intent.ACTION_MAIN);
                intent1.putExtra("contact_name", extras.getString("contact_name"));
                intent1.putExtra("contact_number", extras.getString("contact_number"));
                intent1.putExtra("thread_id", threadId);
                // Both branches tag the launch with type "shortcut"; MessagesLauncher uses
                // "smscallintent" for its own launches instead.
                intent1.putExtra("type", "shortcut");
                intent1.addCategory(Intent.ACTION_PICK_ACTIVITY);
                startActivity(intent1);
            }
            else {
                AppLog.logDebug("SmartChat:HandleShortcut","Your token value expired. Now, instead of going to CLV/ServiceActivationStart screen, you will need to re-activate again");
                startActivity(new Intent(this, HandleNotificationClick.class));
            }
            finish();
        }
        else {
            if (!IxvoliaAppUtils.hasPendingActivationTimer()) {
                Intent intent1 = new Intent(AppContext.getContext(), ConversationDetailFragment.class);
                intent1.setAction(Intent.ACTION_MAIN);
                intent1.putExtra("contact_name", extras.getString("contact_name"));
                intent1.putExtra("contact_number", extras.getString("contact_number"));
                // contact_id is the only extra that the one-to-one branch adds over the group
                // branch.
                intent1.putExtra("contact_id", contactId);
                intent1.putExtra("thread_id", threadId);
                intent1.putExtra("type", "shortcut");
                intent1.addCategory(Intent.ACTION_PICK_ACTIVITY);
                startActivity(intent1);
            }
            else {
                AppLog.logDebug("SmartChat:HandleShortcut","Your token value expired. Now, instead of going to CLV/ServiceActivationStart screen, you will need to re-activate again");
                startActivity(new Intent(this, HandleNotificationClick.class));
            }
            // Finishing in both sub-branches means the shortcut activity never returns to view.
            finish();
        }


    }

}
