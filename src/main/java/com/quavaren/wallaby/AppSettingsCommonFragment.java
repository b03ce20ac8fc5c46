/*
 * Builds an app settings screen as a list of setting types, where each row is an on/off switch, a
 * value with an arrow, or a Celsius/Fahrenheit toggle group. onAttach reads the feature from the
 * arguments and loads label strings. onViewCreated adds the push and privacy rows once per feature
 * object, fills _settingValues from shared preferences and binds the adapter. Each user change
 * writes preferences, updates _settingValues, refreshes the adapter and broadcasts the change. The
 * receiver, active between onStart and onStop, applies changes from elsewhere and uses
 * _lastBroadcastType to drop the echo of this fragment's own broadcast. Subclasses supply push
 * setup, whether the subscription row may show, and what tapping it does.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.databinding.FragmentAppSettingsBinding;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.jacobsmedia.view.ListDialogFragment;

import java.util.HashMap;
import java.util.Locale;

abstract class AppSettingsCommonFragment extends Fragment
		implements CompoundButton.OnCheckedChangeListener,
		AdapterView.OnItemClickListener, ListDialogFragment.ListDialogFragmentListener,
		ListDialogFragment.ListDialogFragmentMultiChoiceListener, MaterialButtonToggleGroup.OnButtonCheckedListener {
	/**
	 * Set in onCreateView and cleared in onDestroyView, so it is null outside the view's lifetime.
	 */
	@Nullable
	public FragmentAppSettingsBinding binding;
	/**
	 * The host context, cast in onAttach. It supplies push state, available APIs and the default
	 * weather unit.
	 */
	public @Nullable FeatureSupportInterface _featureSupport;
	/**
	 * Long labels for the quality dialog, in the order DEFAULT, HIGH, LOW. onListItemSelected maps
	 * dialog indexes back using the same order.
	 */
	public @Nullable String[] _playbackQualityOptions;
	/**
	 * Index 0 is the Celsius label and index 1 the Fahrenheit label. getView compares the stored
	 * row value against index 0 to pick the checked button.
	 */
	public @Nullable String[] _weatherUnits;
	/**
	 * Short label for each quality, shown as the playback quality row's value.
	 */
	public @Nullable HashMap<AudioPlayer.StreamQuality, String> _playbackQualityValues;
	public @Nullable SharedPreferences _sharedPreferences;
	public @Nullable AppSettings _feature;
	public @Nullable SettingsAdapter _adapter;
	/**
	 * For on/off settings, a present key (value "on") means enabled and an absent key means off.
	 * For other settings the value is the text shown in the row.
	 */
	public @Nullable HashMap<AppSettingsCommon.SettingType, String> _settingValues;
	/**
	 * The type this fragment broadcast most recently. The receiver drops one matching intent and
	 * clears it, and any other broadcast also clears it.
	 */
	public @Nullable AppSettingsCommon.SettingType _lastBroadcastType;

	/**
	 * Caches a row's subviews in the view tag, so a recycled row skips findViewById and the color
	 * setup.
	 */
	public static class Holder {
		public TextView name;
		public TextView description;
		public TextView status;
		public TextView value;
		public SwitchMaterial toggle;
		public ImageView arrow;
	}

	/**
	 * Items are setting types, and row contents come from the outer _settingValues map. Rows are
	 * colored from the feature's colors once, when a view is first set up.
	 */
	public class SettingsAdapter extends ArrayAdapter<AppSettingsCommon.SettingType> {
		/**
		 * -1 while no subscription row is hidden. Otherwise it holds the position the row was
		 * removed from, so it can be put back there.
		 */
		public int _pushSubscriptionIndex = -1;
		public final LayoutInflater _inflater;
		/**
		 * True when the outer fragment is an AppSettingsFragment. It picks which subscription type
		 * is hidden and shown.
		 */
		public final boolean pushSubscriptionsWithStatus;

		public SettingsAdapter() {
			// The resource ID is 0 because getView inflates its own layouts and never uses the
			// ArrayAdapter's default one.
			super(requireContext(), 0);
			_inflater = LayoutInflater.from(getContext());

			pushSubscriptionsWithStatus = AppSettingsCommonFragment.this instanceof AppSettingsFragment;
		}

		@NonNull
		@Override
		public View getView(int position, View recycledView, @NonNull ViewGroup parent) {
			View view = recycledView;
			assert _feature != null;
			assert _featureSupport != null;
			FeatureColors colors = _feature._colors;

			AppSettingsCommon.SettingType settingType = this.getItem(position);
			final int type = this.getItemViewType(position);
			// View type 1 is the weather unit row; it uses its own layout and never the Holder.
			if (type == 1) {
				MaterialButtonToggleGroup toggleGroup;

				if (recycledView == null) {
					view = _inflater.inflate(R.layout.settings_weather_unit_item, parent, false);

					// Add text colors
					final int foregroundColor = colors._foreground;
					// In the states below, checked buttons get the highlight color; every other
					// state falls through to the empty-state entry.
					final int checkedColor = colors._highlight;
					((TextView) view.findViewById(R.id.settingsItemName)).setTextColor(foregroundColor);
					((TextView) view.findViewById(R.id.settingsItemDescription)).setTextColor(foregroundColor);

					// Add button colors
					final int[][] states = new int[][] {
							new int[] { android.R.attr.state_checked },
							new int[] { }
					};

					// Stroke
					final int[] strokeColors = new int[] { checkedColor, FeatureColors.applyAlphaToColor(foregroundColor, 0.12f) };
					// Checked stroke is the highlight color; unchecked stroke is the foreground
					// color at 12% alpha.
					final ColorStateList buttonStroke = new ColorStateList(states, strokeColors);

					// Background
					final float alpha = 0.08f;
					final int[] buttonColors = new int[] { FeatureColors.applyAlphaToColor(checkedColor, alpha), Color.TRANSPARENT };
					// Checked background is the highlight at 8% alpha; unchecked is transparent.
					final ColorStateList buttonBackground = new ColorStateList(states, buttonColors);

					// Text
					MaterialButton button0 = view.findViewById(R.id.settingsItemToggleCelsius);
					MaterialButton button1 = view.findViewById(R.id.settingsItemToggleFarenheit);

					button0.setStrokeColor(buttonStroke);
					button0.setBackgroundTintList(buttonBackground);
					button0.setTextColor(checkedColor);

					button1.setStrokeColor(buttonStroke);
					button1.setBackgroundTintList(buttonBackground);
					button1.setTextColor(checkedColor);

					toggleGroup = view.findViewById(R.id.settingsItemToggleGroup);
					// Added only when the view is first inflated, so a recycled row never gets a
					// second listener.
					toggleGroup.addOnButtonCheckedListener(AppSettingsCommonFragment.this);
				} else {
					toggleGroup = view.findViewById(R.id.settingsItemToggleGroup);

				}

				// Celsius only when the stored value equals the Celsius label; any other value,
				// including null, checks Fahrenheit.
				final boolean celcius = _weatherUnits[0].equals(_settingValues.get(settingType));
				toggleGroup.check(celcius ? R.id.settingsItemToggleCelsius : R.id.settingsItemToggleFarenheit);
				return view;
			}

			Holder holder;
			// A recycled view is always a regular row here, because getViewTypeCount keeps
			// separate recycle pools per view type.
			if (recycledView == null) {
				view = _inflater.inflate(R.layout.settings_list_item, parent, false);
			}
			// A Holder tag means this view has already been colored and wired, so the setup below
			// is skipped.
			if (view.getTag() instanceof Holder) {
				holder = (Holder) view.getTag();
			} else {
				holder = new Holder();
				holder.name = view.findViewById(R.id.settingsItemName);
				holder.description = view.findViewById(R.id.settingsItemDescription);
				holder.status = view.findViewById(R.id.settingsItemStatus);
				holder.toggle = view.findViewById(R.id.settingsItemToggleLayout);
				holder.value = view.findViewById(R.id.settingsItemValue);
				holder.arrow = view.findViewById(R.id.settingsItemNextArrow);

				// ColorStateList uses the first state that matches, so disabled is listed first
				// and wins over checked. The empty array is the fallback.
				final int[][] states = new int[3][];
				states[0] = new int[] { -android.R.attr.state_enabled };
				states[1] = new int[] { android.R.attr.state_checked };
				states[2] = new int[0];

				final int foregroundColor = colors._foreground;
				final int checkedColor = colors._highlight;

				holder.name.setTextColor(foregroundColor);
				holder.description.setTextColor(foregroundColor);
				holder.status.setTextColor(foregroundColor);
				holder.value.setTextColor(checkedColor);
				holder.arrow.setImageTintList(ColorStateList.valueOf(foregroundColor));

				// disabled thumb uses the theme's disabled alpha
				final TypedValue disabledAlpha = FeatureColors.TYPED_VALUE;
				// FeatureColors.TYPED_VALUE is a shared object that this call overwrites; its
				// float is read at once below.
				view.getContext().getTheme().resolveAttribute(android.R.attr.disabledAlpha, disabledAlpha, true);

				final int[] thumbColors = new int[3];
				// Thumb colors: disabled uses the normal button color at the theme's disabled
				// alpha, checked uses the highlight, and the default is the normal button color.
				thumbColors[0] = FeatureColors.applyAlphaToColor(colors._buttonNormal, disabledAlpha.getFloat());
				thumbColors[1] = checkedColor;
				thumbColors[2] = colors._buttonNormal;
				final ColorStateList thumbColorList = new ColorStateList(states, thumbColors);
				holder.toggle.setThumbTintList(thumbColorList);

				final int[] trackColors = new int[3];
				// Track colors: disabled is the foreground at 10% alpha, checked is the highlight
				// at 30%, and the default is the foreground at 30%.
				trackColors[0] = FeatureColors.applyAlphaToColor(foregroundColor, 0.10f);
				trackColors[1] = FeatureColors.applyAlphaToColor(checkedColor, 0.30f);
				trackColors[2] = FeatureColors.applyAlphaToColor(foregroundColor, 0.30f);
				final ColorStateList trackColorList = new ColorStateList(states, trackColors);
				holder.toggle.setTrackTintList(trackColorList);

				holder.toggle.setOnCheckedChangeListener(AppSettingsCommonFragment.this);

				// A focusable child inside a ListView row stops the row from receiving item
				// clicks, so the switch is made non-focusable.
				holder.toggle.setFocusable(false);
				holder.toggle.setFocusableInTouchMode(false);

				view.setTag(holder);
			}

			if (settingType == null) {
				return view;
			}
			holder.name.setText(settingType.getNameId());
			holder.description.setText(settingType.getDescriptionId());

			if (settingType.isOnOff()) {
				holder.arrow.setVisibility(View.GONE);
				holder.value.setVisibility(View.GONE);
				holder.toggle.setVisibility(View.VISIBLE);
				// The tag must be set before setChecked because the listener stays attached. If
				// the recycled switch's state differs, onCheckedChanged fires with this row's type
				// and the value already held in _settingValues.
				holder.toggle.setTag(settingType);
				// Checked exactly when the setting has a key in _settingValues.
				holder.toggle.setChecked(_settingValues.get(settingType) != null);
			} else {
				holder.arrow.setVisibility(View.VISIBLE);
				holder.value.setVisibility(View.VISIBLE);
				holder.toggle.setVisibility(View.GONE);
				holder.value.setText(_settingValues.get(settingType));
			}

			if (settingType.hasStatus()) {
				holder.status.setVisibility(View.VISIBLE);
				// The base hook does nothing. Rows without a status pass null, since the same
				// status view may have been bound to another setting before recycling.
				connectStatusViewForSettingType(holder.status, settingType);
			} else {
				holder.status.setVisibility(View.GONE);
				connectStatusViewForSettingType(holder.status, null);
			}

			return view;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the two values getItemViewType returns, 0 and 1, so the ListView keeps a
			// separate recycle pool for each.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// 0 is default
			return this.getItem(position) == AppSettingsCommon.SettingType.WEATHER_UNIT ? 1 : 0;
		}

		/**
		 * Removes the subscription row and saves its position. For example, with
		 * PUSH_NOTIFICATIONS at 0 and the subscription row at 1, index 1 is saved and the row is
		 * removed. A second call does nothing while a position is saved. If the row is absent,
		 * getPosition returns -1 and nothing is removed.
		 */
		public void hidePushSubscriptions() {
			if (_pushSubscriptionIndex == -1) {
				AppSettingsCommon.SettingType type = pushSubscriptionsWithStatus ? AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS : AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS;
				_pushSubscriptionIndex = getPosition(type);
				if (_pushSubscriptionIndex >= 0) {
					remove(type);
				}
			}
		}

		/**
		 * Reinserts the row at the saved position and resets the index to -1. Does nothing when no
		 * row is hidden.
		 */
		public void showPushSubscriptions() {
			if (_pushSubscriptionIndex >= 0) {
				AppSettingsCommon.SettingType type = pushSubscriptionsWithStatus ? AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS : AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS;
				insert(type, _pushSubscriptionIndex);
				_pushSubscriptionIndex = -1;
			}
		}
	}

	/**
	 * Applies setting changes broadcast elsewhere to this list. The setting type comes from the
	 * MIME type and the new value from the data URI's scheme-specific part.
	 */
	public final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppSettingsCommon.SettingType type = null;
			String remark = null;
			if ("com.quavaren.wallaby.SETTING_CHANGE".equals(intent.getAction())) {
				// the setting type name follows a fixed MIME type prefix
				String mimeType = intent.getType();
				if (mimeType != null) {
					try {
						// Upper-casing with Locale.US keeps the mapping to enum names independent
						// of the device locale. An unknown name is logged and the intent is
						// ignored.
						type = AppSettingsCommon.SettingType.valueOf(mimeType.substring(22).toUpperCase(Locale.US));
					} catch (IllegalArgumentException e) {
						Log.e("AppSettings", "Got bad MIME type: " + mimeType, e);
					}
				}
				Uri data = intent.getData();
				if (data != null) {
					// For on/off settings the remark is "on" or something else; for playback
					// quality it is a StreamQuality name.
					remark = data.getSchemeSpecificPart();
				}
			}
			if (type == null) {
				return;
			}
			// Drops the single echo of this fragment's own last broadcast, so a change it already
			// applied is not applied twice.
			if (type == _lastBroadcastType) {
				_lastBroadcastType = null;
				return;
			}
			_lastBroadcastType = null;
			Boolean state;
			switch (type) {
				case WEATHER:
				case AUTOSTART:
				case AUTOPLAY_AUDIO:
				case AUTOPLAY_VIDEO:
				case REMEMBER_LAST_STREAM:
				case GOOGLE_PRIVACY:
					// A missing remark gives null and the intent is ignored. Any remark other than
					// "on", for example "off", turns the setting off.
					state = (remark == null) ? null : Boolean.valueOf("on".equals(remark));
					if (_settingValues == null || state == null) {
						return;
					}
					if (state) {
						_settingValues.put(type, "on");
					} else {
						_settingValues.remove(type);
					}
					if (_adapter != null) {
						_adapter.notifyDataSetChanged();
					}
					break;
				case PUSH_NOTIFICATIONS:
					state = (remark == null) ? null : Boolean.valueOf("on".equals(remark));
					if (_settingValues == null || state == null) {
						return;
					}
					if (state) {
						_settingValues.put(type, "on");
						// Turning push on brings back the subscription row only if the subclass
						// allows it; turning push off always hides it.
						if (_adapter != null && canShowPushSubscriptions()) {
							_adapter.showPushSubscriptions();
						}
					} else {
						_settingValues.remove(type);
						if (_adapter != null) {
							_adapter.hidePushSubscriptions();
						}
					}
					if (_adapter != null) {
						_adapter.notifyDataSetChanged();
					}
					break;
				case PLAYBACK_QUALITY:
					if (_settingValues == null || _playbackQualityValues == null) {
						return;
					}
					if (remark == null) {
						return;
					}
					try {
						// The remark must be an exact enum name, such as "HIGH", which becomes the
						// high-quality short label. Other text is logged and ignored.
						AudioPlayer.StreamQuality quality = AudioPlayer.StreamQuality.valueOf(remark);
						_settingValues.put(type, _playbackQualityValues.get(quality));
						if (_adapter != null) {
							_adapter.notifyDataSetChanged();
						}
					} catch (IllegalArgumentException e) {
						Log.e("AppSettingsFragment", "Bad Playback Quality Type: " + remark, e);
					}
					break;
				// Other types, including WEATHER_UNIT, leave the list unchanged.
				default:
					// do nothing
			}
		}
	};

	/**
	 * Registered as a field, during construction, because the Fragment API requires registration
	 * before the fragment is created.
	 */
	public final ActivityResultLauncher<String> requestNotificationPermissionLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {

			});

	/**
	 * Requires a host that implements FeatureSupportInterface and a non-null argument bundle;
	 * otherwise it throws. getString only works once attached, so the labels are loaded here.
	 */
	@Override
	public void onAttach (@NonNull Context context) {
		super.onAttach(context);

		try {
			_featureSupport = (FeatureSupportInterface) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context + " must implement FeatureSupportInterface");
		}

		final Bundle args = getArguments();
		if (args == null) {
			throw new IllegalArgumentException("missing arguments");
		}
		_feature = args.getParcelable("com.quavaren.wallaby.FEATURE");

		_sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

		_playbackQualityValues = new HashMap<>(3);
		_playbackQualityValues.put(AudioPlayer.StreamQuality.DEFAULT, getString(R.string.playback_quality_default_short));
		_playbackQualityValues.put(AudioPlayer.StreamQuality.HIGH, getString(R.string.playback_quality_high_short));
		_playbackQualityValues.put(AudioPlayer.StreamQuality.LOW, getString(R.string.playback_quality_low_short));

		_playbackQualityOptions = new String[3];
		_playbackQualityOptions[0] = getString(R.string.playback_quality_default_long);
		_playbackQualityOptions[1] = getString(R.string.playback_quality_high_long);
		_playbackQualityOptions[2] = getString(R.string.playback_quality_low_long);

		_weatherUnits = new String[2];
		_weatherUnits[0] = getString(R.string.feature_app_settings_weather_unit_c);
		_weatherUnits[1] = getString(R.string.feature_app_settings_weather_unit_f);
	}

	/**
	 * The toggle group calls this for the button that is unchecked as well as the one that is
	 * checked. Only the checked call acts, so switching from Celsius to Fahrenheit writes
	 * preferences once.
	 */
	@Override
	public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
		String button = (checkedId == R.id.settingsItemToggleCelsius) ? "celsius" : "farenheit";

		Log.d("AppSettings", "on button checked listener: " + button + " checked = " + isChecked);

		if (isChecked == false) {
			return;
		}

		final boolean celsiusWeatherUnit = checkedId == R.id.settingsItemToggleCelsius;
		assert _sharedPreferences != null;
		_sharedPreferences.edit().putBoolean("com.quavaren.wallaby.WEATHER_CELSIUS", celsiusWeatherUnit).apply();
		assert _settingValues != null;
		assert _weatherUnits != null;
		_settingValues.put(AppSettingsCommon.SettingType.WEATHER_UNIT, celsiusWeatherUnit ? _weatherUnits[0] : _weatherUnits[1]);
		assert _adapter != null;
		_adapter.notifyDataSetChanged();
		// Set before the broadcast so the receiver drops the matching intent.
		_lastBroadcastType = AppSettingsCommon.SettingType.WEATHER_UNIT;
		AppSettingsCommon.broadcastSettingChange(getContext(), AppSettingsCommon.SettingType.WEATHER_UNIT, celsiusWeatherUnit);
	}

	/**
	 * Handles only switches tagged with a SettingType by getView. It updates _settingValues,
	 * persists or applies the new state by type, then broadcasts it.
	 */
	@Override
	public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getTag() instanceof AppSettingsCommon.SettingType == false) {
			return;
		}
		AppSettingsCommon.SettingType type = (AppSettingsCommon.SettingType)buttonView.getTag();
		assert _settingValues != null;
		if (isChecked) {
			_settingValues.put(type, "on");
		} else {
			_settingValues.remove(type);
		}
		assert _sharedPreferences != null;
		assert _featureSupport != null;
		assert _feature != null;
		assert _adapter != null;
		switch (type) {
			case AUTOSTART:
				_sharedPreferences.edit().putBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", isChecked).apply();
				break;
			case AUTOPLAY_AUDIO:
				_sharedPreferences.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", isChecked).apply();
				break;
			case AUTOPLAY_VIDEO:
				_sharedPreferences.edit().putBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", isChecked).apply();
				break;
			case REMEMBER_LAST_STREAM:
				_sharedPreferences.edit().putBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", isChecked).apply();
				break;
			case WEATHER:
				_sharedPreferences.edit().putBoolean("com.quavaren.wallaby.WEATHER_ENABLED", isChecked).apply();
				break;
			case PUSH_NOTIFICATIONS:
				_featureSupport.setPushMessagingEnabled(isChecked);

				if (isChecked) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						// On API 33 and above, turning push on also asks for POST_NOTIFICATIONS if
						// it is not already granted.
						if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
							requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
						}
					}

					if (canShowPushSubscriptions()) {
						_adapter.showPushSubscriptions();
					}
				} else {
					_adapter.hidePushSubscriptions();
				}

				break;
			// The switch shows tracking as allowed, but the stored value is an opt-out. So checked
			// stores false, and the same value is applied to GoogleAnalytics at once.
			case GOOGLE_PRIVACY:
				Context context = getContext();
				_sharedPreferences.edit().putBoolean("com.quavaren.wallaby.GOOGLE_ANALYTICS_OPT_OUT", !isChecked).apply();
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
				analytics.setAppOptOut(!isChecked);
				break;
			default:
				// do nothing
		}
		// Types with no case above still update _settingValues and are still broadcast.
		_lastBroadcastType = type;

		AppSettingsCommon.broadcastSettingChange(getContext(), type, isChecked);
	}

	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState
	) {
		// The binding is built by hand from these lookups. Each required view is checked in order
		// before any use.
		final View rootView = inflater.inflate(R.layout.fragment_app_settings, container, false);

		// id tracks the last view ID looked up, so the exception names the first required view that
		// is missing.
		int id = R.id.appSettingsCreatedBy;
		TextView appSettingsCreatedBy = ViewBindings.findChildViewById(rootView, R.id.appSettingsCreatedBy);
		if (appSettingsCreatedBy != null) {
			id = R.id.appSettingsDivider;
			View appSettingsDivider = ViewBindings.findChildViewById(rootView, R.id.appSettingsDivider);
			if (appSettingsDivider != null) {
				id = R.id.appSettingsList;
				ListView appSettingsList = ViewBindings.findChildViewById(rootView, R.id.appSettingsList);
				if (appSettingsList != null) {
					id = R.id.appSettingsLogo;
					ImageView appSettingsLogo = ViewBindings.findChildViewById(rootView, R.id.appSettingsLogo);
					if (appSettingsLogo != null) {
						id = R.id.appSettingsTitle;
						TextView appSettingsTitle = ViewBindings.findChildViewById(rootView, R.id.appSettingsTitle);
						if (appSettingsTitle != null) {
							id = R.id.appSettingsVersion;
							TextView appSettingsVersion = ViewBindings.findChildViewById(rootView, R.id.appSettingsVersion);
							if (appSettingsVersion != null) {
								binding = new FragmentAppSettingsBinding((ConstraintLayout) rootView, appSettingsCreatedBy, appSettingsDivider, appSettingsList, appSettingsLogo, appSettingsTitle, appSettingsVersion);

								ConstraintLayout view = binding.getRoot();
								// swallow touches in settings
								view.setOnTouchListener(new View.OnTouchListener() {
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										// Returning true consumes touch events the children don't
										// handle, so they stop at this root.
										return true;
									}
								});
								// Assumes onAttach has already set _feature.
								FeatureColors colors = _feature._colors;
								view.setBackgroundColor(colors._titleBackground);

								// title
								if (_feature._showTitle) {
									binding.appSettingsTitle.setTextColor(colors._titleText);
									binding.appSettingsTitle.setText(_feature._name);
									// Horizontal placement follows the feature's start or center
									// setting; the title is always kept at the bottom.
									binding.appSettingsTitle.setGravity((_feature._titleAlignStart ? Gravity.START : Gravity.CENTER_HORIZONTAL) | Gravity.BOTTOM);
								} else {
									binding.appSettingsTitle.setVisibility(View.GONE);
								}

								// version info
								String versionString = getVersionString();
								// The version line shows only when the feature asks for it and the
								// string is non-empty. The divider is hidden here and again when
								// credits are off, so it shows only when both version and credits
								// are visible.
								if (_feature._hasVersion && TextUtils.isEmpty(versionString) == false) {
									binding.appSettingsVersion.setTextColor(colors._titleText);
									binding.appSettingsVersion.setText(versionString);
								} else {
									binding.appSettingsVersion.setVisibility(View.GONE);
									binding.appSettingsDivider.setVisibility(View.GONE);
								}

								// credits
								if (_feature._hasCredits) {
									binding.appSettingsCreatedBy.setTextColor(colors._titleText);
								} else {
									binding.appSettingsCreatedBy.setVisibility(View.GONE);
									binding.appSettingsLogo.setVisibility(View.GONE);
									binding.appSettingsDivider.setVisibility(View.GONE);
								}

								// settings list
								binding.appSettingsList.setOnItemClickListener(this);
								binding.appSettingsList.setBackgroundColor(colors._background);

								// color divider
								final int titleTextColor = colors._titleText;
								// Alpha 51 of 255 is about 20% of the title text color.
								binding.appSettingsDivider.setBackgroundColor(Color.argb(51, Color.red(titleTextColor), Color.green(titleTextColor), Color.blue(titleTextColor)));

								// build the list divider
								Resources res = getResources();
								final int foregroundColor = colors._foreground;
								// When the list and title backgrounds are the same color, the list
								// divider uses the foreground at 20% so it stays visible.
								// Otherwise it uses the title background color.
								final int dividerBackgroundColor = (colors._background.equals(colors._titleBackground)) ?
										Color.argb(51, Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor)) : colors._titleBackground;

								ColorDrawable divider = new ColorDrawable(dividerBackgroundColor);
								binding.appSettingsList.setDivider(divider);
								binding.appSettingsList.setDividerHeight(res.getDimensionPixelSize(R.dimen.feature_app_settings_divider_height));

								// clicky bits
								binding.appSettingsCreatedBy.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick (View v) {
										onCreditsClick();
									}
								});
								binding.appSettingsLogo.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick (View v) {
										onCreditsClick();
									}
								});

								return view;
							}
						}
					}
				}
			}
		}
		String resourceName = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
	}

	/**
	 * Called first in onViewCreated, before the adapter is built.
	 */
	public abstract void initializePush();

	/**
	 * Checked whenever push is turned on, to decide whether the subscription row returns.
	 */
	public abstract boolean canShowPushSubscriptions();

	/**
	 * Runs when either subscription row is tapped.
	 */
	public abstract void showPushSubscriptions();

	/**
	 * Called from getView with each row's status view. It does nothing unless a subclass overrides
	 * it.
	 */
	public void connectStatusViewForSettingType(TextView view, AppSettingsCommon.SettingType type) {}

	/**
	 * Returns null when detached or when the package lookup fails. Otherwise it formats the app
	 * name, version name, version code and library version into one string.
	 */
	public @Nullable String getVersionString() {
		if (getContext() == null) {
			return null;
		}
		final PackageManager manager = getContext().getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
			return getString(R.string.feature_app_settings_version_format, getString(R.string.app_name), info.versionName, info.versionCode, getString(R.string.wallaby_library_version_format, getString(R.string.wallaby_version_code)));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view hierarchy is gone, so the binding is dropped until onCreateView runs again.
		binding = null;
	}

	public void onCreditsClick () {
		// ACTION_SENDTO with a mailto: URI limits handlers to email apps.
		final Intent intent = new Intent(Intent.ACTION_SENDTO);
		final String email = getString(R.string.feature_app_settings_email);
		intent.setData(Uri.parse("mailto:"+email));
		final String subject = getString(R.string.feature_app_settings_email_subject_format, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		final String version = getVersionString();
		// The body carries the app version, or "x.x" when unavailable, plus the OS release, device
		// model and build ID.
		final String message = getString(R.string.feature_app_settings_email_message_format, (version == null) ? "x.x" : version, Build.VERSION.RELEASE, Build.MODEL, Build.ID);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.feature_send_email_choose)), 7374);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		assert _adapter != null;
		AppSettingsCommon.SettingType type = _adapter.getItem(position);
		assert type != null;
		switch (type) {
			case PUSH_SUBSCRIPTIONS:
			case PUSH_SUBSCRIPTIONS_WITH_STATUS:
				showPushSubscriptions();
				break;
			case PLAYBACK_QUALITY:
				ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.playback_quality_prompt, _playbackQualityOptions);
				dialog._listener = this;
				dialog.show(getChildFragmentManager(), "list");
				break;
			default:
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Active only while started. It passes null as the setting, and onReceive itself filters
		// by action and MIME type.
		AppSettingsCommon.registerSettingChangeReceiverForSetting(getContext(), null, _settingChangedReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_settingChangedReceiver);
	}

	@Override
	public void onListItemSelected(ListDialogFragment fragment, int index) {
		AudioPlayer.StreamQuality quality;
		switch (index) {
			case 1:
				quality = AudioPlayer.StreamQuality.HIGH;
				break;
			case 2:
				quality = AudioPlayer.StreamQuality.LOW;
				break;
			default:
				quality = AudioPlayer.StreamQuality.DEFAULT;
		}
		_sharedPreferences.edit().putString("com.quavaren.wallaby.STREAM_QUALITY", quality.name()).apply();

		assert _settingValues != null;
		assert _adapter != null;

		_settingValues.put(AppSettingsCommon.SettingType.PLAYBACK_QUALITY, _playbackQualityValues.get(quality));
		_adapter.notifyDataSetChanged();
		// Set before the broadcast so the receiver drops the matching intent.
		_lastBroadcastType = AppSettingsCommon.SettingType.PLAYBACK_QUALITY;
		AppSettingsCommon.broadcastSettingChange(getContext(), AppSettingsCommon.SettingType.PLAYBACK_QUALITY, quality.name());
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		assert _featureSupport != null;

		// Runs before the adapter exists.
		initializePush();

		_adapter = new SettingsAdapter();
		AppSettingsCommon feature = _feature;
		assert feature != null;

		// The flag lives on the feature object, so recreating the view does not add these rows to
		// _allSettings a second time.
		if (feature._addedStaticSettings == false) {
			// add push settings, if any
			if (_featureSupport.hasPushMessaging()) {
				// The push switch goes first, followed at index 1 by the subscription row when the
				// push API is present; the privacy row goes last.
				feature._allSettings.add(0, AppSettingsCommon.SettingType.PUSH_NOTIFICATIONS);
				if (_featureSupport.getApiOfType(ApiType.JACAPUSH) != null) {
					feature._allSettings.add(1, AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS);
				}
			}

			// add google privacy setting if there is a google api
			if (_featureSupport.getApiOfType(ApiType.GOOGLE_ANALYTICS) != null) {
				feature._allSettings.add(AppSettingsCommon.SettingType.GOOGLE_PRIVACY);
			}

			feature._addedStaticSettings = true;
		}

		_adapter.clear();
		if (feature._allSettings != null) {
			_adapter.addAll(feature._allSettings);
		}

		// Defaults when nothing is stored: autostart, remember last stream and weather are on;
		// audio and video autoplay are off; privacy is on unless opted out; the weather unit comes
		// from the host; quality is DEFAULT.
		_settingValues = new HashMap<>(_adapter.getCount());
		for (int i = 0; i < _adapter.getCount(); i++) {
			AppSettingsCommon.SettingType type = _adapter.getItem(i);
			assert type != null;
			switch (type) {
				case AUTOSTART:
					if (_sharedPreferences.getBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", true)) {
						_settingValues.put(AppSettingsCommon.SettingType.AUTOSTART, "on");
					}
					break;
				case REMEMBER_LAST_STREAM:
					if (_sharedPreferences.getBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", true)) {
						_settingValues.put(AppSettingsCommon.SettingType.REMEMBER_LAST_STREAM, "on");
					}
					break;
				case GOOGLE_PRIVACY:
					// stored as an opt-out, shown as enabled
					if (_sharedPreferences.getBoolean("com.quavaren.wallaby.GOOGLE_ANALYTICS_OPT_OUT", false) == false) {
						_settingValues.put(AppSettingsCommon.SettingType.GOOGLE_PRIVACY, "on");
					}
					break;
				case AUTOPLAY_AUDIO:
					if (_sharedPreferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false)) {
						_settingValues.put(AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, "on");
					}
					break;
				case AUTOPLAY_VIDEO:
					if (_sharedPreferences.getBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false)) {
						_settingValues.put(AppSettingsCommon.SettingType.AUTOPLAY_VIDEO, "on");
					}
					break;
				case PUSH_NOTIFICATIONS:
					if (_featureSupport.isPushMessagingEnabled()) {
						_settingValues.put(AppSettingsCommon.SettingType.PUSH_NOTIFICATIONS, "on");
					}
					break;
				case PUSH_SUBSCRIPTIONS: case PUSH_SUBSCRIPTIONS_WITH_STATUS:
					// Both subscription types store their value under the type that matches this
					// fragment's subclass, the same choice SettingsAdapter makes.
					final AppSettingsCommon.SettingType pushType = (this instanceof AppSettingsFragment) ? AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS : AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS;
					_settingValues.put(pushType, getString(R.string.feature_app_settings_push_subscriptions_value));
					break;
				case WEATHER:
					if (_sharedPreferences.getBoolean("com.quavaren.wallaby.WEATHER_ENABLED", true)) {
						_settingValues.put(AppSettingsCommon.SettingType.WEATHER, "on");
					}
					break;
				case WEATHER_UNIT:
					final boolean celsiusWeatherUnit = _sharedPreferences.getBoolean("com.quavaren.wallaby.WEATHER_CELSIUS", _featureSupport.isDefaultWeatherUnitCelcius());
					_settingValues.put(AppSettingsCommon.SettingType.WEATHER_UNIT, celsiusWeatherUnit ? _weatherUnits[0] : _weatherUnits[1]);
					break;
				case PLAYBACK_QUALITY:
					// The stored string must be a StreamQuality name, the form that
					// onListItemSelected writes.
					_settingValues.put(AppSettingsCommon.SettingType.PLAYBACK_QUALITY, _playbackQualityValues.get(AudioPlayer.StreamQuality.valueOf(_sharedPreferences.getString("com.quavaren.wallaby.STREAM_QUALITY", "DEFAULT"))));
					break;
				default:
					break;
			}
		}
		// The subscription row starts removed with its position saved. It returns through
		// showPushSubscriptions when push is turned on and canShowPushSubscriptions allows it.
		_adapter.hidePushSubscriptions();
		// The binding is set here because onCreateView has already returned normally.
		binding.appSettingsList.setAdapter(_adapter);

		// ask for the notification permission when push messaging is already enabled
		if (_featureSupport.hasPushMessaging() && _featureSupport.isPushMessagingEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
			}
		}
	}
}
