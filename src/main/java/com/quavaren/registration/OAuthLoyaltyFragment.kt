/*
 * Shows a loyalty sign-in screen driven by an OAuthClient that the host context supplies on
 * attach, with colours and texts taken from that client's feature. The screen's buttons call the
 * client to log in or out, or open an optional legal link. While the view is at least started, two
 * private collectors turn the client's login-state and loading flows into changes to button, text
 * and loading-container visibility. The binding field is shared state: set in onCreateView,
 * cleared in onDestroyView and read null-safely by the collectors. onAttach must run first, since
 * every later step reads the lateinit client and feature.
 */
package com.quavaren.registration

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.quavaren.wallaby.EventTrackerInterface
import com.quavaren.wallaby.databinding.FragmentOauthLoyaltyBinding
import com.quavaren.wallaby.feature.FeatureSupportInterface
import com.quavaren.wallaby.feature.Registration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class OAuthLoyaltyFragment : Fragment() {

    lateinit var feature: Registration
    lateinit var client: OAuthClient
    lateinit var eventTracker: EventTrackerInterface

    var binding: FragmentOauthLoyaltyBinding? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement the tracker interface, or attaching fails with a
        // RuntimeException.
        eventTracker = context as? EventTrackerInterface ?: throw RuntimeException("context is not event tracker")
        // Fails unless the host provides a registration client that is an OAuthClient; feature is
        // then read from that same client.
        client = (context as? FeatureSupportInterface)
            ?.registrationClient
            ?.let { it as? OAuthClient }
            ?: throw RuntimeException("missing or wrong registration client")
        feature = client.feature
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentOauthLoyaltyBinding.inflate(inflater, container, false)
        this.binding = binding
        with (binding) {
            with(feature._colors) {
                root.setBackgroundColor(_background)
                // _foreground is asserted non-null, so a null foreground colour throws a
                // NullPointerException while the view is created.
                textOauthLoyaltyTitle.setTextColor(_foreground!!)
                textOauthLoyaltyDescription.setTextColor(_foreground)

                buttonOauthLoyaltyLogin.setTextColor(_buttonText)
                buttonOauthLoyaltyLogin.background = buttonBackgroundDrawable
                buttonOauthLoyaltyLogin.setOnClickListener {
                    client.startLogIn()
                }

                buttonOauthLoyaltyLogout.setTextColor(_buttonText)
                buttonOauthLoyaltyLogout.background = buttonBackgroundDrawable
                buttonOauthLoyaltyLogout.setOnClickListener { client.startLogOut() }
            }

            // The legal button shows only when both link and text are non-empty; a null or empty
            // value in either hides it.
            if (feature._legalButtonLink.isNullOrEmpty() || feature._legalButtonText.isNullOrEmpty()) {
                buttonOauthLoyaltyLegal.isVisible = false
            } else {
                with(feature._colors) {
                    buttonOauthLoyaltyLegal.text = feature._legalButtonText
                    buttonOauthLoyaltyLegal.setTextColor(_buttonText)
                    buttonOauthLoyaltyLegal.background = buttonBackgroundDrawable
                    buttonOauthLoyaltyLegal.setOnClickListener {
                        // The link is read again at click time, so if it is null then, the click
                        // does nothing.
                        feature._legalButtonLink?.let { url ->
                            client.provider.showWebsite(_foreground, _background, url)
                        }
                    }
                }
            }
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With the binding cleared, collectors that still emit skip their view updates.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection starts each time the view reaches STARTED and is cancelled below it, so
            // checkNetwork also runs again on every restart.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                client.apply {
                    // Each flow gets its own child coroutine, because collect suspends; two
                    // sequential collects would never reach the second.
                    launch {
                        isUserLoggedIn.collect(LoginStateCollector(this@OAuthLoyaltyFragment, this))
                    }
                    launch {
                        isLoading.collect(LoadingCollector(this@OAuthLoyaltyFragment))
                    }

                    checkNetwork()
                }
            }
        }
    }

    private class LoadingCollector(
        private val fragment: OAuthLoyaltyFragment
    ): FlowCollector<Boolean> {

        override suspend fun emit(value: Boolean) {
            // True shows the loading container and false hides it.
            fragment.binding?.containerOauthLoyaltyLoading?.isVisible = value
        }
    }

    private class LoginStateCollector(
        private val fragment: OAuthLoyaltyFragment,
        private val scope: CoroutineScope
    ): FlowCollector<Boolean> {

        /**
         * True hides login, shows logout and shows the client's loggedInMessage, hiding the
         * description if that is null. False does the reverse and uses the feature's _reasonText
         * instead. For example, false with a null _reasonText leaves the login button as the only
         * one of these three views visible.
         */
        override suspend fun emit(value: Boolean) {
            fragment.binding?.apply {
                val textView = textOauthLoyaltyDescription
                with(buttonOauthLoyaltyLogin) {
                    if (value) {
                        isVisible = false
                        buttonOauthLoyaltyLogout.isVisible = true
                        fragment.client.loggedInMessage.also {
                            if (it != null) {
                                textView.text = it
                                textView.isVisible = true
                            } else {
                                textView.isVisible = false
                            }
                        }
                    } else {
                        buttonOauthLoyaltyLogout.isVisible = false
                        isVisible = true
                        fragment.feature._reasonText.also {
                            if (it != null) {
                                textView.text = it
                                textView.isVisible = true
                            } else {
                                textView.isVisible = false
                            }
                        }
                    }
                }
            }
        }
    }
}
