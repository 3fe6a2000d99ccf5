// Stand-in for the Ion library (pririvik.com.amazon.ion): only the members this agent uses.
// It writes Ion text and reads JSON text through jackson-core.
package pririvik.com.amazon.ion.system;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import pririvik.com.amazon.ion.IonReader;
import pririvik.com.amazon.ion.IonSystem;
import pririvik.com.amazon.ion.IonType;
import pririvik.com.amazon.ion.IonWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

public class IonSystemBuilder {

    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    private IonSystemBuilder() {
    }

    public static IonSystemBuilder standard() {
        return new IonSystemBuilder();
    }

    public IonSystem build() {
        return new IonSystem() {
            @Override
            public IonWriter newTextWriter(OutputStream out) {
                return new TextWriter(out);
            }

            @Override
            public IonReader newReader(byte[] ionData) {
                try {
                    return new JsonReader(JSON_FACTORY.createParser(ionData));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    private static final class TextWriter implements IonWriter {
        private static final DateTimeFormatter TIMESTAMP =
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

        private final Writer out;
        private final Deque<IonType> containers = new ArrayDeque<>();
        private boolean needSeparator;
        private String fieldName;

        TextWriter(OutputStream out) {
            this.out = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        }

        @Override
        public void setFieldName(String name) {
            fieldName = name;
        }

        @Override
        public void stepIn(IonType containerType) throws IOException {
            if (containerType != IonType.STRUCT && containerType != IonType.LIST) {
                // Only STRUCT and LIST are accepted here; Ion's writer also opens SEXP containers.
                throw new IllegalArgumentException("Not a container type: " + containerType);
            }
            value(containerType == IonType.STRUCT ? "{" : "[");
            containers.push(containerType);
            needSeparator = false;
        }

        @Override
        public void stepOut() throws IOException {
            if (containers.isEmpty()) {
                throw new IllegalStateException("Not inside a container");
            }
            out.write(containers.pop() == IonType.STRUCT ? '}' : ']');
            needSeparator = true;
        }

        @Override
        public void writeString(String value) throws IOException {
            value(value == null ? "null.string" : quote(value));
        }

        @Override
        public void writeInt(long value) throws IOException {
            value(Long.toString(value));
        }

        @Override
        public void writeDecimal(BigDecimal value) throws IOException {
            if (value == null) {
                value("null.decimal");
                return;
            }
            String text = value.toPlainString();
            value(text.indexOf('.') < 0 ? text + ".0" : text);
        }

        @Override
        public void writeTimestampUTC(Date value) throws IOException {
            value(value == null ? "null.timestamp" : TIMESTAMP.format(value.toInstant()));
        }

        @Override
        public void close() throws IOException {
            out.close();
        }

        /** Writes the separator and, inside a struct, the field name, then the value's text. */
        private void value(String text) throws IOException {
            if (needSeparator) {
                out.write(containers.isEmpty() ? "\n" : ",");
            }
            if (containers.peek() == IonType.STRUCT) {
                if (fieldName == null) {
                    throw new IllegalStateException("No field name set for a value in a struct");
                }
                out.write(quote(fieldName));
                out.write(':');
            }
            fieldName = null;
            out.write(text);
            needSeparator = true;
        }

        private static String quote(String text) {
            return '"' + new String(JsonStringEncoder.getInstance().quoteAsString(text)) + '"';
        }
    }

    private static final class JsonReader implements IonReader {
        private final JsonParser parser;
        /** The current value's first token; null before the first value and at a container's end. */
        private JsonToken current;
        private String fieldName;
        private boolean atEnd;
        private int depth;

        JsonReader(JsonParser parser) {
            this.parser = parser;
        }

        @Override
        public IonType next() {
            if (atEnd) {
                return null;
            }
            try {
                if (current == JsonToken.START_OBJECT || current == JsonToken.START_ARRAY) {
                    parser.skipChildren();
                }
                JsonToken token = parser.nextToken();
                fieldName = null;
                if (token == JsonToken.FIELD_NAME) {
                    fieldName = parser.currentName();
                    token = parser.nextToken();
                }
                if (token == null || token == JsonToken.END_OBJECT || token == JsonToken.END_ARRAY) {
                    current = null;
                    atEnd = true;
                    return null;
                }
                current = token;
                return getType();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public IonType getType() {
            if (current == null) {
                return null;
            }
            switch (current) {
                case START_OBJECT: return IonType.STRUCT;
                case START_ARRAY: return IonType.LIST;
                case VALUE_STRING: return IonType.STRING;
                case VALUE_NUMBER_INT: return IonType.INT;
                // Never gives TIMESTAMP: the JSON parser fails on the unquoted timestamps
                // TextWriter writes, while Ion's reader returns TIMESTAMP for them.
                case VALUE_NUMBER_FLOAT: return text().matches(".*[eE].*") ? IonType.FLOAT : IonType.DECIMAL;
                case VALUE_TRUE:
                case VALUE_FALSE: return IonType.BOOL;
                case VALUE_NULL: return IonType.NULL;
                default: throw new IllegalStateException("Unexpected JSON token " + current);
            }
        }

        @Override
        public String getFieldName() {
            return fieldName;
        }

        @Override
        public boolean isNullValue() {
            return current == JsonToken.VALUE_NULL;
        }

        @Override
        public void stepIn() {
            if (current != JsonToken.START_OBJECT && current != JsonToken.START_ARRAY) {
                throw new IllegalStateException("Current value is not a container");
            }
            current = null;
            fieldName = null;
            depth++;
        }

        @Override
        public void stepOut() {
            if (depth == 0) {
                throw new IllegalStateException("Not inside a container");
            }
            try {
                if (!atEnd) {
                    if (current == JsonToken.START_OBJECT || current == JsonToken.START_ARRAY) {
                        parser.skipChildren();
                    }
                    JsonToken token = parser.nextToken();
                    while (token != JsonToken.END_OBJECT && token != JsonToken.END_ARRAY) {
                        if (token == null) {
                            throw new IllegalStateException("Unexpected end of input");
                        }
                        if (token == JsonToken.START_OBJECT || token == JsonToken.START_ARRAY) {
                            parser.skipChildren();
                        }
                        token = parser.nextToken();
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            current = null;
            fieldName = null;
            atEnd = false;
            depth--;
        }

        @Override
        public String stringValue() {
            return current == JsonToken.VALUE_STRING ? text() : null;
        }

        @Override
        public int intValue() {
            try {
                return parser.getIntValue();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public double doubleValue() {
            try {
                return parser.getDoubleValue();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void close() {
            try {
                parser.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private String text() {
            try {
                return parser.getText();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
