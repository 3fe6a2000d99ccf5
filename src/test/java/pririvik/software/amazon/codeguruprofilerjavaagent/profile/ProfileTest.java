package pririvik.software.amazon.codeguruprofilerjavaagent.profile;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import pririvik.com.amazon.ion.IonWriter;
import pririvik.com.amazon.ion.system.IonSystemBuilder;
import pririvik.software.amazon.codeguruprofilerjavaagent.CodeGuruProfilerSDKClientProvider;
import pririvik.software.amazon.codeguruprofilerjavaagent.TestServer;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.*;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import static java.lang.Thread.State.*;
import static org.junit.jupiter.api.Assertions.*;

class ProfileTest {

    static final Instant T0 = Instant.parse("2024-05-01T10:00:00.123Z");
    /**
     * JUnit makes a new instance for each test method, so each test starts from fresh counts; the
     * same object goes into AgentMetadata, so increments show up in the written profile.
     */
    final ErrorsMetadata errors = new ErrorsMetadata();

    // innermost frame first, as Thread.getStackTrace gives it
    static StackTraceElement[] stack(String... methods) {
        var s = new StackTraceElement[methods.length];
        // Every frame is in class C with no file name, so the frames are named C.<method>.
        for (int i = 0; i < s.length; i++) s[i] = new StackTraceElement("C", methods[i], null, 1);
        return s;
    }

    Profile profile(CallGraphBuilder g) {
        return new Profile(T0, T0.plusSeconds(60),
            new AgentMetadata(new AWSFargateTask("arn:task/1", 0.5, 1024), errors, AgentMetadata.AgentInfo.STANDALONE_INTEGRATION_MODE),
            new SamplingMetadata(new BigDecimal("1.5"), Duration.ofSeconds(60), new SamplingMetadata.AgentOverhead(Duration.ofMillis(7), 2)),
            g.getFrameEncodings(), g.getCallGraph(), new AgentDebugInfo(Map.of("x_max", 5L), T0.minusSeconds(1)));
    }

    JsonNode write(CallGraphBuilder g) throws Exception {
        var out = new ByteArrayOutputStream();
        // The writer is closed before reading, so its buffered text has reached out.
        try (IonWriter w = IonSystemBuilder.standard().build().newTextWriter(out)) {
            profile(g).write(w);
        }
        return TestServer.readIon(out.toString("UTF-8"));
    }

    @Test
    void profileHoldsFramesCountsAndMetadata() throws Exception {
        // The argument caps stack depth (the second test cuts stacks with 2), so 1000 keeps these
        // short stacks whole.
        var g = new CallGraphBuilder(1000);
        // The second capture of the same stack, marked true, is counted as NATIVE rather than
        // RUNNABLE; the int form below adds 3 WAITING samples at once.
        g.capture(RUNNABLE, false, stack("b", "a"));
        g.capture(RUNNABLE, true, stack("b", "a"));
        g.capture(BLOCKED, false, stack("c", "a"));
        g.capture(WAITING, 3, stack("a"));
        errors.incrementSdk();
        var p = write(g);

        // Frames get indexes in order of first appearance from the outermost frame: a is 0, b is 1
        // and c is 2. Children are keyed by these indexes, so under C.a, /children/1 is C.b and
        // /children/2 is C.c.
        assertEquals("[\"C.a\",\"C.b\",\"C.c\"]", p.get("frames").toString());
        var a = p.at("/callgraph/children/0");
        // The root holds only children and no counts, since every stack goes below it.
        assertEquals(1, p.get("callgraph").size());
        assertEquals("{\"WAITING\":3}", a.get("counts").toString());
        // The node has two states, so it is compared as a map and the order of fields in the text
        // doesn't matter.
        assertEquals(Map.of("RUNNABLE", 1, "NATIVE", 1), new ObjectMapper().convertValue(a.at("/children/1/counts"), Map.class));
        assertEquals("{\"BLOCKED\":1}", a.at("/children/2/counts").toString());
        // The timestamps come back as strings because readIon quotes them.
        assertEquals(T0, Instant.parse(p.get("start").asText()));
        assertEquals(T0.plusSeconds(60), Instant.parse(p.get("end").asText()));

        var m = p.get("agentMetadata");
        assertEquals("aws_fargate_task", m.at("/fleetInfo/computeType").asText());
        assertEquals("arn:task/1", m.at("/fleetInfo/taskArn").asText());
        assertEquals(0.5, m.at("/fleetInfo/cpuLimit").asDouble());
        assertEquals(1024, m.at("/fleetInfo/memoryLimit").asLong());
        assertEquals("CodeGuruProfiler-java-standalone", m.at("/agentInfo/type").asText());
        assertEquals(1.5, m.get("sampleWeightInSeconds").asDouble());
        assertEquals(60000, m.get("durationInMs").asLong());
        assertEquals(7, m.at("/agentOverhead/timeInMs").asLong());
        assertEquals(1, m.at("/errorsCount/sdkClientErrors").asInt());
        assertEquals(5, p.at("/debugInfo/agentMetrics/x_max").asLong());
        assertEquals(T0.minusSeconds(1), Instant.parse(p.at("/debugInfo/agentStartTime").asText()));
    }

    @Test
    void depthLimitKeepsOutermostAndResetZeroesCountsButKeepsTree() throws Exception {
        var g = new CallGraphBuilder(2);
        // The stack is D, C, B, A from the innermost frame, so a depth of 2 keeps only A and B and
        // encodes only those two frames.
        g.capture(RUNNABLE, false, stack("D", "C", "B", "A"));
        assertEquals("[\"C.A\",\"C.B\"]", write(g).get("frames").toString());
        // The sample counts on B, the deepest frame kept, at index 1 under A.
        assertEquals("{\"RUNNABLE\":1}", write(g).at("/callgraph/children/0/children/1/counts").toString());

        // resetCounters zeroes counts in place: the size, the frame encodings and the tree nodes
        // stay. A subtree with only zero counts is left out when written, so the callgraph is {}.
        long size = g.getSizeInMemory();
        g.resetCounters();
        assertEquals(size, g.getSizeInMemory());
        assertEquals(2, g.getFrameEncodings().size());
        assertEquals(Map.of("RUNNABLE", 0L), g.getCallGraph().children.get(0).children.get(1).counts);
        assertEquals("{}", write(g).get("callgraph").toString());

        // E becomes frame 2 and a new root child, so the size grows; the zeroed A subtree is still
        // left out of the output.
        g.capture(NEW, false, stack("E"));
        assertTrue(g.getSizeInMemory() > size);
        assertEquals("{\"2\":{\"counts\":{\"NEW\":1}}}", write(g).at("/callgraph/children").toString());
    }

    @Test
    void refusedReportReturnsFalseAndCountsSdkError() throws Exception {
        // The test expects the server, started with no flags, to refuse the group name "bad
        // name!", so report must return false and nothing is stored.
        try (var server = TestServer.start()) {
            var client = CodeGuruProfilerSDKClientProvider.builder().profilingGroupName("bad name!").errorsMetadata(errors).build();
            assertFalse(new ProfileReporter(client, errors).report(profile(new CallGraphBuilder(10))));
            // errors is shared by the client and the reporter, and the refusal must be counted
            // exactly once.
            assertEquals(1, errors.getSdk());
            assertTrue(server.profiles("bad name!").isEmpty());
        }
    }
}
