// Stand-in for the Cumulus form API (Geyser/floodgate): a form's text and its answer handlers.
package org.geysermc.cumulus.form;

import java.util.function.Consumer;

public abstract class Form {
    private final String title;
    private final Consumer<Object> validHandler;
    private final Runnable closedHandler;

    @SuppressWarnings("unchecked")
    protected Form(Builder<?, ?, ?> builder) {
        this.title = builder.title;
        this.validHandler = (Consumer<Object>) builder.validHandler;
        this.closedHandler = builder.closedHandler;
    }

    public String title() { return title; }

    /** The form as one console line, choices numbered as they are answered. */
    public abstract String describe();

    /** The response for a typed answer, or null when the answer does not fit the form. */
    protected abstract Object response(String typed);

    /** Delivers a typed answer; null or an answer that does not fit counts as closing the form. */
    public void answer(String typed) {
        Object response = typed == null ? null : response(typed.trim());
        if (response == null) {
            closedHandler.run();
        } else {
            validHandler.accept(response);
        }
    }

    public abstract static class Builder<B extends Builder<B, F, R>, F extends Form, R> {
        private String title = "";
        private Consumer<R> validHandler = response -> { };
        private Runnable closedHandler = () -> { };

        @SuppressWarnings("unchecked")
        protected B self() { return (B) this; }

        public B title(String title) { this.title = title; return self(); }
        public B validResultHandler(Consumer<R> handler) { this.validHandler = handler; return self(); }
        public B closedOrInvalidResultHandler(Runnable handler) { this.closedHandler = handler; return self(); }
        public abstract F build();
    }
}
