/*
 * Turns an incoming action name into an event-manager side effect, through one shared instance.
 * handleAction upper-cases the name and, only for "VERIFYELIGIBILITY", clears the
 * "EligibilityVerified" event; any other action does nothing. Callers get the instance from
 * Companion.getInstance, which returns the object SingletonHolder creates when that class is first
 * loaded.
 */
package app.datepicker;

import com.pdi.common.event.EventManager;

import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ActionDispatcher {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final ActionDispatcher getInstance() {
            return SingletonHolder.INSTANCE.getInstance();
        }
    }

    public final void handleAction(String action) {
        // Locale.ROOT keeps case mapping independent of the device locale, so "verifyEligibility"
        // still matches under a Turkish locale, where 'i' would otherwise become a dotted capital.
        Locale localeDefault = Locale.ROOT;
        String upperCase = action.toUpperCase(localeDefault);
        if (Intrinsics.areEqual(upperCase, "VERIFYELIGIBILITY")) {
            EventManager.clearEvent("EligibilityVerified");
        }
    }

    private static final class SingletonHolder {
        public static final SingletonHolder INSTANCE = new SingletonHolder();
        private static final ActionDispatcher instance = new ActionDispatcher();

        private SingletonHolder() {
        }

        public final ActionDispatcher getInstance() {
            return instance;
        }
    }
}
