// Stand-in for the Geyser API: the geometry a custom block uses.
package org.geysermc.geyser.api.block.custom.component;

public record GeometryComponent(String identifier) {
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String identifier = "";

        public Builder identifier(String identifier) { this.identifier = identifier; return this; }
        public GeometryComponent build() { return new GeometryComponent(identifier); }
    }
}
