/*
 * Describes the host when instance metadata can be read, and writes it as an Ion struct.
 * lookUpMetadata asks for the local host name first and then the instance type. An exception from
 * either lookup is caught, logged at INFO and counted in the shared ErrorsMetadata. A null or
 * blank value from either step gives an empty Optional instead of an instance. A built instance
 * uses its host name as its fleet instance id.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonWriter;
import pririvik.software.amazon.awssdk.regions.internal.util.EC2MetadataUtils;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeString;
import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeStruct;

public class AWSEC2Instance implements FleetInfo {

    private static final Logger LOG = Logger.getLogger(AWSEC2Instance.class.getName());

    private final String hostName;
    private final String hostType;

    public AWSEC2Instance(String hostName, String hostType) {
        this.hostName = hostName;
        this.hostType = hostType;
    }

    @Override
    public void write(IonWriter out) throws IOException {
        writeStruct(
                out,
                () -> {
                    // computeType is a fixed tag that tells this struct apart from the other fleet
                    // kinds written under the same fleetInfo field.
                    writeString(out, "computeType", "aws_ec2_instance");
                    writeString(out, "hostName", hostName);
                    writeString(out, "hostType", hostType);
                });
    }

    @Override
    public String getFleetInstanceId() {
        return getHostName();
    }

    String getHostName() {
        return hostName;
    }

    String getHostType() {
        return hostType;
    }

    @Override
    public FleetInstanceType getFleetInstanceType() {
        return FleetInstanceType.AWSEC2Instance;
    }

    /**
     * This entry point binds the two lookups to the SDK's EC2 metadata helper, and the overload
     * below does all the checking.
     */
    public static Optional<FleetInfo> lookUpMetadata(ErrorsMetadata errorsMetadata) {
        return lookUpMetadata(
                () -> EC2MetadataUtils.getLocalHostName(),
                () -> EC2MetadataUtils.getInstanceInfo().getInstanceType(),
                errorsMetadata);
    }
    public static Optional<FleetInfo> lookUpMetadata(
            Supplier<String> getLocalHostName,
            Supplier<String> getInstanceType,
            ErrorsMetadata errorsMetadata) {
        // The host name is fetched first; if it is null or only whitespace, such as "  ", the
        // instance type is never requested, so a missing host name adds at most one error to the
        // count.
        String hostName = lookUpHostName(getLocalHostName, errorsMetadata);
        if (hostName == null || hostName.trim().isEmpty()) {
            return Optional.empty();
        }
        String hostType = lookUpInstanceType(getInstanceType, errorsMetadata);
        if (hostType == null || hostType.trim().isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new AWSEC2Instance(hostName, hostType));
    }

    /**
     * Catches Exception, not Throwable, so Errors from the supplier still propagate. Null is
     * passed as the throwable, so only the message text is logged.
     */
    private static String lookUpHostName(Supplier<String> getLocalHostName, ErrorsMetadata errorsMetadata) {
        try {
            return getLocalHostName.get();
        } catch (Exception e) {
            errorsMetadata.record(LOG, Level.INFO, "Could not extract host name from EC2 metadata: "
                    + e.getMessage(), null);
        }
        return null;
    }

    private static String lookUpInstanceType(Supplier<String> getInstanceType, ErrorsMetadata errorsMetadata) {
        try {
            return getInstanceType.get();
        } catch (Exception e) {
            errorsMetadata.record(LOG, Level.INFO, "Could not extract instance type from EC2 metadata: "
                    + e.getMessage(), null);
        }
        return null;
    }

    @Override
    public String toString() {
        return "AWSEC2Instance{" +
                "hostName=" + hostName +
                ", hostType=" + hostType +
                '}';
    }
}
