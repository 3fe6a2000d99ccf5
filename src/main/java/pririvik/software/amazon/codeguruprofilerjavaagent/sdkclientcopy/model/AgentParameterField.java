/*
 * Lists the agent parameter keys, each constant carrying its wire spelling.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy.model;

/**
 * Keys of the agentParameters map in the ConfigureAgent answer; toString() is the key on the wire.
 */
public enum AgentParameterField {
    SAMPLING_INTERVAL_IN_MILLISECONDS("SamplingIntervalInMilliseconds"),
    REPORTING_INTERVAL_IN_MILLISECONDS("ReportingIntervalInMilliseconds"),
    MINIMUM_TIME_FOR_REPORTING_IN_MILLISECONDS("MinimumTimeForReportingInMilliseconds"),
    MEMORY_USAGE_LIMIT_PERCENT("MemoryUsageLimitPercent"),
    MAX_STACK_DEPTH("MaxStackDepth");

    private final String value;

    AgentParameterField(String value) {
        this.value = value;
    }

    /**
     * Look keys up with toString(), not name(): name() gives SAMPLING_INTERVAL_IN_MILLISECONDS,
     * which matches no key in the answer.
     */
    @Override
    public String toString() {
        return value;
    }
}
