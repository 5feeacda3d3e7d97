// Stand-in for the Cumulus form API (Geyser/floodgate): labels and text inputs; a typed answer gives
// the inputs in order, separated by ';'.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import org.geysermc.cumulus.response.CustomFormResponse;

public final class CustomForm extends Form {
    /** A label has a null placeholder. */
    private record Component(String text, String placeholder) {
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
                    : "<" + component.text() + (component.placeholder().isBlank() ? "" : " (" + component.placeholder() + ")") + ">");
        }
        return line.toString();
    }

    @Override
    protected Object response(String typed) {
        String[] values = typed.split(";", -1);
        List<String> answers = new ArrayList<>();
        int next = 0;
        for (Component component : components) {
            answers.add(component.placeholder() == null ? null : next < values.length ? values[next++].trim() : "");
        }
        return new CustomFormResponse(answers);
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends Form.Builder<Builder, CustomForm, CustomFormResponse> {
        private final List<Component> components = new ArrayList<>();

        public Builder label(String text) { components.add(new Component(text, null)); return this; }
        public Builder input(String text, String placeholder) { components.add(new Component(text, placeholder == null ? "" : placeholder)); return this; }
        @Override
        public CustomForm build() { return new CustomForm(this); }
    }
}
