// Stand-in for the Cumulus form API (Geyser/floodgate): a question with two buttons.
package org.geysermc.cumulus.form;

import org.geysermc.cumulus.response.ModalFormResponse;

public final class ModalForm extends Form {
    private final String content;
    private final String button1;
    private final String button2;

    private ModalForm(Builder builder) {
        super(builder);
        this.content = builder.content;
        this.button1 = builder.button1;
        this.button2 = builder.button2;
    }

    @Override
    public String describe() {
        return title() + ": " + content.replace('\n', ' ') + " || [0] " + button1 + " | [1] " + button2;
    }

    @Override
    protected Object response(String typed) {
        // Cumulus gets the pressed button from the Bedrock client; here a typed "0" or "1" picks
        // it, and any other text counts as closing the form.
        return switch (typed) {
            case "0" -> new ModalFormResponse(true);
            case "1" -> new ModalFormResponse(false);
            default -> null;
        };
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends Form.Builder<Builder, ModalForm, ModalFormResponse> {
        private String content = "";
        private String button1 = "";
        private String button2 = "";

        public Builder content(String content) { this.content = content; return this; }
        public Builder button1(String text) { this.button1 = text; return this; }
        public Builder button2(String text) { this.button2 = text; return this; }
        @Override
        public ModalForm build() { return new ModalForm(this); }
    }
}
