package app.rewards

import app.data.DataManager

/**
 * The signed-in member's own details, read from the cached UserData and kept until logout clears
 * them.
 */
class UserDataStore {

    val emailAddress: String
        get() {
            if (email.isNullOrEmpty()) {
                email = DataManager.getInstance().getValue("UserData.emailAddress")
            }
            return email ?: ""
        }

    companion object {
        private var email: String? = null

        fun clear() {
            email = null
        }
    }
}
