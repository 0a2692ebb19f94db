// Stand-in for the Salesforce support-cases SDK (not served): a case as the community returns
// it, read by CaseDetailResponseAdapter.
package com.salesforce.android.cases.core.internal.http.response;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Map;

public class CaseDetailResponse {
    @SerializedName("Id") private String id;
    @SerializedName("Subject") private String subject;
    @SerializedName("Description") private String description;
    @SerializedName("CreatedDate") private Date createdDate;
    private transient Map<String, String> customFields;

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }
}
