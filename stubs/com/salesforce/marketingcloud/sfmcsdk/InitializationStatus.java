// Stand-in for the Salesforce Marketing Cloud push SDK (not served): a plain stand-in that lets
// the app configure it and set its registration; nothing is sent anywhere.
package com.salesforce.marketingcloud.sfmcsdk;

public final class InitializationStatus {
    public static final int SUCCESS = 1;
    public static final int FAILURE = -1;
    private final int status;

    public InitializationStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
