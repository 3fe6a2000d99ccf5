/*
 * Feeds ECS task metadata JSON straight to FargateMetadataFetcher and checks the task it builds.
 * TaskARN is the instance id, and CPU is read as a double, so an integer 2 gives 2.0. When Limits
 * is absent, CPU and Memory are both 0. Null, empty, malformed or non-object input, a non-string
 * TaskARN and a missing TaskARN all give null.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FargateMetadataFetcherTest {

    @Test
    void taskMetadataGivesFargateTask() {
        var task = new FargateMetadataFetcher("{\"TaskARN\":\"arn:aws:ecs:us-east-1:1:task/x\",\"Limits\":{\"CPU\":0.25,\"Memory\":512}}").getMetadata();
        assertEquals("arn:aws:ecs:us-east-1:1:task/x", task.getFleetInstanceId());
        assertEquals(0.25, task.getCpuLimit());
        assertEquals(512, task.getMemoryLimit());
        assertEquals(FleetInstanceType.AWSFargateTask, task.getFleetInstanceType());

        assertEquals(2.0, new FargateMetadataFetcher("{\"TaskARN\":\"t\",\"Limits\":{\"CPU\":2}}").getMetadata().getCpuLimit());

        var noLimits = new FargateMetadataFetcher("{\"TaskARN\":\"t\"}").getMetadata();
        assertEquals("t", noLimits.getTaskArn());
        assertEquals(0.0, noLimits.getCpuLimit());
        assertEquals(0, noLimits.getMemoryLimit());
    }

    @Test
    void malformedOrArnlessMetadataGivesNull() {
        for (String json : new String[] {null, "", "not json {", "{\"TaskARN\":", "[]", "{\"TaskARN\":7}",
                "{\"Limits\":{\"CPU\":1,\"Memory\":2}}"}) {
            assertNull(new FargateMetadataFetcher(json).getMetadata(), json);
        }
    }
}
