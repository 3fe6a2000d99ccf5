// Stand-in for the AWS SDK for Java (pririvik.software.amazon.awssdk): only the members this agent uses.
package pririvik.software.amazon.awssdk.auth.credentials;

public interface AwsCredentials {

    String accessKeyId();

    String secretAccessKey();
}
