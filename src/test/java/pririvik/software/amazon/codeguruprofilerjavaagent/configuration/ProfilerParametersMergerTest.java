/*
 * Tests how ProfilerParametersMerger turns the agent parameters of an AgentConfiguration, together
 * with a Lambda context, into ProfilerParameters. Millisecond strings become Durations,
 * MaxStackDepth becomes the stack depth limit, and MemoryUsageLimitPercent is taken of the
 * context's memory with a floor. An unparsable value falls back to a 1 s sampling interval and
 * adds one error to the shared ErrorsMetadata.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.configuration;

import org.junit.jupiter.api.Test;
import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.codeguruprofilerjavaagent.ProfilerParameters;
import pririvik.software.amazon.codeguruprofilerjavaagent.TestServer;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy.model.AgentConfiguration;

import java.time.Duration;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ProfilerParametersMergerTest {

    private static Context lambdaWithMemory(int megabytes) {
        return TestServer.context("r1", megabytes);
    }

    /**
     * Pairs alternate as key, value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static AgentConfiguration config(String... keysAndValues) {
        Map<String, String> parameters = new java.util.HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new AgentConfiguration(true, 300, parameters);
    }

    @Test
    void lambdaAgentParametersSetIntervalsDepthAndMemoryLimit() {
        ErrorsMetadata errors = new ErrorsMetadata();
        ProfilerParametersMerger merger = new ProfilerParametersMerger(ProfilerParameters.builder().build(), errors);

        // Worked numbers: 3072 MiB is 3,221,225,472 bytes, more than Integer.MAX_VALUE, so 10%
        // must be computed in long, giving 322,122,547 bytes; 10% of 128 MiB is 12.8 MiB, under
        // the floor of 31,457,280 bytes.
        ProfilerParameters merged = merger.buildLambdaProfilerParameters(config(
            "SamplingIntervalInMilliseconds", "250", "ReportingIntervalInMilliseconds", "60000",
            "MinimumTimeForReportingInMilliseconds", "5000", "MaxStackDepth", "50",
            "MemoryUsageLimitPercent", "10"), lambdaWithMemory(3072));
        assertEquals(Duration.ofMillis(250), merged.getSamplingInterval());
        assertEquals(Duration.ofMinutes(1), merged.getReportingInterval());
        assertEquals(Duration.ofSeconds(5), merged.getMinimumTimeForReporting());
        assertEquals(50, merged.getStackDepthLimit());
        // 10% of 3072 MiB, above the floor (and past the int range of MiB << 20)
        assertEquals((3072L << 20) / 10, merged.getMemoryUsageLimit());
        // 10% of 128 MiB is below the 30 MiB floor
        assertEquals(30L << 20, merger.buildLambdaProfilerParameters(
            config("MemoryUsageLimitPercent", "10"), lambdaWithMemory(128)).getMemoryUsageLimit());
        // Valid values add no errors, which makes the single error below come from the unparsable
        // value alone.
        assertEquals(0, errors.getErrorsCount());

        ProfilerParameters unparsable = merger.buildLambdaProfilerParameters(
            config("SamplingIntervalInMilliseconds", "fast"), lambdaWithMemory(128));
        // "fast" cannot be parsed as milliseconds, so the merged sampling interval is 1 s.
        assertEquals(Duration.ofSeconds(1), unparsable.getSamplingInterval());
        assertEquals(1, errors.getErrorsCount());
    }
}
