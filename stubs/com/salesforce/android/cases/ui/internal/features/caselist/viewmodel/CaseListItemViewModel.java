// Stand-in for the Salesforce support-cases SDK (not served): one row of the case list. Rows
// are the same row when they show the same case.
package com.salesforce.android.cases.ui.internal.features.caselist.viewmodel;

public class CaseListItemViewModel {
    private final String id;
    private final String time;
    private final String subject;
    private final String message;
    private final boolean unread;

    public CaseListItemViewModel(String id, String time, String subject, String message, boolean unread) {
        this.id = id;
        this.time = time;
        this.subject = subject;
        this.message = message;
        this.unread = unread;
    }

    public String getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public boolean isUnread() {
        return unread;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CaseListItemViewModel && id.equals(((CaseListItemViewModel) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
