// Stand-in for the Cumulus form API (Geyser/floodgate): the values of a custom form, by component index.
package org.geysermc.cumulus.response;

import java.util.List;

public final class CustomFormResponse {
    private final List<String> values;

    public CustomFormResponse(List<String> values) { this.values = values; }

    /** The text of the input at this component index; null for a label. */
    public String asInput(int index) { return values.get(index); }

    /** The state of the toggle at this component index. */
    public boolean asToggle(int index) { return Boolean.parseBoolean(values.get(index)); }
}
