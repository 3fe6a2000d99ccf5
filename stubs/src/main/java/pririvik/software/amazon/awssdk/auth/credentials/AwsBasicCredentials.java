// Stand-in for the AWS SDK for Java (pririvik.software.amazon.awssdk): only the members this agent uses.
package pririvik.software.amazon.awssdk.auth.credentials;

/**
 * Holds a fixed key pair; unlike the SDK, this stub does not trim keys, so whitespace-only keys
 * are accepted.
 */
public final class AwsBasicCredentials implements AwsCredentials {

    private final String accessKeyId;
    private final String secretAccessKey;

    private AwsBasicCredentials(String accessKeyId, String secretAccessKey) {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
    }

    public static AwsBasicCredentials create(String accessKeyId, String secretAccessKey) {
        if (accessKeyId == null || accessKeyId.isEmpty() || secretAccessKey == null || secretAccessKey.isEmpty()) {
            throw new IllegalArgumentException("Access key id and secret access key must not be empty");
        }
        return new AwsBasicCredentials(accessKeyId, secretAccessKey);
    }

    @Override
    public String accessKeyId() {
        return accessKeyId;
    }

    @Override
    public String secretAccessKey() {
        return secretAccessKey;
    }
}
