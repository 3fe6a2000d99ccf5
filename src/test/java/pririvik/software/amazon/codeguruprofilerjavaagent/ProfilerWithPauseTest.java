/*
 * Tests the pausing Lambda profiler against a local TestServer. With Lambda environment variables
 * it samples during invocations and pauses between them, sending Lambda metadata with each
 * ConfigureAgent call. Without them it stops itself and never calls the service. The captured
 * server log is parsed to inspect the JSON requests.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.awssdk.regions.Region;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static pririvik.software.amazon.codeguruprofilerjavaagent.TestServer.FUNCTION_ARN;
import static pririvik.software.amazon.codeguruprofilerjavaagent.TestServer.await;

class ProfilerWithPauseTest {

    /**
     * Every context is built with 512, the figure also set in the memory-size environment
     * variable.
     */
    private static Context context(String requestId) {
        return TestServer.context(requestId, 512);
    }

    /**
     * The builder gets an "init" context and a fake environment reader, so the test decides what
     * Lambda environment the profiler sees.
     */
    private static ProfilerWithPause build(String group, Map<String, String> env) {
        return ProfilerWithPause.builder().profilingGroupName(group).awsRegionToReportTo(Region.of("us-east-1"))
            .context(context("init")).environmentReader(TestServer.environment(env)).build();
    }

    /**
     * Busy-spins for the given milliseconds so the thread stays on CPU while samples are taken.
     */
    private static void work(long millis) {
        long end = System.nanoTime() + millis * 1_000_000;
        while (System.nanoTime() < end) {
            Math.sqrt(end);
        }
    }

    @Test
    void pausesBetweenInvocationsAndSendsLambdaMetadata() throws Exception {
        // Server-supplied parameters set sampling to 100 ms, reporting to 1000 ms and the minimum
        // reporting time to 100 ms, so uploads and repeat ConfigureAgent calls come within
        // seconds.
        try (TestServer server = TestServer.start("--agent-parameters", "SamplingIntervalInMilliseconds=100,"
                 + "ReportingIntervalInMilliseconds=1000,MinimumTimeForReportingInMilliseconds=100");
             StdoutCapture out = new StdoutCapture()) {
            ProfilerWithPause profiler = build("lambda",
                Map.of("AWS_LAMBDA_FUNCTION_MEMORY_SIZE", "512", "AWS_EXECUTION_ENV", "AWS_Lambda_java17"));
            profiler.start();
            try {
                profiler.resume(context("req-1"));
                await(profiler::isProfiling);
                assertTrue(profiler.isProfiling());
                assertFalse(profiler.isSamplingPaused());
                work(300);
                profiler.pause();
                assertTrue(profiler.isSamplingPaused());
                profiler.resume(context("req-2"));
                assertFalse(profiler.isSamplingPaused());
                // Works in 100 ms steps, at most 50 times (about 5 s), until two ConfigureAgent
                // requests are logged.
                for (int i = 0; i < 50 && out.lines("configureAgent request").size() < 2; i++) {
                    work(100);
                }
            } finally {
                profiler.stop();
            }
            assertFalse(profiler.isRunning());

            ObjectMapper mapper = new ObjectMapper();
            List<String> calls = out.lines("configureAgent request ");
            assertTrue(calls.size() >= 2, calls::toString);
            JsonNode first = mapper.readTree(calls.get(0).substring(22));
            JsonNode second = mapper.readTree(calls.get(1).substring(22));
            assertEquals(FUNCTION_ARN, first.path("fleetInstanceId").asText());
            for (JsonNode call : List.of(first, second)) {
                JsonNode m = call.path("metadata");
                assertEquals("AWSLambda", m.path("ComputePlatform").asText());
                // Both calls carry the same AgentId, so one agent identity spans invocations.
                assertEquals(first.path("metadata").path("AgentId").asText(), m.path("AgentId").asText());
                assertEquals(FUNCTION_ARN, m.path("LambdaFunctionArn").asText());
                assertEquals("512", m.path("LambdaMemoryLimitInMB").asText());
                assertEquals("9000", m.path("LambdaRemainingTimeInMilliseconds").asText());
            }
            assertFalse(first.path("metadata").path("AgentId").asText().isEmpty());
            assertEquals("req-1", first.path("metadata").path("AwsRequestId").asText());
            assertEquals("req-2", second.path("metadata").path("AwsRequestId").asText());
            // Only a call after a finished invocation has a previous execution time: the first
            // lacks it and the second carries whole milliseconds.
            assertTrue(first.path("metadata").path("LambdaPreviousExecutionTimeInMilliseconds").isMissingNode());
            assertTrue(second.path("metadata").path("LambdaPreviousExecutionTimeInMilliseconds").asText().matches("\\d+"));

            JsonNode profile = server.awaitProfiles("lambda", 1).get(0);
            assertEquals("aws_lambda", profile.path("agentMetadata").path("fleetInfo").path("computeType").asText());
        }
    }

    @Test
    void stopsItselfOutsideLambda() throws Exception {
        try (TestServer server = TestServer.start(); StdoutCapture out = new StdoutCapture()) {
            ProfilerWithPause profiler = build("nolambda", Map.of());
            profiler.start();
            profiler.resume(context("req"));
            assertTrue(profiler.isRunning());
            // With an empty environment the profiler stops on its own without any ConfigureAgent
            // request; calling stop afterwards is still allowed.
            await(() -> !profiler.isRunning());
            assertFalse(profiler.isRunning());
            assertTrue(out.lines("configureAgent").isEmpty());
            profiler.stop();
        }
    }
}
