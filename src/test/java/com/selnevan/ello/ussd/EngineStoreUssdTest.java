/*
 * Covers USSD from dialled code to displayed text. GsmMmiCodeParser turns dial strings into
 * actions and service codes, with a flag for whether a call is in progress. XmlParser turns
 * response XML into its text or error code. SCTransparentActivity shows a response broadcast as a
 * dialog. The session test runs the whole path: an outgoing-call broadcast for a code opens the
 * progress screen, and SipStack then delivers a response that asks for more input, followed by a
 * final answer.
 */
package com.selnevan.ello.ussd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.ixvolia.ello.ui.SCTransparentActivity;
import com.selnevan.ello.activation.XmlParser;
import com.selnevan.ello.ngn.EngineStackTest;
import com.selnevan.ello.ngn.util.ussd.MessageType;
import com.sonus.wificalling.R;

import org.fenvavia.tinyWRAP.SipStack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;

/** Job 7: an MMI code is parsed into what it asks, and a USSD response is shown as what it says. */
@RunWith(RobolectricTestRunner.class)
public class EngineStoreUssdTest {

    /**
     * The same response serves every test; the session test swaps its text to make an intermediate
     * menu.
     */
    private static final String RESPONSE =
            "<?xml version=\"1.0\"?><ussd-data><language>en</language>"
                    + "<ussd-string>Call forwarding is off</ussd-string></ussd-data>";

    @Test
    public void ussdResponseIsShownAsItsText() {
        Application app = RuntimeEnvironment.getApplication();
        // The last argument says whether a call is in progress, as the short-code test shows.
        GsmMmiCodeParser mmi = GsmMmiCodeParser.newFromDialString("*#21#", app, false);
        assertNotNull(mmi);
        assertFalse(mmi.isInvalid());

        // The activity starts as the progress dialog for the code, so the package-scoped response
        // broadcast finds a receiver.
        Intent launch = new Intent(app, SCTransparentActivity.class)
                .putExtra("is_ussd_progress_dialog", true).putExtra("mmi_msg", "*#21#");
        Robolectric.buildActivity(SCTransparentActivity.class, launch).setup();
        Intent response = new Intent("com.selnevan.ello.USSD_RESPONSE").setPackage(app.getPackageName())
                .putExtra("responseXML", RESPONSE).putExtra("responseType", MessageType.Success);
        app.sendBroadcast(response);
        ShadowLooper.idleMainLooper();

        // getLatestDialog is the dialog shown most recently, which must be the response rather
        // than the progress dialog.
        TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.alert_message);
        assertEquals("Call forwarding is off", shown.getText().toString());
    }

    @Test
    public void dialledCodeBecomesAUssdSessionThatAsksForMoreThenAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineStackTest engine = new EngineStackTest();
        engine.setUp();
        try {
            engine.registered();
            // Mirrors the system's ordered outgoing-call broadcast, whose initial result data is
            // the dialled number. The app answers it by starting the progress activity, which
            // carries the session id.
            app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "*225#"),
                    null, null, null, Activity.RESULT_OK, "*225#", null);
            ShadowLooper.idleMainLooper();
            Intent progress = shadowOf(app).getNextStartedActivity();
            assertTrue(progress.getBooleanExtra("is_ussd_progress_dialog", false));
            long session = progress.getLongExtra("com.selnevan.ello.ussd_sessionid", 0);
            Robolectric.buildActivity(SCTransparentActivity.class, progress).setup();
            // Lets main-looper work scheduled within 200 ms run, then waits for the stack's
            // events, so the USSD request is out before responses arrive.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            SipStack.awaitEvents();

            // With the flag false, the session stays open: the dialog shows the input field. With
            // true, the final text is shown in the alert message.
            assertTrue(SipStack.receiveUssd(session, RESPONSE.replace("Call forwarding is off", "1 Balance"), false));
            SipStack.awaitEvents();
            ShadowLooper.idleMainLooper();
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.body_text_ussd));

            assertTrue(SipStack.receiveUssd(session, RESPONSE, true));
            SipStack.awaitEvents();
            ShadowLooper.idleMainLooper();
            TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.alert_message);
            assertEquals("Call forwarding is off", shown.getText().toString());
        } finally {
            engine.tearDown();
        }
    }

    @Test
    public void responseXmlGivesItsTextOrErrorCode() throws Exception {
        // A reply without error-code has a null code. One with only error-code has a null text,
        // and the code is returned as the string "3".
        UssdResponse ok = XmlParser.parseUssdResponseXml(new ByteArrayInputStream(RESPONSE.getBytes()));
        assertEquals("Call forwarding is off", ok.getUssdString());
        assertNull(ok.getErrorCode());

        UssdResponse error = XmlParser.parseUssdResponseXml(new ByteArrayInputStream(
                "<ussd-data><error-code>3</error-code></ussd-data>".getBytes()));
        assertNull(error.getUssdString());
        assertEquals("3", error.getErrorCode());
    }

    @Test
    public void mmiCodesAreTakenApartByActionAndService() {
        Application app = RuntimeEnvironment.getApplication();
        // These follow GSM MMI syntax: *# interrogates, ** registers, # deactivates and *
        // activates. Service 21 is unconditional call forwarding and 31 is CLIR. Registration
        // therefore does not count as activation.
        GsmMmiCodeParser interrogate = GsmMmiCodeParser.newFromDialString("*#21#", app, false);
        assertTrue(interrogate.isInterrogation());
        assertTrue(interrogate.isServiceCode21());

        GsmMmiCodeParser register = GsmMmiCodeParser.newFromDialString("**21*5551234#", app, false);
        assertFalse(register.isActivation());
        assertFalse(register.isInvalid());

        // Deactivation with a number counts as a CLIR request; the interrogation without one does
        // not.
        GsmMmiCodeParser clir = GsmMmiCodeParser.newFromDialString("#31#5551234", app, false);
        assertTrue(clir.isDeactivation());
        assertTrue(clir.isClirRequest());
        assertFalse(GsmMmiCodeParser.newFromDialString("*#31#", app, false).isClirRequest());

        // an unknown service code and a bare '#' string parse, but are not valid requests
        assertTrue(GsmMmiCodeParser.newFromDialString("*99#", app, false).isInvalid());
        assertTrue(GsmMmiCodeParser.newFromDialString("1#", app, false).isInvalid());
    }

    @Test
    public void shortCodesDependOnLengthAndCall() {
        Application app = RuntimeEnvironment.getApplication();
        // Seven plain digits are not an MMI code at all, so the parser returns null. A single
        // digit parses but is invalid.
        assertNull(GsmMmiCodeParser.newFromDialString("5551234", app, false));
        // two digits starting with 1 are a number outside a call, USSD during one
        assertNull(GsmMmiCodeParser.newFromDialString("12", app, false));
        assertNotNull(GsmMmiCodeParser.newFromDialString("12", app, true));
        assertTrue(GsmMmiCodeParser.newFromDialString("7", app, false).isInvalid());
        // only the part before ',' or ';' is parsed
        assertTrue(GsmMmiCodeParser.newFromDialString("*#21#,5", app, false).isInterrogation());
    }
}
