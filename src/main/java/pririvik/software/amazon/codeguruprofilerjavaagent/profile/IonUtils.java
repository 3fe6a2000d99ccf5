/*
 * Writes named Ion values through a shared IonWriter: each field helper names the field and then
 * writes one value, and writeStruct wraps a StructBody callback between stepIn and stepOut, so
 * nested structs are built by nesting lambdas that capture the same writer.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile;

import pririvik.com.amazon.ion.IonType;
import pririvik.com.amazon.ion.IonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.Date;

/**
 * Small helpers for writing Ion; each field helper sets the field name, then writes the value.
 */
public final class IonUtils {

    /**
     * Callback for the contents of one struct; it runs while the writer is inside that struct, so
     * every value it writes needs a field name first.
     */
    @FunctionalInterface
    public interface StructBody {
        void write() throws IOException;
    }

    private IonUtils() {
    }

    public static void writeStruct(IonWriter out, StructBody body) throws IOException {
        out.stepIn(IonType.STRUCT);
        body.write();
        out.stepOut();
    }

    public static void writeStruct(IonWriter out, String fieldName, StructBody body) throws IOException {
        out.setFieldName(fieldName);
        writeStruct(out, body);
    }

    public static void writeString(IonWriter out, String name, String value) throws IOException {
        out.setFieldName(name);
        out.writeString(value);
    }

    public static void writeInt(IonWriter out, String name, long value) throws IOException {
        out.setFieldName(name);
        out.writeInt(value);
    }

    public static void writeDecimal(IonWriter out, String name, BigDecimal value) throws IOException {
        out.setFieldName(name);
        out.writeDecimal(value);
    }

    public static void writeTimestamp(IonWriter out, String name, Instant value) throws IOException {
        out.setFieldName(name);
        // Date keeps milliseconds only, so an Instant of 12:00:00.123456789 is written as
        // 12:00:00.123.
        out.writeTimestampUTC(Date.from(value));
    }
}
