/*
 * Starts StandInServer with a fresh temporary profiles directory plus the caller's flags and sets
 * the aws.endpointUrl system property to its port; close stops the server and clears that
 * property. The property is JVM-wide, so a second open server repoints it and closing either one
 * clears it. Stored profiles are read from the directory <profilesDir>/<group>, one file per
 * profile, and turned into JSON by readIon. The static helpers give polling, an environment
 * override, a fixed Lambda context and a Profiler wired to report here.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadataProvider;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;
import standin.StandInServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs the stand-in server on a free port, points the agent's endpoint setting at it, and reads
 * back the profiles it stored.
 */
public final class TestServer implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public final Path profilesDir;
    public final StandInServer server;

    private TestServer(final String... flags) throws IOException {
        profilesDir = Files.createTempDirectory("profiles");
        // The caller's flags are appended after the port and directory flags.
        final List<String> args = new ArrayList<>(Arrays.asList("--port", "0", "--profiles-dir", profilesDir.toString()));
        args.addAll(Arrays.asList(flags));
        server = StandInServer.start(args.toArray(new String[0]));
        System.setProperty("aws.endpointUrl", "http://localhost:" + server.port());
    }

    public static TestServer start(final String... flags) {
        try {
            return new TestServer(flags);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits up to 20 s until the group has at least count profiles, and returns them as JSON. */
    public List<JsonNode> awaitProfiles(final String group, final int count) throws Exception {
        // Checks every 100 ms, at most 200 times, then returns whatever is stored, which can be
        // fewer than count, so callers must assert on the size themselves.
        for (int i = 0; i < 200 && profiles(group).size() < count; i++) {
            Thread.sleep(100);
        }
        return profiles(group);
    }

    public List<JsonNode> profiles(final String group) throws IOException {
        final Path dir = profilesDir.resolve(group);
        // A group with nothing stored yet has no directory, which gives an empty list rather than
        // an error.
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(dir)) {
            // One unreadable file fails the whole call with UncheckedIOException; Files.list gives
            // no fixed order, so index 0 is not necessarily the oldest profile.
            return files.map(file -> {
                try {
                    return readIon(new String(Files.readAllBytes(file), "UTF-8"));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).collect(Collectors.toList());
        }
    }

    /** The Ion text of a profile is JSON but for its unquoted timestamps. */
    public static JsonNode readIon(final String ion) throws IOException {
        // The lookbehind quotes only a timestamp that directly follows ':', '[' or ',', that is,
        // one in value position: :<timestamp>, becomes :"<timestamp>",. A timestamp at the start
        // of a string follows a '"' and is left as it is.
        return MAPPER.readTree(ion.replaceAll("(?<=[:\\[,])(\\d{4}-\\d\\d-\\d\\dT[0-9:.]+Z)", "\"$1\""));
    }

    /** Polls the condition for up to 5 s. */
    public static boolean await(final BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms, at most 250 times; the result is a fresh check made after the loop,
        // so a condition that turns true on the last round still counts.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The given variables over the real environment. */
    public static EnvironmentReader environment(final Map<String, String> variables) {
        return new EnvironmentReader() {
            @Override
            public String get(final String name) {
                // A name missing from the map falls back to System.getenv, which gives null when
                // the real environment lacks it too.
                return variables.getOrDefault(name, System.getenv(name));
            }
        };
    }

    public static final String FUNCTION_ARN = "arn:aws:lambda:us-east-1:123456789012:function:fn:1";

    /** A Lambda invocation's context with 9000 ms left. */
    public static Context context(final String requestId, final int memoryLimitInMB) {
        return new Context() {
            public String getInvokedFunctionArn() {
                return FUNCTION_ARN;
            }

            public int getMemoryLimitInMB() {
                return memoryLimitInMB;
            }

            public String getAwsRequestId() {
                return requestId;
            }

            public int getRemainingTimeInMillis() {
                return 9000;
            }
        };
    }

    /** A Profiler with the given parameters, reporting to this server with no fleet lookup. */
    public static Profiler profiler(final ProfilerParameters parameters) {
        // One ErrorsMetadata goes to the client builder, the final parameters and the agent
        // metadata, so errors from any of them add to the same counts.
        final ErrorsMetadata errors = new ErrorsMetadata();
        return new Profiler(parameters, ProfilerFinalParameters.builder()
            .codeGuruClientBuilder(CodeGuruProfilerSDKClientProvider.builder()
                .profilingGroupName(parameters.getProfilingGroupName()).errorsMetadata(errors))
            .errorsMetadata(errors)
            .agentMetadata(AgentMetadataProvider.buildAgentMetadata(false, errors, ""))
            .build());
    }

    @Override
    public void close() {
        server.stop();
        System.clearProperty("aws.endpointUrl");
    }
}
