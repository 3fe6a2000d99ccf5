package pririvik.software.amazon.codeguruprofilerjavaagent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import pririvik.software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import pririvik.software.amazon.awssdk.regions.Region;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class ProfilerTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @BeforeEach
    void captureServerLog() {
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
        System.out.print(out);
    }

    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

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
            assertTrue(out.toString().contains("POST /profilingGroups/Lib1/agentProfile 204 AKIDLIB"), out::toString);
        }
    }

    @Test
    void killSwitchKeepsProfilerOffAndStopsARunningOneAtItsNextWindow() throws Exception {
        try (TestServer server = TestServer.start("--period", "1")) {
            Profiler running = profiler("K1", 10 << 20);
            running.start();
            assertTrue(await(running::isProfiling));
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
        try (TestServer server = TestServer.start("--period", "300")) {
            Profiler profiler = profiler("M1", 16);
            profiler.start();
            assertTrue(profiler.isRunning());
            assertTrue(await(() -> !profiler.isRunning()));
            assertTrue(out.toString().contains("M1/configureAgent"), out::toString);
        }
    }
}
