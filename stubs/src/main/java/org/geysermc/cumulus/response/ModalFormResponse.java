// Stand-in for the Cumulus form API (Geyser/floodgate): which of the two buttons was pressed.
package org.geysermc.cumulus.response;

public record ModalFormResponse(boolean clickedFirst) {
}
