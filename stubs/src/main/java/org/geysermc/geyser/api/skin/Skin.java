// Stand-in for the Geyser API: skin texture.
package org.geysermc.geyser.api.skin;

public record Skin(String textureId, byte[] skinData) {
}
