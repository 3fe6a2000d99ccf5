/*
 * Implements the repeated task that drives profiling, with `startSampling` as its entry point for
 * each run. While no report window is open, a run fetches agent configuration, then either opens a
 * window and schedules sampling, or schedules the next fetch. While a window is open, each run
 * dumps thread stacks into a `CallGraphBuilder` and calls `flush`. `flush` sends a `Profile` once
 * the window has ended, or when forced, and clears counters. Closing the window makes the next run
 * fetch configuration again. Exceeding the memory limit forces a flush with a fresh call graph, or
 * stops profiling if the previous such refresh was under five minutes earlier.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.codeguruprofilerjavaagent.configuration.ProfilerParametersMerger;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.AgentDebugInfo;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.CallGraphBuilder;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.Profile;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.FleetInfo;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.FleetInstanceType;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.SamplingMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy.model.AgentConfiguration;
import pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy.model.ValidationException;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

class ProfilingCommand extends ProfilingCommandExecutor {

    /**
     * Class and method name of the synthetic frame under which the profiler's own processing time
     * is reported.
     */
    static final String PROFILING_OVERHEAD_CLASS_NAME =
            "pririvik.software.amazon.codeguruprofilerjavaagent.ProfilingCommand";

    static final String PROFILING_OVERHEAD_METHOD_NAME = "run";

    private static final Logger LOG = Logger.getLogger(ProfilingCommand.class.getName());

    private static final Duration MINIMUM_TIME_FOR_MEMORY_REFRESH = Duration.ofMinutes(5);

    /**
     * Volatile so that a write from another thread reaches the sampling thread; `flush` reads it
     * and then clears it.
     */
    private volatile boolean forceFlush;

    /**
     * Both instants are null when no report window is open; `isProfiling` only checks
     * `reportStartedAt`.
     */
    private Instant reportStartedAt;
    private Instant reportToEndAt;
    private Instant lastSampleTime;
    private Instant lastMemoryRefreshTime;

    private CallGraphBuilder callGraphBuilder;

    private final GarbageCollectorMonitor gcMonitor;
    private Counter numThreadsSeen;
    private Counter numThreadsSampled;

    /**
     * Time spent sampling and the number of runs, both accumulated since the last report or clear.
     */
    private long processingNanos;
    private long numberOfTimesSampled;

    /**
     * Set by `aggregateThreadDumps` and checked once per run by `startSampling`, which either
     * clears it through a memory flush or stops profiling.
     */
    private boolean memoryUsageLimitExceeded;

    private final Instant agentStartTime;

    private final ProfilerParametersMerger parametersMerger;

    private ProfilerParameters parameters;

    protected final ProfilerFinalParameters profilerFinalParameters;

    private final int sampleWeight;

    /**
     * These two flags are true only inside a refresh or a report, which lets the executor tell
     * whether such work is in progress.
     */
    private boolean refreshingAgentConfiguration = false;

    private boolean reportingProfile = false;

    ProfilingCommand(final ProfilerParametersMerger parametersMerger,
                     final ProfilerParameters parameters,
                     final ProfilerFinalParameters profilerFinalParameters) {
        // One instant serves as both agent start time and last memory refresh, so the five-minute
        // memory window counts from construction.
        final Instant now = Instant.now();
        this.forceFlush = false;
        this.lastMemoryRefreshTime = now;

        this.callGraphBuilder = new CallGraphBuilder(parameters.getStackDepthLimit());
        this.gcMonitor = new GarbageCollectorMonitor(profilerFinalParameters.getErrorsMetadata());

        this.numThreadsSeen = new Counter();
        this.numThreadsSampled = new Counter();

        this.parametersMerger = parametersMerger;
        this.parameters = parameters;
        this.profilerFinalParameters = profilerFinalParameters;

        this.sampleWeight = 1;
        this.agentStartTime = now;
    }

    protected ErrorsMetadata getErrorsMetadata() {
        return profilerFinalParameters.getErrorsMetadata();
    }

    @Override
    public boolean isProfiling() {
        return reportStartedAt != null;
    }

    @Override
    public boolean isProfileReportingInProgress() {
        return reportingProfile;
    }

    @Override
    public boolean isAgentConfigurationRefreshInProgress() {
        return refreshingAgentConfiguration;
    }

    @Override
    public void startSampling() {
        try {
            // The kill switch is asked on every run, with a flag marking the first run. The fleet
            // type is only checked when nothing has been sampled yet. Either result requests a
            // stop, and this run then goes on to the checks below.
            if (killSwitch.isKillSwitchOn(numberOfTimesSampled == 0) ||
                    (numberOfTimesSampled == 0 && isFleetTypeIncorrect())) {
                asyncStopProfiling();
            }

            if (isTerminated) {
                return;
            }

            // With no window open, this run only refreshes configuration; sampling begins on a
            // later run that the refresh schedules.
            if (!isProfiling()) {
                refreshConfiguration();
                return;
            }

            sample();

            if (memoryUsageLimitExceeded) {
                // Example: if the limit is hit 3 minutes after the last refresh, profiling stops.
                // If it is hit 12 minutes after, the flag is cleared and a flush with
                // `memoryRefresh` replaces the call graph.
                if (Instant.now().isAfter(lastMemoryRefreshTime.plus(MINIMUM_TIME_FOR_MEMORY_REFRESH))) {
                    LOG.info("Memory usage limit of " + parameters.getMemoryUsageLimit() + " B was exceeded. "
                            + "Attempting to flush and clear the memory before continuing to profile.");
                    memoryUsageLimitExceeded = false;
                    overheadTimer.time(
                            () -> flush(true), Timer.ProfilingTimes.flush);
                } else {
                    LOG.info("Disabling profiler as "
                            + "it exceeded the configured memory usage limit of " + parameters.getMemoryUsageLimit()
                            + " B within " + MINIMUM_TIME_FOR_MEMORY_REFRESH.toMinutes() + " mins. "
                            + "Please increase the memoryUsageLimit or contact profiler-dev@example.com "
                            + "if you think this is in error.");
                    stopProfiling();
                }
            } else {
                // Normal path: this flush reports only if the window has ended or `forceFlush` is
                // set.
                overheadTimer.time(
                        () -> flush(false), Timer.ProfilingTimes.flush);
            }
        } catch (Throwable t) {
            // Logs and rethrows, so the failure still reaches the executor.
            LOG.log(Level.INFO, "An unexpected issue caused the profiling command to terminate", t);
            throw t;
        }
    }

    protected Optional<AgentConfiguration> callConfigureAgent() {
        return profilerFinalParameters.getAgentOrchestrator().configureAgent();
    }

    protected ProfilerParameters buildProfilerParameters(final AgentConfiguration agentConfiguration) {
        return parametersMerger.buildProfilerParameters(agentConfiguration);
    }

    /**
     * An empty answer keeps the previous parameters. A `ValidationException` marks the command
     * terminated and is rethrown. The `finally` clears the in-progress flag in every case.
     */
    private void refreshConfiguration() {
        try {
            refreshingAgentConfiguration = true;
            final Optional<AgentConfiguration> newAgentConfig = callConfigureAgent();
            if (newAgentConfig.isPresent()) {
                LOG.info(String.format("New agent configuration received : %s", newAgentConfig.get().toString()));
                parameters = buildProfilerParameters(newAgentConfig.get());
            } else {
                notifyFailedAgentConfig();
            }
        } catch (final ValidationException e) {
            isTerminated = true;
            throw e;
        } finally {
            refreshingAgentConfiguration = false;
        }

        // The reporting interval is both the length of a new window and the delay before the next
        // configuration fetch when profiling is off.
        if (parameters.isShouldProfile()) {
            startNewProfile(parameters.getReportingInterval());
            // schedule next sampling at sampling interval
            scheduleTaskInExecutor(Duration.ZERO, parameters.getSamplingInterval());
        } else {
            // schedule the next call to getAgentConfiguration at reporting interval unless stop is called
            scheduleTaskInExecutor(parameters.getReportingInterval(), parameters.getSamplingInterval());
        }
    }

    private void notifyFailedAgentConfig() {
        LOG.log(Level.INFO, "Could not get new configuration. Using the previous one: ", parameters);
    }

    /**
     * Opens a window from now to now plus `period`; `isTimeToReport` compares against its end.
     */
    private void startNewProfile(final Duration period) {
        Instant now = Instant.now();
        reportStartedAt = now;
        reportToEndAt = now.plus(period);
    }

    private void sample() {
        lastSampleTime = Instant.now();
        final ThreadDumpCollection threadDumpCollection = overheadTimer.time(
                () -> parameters.getThreadSupport().dumpAllStackTraces(parameters.getStackDepthLimit()),
                Timer.ProfilingTimes.dumpAllStackTraces);
        overheadTimer.time(
                () -> aggregateThreadDumps(threadDumpCollection), Timer.ProfilingTimes.aggregateThreadDumps);

        // The processing time covers both the dump and the aggregation, so it feeds the overhead
        // later reported.
        processingNanos += Duration.between(lastSampleTime, Instant.now()).toNanos();
        numberOfTimesSampled++;

        numThreadsSeen.count(threadDumpCollection.getNumThreadsSeen());
        numThreadsSampled.count(threadDumpCollection.getNumThreadsSampled());
    }

    private void aggregateThreadDumps(final ThreadDumpCollection threadDumpCollection) {
        final long currentThreadId = Thread.currentThread().getId();
        // Skips excluded thread names and the thread running this code. It stops at the first
        // capture that pushes the builder over the limit, so the remaining dumps of that run are
        // dropped.
        for (final ThreadDump threadDump : threadDumpCollection.getThreadDumps()) {
            if (parameters.getExcludedThreads().contains(threadDump.getThreadName())
                    || currentThreadId == threadDump.getThreadId()) {
                continue;
            }
            callGraphBuilder.capture(
                    threadDump.getState(), threadDump.isInNative(), threadDump.getStackTrace());
            if (callGraphBuilder.getSizeInMemory() > parameters.getMemoryUsageLimit()) {
                memoryUsageLimitExceeded = true;
                break;
            }
        }
    }

    private void captureGarbageCollectionAsStackTrace(final double threadWeight) {
        // Each collector's time since the last poll is turned into a sample count and recorded as
        // a runnable stack of two synthetic frames: the collector's label and a generic
        // `GarbageCollector` frame.
        final List<GarbageCollectorMonitor.GCTimeSpent> gcTimeSpentList = gcMonitor.pollAndReportDiff();
        for (final GarbageCollectorMonitor.GCTimeSpent gcTimeSpent: gcTimeSpentList) {
            final int samples = ProfilingCommandUtils.convertGCTimeToSamples(gcTimeSpent, numberOfTimesSampled, threadWeight);
            callGraphBuilder.capture(Thread.State.RUNNABLE, samples, new StackTraceElement[] {
                    new StackTraceElement(gcTimeSpent.getLabel(), "gc", "", 0),
                    new StackTraceElement("GarbageCollector", "gc", "", 0)
            });
        }
    }

    private void captureProfilerProcessingAsStackTrace(final double threadWeight) {
        // Converts the accumulated processing nanoseconds into samples, using the sampling
        // interval and the thread weight, and records them under the synthetic overhead frame.
        final int profilerSamples = ProfilingCommandUtils.convertProfilingTimeToSamples(
                        processingNanos, sampleWeight, parameters.getSamplingInterval().toMillis(), threadWeight);
        callGraphBuilder.capture(Thread.State.RUNNABLE, profilerSamples, new StackTraceElement[] {
            new StackTraceElement(PROFILING_OVERHEAD_CLASS_NAME,
                    PROFILING_OVERHEAD_METHOD_NAME, "", 0),
        });
    }

    @Override
    void flush(final boolean memoryRefresh) {
        Instant now = Instant.now();
        // If the window may be reported and enough runs happened, it reports; with too few runs it
        // drops the data. If the window may not be reported but this is a memory refresh, the data
        // is dropped and the call graph replaced anyway, so memory is still freed. `forceFlush` is
        // reset after either branch.
        boolean force = forceFlush || memoryRefresh;
        if (isTimeToReport(now, force)) {
            if (haveSampledEnoughForReporting()) {
                reportProfile(memoryRefresh, now, force);
            } else {
                LOG.info("Dropping the profile as we did not sample enough: " + numberOfTimesSampled
                    + ", minimum is " + parameters.getDontReportIfSampledLessThanTimes());
                clearCounters(now, memoryRefresh);
            }
        } else if (memoryRefresh) {
            LOG.info("Dropping the profile as it could not be reported");
            clearCounters(now, true);
        }
        if (forceFlush) {
            forceFlush = false;
        }
    }

    private boolean isTimeToReport(Instant now, boolean force) {
        if (!isProfiling()) {
            return false;
        }
        // Forcing only counts once the window is longer than the minimum reporting time. For
        // example, with a minimum of 60s, a force after 30s reports only if the window end has
        // passed, while one after 90s reports.
        return (force && Duration.between(reportStartedAt, now)
                .compareTo(parameters.getMinimumTimeForReporting()) > 0) || reportToEndAt.isBefore(now);
    }

    private boolean haveSampledEnoughForReporting() {
        return numberOfTimesSampled >= parameters.getDontReportIfSampledLessThanTimes();
    }

    private void reportProfile(boolean memoryRefresh, Instant now, boolean force) {
        try {
            // The flag is reset in `finally`, so a failure inside the report does not leave it
            // set.
            reportingProfile = true;

            LOG.info("Attempting to report profile data: start=" + reportStartedAt
                + " end=" + now
                + " force=" + force
                + " memoryRefresh=" + memoryRefresh
                + " numberOfTimesSampled=" + numberOfTimesSampled);

            if (parameters.isAddProfilerOverheadAsSamples()) {
                addProfilerOverheadAsSamplesInReport();
            }
            overheadTimer.time(() -> submitProfilingData(now, memoryRefresh), Timer.ProfilingTimes.submitProfilingData);
        } finally {
            reportingProfile = false;
        }
    }

    private void addProfilerOverheadAsSamplesInReport() {
        final double threadWeight = getSampleWeightFromThreadSubSampling();

        overheadTimer.time(() -> captureProfilerProcessingAsStackTrace(threadWeight),
                Timer.ProfilingTimes.captureProfilerProcessing);
        overheadTimer.time(() -> captureGarbageCollectionAsStackTrace(threadWeight),
                Timer.ProfilingTimes.captureGarbageCollection);
    }

    private void submitProfilingData(final Instant now, final boolean memoryRefresh) {
        // The profile is built from the current window and call graph before anything is reset.
        // The data is cleared whether or not the reporter succeeds, so a failed report is lost.
        final boolean success = profilerFinalParameters.getReporter().report(new Profile(
                reportStartedAt, now,
                profilerFinalParameters.getAgentMetadata(),
                buildSamplingMetadata(now),
                callGraphBuilder.getFrameEncodings(), callGraphBuilder.getCallGraph(),
                buildAgentDebugInfo(profilerFinalParameters.getErrorsMetadata())));

        numberOfTimesSampled = 0;
        processingNanos = 0;
        clearCounters(now, memoryRefresh);

        if (!success) {
            LOG.info("The profile reporter failed to report, dropping profile.");
        } else {
            LOG.info("Successfully reported profile");
        }
    }

    private void clearCounters(final Instant now, final boolean memoryRefresh) {
        // A memory refresh discards the whole builder and records the refresh time; otherwise
        // `resetCounters` keeps the builder. Nulling both window instants makes the next run fetch
        // configuration.
        if (memoryRefresh) {
            this.callGraphBuilder = new CallGraphBuilder(parameters.getStackDepthLimit());
            this.lastMemoryRefreshTime = now;
        } else {
            callGraphBuilder.resetCounters();
        }
        numThreadsSeen = new Counter();
        numThreadsSampled = new Counter();
        reportToEndAt = null;
        reportStartedAt = null;
        overheadTimer.reset();
        numberOfTimesSampled = 0;
        processingNanos = 0;
    }

    private SamplingMetadata buildSamplingMetadata(final Instant now) {
        // The combined weight is seconds per sampling run multiplied by threads seen per thread
        // sampled.
        final double totalSampleWeight = getSampleWeightFromSamplingTimes(now) * getSampleWeightFromThreadSubSampling();

        return new SamplingMetadata(
                BigDecimal.valueOf(totalSampleWeight),
                getActiveDurationSinceLastReport(now),
                new SamplingMetadata.AgentOverhead(
                        Duration.ofNanos(processingNanos), callGraphBuilder.getSizeInMemory() / 1024 / 1024));
    }

    private double getSampleWeightFromSamplingTimes(final Instant now) {
        // The window is widened by one sampling interval. For example, a start at 10:00:00 with a
        // 1s interval and `now` at 10:05:00 gives 301s; over 301 runs that is 1.0, and over 150
        // runs it is about 2.007. `getSeconds` drops fractions of a second.
        return (numberOfTimesSampled > 0)
                ? (double) Duration.between(reportStartedAt.minus(parameters.getSamplingInterval()), now).getSeconds()
                / numberOfTimesSampled
                : 1.0;
    }

    private double getSampleWeightFromThreadSubSampling() {
        // If there are no threads of interest currently running, then sample weight is irrelevant.
        // So we assign weight of 1.0 to avoid divide-by-zero exceptions.
        return numThreadsSampled.getSum() > 0
                ? (double) numThreadsSeen.getSum() / numThreadsSampled.getSum()
                : 1.0;
    }

    private AgentDebugInfo buildAgentDebugInfo(final ErrorsMetadata errorsMetadata) {
        Map<String, Long> agentMetrics = new HashMap<>();
        // Each overhead timing becomes two metrics, with keys suffixed `_max` and `_average`.
        for (Map.Entry<String, Counter> timing : overheadTimer.getProfilingTimes().entrySet()) {
            Counter.MaxAndAverage maxAndAverage = timing.getValue().getMaxAndAverage();
            agentMetrics.put(timing.getKey() + "_max", maxAndAverage.getMax());
            agentMetrics.put(timing.getKey() + "_average", maxAndAverage.getAverage());
        }
        return new AgentDebugInfo(agentMetrics, agentStartTime);
    }

    /**
     * Only meaningful while a window is open, because `reportStartedAt` is null otherwise.
     */
    Duration getActiveDurationSinceLastReport(Instant now) {
        return Duration.between(reportStartedAt, now);
    }

    final Instant getLastSampleTime() {
        return lastSampleTime;
    }

    @Override
    public ProfilerParameters getParameters() {
        return parameters;
    }

    @Override
    public ProfilerFinalParameters getFinalParameters() {
        return profilerFinalParameters;
    }

    protected boolean isFleetTypeIncorrect() {
        // A missing fleet info counts as `Unknown`; only the `AWSLambda` fleet type makes this
        // return true and stop profiling on the first run.
        FleetInstanceType fleetType = profilerFinalParameters.getAgentMetadata().getFleetInfo()
                .map(FleetInfo::getFleetInstanceType)
                .orElse(FleetInstanceType.Unknown);
        if (FleetInstanceType.AWSLambda.equals(fleetType)) {
            LOG.info("CodeGuru Profiler agent was found to be running on a AWS Lambda function. "
                    + "Profiling will be terminated. Please refer to CodeGuru Profiler's documentation "
                    + "to learn more about how to profile applications running outside of AWS Lambda");
            return true;
        }
        return false;
    }
}
