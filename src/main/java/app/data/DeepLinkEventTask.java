/*
 * Wraps an action so it runs later: on onEvent it hands the stored action data and activity to a
 * new ActionDispatcher.
 */
package app.data;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.pdi.common.event.EventTask;

import kotlin.jvm.internal.Intrinsics;

public final class DeepLinkEventTask implements EventTask {

    final private JsonData actionData;
    final private CcmdActivity activity;

    /**
     * Only actionData is checked; activity may be null.
     */
    public DeepLinkEventTask(JsonData actionData,CcmdActivity activity) {
        Intrinsics.checkNotNullParameter(actionData, "actionData");
        this.actionData = actionData;
        this.activity = activity;
    }

    @Override
    public void onEvent() {
        new ActionDispatcher(null, actionData, activity, null).execute(null);
    }
}
