/*
 * Forwards a click on a list row to the list feature, passing the row position fixed when this
 * listener was built.
 */
package com.quavaren.wallaby

import android.view.View
import android.widget.Adapter
import com.quavaren.wallaby.feature.ListFeatureInterface

class ListItemClickListener(
    private val listFeature: ListFeatureInterface,
    private val position: Int,
    private val adapter: Adapter
) : View.OnClickListener {

    override fun onClick(view: View) {
        adapter.getItemId(position)

        listFeature.onListItemClick(position)
    }
}
