/*
 * Holds a sample weight, a sampling duration and the agent's own time and memory overhead. Of
 * these types, only the nested AgentOverhead writes Ion, emitting a named struct with its time in
 * milliseconds.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonWriter;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;

public class SamplingMetadata {
    private BigDecimal sampleWeight;
    private Duration samplingDuration;
    private AgentOverhead agentOverhead;

    public SamplingMetadata(
        final BigDecimal sampleWeight,
        final Duration samplingDuration,
        final AgentOverhead agentOverhead
    ) {
        this.sampleWeight = sampleWeight;
        this.samplingDuration = samplingDuration;
        this.agentOverhead = agentOverhead;
    }

    public BigDecimal getSampleWeight() {
        return sampleWeight;
    }

    public Duration getSamplingDuration() {
        return samplingDuration;
    }

    public AgentOverhead getAgentOverhead() {
        return agentOverhead;
    }

    public static class AgentOverhead {
        private final Duration time;
        /**
         * Whole megabytes, written unchanged as the memoryInMB integer.
         */
        private final long memoryInMB;

        public AgentOverhead(
            final Duration time,
            final long memoryInMB)
        {
            this.time = time;
            this.memoryInMB = memoryInMB;
        }

        /**
         * Package-private, so code in this package chooses the field name under which the overhead
         * struct is nested.
         */
        void write(IonWriter out, String fieldName) throws IOException {
            IonUtils.writeStruct(out, fieldName, () -> {
                // toMillis truncates, so 2 seconds gives 2000 but 1.5 ms gives 1, and it throws
                // ArithmeticException if the millisecond count overflows a long.
                IonUtils.writeInt(out, "timeInMs", time.toMillis());
                IonUtils.writeInt(out, "memoryInMB", memoryInMB);
            });
        }

        public Duration getTime() {
            return time;
        }

        public long getMemoryInMB() {
            return memoryInMB;
        }
    }
}
