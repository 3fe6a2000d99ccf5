/*
 * Error counters guarded by the instance's monitor and reported with each profile. Every increment
 * raises the total errorsCount, and the category methods also raise their own counter, so the
 * total is the sum of the categories plus the uncategorised errors from incrementErrors. The
 * record methods log first and then increment. write emits all five counters as one named Ion
 * struct.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonWriter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeInt;
import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeStruct;

public class ErrorsMetadata {

    private int errorsCount = 0;
    private int profilingCommandErrors = 0;
    private int sdkClientErrors = 0;
    private int fargateErrors = 0;
    private int gcErrors = 0;

    /**
     * Synchronized, so the five written values come from one consistent moment and no increment
     * lands partway through the write.
     */
    synchronized void write(IonWriter out, String fieldName) throws IOException{
        writeStruct(
                out,
                fieldName,
                () -> {
                    writeInt(out, "errorsCount", errorsCount);
                    writeInt(out, "profilingCommandErrors", profilingCommandErrors);
                    writeInt(out, "sdkClientErrors", sdkClientErrors);
                    writeInt(out, "fargateErrors", fargateErrors);
                    writeInt(out, "gcErrors", gcErrors);
                }
        );
    }

    public synchronized void incrementErrors() {
        errorsCount++;
    }

    public synchronized void incrementProfiling() {
        errorsCount++;
        profilingCommandErrors++;
    }

    /**
     * For example, one record call and one recordSdk call leave errorsCount at 2 and
     * sdkClientErrors at 1.
     */
    public synchronized void incrementSdk() {
        errorsCount++;
        sdkClientErrors++;
    }

    public synchronized void incrementFargate() {
        errorsCount++;
        fargateErrors++;
    }

    public synchronized void incrementGc() {
        errorsCount++;
        gcErrors++;
    }

    /**
     * Logging happens outside the lock and only the increment is synchronized, so threads may log
     * in one order and count in another while the totals stay exact.
     */
    public void record(Logger logger, Level level, String message, Exception e) {
        logger.log(level, message, e);
        incrementErrors();
    }

    public void recordProfiling(Logger logger, Level level, String message, Exception e) {
        logger.log(level, message, e);
        incrementProfiling();
    }

    public void recordSdk(Logger logger, Level level, String message, Exception e) {
        logger.log(level, message, e);
        incrementSdk();
    }

    /**
     * Unlike the other record methods this one takes no exception, so only the message is logged.
     */
    public void recordFargate(Logger logger, Level level, String message) {
        logger.log(level, message);
        incrementFargate();
    }

    public void recordGc(Logger logger, Level level, String message, Exception e) {
        logger.log(level, message, e);
        incrementGc();
    }


    public synchronized int getErrorsCount() {
        return errorsCount;
    }

    public synchronized int getProfiling() {
        return profilingCommandErrors;
    }

    public synchronized int getSdk() {
        return sdkClientErrors;
    }

    public synchronized int getFargate() {
        return fargateErrors;
    }

    public synchronized int getGc() {
        return gcErrors;
    }
}
