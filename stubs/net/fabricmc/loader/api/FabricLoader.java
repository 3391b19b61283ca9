// Stand-in for Fabric Loader's FabricLoader: the config folder (run/config) and this mod's container.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        Path dir = Path.of("run", "config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    /** Only the mod described by {@code /fabric.mod.json} on the classpath is known. */
    public Optional<ModContainer> getModContainer(String id) {
        try (InputStream in = FabricLoader.class.getResourceAsStream("/fabric.mod.json")) {
            if (in == null) return Optional.empty();
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!json.has("id") || !id.equals(json.get("id").getAsString())) return Optional.empty();
            // A missing version gives 0.0.0 here; Fabric Loader requires a version in
            // fabric.mod.json and will not load the mod without one.
            String version = json.has("version") ? json.get("version").getAsString() : "0.0.0";
            return Optional.of(new ModContainer(version));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
