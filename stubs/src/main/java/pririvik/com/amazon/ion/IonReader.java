// Stand-in for the Ion library (pririvik.com.amazon.ion): only the members this agent uses.
package pririvik.com.amazon.ion;

import java.io.Closeable;

/**
 * Reads values one container level at a time. Failures to parse are thrown unchecked.
 */
public interface IonReader extends Closeable {

    /** Moves to the next value of the current container; null at its end. */
    IonType next();

    IonType getType();

    /** The current value's field name inside a STRUCT, else null. */
    String getFieldName();

    boolean isNullValue();

    void stepIn();

    /** Skips what is left of the current container and continues after it. */
    void stepOut();

    String stringValue();

    int intValue();

    double doubleValue();

    @Override
    void close();
}
