/*
 * Runs the profiler's sampling on one scheduled daemon thread and lets subclasses start,
 * reschedule, cancel and stop it. scheduleProfiling checks the terminated flag and the kill
 * switch, creates the executor on first use, then schedules this object itself, so each tick calls
 * run, which times startSampling. stopProfiling shuts the executor down, clears it and times a
 * final flush(true). Once isTerminated is set, the instance cannot be scheduled again. Subclasses
 * supply flush and both parameter sets.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The parent class for ProfilingCommand containing the relevant profiling utils used by
 * ProfilingCommand and its children.
 *
 */
abstract class ProfilingCommandExecutor implements ProfilingCommands {

    private static final Logger LOG = Logger.getLogger(ProfilingCommandExecutor.class.getName());

    // Single thread timer-like executor for profiling tasks
    protected ScheduledExecutorService executor;
    /**
     * Handle to the current periodic task. It is null when nothing is scheduled and is replaced on
     * each reschedule.
     */
    protected ScheduledFuture<?> futureSampleTask;
    /**
     * Volatile because asyncStopProfiling sets it on the caller's thread while other threads read
     * it.
     */
    protected volatile boolean isTerminated = false;

    // Profiler self-monitoring and self-control
    protected final Timer overheadTimer;
    protected final KillSwitch killSwitch;

    public ProfilingCommandExecutor() {
        this.overheadTimer = new Timer();
        this.killSwitch = new KillSwitch();
    }

    @Override
    public void run() {
        // The full duration of each tick is added to the runProfiler counter of overheadTimer.
        overheadTimer.time(this::startSampling, Timer.ProfilingTimes.runProfiler);
    }

    @Override
    public void scheduleProfiling() {
        if (isTerminated) {
            LOG.info("ProfilingCommand cannot be started again, create another instance instead");
            return;
        }

        if (isProfilingDisabled()) {
            return;
        }

        setProfilingScheduledExecutor();

        final Duration samplingInterval = getParameters().getSamplingInterval();
        // The initial delay equals the interval, so with a 1 s interval the first sample runs 1 s
        // after scheduling and each later one runs 1 s after the previous run ends.
        scheduleTaskInExecutor(samplingInterval, samplingInterval);
        LOG.info("Profiling scheduled, sampling rate is " + samplingInterval);
    }

    private void setProfilingScheduledExecutor() {
        if (executor == null) {
            // With a single thread, sampling runs never overlap.
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                final Thread thread = new Thread(r, "Amazon-Profiler");
                // Daemon, so this thread does not keep the JVM alive.
                thread.setDaemon(true);
                thread.interrupt();
                return thread;
            });
        }
    }

    // Synchronized: a self-stop (asyncStopProfiling) and a caller's stop may run at once.
    @Override
    public synchronized void stopProfiling() {
        // Record the fact that the profiler has been terminated
        isTerminated = true;
        if (executor != null) {
            try {
                executor.shutdown();
                // Waits at most 2 seconds for a run in progress, and the result is ignored.
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                LOG.log(Level.INFO, "InterruptedException received while waiting for executor to terminate.");
            } finally {
                // Cleared in finally so the state resets even when the wait is interrupted.
                futureSampleTask = null;
                executor = null;
            }
        }
        // Runs even if no executor was ever created.
        overheadTimer.time(() -> flush(true), Timer.ProfilingTimes.flush);
    }

    @Override
    public CompletableFuture<Void> asyncStopProfiling() {
        // Set before the async stop so isProfilingScheduled reports false at once.
        isTerminated = true;
        return CompletableFuture.runAsync(this::stopProfiling);
    }

    @Override
    public boolean isProfilingScheduled() {
        return executor != null && !isTerminated;
    }

    abstract void flush(boolean isTerminating);

    abstract ProfilerParameters getParameters();

    abstract ProfilerFinalParameters getFinalParameters();

    protected final void scheduleTaskInExecutor(Duration initialDelay, Duration delay) {
        // Does nothing before scheduleProfiling or after a stop.
        if (executor != null) {
            // Replace any previously scheduled sampling task
            cancelTaskInExecutor();
            futureSampleTask = executor.scheduleWithFixedDelay(this, initialDelay.toNanos(),
                                                               delay.toNanos(),
                                                               TimeUnit.NANOSECONDS);
        }
    }

    protected final void cancelTaskInExecutor() {
        if (futureSampleTask != null) {
            // Passing false lets a run already in progress finish.
            futureSampleTask.cancel(false);
            futureSampleTask = null;
        }
    }

    protected final void waitAndCancelTaskInExecutor(long waitTimeInMs) {
        if (futureSampleTask != null) {
            try {
                // Any interruption, task failure or timeout is rethrown as a RuntimeException, and
                // the task is cancelled in finally either way.
                futureSampleTask.get(waitTimeInMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                throw new RuntimeException("Exception received while waiting for task to complete.", e);
            } finally {
                cancelTaskInExecutor();
            }
        }
    }

    private boolean isProfilingDisabled() {
        if (killSwitch.isKillSwitchOn(true)) {
            LOG.info("Disabling the profiler as the kill switch file has been found");
            return true;
        }
        return false;
    }

}
