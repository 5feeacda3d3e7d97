// Stand-in for the Geyser API: a custom block with its own namespace.
package org.geysermc.geyser.api.block.custom;

import org.geysermc.geyser.api.block.custom.component.CustomBlockComponents;

public final class NonVanillaCustomBlockData extends CustomBlockData {
    private final String namespace;

    private NonVanillaCustomBlockData(String namespace, String name, CustomBlockComponents components) {
        super(name, components);
        this.namespace = namespace;
    }

    @Override
    public CustomBlockState defaultBlockState() { return new CustomBlockState(namespace + ":" + name()); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String namespace = "";
        private String name = "";
        private CustomBlockComponents components;

        public Builder namespace(String namespace) { this.namespace = namespace; return this; }
        public Builder name(String name) { this.name = name; return this; }
        /** The stand-in has no creative inventory to list the block in. */
        public Builder includedInCreativeInventory(boolean creative) { return this; }
        public Builder components(CustomBlockComponents components) { this.components = components; return this; }
        public NonVanillaCustomBlockData build() { return new NonVanillaCustomBlockData(namespace, name, components); }
    }
}
