/*
 * Shows a list built from the files in a folder and lets the user swipe a row away to ask about
 * deleting it. Rows are plain padded TextViews backed by items. An AsyncTaskLoader fills items
 * through onLoadFinished, scanning the folder off the main thread each time the loader starts. A
 * left swipe takes the row out of items at once and opens a confirm dialog. Every way the dialog
 * ends builds a SplashAdCallbacks for this fragment and the swiped item and calls onTaskComplete:
 * true on the positive button, false on the negative button or a cancel.
 */
package com.quavaren.wallaby

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jacobsmedia.view.AlertDialogFragment
import com.quavaren.wallaby.util.RecyclerItemTouchHelper
import com.sagacom.lazer1033.R
import java.io.File

/**
 * Lists the recorded files under filePath through a Loader. A left swipe asks to delete the row;
 * SplashAdCallbacks.onTaskComplete then deletes its file, or reloads the list to bring it back.
 */
class RecordMediaFragment : Fragment(), LoaderManager.LoaderCallbacks<List<RecordMediaFragment.RecordMediaItem>> {
    interface TaskCompleteListener {
        fun onTaskComplete(deleted: Boolean)
    }

    /** A recording; its uri is content://_contentAuthority/<file name>. */
    class RecordMediaItem(val uri: Uri?, val name: String)

    /**
     * Set this and filePath before onCreateView runs, because onCreateLoader reads them only once,
     * when the loader is built.
     */
    var _contentAuthority: String? = null
    var filePath: String? = null
    /**
     * Backing list for the adapter, changed only by the loader callbacks and the swipe handler,
     * which all run on the main thread.
     */
    private val items = ArrayList<RecordMediaItem>()
    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(32, 32, 32, 32) }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = items[position].name
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = adapter
        // The swipe flags allow only a left swipe and no drag, and onMove returns false, so rows
        // can never be reordered.
        ItemTouchHelper(object : RecyclerItemTouchHelper(inflater.context) {
            override fun getMovementFlags(rv: RecyclerView, holder: RecyclerView.ViewHolder) =
                makeMovementFlags(0, ItemTouchHelper.LEFT)
            override fun onMove(rv: RecyclerView, holder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false
            override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) = confirmDelete(holder.bindingAdapterPosition)
        }).attachToRecyclerView(list)
        // Loader id 0. If a loader with this id already exists, for example after a configuration
        // change, initLoader reuses it and hands back its last result instead of calling
        // onCreateLoader again.
        LoaderManager.getInstance(this).initLoader(0, null, this)
        return list
    }

    private fun confirmDelete(position: Int) {
        // The row leaves the list before the user answers, so the swiped view does not slide back.
        // Keeping or restoring the item is left to onTaskComplete(false).
        val item = items.removeAt(position)
        adapter.notifyItemRemoved(position)
        val dialog = AlertDialogFragment.newInstance(0, R.string.record_media_delete_message,
            R.string.record_media_delete, android.R.string.cancel)
        dialog._listener = object : AlertDialogFragment.AlertDialogFragmentListener {
            // Each button builds a new SplashAdCallbacks bound to this fragment and the removed
            // item, and passes whether deletion was confirmed.
            override fun onAlertDialogPositiveButton() = SplashAdCallbacks(this@RecordMediaFragment, item).onTaskComplete(true)
            override fun onAlertDialogNegativeButton() = SplashAdCallbacks(this@RecordMediaFragment, item).onTaskComplete(false)
            override fun onAlertDialogNeutralButton(dialog: AlertDialogFragment?) {}
        }
        // Dismissing with back or an outside tap counts as a refusal, the same as the negative
        // button.
        dialog.setCancelListener { SplashAdCallbacks(this, item).onTaskComplete(false) }
        // The dialog is shown in the child fragment manager under the tag "delete".
        dialog.show(childFragmentManager, "delete")
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<RecordMediaItem>> =
        FilesLoader(requireContext(), filePath, _contentAuthority)

    /**
     * Replaces the whole list, because a fresh scan can add, drop or reorder rows anywhere.
     */
    override fun onLoadFinished(loader: Loader<List<RecordMediaItem>>, data: List<RecordMediaItem>) {
        items.clear()
        items.addAll(data)
        adapter.notifyDataSetChanged()
    }

    /**
     * Empties the rows when the loader is reset, so the adapter never shows results from a loader
     * that is gone.
     */
    override fun onLoaderReset(loader: Loader<List<RecordMediaItem>>) {
        items.clear()
        adapter.notifyDataSetChanged()
    }

    class FilesLoader(context: Context, private val path: String?, private val authority: String?) :
        AsyncTaskLoader<List<RecordMediaItem>>(context) {
        /**
         * Every start calls forceLoad with no cached result, so coming back to the fragment
         * rescans the folder.
         */
        override fun onStartLoading() = forceLoad()
        override fun loadInBackground() = File(path ?: "").listFiles().orEmpty().filter { it.isFile }
            .sortedBy { it.name }
            .map { RecordMediaItem(Uri.Builder().scheme("content").authority(authority).appendPath(it.name).build(), it.name) }
    }
}
