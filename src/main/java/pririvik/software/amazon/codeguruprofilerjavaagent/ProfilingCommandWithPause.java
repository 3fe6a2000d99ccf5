package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.codeguruprofilerjavaagent.configuration.ProfilerParametersMerger;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.FleetInfo;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.FleetInstanceType;
import pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy.model.AgentConfiguration;
import pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy.model.MetadataField;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Profiling command for AWS Lambda functions. Sampling is paused between invocations and
 * resumed on the next invocation, keeping track of the time left before the next sample.
 */
class ProfilingCommandWithPause extends ProfilingCommand {

    private static final Logger LOG = Logger.getLogger(ProfilingCommandWithPause.class.getName());
    // Profiling parameters
    private final ProfilerParametersMerger parametersMerger;

    // Pause/resume state
    private Instant lastResumeTime; // last invocation of resumeProfiling
    private Instant lastPauseTime; // last invocation of pauseProfiling
    private Duration timeBeforeNextSample; // Time left until the next sample when profiling
    // is resumed
    private boolean isPaused;
    /**
     * Context of the latest invocation; while null, no Lambda fields are added to the configure
     * agent metadata.
     */
    private Context context;
    /**
     * One random ID per instance, sent with every configure agent call.
     */
    private String agentId;

    ProfilingCommandWithPause(ProfilerParametersMerger parametersMerger,
            ProfilerParameters parameters, ProfilerFinalParameters profilerFinalParameters) {
        super(parametersMerger, parameters, profilerFinalParameters);
        this.parametersMerger = parametersMerger;
        // Set here so computeTimeBeforeNextSample and the previous execution time have a start
        // point before the first resume.
        lastResumeTime = Instant.now();
        // Until the first pause, a resume waits one full sampling interval before sampling.
        timeBeforeNextSample = parameters.getSamplingInterval();
        agentId = UUID.randomUUID().toString();
    }

    /**
     * Make configure agent call to backend with appropriate metadata
     */
    @Override
    protected Optional<AgentConfiguration> callConfigureAgent() {
        final Map<String, String> configureAgentMetadata = getConfigureAgentMetadata();
        LOG.info(String.format("Agent metadata for configure agent call : %s",
                configureAgentMetadata.toString()));
        return profilerFinalParameters.getAgentOrchestrator()
                        .configureAgent(configureAgentMetadata);
    }

    @Override
    protected ProfilerParameters buildProfilerParameters(AgentConfiguration agentConfiguration) {
        // Uses the context from the latest resume, which is null before the first one.
        return parametersMerger.buildLambdaProfilerParameters(agentConfiguration, context);
    }

    /**
     * Pause profiling by removing the scheduled sampling task.
     */
    void pauseProfiling() {
        // When not profiling, only the pause time is recorded.
        if (isProfiling()) {
            isPaused = true;
            // The remaining wait is saved so the next resume continues the current interval
            // instead of restarting it.
            computeTimeBeforeNextSample();
            cancelTaskInExecutor();
        }
        // Recorded on every pause, so the previous execution time is reported even when no
        // sampling was scheduled.
        lastPauseTime = Instant.now();
    }

    /**
     * Resume profiling by rescheduling the sampling task.
     */
    void resumeProfiling(Context context) {
        // Stored before scheduling, so the configure agent metadata and parameter building use
        // this invocation's context.
        this.context = context;
        if (isProfiling()) {
            lastResumeTime = Instant.now();
            // The first sample comes after the saved remainder, then one per interval; with a 1000
            // ms interval and a pause 300 ms after a sample, it resumes with a 700 ms delay.
            scheduleTaskInExecutor(timeBeforeNextSample, getParameters().getSamplingInterval());
            isPaused = false;
        } else {
            // Not yet profiling, so full scheduling runs; this does nothing after a stop or when
            // the kill switch is on.
            scheduleProfiling();
        }
    }

    /**
     * Returns whether profiling is paused. see {@link #pauseProfiling()}
     */
    boolean isSamplingPaused() {
        return isPaused;
    }

    @Override
    Duration getActiveDurationSinceLastReport(Instant now) {
        return super.getActiveDurationSinceLastReport(now);
    }


    /**
     * Compute the time duration until the next sampling trigger point. There are two cases:
     *
     * 1. The agent has not yet scheduled a sample since it resumed. Calculate the time between
     * the last resume and now and update timeBeforeNextSample;
     *
     * 2. The agent has scheduled at least one sample since it resumed. Compute the remaining time
     * to the next sampling point based off of the last scheduled sampling task.
     */
    private void computeTimeBeforeNextSample() {
        Instant now = Instant.now();
        Instant lastSampleTime = getLastSampleTime();
        // Case 1 example: 1000 ms left and a resume 400 ms ago with no sample since leaves 600 ms.
        // Case 2 example: a 1000 ms interval and a sample 250 ms ago leave 750 ms. A negative
        // result makes the next scheduled sample run at once.
        if (lastSampleTime == null || lastSampleTime.isBefore(lastResumeTime)) {
            // case 1. Compute time since the last resume and update timeBeforeNextSample
            timeBeforeNextSample = timeBeforeNextSample.minus(Duration.between(lastResumeTime, now));
        } else {
            // case 2. Compute the time until the next scheduled task
            timeBeforeNextSample = getParameters().getSamplingInterval()
                    .minus(Duration.between(lastSampleTime, now));
        }
    }

    /**
     * Generate the metadata for Configure Agent call with the agent ID generated for this
     * instance.
     */
    private Map<String, String> getConfigureAgentMetadata() {
        Map<String, String> configureAgentMetadata = new HashMap<>();
        // If any field fails, the error is recorded and the fields gathered so far are still
        // returned, so the call goes ahead with partial metadata.
        try {
            configureAgentMetadata.put(MetadataField.AGENT_ID.toString(), agentId);
            configureAgentMetadata.put(MetadataField.COMPUTE_PLATFORM.toString(), FleetInstanceType.AWSLambda.name());
            // The execution environment is sent only when the runtime version is known.
            getRuntimeVersion().ifPresent(runtimeVersion -> configureAgentMetadata.put(MetadataField.EXECUTION_ENVIRONMENT.toString(), runtimeVersion));
            getPreviousExecutionTimeInMilliseconds().ifPresent(
                    previousExecutionTime -> configureAgentMetadata.put(MetadataField.LAMBDA_PREVIOUS_EXECUTION_TIME_IN_MILLISECONDS.toString(), String.valueOf(previousExecutionTime)));
            if (context != null) {
                configureAgentMetadata.put(MetadataField.LAMBDA_FUNCTION_ARN.toString(), context.getInvokedFunctionArn());
                configureAgentMetadata.put(MetadataField.LAMBDA_MEMORY_LIMIT_IN_MB.toString(), String.valueOf(context.getMemoryLimitInMB()));
                configureAgentMetadata.put(MetadataField.AWS_REQUEST_ID.toString(), context.getAwsRequestId());
                configureAgentMetadata.put(MetadataField.LAMBDA_REMAINING_TIME_IN_MILLISECONDS.toString(), String.valueOf(context.getRemainingTimeInMillis()));
            }
        } catch (Exception e) {
            getErrorsMetadata().recordProfiling(
                    LOG, Level.INFO, "Exception thrown while generating configure agent metadata" + e, e);
        }
        return configureAgentMetadata;
    }

    private Optional<String> getRuntimeVersion() {
        return profilerFinalParameters.getAgentMetadata().getRuntimeVersion() != null ?
                Optional.of(profilerFinalParameters.getAgentMetadata().getRuntimeVersion()) : Optional.empty();
    }

    /**
     * Get the time between the last resume request and the last pause request (milliseconds)
     * @return represents the previous execution time in milliseconds, or empty if it has not yet been paused
     */
    private Optional<Long> getPreviousExecutionTimeInMilliseconds() {
        // abs keeps the value non-negative when the latest resume comes after the latest pause.
        return (lastPauseTime != null && lastResumeTime != null) ?
                Optional.of(Duration.between(lastResumeTime, lastPauseTime).abs().toMillis()) :
                Optional.empty();
    }

    @Override
    protected boolean isFleetTypeIncorrect() {
        // Missing fleet info counts as Unknown, so profiling also ends when the platform cannot be
        // found.
        final FleetInstanceType fleetType =
                profilerFinalParameters.getAgentMetadata().getFleetInfo()
                        .map(FleetInfo::getFleetInstanceType)
                        .orElse(FleetInstanceType.Unknown);
        if (!FleetInstanceType.AWSLambda.equals(fleetType)) {
            LOG.info("CodeGuru Profiler agent was found to be running on a compute platform other than AWS Lambda." +
                    " Profiling will be terminated. Please refer to CodeGuru Profiler's documentation to learn more about how to profile AWS Lambda functions");
            return true;
        } else {
            return false;
        }
    }

}
