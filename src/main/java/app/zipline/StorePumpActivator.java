/*
 * Starts the ZipLineActivateStorePump load for the action's payload through a ZipLineDataLoader,
 * then returns that same payload object instead of a new one.
 */
package app.zipline;

import app.data.JsonData;

import com.quaridor.ccmd.ui.ActionDispatcher;

import app.navigation.ZipLineDataLoader;

import app.rewards.DataLoaderBase;

import kotlin.jvm.internal.Intrinsics;

public final class StorePumpActivator extends DataLoaderBase {
   public final JsonData activateStorePump(ActionDispatcher action) {
      Intrinsics.checkNotNullParameter(action, "action");
      this.load(action.getActivity(), "ZipLineActivateStorePump", action.getPayload(), new ZipLineDataLoader());
      JsonData payload = action.getPayload();
      Intrinsics.checkNotNullExpressionValue(payload, "getLoadData(...)");
      return payload;
   }
}
