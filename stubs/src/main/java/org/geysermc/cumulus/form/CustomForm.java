// Stand-in for the Cumulus form API (Geyser/floodgate): labels, text inputs and toggles; a typed answer
// gives the inputs and toggles (true or false) in order, separated by ';'. An empty answer keeps the
// field's default, as an untouched field does.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import org.geysermc.cumulus.response.CustomFormResponse;

public final class CustomForm extends Form {
    /** A label has a null placeholder; a toggle's default is "true" or "false". */
    private record Component(String text, String placeholder, String defaultText, boolean toggle) {
    }

    private final List<Component> components;

    private CustomForm(Builder builder) {
        super(builder);
        this.components = List.copyOf(builder.components);
    }

    @Override
    public String describe() {
        StringJoiner line = new StringJoiner(" | ", title() + ": ", "");
        for (Component component : components) {
            line.add(component.placeholder() == null
                    ? component.text().replace('\n', ' ')
                    : "<" + component.text() + (component.placeholder().isBlank() ? "" : " (" + component.placeholder() + ")")
                    + (component.defaultText().isBlank() ? "" : " = " + component.defaultText().replace('\n', ' ')) + ">");
        }
        return line.toString();
    }

    @Override
    protected Object response(String typed) {
        String[] values = typed.split(";", -1);
        List<String> answers = new ArrayList<>();
        int next = 0;
        for (Component component : components) {
            String value = component.placeholder() == null ? null : next < values.length ? values[next++].trim() : "";
            if (value != null && value.isEmpty()) {
                value = component.defaultText();
            }
            // Cumulus gets toggle states from the Bedrock client; here a typed toggle value other
            // than exactly true or false makes the whole answer count as closing the form.
            if (component.toggle() && !value.equals("true") && !value.equals("false")) {
                return null;
            }
            answers.add(value);
        }
        return new CustomFormResponse(answers);
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends Form.Builder<Builder, CustomForm, CustomFormResponse> {
        private final List<Component> components = new ArrayList<>();

        public Builder label(String text) { components.add(new Component(text, null, "", false)); return this; }
        public Builder input(String text, String placeholder) { return input(text, placeholder, ""); }
        public Builder input(String text, String placeholder, String defaultText) {
            components.add(new Component(text, placeholder == null ? "" : placeholder, defaultText == null ? "" : defaultText, false));
            return this;
        }
        public Builder toggle(String text, boolean defaultValue) { components.add(new Component(text, "true/false", Boolean.toString(defaultValue), true)); return this; }
        @Override
        public CustomForm build() { return new CustomForm(this); }
    }
}
