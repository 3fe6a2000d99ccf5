/*
 * Serializes one profile's metadata as a single unnamed Ion struct. It combines the AgentMetadata
 * values with the sample weight, duration and agent overhead from SamplingMetadata, and the fields
 * appear in the order of the calls below.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonWriter;

import java.io.IOException;

import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeDecimal;
import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeInt;
import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeString;
import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeStruct;

public class AgentMetadataIonWriter {

    private AgentMetadataIonWriter() {
    }

    public static void write(IonWriter out, AgentMetadata agentMetadata, SamplingMetadata samplingMetadata) throws IOException {
        writeStruct(
                out,
                () -> {
                    writeDecimal(out, "sampleWeightInSeconds", samplingMetadata.getSampleWeight());
                    // toMillis truncates, so any part of the duration below one millisecond is
                    // dropped.
                    writeInt(out, "durationInMs", samplingMetadata.getSamplingDuration().toMillis());
                    if (agentMetadata.getFleetInfo().isPresent()) {
                        // FleetInfo.write takes no field name, so the name is set on the writer
                        // first. The field is left out entirely when there is no fleet info.
                        out.setFieldName("fleetInfo");
                        agentMetadata.getFleetInfo().get().write(out);
                    }
                    agentMetadata.getAgentInfo().write(out, "agentInfo");
                    agentMetadata.getCodeInfo().write(out, "codeInfo");
                    samplingMetadata.getAgentOverhead().write(out, "agentOverhead");
                    writeString(out, "runtimeVersion", agentMetadata.getRuntimeVersion());
                    // The whole counter struct goes under the name errorsCount, which is also the
                    // name of its total field inside.
                    agentMetadata.getErrorsMetadata().write(out, "errorsCount");
                    writeString(out, "gcType", agentMetadata.getGcType());
                }
        );
    }
}
