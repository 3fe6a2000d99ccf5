/*
 * A host description that writes itself as an unnamed Ion struct and exposes an id; its type
 * defaults to Unknown.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonWriter;

import java.io.IOException;

public interface FleetInfo {

    void write(IonWriter out) throws IOException;

    String getFleetInstanceId();

    default FleetInstanceType getFleetInstanceType() {
        return FleetInstanceType.Unknown;
    }
}
