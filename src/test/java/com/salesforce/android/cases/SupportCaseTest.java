/*
 * Sets up, without a full app start, the state the support-case action reads: the activity, the
 * expression evaluator, the session, the DataManager, the ContentManager with its configuration
 * page, and ConfigData. The test then dispatches a CLICK to a button whose only action is
 * SNAPINSUPPORT. It checks that the action reports success in StateCache and started
 * CasePublisherActivity. Next it builds that activity from the recorded intent, fills in and
 * submits the form, and checks that the content is replaced by a CaseListView showing the new
 * case's subject and message.
 */
package com.salesforce.android.cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.data.ContentManager;
import app.data.DataManager;
import app.data.JsonData;
import app.datepicker.ActionHelper;
import app.format.StateCache;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.SessionState;
import com.quaridor.ccmd.ui.UiElement;
import com.salesforce.android.cases.ui.internal.features.caselist.CaseListView;
import com.salesforce.android.cases.ui.internal.features.publisher.CasePublisherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import com.quaridor.ccmd.data.content.StartHost;

/**
 * The support-case job: a SNAPINSUPPORT action runs SfmcManager.openSupportCase, which configures
 * the case UI and starts the case publisher; the case written there is created and listed back.
 * The start stops on a hidden string (DataManager.init reads an asset through hidden names), so
 * the test begins behind it: the community URL that config.xml would give is put in ConfigData,
 * and the SalesforceConfiguration page that the content would bring is loaded into ContentManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SupportCaseTest {
    private CcmdActivity activity;

    @Before
    public void setUp() {
        // The activity is only constructed, not created, so none of CcmdActivity's own start steps
        // run.
        activity = Robolectric.buildActivity(CcmdActivity.class).get();
        ExpressionEvaluator.initialize();
        // The session is given the activity before any action is dispatched.
        SessionState.getInstance().setActivity(activity);
        StartHost.initDataManager();
        // The ContentManager is initialised with the application context and a new CcmdApplication
        // before a page is loaded into it.
        ContentManager.getInstance().init(RuntimeEnvironment.getApplication(), new CcmdApplication());
        // The GeneralConfiguration and SalesforceHiddenFields labels hold their values in
        // "Settings" name/value lists.
        ContentManager.getInstance().loadElement("SalesforceConfiguration", new JsonData("{\"type\":\"ContainerVertical\","
                + "\"name\":\"SalesforceConfiguration\",\"children\":["
                + "{\"type\":\"Label\",\"name\":\"GeneralConfiguration\",\"Settings\":[{\"name\":\"title\",\"value\":\"Support\"}]},"
                + "{\"type\":\"Label\",\"name\":\"SalesforceHiddenFields\",\"Settings\":[{\"name\":\"FP_Account_ID__c\",\"value\":\"\"}]}]}"));
        // The stored ConfigData supplies the community URL and the snap-in action name the case
        // setup reads.
        DataManager.getInstance().put("ConfigData", new JsonData("{\"salesforceCommunityURL\":\"https://support.example.com\","
                + "\"salesforceSnapinActionName\":\"NewCase\"}"), "no");
    }

    @Test
    public void supportCommandOpensThePublisherAndTheCreatedCaseIsListed() {
        UiElement button = UiElement.createElement(new JsonData("{\"type\":\"Button\",\"name\":\"Help\","
                + "\"actions\":[{\"cmd\":\"SNAPINSUPPORT\"}]}"), null);
        // The CLICK event runs the button's actions list, whose single entry is the SNAPINSUPPORT
        // command.
        ActionHelper.dispatchEvent(button, "CLICK", activity, null);
        // The looper is drained so posted work from the action has finished before the result is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("success", StateCache.Companion.getInstance().get("SNAPINSUPPORT"));
        // The intent is taken from the application's shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CasePublisherActivity.class.getName(), started.getComponent().getClassName());

        // Building the publisher with the recorded intent hands it whatever extras the action put
        // there.
        CasePublisherActivity publisher = Robolectric.buildActivity(CasePublisherActivity.class, started).setup().get();
        // The form is the first child of the content frame: two text fields, then the control at
        // index 2 that submits.
        ViewGroup form = (ViewGroup) ((ViewGroup) publisher.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("Pump 4 did not print a receipt");
        ((EditText) form.getChildAt(1)).setText("Paid at 9:40");
        form.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the submit, the content frame's first child is the case list, so the form has been
        // replaced.
        CaseListView list = (CaseListView) ((ViewGroup) publisher.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(!list.isCaseListEmpty());
        // R here resolves to the case library's own resources, since the test shares its package.
        assertEquals("Pump 4 did not print a receipt", ((TextView) list.findViewById(R.id.case_subject)).getText().toString());
        assertEquals("Paid at 9:40", ((TextView) list.findViewById(R.id.case_message)).getText().toString());
    }
}
