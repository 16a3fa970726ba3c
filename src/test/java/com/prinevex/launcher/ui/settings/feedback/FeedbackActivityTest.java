/*
 * Sends feedback through the form that the settings feedback row opens and checks the stored draft
 * around each send. The send() helper always picks radio 1, fills in the email and the
 * description, and presses the send button. The tests then check the encoded POST body, the
 * cleared draft and the settings restart after success, and that a bad email sends nothing. They
 * also check that a failed send keeps an unsent draft, and that a saved unsent draft fills the
 * form again.
 */
package com.prinevex.launcher.ui.settings.feedback;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.prinevex.launcher.R;
import com.prinevex.launcher.ui.settings.SettingsActivity;
import com.prinevex.launcher.util.FeedbackStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import testsupport.TestHttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestHttp.awaitMain;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestHttp http = new TestHttp();

    @Before
    public void setUp() throws Exception {
        // Answers the form endpoint with an empty response, which has status 200 by default; one
        // test later replaces it with a disconnect.
        http.routes.put("/forms/d/FORM_ID/formResponse", new MockResponse());
    }

    private static RadioButton radio(FeedbackActivity activity, int index) {
        return (RadioButton) ((RadioGroup) activity.findViewById(R.id.feedback_fragment_radio_group)).getChildAt(index);
    }

    /**
     * Opens the form the way a user does, through the settings feedback row, so the intent under
     * test is the one that row starts.
     */
    private FeedbackActivity send(String email) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.pref_feedback).performClick();
        Intent form = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), form.getComponent().getClassName());
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, form).setup().get();
        radio(activity, 1).setChecked(true);
        ((EditText) activity.findViewById(R.id.email_edittext)).setText(email);
        ((EditText) activity.findViewById(R.id.description_edittext)).setText("More icons & themes");
        activity.findViewById(R.id.fab).performClick();
        return activity;
    }

    @Test
    public void aValidMessageIsSentThroughTheFormAndSettingsOpenAfterwards() throws Exception {
        FeedbackActivity activity = send("me@example.com");
        // The stored type is the checked radio's index in the form "index: N", here 1.
        assertEquals("index: 1", FeedbackStorage.load(app).getType());
        RecordedRequest post = http.server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", post.getMethod());
        // The body is form-url-encoded: spaces become "+", "&" becomes "%26", "@" becomes "%40"
        // and ":" becomes "%3A".
        assertEquals("entry.1032188428=index%3A+1&entry.1810005637=More+icons+%26+themes&entry.362780299=me%40example.com",
                post.getBody().readUtf8());
        // A successful send clears the draft and finishes the form. It then restarts settings with
        // NEW_TASK and CLEAR_TASK and no other flags.
        awaitMain(() -> FeedbackStorage.load(app) == null);
        awaitMain(activity::isFinishing);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, settings.getFlags());
    }

    @Test
    public void aWrongEmailSendsNothingAndAFailedSendKeepsTheDraft() {
        FeedbackActivity activity = send("not an email");
        // Lets background work settle before checking that no request arrived. An invalid email
        // only shows a snackbar and saves no draft.
        TestHttp.settle();
        assertEquals(0, http.server.getRequestCount());
        assertEquals("Wrong email", ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertNull(FeedbackStorage.load(app));

        // The server drops the connection after reading the request, so the send fails; the test
        // waits for the error dialog, and the draft stays stored as not sent.
        http.routes.put("/forms/d/FORM_ID/formResponse", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        send("me@example.com");
        awaitMain(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals("Sending error", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertFalse(FeedbackStorage.load(app).isSent());
    }

    @Test
    public void anUnsentDraftIsRestoredIntoTheForm() {
        // A saved unsent draft fills the email and description fields, and "index: 0" checks the
        // first radio button.
        FeedbackStorage.save(app, new FeedbackData("index: 0", "Crash on start", "me@example.com", false));
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals("me@example.com", ((EditText) activity.findViewById(R.id.email_edittext)).getText().toString());
        assertEquals("Crash on start", ((EditText) activity.findViewById(R.id.description_edittext)).getText().toString());
        assertTrue(radio(activity, 0).isChecked());
    }
}
