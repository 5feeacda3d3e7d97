// Stand-in for the Geyser API: a full skin.
package org.geysermc.geyser.api.skin;

public record SkinData(Skin skin, Cape cape, SkinGeometry geometry) {
}
