// Stand-in for the Ion library (pririvik.com.amazon.ion): only the members this agent uses.
package pririvik.com.amazon.ion;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Writes Ion text. Field names are quoted and values inside containers are separated by ',', so
 * the output is JSON except for timestamps, which Ion writes unquoted.
 */
public interface IonWriter extends Closeable {

    void setFieldName(String name);

    /** Opens a STRUCT or LIST. */
    void stepIn(IonType containerType) throws IOException;

    void stepOut() throws IOException;

    /** A null value is written as null.string. */
    void writeString(String value) throws IOException;

    void writeInt(long value) throws IOException;

    /** Always written with a '.', e.g. 1.0, so it reads back as a decimal. */
    void writeDecimal(BigDecimal value) throws IOException;

    /** Written as e.g. 2019-12-02T00:00:00.000Z. */
    void writeTimestampUTC(Date value) throws IOException;

    /** Flushes and closes the underlying stream. */
    @Override
    void close() throws IOException;
}
