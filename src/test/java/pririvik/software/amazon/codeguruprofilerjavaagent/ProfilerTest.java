/*
 * End-to-end tests that run profilers against a local TestServer and read its log from captured
 * stdout. They cover a library-built profiler reporting and stopping, the kill-switch file
 * blocking a start and halting a running profiler, and a tiny memory limit ending profiling.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import pririvik.software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import pririvik.software.amazon.awssdk.regions.Region;

import java.nio.file.Files;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;
import static pririvik.software.amazon.codeguruprofilerjavaagent.TestServer.await;

class ProfilerTest {

    private StdoutCapture out;

    /**
     * A fresh capture per test keeps one test's server log out of another's assertions.
     */
    @BeforeEach
    void captureServerLog() {
        out = new StdoutCapture();
    }

    @AfterEach
    void restore() {
        out.close();
    }

    /**
     * Every profiler here samples every 100 ms; only the group and the memory limit vary.
     */
    private static Profiler profiler(String group, long memoryUsageLimit) {
        return TestServer.profiler(ProfilerParameters.builder().profilingGroupName(group)
            .samplingInterval(Duration.ofMillis(100)).memoryUsageLimit(memoryUsageLimit).build());
    }

    @Test
    void libraryProfilerStartsReportsAndStops() throws Exception {
        try (TestServer server = TestServer.start("--period", "1")) {
            Profiler profiler = Profiler.builder().profilingGroupName("Lib1").awsRegionToReportTo(Region.of("us-east-1"))
                .awsCredentialsProvider(() -> AwsBasicCredentials.create("AKIDLIB", "s")).build();
            profiler.start();
            assertTrue(profiler.isRunning());
            assertTrue(await(profiler::isProfiling));
            assertFalse(server.awaitProfiles("Lib1", 1).isEmpty());
            profiler.stop();
            assertFalse(profiler.isRunning());
            // Shows an upload answered 204 and carried the builder's access key id, which the
            // client sends in the Authorization header.
            assertTrue(out.toString().contains("POST /profilingGroups/Lib1/agentProfile 204 AKIDLIB"), out::toString);
        }
    }

    @Test
    void killSwitchKeepsProfilerOffAndStopsARunningOneAtItsNextWindow() throws Exception {
        try (TestServer server = TestServer.start("--period", "1")) {
            // 10 << 20 is 10,485,760.
            Profiler running = profiler("K1", 10 << 20);
            running.start();
            assertTrue(await(running::isProfiling));
            // The switch is created only after the first profiler is profiling, so both refusing a
            // new start and stopping an existing run are tested; finally deletes it for later
            // tests.
            Files.createFile(KillSwitch.KILL_SWITCH_FILE.toPath());
            try {
                Profiler off = profiler("K2", 10 << 20);
                off.start();
                assertFalse(off.isRunning());
                assertTrue(await(() -> !running.isRunning()));
                assertFalse(out.toString().contains("K2/configureAgent"), out::toString);
            } finally {
                Files.deleteIfExists(KillSwitch.KILL_SWITCH_FILE.toPath());
                running.stop();
            }
        }
    }

    @Test
    void memoryLimitExceededSoonAfterStartStopsProfiling() throws Exception {
        // A 300 s period keeps the service schedule from intervening, so the stop is left to the
        // limit of 16.
        try (TestServer server = TestServer.start("--period", "300")) {
            Profiler profiler = profiler("M1", 16);
            profiler.start();
            assertTrue(profiler.isRunning());
            assertTrue(await(() -> !profiler.isRunning()));
            assertTrue(out.toString().contains("M1/configureAgent"), out::toString);
        }
    }
}
