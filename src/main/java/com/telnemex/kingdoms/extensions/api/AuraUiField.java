/*
 * One form element on an extension screen, named by a type string such as label, input, toggle or
 * button, together with a key, label, placeholder, value and extra text. The factories below fill
 * the slots for each of those four types.
 */
package com.telnemex.kingdoms.extensions.api;

import java.util.Locale;

public record AuraUiField(
        String type,
        String key,
        String label,
        String placeholder,
        String value,
        String extra
) {
    public AuraUiField {
        // The type is trimmed and lower-cased with the root locale, so " Toggle " becomes toggle;
        // a null type becomes label, and the other components become empty strings.
        type = type == null ? "label" : type.trim().toLowerCase(Locale.ROOT);
        key = key == null ? "" : key;
        label = label == null ? "" : label;
        placeholder = placeholder == null ? "" : placeholder;
        value = value == null ? "" : value;
        extra = extra == null ? "" : extra;
    }

    public static AuraUiField label(String text) {
        return new AuraUiField("label", "", text, "", "", "");
    }

    public static AuraUiField input(String key, String label, String placeholder, String value) {
        return new AuraUiField("input", key, label, placeholder, value, "");
    }

    /**
     * The toggle state is stored as the text true or false, which AuraUiSubmitContext.bool reads
     * back.
     */
    public static AuraUiField toggle(String key, String label, boolean value) {
        return new AuraUiField("toggle", key, label, "", Boolean.toString(value), "");
    }

    /**
     * A button puts its description in the placeholder slot and leaves the value empty.
     */
    public static AuraUiField button(String key, String label, String description) {
        return new AuraUiField("button", key, label, description, "", "");
    }
}
