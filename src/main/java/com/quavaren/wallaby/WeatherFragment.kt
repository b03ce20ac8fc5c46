/*
 * The update cycle runs on the main-thread handler. update removes any queued run, needs fine or
 * coarse location, and reschedules itself 15 minutes ahead. It then takes the newest last-known
 * fix across the enabled providers and sends a Volley GET whose reply fills the TextView. onStart
 * starts the cycle when weather is enabled, and onStop cancels both the queued run and the request
 * in flight. The view stays GONE until a reply succeeds, and any error hides it again.
 */
package com.quavaren.wallaby

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.quavaren.volley.VolleyProvider
import com.sagacom.lazer1033.R
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The drawer's weather box: the current conditions at the device's location from the weather
 * source (R.string.weather_server), in the menu's text colour and the chosen unit, refreshed
 * every 15 minutes.
 */
class WeatherFragment : Fragment() {

    /**
     * Everything is posted to the main looper, so update and its callbacks touch the view on the
     * UI thread.
     */
    val _handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks can find and drop every queued copy.
     */
    val _updateRunnable = Runnable { update() }
    /**
     * The request in flight, kept so the next update or onStop can cancel it.
     */
    var _request: Request<*>? = null
    lateinit var _sharedPreferences: SharedPreferences
    var _lastLocationUpdate = 0L
    private var textView: TextView? = null
    /**
     * Either location permission is enough, so one granted entry restarts update. A full denial
     * leaves the view hidden.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.containsValue(true)) _handler.post(_updateRunnable)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Read at attach time, so the preferences are ready before onStart needs them.
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        return TextView(inflater.context).also {
            it.setPadding(padding, padding / 2, padding, padding / 2)
            it.setTextColor(requireArguments().getInt("com.quavaren.wallaby.TEXT_COLOR"))
            if (requireArguments().getBoolean("com.quavaren.wallaby.FULL_MENU")) it.gravity = Gravity.CENTER
            // Hidden until a weather reply arrives, or for good when weather is turned off.
            it.visibility = View.GONE
            textView = it
        }
    }

    override fun onStart() {
        super.onStart()
        // Weather counts as on when the setting was never written.
        if (_sharedPreferences.getBoolean("com.quavaren.wallaby.WEATHER_ENABLED", true)) _handler.post(_updateRunnable) else showWeather(false)
    }

    override fun onStop() {
        // Stops the cycle while the fragment is not started. onStart begins it again.
        _handler.removeCallbacks(_updateRunnable)
        _request?.cancel()
        super.onStop()
    }

    override fun onDestroyView() {
        // Dropping the view lets a late reply write through textView?. into nothing instead of
        // into a dead view.
        textView = null
        super.onDestroyView()
    }

    fun showWeather(show: Boolean) {
        textView?.visibility = if (show) View.VISIBLE else View.GONE
    }

    @SuppressLint("MissingPermission")
    private fun update() {
        // Removing queued runs first means onStart and a permission grant arriving together cannot
        // start two cycles.
        _handler.removeCallbacks(_updateRunnable)
        // A detached fragment stops here and does not reschedule.
        val context = context ?: return
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (permissions.none { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            // Android takes one request at a time: the host asks again once its own prompts are answered
            if ((activity as? MainCommonActivity)?._promptsPending != true) permissionLauncher.launch(permissions)
            // Nothing is rescheduled on this path. The cycle resumes only when the permission
            // callback or onStart posts again.
            return
        }
        // Rescheduled before the location lookup, so a missing fix is still retried 15 minutes
        // (900000 ms) later.
        _handler.postDelayed(_updateRunnable, 900000L)
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Keeps the newest fix by time across the enabled providers. With no fix at all it
        // returns, leaving the earlier text in place.
        val location = locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull(Location::getTime) ?: return
        _lastLocationUpdate = System.currentTimeMillis()
        // For example, the server string plus current?lat=45.5&lon=-73.6.
        val url = "${getString(R.string.weather_server)}current?lat=${location.latitude}&lon=${location.longitude}"
        // Cancelling the earlier request stops an older reply from overwriting a newer one.
        _request?.cancel()
        val request = JsonObjectRequest(Request.Method.GET, url, null, { json ->
            val celsius = _sharedPreferences.getBoolean(
                "com.quavaren.wallaby.WEATHER_CELSIUS", requireArguments().getBoolean("com.quavaren.wallaby.APP_SETTING_CELSIUS")
            )
            // The unit comes from the user's stored choice, falling back to the app default in the
            // arguments. For example, tempC 21.5 shows 22 in Celsius, or 21.5 * 9 / 5 + 32 = 70.7,
            // rounded to 71, in Fahrenheit.
            val tempC = json.getDouble("tempC")
            textView?.text = String.format(
                Locale.getDefault(), getString(R.string.weather_format), json.getString("place"),
                (if (celsius) tempC else tempC * 9 / 5 + 32).roundToInt(),
                getString(if (celsius) R.string.feature_app_settings_weather_unit_c else R.string.feature_app_settings_weather_unit_f),
                json.getString("conditions")
            )
            showWeather(true)
        }, { showWeather(false) })
        // Kept so the next update or onStop can cancel it before it is added to the app's queue.
        _request = request
        (requireActivity().application as VolleyProvider).requestQueue.add(request)
    }
}
