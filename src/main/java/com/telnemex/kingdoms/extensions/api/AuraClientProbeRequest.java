/*
 * Describes what a client probe should collect: mod ids and class names to look for, plus flags
 * for loaded mods, the client hash and the public IP, and the URL for that IP lookup.
 */
package com.telnemex.kingdoms.extensions.api;

import java.util.List;

public record AuraClientProbeRequest(
        List<String> modIds,
        List<String> classNames,
        boolean includeLoadedMods,
        boolean includeClientHash,
        boolean includePublicIp,
        String publicIpLookupUrl
) {
    public AuraClientProbeRequest {
        // Both lists become unmodifiable copies, so later edits to the caller's lists don't reach
        // the request; List.copyOf also throws if a list holds a null element.
        modIds = modIds == null ? List.of() : List.copyOf(modIds);
        classNames = classNames == null ? List.of() : List.copyOf(classNames);
        publicIpLookupUrl = publicIpLookupUrl == null ? "" : publicIpLookupUrl;
    }

    /**
     * Shortcut that turns on loaded mods and the client hash, and turns off the public IP lookup
     * with no URL.
     */
    public static AuraClientProbeRequest of(List<String> modIds, List<String> classNames) {
        return new AuraClientProbeRequest(modIds, classNames, true, true, false, "");
    }
}
