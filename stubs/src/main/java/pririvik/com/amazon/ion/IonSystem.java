// Stand-in for the Ion library (pririvik.com.amazon.ion): only the members this agent uses.
package pririvik.com.amazon.ion;

import java.io.OutputStream;

public interface IonSystem {

    IonWriter newTextWriter(OutputStream out);

    /** This stand-in reads the JSON subset of Ion text only. */
    IonReader newReader(byte[] ionData);
}
