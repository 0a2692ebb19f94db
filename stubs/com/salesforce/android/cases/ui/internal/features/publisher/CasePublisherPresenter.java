// Stand-in for the Salesforce support-cases SDK (not served): the create-case form's presenter.
// It asks the view for an input per field and creates the case from what was typed and the
// app's hidden form data.
package com.salesforce.android.cases.ui.internal.features.publisher;

import com.salesforce.android.cases.core.CaseClientCallbacks;
import com.salesforce.android.cases.core.internal.model.CreateCaseRecordModel;
import com.salesforce.android.cases.core.model.CaseField;
import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.cases.ui.internal.features.publisher.viewmodel.CaseTextInputViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CasePublisherPresenter implements CasePublisherContract.Presenter {
    private final CaseUIClient uiClient;
    private final List<CaseTextInputViewModel> inputs = new ArrayList<>();
    private CasePublisherContract.View view = new NulledCasePublisherView();
    private Listener listener;

    public CasePublisherPresenter(CaseUIClient uiClient) {
        this.uiClient = uiClient;
    }

    @Override
    public void onViewCreated(CasePublisherContract.View view) {
        this.view = view;
        view.setPresenter(this);
        inputs.clear();
        for (CaseField field : uiClient.caseClient.getCaseFields()) {
            CaseTextInputViewModel input = view.addTextInputView(field);
            if (input != null) {
                inputs.add(input);
            }
        }
        view.showSendButton();
    }

    @Override
    public void sendButtonClicked() {
        CreateCaseRecordModel.Builder builder = new CreateCaseRecordModel.Builder();
        for (CaseTextInputViewModel input : inputs) {
            builder.addValue(input.getField().getName(), input.getText());
        }
        CaseClientCallbacks callbacks = uiClient.configuration.caseConfiguration.callbacks;
        if (callbacks != null) {
            for (Map.Entry<String, String> hidden : callbacks.getHiddenFormData().entrySet()) {
                builder.addValue(hidden.getKey(), hidden.getValue());
            }
        }
        uiClient.caseClient.createCase(builder.build());
        view.showCaseCreatedView();
    }

    @Override
    public void caseCreateErrorSnackbarRetryClicked() {
        sendButtonClicked();
    }

    @Override
    public void caseDiscardDialogContinueButtonClicked() {
        if (listener != null) {
            listener.exit();
        }
    }

    @Override
    public boolean handleBack() {
        caseDiscardDialogContinueButtonClicked();
        return true;
    }

    @Override
    public void toolbarNavigationIconClicked() {
        handleBack();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void clearListener() {
        listener = null;
    }
}
