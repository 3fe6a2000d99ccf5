/*
 * Chooses the fleet info for new AgentMetadata. With lookup enabled on an ordinary host, it tries
 * EC2 instance metadata, then container task metadata, then a default fleet instance. For function
 * runtimes it tries the Lambda lookup and falls back to the default in the same way.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.codeguruprofilerjavaagent.EnvironmentReader;

public class AgentMetadataProvider {

    public static AgentMetadata buildAgentMetadata(boolean enableFleetInfoLookup, ErrorsMetadata errorsMetadata, String integrationMode) {

        if (enableFleetInfoLookup) {
            return new AgentMetadata(lookUpFleetInfo(errorsMetadata), errorsMetadata, integrationMode);
        } else {
            // With lookup disabled, no fleet info is attached at all.
            return new AgentMetadata(errorsMetadata, integrationMode);
        }
    }

    public static AgentMetadata buildLambdaAgentMetadata(Context context,
                                                         EnvironmentReader environmentReader,
                                                         ErrorsMetadata errorsMetadata,
                                                         String integrationMode) {
        FleetInfo fleetInfo = AWSLambda.lookUpMetadata(context, environmentReader)
                .orElseGet(() -> FleetInstance.buildDefault());

        return new AgentMetadata(fleetInfo, errorsMetadata, integrationMode);
    }

    private static FleetInfo lookUpFleetInfo(ErrorsMetadata errorsMetadata) {
       // orElseGet keeps the chain lazy, so the task lookup runs only when the EC2 lookup is
       // empty. Errors it records add to any already recorded by the EC2 attempt.
       return AWSEC2Instance.lookUpMetadata(errorsMetadata)
                .orElseGet(() -> AWSFargateTask.lookUpMetadata(errorsMetadata)
                .orElseGet(() -> FleetInstance.buildDefault()));
    }

}
