/*
 * Reads a form's rows and mail settings from the feature's settings and hands the feature itself
 * to FormToEmailFragment. Rows keep the order of the "items" array; the list stays empty when
 * "items" is missing or not an array.
 */
package com.quavaren.wallaby.feature;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.FormToEmailFragment;

import java.util.ArrayList;
import java.util.List;

/** A form whose answers are sent by email; settings name the items, recipients, subject and submit label. */
public class FormToEmail extends Feature {
    public final List<FormItem> items = new ArrayList<>();
    public final boolean modernStyle;
    /** Comma-separated recipients. */
    public final String emailAddresses;
    public final String emailSubject;
    public final String submitTitle;

    /** One row: type "input" (inputType "long", "short" or yes-no), "spacer", "heading" or "text". */
    public static class FormItem {
        public final String type, inputType, key, displayText, alignment;
        public final int minLength;
        public final boolean includedInMessage;

        public FormItem(JsonObject json) {
            type = getSettingString(json, "type");
            inputType = getSettingString(json, "inputType");
            key = getSettingString(json, "key");
            displayText = getSettingString(json, "displayText");
            alignment = getSettingString(json, "alignment");
            minLength = getSettingInt(json, "minLength", 0);
            // A missing minLength means no minimum; a row goes into the message unless its value
            // parses as false.
            includedInMessage = getSettingBoolean(json, "includedInMessage", true);
        }
    }

    public FormToEmail(JsonObject json) {
        super(json);
        JsonElement list = _settings.get("items");
        if (list != null && list.isJsonArray()) {
            // Each element must be a JSON object, or getAsJsonObject throws and the feature is not
            // built.
            for (JsonElement item : list.getAsJsonArray()) items.add(new FormItem(item.getAsJsonObject()));
        }
        modernStyle = getSettingBoolean(_settings, "modernStyle", false);
        String addresses = getSettingString(_settings, "emailAddresses");
        // Never null: no addresses gives an empty string, while emailSubject and submitTitle stay
        // null when missing.
        emailAddresses = addresses == null ? "" : addresses;
        emailSubject = getSettingString(_settings, "emailSubject");
        submitTitle = getSettingString(_settings, "submitTitle");
    }

    @Override
    protected Fragment createFragment(FeatureSupportInterface support) {
        return FormToEmailFragment.newInstance(this);
    }
}
