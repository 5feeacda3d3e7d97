// Stand-in for the Paper server API: only the members the plug-in calls.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.ProfileProperty;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface ResolvableProfile {
    String name();
    Set<ProfileProperty> properties();

    static Builder resolvableProfile() {
        return new Builder() {
            private String name;
            private final List<ProfileProperty> properties = new ArrayList<>();

            @Override public Builder name(String name) { this.name = name; return this; }
            @Override public Builder addProperty(ProfileProperty property) { properties.add(property); return this; }

            @Override public ResolvableProfile build() {
                String n = name;
                Set<ProfileProperty> p = Set.copyOf(properties);
                return new ResolvableProfile() {
                    @Override public String name() { return n; }
                    @Override public Set<ProfileProperty> properties() { return p; }
                };
            }
        };
    }

    interface Builder extends io.papermc.paper.datacomponent.DataComponentBuilder<ResolvableProfile> {
        Builder name(String name);
        Builder addProperty(ProfileProperty property);
    }
}
