// Stand-in for the Geyser API: a custom Bedrock block.
package org.geysermc.geyser.api.block.custom;

import org.geysermc.geyser.api.block.custom.component.CustomBlockComponents;

public class CustomBlockData {
    private final String name;
    private final CustomBlockComponents components;

    protected CustomBlockData(String name, CustomBlockComponents components) {
        this.name = name;
        this.components = components;
    }

    public String name() { return name; }
    public CustomBlockComponents components() { return components; }
    public CustomBlockState defaultBlockState() { return new CustomBlockState(name); }
}
