package pririvik.software.amazon.codeguruprofilerjavaagent.jvmagent;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Each argument can be given either as a command-line key or as an environment variable. The
 * command-line key is what validateArguments accepts.
 */
public enum ProfilingArguments {
    PROFILING_GROUP_NAME("profilingGroupName", "AWS_CODEGURU_PROFILER_GROUP_NAME"),
    PROFILING_GROUP_ARN("profilingGroupArn", "AWS_CODEGURU_PROFILER_GROUP_ARN"),
    CREDENTIAL_PATH("credentialPath", "AWS_CODEGURU_PROFILER_CREDENTIAL_PATH"),
    REGION("region", "AWS_CODEGURU_PROFILER_TARGET_REGION"),
    PROFILER_ENABLED("profilerEnabled", "AWS_CODEGURU_PROFILER_ENABLED");

    private static final Logger LOG = Logger.getLogger(ProfilingArguments.class.getName());

    final String commandLineKey;
    final String environmentVariableName;

    ProfilingArguments(final String commandLineKey, final String environmentVariableName) {
        this.environmentVariableName = environmentVariableName;
        this.commandLineKey = commandLineKey;
    }

    /**
     * Search for an argument in the command line arguments or the environment
     * variables. If the argument is found in both places, the command line argument is
     * favored.
     *
     * @param commandLineArguments the command line arguments as a map (from {@link JvmArgumentParser#parseArguments(String)})
     * @param environment the function used to access environment variables
     * @return the value found, or empty if the argument is in neither place
     */
    Optional<String> readArgument(Map<String, String> commandLineArguments, Function<String, String> environment) {
        String value = commandLineArguments.get(commandLineKey);
        // The environment is read even when the command line has the value, so a value set in both
        // places can be logged.
        String envValue = environment.apply(environmentVariableName);

        if (value != null && envValue != null) {
            LOG.info("Profiler agent found both command line argument " + commandLineKey + " and environment " +
                "variable " + environmentVariableName + ". Command line argument is used.");
        }

        // The command-line value wins. The environment value is used only when the key is absent
        // from the map.
        return Optional.ofNullable(value != null ? value : envValue);
    }

    public String getCommandLineKey() {
        return commandLineKey;
    }

    public String getEnvironmentVariableName() {
        return environmentVariableName;
    }
}
