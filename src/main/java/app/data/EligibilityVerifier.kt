/*
 * Gates an action on a preference's verification flags. checkPreference reads the cached user
 * preferences and blocks a call when any flag of the matching preference is true, recording the id
 * so the next call with it passes once. registerVerification runs the action on the
 * EligibilityVerified event and, on BackEvent, calls clearEvent for EligibilityVerified.
 */
package app.data

import app.data.DataManager as CacheManager
import com.quaridor.ccmd.ui.ActionDispatcher
import com.pdi.common.event.EventManager
import com.pdi.common.event.EventTask

abstract class EligibilityVerifier {

    companion object {
        private val preferenceIds = HashSet<Int>()

        fun getPreferenceIds() = preferenceIds

        fun checkPreference(id: Int, preferenceId: String): Boolean {
            // An id recorded by an earlier blocked call passes once and is removed, so a third
            // call checks the flags again.
            if (preferenceIds.contains(id)) {
                preferenceIds.remove(id)
                return true
            }

            val cache = CacheManager.getInstance()
            val prefList = cache.getData("UserData").getDataList("preferences")
            for (p in prefList) {
                if (p.getStringOrEmpty("id") == preferenceId) {
                    if (!p.hasKey("verification"))
                        return true

                    val verification = p.getObject("verification")
                    // One true flag is enough to block; all false flags, like a missing
                    // verification object or no matching preference, let the call pass.
                    for (r in verification.keys()) {
                        if (verification.getBoolean(r.toString())) {
                            preferenceIds.add(id)
                            return false
                        }
                    }
                }
            }

            return true
        }

        fun registerVerification(action: ActionDispatcher) {
            EventManager.addEventTask("EligibilityVerified", VerifyTask(action))
            EventManager.addEventTask("BackEvent", ClearEligibilityTask())
        }
    }

    class VerifyTask(private val action: ActionDispatcher) : EventTask {
        override fun onEvent() {
            action.execute(null)
        }
    }

    class ClearEligibilityTask() : EventTask {
        override fun onEvent() {
            EventManager.clearEvent("EligibilityVerified")
        }
    }

}
