/*
 * Represents one fleet instance (an id, a type string, an optional hourly cost and an optional
 * vCPU count) and writes it as an Ion struct through IonUtils. buildDefault gives a placeholder
 * with a random id, type "UNKNOWN" and no cost or vCPU values.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonWriter;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.UUID;

public class FleetInstance implements FleetInfo{
    private final String id;

    private final String type;

    /**
     * Either decimal may be null, in which case write leaves that field out of the struct.
     */
    private final BigDecimal costPerHour;

    private final BigDecimal vCPUs;

    public FleetInstance(final String id, final String type,
                         final BigDecimal costPerHour, final BigDecimal vCPUs) {
        this.id = id;
        this.type = type;
        this.costPerHour = costPerHour;
        this.vCPUs = vCPUs;
    }

    /**
     * A fresh random UUID is made on each call, so separate defaults get different ids.
     */
    public static FleetInstance buildDefault() {
        return new FleetInstance(
            UUID.randomUUID().toString(),
            "UNKNOWN",
            null,
            null
        );
    }

    @Override
    public void write(final IonWriter out) throws IOException {
        // Fields go into the struct in this order: id, type, then the two decimals only when they
        // are non-null.
        IonUtils.writeStruct(out, () -> {
            IonUtils.writeString(out, "id", id);
            IonUtils.writeString(out, "type", type);
            if (costPerHour != null) {
                IonUtils.writeDecimal(out, "costPerHour", costPerHour);
            }
            if (vCPUs != null) {
                IonUtils.writeDecimal(out, "vCPUs", vCPUs);
            }
        });
    }

    @Override
    public String getFleetInstanceId() {
        // The id serves as the FleetInfo instance id.
        return id;
    }

    @Override
    public String toString() {
        return "FleetInstance{" +
                "id=" + id +
                ", type=" + type +
                ", costPerHour=" + costPerHour +
                ", vCPUs=" + vCPUs +
                '}';
    }
}
