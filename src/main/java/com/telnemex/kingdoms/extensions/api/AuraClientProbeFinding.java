/*
 * Immutable record for one item reported by a client probe; the constructor turns every null
 * component into an empty string.
 */
package com.telnemex.kingdoms.extensions.api;

public record AuraClientProbeFinding(
        String type,
        String id,
        String value,
        String detail
) {
    public AuraClientProbeFinding {
        type = type == null ? "" : type;
        id = id == null ? "" : id;
        value = value == null ? "" : value;
        detail = detail == null ? "" : detail;
    }
}
