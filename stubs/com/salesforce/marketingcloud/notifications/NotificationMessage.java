// Stand-in for the Salesforce Marketing Cloud push SDK (not served): a plain stand-in that lets
// the app configure it and set its registration; nothing is sent anywhere.
package com.salesforce.marketingcloud.notifications;

public final class NotificationMessage {
    private final String url;

    public NotificationMessage(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }
}
