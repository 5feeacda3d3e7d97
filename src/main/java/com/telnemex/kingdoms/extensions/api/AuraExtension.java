/*
 * Lifecycle contract for an extension: onEnable must be implemented, while onDisable does nothing
 * unless overridden.
 */
package com.telnemex.kingdoms.extensions.api;

public interface AuraExtension {
    void onEnable(AuraExtensionContext context) throws Exception;

    default void onDisable(AuraExtensionContext context) throws Exception {
    }
}
