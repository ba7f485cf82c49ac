/*
 * Sends feedback text as an email through an HTTP form post with basic authentication, off the
 * main thread. send wraps the subject and body in MailContent and starts SubmitToMailgunTask,
 * which posts the fixed sender, recipient, subject and text to the endpoint and only logs the
 * response code.
 */
package com.solnerio.util;

import android.os.AsyncTask;

import com.solnerio.mailapi.HttpRequest;

import java.util.HashMap;
import java.util.Map;

public class FeedbackMailer {

    private String MAILGUN_USERNAME = "api";
    private String MAILGUN_PASSWORD = "YOUR_MAILGUN_API_KEY";
    public static final String FEEDBACK_URL_PROPERTY = "com.solnerio.feedback.url";
    /**
     * The endpoint can be overridden with the system property named above, and it is read once
     * when each instance is created.
     */
    private String MAILGUN_SEND_MAIL_ENDPOINT = System.getProperty(FEEDBACK_URL_PROPERTY, "https://api.mailgun.net/v3/YOUR_MAILGUN_DOMAIN/messages");
    private String DEFAULT_FROM = "In-App Feedback <android.feedback@mailer.example>";
    private String DEFAULT_TO = "android.feedback@mailer.example";

    public void send(String subject, String content){
        MailContent toSent = new MailContent();
        toSent.subject = subject;
        toSent.content = content;
        new SubmitToMailgunTask().execute(toSent);
    }

    private Map<String, String> getSubmitData(String subject, String content){
        Map<String, String> data = new HashMap<>();

        data.put("from", DEFAULT_FROM);
        data.put("to", DEFAULT_TO);
        data.put("subject", subject);
        data.put("text", content);

        return data;
    }

    private  class MailContent{
        public String subject;
        public String content;
    }

    private class SubmitToMailgunTask extends AsyncTask<MailContent, Void, Integer> {
        @Override
        protected Integer doInBackground(MailContent... params) {
            // Only the first argument is used; send always passes exactly one.
            MailContent feedbackContent = params[0];
            return HttpRequest.post(MAILGUN_SEND_MAIL_ENDPOINT)
                                    .basic(MAILGUN_USERNAME, MAILGUN_PASSWORD)
                                    .form(getSubmitData(feedbackContent.subject, feedbackContent.content)).code();
        }

        @Override
        protected void onPostExecute(final Integer code){
            // The caller of send gets no result; the status code only reaches the log.
            DebugLogger.wtf("Response code:" + code);
        }
    }
}
