package com.raldaro.discordrelay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One JSON settings file, always read and saved through Settings.validate. */
public final class ConfigStore {
    public static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path path;
    private final List<Settings.Option> options;
    private Map<String, String> values;
    private String problem = "";
    private long revision;

    /**
     * A missing file is written with the defaults. A file that can't be read or fails validation
     * is left as it is, and the defaults are used until it is fixed.
     */
    public ConfigStore(Path path, List<Settings.Option> options) {
        this.path = path;
        this.options = options;
        values = Collections.unmodifiableMap(Settings.defaults(options));
        try {
            if (Files.exists(path)) values = Settings.validate(options, decode(JsonParser.parseString(Files.readString(path)).getAsJsonObject()));
            else write(values);
        } catch (IOException | RuntimeException error) {
            problem = path.getFileName() + " could not be used (" + error.getMessage() + "). Defaults are in use and saving is off until the file is fixed.";
        }
    }

    public static Map<String, String> decode(JsonObject json) {
        Map<String, String> values = new LinkedHashMap<>();
        json.entrySet().forEach(entry -> values.put(entry.getKey(), entry.getValue().getAsString()));
        return values;
    }

    public Map<String, String> values() { return values; }

    public Map<String, String> publicValues() {
        Map<String, String> shown = new LinkedHashMap<>(values);
        shown.remove("botToken");
        return shown;
    }

    public String problem() { return problem; }

    public long revision() { return revision; }

    /**
     * The revision must be the one the values were read at, so one operator can't overwrite
     * another's save unseen. With keepToken a blank botToken keeps the stored one.
     */
    public synchronized void save(Map<String, String> input, long revision, boolean keepToken) throws IOException {
        if (!problem.isEmpty()) throw new IllegalArgumentException(problem);
        if (revision != this.revision) throw new IllegalArgumentException("Settings were changed since they were loaded. Refresh and try again.");
        Map<String, String> merged = new LinkedHashMap<>(input);
        if (keepToken && merged.getOrDefault("botToken", "").isBlank()) merged.put("botToken", values.get("botToken"));
        Map<String, String> next = Settings.validate(options, merged);
        // The new values take effect only once they are on disk
        write(next);
        values = next;
        this.revision++;
    }

    private void write(Map<String, String> values) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        Files.writeString(path, JSON.toJson(values));
    }
}
