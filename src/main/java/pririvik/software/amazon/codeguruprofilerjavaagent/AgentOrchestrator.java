/*
 * Brings together three pieces to fetch the agent configuration. The client provider supplies the
 * service client and the profiling group name, the agent metadata supplies the fleet instance id,
 * and the errors metadata records failures. Because the client is built lazily on the first call,
 * failures while building it, such as a missing region, also land in the general catch here and
 * count as SDK errors.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.FleetInfo;
import pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy.model.AgentConfiguration;
import pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy.model.ValidationException;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asks the profiling service for the agent configuration. A ValidationException propagates (it
 * terminates profiling); any other failure is counted as an SDK error and gives an empty result,
 * so the caller keeps its previous configuration.
 */
public class AgentOrchestrator {

    private static final Logger LOG = Logger.getLogger(AgentOrchestrator.class.getName());

    private final CodeGuruProfilerSDKClientProvider clientProvider;
    private final AgentMetadata agentMetadata;
    private final ErrorsMetadata errorsMetadata;

    public AgentOrchestrator(CodeGuruProfilerSDKClientProvider clientProvider, AgentMetadata agentMetadata,
                             ErrorsMetadata errorsMetadata) {
        this.clientProvider = clientProvider;
        this.agentMetadata = agentMetadata;
        this.errorsMetadata = errorsMetadata;
    }

    public Optional<AgentConfiguration> configureAgent() {
        // Sends an empty metadata map.
        return configureAgent(Collections.emptyMap());
    }

    public Optional<AgentConfiguration> configureAgent(Map<String, String> metadata) {
        try {
            // Null when the agent metadata has no fleet info; the call still goes out with a null
            // fleet instance id.
            String fleetInstanceId = agentMetadata.getFleetInfo().map(FleetInfo::getFleetInstanceId).orElse(null);
            AgentConfiguration configuration = clientProvider.getClient()
                .configureAgent(clientProvider.getProfilingGroupName(), fleetInstanceId, metadata);
            return Optional.of(configuration);
        } catch (ValidationException e) {
            throw e;
        } catch (Exception e) {
            // Logged at INFO and counted, not rethrown, so a temporary service failure does not
            // stop the caller.
            errorsMetadata.recordSdk(LOG, Level.INFO, "Failed to get the agent configuration: " + e.getMessage(), e);
            return Optional.empty();
        }
    }
}
