// Stand-in for the Cumulus form API (Geyser/floodgate): a list of buttons.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import org.geysermc.cumulus.response.SimpleFormResponse;

public final class SimpleForm extends Form {
    private final String content;
    private final List<String> buttons;

    private SimpleForm(Builder builder) {
        super(builder);
        this.content = builder.content;
        this.buttons = List.copyOf(builder.buttons);
    }

    @Override
    public String describe() {
        StringBuilder line = new StringBuilder(title()).append(": ");
        if (!content.isBlank()) {
            line.append(content.replace('\n', ' ')).append(" || ");
        }
        for (int i = 0; i < buttons.size(); i++) {
            line.append(i == 0 ? "" : " | ").append('[').append(i).append("] ").append(buttons.get(i));
        }
        return line.toString();
    }

    @Override
    protected Object response(String typed) {
        try {
            // Cumulus gets the pressed button from the Bedrock client; here a typed index picks
            // it, and a non-number or out-of-range index counts as closing the form.
            int id = Integer.parseInt(typed);
            return id >= 0 && id < buttons.size() ? new SimpleFormResponse(id) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends Form.Builder<Builder, SimpleForm, SimpleFormResponse> {
        private String content = "";
        private final List<String> buttons = new ArrayList<>();

        public Builder content(String content) { this.content = content; return this; }
        public Builder button(String text) { buttons.add(text); return this; }
        @Override
        public SimpleForm build() { return new SimpleForm(this); }
    }
}
