/*
 * Names the keys of the metadata map sent with ConfigureAgent, each constant carrying the exact
 * spelling expected on the wire.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy.model;

/**
 * Keys of the ConfigureAgent metadata map; toString() is the key on the wire.
 */
public enum MetadataField {
    COMPUTE_PLATFORM("ComputePlatform"),
    AGENT_ID("AgentId"),
    AWS_REQUEST_ID("AwsRequestId"),
    EXECUTION_ENVIRONMENT("ExecutionEnvironment"),
    LAMBDA_FUNCTION_ARN("LambdaFunctionArn"),
    LAMBDA_MEMORY_LIMIT_IN_MB("LambdaMemoryLimitInMB"),
    LAMBDA_REMAINING_TIME_IN_MILLISECONDS("LambdaRemainingTimeInMilliseconds"),
    LAMBDA_PREVIOUS_EXECUTION_TIME_IN_MILLISECONDS("LambdaPreviousExecutionTimeInMilliseconds");

    private final String value;

    MetadataField(String value) {
        this.value = value;
    }

    /**
     * Keys must come from here; name() would give AGENT_ID rather than AgentId.
     */
    @Override
    public String toString() {
        return value;
    }
}
