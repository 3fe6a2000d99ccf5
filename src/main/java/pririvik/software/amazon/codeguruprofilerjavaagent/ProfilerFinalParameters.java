/*
 * Built once when Profiler.Builder builds. It creates the client provider from the builder it is
 * given and hands that one provider to both the AgentOrchestrator and the ProfileReporter. Through
 * that, configuration calls and profile reports use the same client and the same error counts.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileReporter;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;
import lombok.Builder;
import lombok.Getter;

/**
 * What stays fixed for a profiler's life: its metadata, its error counts, and the parts that talk
 * to the service.
 */
@Getter
public class ProfilerFinalParameters {

    private final ErrorsMetadata errorsMetadata;
    private final AgentMetadata agentMetadata;
    private final AgentOrchestrator agentOrchestrator;
    private final ProfileReporter reporter;

    /**
     * The client builder is built here, so whatever was set on it before build() counts.
     */
    @Builder
    private ProfilerFinalParameters(
        final CodeGuruProfilerSDKClientProvider.CodeGuruProfilerSDKClientProviderBuilder codeGuruClientBuilder,
        final ErrorsMetadata errorsMetadata,
        final AgentMetadata agentMetadata) {
        // Building here, and not in Profiler.Builder's setters, means that setters called in any
        // order before build() all reach the provider.
        final CodeGuruProfilerSDKClientProvider clientProvider = codeGuruClientBuilder.build();
        this.errorsMetadata = errorsMetadata;
        this.agentMetadata = agentMetadata;
        this.agentOrchestrator = new AgentOrchestrator(clientProvider, agentMetadata, errorsMetadata);
        this.reporter = new ProfileReporter(clientProvider, errorsMetadata);
    }
}
