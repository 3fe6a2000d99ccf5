/*
 * Caches whether the kill-switch file exists, so callers can choose when to pay for the
 * file-system check.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import java.io.File;

/**
 * The profiler stays off while a file of this name exists in the system temp folder.
 */
class KillSwitch {

    static final File KILL_SWITCH_FILE = new File(System.getProperty("java.io.tmpdir"), "profiler-agent-kill-switch");

    /**
     * Volatile, so a check made on one thread is seen by readers on other threads.
     */
    private volatile boolean killSwitchOn = false;

    /**
     * Looks at the file only when checkFileNow is true; otherwise answers the last check.
     */
    boolean isKillSwitchOn(final boolean checkFileNow) {
        if (checkFileNow) {
            // A file-system lookup, which is why it runs only when asked and not on every call.
            killSwitchOn = KILL_SWITCH_FILE.exists();
        }
        return killSwitchOn;
    }
}
