// Stand-in for the AWS SDK for Java (pririvik.software.amazon.awssdk): only the members this agent uses.
package pririvik.software.amazon.awssdk.regions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A region by its id, e.g. us-west-2. One instance per id, so regions compare by identity too.
 */
public final class Region {

    private static final Map<String, Region> REGIONS = new ConcurrentHashMap<>();

    private final String id;

    private Region(String id) {
        this.id = id;
    }

    public static Region of(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("Region id must not be blank");
        }
        return REGIONS.computeIfAbsent(id, Region::new);
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
