// Stand-in for the Salesforce support-cases SDK's case screens (not served). It shows the
// create-case form; once a case is created it shows the list of cases, and a tapped case its
// feed. Each screen is the SDK view with its presenter.
package com.salesforce.android.cases.ui.internal.features.publisher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.salesforce.android.cases.R;
import com.salesforce.android.cases.core.model.CaseField;
import com.salesforce.android.cases.ui.CaseUI;
import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.cases.ui.internal.features.casefeed.CaseFeedPresenter;
import com.salesforce.android.cases.ui.internal.features.casefeed.CaseFeedView;
import com.salesforce.android.cases.ui.internal.features.caselist.CaseListPresenter;
import com.salesforce.android.cases.ui.internal.features.caselist.CaseListView;
import com.salesforce.android.cases.ui.internal.features.publisher.viewmodel.CaseTextInputViewModel;
import com.salesforce.android.service.common.ui.internal.text.SalesforceTextWatcher;

import kotlin.Unit;

/** The screen on which a new case is written, and the user's cases are listed. */
public class CasePublisherActivity extends Activity implements CasePublisherContract.Presenter.Listener {
    private CaseUIClient uiClient;
    private Runnable back = this::finish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CaseUI.with(this).uiClient()
                .onResult((async, client) -> {
                    uiClient = client;
                    showPublisher();
                    return Unit.INSTANCE;
                })
                .onError((async, error) -> {
                    finish();
                    return Unit.INSTANCE;
                });
    }

    /** The form: a text input per field, then the send button. */
    public void showPublisher() {
        final CasePublisherPresenter presenter = new CasePublisherPresenter(uiClient);
        final LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        final Button send = new Button(this);
        send.setText(R.string.cases_send_button_text);
        send.setVisibility(View.GONE);
        send.setOnClickListener(view -> presenter.sendButtonClicked());
        form.addView(send);
        presenter.setListener(this);
        presenter.onViewCreated(new NulledCasePublisherView() {
            @Override
            public CaseTextInputViewModel addTextInputView(CaseField field) {
                final CaseTextInputViewModel model = new CaseTextInputViewModel(field);
                EditText input = new EditText(CasePublisherActivity.this);
                input.setHint(field.getName());
                SalesforceTextWatcher watcher = new SalesforceTextWatcher();
                watcher.setOnAfterTextChangedListener(text -> model.setText(text.toString()));
                input.addTextChangedListener(watcher);
                form.addView(input, form.getChildCount() - 1);
                return model;
            }

            @Override
            public void showSendButton() {
                send.setVisibility(View.VISIBLE);
            }

            @Override
            public void showCaseCreatedView() {
                showCaseList();
            }
        });
        back = presenter::handleBack;
        setContentView(form);
    }

    public void showCaseList() {
        CaseListView view = new CaseListView(this);
        CaseListPresenter presenter = new CaseListPresenter(uiClient.caseClient, this);
        presenter.onViewCreated(view);
        back = presenter::handleBack;
        setContentView(view);
    }

    public void showCaseFeed(String caseId) {
        CaseFeedView view = new CaseFeedView(this);
        CaseFeedPresenter presenter = new CaseFeedPresenter(uiClient.caseClient, this);
        presenter.onViewCreated(view);
        view.setCaseId(caseId);
        back = presenter::handleBack;
        setContentView(view);
    }

    @Override
    public void onBackPressed() {
        back.run();
    }

    @Override
    public void exit() {
        finish();
    }
}
