// Stand-in for the Geyser API: texture and render settings of a block face.
package org.geysermc.geyser.api.block.custom.component;

public record MaterialInstance(String texture, String renderMethod, boolean faceDimming, boolean ambientOcclusion) {
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String texture = "";
        private String renderMethod = "opaque";
        private boolean faceDimming = true;
        private boolean ambientOcclusion = true;

        public Builder texture(String texture) { this.texture = texture; return this; }
        public Builder renderMethod(String renderMethod) { this.renderMethod = renderMethod; return this; }
        public Builder faceDimming(boolean faceDimming) { this.faceDimming = faceDimming; return this; }
        public Builder ambientOcclusion(boolean ambientOcclusion) { this.ambientOcclusion = ambientOcclusion; return this; }
        public MaterialInstance build() { return new MaterialInstance(texture, renderMethod, faceDimming, ambientOcclusion); }
    }
}
