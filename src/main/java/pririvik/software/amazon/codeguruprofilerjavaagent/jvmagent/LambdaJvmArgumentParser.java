package pririvik.software.amazon.codeguruprofilerjavaagent.jvmagent;

import pririvik.software.amazon.codeguruprofilerjavaagent.ProfilerWithPause;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lambda variant. It shares JvmArgumentParser's parsing, validation and environment lookup, but
 * applies only the group name and region to the builder.
 */
public class LambdaJvmArgumentParser {
    private static final Logger LOG = Logger.getLogger(LambdaJvmArgumentParser.class.getName());
    private final String commandLineArguments;
    private final JvmArgumentParser jvmArgumentParser;

    /**
     * Lets a JvmArgumentParser with a different environment lookup be supplied.
     */
    LambdaJvmArgumentParser(final String commandLineArguments, final JvmArgumentParser jvmArgumentParser) {
        this.commandLineArguments = commandLineArguments;
        this.jvmArgumentParser = jvmArgumentParser;
    }

    /**
     * Constructs a new LambdaJvmArgumentParser with the command line arguments that
     * were passed into the Jvm.
     *
     * @param commandLineArguments the agent arguments passed to the JVM
     */
    public LambdaJvmArgumentParser(final String commandLineArguments) {
        this.commandLineArguments = commandLineArguments;
        this.jvmArgumentParser = new JvmArgumentParser(commandLineArguments);
    }

    /**
     * Configure a ProfilerWithPause.Builder object with the parsed arguments that
     * were passed in.
     *
     * @param builder the builder to configure
     */
    void configureProfilerBuilder(ProfilerWithPause.Builder builder) {
        // Same format and key validation as the non-Lambda path. This also throws when no
        // profiling group name is found.
        Map<String, String> arguments = jvmArgumentParser.parseArguments(this.commandLineArguments);

        LOG.log(Level.INFO, "Configuring CodeGuru Lambda Profiler using the following arguments: " + arguments.toString());

        builder.integrationModeStandalone();
        jvmArgumentParser.getProfilingGroupName(arguments).ifPresent(builder::profilingGroupName);
        jvmArgumentParser.getRegion(arguments).ifPresent(builder::awsRegionToReportTo);
    }
}
