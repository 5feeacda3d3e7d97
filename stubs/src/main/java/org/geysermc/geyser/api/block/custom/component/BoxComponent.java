// Stand-in for the Geyser API: a block box in pixels.
package org.geysermc.geyser.api.block.custom.component;

public record BoxComponent(float originX, float originY, float originZ, float sizeX, float sizeY, float sizeZ) {
    public static BoxComponent fullBox() { return new BoxComponent(-8, 0, -8, 16, 16, 16); }
    public static BoxComponent emptyBox() { return new BoxComponent(0, 0, 0, 0, 0, 0); }
}
