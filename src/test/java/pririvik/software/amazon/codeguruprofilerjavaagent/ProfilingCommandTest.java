/*
 * Tests ProfilingCommand against a local TestServer. A short service period drives reporting, and
 * shouldProfile false keeps the agent polling without sampling. A validation error ends
 * scheduling, and an unreachable endpoint leaves the supplied parameters in use after one SDK
 * error.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import org.junit.jupiter.api.Test;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

import java.net.ServerSocket;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;
import static pririvik.software.amazon.codeguruprofilerjavaagent.TestServer.await;

class ProfilingCommandTest {

    private static ProfilerParameters params(String group) {
        return ProfilerParameters.builder().profilingGroupName(group).samplingInterval(Duration.ofMillis(100)).build();
    }

    /**
     * The command is cast back to ProfilingCommand to reach its parameters and error counter.
     */
    private static ProfilingCommand command(Profiler profiler) {
        return (ProfilingCommand) profiler.getProfilingCommand().get();
    }

    @Test
    void profilesAndReportsWithTheServicePeriod() throws Exception {
        try (TestServer server = TestServer.start("--period", "1")) {
            Profiler profiler = TestServer.profiler(params("g1"));
            profiler.start();
            try {
                // The default reporting interval is 5 min: a profile within seconds needs the service's 1 s.
                assertFalse(server.awaitProfiles("g1", 1).isEmpty());
                assertTrue(profiler.isRunning());
                assertEquals(Duration.ofSeconds(1), command(profiler).getParameters().getReportingInterval());
                assertEquals(0, command(profiler).getErrorsMetadata().getSdk());
            } finally {
                profiler.stop();
            }
        }
    }

    @Test
    void shouldProfileFalseKeepsAskingWithoutSampling() throws Exception {
        try (TestServer server = TestServer.start("--should-profile", "false", "--period", "1");
             StdoutCapture out = new StdoutCapture()) {
            Profiler profiler = TestServer.profiler(params("g2"));
            profiler.start();
            try {
                // For 2.5 s the profiler is checked every 20 ms and must never be profiling; with
                // a 1 s period, at least two ConfigureAgent calls answered 200 and nothing was
                // uploaded.
                long end = System.currentTimeMillis() + 2500;
                while (System.currentTimeMillis() < end) {
                    assertFalse(profiler.isProfiling());
                    Thread.sleep(20);
                }
                assertTrue(out.lines("POST /profilingGroups/g2/configureAgent 200").size() >= 2);
                assertTrue(profiler.isRunning());
                assertTrue(server.profiles("g2").isEmpty());
            } finally {
                profiler.stop();
            }
        }
    }

    @Test
    void validationErrorTerminatesAndUnreachableServiceKeepsDefaults() throws Exception {
        try (TestServer server = TestServer.start()) {
            // The group name is sent as bad%20name%21; afterwards scheduling ends and the profiler
            // is neither running nor profiling.
            Profiler bad = TestServer.profiler(
                params("bad name!").toBuilder().samplingInterval(Duration.ofMillis(500)).build());
            bad.start();
            ProfilingCommand command = command(bad);
            // Scheduling is on right after start, so the later false shows it was ended, not that
            // it never began.
            assertTrue(command.isProfilingScheduled());
            await(() -> !command.isProfilingScheduled());
            assertFalse(command.isProfilingScheduled());
            assertFalse(bad.isRunning());
            assertFalse(bad.isProfiling());
            bad.stop();
        }

        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The endpoint property is cleared in finally so it does not leak into later tests.
        System.setProperty("aws.endpointUrl", "http://localhost:" + closedPort);
        ProfilerParameters defaults = params("g3");
        Profiler profiler = TestServer.profiler(defaults);
        try {
            profiler.start();
            ProfilingCommand command = command(profiler);
            ErrorsMetadata errors = command.getErrorsMetadata();
            await(command::isProfiling);
            // The failed ConfigureAgent counts as exactly one SDK error, and the very same
            // defaults object stays in use while profiling goes on.
            assertEquals(1, errors.getSdk());
            assertSame(defaults, command.getParameters());
            assertTrue(profiler.isRunning());
        } finally {
            profiler.stop();
            System.clearProperty("aws.endpointUrl");
        }
    }
}
