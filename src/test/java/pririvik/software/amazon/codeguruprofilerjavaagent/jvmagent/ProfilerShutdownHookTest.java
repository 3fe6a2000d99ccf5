package pririvik.software.amazon.codeguruprofilerjavaagent.jvmagent;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import pririvik.software.amazon.codeguruprofilerjavaagent.Profiler;
import pririvik.software.amazon.codeguruprofilerjavaagent.ProfilerParameters;
import pririvik.software.amazon.codeguruprofilerjavaagent.TestServer;

import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ProfilerShutdownHookTest {

    private static Profiler startAndSample(String group, Duration minimumTimeForReporting) throws Exception {
        Profiler profiler = TestServer.profiler(ProfilerParameters.builder().profilingGroupName(group)
            .samplingInterval(Duration.ofMillis(100)).minimumTimeForReporting(minimumTimeForReporting).build());
        profiler.start();
        assertTrue(TestServer.await(profiler::isProfiling));
        // At a 100 ms interval, 300 ms gives about three samples: a window over H1's zero minimum
        // but well under H2's one minute.
        Thread.sleep(300);
        return profiler;
    }

    @Test
    void hookStopsTheProfilerAndPostsWhatWasSampled() throws Exception {
        // The reporting period (300 s) is far off: only the final flush can post.
        try (TestServer server = TestServer.start("--period", "300")) {
            Profiler profiler = startAndSample("H1", Duration.ZERO);
            Profiler young = startAndSample("H2", Duration.ofMinutes(1));
            new ProfilerShutdownHook(profiler).run();
            new ProfilerShutdownHook(young).run();
            assertFalse(profiler.isRunning());
            List<JsonNode> profiles = server.profiles("H1");
            assertEquals(1, profiles.size());
            assertTrue(profiles.get(0).path("callgraph").path("children").size() > 0);
            // a window younger than minimumTimeForReporting is not posted
            assertTrue(server.profiles("H2").isEmpty());
        }
    }
}
