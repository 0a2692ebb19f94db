// Stand-in for the Salesforce support-cases SDK's community (not served): keeps the cases that
// are created, and the comments posted on them, in memory and hands them back as the community
// would, the cases through CaseDetailResponseAdapter.
package com.salesforce.android.cases.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.salesforce.android.cases.core.internal.http.response.CaseDetailResponse;
import com.salesforce.android.cases.core.internal.http.util.CaseDetailResponseAdapter;
import com.salesforce.android.cases.core.model.CaseField;
import com.salesforce.android.cases.core.model.CreateCaseRecord;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CaseClient {
    /** The fields of the create-case form. */
    private static final List<CaseField> FIELDS =
            Arrays.asList(new CaseField("Subject"), new CaseField("Description"));

    private final Map<String, String> cases = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new LinkedHashMap<>();
    private final Set<String> read = new HashSet<>();

    public List<CaseField> getCaseFields() {
        return FIELDS;
    }

    /** Stores the record's fields as a new case and returns its id. */
    public synchronized String createCase(CreateCaseRecord record) {
        JsonObject fields = new Gson().toJsonTree(record).getAsJsonObject().getAsJsonObject("record");
        String id = String.valueOf(cases.size() + 1);
        fields.addProperty("Id", id);
        fields.addProperty("CreatedDate",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date()));
        cases.put(id, fields.toString());
        comments.put(id, new ArrayList<String>());
        return id;
    }

    /** The case, or null when there is none with this id. */
    public synchronized CaseDetailResponse getCase(String id) {
        String json = cases.get(id);
        try {
            return json == null ? null : CaseDetailResponseAdapter.create().fromJson(json);
        } catch (IOException e) {
            return null;
        }
    }

    /** All cases, the newest first. */
    public synchronized List<CaseDetailResponse> getCases() {
        List<CaseDetailResponse> list = new ArrayList<>();
        for (String id : cases.keySet()) {
            list.add(getCase(id));
        }
        Collections.reverse(list);
        return list;
    }

    public synchronized List<String> getComments(String id) {
        List<String> list = comments.get(id);
        return list == null ? Collections.<String>emptyList() : new ArrayList<>(list);
    }

    /** Adds the comment to the case; false when there is no such case. */
    public synchronized boolean postComment(String id, String text) {
        List<String> list = comments.get(id);
        return list != null && list.add(text);
    }

    public synchronized void markRead(String id) {
        read.add(id);
    }

    public synchronized boolean isRead(String id) {
        return read.contains(id);
    }
}
