/*
 * Holds the settings for one profiling run, with defaults filled in by Lombok. The integration
 * mode defaults to code integration. toBuilder lets a merger copy a set of parameters and change
 * only some of them. OverrideProfilerParameters carries the service's values and writes only the
 * present ones onto such a builder. The excluded threads, the thread support and the overhead flag
 * cannot be overridden this way.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata;
import lombok.Builder;
import lombok.Getter;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * The settings of one profiling run; the service's configuration overrides some of them.
 */
@Getter
@Builder(toBuilder = true)
public class ProfilerParameters {

    private final String profilingGroupName;
    private final String integrationMode;
    @Builder.Default
    private final boolean shouldProfile = true;
    @Builder.Default
    private final Duration samplingInterval = Duration.ofSeconds(1);
    @Builder.Default
    private final Duration reportingInterval = Duration.ofMinutes(5);
    @Builder.Default
    private final Duration minimumTimeForReporting = Duration.ofMinutes(1);
    @Builder.Default
    private final int stackDepthLimit = 1000;
    /** In bytes. */
    @Builder.Default
    private final long memoryUsageLimit = 10 * 1024 * 1024;
    @Builder.Default
    private final int dontReportIfSampledLessThanTimes = 1;
    /** The JVM's own housekeeping threads, which never run user code. */
    @Builder.Default
    private final Set<String> excludedThreads = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "Signal Dispatcher", "Reference Handler", "Attach Listener", "Notification Thread")));
    @Builder.Default
    private final ThreadSupport threadSupport = new ThreadSupport();
    @Builder.Default
    private final boolean addProfilerOverheadAsSamples = true;

    public static class ProfilerParametersBuilder {
        /**
         * A field initializer on the Lombok builder, so a builder that never sets the mode builds
         * with CODE_INTEGRATION_MODE.
         */
        private String integrationMode = AgentMetadata.AgentInfo.CODE_INTEGRATION_MODE;

        public String getProfilingGroupName() {
            return profilingGroupName;
        }

        public String getIntegrationMode() {
            return integrationMode;
        }
    }

    /**
     * Values from the service; only the present ones replace those of a builder.
     */
    @Builder
    public static class OverrideProfilerParameters {
        @Builder.Default
        private final Optional<Boolean> shouldProfile = Optional.empty();
        @Builder.Default
        private final Optional<Duration> reportingInterval = Optional.empty();
        @Builder.Default
        private final Optional<Duration> samplingInterval = Optional.empty();
        @Builder.Default
        private final Optional<Duration> minimumTimeForReporting = Optional.empty();
        @Builder.Default
        private final Optional<Integer> stackDepthLimit = Optional.empty();
        @Builder.Default
        private final Optional<Long> memoryUsageLimit = Optional.empty();

        /**
         * For example, if the service sends only a two-second sampling interval, the builder's
         * sampling interval becomes two seconds and every other value is kept.
         */
        public void overlay(final ProfilerParametersBuilder builder) {
            shouldProfile.ifPresent(builder::shouldProfile);
            reportingInterval.ifPresent(builder::reportingInterval);
            samplingInterval.ifPresent(builder::samplingInterval);
            minimumTimeForReporting.ifPresent(builder::minimumTimeForReporting);
            stackDepthLimit.ifPresent(builder::stackDepthLimit);
            memoryUsageLimit.ifPresent(builder::memoryUsageLimit);
        }
    }
}
