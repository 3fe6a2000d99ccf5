package pririvik.software.amazon.codeguruprofilerjavaagent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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
        for (int i = 0; i < 200 && profiles(group).size() < count; i++) {
            Thread.sleep(100);
        }
        return profiles(group);
    }

    public List<JsonNode> profiles(final String group) throws IOException {
        final Path dir = profilesDir.resolve(group);
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(TestServer::readIon).collect(Collectors.toList());
        }
    }

    /** The Ion text of a profile is JSON but for its unquoted timestamps. */
    public static JsonNode readIon(final Path file) {
        try {
            return MAPPER.readTree(new String(Files.readAllBytes(file), "UTF-8")
                .replaceAll("(?<=[:\\[,])(\\d{4}-\\d\\d-\\d\\dT[0-9:.]+Z)", "\"$1\""));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A Profiler with the given parameters, reporting to this server with no fleet lookup. */
    public static Profiler profiler(final ProfilerParameters parameters) {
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
