package net.fabricmc.loader.api.metadata;

/** Stand-in for Fabric Loader's ModMetadata: what a mod's fabric.mod.json says of it. */
public interface ModMetadata {
    String getId();
}
