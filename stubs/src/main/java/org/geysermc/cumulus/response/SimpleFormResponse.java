// Stand-in for the Cumulus form API (Geyser/floodgate): the button a player pressed.
package org.geysermc.cumulus.response;

public record SimpleFormResponse(int clickedButtonId) {
}
