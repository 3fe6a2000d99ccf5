/*
 * Accumulates values for one period and hands back the maximum and the average, then is reset for
 * the next period. Every method is synchronized, so counts from many threads and a concurrent read
 * see a consistent sum, count and maximum.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

/**
 * Sum, count and maximum of the values counted since the last reset.
 */
class Counter {

    private long sum;
    private long count;
    private long max;

    synchronized void count(final long value) {
        sum += value;
        count++;
        max = Math.max(max, value);
    }

    synchronized long getSum() {
        return sum;
    }

    synchronized void reset() {
        sum = 0;
        count = 0;
        max = 0;
    }

    synchronized MaxAndAverage getMaxAndAverage() {
        // Integer division: a sum of 7 over 2 values gives an average of 3, and no values give 0
        // instead of a division by zero.
        return new MaxAndAverage(max, count == 0 ? 0 : sum / count);
    }

    static class MaxAndAverage {
        private final long max;
        private final long average;

        MaxAndAverage(final long max, final long average) {
            this.max = max;
            this.average = average;
        }

        long getMax() {
            return max;
        }

        long getAverage() {
            return average;
        }
    }
}
