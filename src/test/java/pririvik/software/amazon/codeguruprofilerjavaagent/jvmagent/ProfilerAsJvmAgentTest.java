package pririvik.software.amazon.codeguruprofilerjavaagent.jvmagent;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import pririvik.software.amazon.codeguruprofilerjavaagent.EnvironmentReader;
import pririvik.software.amazon.codeguruprofilerjavaagent.StdoutCapture;
import pririvik.software.amazon.codeguruprofilerjavaagent.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

// premain leaves the profilers it starts running in this JVM; each reports only to its own server.
class ProfilerAsJvmAgentTest {

    private StdoutCapture out;
    /**
     * volatile, so the busy thread sees the false written in finally and its loop ends.
     */
    private static volatile boolean spinning;

    /**
     * A fresh capture for each test and a close after it, so System.out is always put back.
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
     * A busy loop in a known method, so its frame appears in the sampled stacks; onSpinWait is
     * only a hint to the processor.
     */
    static void spin() {
        while (spinning) {
            Thread.onSpinWait();
        }
    }

    @Test
    void agentProfilesThisJvmWithTheCredentialFile() throws Exception {
        Path credentials = Files.createTempFile("credentials", "");
        // A credentials file with a key id that is easy to spot; the server logs it with the
        // configureAgent request, which shows that the file was used.
        Files.writeString(credentials, "[default]\naws_access_key_id = AKIDFILE\naws_secret_access_key = s\n");
        spinning = true;
        Thread busy = new Thread(ProfilerAsJvmAgentTest::spin);
        // Daemon, so the thread can't keep the JVM alive if spinning is never reset.
        busy.setDaemon(true);
        busy.start();
        try (TestServer server = TestServer.start("--period", "1")) {
            ProfilerAsJvmAgent.premain("profilingGroupName:G1,credentialPath:" + credentials);
            List<JsonNode> profiles = server.awaitProfiles("G1", 1);
            assertFalse(profiles.isEmpty());
            // The frame list of the first profile must name ProfilerAsJvmAgentTest.spin, so the
            // busy thread was sampled.
            assertTrue(profiles.get(0).path("frames").toString().contains(getClass().getName() + ".spin"));
            assertTrue(out.toString().contains("POST /profilingGroups/G1/configureAgent 200 AKIDFILE"), out::toString);
        } finally {
            spinning = false;
            Files.delete(credentials);
        }
    }

    @Test
    void badArgumentsStartNoProfiler() throws Exception {
        try (TestServer server = TestServer.start("--period", "1")) {
            // malformed pair, unknown key next to a valid name, no group name anywhere
            for (String args : new String[] {"profilingGroupName", "profilingGroupName:B1,foo:bar", "region:us-east-1"}) {
                // An exception from premain aborts JVM start-up when it runs as a -javaagent, so
                // bad arguments must be handled inside it.
                assertDoesNotThrow(() -> ProfilerAsJvmAgent.premain(args));
            }
            // With --period 1, the test takes 1.5 s as long enough for a started profiler to call
            // configureAgent, so an absent log line means none started.
            Thread.sleep(1500);
            assertFalse(out.toString().contains("configureAgent"), out::toString);
        }
    }

    @Test
    void agentInLambdaReportsLambdaFleetInfo() throws Exception {
        Map<String, String> env = Map.of("LAMBDA_TASK_ROOT", "/var/task", "LAMBDA_RUNTIME_DIR", "/var/runtime",
            "AWS_LAMBDA_FUNCTION_MEMORY_SIZE", "512", "AWS_EXECUTION_ENV", "AWS_Lambda_java11",
            "AWS_REGION", "eu-west-1", "AWS_LAMBDA_FUNCTION_NAME", "fn", "AWS_LAMBDA_FUNCTION_VERSION", "7");
        // setEnv changes static state in ProfilerAsJvmAgent, and the finally replaces it so later
        // tests don't get these Lambda variables.
        ProfilerAsJvmAgent.setEnv(TestServer.environment(env));
        try (TestServer server = TestServer.start("--agent-parameters", "SamplingIntervalInMilliseconds=100,"
                + "ReportingIntervalInMilliseconds=1000,MinimumTimeForReportingInMilliseconds=100")) {
            ProfilerAsJvmAgent.premain("profilingGroupName:L1");
            List<JsonNode> profiles = server.awaitProfiles("L1", 1);
            assertFalse(profiles.isEmpty());
            JsonNode fleet = profiles.get(0).path("agentMetadata").path("fleetInfo");
            assertEquals("aws_lambda", fleet.path("computeType").asText());
            // The ARN is built from AWS_REGION, AWS_LAMBDA_FUNCTION_NAME and
            // AWS_LAMBDA_FUNCTION_VERSION, with the account field left empty.
            assertEquals("arn:aws:lambda:eu-west-1::function:fn:7", fleet.path("functionArn").asText());
            assertEquals("512", fleet.path("memoryLimitInMB").asText());
            // The configureAgent body the server logs must name the Lambda compute platform.
            assertTrue(out.toString().contains("\"ComputePlatform\":\"AWSLambda\""), out::toString);
        } finally {
            ProfilerAsJvmAgent.setEnv(new EnvironmentReader());
        }
    }
}
