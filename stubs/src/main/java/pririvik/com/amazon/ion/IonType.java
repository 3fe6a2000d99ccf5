// Stand-in for the Ion library (pririvik.com.amazon.ion): only the members this agent uses.
package pririvik.com.amazon.ion;

public enum IonType {
    /**
     * Unlike Ion's IonType, has no SYMBOL, CLOB, BLOB, SEXP or DATAGRAM.
     */
    NULL, BOOL, INT, FLOAT, DECIMAL, TIMESTAMP, STRING, LIST, STRUCT
}
