package com.quavaren.wallaby;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.jacobsmedia.view.ListDialogFragment;
import com.quavaren.push.Jacapush;
import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.SubscriptionUpdate;
import com.quavaren.push.model.Topic;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.feature.AppSettingsCommon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The app settings screen. Push topics and this device's subscriptions come from Jacapush; once
 * both are known (and push is on) the subscriptions row is shown, its status lists the subscribed
 * topics, and a click opens a multi-choice list whose answer goes back to Jacapush.
 */
public class AppSettingsFragment extends AppSettingsCommonFragment {
	/**
	 * Each of the three stays null until its source arrives; the row needs both the topics and the
	 * ids.
	 */
	public @Nullable List<Topic> _topics;
	public @Nullable HashSet<String> _subscribedTopicIds;
	public @Nullable TextView _statusView;

	@Override
	public void initializePush() {
		assert _featureSupport != null;
		// Without push, or without a Jacapush API, both lists stay null and the subscriptions row
		// is never shown.
		if (!_featureSupport.hasPushMessaging() || _featureSupport.getApiOfType(ApiType.JACAPUSH) == null) {
			return;
		}
		// Topics and subscriptions arrive separately and in either order; each reports the change,
		// and the row appears once both are in.
		Jacapush.getInstance().getTopics(topics -> {
			_topics = topics;
			onPushStateChanged();
		});
		Jacapush.getInstance().getSubscriptions(subscriptions -> {
			// A null reply leaves the ids null rather than empty, so the row stays hidden. Only
			// subscribed entries are kept.
			if (subscriptions != null) {
				_subscribedTopicIds = new HashSet<>();
				for (Subscription subscription : subscriptions) {
					if (subscription.isSubscribed()) _subscribedTopicIds.add(subscription.getTopicId());
				}
			}
			onPushStateChanged();
		});
	}

	/** Refreshes the status and, when push is on, puts back the row the base hid when building the list. */
	public void onPushStateChanged() {
		updateStatus();
		if (_adapter != null && _featureSupport != null && _featureSupport.isPushMessagingEnabled() && canShowPushSubscriptions()) {
			_adapter.showPushSubscriptions();
		}
	}

	/** The subscribed topics' names, or a line saying there are none. */
	public void updateStatus() {
		if (_statusView != null && canShowPushSubscriptions()) {
			ArrayList<String> names = new ArrayList<>();
			// Names follow the topics' order; a subscribed id that has no topic is not shown.
			for (Topic topic : _topics) {
				if (_subscribedTopicIds.contains(topic.getId())) names.add(topic.getName());
			}
			if (names.isEmpty()) _statusView.setText(R.string.feature_app_settings_push_subscriptions_none);
			else _statusView.setText(TextUtils.join(", ", names));
		}
	}

	@Override
	public boolean canShowPushSubscriptions() {
		// An empty topic list counts as nothing to show.
		return _topics != null && !_topics.isEmpty() && _subscribedTopicIds != null;
	}

	@Override
	public void showPushSubscriptions() {
		if (!canShowPushSubscriptions()) {
			return;
		}
		// Dialog row i is topic i, and onListItemsSelected relies on this to map the answer back.
		String[] names = new String[_topics.size()];
		boolean[] checked = new boolean[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = _topics.get(i).getName();
			checked[i] = _subscribedTopicIds.contains(_topics.get(i).getId());
		}
		ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.setting_push_subscriptions_name, names, checked);
		dialog._multiChoiceListener = this;
		dialog.show(getChildFragmentManager(), "subscriptions");
	}

	@Override
	public void onListItemsSelected(ListDialogFragment fragment, boolean[] checked) {
		if (_topics == null || _subscribedTopicIds == null) {
			return;
		}
		// Every row is sent, subscribed or not. The local ids change at once, so the status shows
		// the choice without waiting for Jacapush.
		ArrayList<Subscription> subscriptions = new ArrayList<>(checked.length);
		for (int i = 0; i < checked.length; i++) {
			String topicId = _topics.get(i).getId();
			subscriptions.add(new Subscription(topicId, checked[i]));
			if (checked[i]) _subscribedTopicIds.add(topicId);
			else _subscribedTopicIds.remove(topicId);
		}
		Jacapush push = Jacapush.getInstance();
		push.updateSubscriptions(new SubscriptionUpdate(push.getDeviceId(), subscriptions));
		updateStatus();
	}

	@Override
	public void connectStatusViewForSettingType(TextView view, AppSettingsCommon.SettingType type) {
		if (type == AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS) {
			_statusView = view;
			updateStatus();
		} else if (view == _statusView) {
			_statusView = null;
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// the topics may have come before the base built (and hid) the row
		onPushStateChanged();
	}
}
