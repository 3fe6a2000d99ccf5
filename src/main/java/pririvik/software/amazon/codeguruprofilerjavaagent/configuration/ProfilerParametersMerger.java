/*
 * Builds the ProfilerParameters the agent runs with by laying settings from the backend's
 * AgentConfiguration over a fixed set of defaults. Both public build methods follow the same path:
 * they read the remote values into Optionals, copy the defaults into a builder, let the override
 * object write the present values into that builder, then build. The Lambda variant reads its
 * numbers from the string parameter map and turns a memory percentage into a byte limit using the
 * Lambda context. Parsing and context failures are recorded in errorsMetadata, and the default
 * value is kept.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.configuration;

import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.codeguruprofilerjavaagent.ProfilerParameters;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy.model.AgentConfiguration;
import pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy.model.AgentParameterField;
import lombok.AllArgsConstructor;

import java.time.Duration;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Merges default profiler parameters with dynamic parameters from the backend.
 * Dynamic parameters take precedence over the defaults.
 */
@AllArgsConstructor
public class ProfilerParametersMerger {
    /**
     * Floor for the Lambda profiler memory limit: 30 * 1024 * 1024 = 31457280 bytes (30 MiB). It
     * is also the result when no usable context is available.
     */
    public static final long DEFAULT_LAMBDA_MEMORY_USAGE_LIMIT_IN_BYTES = 30 * 1024 * 1024;

    private static final Logger LOG = Logger.getLogger(ProfilerParametersMerger.class.getName());

    /**
     * Base values. It is only copied through toBuilder, so each build starts from the same
     * defaults.
     */
    private final ProfilerParameters defaultParameters;
    /**
     * Receives parse and context-read failures so they are reported instead of thrown.
     */
    private final ErrorsMetadata errorsMetadata;

    /**
     * periodInSeconds is taken as whole seconds, so a value of 300 becomes a 5-minute reporting
     * interval. Null fields become empty Optionals, and the default stays in place for them.
     */
    public ProfilerParameters buildProfilerParameters(final AgentConfiguration agentConfiguration) {
        // Extract dynamic configuration parameters from AgentConfiguration and use it to override defaults
        ProfilerParameters.OverrideProfilerParameters remoteDynamicParameters = ProfilerParameters.OverrideProfilerParameters.builder()
                .shouldProfile(Optional.ofNullable(agentConfiguration.shouldProfile()))
                .reportingInterval(Optional.ofNullable(agentConfiguration.periodInSeconds()).map(Duration::ofSeconds))
                .build();

        // A fresh builder from the defaults is needed on each call; overlay then writes only the
        // values that are present.
        ProfilerParameters.ProfilerParametersBuilder builder = this.defaultParameters.toBuilder();
        remoteDynamicParameters.overlay(builder);
        return builder.build();
    }

    /**
     * Profiler parameters for lambda agent change depending on the size of the lambda (its memory limit).
     * These are dynamically configured remotely using {@link AgentParameterField} enumeration.
     *
     * @param agentConfiguration the configuration received from the backend
     * @param lambdaContext the lambda context used to read the memory limit
     * @return ProfilerParameters
     */
    public ProfilerParameters buildLambdaProfilerParameters(final AgentConfiguration agentConfiguration, Context lambdaContext) {
        // Extract dynamic configuration parameters from AgentConfiguration and use it to override defaults
        ProfilerParameters.OverrideProfilerParameters remoteDynamicParameters = ProfilerParameters.OverrideProfilerParameters.builder()
                .shouldProfile(Optional.ofNullable(agentConfiguration.shouldProfile()))
                .reportingInterval(getParameterValue(agentConfiguration, AgentParameterField.REPORTING_INTERVAL_IN_MILLISECONDS.toString()).map(Double::longValue).map(Duration::ofMillis))
                .samplingInterval(getParameterValue(agentConfiguration, AgentParameterField.SAMPLING_INTERVAL_IN_MILLISECONDS.toString()).map(Double::longValue).map(Duration::ofMillis))
                .minimumTimeForReporting(getParameterValue(agentConfiguration, AgentParameterField.MINIMUM_TIME_FOR_REPORTING_IN_MILLISECONDS.toString()).map(Double::longValue).map(Duration::ofMillis))
                .stackDepthLimit(getParameterValue(agentConfiguration, AgentParameterField.MAX_STACK_DEPTH.toString()).map(Double::intValue))
                .memoryUsageLimit(getParameterValue(agentConfiguration, AgentParameterField.MEMORY_USAGE_LIMIT_PERCENT.toString())
                        .map(percent -> getLambdaProfilerMemoryUsageLimitInBytes(lambdaContext, percent))
                )
                .build();

        // Same copy-then-overlay step as the non-Lambda path, so settings absent from the
        // parameter map keep their defaults.
        ProfilerParameters.ProfilerParametersBuilder builder = this.defaultParameters.toBuilder();
        remoteDynamicParameters.overlay(builder);
        return builder.build();
    }

    /**
     * Returns empty when the configuration, its parameter map or the named entry is missing, and
     * also when the text is not a number. Every value is parsed as a Double, and callers truncate
     * it with longValue or intValue. For example, "1000.7" becomes 1000 ms.
     */
    private Optional<Double> getParameterValue(final AgentConfiguration agentConfiguration, final String parameterName) {
        try {
            if (agentConfiguration != null && agentConfiguration.agentParametersAsStrings() != null) {
                String parameterValue = agentConfiguration.agentParametersAsStrings().get(parameterName);
                if (parameterValue != null) {
                    return Optional.of(Double.valueOf(parameterValue));
                }
            }
        } catch (Exception e) {
            // A NumberFormatException from Double.valueOf lands here. It is logged at INFO and
            // recorded, and the method then falls through to empty.
            errorsMetadata.record(LOG, Level.INFO, String.format("Exception thrown while parsing value of %s parameter", parameterName), e);
        }

        return Optional.empty();
    }

    /**
     * Example: a 512 MB Lambda with percent 10 gets 536870912 * 10 / 100 = 53687091 bytes. A 128
     * MB Lambda at 10% would get 13421772 bytes, which is below the floor, so it gets 31457280
     * instead.
     */
    private long getLambdaProfilerMemoryUsageLimitInBytes(Context context, double percent) {
        long lambdaProfilerMemoryUsageLimitInBytes = DEFAULT_LAMBDA_MEMORY_USAGE_LIMIT_IN_BYTES;

        try {
            if (context != null) {
                // The cast to long comes before the shift. Shifting left by 20 multiplies by
                // 1048576 to turn megabytes into bytes without int overflow.
                long lambdaMemoryLimitInBytes = (((long) context.getMemoryLimitInMB()) << 20);
                lambdaProfilerMemoryUsageLimitInBytes = Math.max(DEFAULT_LAMBDA_MEMORY_USAGE_LIMIT_IN_BYTES, (long) (lambdaMemoryLimitInBytes * percent / 100.0));
            }
        } catch (Exception e) {
            // Uses recordProfiling rather than record. On failure the method returns the 30 MiB
            // floor.
            errorsMetadata.recordProfiling(LOG, Level.INFO, "Exception thrown while reading lambda context's memory limit", e);
        }

        return lambdaProfilerMemoryUsageLimitInBytes;
    }
}
