/*
 * Collects the descriptive data sent with each profile: agent type and version, code release info,
 * optional fleet info, a runtime description, the garbage collector list and the shared error
 * counters. The convenience constructors compute the runtime and collector strings once, at
 * construction, from system properties and the JVM's management beans. Failures there are counted
 * in the passed ErrorsMetadata and replaced with an empty string. AgentMetadataIonWriter later
 * reads the getters to serialize everything, and the nested AgentInfo and CodeInfo each write
 * their own named struct.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonWriter;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeString;
import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeStruct;
import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeTimestamp;

public class AgentMetadata {

    private static final Logger LOG = Logger.getLogger(AgentMetadata.class.getName());

    private final AgentInfo agentInfo;
    private final CodeInfo codeInfo;
    private final FleetInfo fleetInfo;
    private final String runtimeVersion;
    /**
     * The convenience constructors hand this same object to findRuntimeVersion and findGcType, so
     * failures found while building this metadata appear in the counts written with it.
     */
    private final ErrorsMetadata errorsMetadata;
    private final String gcType;

    public AgentMetadata(AgentInfo agentInfo, CodeInfo codeInfo, FleetInfo fleetInfo, String runtimeVersion, ErrorsMetadata errorsMetadata, String gcType) {
        this.agentInfo = agentInfo;
        this.codeInfo = codeInfo;
        this.fleetInfo = fleetInfo;
        this.runtimeVersion = runtimeVersion;
        this.errorsMetadata = errorsMetadata;
        this.gcType = gcType;
    }


    /**
     * Arguments are evaluated left to right, so the runtime version is read before the collector
     * list. Both are computed afresh on every construction and are not cached.
     */
    public AgentMetadata(FleetInfo fleetInfo, ErrorsMetadata errorsMetadata, String integrationMode) {
        this(
                new AgentInfo(integrationMode),
                new CodeInfo(),
                fleetInfo,
                findRuntimeVersion(errorsMetadata),
                errorsMetadata,
                AgentMetadata.findGcType(errorsMetadata)
        );
    }

    /**
     * Same as the constructor above but without fleet info, so getFleetInfo returns empty and the
     * writer leaves out the fleetInfo field.
     */
    public AgentMetadata(ErrorsMetadata errorsMetadata, String integrationMode) {
        this(
                new AgentInfo(integrationMode),
                new CodeInfo(),
                null,
                findRuntimeVersion(errorsMetadata),
                errorsMetadata,
                AgentMetadata.findGcType(errorsMetadata)
        );
    }

    public static class AgentInfo {
        private static final String JAVA_AGENT = "CodeGuruProfiler-java";
        public static final String STANDALONE_INTEGRATION_MODE = "-standalone";
        public static final String CODE_INTEGRATION_MODE = "";

        private final String type;
        private final String version;

        /**
         * The type is the fixed agent prefix with integrationMode appended.
         * STANDALONE_INTEGRATION_MODE adds the -standalone suffix, CODE_INTEGRATION_MODE adds
         * nothing, and any other string is appended as given.
         */
        public AgentInfo(String integrationMode) {
            this.type = JAVA_AGENT + integrationMode;
            this.version = "1.0.1";
        }

        public AgentInfo(String type, String version) {
            this.type = type;
            this.version = version;
        }

        void write(IonWriter out, String fieldName) throws IOException {
            writeStruct(
                    out,
                    fieldName,
                    () -> {writeString(out, "type", type);
                        writeString(out, "version", version);
                    });
        }

        public String getType() {
            return type;
        }

        public String getVersion() {
            return version;
        }
    }

    public static class CodeInfo {
        private final String releaseVersion;
        private final Instant releaseDate;

        /**
         * Default release info; releaseDate is parsed from a fixed ISO-8601 instant and later
         * written as an Ion timestamp.
         */
        public CodeInfo() {
            this.releaseVersion = "1.0";
            this.releaseDate = Instant.parse("2019-12-02T00:00:00.000Z");
        }

        public CodeInfo(String releaseVersion, Instant releaseDate) {
            this.releaseVersion = releaseVersion;
            this.releaseDate = releaseDate;
        }

        void write(IonWriter out, String fieldName) throws IOException {
            writeStruct(
                    out,
                    fieldName,
                    () -> {
                        writeString(out, "releaseVersion", releaseVersion);
                        writeTimestamp(out, "releaseDate", releaseDate);
                    }
            );
        }

        String getReleaseVersion() {
            return releaseVersion;
        }

        Instant getReleaseDate() {
            return releaseDate;
        }
    }

    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    public CodeInfo getCodeInfo() {
        return codeInfo;
    }

    /**
     * fleetInfo is null when the two-argument constructor was used; the Optional keeps that null
     * away from callers.
     */
    public Optional<FleetInfo> getFleetInfo() {
        return Optional.ofNullable(fleetInfo);
    }

    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    public ErrorsMetadata getErrorsMetadata() {
        return errorsMetadata;
    }

    public String getGcType() {
        return gcType;
    }

    private static String findRuntimeVersion(ErrorsMetadata errorsMetadata) {
        try {
            // Joins VM name, VM version, runtime version, vendor, OS name, architecture and OS
            // version, in that order, with single spaces.
            return System.getProperty("java.vm.name") + " "
                    + System.getProperty("java.vm.version") + " "
                    + System.getProperty("java.runtime.version") + " "
                    + System.getProperty("java.vendor") + " "
                    + System.getProperty("os.name") + " "
                    + System.getProperty("os.arch") + " "
                    + System.getProperty("os.version");
        } catch (Exception e){
            // A failure, such as a SecurityException from System.getProperty, is counted as a
            // general error, and the runtime version becomes the empty string.
            errorsMetadata.record(LOG,
                    Level.INFO,
                    "Could not extract java runtime version: "
                            + e.getMessage(), null);
        }
        return "";
    }

    public static String findGcType(ErrorsMetadata errorsMetadata){
        try {
            StringBuilder gcTypes = new StringBuilder();
            List<GarbageCollectorMXBean> gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();

            for (GarbageCollectorMXBean gc : gcMXBeans) {
                // Each collector name is followed by a semicolon, so collectors named A and B give
                // "A;B;", and an empty collector list gives "".
                gcTypes.append(gc.getName() + ";");
            }

            return gcTypes.toString();
        } catch (Exception e) {
            // Counted under the GC-specific counter at CONFIG level with the exception attached,
            // unlike the runtime version failure above.
            errorsMetadata.recordGc(LOG,
                    Level.CONFIG,
                    "Could not extract java garbage collector", e);
        }
        return "";
    }

    @Override
    public String toString() {
        // Only the fleet info appears in the text form.
        return "AgentMetadata{" +
                "fleetInfo=" + fleetInfo +
                '}';
    }
}
