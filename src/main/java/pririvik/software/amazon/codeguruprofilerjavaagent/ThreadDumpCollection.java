/*
 * Groups one sample's thread dumps with two counts, the threads seen and the threads sampled. All
 * three values are fixed by the constructor, since there are no setters, and the collection is
 * returned as passed, not copied.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import java.util.Collection;

public class ThreadDumpCollection {
  private Collection<ThreadDump> threadDumps;
  private int numThreadsSeen;
  private int numThreadsSampled;

  public ThreadDumpCollection(
      Collection<ThreadDump> threadDumps, int numThreadsSeen, int numThreadsSampled) {
    this.threadDumps = threadDumps;
    this.numThreadsSeen = numThreadsSeen;
    this.numThreadsSampled = numThreadsSampled;
  }

  public Collection<ThreadDump> getThreadDumps() {
    return threadDumps;
  }

  public int getNumThreadsSeen() {
    return numThreadsSeen;
  }

  public int getNumThreadsSampled() {
    return numThreadsSampled;
  }
}
