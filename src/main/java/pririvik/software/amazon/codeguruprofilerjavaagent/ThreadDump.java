/*
 * Holds one thread's name, id, state, native flag and stack trace as captured for a sample. All
 * fields are set once in the constructor, and getters return them unchanged.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

/**
 * ThreadDump represents a snapshot of a thread.
 *
 */
class ThreadDump {
    private final String threadName;
    private final Long threadId;
    private final Thread.State state;
    private final boolean inNative;
    private final StackTraceElement[] stackTrace;

    ThreadDump(String threadName, Long threadId, Thread.State state,
               boolean inNative, StackTraceElement[] stackTrace) {
        this.threadName = threadName;
        this.threadId = threadId;
        this.state = state;
        this.inNative = inNative;
        // The array is stored as passed and returned by reference, so later changes by the caller
        // show through getStackTrace.
        this.stackTrace = stackTrace;
    }

    String getThreadName() {
        return threadName;
    }

    Long getThreadId() {
        return threadId;
    }

    Thread.State getState() {
        return state;
    }

    boolean isInNative() {
        return inNative;
    }

    StackTraceElement[] getStackTrace() {
        return stackTrace;
    }
}
