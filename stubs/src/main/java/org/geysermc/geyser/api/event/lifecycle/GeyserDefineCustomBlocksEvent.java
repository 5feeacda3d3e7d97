// Stand-in for the Geyser API: collects custom blocks and Java block-state overrides.
package org.geysermc.geyser.api.event.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.geysermc.geyser.api.block.custom.CustomBlockData;
import org.geysermc.geyser.api.block.custom.CustomBlockState;

public final class GeyserDefineCustomBlocksEvent {
    private final List<CustomBlockData> blocks = new ArrayList<>();
    private final Map<String, CustomBlockState> overrides = new LinkedHashMap<>();

    public void register(CustomBlockData block) { blocks.add(block); }
    public void registerOverride(String javaState, CustomBlockState state) { overrides.put(javaState, state); }
    public List<CustomBlockData> blocks() { return blocks; }
    public Map<String, CustomBlockState> overrides() { return overrides; }
}
