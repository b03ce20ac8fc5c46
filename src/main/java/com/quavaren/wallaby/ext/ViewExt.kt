package com.quavaren.wallaby.ext

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/** Edits the view's ConstraintLayout params in [block] and sets them back, which asks for a new layout. */
fun View.applyConstraintLayoutParams(block: (ConstraintLayout.LayoutParams) -> Unit) {
    // Fails when the params are null or not ConstraintLayout params, in other words when the
    // parent is not a ConstraintLayout.
    val lp = layoutParams as ConstraintLayout.LayoutParams
    block(lp)
    // Assigning the params back is what requests the new layout; editing lp alone would not.
    layoutParams = lp
}
