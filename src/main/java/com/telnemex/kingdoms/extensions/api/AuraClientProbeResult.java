/*
 * Outcome of a client probe: whether a modded client answered, its version, client hash, reported
 * public IP, scan time and findings, with nulls turned into empty values.
 */
package com.telnemex.kingdoms.extensions.api;

import java.util.List;

public record AuraClientProbeResult(
        boolean modClient,
        String modVersion,
        String clientHashSha256,
        String clientReportedPublicIp,
        long scannedAtEpochMillis,
        List<AuraClientProbeFinding> findings
) {
    public AuraClientProbeResult {
        modVersion = modVersion == null ? "" : modVersion;
        clientHashSha256 = clientHashSha256 == null ? "" : clientHashSha256;
        clientReportedPublicIp = clientReportedPublicIp == null ? "" : clientReportedPublicIp;
        // Findings become an unmodifiable copy, so hasFindings reflects exactly the list given at
        // construction.
        findings = findings == null ? List.of() : List.copyOf(findings);
    }

    /**
     * Used when there is no probe data: modClient is false, all strings are empty and there are no
     * findings, but the scan time is still set to the current time.
     */
    public static AuraClientProbeResult unavailable() {
        return new AuraClientProbeResult(false, "", "", "", System.currentTimeMillis(), List.of());
    }

    public boolean hasFindings() {
        return !findings.isEmpty();
    }
}
