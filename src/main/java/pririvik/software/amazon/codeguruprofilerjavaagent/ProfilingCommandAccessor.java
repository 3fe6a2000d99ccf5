/*
 * Profiler implements these hooks. A wrapping profiler can then supply a command factory through
 * startWithProfilingCommand, and read or swap the wrapped profiler's current command without
 * reaching into its fields.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.codeguruprofilerjavaagent.configuration.ProfilerParametersMerger;

import java.util.Optional;

/**
 * Access to the current profiling command, so a wrapper can make the profiler it wraps run
 * commands of its own kind.
 */
abstract class ProfilingCommandAccessor {

    /**
     * A three-argument function, which java.util.function does not provide.
     */
    @FunctionalInterface
    interface TriFunction<A, B, C, R> {
        R apply(A a, B b, C c);
    }

    abstract Optional<ProfilingCommands> getProfilingCommand();

    /**
     * Compare-and-set: the command is replaced only while the current one is expectedValue.
     */
    abstract boolean setProfilingCommand(ProfilingCommands expectedValue, ProfilingCommands updatedValue);

    /**
     * The default factory; Profiler.start passes it to startWithProfilingCommand.
     */
    abstract ProfilingCommands createNewProfilingCommand(ProfilerParametersMerger parametersMerger,
                                                         ProfilerParameters params,
                                                         ProfilerFinalParameters finalParams);

    /**
     * Profiler calls the provider with a fresh parameters merger and its own parameters. It
     * installs the result only when no command is already set.
     */
    abstract void startWithProfilingCommand(
        TriFunction<ProfilerParametersMerger, ProfilerParameters, ProfilerFinalParameters, ProfilingCommands>
            profilingCommandProvider);
}
