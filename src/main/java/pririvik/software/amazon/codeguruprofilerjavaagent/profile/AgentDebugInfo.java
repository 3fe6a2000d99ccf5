/*
 * Writes the agent's metrics map and its start time into an Ion profile. IonUtils provides the
 * struct, int and timestamp helpers, and the nested lambdas decide which struct each field belongs
 * to.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile;

import pririvik.com.amazon.ion.IonWriter;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;

import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeInt;
import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeStruct;
import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeTimestamp;

/**
 * The agent's own timings and start time, sent with each profile.
 */
public class AgentDebugInfo {

    private final Map<String, Long> agentMetrics;
    private final Instant agentStartTime;

    public AgentDebugInfo(Map<String, Long> agentMetrics, Instant agentStartTime) {
        this.agentMetrics = agentMetrics;
        this.agentStartTime = agentStartTime;
    }

    /**
     * Produces a struct named fieldName. It holds an agentMetrics struct with one int field per
     * metric, in the map's iteration order, followed by the agentStartTime timestamp.
     */
    void write(IonWriter out, String fieldName) throws IOException {
        writeStruct(out, fieldName, () -> {
            writeStruct(out, "agentMetrics", () -> {
                for (Map.Entry<String, Long> metric : agentMetrics.entrySet()) {
                    writeInt(out, metric.getKey(), metric.getValue());
                }
            });
            writeTimestamp(out, "agentStartTime", agentStartTime);
        });
    }
}
