package pririvik.software.amazon.codeguruprofilerjavaagent.jvmagent;

import pririvik.software.amazon.codeguruprofilerjavaagent.EnvironmentReader;
import pririvik.software.amazon.codeguruprofilerjavaagent.IProfiler;
import pririvik.software.amazon.codeguruprofilerjavaagent.Profiler;
import pririvik.software.amazon.codeguruprofilerjavaagent.ProfilerWithPause;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This agent would be loaded as -javaagent jvm flag when service starts and it would attach
 * CodeGuru Profiler to your service.
 */
class ProfilerAsJvmAgent {

    private static final Logger LOG = Logger.getLogger(ProfilerAsJvmAgent.class.getName());

    private static EnvironmentReader environmentReader = new EnvironmentReader();

    private ProfilerAsJvmAgent() {
    }

    /**
     * Entry point for -javaagent. Any exception, including a missing group name, is only logged at
     * INFO, so the application starts without a profiler instead of failing.
     */
    public static void premain(String agentArgs) {
        try {
            // The choice between the Lambda and non-Lambda profiler is made once, at startup, from
            // the environment.
            IProfiler profiler = isInstanceTypeLambda()
                ? getLambdaProfiler(agentArgs)
                : getNonLambdaProfiler(agentArgs);

            // The hook is registered before start. A failure to register is logged and does not
            // prevent profiling.
            tryAddShutdownHook(profiler);
            profiler.start();
        }
        catch (Exception e) {
            LOG.log(Level.INFO, "There was a problem starting the profiler", e);
        }
    }

    private static IProfiler getLambdaProfiler(String agentArgs) {
        final LambdaJvmArgumentParser argumentParser = new LambdaJvmArgumentParser(agentArgs);
        final ProfilerWithPause.Builder builder = ProfilerWithPause.builder();
        // Only the Lambda builder receives the shared environment reader.
        builder.environmentReader(environmentReader);
        argumentParser.configureProfilerBuilder(builder);
        return builder.build();
    }

    private static IProfiler getNonLambdaProfiler(String agentArgs) {
        final JvmArgumentParser argumentParser = new JvmArgumentParser(agentArgs);
        final Profiler.Builder builder = Profiler.builder();
        argumentParser.configureProfilerBuilder(builder);
        return builder.build();
    }

    /**
     * Both variables must be set. One alone is not treated as Lambda.
     */
    private static boolean isInstanceTypeLambda() {
        return environmentReader.get("LAMBDA_TASK_ROOT") != null &&
               environmentReader.get("LAMBDA_RUNTIME_DIR") != null;
    }

    private static void tryAddShutdownHook(IProfiler profiler) {
        try {
            Runtime.getRuntime().addShutdownHook(new ProfilerShutdownHook(profiler));
        } catch (Exception e) {
            // SecurityException can be thrown when there is a security manager installed and we try to add shutdown hook.
            // IllegalArgumentException can be thrown if corresponding shutdown hook is already registered
            // We catch Exception to be extra careful
            LOG.info("Failed to add Profiler shutdown hook: " + e.getMessage());
        }
    }

    /**
     * Replaces the environment reader used to detect a Lambda environment.
     *
     * @param newEnvironmentReader the environment reader to use
     */
    static void setEnv(final EnvironmentReader newEnvironmentReader) {
        // Replaces the static reader used by later premain calls, both for Lambda detection and
        // for the Lambda builder.
        environmentReader = newEnvironmentReader;
    }
}
