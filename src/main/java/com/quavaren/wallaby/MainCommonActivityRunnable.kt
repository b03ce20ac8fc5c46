/*
 * Runs deferred work for the main activity, chosen by classId: 0 restarts the activity, 1 hands a
 * pending registration intent to the registration client, 2 shows the feature held from a link,
 * and any other id syncs the drawer toggle state.
 */
package com.quavaren.wallaby

class MainCommonActivityRunnable(
    val activity: MainCommonActivity,
    val classId: Int
) : Runnable {

    override fun run() {
        when (classId) {
            0 -> {
                // Restart the activity with the intent it was started with
                val intent = activity.intent
                activity.finish()
                activity.startActivity(intent)
            }

            1 -> {
                activity._registrationClient?.let { client ->
                    activity.intentForRegistration?.let { intent ->
                        client.handleIntent(intent)
                    }
                }
                // The intent is cleared even when no client exists, so a later run does not resend
                // it.
                activity.intentForRegistration = null
            }

            2 -> {
                activity.showFeatureFromLink(activity._showFeatureFromLink)
            }

            else -> {
                activity._drawerToggle?.syncState()
            }
        }
    }

}
