/*
 * The pause and resume calls bracket one invocation; resume takes that invocation's Context.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.com.amazonaws.services.lambda.runtime.Context;

/**
 * A profiler whose sampling is paused between Lambda invocations.
 */
public interface PausableProfiler {

    void pause();

    void resume(Context context);

    boolean isSamplingPaused();
}
