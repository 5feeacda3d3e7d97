/*
 * Registers Bedrock custom blocks through Geyser and maps note block states onto them, so Bedrock
 * clients see those states as portal blocks. enable subscribes to Geyser's custom block definition
 * event only when Geyser-Spigot is running, and shutdown unregisters the same registrar. When the
 * event fires, 64 index variants are built twice, once without collision and once with a full
 * collision box. Each block is registered before the overrides that point note block states at it.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.block.custom.CustomBlockData;
import org.geysermc.geyser.api.block.custom.NonVanillaCustomBlockData;
import org.geysermc.geyser.api.block.custom.component.BoxComponent;
import org.geysermc.geyser.api.block.custom.component.CustomBlockComponents;
import org.geysermc.geyser.api.block.custom.component.GeometryComponent;
import org.geysermc.geyser.api.block.custom.component.MaterialInstance;
import org.geysermc.geyser.api.event.EventRegistrar;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineCustomBlocksEvent;

public final class BedrockPortalBridge {

    private final Main plugin;
    private final EventRegistrar eventRegistrar;
    /**
     * True only after a successful subscribe; shutdown uses it to skip unregistering when enable
     * never succeeded.
     */
    private boolean enabled;

    public BedrockPortalBridge(Main plugin) {
        this.plugin = plugin;
        this.eventRegistrar = EventRegistrar.of(this);
    }

    public boolean enable() {
        if (!plugin.getServer().getPluginManager().isPluginEnabled("Geyser-Spigot")) {
            return false;
        }
        // Any Throwable is caught, including linkage errors when the Geyser API classes cannot be
        // loaded, so the plugin keeps running without the blocks.
        try {
            GeyserApi.api().eventBus().subscribe(eventRegistrar, GeyserDefineCustomBlocksEvent.class, this::onDefineCustomBlocks);
            enabled = true;
            return true;
        } catch (Throwable t) {
            enabled = false;
            plugin.getLogger().warning("Falha ao iniciar bloco Bedrock do portal proxy: "
                    + t.getClass().getSimpleName() + " - " + t.getMessage());
            return false;
        }
    }

    public void shutdown() {
        if (!enabled) {
            return;
        }
        try {
            GeyserApi.api().eventBus().unregisterAll(eventRegistrar);
        } catch (Throwable ignored) {
        }
        enabled = false;
    }

    private void onDefineCustomBlocks(GeyserDefineCustomBlocksEvent event) {
        // One material instance is shared by every face of all 128 blocks: the "portal" texture
        // with blended rendering and no face dimming or ambient occlusion.
        MaterialInstance material = MaterialInstance.builder()
                .texture("portal")
                .renderMethod("blend")
                .faceDimming(false)
                .ambientOcclusion(false)
                .build();

        CustomBlockData[] visual = new CustomBlockData[64];
        CustomBlockData[] solid = new CustomBlockData[64];
        // Both arrays are filled in the same loop so visual[i] and solid[i] share index i, and
        // registerOverrides relies on that pairing.
        for (int i = 0; i < 64; i++) {
            visual[i] = createPortalBlock("aura_proxy_portal_" + i, i, false, material);
            solid[i] = createPortalBlock("aura_proxy_portal_solid_" + i, i, true, material);
            event.register(visual[i]);
            event.register(solid[i]);
        }
        // Overrides come after every block is registered because they read defaultBlockState from
        // the built data.
        registerOverrides(event, visual, solid);
    }

    /**
     * The index selects the geometry identifier, so each variant needs a geometry named with its
     * index; solid only changes the collision box, and the selection box is full either way.
     */
    private CustomBlockData createPortalBlock(String name, int index, boolean solid, MaterialInstance material) {
        CustomBlockComponents components = CustomBlockComponents.builder()
                .displayName("Aura Proxy Portal")
                .geometry(GeometryComponent.builder()
                        .identifier("geometry.aura_proxy_portal_" + index)
                        .build())
                .selectionBox(BoxComponent.fullBox())
                .collisionBox(solid ? BoxComponent.fullBox() : BoxComponent.emptyBox())
                .lightEmission(10)
                .lightDampening(0)
                .materialInstance("*", material)
                .materialInstance("up", material)
                .materialInstance("down", material)
                .materialInstance("north", material)
                .materialInstance("south", material)
                .materialInstance("east", material)
                .materialInstance("west", material)
                .build();
        return NonVanillaCustomBlockData.builder()
                .namespace("aura")
                .name(name)
                .includedInCreativeInventory(false)
                .components(components)
                .build();
    }

    private void registerOverrides(GeyserDefineCustomBlocksEvent event,
                                   CustomBlockData[] visual,
                                   CustomBlockData[] solid) {
        // This one state sits outside the 64 mapped states and is shown as the last solid variant.
        event.registerOverride("minecraft:note_block[instrument=bit,note=24,powered=false]",
                solid[63].defaultBlockState());
        // Unpowered states become the walk-through visual block and powered ones the solid block;
        // for example index 30 maps banjo note 5 to visual[30] and its powered form to solid[30].
        for (int i = 0; i < 64; i++) {
            event.registerOverride(noteBlockState(i, false), visual[i].defaultBlockState());
            event.registerOverride(noteBlockState(i, true), solid[i].defaultBlockState());
        }
    }

    /**
     * Spreads 64 indices over three instruments: 0 to 24 use pling with the note equal to the
     * index, 25 to 49 use banjo with index minus 25, and 50 to 63 use bell with index minus 50, so
     * bell only uses notes 0 to 13.
     */
    private String noteBlockState(int index, boolean powered) {
        // Clamping keeps any out-of-range index within the 64 states, so 70 becomes bell note 13
        // and -5 becomes pling note 0.
        int safeIndex = Math.max(0, Math.min(63, index));
        String instrument;
        int note;
        if (safeIndex < 25) {
            instrument = "pling";
            note = safeIndex;
        } else if (safeIndex < 50) {
            instrument = "banjo";
            note = safeIndex - 25;
        } else {
            instrument = "bell";
            note = safeIndex - 50;
        }
        return "minecraft:note_block[instrument=" + instrument
                + ",note=" + note
                + ",powered=" + powered + "]";
    }
}
