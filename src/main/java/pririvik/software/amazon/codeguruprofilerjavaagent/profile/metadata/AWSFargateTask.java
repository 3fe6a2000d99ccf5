/*
 * Describes a Fargate task as fleet info. lookUpMetadata builds one from ECS task metadata through
 * FargateMetadataFetcher. write emits it as an Ion struct tagged computeType aws_fargate_task,
 * holding the task ARN, CPU limit and memory limit. The task ARN doubles as the fleet instance id.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Optional;

import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeDecimal;
import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeInt;
import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeString;
import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeStruct;

/**
 * Fleet info for a Fargate task; the task ARN serves as the fleet instance id.
 */
public class AWSFargateTask implements FleetInfo {

    private final String taskArn;
    private final double cpuLimit;
    private final long memoryLimit;

    public AWSFargateTask(String taskArn, double cpuLimit, long memoryLimit) {
        this.taskArn = taskArn;
        this.cpuLimit = cpuLimit;
        this.memoryLimit = memoryLimit;
    }

    @Override
    public void write(IonWriter out) throws IOException {
        writeStruct(
                out,
                () -> {
                    writeString(out, "computeType", "aws_fargate_task");
                    writeString(out, "taskArn", taskArn);
                    // BigDecimal.valueOf goes through Double.toString, so a cpuLimit of 0.1 is
                    // written as decimal 0.1 rather than its long binary expansion; a NaN or
                    // infinite limit makes it throw NumberFormatException.
                    writeDecimal(out, "cpuLimit", BigDecimal.valueOf(cpuLimit));
                    // The memory limit is written as an Ion int without unit conversion.
                    writeInt(out, "memoryLimit", memoryLimit);
                });
    }

    @Override
    public String getFleetInstanceId() {
        return getTaskArn();
    }

    String getTaskArn() {
        return taskArn;
    }

    double getCpuLimit() {
        return cpuLimit;
    }

    long getMemoryLimit() {
        return memoryLimit;
    }

    @Override
    public FleetInstanceType getFleetInstanceType() {
        return FleetInstanceType.AWSFargateTask;
    }

    /**
     * Reads ECS task metadata; failures are recorded by the fetcher and give empty.
     */
    public static Optional<FleetInfo> lookUpMetadata(ErrorsMetadata errorsMetadata) {
        // A null from the fetcher becomes Optional.empty(), so callers never get null.
        return Optional.ofNullable(new FargateMetadataFetcher(errorsMetadata).getMetadata());
    }

    @Override
    public String toString() {
        return "AWSFargateTask{" +
                "taskArn=" + taskArn +
                ", cpuLimit=" + cpuLimit +
                ", memoryLimit=" + memoryLimit +
                '}';
    }
}
