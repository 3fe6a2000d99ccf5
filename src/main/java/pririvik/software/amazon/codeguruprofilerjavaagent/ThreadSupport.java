/*
 * Dumps all threads through the platform ThreadMXBean and cuts each stack to a depth limit. It
 * returns the dumps together with how many threads were listed and how many were kept.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Takes a stack dump of every live thread.
 */
class ThreadSupport {

    private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    /**
     * Stacks come innermost frame first; only the outermost stackDepthLimit frames are kept.
     */
    ThreadDumpCollection dumpAllStackTraces(final int stackDepthLimit) {
        // Passing false, false skips lock and synchronizer information, which the dumps do not use
        // and which makes the call more costly.
        final ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads(false, false);
        final List<ThreadDump> threadDumps = new ArrayList<>(threadInfos.length);
        for (final ThreadInfo info : threadInfos) {
            // Threads that ended during the dump come back as null and are skipped. That is why
            // the collection gets both the listed count and the kept count.
            if (info == null) {
                continue;
            }
            final StackTraceElement[] stack = info.getStackTrace();
            threadDumps.add(new ThreadDump(info.getThreadName(), info.getThreadId(), info.getThreadState(),
                info.isInNative(), Arrays.copyOfRange(stack, Math.max(0, stack.length - stackDepthLimit), stack.length)));
        }
        return new ThreadDumpCollection(threadDumps, threadInfos.length, threadDumps.size());
    }
}
