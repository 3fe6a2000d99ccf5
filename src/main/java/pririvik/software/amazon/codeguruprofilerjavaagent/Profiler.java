/*
 * Keeps at most one profiling command in an atomic reference. start creates and schedules a
 * command only when none is set, and stop takes it out and stops it, after which start can create
 * a fresh one. The nested Builder feeds three builders. Parameters go to a ProfilerParameters
 * builder, and credentials, region and group name go to the client provider builder. The final
 * parameters builder builds that provider at build(). The hooks from ProfilingCommandAccessor let
 * a wrapping profiler supply commands of its own kind through startWithProfilingCommand.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import pririvik.software.amazon.awssdk.regions.Region;
import pririvik.software.amazon.codeguruprofilerjavaagent.configuration.ProfilerParametersMerger;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadataProvider;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Samples the threads of this JVM and reports profiles to the profiling service, one profiling
 * command at a time.
 */
public class Profiler extends ProfilingCommandAccessor implements IProfiler {

    private static final Logger LOG = Logger.getLogger(Profiler.class.getName());

    private final ProfilerParameters parameters;
    private final ProfilerFinalParameters finalParameters;
    /**
     * Null while the profiler is stopped. It is replaced only by compare-and-set or getAndSet, so
     * two threads can never both install a command.
     */
    private final AtomicReference<ProfilingCommands> profilingCommand = new AtomicReference<>();

    Profiler(final ProfilerParameters parameters, final ProfilerFinalParameters finalParameters) {
        this.parameters = parameters;
        this.finalParameters = finalParameters;
    }

    public static class Builder {

        private final ProfilerParameters.ProfilerParametersBuilder parametersBuilder = ProfilerParameters.builder();
        private final ProfilerFinalParameters.ProfilerFinalParametersBuilder finalParametersBuilder =
            ProfilerFinalParameters.builder();
        private final CodeGuruProfilerSDKClientProvider.CodeGuruProfilerSDKClientProviderBuilder codeGuruClientBuilder =
            CodeGuruProfilerSDKClientProvider.builder();
        /**
         * A single ErrorsMetadata is shared by the client provider, the final parameters and the
         * agent metadata, so every error is counted in one place.
         */
        private final ErrorsMetadata errorsMetadata = new ErrorsMetadata();

        Builder() {
            codeGuruClientBuilder.errorsMetadata(errorsMetadata);
            finalParametersBuilder
                .codeGuruClientBuilder(codeGuruClientBuilder)
                .errorsMetadata(errorsMetadata);
        }

        public Builder awsCredentialsProvider(final AwsCredentialsProvider awsCredentialsProvider) {
            codeGuruClientBuilder.awsCredentialsProvider(awsCredentialsProvider);
            return this;
        }

        public Builder awsRegionToReportTo(final Region awsRegion) {
            codeGuruClientBuilder.awsRegion(awsRegion);
            return this;
        }

        public Builder profilingGroupName(final String profilingGroupName) {
            parametersBuilder.profilingGroupName(profilingGroupName);
            // The group name is needed both in the parameters and by the client provider, which
            // sends it to the service.
            codeGuruClientBuilder.profilingGroupName(profilingGroupName);
            return this;
        }

        public Builder integrationModeStandalone() {
            parametersBuilder.integrationMode(AgentMetadata.AgentInfo.STANDALONE_INTEGRATION_MODE);
            return this;
        }

        public Profiler build() {
            // The agent metadata reads the integration mode at build time, so
            // integrationModeStandalone must be called before build() to take effect.
            finalParametersBuilder.agentMetadata(AgentMetadataProvider.buildAgentMetadata(true, errorsMetadata,
                parametersBuilder.getIntegrationMode()));
            return new Profiler(parametersBuilder.build(), finalParametersBuilder.build());
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void start() {
        startWithProfilingCommand(this::createNewProfilingCommand);
    }

    /**
     * Stops the current command, which makes its final flush, and clears it.
     */
    @Override
    public void stop() {
        // getAndSet makes concurrent stop calls stop the command only once; the others see null.
        final ProfilingCommands command = profilingCommand.getAndSet(null);
        if (command != null) {
            command.stopProfiling();
        }
    }

    @Override
    public boolean isRunning() {
        // False when there is no command, as after stop or before start.
        return getProfilingCommand().map(ProfilingCommands::isProfilingScheduled).orElse(false);
    }

    @Override
    public boolean isProfiling() {
        return getProfilingCommand().map(ProfilingCommands::isProfiling).orElse(false);
    }

    @Override
    Optional<ProfilingCommands> getProfilingCommand() {
        return Optional.ofNullable(profilingCommand.get());
    }

    @Override
    boolean setProfilingCommand(final ProfilingCommands expectedValue, final ProfilingCommands updatedValue) {
        return profilingCommand.compareAndSet(expectedValue, updatedValue);
    }

    @Override
    ProfilingCommands createNewProfilingCommand(final ProfilerParametersMerger parametersMerger,
                                                final ProfilerParameters params,
                                                final ProfilerFinalParameters finalParams) {
        return new ProfilingCommand(parametersMerger, params, finalParams);
    }

    @Override
    void startWithProfilingCommand(
        final TriFunction<ProfilerParametersMerger, ProfilerParameters, ProfilerFinalParameters, ProfilingCommands>
            profilingCommandProvider) {
        // A quick early exit. A race between two start calls is settled by the compare-and-set
        // below.
        if (profilingCommand.get() != null) {
            LOG.info("The profiler is already started");
            return;
        }
        // A fresh merger is built from the starting parameters for each command, so a restart does
        // not carry over the previous command's merged configuration.
        final ProfilingCommands command = profilingCommandProvider.apply(
            new ProfilerParametersMerger(parameters, finalParameters.getErrorsMetadata()), parameters, finalParameters);
        // If another thread installed a command after the check above, this one is dropped without
        // ever being scheduled.
        if (setProfilingCommand(null, command)) {
            command.scheduleProfiling();
        }
    }
}
