/*
 * AsyncTask that posts the three feedback strings as a URL-encoded form to FORM_URL and reports
 * the outcome to the FeedbackListener that created it. The listener is the constructing Context
 * cast to FeedbackListener, so that context must implement the interface. onSendStarted runs on
 * the main thread before the background post, and onSendFinished runs there after it.
 */
package com.prinevex.launcher.ui.settings.feedback;

import android.content.Context;
import android.os.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class SendFeedbackTask extends AsyncTask<String, Void, Boolean> {

    FeedbackListener listener;

    /**
     * The feedback.form.url system property overrides this URL; without it, the default is used.
     */
    private static final String FORM_URL = System.getProperty("feedback.form.url", "https://docs.google.com/forms/d/FORM_ID/formResponse");
    /**
     * Form field keys, paired in doInBackground with the type, description and email.
     */
    private static final String FORM_TYPE_FIELD = "entry.1032188428";
    private static final String FORM_DESCRIPTION_FIELD = "entry.1810005637";
    private static final String FORM_EMAIL_FIELD = "entry.362780299";

    public static final MediaType FORM_CONTENT_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    private WeakReference<Context> contextRef;

    public SendFeedbackTask(Context context) {
        // Throws ClassCastException when the context does not implement FeedbackListener.
        listener = (FeedbackListener) context;
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onSendStarted();
    }

    @Override
    protected Boolean doInBackground(String... formParams) {
        boolean isSuccess = true;
        // Expects exactly type, description and email, in that order, as FeedbackActivity passes
        // them; fewer arguments throw ArrayIndexOutOfBoundsException.
        String type = formParams[0];
        String description = formParams[1];
        String email = formParams[2];
        String urlParameters = "";
        try {
            // Example: the type "index: 0" is encoded as "index%3A+0", because URLEncoder turns
            // the colon into %3A and the space into +.
            urlParameters = FORM_TYPE_FIELD + "=" + URLEncoder.encode(type, "UTF-8")
                    + "&" + FORM_DESCRIPTION_FIELD + "=" + URLEncoder.encode(description, "UTF-8")
                    + "&" + FORM_EMAIL_FIELD + "=" + URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            isSuccess = false;
        }
        try {

            OkHttpClient httpClient = new OkHttpClient();
            RequestBody postBody = RequestBody.create(FORM_CONTENT_TYPE, urlParameters);

            Request request = new Request.Builder()
                    .url(FORM_URL)
                    .post(postBody)
                    .build();

            // Any response that arrives without an IOException counts as success. A failed
            // encoding above still reports false. The unread response is closed at once.
            httpClient.newCall(request).execute().close();

        } catch (IOException e) {
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        notifyResult(isSuccess);
    }

    protected void notifyResult(Boolean result) {
        listener.onSendFinished(result);
    }

    public interface FeedbackListener {
        void onSendFinished(boolean isSuccess);
        void onSendStarted();
    }

}
