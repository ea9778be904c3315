package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Stand-in for Fabric Loader: the loaded mods are the game itself, as
 * minecraft, and each mod whose fabric.mod.json is on the class path; it
 * creates the entrypoints that they name.
 */
public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<ModContainer> mods = new ArrayList<>();
    private final Map<String, List<String>> entrypoints = new HashMap<>();

    private FabricLoader() {
        // Unlike Fabric Loader, which also lists java and fabricloader, only minecraft and the
        // mods with a fabric.mod.json on the class path are listed here.
        addMod("minecraft");
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    addMod(json.get("id").getAsString());
                    if (!json.has("entrypoints")) continue;
                    for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                        for (JsonElement name : e.getValue().getAsJsonArray()) {
                            // Each entrypoint must be a plain class name string here, while Fabric
                            // Loader also accepts objects with an adapter and Class::member
                            // references.
                            entrypoints.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(name.getAsString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load the mods", e);
        }
    }

    private void addMod(String id) {
        ModMetadata metadata = () -> id;
        mods.add(() -> metadata);
    }

    public static FabricLoader getInstance() { return INSTANCE; }

    public Collection<ModContainer> getAllMods() { return Collections.unmodifiableList(mods); }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (String name : entrypoints.getOrDefault(key, List.of())) {
            try {
                out.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to create entrypoint " + name, e);
            }
        }
        return out;
    }
}
