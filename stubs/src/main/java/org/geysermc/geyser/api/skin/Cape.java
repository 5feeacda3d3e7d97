// Stand-in for the Geyser API: cape texture.
package org.geysermc.geyser.api.skin;

public record Cape(String textureId, String capeId, byte[] capeData, boolean failed) {
}
