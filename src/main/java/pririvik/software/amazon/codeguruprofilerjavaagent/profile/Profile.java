/*
 * Serializes one captured profile into a single Ion struct for upload. write fills the struct in a
 * fixed order: start and end, agent metadata, the frame-encoding list, the call graph, then debug
 * info. writeNode emits the call graph by recursing through CallGraphBuilder.Node children and
 * pruning every branch whose total is zero.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile;

import pririvik.com.amazon.ion.IonType;
import pririvik.com.amazon.ion.IonWriter;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadataIonWriter;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.SamplingMetadata;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeInt;
import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeStruct;
import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeTimestamp;

/**
 * One profile, written as a single Ion struct:
 * {start, end, agentMetadata, frames: ["class.method", ...],
 *  callgraph: {counts: {STATE: n}, children: {"<encoding>": {...}}}, debugInfo}.
 * Counts sit at the node where a sample's stack ends; nodes without samples in their subtree,
 * empty counts and zero counts are left out.
 */
public class Profile {

    private final Instant start;
    private final Instant end;
    private final AgentMetadata agentMetadata;
    private final SamplingMetadata samplingMetadata;
    private final List<String> frameEncodings;
    private final CallGraphBuilder.Node callGraph;
    private final AgentDebugInfo debugInfo;

    public Profile(Instant start, Instant end, AgentMetadata agentMetadata, SamplingMetadata samplingMetadata,
                   List<String> frameEncodings, CallGraphBuilder.Node callGraph, AgentDebugInfo debugInfo) {
        this.start = start;
        this.end = end;
        this.agentMetadata = agentMetadata;
        this.samplingMetadata = samplingMetadata;
        this.frameEncodings = frameEncodings;
        this.callGraph = callGraph;
        this.debugInfo = debugInfo;
    }

    public void write(IonWriter out) throws IOException {
        writeStruct(out, () -> {
            writeTimestamp(out, "start", start);
            writeTimestamp(out, "end", end);
            // Only the name is set here; the value that follows is whatever
            // AgentMetadataIonWriter.write puts out next.
            out.setFieldName("agentMetadata");
            AgentMetadataIonWriter.write(out, agentMetadata, samplingMetadata);
            // Frames are written in the order of frameEncodings.
            out.setFieldName("frames");
            out.stepIn(IonType.LIST);
            for (String frame : frameEncodings) {
                out.writeString(frame);
            }
            out.stepOut();
            out.setFieldName("callgraph");
            writeNode(out, callGraph);
            debugInfo.write(out, "debugInfo");
        });
    }

    // Recursion depth is bounded by the stack depth limit.
    private static void writeNode(IonWriter out, CallGraphBuilder.Node node) throws IOException {
        // Every node becomes a struct, so a root with no positive counts and no child with a
        // positive total is written as an empty {}.
        out.stepIn(IonType.STRUCT);
        // The counts struct is opened only when some state is positive, so {RUNNABLE: 0} yields no
        // counts field at all; inside it, zero or negative entries are skipped, so {RUNNABLE: 3,
        // BLOCKED: 0} writes only RUNNABLE: 3.
        if (node.counts != null && node.counts.values().stream().anyMatch(count -> count > 0)) {
            out.setFieldName("counts");
            out.stepIn(IonType.STRUCT);
            for (Map.Entry<String, Long> count : node.counts.entrySet()) {
                if (count.getValue() > 0) {
                    writeInt(out, count.getKey(), count.getValue());
                }
            }
            out.stepOut();
        }
        // Children are kept or dropped on total alone: a child whose total is 0 is skipped with
        // everything below it, and the children field is left out when no child qualifies.
        if (node.children != null && node.children.values().stream().anyMatch(child -> child.total > 0)) {
            out.setFieldName("children");
            out.stepIn(IonType.STRUCT);
            for (Map.Entry<Integer, CallGraphBuilder.Node> child : node.children.entrySet()) {
                if (child.getValue().total > 0) {
                    // Ion field names are strings, so the Integer key is written as its decimal
                    // text; key 42 becomes field "42".
                    out.setFieldName(child.getKey().toString());
                    writeNode(out, child.getValue());
                }
            }
            out.stepOut();
        }
        out.stepOut();
    }
}
