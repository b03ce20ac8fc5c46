/*
 * Shows a full-screen image ad whose URL comes from the intent's data URI and closes with a result
 * code for the caller. The close button and the end of the optional countdown both return
 * RESULT_OK. Tapping the image returns RESULT_IMAGE, but only when the clickable extra is set. The
 * countdown runs in lifecycleScope, so it stops when the activity is destroyed.
 */
package com.quavaren.wallaby.ui

import android.app.Activity
import android.os.Bundle
import android.view.View

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import com.quavaren.volley.VolleyProvider
import com.quavaren.wallaby.databinding.ActivitySplashAdBinding
import com.sagacom.lazer1033.R

import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SplashAdActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val binding = ActivitySplashAdBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val windowInsetsController =
            WindowInsetsControllerCompat(window, binding.root)
        windowInsetsController.isAppearanceLightStatusBars = false // White icons

        // A missing intent or extra gives 0, which turns the countdown off and hides the
        // remaining-time text.
        val timeLimitSeconds = intent?.getIntExtra(EXTRA_TIME_LIMIT_SECONDS, 0) ?: 0
        val isImageClickable = intent?.getBooleanExtra(EXTRA_IS_IMAGE_CLICKABLE, false) ?: false
        // The image loads only if there is a data URI and the application provides an image
        // loader; otherwise the view stays empty.
        intent?.data?.let { uri ->
            val imageLoader = (application as? VolleyProvider)?.imageLoader
            if (imageLoader != null) {
                binding.imageSplashAd.setImageUrl(uri.toString(), imageLoader)
            }
        }

        binding.buttonSplashAdClose.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }

        if (isImageClickable) {
            binding.imageSplashAd.setOnClickListener {
                setResult(RESULT_IMAGE)
                finish()
            }
        }

        // With 3 seconds, the loop shows 3, 2 and then 1, and after the third one-second delay
        // secondsLeft reaches 0 and the activity finishes.
        if (timeLimitSeconds > 0) {
            var secondsLeft = timeLimitSeconds
            lifecycleScope.launch {
                while (isActive) {
                    binding.textSplashAdRemaining.text = getString(
                        R.string.splash_ad_remaining_format, secondsLeft
                    )
                    delay(1000)
                    if (isActive) {
                        secondsLeft -= 1
                        if (secondsLeft == 0) {
                            setResult(Activity.RESULT_OK)
                            finish()
                            // Cancelling the coroutine makes isActive false, so the loop ends
                            // instead of updating the text after finish.
                            cancel()
                        }
                    }
                }
            }
        } else {
            binding.textSplashAdRemaining.visibility = View.GONE
        }
    }

    companion object {
        const val EXTRA_TIME_LIMIT_SECONDS = "com.quavaren.wallaby.TIME_LIMIT_SECONDS"
        const val EXTRA_IS_IMAGE_CLICKABLE = "com.quavaren.wallaby.IS_IMAGE_CLICKABLE"
        /**
         * RESULT_FIRST_USER is the first code free for app-defined results, so this code differs
         * from RESULT_OK and RESULT_CANCELED.
         */
        const val RESULT_IMAGE = Activity.RESULT_FIRST_USER + 0
    }
}
