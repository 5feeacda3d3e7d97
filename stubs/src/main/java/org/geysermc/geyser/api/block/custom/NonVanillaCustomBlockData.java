// Stand-in for the Geyser API: a custom block with its own namespace.
package org.geysermc.geyser.api.block.custom;

import org.geysermc.geyser.api.block.custom.component.CustomBlockComponents;

public final class NonVanillaCustomBlockData extends CustomBlockData {
    private final String namespace;
    private final boolean includedInCreativeInventory;

    private NonVanillaCustomBlockData(String namespace, String name, boolean creative, CustomBlockComponents components) {
        super(name, components);
        this.namespace = namespace;
        this.includedInCreativeInventory = creative;
    }

    public String namespace() { return namespace; }
    public boolean includedInCreativeInventory() { return includedInCreativeInventory; }

    @Override
    public CustomBlockState defaultBlockState() { return new CustomBlockState(namespace + ":" + name()); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String namespace = "";
        private String name = "";
        private boolean creative;
        private CustomBlockComponents components;

        public Builder namespace(String namespace) { this.namespace = namespace; return this; }
        public Builder name(String name) { this.name = name; return this; }
        public Builder includedInCreativeInventory(boolean creative) { this.creative = creative; return this; }
        public Builder components(CustomBlockComponents components) { this.components = components; return this; }
        public NonVanillaCustomBlockData build() { return new NonVanillaCustomBlockData(namespace, name, creative, components); }
    }
}
