/*
 * Checks that pausing a ProfilerWithPause holds off samples and that resuming waits only for the
 * part of the 2000 ms interval that was left at the pause. The test resumes to start sampling and
 * waits for the first sample. It pauses about 1500 ms after that sample and sits past the time the
 * next one was due. It then resumes and measures how long the next sample takes. profiler.stop
 * sits in finally so that sampling ends even when an assertion fails.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import org.junit.jupiter.api.Test;
import pririvik.com.amazonaws.services.lambda.runtime.Context;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ProfilingCommandWithPauseTest {

    @Test
    void pauseHoldsSamplingAndResumeWaitsOnlyTheRestOfTheInterval() throws Exception {
        // These values override the real environment through TestServer.environment, and the
        // memory size matches the 512 MiB context.
        Map<String, String> env = Map.of("AWS_LAMBDA_FUNCTION_MEMORY_SIZE", "512", "AWS_EXECUTION_ENV", "java11");
        Context context = TestServer.context("r1", 512);
        // The server hands out these agent parameters, so 2000 ms is the sampling interval the
        // later arithmetic assumes; the 60 s reporting interval is far beyond the few seconds the
        // test runs.
        try (TestServer server = TestServer.start("--agent-parameters", "SamplingIntervalInMilliseconds=2000,"
                + "ReportingIntervalInMilliseconds=60000,MinimumTimeForReportingInMilliseconds=100")) {
            ProfilerWithPause profiler = ProfilerWithPause.builder().profilingGroupName("P1").context(context)
                .environmentReader(TestServer.environment(env)).build();
            try {
                profiler.resume(context);
                ProfilingCommand command = (ProfilingCommand) profiler.getProfilingCommand().get();
                assertTrue(TestServer.await(() -> command.getLastSampleTime() != null));
                Instant sampled = command.getLastSampleTime();
                // Sleeps until about 1500 ms after the sample, so about 500 ms of the interval
                // remain at the pause; if the await already took longer, max(0, …) keeps
                // Thread.sleep from throwing on a negative value.
                Thread.sleep(Math.max(0, 1500 - Duration.between(sampled, Instant.now()).toMillis()));
                profiler.pause();
                Instant paused = Instant.now();
                assertTrue(profiler.isSamplingPaused());
                Thread.sleep(1000); // the next sample was due 2000 ms after the last one
                // The 1000 ms pause spans the moment the next sample was due, so an unchanged last
                // sample time shows that sampling was held.
                assertEquals(sampled, command.getLastSampleTime());

                Instant resumed = Instant.now();
                profiler.resume(context);
                assertFalse(profiler.isSamplingPaused());
                assertTrue(TestServer.await(() -> command.getLastSampleTime().isAfter(resumed)));
                long gap = Duration.between(resumed, command.getLastSampleTime()).toMillis();
                // what was left of the interval at pause: neither at once nor a whole new interval
                long left = 2000 - Duration.between(sampled, paused).toMillis();
                // Worked example: if the pause fell 1520 ms after the sample, left is 480 ms and
                // the gap must be at least 430 and under 1480 ms, which rules out both an
                // immediate sample (about 0) and a full new interval (about 2000).
                assertTrue(gap >= left - 50 && gap < left + 1000, "gap " + gap + " ms, left " + left + " ms");
            } finally {
                profiler.stop();
            }
        }
    }
}
