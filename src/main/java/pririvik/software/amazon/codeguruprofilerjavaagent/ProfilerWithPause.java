/*
 * Runs the profiler in a mode where sampling can be paused and resumed. It wraps a `Profiler` and
 * hands it start, stop, state queries and storage of the current command. It supplies its own
 * factory, so the command that `Profiler` starts is a `ProfilingCommandWithPause`. `pause`,
 * `resume` and `isSamplingPaused` fetch that stored command and cast it to the pausable type. The
 * nested `Builder` fills a parameters builder, a final-parameters builder and a client builder,
 * all sharing one `ErrorsMetadata`; `build()` adds Lambda agent metadata before constructing the
 * profiler.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import pririvik.software.amazon.awssdk.regions.Region;
import pririvik.software.amazon.codeguruprofilerjavaagent.configuration.ProfilerParametersMerger;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadataProvider;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;
import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.logging.Logger;

public class ProfilerWithPause extends ProfilingCommandAccessor implements IProfiler, PausableProfiler {

    private static final Logger LOG = Logger.getLogger(ProfilerWithPause.class.getName());

    /**
     * Receives every lifecycle call and holds the active command; this class adds no state of its
     * own.
     */
    private final Profiler internalProfiler;

    ProfilerWithPause(final ProfilerParameters parameters, final ProfilerFinalParameters profilerFinalParameters) {
        internalProfiler = new Profiler(parameters, profilerFinalParameters);
    }

    /**
     * The package-level constructor takes the client builder and the factory that `build()`
     * applies, so both can be supplied from outside.
     */
    @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
    public static class Builder {

        private final ProfilerParameters.ProfilerParametersBuilder parametersBuilder = ProfilerParameters.builder();
        private final ProfilerFinalParameters.ProfilerFinalParametersBuilder finalParametersBuilder =
            ProfilerFinalParameters.builder();
        private final CodeGuruProfilerSDKClientProvider.CodeGuruProfilerSDKClientProviderBuilder codeGuruClientBuilder;
        private final BiFunction<ProfilerParameters, ProfilerFinalParameters, ProfilerWithPause> constructor;
        /**
         * The same instance goes to the client builder, the final parameters and the agent
         * metadata, so errors recorded by any of them land in one place.
         */
        private final ErrorsMetadata errorsMetadata = new ErrorsMetadata();

        private Context context;
        private EnvironmentReader environmentReader = new EnvironmentReader();

        Builder() {
            // Chains to the package constructor with the default client builder and
            // `ProfilerWithPause::new`, then attaches the shared errors metadata and the client
            // builder to the final parameters.
            this(CodeGuruProfilerSDKClientProvider.builder(), ProfilerWithPause::new);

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
            // The name goes into both the profiling parameters and the client builder, since each
            // needs it independently.
            codeGuruClientBuilder.profilingGroupName(profilingGroupName);
            return this;
        }

        public Builder integrationModeStandalone() {
            parametersBuilder.integrationMode(AgentMetadata.AgentInfo.STANDALONE_INTEGRATION_MODE);
            return this;
        }

        /**
         * Retrieve profiling group's name.
         *
         * @return the profiling group's name.
         */
        public String getProfilingGroupName() {
            return parametersBuilder.getProfilingGroupName();
        }

        /**
         * Retrieve AWS Credential Provider.
         *
         * @return the AWS Credential Provider
         */
        public AwsCredentialsProvider getAwsCredentialProvider() {
            return codeGuruClientBuilder.getAwsCredentialsProvider();
        }

        /**
         * Retrieve AWS Region of the CodeGuru Profiler service.
         *
         * @return the AWS Region of the CodeGuru Profiler service
         */
        public Region getAwsRegion() {
            return codeGuruClientBuilder.getAwsRegion();
        }

        public Builder context(final Context context) {
            this.context = context;
            return this;
        }

        public Builder environmentReader(final EnvironmentReader environmentReader) {
            this.environmentReader = environmentReader;
            return this;
        }

        public ProfilerWithPause build() {
            // Must run before the two `build()` calls below, because it writes agent metadata and
            // the overhead flag into the builders that they turn into parameter objects.
            finalizeParameters();
            return constructor.apply(parametersBuilder.build(), finalParametersBuilder.build());
        }

        protected void finalizeParameters() {
            // context is passed as it is, and is still null if its setter was never called.
            AgentMetadata agentMetadata = AgentMetadataProvider.buildLambdaAgentMetadata(context, environmentReader,
                errorsMetadata, parametersBuilder.getIntegrationMode());
            // Sets the flag that would add the profiler's own processing and GC time to reports to
            // false, since the builder offers no way to set it.
            parametersBuilder.addProfilerOverheadAsSamples(false);
            finalParametersBuilder.agentMetadata(agentMetadata);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void start() {
        // Passes this class's factory, so the internal profiler stores a
        // `ProfilingCommandWithPause` rather than a plain command.
        startWithProfilingCommand(this::createNewProfilingCommand);
    }

    @Override
    public void stop() {
        internalProfiler.stop();
    }

    @Override
    public boolean isRunning() {
        return internalProfiler.isRunning();
    }

    @Override
    public boolean isProfiling() {
        return internalProfiler.isProfiling();
    }

    @Override
    public void pause() {
        // Does nothing when no command exists yet; the cast relies on the command having come from
        // `createNewProfilingCommand` below.
        getProfilingCommand().ifPresent(command -> ((ProfilingCommandWithPause) command).pauseProfiling());
    }

    @Override
    public void resume(final Context context) {
        Optional<ProfilingCommandWithPause> command = getProfilingCommand().map(c -> (ProfilingCommandWithPause) c);
        // With an existing command the new context is passed to it. Otherwise a fresh command is
        // started through `start()`, which does not receive this context.
        if (command.isPresent()) {
            command.get().resumeProfiling(context);
        } else {
            start();
        }
    }

    @Override
    Optional<ProfilingCommands> getProfilingCommand() {
        return internalProfiler.getProfilingCommand();
    }

    @Override
    boolean setProfilingCommand(final ProfilingCommands expectedValue, final ProfilingCommands updatedValue) {
        return internalProfiler.setProfilingCommand(expectedValue, updatedValue);
    }

    @Override
    ProfilingCommands createNewProfilingCommand(
        final ProfilerParametersMerger parametersMerger,
        final ProfilerParameters params,
        final ProfilerFinalParameters finalParams) {

        return new ProfilingCommandWithPause(parametersMerger, params, finalParams);
    }

    @Override
    void startWithProfilingCommand(
        final ProfilingCommandAccessor.TriFunction<ProfilerParametersMerger, ProfilerParameters,
            ProfilerFinalParameters, ProfilingCommands> profilingCommandProvider) {

        internalProfiler.startWithProfilingCommand(profilingCommandProvider);
    }

    @Override
    public boolean isSamplingPaused() {
        // Reports not paused when no command has been started.
        return getProfilingCommand()
            .map(c -> ((ProfilingCommandWithPause) c).isSamplingPaused())
            .orElse(false);
    }

    @Override
    public String toString() {
        // The reported label differs from the class name; only the wrapped profiler's own string
        // is included.
        return "LambdaProfiler{" +
            "profilingMetadata=" + internalProfiler.toString() +
            '}';
    }
}
