/*
 * Builds a tab bar of up to five buttons beside a content area, configured from a TabContainer and
 * a list of Features read from the fragment arguments. onAttach takes the image loader, feature
 * support and event tracker from the host context. onCreateView positions and styles the bar, maps
 * the sorted features onto buttons and wires clicks that swap the child fragment. It also records
 * the initial child, which onViewCreated then adds unless a child is already present. Only one
 * button is marked selected at a time.
 */
package com.quavaren.wallaby

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.android.volley.toolbox.ImageLoader
import com.quavaren.volley.VolleyProvider
import com.quavaren.wallaby.databinding.FragmentTabContainerBinding
import com.quavaren.wallaby.databinding.ItemTabButtonBinding
import com.quavaren.wallaby.ext.applyConstraintLayoutParams
import com.quavaren.wallaby.feature.Feature
import com.quavaren.wallaby.feature.FeatureSupportInterface
import com.quavaren.wallaby.feature.FeatureWithNav
import com.quavaren.wallaby.feature.TabContainer
import com.sagacom.lazer1033.R

class TabContainerFragment : Fragment(), FeatureWithNav {

    private lateinit var imageLoader: ImageLoader
    private lateinit var featureSupport: FeatureSupportInterface
    private lateinit var eventTracker: EventTrackerInterface

    /**
     * Set in onCreateView and read in onViewCreated; stays null when initialChildIndex is past the
     * end of the feature list.
     */
    private var initialChild : Feature? = null
    /**
     * Exactly five slots, so features past the fifth button slot get no button.
     */
    private lateinit var buttons : List<ItemTabButtonBinding>

    /**
     * Each cast throws ClassCastException unless the host implements VolleyProvider,
     * FeatureSupportInterface and EventTrackerInterface.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val volley = context as VolleyProvider
        imageLoader = volley.imageLoader
        featureSupport = context as FeatureSupportInterface
        eventTracker = context as EventTrackerInterface
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val args = arguments ?: throw IllegalArgumentException("missing args")
        // API 33 and up use the typed getParcelable overload; older versions fall back to the
        // untyped one.
        val tabContainer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable("com.quavaren.wallaby.FEATURE", TabContainer::class.java)
        } else {
            args.getParcelable("com.quavaren.wallaby.FEATURE")
        } ?: throw IllegalArgumentException("missing args")

        // Buttons and initialChildIndex both refer to positions in this sorted list, not in the
        // argument order.
        val features = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelableArrayList("com.quavaren.wallaby.CONTENTS", Feature::class.java)
        } else {
            args.getParcelableArrayList("com.quavaren.wallaby.CONTENTS")
        } ?: throw IllegalArgumentException("missing args")).sorted()

        val binding = FragmentTabContainerBinding.inflate(inflater, container, false).also {
            buttons = listOf(
                it.tabContainerButton1,
                it.tabContainerButton2,
                it.tabContainerButton3,
                it.tabContainerButton4,
                it.tabContainerButton5,
            )
        }

        // Converts the configured dp height to pixels, for example 56 dp at density 2.0 gives 112
        // px; 0 means keep the layout's own height.
        var navHeight : Int = (tabContainer.navHeight * resources.displayMetrics.density).toInt()

        val navAtTop = tabContainer.navAtTop
        if (navAtTop) {
            // Move the nav bar from the bottom edge to the top edge, keeping its height
            binding.tabContainerGuidelineBottom.applyConstraintLayoutParams { lp ->
                if (navHeight == 0) {
                    // With no configured height, the bottom guideline's offset from the layout
                    // becomes the height of the top bar.
                    navHeight = lp.guideEnd
                }
                // The bottom guideline moves to the bottom edge, leaving no space reserved below
                // the content.
                lp.guideEnd = 0
            }
            binding.tabContainerGuidelineTop.applyConstraintLayoutParams { lp ->
                lp.guideBegin = navHeight
            }

            for (button in buttons) {
                // Re-pins each button between the parent top and the top guideline.
                button.root.applyConstraintLayoutParams(SWITCH_NAV_TO_TOP)
            }

            binding.tabContainerNavBackground.applyConstraintLayoutParams(SWITCH_NAV_TO_TOP)
        } else if (navHeight > 0) {
            binding.tabContainerGuidelineBottom.applyConstraintLayoutParams { lp ->
                lp.guideEnd = navHeight
            }
        }

        binding.tabContainerNavBackground.setBackgroundColor(tabContainer.navBackgroundColor)

        // Maps the style code to a button background; for style 4 the arrow drawable depends on
        // which edge the bar is on, and unknown codes use background_tab_none.
        val bgRes = when(tabContainer.navStyle) {
            2 ->
                R.drawable.background_tab_solid
            3 ->
                R.drawable.background_tab_outline
            4 ->
                if (navAtTop) R.drawable.background_tab_arrow_down
                else R.drawable.background_tab_arrow_up
            else -> R.drawable.background_tab_none
        }

        // The selection color reaches every button through its background tint.
        val bgTint = ColorStateList.valueOf(tabContainer.navSelectionColor)
        for (button in buttons) {
            button.root.setBackgroundResource(bgRes)
            button.root.backgroundTintList = bgTint
        }

        if (tabContainer.imageShown) {
            val scale = if (tabContainer.imageScaleFill) {
                ImageView.ScaleType.CENTER_CROP
            } else {
                ImageView.ScaleType.FIT_CENTER
            }
            for (button in buttons) {
                button.imageItemTabButton.scaleType = scale
            }
        } else {
            for (button in buttons) {
                button.imageItemTabButton.visibility = View.GONE
            }
        }

        if (tabContainer.textShown) {
            val colors = tabContainer._colors._buttonText
            for (button in buttons) {
                button.textItemTabButton.setTextColor(colors)
            }
        } else {
            for (button in buttons) {
                button.textItemTabButton.visibility = View.GONE
            }
        }

        // For example, with 3 features an index of 3 leaves initialChild null, so no content is
        // added at start.
        val initialChildIdx = tabContainer.initialChildIndex

        if (features.size > initialChildIdx) {
            initialChild = features[initialChildIdx]
        }

        val imageShown = tabContainer.imageShown
        val textShown = tabContainer.textShown

        for (i in buttons.indices.reversed()) {
            // When the first child is hidden, buttons map to features shifted by one
            val featureIdx = i + if (tabContainer.firstChildHidden) 1 else 0

            // Buttons with no matching feature are removed from the bar.
            if (features.size > featureIdx) {
                val feature = features[featureIdx]

                if (imageShown) {
                    buttons[i].imageItemTabButton.setImageUrl(
                        feature._image,
                        imageLoader
                    )
                    buttons[i].imageItemTabButton.contentDescription = feature._name
                }

                if (textShown) {
                    buttons[i].textItemTabButton.text = feature._name
                }

                buttons[i].root.setOnClickListener {
                    // Clicking the already selected tab does nothing.
                    if (!it.isSelected) {
                        // Clears every other button so only the clicked one is selected.
                        buttons.forEachIndexed { idx, binding ->
                            binding.root.isSelected = idx == i
                        }
                        // The fragment transaction only runs while this fragment is resumed.
                        if (isResumed) {
                            requireContext()
                            val fragment =
                                feature.fragmentForContainer(featureSupport, false)
                            // A null fragment leaves the current content in place.
                            if (fragment != null) {
                                childFragmentManager.beginTransaction().apply {
                                    replace(R.id.tabContainerContent, fragment)
                                    if (fragment is FeatureWithNav) {
                                        // Making the child the primary navigation fragment lets
                                        // back navigation reach its own child fragment manager.
                                        setPrimaryNavigationFragment(fragment)
                                    }
                                }.commit()
                            }
                        }
                    }
                }

                // Only marks the button; the matching fragment is added in onViewCreated.
                if (initialChildIdx == featureIdx) {
                    buttons[i].root.isSelected = true
                }
            } else {
                buttons[i].root.visibility = View.GONE
            }
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // After recreation the fragment manager restores the previous child, so adding the initial
        // child again would duplicate it.
        if (childFragmentManager.findFragmentById(R.id.tabContainerContent) == null) {
            initialChild?.let { child ->
                requireContext()
                child.fragmentForContainer(featureSupport, false)?.let {
                    childFragmentManager.beginTransaction().apply {
                        add(R.id.tabContainerContent, it)
                        if (it is FeatureWithNav) setPrimaryNavigationFragment(it)
                    }.commit()
                }
            }
        }
    }

    companion object {

        /**
         * Applied as a receiver block to each button's and the nav background's ConstraintLayout
         * params when the bar moves to the top.
         */
        private val SWITCH_NAV_TO_TOP: ConstraintLayout.LayoutParams.() -> Unit = {
            topToBottom = ConstraintLayout.LayoutParams.UNSET
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToTop = R.id.tabContainerGuidelineTop
        }
    }
}
