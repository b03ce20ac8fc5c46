/*
 * ArrayAdapter that draws each item as a padded TextView built in code. The 0 resource id is never
 * inflated because getView is overridden. A recycled TextView keeps the padding, size and gravity
 * it was built with, so each row sets only colour and text. Feature and VoiceMenuItem items show
 * their _name, and any other item shows no text.
 */
package com.quavaren.wallaby

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.quavaren.wallaby.feature.Feature
import com.quavaren.wallaby.feature.VoiceMenuItem
import com.sagacom.lazer1033.R

/** The drawer's rows (features and the voice item) in the menu's text colour; centred and larger in the full-screen menu. */
class MenuItemAdapter(context: Context, private val textColor: Int, private val fullMenu: Boolean) : ArrayAdapter<Any>(context, 0) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A convertView that isn't a TextView is ignored, and a new view is built.
        val view = convertView as? TextView ?: TextView(context).apply {
            val padding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
            setPadding(padding, padding, padding, padding)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (fullMenu) 22f else 16f)
            gravity = if (fullMenu) Gravity.CENTER else Gravity.CENTER_VERTICAL or Gravity.START
        }
        view.setTextColor(textColor)
        view.text = when (val item = getItem(position)) {
            is Feature -> item._name
            is VoiceMenuItem -> item._name
            else -> null
        }
        return view
    }
}
