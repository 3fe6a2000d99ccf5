package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import org.junit.jupiter.api.Test;
import pririvik.software.amazon.codeguruprofilerjavaagent.TestServer;

import java.net.InetAddress;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class AgentMetadataProviderTest {

    private static final String EC2_ENDPOINT = "aws.ec2MetadataServiceEndpoint";

    @Test
    void readsEc2FleetInfoFromInstanceMetadata() throws Exception {
        try (TestServer server = TestServer.start("--ec2-instance-type", "t3.micro")) {
            System.setProperty(EC2_ENDPOINT, "http://localhost:" + server.server.port());
            ErrorsMetadata errors = new ErrorsMetadata();
            FleetInfo fleet = AgentMetadataProvider.buildAgentMetadata(true, errors, "").getFleetInfo().get();
            assertEquals(FleetInstanceType.AWSEC2Instance, fleet.getFleetInstanceType());
            assertEquals(InetAddress.getLocalHost().getHostName(), fleet.getFleetInstanceId());
            assertEquals("t3.micro", ((AWSEC2Instance) fleet).getHostType());
            assertEquals(0, errors.getErrorsCount());
        } finally {
            System.clearProperty(EC2_ENDPOINT);
        }
    }

    @Test
    void fallsBackToDefaultInstanceAndCountsErrors() {
        // Skipped where the environment itself names an ECS or EC2 metadata endpoint, since then a
        // lookup might succeed and the counts would differ.
        assumeTrue(System.getenv("ECS_CONTAINER_METADATA_URI") == null
            && System.getenv("AWS_EC2_METADATA_SERVICE_ENDPOINT") == null);
        System.clearProperty(EC2_ENDPOINT);
        ErrorsMetadata errors = new ErrorsMetadata();
        FleetInfo fleet = AgentMetadataProvider.buildAgentMetadata(true, errors, "").getFleetInfo().get();
        assertInstanceOf(FleetInstance.class, fleet);
        assertEquals(FleetInstanceType.Unknown, fleet.getFleetInstanceType());
        // One for the EC2 host name (the instance type is then not asked), one for the ECS metadata.
        assertEquals(1, errors.getFargate());
        assertEquals(2, errors.getErrorsCount());
    }
}
