/*
 * Sends each command to the draft service by building an intent with a command code, a result
 * receiver and a draft model. The intent goes straight to onHandleIntent, and the main looper is
 * then drained so the receiver's result reaches the shared result slot. Commands 1, 2 and 3 are
 * used in that order, and the tests read the ngnConversationDetail entry of the returned bundle.
 * The second test also counts draft rows for group 42 directly in the SMS content URI.
 */
package com.ixvolia.ello.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.provider.UriContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** Job 4: a draft is saved, read back and cleared through the draft service's commands. */
@RunWith(RobolectricTestRunner.class)
public class DataDraftsTest {

    /**
     * A one-element array lets the receiver's lambda store the latest bundle. Each command
     * overwrites it, so an assertion always reads the result of the last command run.
     */
    private final Bundle[] result = new Bundle[1];

    private void command(BaseDraftHelperService service, int command, DraftsMessageModel model) {
        // The receiver posts to a main-looper handler, which is why command idles that looper
        // before returning. Without that idle, result[0] would still hold the previous command's
        // bundle.
        DraftMessageResultReceiver receiver = new DraftMessageResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setListener((code, data) -> result[0] = data);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseDraftHelperService.class)
                .putExtra("command", command).putExtra("receiver", receiver).putExtra("draftsDataModel", model);
        // onHandleIntent is called directly instead of through startService, so the command's work
        // runs synchronously on the test thread.
        service.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Every model built here has the same single recipient, phone number and group id 42, so
     * successive drafts all address the same thread. Only the text differs, and it may be null.
     */
    private static DraftsMessageModel draft(String text) {
        DraftsMessageModel model = new DraftsMessageModel();
        ArrayList<NgnPhoneNumber> recipients = new ArrayList<>();
        recipients.add(new NgnPhoneNumber("+15551230001"));
        model.setRecipients(recipients);
        model.setPhoneNumber(new NgnPhoneNumber("+15551230001"));
        model.setGroupId(42);
        model.setMessage(text);
        return model;
    }

    @Test
    public void draftIsSavedReadBackAndCleared() {
        BaseDraftHelperService service = Robolectric.buildService(BaseDraftHelperService.class).create().get();
        DraftsMessageModel model = draft("see you at noon");

        // After the save, the read returns a ContactRecord whose displayName carries the draft
        // text.
        command(service, 1, model);
        command(service, 2, model);
        ContactRecord draft = (ContactRecord) result[0].getSerializable("ngnConversationDetail");
        assertEquals("see you at noon", draft.displayName);

        // After the clear, a further read returns a bundle with no detail entry, so
        // getSerializable yields null.
        command(service, 3, model);
        command(service, 2, model);
        assertNull(result[0].getSerializable("ngnConversationDetail"));
    }

    /** A thread keeps one draft: saving again replaces its text. */
    @Test
    public void savingAgainReplacesTheDraft() {
        BaseDraftHelperService service = Robolectric.buildService(BaseDraftHelperService.class).create().get();
        command(service, 1, draft("first try"));
        command(service, 1, draft("second try"));

        // Counts rows for group 42 with status 7 in the provider itself. Two saves to the same
        // thread must leave exactly one such row.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                UriContract.Sms.contentUri, null, "group_id = 42 AND status = 7", null, null);
        assertEquals(1, c.getCount());
        c.close();
        // The read needs only the thread's identity, so the model carries null text. The result
        // still reports the second saved text.
        command(service, 2, draft(null));
        assertEquals("second try", ((ContactRecord) result[0].getSerializable("ngnConversationDetail")).displayName);
    }
}
