/*
 * Holds the three values decoded from a ConfigureAgent answer without checking or defaulting them,
 * so every reader must handle null.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy.model;

import java.util.Map;

/**
 * The configuration the profiling service returns from ConfigureAgent. Any field may be null when
 * the service leaves it out.
 */
public class AgentConfiguration {

    private final Boolean shouldProfile;
    private final Integer periodInSeconds;
    private final Map<String, String> agentParameters;

    public AgentConfiguration(Boolean shouldProfile, Integer periodInSeconds, Map<String, String> agentParameters) {
        this.shouldProfile = shouldProfile;
        this.periodInSeconds = periodInSeconds;
        // The map is kept as passed and handed out as is by agentParametersAsStrings; its values
        // are strings even when the service sent numbers.
        this.agentParameters = agentParameters;
    }

    /**
     * Boxed, so null means the service did not say, distinct from false.
     */
    public Boolean shouldProfile() {
        return shouldProfile;
    }

    public Integer periodInSeconds() {
        return periodInSeconds;
    }

    public Map<String, String> agentParametersAsStrings() {
        return agentParameters;
    }

    @Override
    public String toString() {
        return "AgentConfiguration{shouldProfile=" + shouldProfile
            + ", periodInSeconds=" + periodInSeconds
            + ", agentParameters=" + agentParameters + '}';
    }
}
