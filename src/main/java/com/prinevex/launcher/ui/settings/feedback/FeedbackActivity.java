/*
 * Feedback form screen that checks the email, saves the draft locally and posts it through
 * SendFeedbackTask, reacting to the task's start and finish callbacks. onCreate restores an unsent
 * draft from FeedbackStorage into the email, description and type fields. The send button saves
 * the draft before it starts a fresh task, so a failed send leaves the draft stored for the next
 * visit. A successful send clears storage and, after 800 ms, restarts SettingsActivity as a new
 * task. The sending flag is set by onSendStarted and cleared by onSendFinished.
 */
package com.prinevex.launcher.ui.settings.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.prinevex.launcher.R;
import com.prinevex.launcher.util.FeedbackStorage;
import com.prinevex.launcher.ui.settings.SettingsActivity;

public class FeedbackActivity extends AppCompatActivity implements SendFeedbackTask.FeedbackListener {

    /**
     * Built by createSnackbars and rebuilt in onSendFinished, so each result is shown on a new
     * Snackbar instance.
     */
    private Snackbar successSnackbar;
    private Snackbar sendingSnackbar;
    private Snackbar wrongEmailSnackbar;
    private Snackbar errorSnackbar;
    private SendFeedbackTask sendTask;

    /**
     * Main-thread handler, used here to delay the return to settings after a successful send.
     */
    Handler handler = new Handler();
    /**
     * Set from the task's onPreExecute callback and cleared in its result callback, both on the
     * main thread.
     */
    boolean sending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        setSupportActionBar(findViewById(R.id.feedback_toolbar));

        createSnackbars();
        // The click handler replaces this task before each execute, so this first instance never
        // runs.
        sendTask = new SendFeedbackTask(FeedbackActivity.this);
        setupSendButton();
        loadSavedFeedback();
    }

    private void loadSavedFeedback() {
        final FeedbackData feedback = FeedbackStorage.load(getApplicationContext());
        if (feedback != null && !feedback.isSent()) {
            ((EditText) findViewById(R.id.email_edittext)).setText(feedback.getEmail());
            ((EditText) findViewById(R.id.description_edittext)).setText(feedback.getDescription());

            // getFeedbackType stores the type as "index: N". Only "index: 0" restores the first
            // radio button; every other value, including "index: -1" for no choice, checks the
            // second.
            int newIndex = 1;
            if (feedback.getType().equals("index: 0")) newIndex = 0;
            final RadioGroup radioGroup = findViewById(R.id.feedback_fragment_radio_group);
            final RadioButton radioButton = (RadioButton) radioGroup.getChildAt(newIndex);
            radioButton.setChecked(true);
        }
    }

    private void createSnackbars() {
        successSnackbar = Snackbar.make(findViewById(R.id.feedback_toolbar), "Message send", Snackbar.LENGTH_SHORT);
        sendingSnackbar = Snackbar.make(findViewById(R.id.feedback_toolbar), "Sending...", Snackbar.LENGTH_LONG);
        wrongEmailSnackbar = Snackbar.make(findViewById(R.id.feedback_toolbar), "Wrong email", Snackbar.LENGTH_SHORT);
        errorSnackbar = Snackbar.make(findViewById(R.id.feedback_toolbar), "Sending error", Snackbar.LENGTH_SHORT);

    }

    private void showSendErrorDialog() {
        new MaterialDialog.Builder(FeedbackActivity.this)
                .title("Sending error")
                .content("Please try send it again later. Message was Saved")
                .cancelable(true)
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void setupSendButton() {
        final Button sendBtn = findViewById(R.id.fab);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A send still in progress is not started again.
                if (sending) return;
                // An AsyncTask instance can execute only once, so each accepted click needs a new
                // task.
                sendTask = new SendFeedbackTask(FeedbackActivity.this);

                String email = ((EditText) findViewById(R.id.email_edittext)).getText().toString();
                String description = ((EditText) findViewById(R.id.description_edittext)).getText().toString();
                if (isValidEmail(email)) {
                    // Saving before execute stores the draft with sent set to false, so
                    // loadSavedFeedback restores a failed or interrupted send on the next visit.
                    saveFeedback(getFeedbackType(), description, email);
                    sendingSnackbar.show();
                    sendTask.execute(getFeedbackType(), description, email);
                } else {
                    wrongEmailSnackbar.show();
                }
            }
        });
    }

    public void saveFeedback(String type, String description, String email) {
        FeedbackData feedbackData = new FeedbackData(type, description, email, false);
        FeedbackStorage.save(getApplicationContext(), feedbackData);

    }

    public String getFeedbackType() {
        RadioGroup radioGroup = findViewById(R.id.feedback_fragment_radio_group);
        // With nothing checked, getCheckedRadioButtonId returns -1 and findViewById returns null.
        // indexOfChild then yields -1, which produces "index: -1".
        int index = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        return "index: " + index;
    }

    boolean isValidEmail(CharSequence target){
        // matches() tests the whole input against the platform email pattern, so an empty string,
        // or one with surrounding spaces, is rejected.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onSendFinished(boolean isSuccess) {
        sending = false;
        if (sendingSnackbar.isShown()) {
            sendingSnackbar.dismiss();
        }
        // New snackbars replace the ones already used before any of them is shown again.
        createSnackbars();
        if (isSuccess) {
            successSnackbar.show();
            FeedbackStorage.clear(getApplicationContext());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(FeedbackActivity.this, SettingsActivity.class);
                    // CLEAR_TASK together with NEW_TASK empties the current task, so pressing back
                    // from settings does not return to this form.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    FeedbackActivity.this.finish();
                }
            }, 800);


        } else {
            // The draft saved on click stays in storage, as the dialog text tells the user.
            showSendErrorDialog();
        }
    }

    @Override
    public void onSendStarted() {
        sending = true;
    }
}
