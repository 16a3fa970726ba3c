/*
 * Holds one feedback message as four values that are fixed at construction and exposed only
 * through getters. FeedbackStorage saves these values key by key. When it loads them back, a
 * description or email that was never stored comes back as an empty string.
 */
package com.prinevex.launcher.ui.settings.feedback;

/**
 * A feedback message: its type ("index: N" of the chosen radio button), text, reply address and
 * whether it was sent.
 */
public class FeedbackData {
    private final String type;
    private final String description;
    private final String email;
    private final boolean sent;

    public FeedbackData(String type, String description, String email, boolean sent) {
        this.type = type;
        this.description = description;
        this.email = email;
        this.sent = sent;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public boolean isSent() {
        return sent;
    }
}
