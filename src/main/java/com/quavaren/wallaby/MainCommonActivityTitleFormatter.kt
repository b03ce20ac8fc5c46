/*
 * Builds a display title for an action. "app" uses the app format; any other action gets a format
 * picked at random from formatIds, filled with name and the action with each whitespace-separated
 * word capitalised.
 */
package com.quavaren.wallaby

import com.sagacom.lazer1033.R
import java.util.Arrays
import java.util.Random
import java.util.function.Function
import java.util.stream.Collectors

class MainCommonActivityTitleFormatter(
    val activity: MainCommonActivity,
    val name: String,
    val formatIds: IntArray,
    val random: Random
) : Function<String?, String?> {

    override fun apply(action: String?): String? {
        if ("app" == action) {
            return activity.getString(R.string.action_example_app_format, name)
        }
        val formatId = formatIds[random.nextInt(formatIds.size)]
        // For example, "play music" becomes "Play Music", since the words are rejoined with single
        // spaces.
        val caps = Arrays.stream(action?.split("\\s+".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray())
            .map(MainCommonActivityMapper(0))
            .collect(Collectors.joining(" "))
        return activity.getString(formatId, name, caps)
    }
}
