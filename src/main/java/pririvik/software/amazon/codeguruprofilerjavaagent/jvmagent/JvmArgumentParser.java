/*
 * Turns the agent argument string "name:value,name:value" into a map and rejects malformed pairs
 * and unknown names. It then resolves the profiling group name, region and credentials file, with
 * each command-line value taking precedence over the matching environment variable through
 * ProfilingArguments.readArgument. configureProfilerBuilder applies the result to a
 * Profiler.Builder in standalone mode. A missing profiling group name stops configuration with a
 * RuntimeException.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.jvmagent;

import pririvik.software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import pririvik.software.amazon.awssdk.profiles.ProfileFile;
import pririvik.software.amazon.awssdk.regions.Region;
import pririvik.software.amazon.codeguruprofilerjavaagent.Profiler;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class JvmArgumentParser {
    private static final Logger LOG = Logger.getLogger(JvmArgumentParser.class.getName());

    private final String commandLineArguments;
    /**
     * Maps an environment variable name to its value, or null if unset. The public constructor
     * binds it to System::getenv, and the package-private one accepts any function.
     */
    private final Function<String, String> environment;

    JvmArgumentParser(final String commandLineArguments, final Function<String, String> environment) {
        this.commandLineArguments = commandLineArguments;
        this.environment = environment;
    }

    public JvmArgumentParser(final String commandLineArguments) {
        this(commandLineArguments, System::getenv);
    }

    /**
     * Configure a Profiler.Builder object with the parsed arguments that
     * were passed in.
     *
     * @param builder the builder to configure
     */
    void configureProfilerBuilder(Profiler.Builder builder) {
        // Parsing and validation come first, so bad input throws before the builder is touched.
        Map<String, String> arguments = parseArguments(this.commandLineArguments);

        LOG.log(Level.INFO, "Configuring CodeGuru Profiler using the following arguments: " + arguments.toString());

        builder.integrationModeStandalone();
        // getProfilingGroupName either returns a present value or throws, so this line always sets
        // the name or aborts configuration.
        getProfilingGroupName(arguments).ifPresent(builder::profilingGroupName);
        getRegion(arguments).ifPresent(builder::awsRegionToReportTo);
        // The builder is changed only when a credential path is given, either as an argument or
        // through the environment.
        getCredentialProvider(arguments).ifPresent(builder::awsCredentialsProvider);
    }

    /**
     * Empty is never returned; a missing name in both sources throws with a message naming both
     * the argument key and the variable.
     */
    Optional<String> getProfilingGroupName(Map<String, String> arguments) {
        Optional<String> value = ProfilingArguments.PROFILING_GROUP_NAME.readArgument(arguments, environment);
        if (value.isPresent()) {
            return value;
        }

        throw new RuntimeException("Could not find a profiling group name to start the CodeGuru Profiler agent. Add command line argument \""
                + ProfilingArguments.PROFILING_GROUP_NAME.commandLineKey + ":yourGroupName,\" or environment variable "
                + ProfilingArguments.PROFILING_GROUP_NAME.environmentVariableName + " to set it.");
    }

    Optional<Region> getRegion(Map<String, String> arguments) {
        // The raw text is passed to Region.of unchanged, for example "us-east-1".
        return ProfilingArguments.REGION.readArgument(arguments, environment).map(Region::of);
    }

    private Optional<ProfileCredentialsProvider> getCredentialProvider(Map<String, String> arguments) {
        // The path is read as a CREDENTIALS-type profile file, and the provider is built from that
        // file.
        return ProfilingArguments.CREDENTIAL_PATH.readArgument(arguments, environment).map(path -> {
            ProfileFile credFile = ProfileFile.builder()
                    .content(Paths.get(path))
                    .type(ProfileFile.Type.CREDENTIALS)
                    .build();
            return ProfileCredentialsProvider.builder()
                    .profileFile(credFile)
                    .build();
        });
    }

    /**
     * Parses input arguments to agent and returns map from argument name to
     * its
     * value. CodeGuru Profiler agent expects arguments in the format of
     * arg1Name:arg1Value,arg2Name:arg2Value, ... ,argnName:argnValue
     *
     * @param agentArgs string to be parsed.
     * @return Map which maps each arg name to its user provided value.
     */
    Map<String, String> parseArguments(final String agentArgs) {
        Map<String, String> arguments = new HashMap<String, String>();

        // Null or "" gives an empty map. Whitespace-only input is not caught here: after trimming
        // it splits to a single empty pair and throws below.
        if (agentArgs == null || agentArgs.isEmpty()) {
            return arguments;
        }

        /* remove a leading comma */
        String[] listOfArgumentValuePairs = agentArgs.trim().replaceFirst("^,", "").split(",");

        for (final String argumentValue : listOfArgumentValuePairs) {
            // A value containing ':' is cut off: "credentialPath:C:\x" keeps only "C". A repeated
            // name overwrites the earlier value through put.
            String[] nameAndValue = argumentValue.trim().split(":");
            if (nameAndValue.length > 1 && !nameAndValue[0].isEmpty() && !nameAndValue[1].isEmpty()) {
                arguments.put(nameAndValue[0], nameAndValue[1]);
            } else {
                throw new RuntimeException("Arguments for CodeGuru Profiler agent should have following format:"
                        + " profilingGroupName:theName,region:us-east-1,credentialPath:path/to/credFile. Received: "
                        + agentArgs);
            }
        }

        // Runs only after every pair is well-formed.
        validateArguments(arguments);
        return arguments;
    }

    /**
     * Checks if profiler arguments are from accepted list.
     *
     * @param arguments arguments to validate.
     * @throws RuntimeException if unknown argument encountered.
     */
    void validateArguments(Map<String, String> arguments) {
        // Valid names are the commandLineKey of each ProfilingArguments constant, compared
        // case-sensitively.
        Set<String> validKeys = new HashSet<>(Arrays.stream(ProfilingArguments.values())
                .map(ProfilingArguments::getCommandLineKey)
                .collect(Collectors.toList()));

        // Each accepted pair is logged. The first unknown key met in HashMap order throws and
        // lists the accepted names.
        arguments.forEach((key, value) -> {
            if (validKeys.contains(key)) {
                LOG.log(Level.INFO, "CodeGuru Profiler agent argument: " + key + "=" + value);
            } else {
                throw new RuntimeException("Unknown command line argument for CodeGuru Profiler agent: " + key
                        + ". Possible values are: " + validKeys.toString());
            }
        });
    }
}
