/*
 * Renders a form described by a parcelable FormToEmail as a RecyclerView list. It stores the
 * answers in shared preferences, and on submit it checks minimum lengths and passes a plain-text
 * message to an email chooser. newInstance puts the feature into the arguments, and onAttach reads
 * it back and opens the preferences. onCreateView then styles the title and builds a FormAdapter,
 * which pairs each form item with its saved answer in a FormItemAndValue. The view holders'
 * watchers and listeners write user edits into those pairs, and onSubmitClicked reads only the
 * pairs, never the widgets. feature.modernStyle chooses between two widget sets in every row type.
 */
package com.quavaren.wallaby

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.Space
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.quavaren.wallaby.databinding.FragmentFormToEmailBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailHeadingBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailInputLongBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailInputShortBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailInputYesNoBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailTextBinding
import com.quavaren.wallaby.feature.FormToEmail
import com.jacobsmedia.view.AlertDialogFragment

/**
 * The host context must implement EventTrackerInterface, because onAttach casts it and throws
 * ClassCastException otherwise. The arguments must hold a FormToEmail under the key that
 * newInstance uses.
 */
class FormToEmailFragment : Fragment() {
    /**
     * Uses one preferences file for every form, keyed only by item key. Two forms that share an
     * item key therefore read and overwrite the same saved answer.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var eventTracker: EventTrackerInterface

    /**
     * Assigned in onAttach, which runs before onCreateView and before any view holder reads it.
     * Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var feature: FormToEmail
    /**
     * Created in onCreateView. The submit button that calls onSubmitClicked is a row of this
     * adapter, so the adapter always exists by the time that method reads items.
     */
    private lateinit var formAdapter: FormAdapter

    /**
     * Reads the feature on attach, so the values are ready before any view is built.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        sharedPreferences = context.getSharedPreferences("saved_forms", Context.MODE_PRIVATE)
        eventTracker = context as EventTrackerInterface

        // Uses the typed getParcelable on API 33 and later and the deprecated untyped call on
        // older releases. Either call yields null when the arguments or the key are absent.
        val feature = arguments?.let { args ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable("com.quavaren.wallaby.FEATURE", FormToEmail::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelable("com.quavaren.wallaby.FEATURE") as FormToEmail?
            }
        }
        // With no arguments or no feature, the fragment fails at attach with
        // IllegalArgumentException instead of failing later on the lateinit field.
        if (feature != null) {
            this.feature = feature
        } else {
            throw IllegalArgumentException("missing args")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        return FragmentFormToEmailBinding.inflate(inflater, container, false).apply {
            root.setBackgroundColor(feature.colors.background)

            if (feature.showTitle) {
                textFormToEmailTitle.setBackgroundColor(feature.colors.titleBackground)
                textFormToEmailTitle.setTextColor(feature.colors.titleText)
                textFormToEmailTitle.text = feature.name
                // The horizontal choice is combined with BOTTOM, giving START|BOTTOM or
                // CENTER_HORIZONTAL|BOTTOM.
                textFormToEmailTitle.gravity = (if (feature.isTitleAlignStart()) {
                    Gravity.START
                } else {
                    Gravity.CENTER_HORIZONTAL
                }) or Gravity.BOTTOM
            } else {
                // GONE, rather than INVISIBLE, so a hidden title takes no space.
                textFormToEmailTitle.visibility = View.GONE
            }

            // A new adapter is built on every view creation and reads the answers from preferences
            // again. Edits that were never submitted are not carried across a view recreation.
            formAdapter = FormAdapter(feature.items).also { adapter ->
                listFormToEmail.setHasFixedSize(true)
                // The layout manager needs a context, which is available here because onCreateView
                // runs after onAttach.
                listFormToEmail.layoutManager = LinearLayoutManager(requireContext())
                listFormToEmail.adapter = adapter
            }
        }.root
    }

    /**
     * Works in two passes. The first checks lengths and can end the method early. The second
     * builds the message, saves every input answer and launches the chooser. Because of this
     * order, a failed check neither saves anything nor opens email.
     */
    private fun onSubmitClicked() {
        // Text inputs must meet their minimum length before the email is built.
        formAdapter.items.forEach { item ->
            if ("input" == item.item.type) {
                val inputType = item.item.inputType
                // Only long and short text inputs are checked. Yes/no answers and other input
                // types have no length rule.
                if ("long" == inputType || "short" == inputType) {
                    val minLength = item.item.minLength
                    if (minLength > 0) {
                        // A null answer counts as length 0. Example: with minLength 3, a null
                        // value fails (0 < 3), "ab" fails (2 < 3) and "abc" passes.
                        val length = item.value?.length ?: 0
                        if (length < minLength) {
                            AlertDialogFragment.newInstance(
                                R.string.feature_form_to_email_missing_title,
                                R.string.feature_form_to_email_missing_message,
                                false
                            ).show(childFragmentManager, "ALERT")
                            // forEach is inline, so this return leaves onSubmitClicked itself.
                            // Only the first short field raises the dialog, and no preference edit
                            // has been started yet.
                            return
                        }
                    }
                }
            }
        }

        val emailText = StringBuilder()
        // Collects all preference changes and commits them together with one apply after the loop.
        val editor = sharedPreferences.edit()

        formAdapter.items.forEach { item ->
            when (item.item.type) {
                "input" -> {
                    // Each input adds one "key: value" line. Example: key "Name" with value "Ann"
                    // gives "Name: Ann\n", and a null value gives "Name: \n".
                    val key = item.item.key
                    emailText.append(key)
                    emailText.append(": ")
                    emailText.append(item.value ?: "")
                    emailText.append('\n')

                    // Null and empty answers remove the key rather than storing "", so the field
                    // opens blank next time.
                    item.value?.let { value ->
                        if (value.isEmpty()) editor.remove(key) else editor.putString(key, value)
                    } ?: editor.remove(key)
                }
                else -> {
                    // Non-input rows go into the message only when includedInMessage is set. An
                    // included spacer adds just a blank line.
                    if (item.item.includedInMessage) {
                        if ("spacer" != item.item.type) {
                            emailText.append(item.item.displayText)
                        }
                        emailText.append('\n')
                    }
                }
            }
        }

        // apply writes to disk asynchronously, and the in-memory preferences already hold the new
        // values when the chooser starts.
        editor.apply()

        // Any input item always adds at least ": \n", so the text can only be empty when no item
        // contributed anything.
        if (emailText.isNotEmpty()) {
            val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                // ACTION_SENDTO with a bare mailto: URI limits the handlers to email clients.
                // Recipients, subject and body travel as extras.
                data = Uri.parse("mailto:")
                // Each comma-separated piece of emailAddresses becomes one recipient entry, taken
                // exactly as written.
                putExtra(Intent.EXTRA_EMAIL, feature.emailAddresses.split(",").toTypedArray())
                putExtra(Intent.EXTRA_SUBJECT, feature.emailSubject)
                putExtra(Intent.EXTRA_TEXT, emailText.toString())
            }

            startActivity(
                Intent.createChooser(
                    emailIntent,
                    getString(R.string.feature_send_email_choose)
                )
            )
        }
    }

    /**
     * The one store of each row's answer, outliving the view that shows it. Listeners write value,
     * and submit reads it. Input rows start with their saved preference, and other rows start with
     * null.
     */
    private data class FormItemAndValue(val item: FormToEmail.FormItem, var value: String?)

    /**
     * Builds the minimum-length indicator for one input. Its constructor registers it as the
     * input's focus listener, which replaces any listener from an earlier bind of the same view.
     * The indicator is visible only when minLength > 0, and INVISIBLE keeps the row height stable.
     */
    private class LengthFocusListener(
        private val input: TextView, private val indicator: TextView,
        private val minLength: Int, private val normalColor: Int, private val highlightColor: Int
    ) : View.OnFocusChangeListener {
        init {
            input.onFocusChangeListener = this
            indicator.visibility = if (minLength > 0) View.VISIBLE else View.INVISIBLE
        }

        /**
         * Recolors only when focus leaves the field. Example: minLength 5 and text "abc" give the
         * highlight color, and "abcde" gives the normal color. Gaining focus leaves the current
         * color in place.
         */
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (!hasFocus) {
                if (minLength > 0) {
                    indicator.setTextColor(
                        if (input.length() < minLength) highlightColor else normalColor
                    )
                }
            }
        }
    }

    /**
     * Copies the whole text into the pair after every edit. Clearing the field stores "" rather
     * than null, and submit treats both the same.
     */
    private class FormTextWatcher(val itemAndValue: FormItemAndValue) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            itemAndValue.value = s?.toString()
        }
    }

    /**
     * Stores the visible label of the chosen radio button as the answer, so saved and emailed
     * values are those label strings.
     */
    private class FormYesNoListener(
        val itemAndValue: FormItemAndValue,
        private val yesValue: String,
        private val noValue: String
    ) : RadioGroup.OnCheckedChangeListener {
        /**
         * Any other id, including the -1 that clearCheck sends, sets the answer to null.
         */
        override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
            if (checkedId == R.id.radio_form_to_email_item_yes) {
                itemAndValue.value = yesValue
            } else if (checkedId == R.id.radio_form_to_email_item_no) {
                itemAndValue.value = noValue
            } else {
                itemAndValue.value = null
            }
        }
    }

    /**
     * A sealed base, so onBindViewHolder can cast every holder from onCreateViewHolder and call
     * bind on it.
     */
    private sealed class FormItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(itemAndValue: FormItemAndValue)
    }

    /**
     * Styling from the feature is applied once per holder in init. Only the alignment and text
     * change per bound item.
     */
    private inner class HeadingViewHolder(
        private val binding: ItemFormToEmailHeadingBinding
    ) : FormItemViewHolder(binding.root) {
        init {
            binding.textFormToEmailHeading.apply {
                if (feature.modernStyle) {
                    isAllCaps = true
                    setTypeface(null, Typeface.NORMAL)
                } else {
                    isAllCaps = false
                    setTypeface(null, Typeface.BOLD)
                }
                setTextColor(feature.colors.foreground)
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            binding.textFormToEmailHeading.apply {
                // "right" maps to END, which mirrors in right-to-left layouts. Null or unknown
                // alignment falls back to START.
                gravity = when (itemAndValue.item.alignment) {
                    "center" -> Gravity.CENTER
                    "right" -> Gravity.END
                    else -> Gravity.START
                }
                text = itemAndValue.item.displayText
            }
        }
    }

    /**
     * The layout holds both a classic field and a modern input layout, and init shows exactly one
     * of them. The watcher is kept so a rebind can detach it from the previous item's pair.
     */
    private inner class InputLongViewHolder(
        private val binding: ItemFormToEmailInputLongBinding
    ) : FormItemViewHolder(binding.root) {
        private var textWatcher: FormTextWatcher? = null
        init {
            binding.textFormToEmailRequired.setTextColor(feature.colors.foreground)
            binding.apply {
                if (feature.modernStyle) {
                    inputFormToEmailLong.visibility = View.GONE
                    inputLayoutFormToEmailLong.visibility = View.VISIBLE

                    inputFormToEmailLongModern.setTextColor(feature.colors.foreground)
                    // ColorStateList takes the first state that matches, and the empty set matches
                    // everything. Focused therefore has to come first: the focused stroke uses
                    // full foreground, and other states use alpha 204 of 255.
                    val textColors = intArrayOf(feature.colors.foreground,
                        ColorUtils.setAlphaComponent(feature.colors.foreground, 204))
                    val states = arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf())
                    inputLayoutFormToEmailLong.setBoxStrokeColorStateList(
                        ColorStateList(states, textColors)
                    )
                    // The hint uses the foreground at alpha 153 of 255 in every state.
                    inputLayoutFormToEmailLong.defaultHintTextColor =
                        ColorStateList.valueOf(ColorUtils.setAlphaComponent(
                            feature.colors.foreground, 153
                        ))
                } else {
                    inputFormToEmailLong.visibility = View.VISIBLE
                    inputLayoutFormToEmailLong.visibility = View.GONE
                }
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            val item = itemAndValue.item
            if (feature.modernStyle) {
                binding.inputLayoutFormToEmailLong.apply {
                    setHint(item.displayText)
                    // Created only for its side effect: the constructor attaches it to the input
                    // and sets the indicator.
                    LengthFocusListener(
                        binding.inputFormToEmailLongModern,
                        binding.textFormToEmailRequired, item.minLength,
                        feature.colors.foreground, feature.colors.highlight
                    )
                }
            } else {
                binding.inputFormToEmailLong.apply {
                    hint = item.displayText
                    LengthFocusListener(
                        binding.inputFormToEmailLong,
                        binding.textFormToEmailRequired, item.minLength,
                        feature.colors.foreground, feature.colors.highlight
                    )
                }
            }
            val input: TextView = if (feature.modernStyle)
                binding.inputFormToEmailLongModern else binding.inputFormToEmailLong
            // The order matters. The old watcher must come off before the text is set, or the new
            // text would be written into the previous item's pair. The new watcher is added after
            // the text, so only user edits reach the pair.
            textWatcher?.let { input.removeTextChangedListener(it) }
            // A null answer clears the field, so a recycled row never shows the previous item's
            // text.
            input.text = itemAndValue.value?.let { SpannableStringBuilder(it) }
            textWatcher = FormTextWatcher(itemAndValue).also { input.addTextChangedListener(it) }
        }
    }

    /**
     * Mirrors InputLongViewHolder for single-line inputs, including the watcher swap on rebind.
     */
    private inner class InputShortViewHolder(
        private val binding: ItemFormToEmailInputShortBinding
    ) : FormItemViewHolder(binding.root) {
        private var textWatcher: FormTextWatcher? = null
        init {
            binding.textFormToEmailRequired.setTextColor(feature.colors.foreground)
            binding.apply {
                if (feature.modernStyle) {
                    inputFormToEmailShort.visibility = View.GONE
                    inputLayoutFormToEmailShort.visibility = View.VISIBLE

                    inputFormToEmailShortModern.setTextColor(feature.colors.foreground)
                    val textColors = intArrayOf(
                        feature.colors.foreground,
                        ColorUtils.setAlphaComponent(
                            feature.colors.foreground,
                            204
                        )
                    )
                    val states = arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf())
                    inputLayoutFormToEmailShort.setBoxStrokeColorStateList(
                        ColorStateList(states, textColors)
                    )
                    inputLayoutFormToEmailShort.defaultHintTextColor =
                        ColorStateList.valueOf(
                            ColorUtils.setAlphaComponent(
                                feature.colors.foreground, 153
                            )
                        )
                } else {
                    inputFormToEmailShort.visibility = View.VISIBLE
                    inputLayoutFormToEmailShort.visibility = View.GONE
                }
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            val item = itemAndValue.item
            binding.textFormToEmailRequired.apply {
                visibility = if (item.minLength > 0) View.VISIBLE else View.INVISIBLE
            }
            if (feature.modernStyle) {
                binding.inputLayoutFormToEmailShort.apply {
                    hint = item.displayText
                    LengthFocusListener(
                        binding.inputFormToEmailShortModern,
                        binding.textFormToEmailRequired, item.minLength,
                        feature.colors.foreground, feature.colors.highlight
                    )
                }
            } else {
                binding.inputFormToEmailShort.apply {
                    hint = item.displayText
                    LengthFocusListener(
                        binding.inputFormToEmailShort,
                        binding.textFormToEmailRequired, item.minLength,
                        feature.colors.foreground, feature.colors.highlight
                    )
                }
            }
            val input: TextView = if (feature.modernStyle)
                binding.inputFormToEmailShortModern else binding.inputFormToEmailShort
            textWatcher?.let { input.removeTextChangedListener(it) }
            input.text = itemAndValue.value?.let { SpannableStringBuilder(it) }
            textWatcher = FormTextWatcher(itemAndValue).also { input.addTextChangedListener(it) }
        }
    }

    /**
     * Tints both radio buttons and their labels with the foreground once per holder.
     */
    private inner class InputYesNoViewHolder(
        private val binding: ItemFormToEmailInputYesNoBinding
    ) : FormItemViewHolder(binding.root) {
        init {
            val colorState = ColorStateList.valueOf(feature.colors.foreground)
            binding.radioFormToEmailItemYes.apply {
                setTextColor(feature.colors.foreground)
                buttonTintList = colorState
            }
            binding.radioFormToEmailItemNo.apply {
                setTextColor(feature.colors.foreground)
                buttonTintList = colorState
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            // The answer is compared with the No label's text. A saved value equal to it checks
            // No, and any other value, including null, checks Yes. An unanswered question
            // therefore becomes "Yes" when bound.
            val noValue = binding.radioFormToEmailItemNo.text.toString()
            binding.radioGroupFormToEmailItem.apply {
                // The listener is installed before check(), so the initial selection passes
                // through this item's listener and becomes its answer.
                setOnCheckedChangeListener(
                    FormYesNoListener(itemAndValue, binding.radioFormToEmailItemYes.text.toString(),
                        noValue)
                )
                // A recycled row may already show the selection; clearing it first makes check()
                // reach this item's listener.
                clearCheck()
                check(if (noValue == itemAndValue.value) {
                    R.id.radio_form_to_email_item_no
                } else {
                    R.id.radio_form_to_email_item_yes
                })
            }
        }
    }

    /**
     * Shows read-only text with per-item alignment, using the same mapping as headings.
     */
    private inner class TextViewHolder(
        private val binding: ItemFormToEmailTextBinding
    ) : FormItemViewHolder(binding.root) {
        init {
            binding.textFormToEmailItem.setTextColor(feature.colors.foreground)
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            binding.textFormToEmailItem.apply {
                gravity = when(itemAndValue.item.alignment) {
                    "center" -> Gravity.CENTER
                    "right" -> Gravity.END
                    else -> Gravity.START
                }
                text = itemAndValue.item.displayText
            }
        }
    }

    /**
     * Has nothing to bind per item. The look of the spacer is set when onCreateViewHolder inflates
     * it.
     */
    private inner class SpaceViewHolder(view: View) : FormItemViewHolder(view) {
        override fun bind(itemAndValue: FormItemAndValue) {
        }
    }

    private inner class SubmitClassicViewHolder(view: View) : FormItemViewHolder(view) {
        override fun bind(itemAndValue: FormItemAndValue) {
            // Nothing to do.
        }
    }

    private inner class SubmitModernViewHolder(view: View) : FormItemViewHolder(view) {
        override fun bind(itemAndValue: FormItemAndValue) {
            // Nothing to do.
        }
    }

    /**
     * Positions 0 to items.size - 1 show form items, and position items.size shows the submit
     * button.
     */
    private inner class FormAdapter(formItems: List<FormToEmail.FormItem>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Built once per adapter. Only input rows look up a saved value, and the lookup uses the
         * item's key.
         */
        val items = formItems.mapTo(ArrayList(formItems.size)) { item ->
            FormItemAndValue(
                item,
                if ("input" == item.type) sharedPreferences.getString(item.key, null) else null
            )
        }

        /**
         * View types are layout resource ids, so onCreateViewHolder can pass viewType straight to
         * inflate. Inputs that are neither long nor short become yes/no rows, and unknown item
         * types render as spacers.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == items.size) {
                if (feature.modernStyle) R.layout.item_form_to_email_submit_modern
                else R.layout.item_form_to_email_submit_classic
            } else {
                when (items[position].item.type) {
                    "input" -> when (items[position].item.inputType) {
                        "long" -> R.layout.item_form_to_email_input_long
                        "short" -> R.layout.item_form_to_email_input_short
                        else -> R.layout.item_form_to_email_input_yes_no
                    }
                    "spacer" -> R.layout.item_form_to_email_space
                    "heading" -> R.layout.item_form_to_email_heading
                    "text" -> R.layout.item_form_to_email_text
                    else -> R.layout.item_form_to_email_space
                }
            }
        }

        // One extra row at the end for the submit button.
        override fun getItemCount(): Int {
            return items.size + 1
        }

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): RecyclerView.ViewHolder {
            // Each branch inflates without attaching, because RecyclerView adds the view itself.
            return when (viewType) {
                R.layout.item_form_to_email_text -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        viewType, parent, false
                    )
                    ItemFormToEmailTextBinding.bind(view).let { binding ->
                        TextViewHolder(binding)
                    }
                }
                R.layout.item_form_to_email_heading -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        viewType, parent, false
                    )
                    ItemFormToEmailHeadingBinding.bind(view).let { binding ->
                        HeadingViewHolder(binding)
                    }
                }
                R.layout.item_form_to_email_input_long -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        viewType, parent, false
                    )
                    ItemFormToEmailInputLongBinding.bind(view).let { binding ->
                        InputLongViewHolder(binding)
                    }
                }
                R.layout.item_form_to_email_input_short -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        viewType, parent, false
                    )
                    ItemFormToEmailInputShortBinding.bind(view).let { binding ->
                        InputShortViewHolder(binding)
                    }
                }
                R.layout.item_form_to_email_input_yes_no -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        viewType, parent, false
                    )
                    ItemFormToEmailInputYesNoBinding.bind(view).let { binding ->
                        InputYesNoViewHolder(binding)
                    }
                }
                R.layout.item_form_to_email_submit_classic -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        viewType, parent, false
                    )
                    // The classic button is styled and wired once at creation, so bind has nothing
                    // left to do for it.
                    view.findViewById<MaterialButton>(R.id.button_form_to_email_item_classic).apply {
                        setTextColor(feature.colors.buttonText)
                        backgroundTintList = feature.colors.buttonBackground
                        text = feature.submitTitle
                        setOnClickListener { onSubmitClicked() }
                    }
                    SubmitClassicViewHolder(view)
                }
                // The modern submit layout's root view is the button. The cast to TextView
                // requires that root to be a TextView.
                R.layout.item_form_to_email_submit_modern -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        viewType, parent, false
                    ) as TextView
                    view.let { button ->
                        SubmitModernViewHolder(button).apply {
                            button.setTextColor(feature.colors.buttonText)
                            button.background = feature.colors.getButtonBackgroundDrawable()
                            button.text = feature.submitTitle
                            button.setOnClickListener { onSubmitClicked() }
                        }
                    }
                }
                else -> {
                    // Handles the space layout and any other view type. The layout holds a classic
                    // Space and a modern view, and modernStyle shows one of them, with the modern
                    // one filled with the foreground color.
                    val view = LayoutInflater.from(parent.context).inflate(
                        R.layout.item_form_to_email_space, parent, false
                    )
                    view.findViewById<Space>(R.id.space_form_to_email_classic).apply {
                        if (feature.modernStyle) {
                            visibility = View.GONE
                            view.findViewById<View>(R.id.space_form_to_email_modern).apply {
                                visibility = View.VISIBLE
                                setBackgroundColor(feature.colors.foreground)
                            }
                        } else {
                            visibility = View.VISIBLE
                            view.findViewById<View>(R.id.space_form_to_email_modern).visibility =
                                View.GONE
                        }
                    }
                    SpaceViewHolder(view)
                }
            }
        }

        /**
         * Every holder from onCreateViewHolder extends FormItemViewHolder, so the cast holds. The
         * submit row at position items.size has no item and is skipped.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as FormItemViewHolder
            if (position < items.size) {
                viewHolder.bind(items[position])
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(feature: FormToEmail): FormToEmailFragment {
            return FormToEmailFragment().apply {
                arguments = Bundle(1).apply {
                    putParcelable("com.quavaren.wallaby.FEATURE", feature)
                }
            }
        }
    }
}
