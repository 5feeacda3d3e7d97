// Stand-in for the Geyser API: skin geometry, with the two standard player models.
package org.geysermc.geyser.api.skin;

public record SkinGeometry(String geometryName, String geometryData) {
    public static final SkinGeometry WIDE = new SkinGeometry("{\"geometry\":{\"default\":\"geometry.humanoid.custom\"}}", "");
    public static final SkinGeometry SLIM = new SkinGeometry("{\"geometry\":{\"default\":\"geometry.humanoid.customSlim\"}}", "");
}
