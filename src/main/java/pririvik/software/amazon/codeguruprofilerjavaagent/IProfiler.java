/*
 * Implemented by Profiler, where isRunning means a command is scheduled and isProfiling means
 * sampling is active.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

/**
 * Lifecycle of a profiler, as the JVM agent and the library callers drive it.
 */
public interface IProfiler {

    void start();

    void stop();

    boolean isRunning();

    boolean isProfiling();
}
