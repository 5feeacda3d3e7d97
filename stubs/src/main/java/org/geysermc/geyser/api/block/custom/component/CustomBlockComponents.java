// Stand-in for the Geyser API: the components of a custom block.
package org.geysermc.geyser.api.block.custom.component;

import java.util.LinkedHashMap;
import java.util.Map;

public record CustomBlockComponents(String displayName, GeometryComponent geometry, BoxComponent selectionBox,
                                    BoxComponent collisionBox, int lightEmission, int lightDampening,
                                    Map<String, MaterialInstance> materialInstances) {
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String displayName = "";
        private GeometryComponent geometry;
        private BoxComponent selectionBox = BoxComponent.fullBox();
        private BoxComponent collisionBox = BoxComponent.fullBox();
        private int lightEmission;
        private int lightDampening = 15;
        private final Map<String, MaterialInstance> materialInstances = new LinkedHashMap<>();

        public Builder displayName(String displayName) { this.displayName = displayName; return this; }
        public Builder geometry(GeometryComponent geometry) { this.geometry = geometry; return this; }
        public Builder selectionBox(BoxComponent box) { this.selectionBox = box; return this; }
        public Builder collisionBox(BoxComponent box) { this.collisionBox = box; return this; }
        public Builder lightEmission(int level) { this.lightEmission = level; return this; }
        public Builder lightDampening(int level) { this.lightDampening = level; return this; }
        public Builder materialInstance(String face, MaterialInstance material) { materialInstances.put(face, material); return this; }

        public CustomBlockComponents build() {
            return new CustomBlockComponents(displayName, geometry, selectionBox, collisionBox, lightEmission,
                    lightDampening, Map.copyOf(materialInstances));
        }
    }
}
