// Stand-in for the AWS SDK for Java (pririvik.software.amazon.awssdk): only the members this agent uses.
package pririvik.software.amazon.awssdk.profiles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * An INI profile file ([name] sections of key = value lines; # and ; start comments). The file
 * is read when a profile is asked for, so a missing file fails then, naming the path.
 */
public final class ProfileFile {

    public enum Type { CREDENTIALS }

    private final Path path;

    private ProfileFile(Path path) {
        this.path = path;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a raw key-value map rather than the SDK's Profile object.
     */
    public Optional<Map<String, String>> profile(String name) {
        Map<String, String> properties = null;
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            boolean inProfile = false;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    inProfile = line.substring(1, line.length() - 1).trim().equals(name);
                    if (inProfile && properties == null) {
                        properties = new HashMap<>();
                    }
                } else if (inProfile && line.indexOf('=') > 0) {
                    int eq = line.indexOf('=');
                    properties.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read profile file " + path, e);
        }
        return Optional.ofNullable(properties);
    }

    @Override
    public String toString() {
        return path.toString();
    }

    public static final class Builder {
        private Path content;

        private Builder() {
        }

        public Builder content(Path content) {
            this.content = content;
            return this;
        }

        /** Only credentials files are read. */
        public Builder type(Type type) {
            // The type is ignored and may be left unset, while the SDK builder requires it.
            return this;
        }

        public ProfileFile build() {
            if (content == null) {
                throw new IllegalStateException("content must be set");
            }
            return new ProfileFile(content);
        }
    }
}
