/*
 * Bundles three unrelated callbacks behind one object: a record-media task result, window-insets
 * handling and a splash activity result. The two untyped slots, owner and extra, are cast
 * differently by each entry point. Each method assumes the constructor was given the matching
 * types, and a mismatched pair throws at the cast or at a !!.
 */
package com.quavaren.wallaby

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import com.quavaren.wallaby.ui.SplashAdActivity
import java.io.File

class SplashAdCallbacks : OnApplyWindowInsetsListener,
        RecordMediaFragment.TaskCompleteListener,
        ActivityResultCallback<ActivityResult> {
    /**
     * Cast per entry point to RecordMediaFragment, Fragment or SplashAdManager.
     */
    private var owner: Any? = null
    private var extra: Any? = null

    /**
     * Insets form: extra holds the activity and owner the optional fragment, and a null fragment
     * makes onApplyWindowInsets apply the bottom inset to the view itself.
     */
    constructor(activity: MainCommonActivity, fragment: Fragment?) {
        extra = activity
        owner = fragment
    }

    constructor(owner: Any?, extra: Any?) {
        this.owner = owner
        this.extra = extra
    }

    /**
     * When deleted is false, loader 0 of the fragment is restarted so its data reloads. When it is
     * true, the local file is deleted only if the record's uri authority equals the fragment's
     * _contentAuthority, with the file named by the uri's last path segment inside
     * fragment.filePath; for example, a uri ending in /clip.mp4 deletes filePath/clip.mp4.
     */
    override fun onTaskComplete(deleted: Boolean) {
        val fragment = owner as RecordMediaFragment?

        if (!deleted) {
            LoaderManager.getInstance(fragment!!).restartLoader(0, null, fragment)
        } else {
            val record = extra as RecordMediaFragment.RecordMediaItem?
            if (record!!.uri != null && fragment!!._contentAuthority == record.uri!!.authority) {
                record.uri!!.lastPathSegment?.let {
                    val file = File(fragment.filePath, it)
                    Log.d(
                            "RecordMediaFragment",
                            "deleteItem: " + file.delete() + " " + file.path
                    )
                }
            }
        }
    }

    /**
     * Left and right system-bar insets always become view margins. The bottom inset goes to the
     * view's margin without a fragment and to the bottom nav's padding with one, so bars of left
     * 0, right 48 and bottom 126 give that nav padding (0, 0, 48, 126).
     */
    override fun onApplyWindowInsets(
            view: View,
            insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val activity = extra as MainCommonActivity?
        val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
        )
        val lp = view.layoutParams as ViewGroup.MarginLayoutParams
        lp.leftMargin = bars.left
        lp.rightMargin = bars.right
        val fragment = owner as Fragment?
        val bottomMargin = bars.bottom
        if (fragment == null) {
            lp.bottomMargin = bottomMargin
        } else {
            // lp.rightMargin was just set to bars.right, so the right padding equals the bar
            // inset.
            activity!!.binding.mainBottomNav.setPadding(
                    bars.left,
                    0,
                    lp.rightMargin,
                    bottomMargin
            )
        }
        // Reassigning the params makes the view lay out again with the new margins.
        view.layoutParams = lp
        return insets
    }

    /**
     * Requires owner to be a SplashAdManager and extra a MainCommonActivity. It follows the same
     * steps as the manager's own launcher callback, but notifies extra instead of
     * manager.activity.
     */
    override fun onActivityResult(result: ActivityResult) {
        val splashAdManager = owner as SplashAdManager
        logResult(result)
        if (result.resultCode == SplashAdActivity.RESULT_IMAGE) {
            splashAdManager.webLink?.let {
                splashAdManager.openLink(it)
                splashAdManager.webLink = null
            }
        }
        splashAdManager.active = false
        (extra as MainCommonActivity).onSplashAdComplete()
        splashAdManager.onCompleteRunnables.forEach(Runnable::run)
    }

    private fun logResult(result: ActivityResult) {
        Log.d("SplashAdManager", "splash ad result ${result.resultCode}")
    }
}
