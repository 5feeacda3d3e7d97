/*
 * Immutable screen description holding a title, a section, a save-button flag and an ordered list
 * of fields; the constructor supplies a fallback title and copies the fields.
 */
package com.telnemex.kingdoms.extensions.api;

import java.util.ArrayList;
import java.util.List;

public record AuraExtensionScreen(
        String title,
        String section,
        boolean showSaveButton,
        List<AuraUiField> fields
) {
    public AuraExtensionScreen {
        // A null title, or one that is empty or only whitespace, becomes Extensao.
        title = title == null || title.isBlank() ? "Extensao" : title;
        section = section == null ? "" : section;
        // List.copyOf rejects null elements, so a list passed to of must hold no nulls, while
        // simple filters them out first.
        fields = fields == null ? List.of() : List.copyOf(fields);
    }

    public static AuraExtensionScreen of(String title, String section, boolean showSaveButton, List<AuraUiField> fields) {
        return new AuraExtensionScreen(title, section, showSaveButton, fields);
    }

    /**
     * Drops a null array and any null fields, keeps the order of the rest and always turns the
     * save button on.
     */
    public static AuraExtensionScreen simple(String title, String section, AuraUiField... fields) {
        List<AuraUiField> values = new ArrayList<>();
        if (fields != null) {
            for (AuraUiField field : fields) {
                if (field != null) {
                    values.add(field);
                }
            }
        }
        return new AuraExtensionScreen(title, section, true, values);
    }
}
