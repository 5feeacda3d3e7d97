// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.profile.PlayerTextures;

/** A profile with properties and URL textures; update() completes it offline (no Mojang lookup). */
public class StandinProfile implements PlayerProfile {
    private UUID id;
    private final String name;
    private final Set<ProfileProperty> properties = new LinkedHashSet<>();
    private Textures textures = new Textures();

    StandinProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public Set<ProfileProperty> getProperties() { return properties; }

    @Override
    public void setProperty(ProfileProperty property) {
        removeProperty(property.getName());
        properties.add(property);
    }

    @Override public boolean removeProperty(String property) { return properties.removeIf(p -> p.getName().equals(property)); }
    /**
     * This returns a copy, so changes made to the returned textures reach this profile only
     * through setTextures, whereas Paper's textures write through to the profile. The textures are
     * also kept apart from the properties, so a textures property is neither read nor written.
     */
    @Override public PlayerTextures getTextures() { return textures.copy(); }

    @Override
    public void setTextures(PlayerTextures value) {
        textures = new Textures();
        if (value != null) {
            textures.setSkin(value.getSkin(), value.getSkinModel());
            textures.setCape(value.getCape());
        }
    }

    @Override public boolean isComplete() { return id != null && name != null && !name.isEmpty(); }

    @Override
    public CompletableFuture<org.bukkit.profile.PlayerProfile> update() {
        StandinProfile copy = copy();
        if (copy.id == null && name != null) copy.id = StandinServer.offlineUuid(name);
        return CompletableFuture.completedFuture(copy);
    }

    StandinProfile copy() {
        StandinProfile c = new StandinProfile(id, name);
        c.properties.addAll(properties);
        c.textures = textures.copy();
        return c;
    }

    static final class Textures implements PlayerTextures {
        private URL skin;
        private SkinModel model = SkinModel.CLASSIC;
        private URL cape;

        @Override public URL getSkin() { return skin; }

        @Override
        public void setSkin(URL url, SkinModel skinModel) {
            skin = url;
            model = skinModel == null ? SkinModel.CLASSIC : skinModel;
        }

        @Override public SkinModel getSkinModel() { return model; }
        @Override public URL getCape() { return cape; }
        @Override public void setCape(URL url) { cape = url; }

        Textures copy() {
            Textures t = new Textures();
            t.skin = skin;
            t.model = model;
            t.cape = cape;
            return t;
        }
    }
}
