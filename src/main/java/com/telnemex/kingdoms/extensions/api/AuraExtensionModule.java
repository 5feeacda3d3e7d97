/*
 * Describes one screen an extension adds: id, text and icon, a visibility rule, a screen builder,
 * and a submit handler that does nothing unless overridden.
 */
package com.telnemex.kingdoms.extensions.api;

import org.bukkit.entity.Player;

public interface AuraExtensionModule {
    String id();
    String title();
    String description();
    String iconKey();

    default boolean adminOnly() {
        return false;
    }

    /**
     * By default every viewer sees a module that isn't admin-only, and only admin viewers see one
     * that is.
     */
    default boolean visibleTo(Player viewer, boolean adminViewer) {
        return !adminOnly() || adminViewer;
    }

    /**
     * These context-aware overloads fall back to the fixed title and description, so overriding
     * them lets a module supply text that depends on the context.
     */
    default String title(AuraExtensionContext context) {
        return title();
    }

    default String description(AuraExtensionContext context) {
        return description();
    }

    AuraExtensionScreen buildScreen(Player viewer, boolean adminViewer, AuraExtensionContext context);

    default void handleSubmit(AuraUiSubmitContext context) throws Exception {
    }
}
