/*
 * An EventTask that, when its event fires, has ContentManager broadcast a finished fetch with the
 * stored enabled flag and launch data. The two-argument constructor leaves the activity null.
 */
package app.data;

import com.quaridor.ccmd.ui.CcmdActivity;
import com.pdi.common.event.EventTask;

public final class LaunchEventTask implements EventTask {
    private final Boolean enabled;
    private final JsonData launchData;
    private final CcmdActivity activity;

    public LaunchEventTask(Boolean enabled, JsonData launchData, CcmdActivity activity) {
        this.enabled = enabled;
        this.launchData = launchData;
        this.activity = activity;
    }

    public LaunchEventTask(Boolean enabled, JsonData launchData) {
        this(enabled, launchData, null);
    }

    @Override
    public void onEvent() {
        ContentManager.getInstance().broadcastFetchFinished(this.enabled, this.launchData);
    }
}
