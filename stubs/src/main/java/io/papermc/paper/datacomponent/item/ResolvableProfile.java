// Stand-in for the Paper server API: only the members the plug-in calls.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.ProfileProperty;

/** Nothing in the stand-in reads a mannequin's profile, so the builder keeps nothing. */
public interface ResolvableProfile {
    static Builder resolvableProfile() {
        return new Builder() {
            @Override public Builder name(String name) { return this; }
            @Override public Builder addProperty(ProfileProperty property) { return this; }
            @Override public ResolvableProfile build() { return new ResolvableProfile() { }; }
        };
    }

    interface Builder extends io.papermc.paper.datacomponent.DataComponentBuilder<ResolvableProfile> {
        Builder name(String name);
        Builder addProperty(ProfileProperty property);
    }
}
