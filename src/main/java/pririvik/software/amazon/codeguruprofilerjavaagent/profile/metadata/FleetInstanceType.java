/*
 * Lists four kinds of fleet instance, ending with Unknown.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

public enum FleetInstanceType {
    AWSEC2Instance,
    AWSFargateTask,
    AWSLambda,
    Unknown;
}
