/*
 * Registration API entry that reads its settings from JSON once in the constructor and hands them,
 * plus a base URL read at call time, to a new AptivadaClient each time getClient is called.
 */
package com.quavaren.wallaby.api;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.quavaren.registration.AptivadaClient;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

import java.util.ArrayList;
import java.util.Locale;

public class Aptivada extends Api implements RegistrationApi {

    public final ArrayList<String> domains;
    public final String apiKey;
    public final String accountId;
    public final String regAttributeKey;
    public final String regAttributeValue;
    public final boolean showOnLaunch;

    public Aptivada(JsonObject json) {
        super(ApiType.APTIVADA, json);
        apiKey = getSettingString("api_key");
        accountId = getSettingString("account_id");
        regAttributeKey = getSettingString("reg_attr_key");
        regAttributeValue = getSettingString("reg_attr_value");
        String domains = getSettingString("domains");
        // A missing or empty setting leaves domains null rather than an empty list.
        if (domains == null || domains.isEmpty()) {
            this.domains = null;
        } else {
            // Splits on each comma and the spaces after it.
            String[] domainsArr = domains.split(",\\s*");
            this.domains = new ArrayList<>(domainsArr.length);
            for (String domain : domainsArr) {
                // Example: " A.com ,b.org," splits to " A.com " and "b.org" (split drops the
                // trailing empty piece), then becomes "a.com" and "b.org".
                this.domains.add(domain.trim().toLowerCase(Locale.US));
            }
        }
        // Passes true as the default for this setting.
        showOnLaunch = getSettingsBoolean("show_on_launch", true);
    }

    @Override
    public final RegistrationClient getClient(AppCompatActivity hostActivity, RegistrationFeatureProvider callback, Registration feature) {
        // base_url is not cached in a field, so it is looked up again on each call.
        return new AptivadaClient(hostActivity, callback, feature, apiKey, accountId, regAttributeKey, regAttributeValue, domains, showOnLaunch, getSettingString("base_url"));
    }

    @Override
    public boolean getShowOnLaunch() { return showOnLaunch; }
}
