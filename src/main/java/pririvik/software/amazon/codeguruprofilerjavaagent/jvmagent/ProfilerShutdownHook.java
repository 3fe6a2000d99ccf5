/*
 * Shutdown hook thread that stops the profiler on JVM exit without letting a slow stop hold up the
 * exit. run starts a separate thread that calls profiler.stop() through a FutureTask, then waits
 * at most shutdownTimeoutSec for it. Interruption, an exception from stop, and timeout are each
 * logged and none is rethrown.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.jvmagent;

import pririvik.software.amazon.codeguruprofilerjavaagent.IProfiler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

class ProfilerShutdownHook extends Thread {

    private static final Logger LOG = Logger.getLogger(ProfilerShutdownHook.class.getName());
    /**
     * Used by the one-argument constructor.
     */
    private static final long DEFAULT_SHUTDOWN_TIMEOUT_SEC = 2;

    private final IProfiler profiler;
    private final long shutdownTimeoutSec;
    /**
     * Wrapping stop in a FutureTask turns an exception thrown by stop into an ExecutionException
     * for run to log.
     */
    private final FutureTask<Void> stopFuture;
    // Daemon thread, so a stop that does not finish cannot keep the JVM from exiting.
    private final Thread stopThread;

    ProfilerShutdownHook(IProfiler profiler) {
        this(profiler, DEFAULT_SHUTDOWN_TIMEOUT_SEC);
    }

    ProfilerShutdownHook(IProfiler profiler, long shutdownTimeoutSec) {
        super(ProfilerShutdownHook.class.getName());
        this.profiler = profiler;
        this.shutdownTimeoutSec = shutdownTimeoutSec;
        this.stopFuture = new FutureTask<>(() -> {
            profiler.stop();
            return null;
        });
        this.stopThread = new Thread(stopFuture);
        this.stopThread.setDaemon(true);
    }

    @Override
    public void run() {
        LOG.info("Stopping Profiler as part of the JVM shutdown sequence."); 
        // A Thread can be started only once, so calling run a second time would throw
        // IllegalThreadStateException.
        stopThread.start();
        try {
            LOG.info(String.format("Waiting for %s seconds for Profiler shutdown.", String.valueOf(shutdownTimeoutSec)));
            // On timeout, stop keeps running on its own thread while this hook returns.
            stopFuture.get(shutdownTimeoutSec, TimeUnit.SECONDS);
            LOG.info("Profiler stopped gracefully.");
        } catch (InterruptedException e) {
            LOG.info("Profiler shutdown interrupted. Some profiling data may have been lost.");
        }
        catch (ExecutionException e) {
            // Logs the exception thrown by profiler.stop() itself, not the ExecutionException
            // wrapper.
            LOG.log(Level.INFO, "Profiler shutdown interrupted with an exception. Some profiling data may have been lost. Details:", e.getCause());
        }
        catch (TimeoutException e) {
            LOG.info("Profiler shutdown timed out. Some profiling data may have been lost.");
        }
    }

    IProfiler getProfiler() {
        return profiler;
    }
}
