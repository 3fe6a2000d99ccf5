// Stand-in for the AWS SDK for Java (pririvik.software.amazon.awssdk): only the members this agent uses.
package pririvik.software.amazon.awssdk.auth.credentials;

import pririvik.software.amazon.awssdk.profiles.ProfileFile;

import java.nio.file.Paths;

/**
 * Keys from AWS_ACCESS_KEY_ID and AWS_SECRET_ACCESS_KEY, else from the [default] profile of
 * ~/.aws/credentials, looked up each time it is asked.
 */
public final class DefaultCredentialsProvider implements AwsCredentialsProvider {

    private DefaultCredentialsProvider() {
    }

    public static DefaultCredentialsProvider create() {
        return new DefaultCredentialsProvider();
    }

    @Override
    public AwsCredentials resolveCredentials() {
        // Unlike the SDK's default chain, this stub skips the aws.accessKeyId system properties,
        // AWS_PROFILE, session tokens, and container or instance credentials.
        String accessKeyId = System.getenv("AWS_ACCESS_KEY_ID");
        String secretAccessKey = System.getenv("AWS_SECRET_ACCESS_KEY");
        if (accessKeyId != null && !accessKeyId.isEmpty() && secretAccessKey != null && !secretAccessKey.isEmpty()) {
            return AwsBasicCredentials.create(accessKeyId, secretAccessKey);
        }
        ProfileFile file = ProfileFile.builder()
                .content(Paths.get(System.getProperty("user.home"), ".aws", "credentials"))
                .type(ProfileFile.Type.CREDENTIALS)
                .build();
        return ProfileCredentialsProvider.builder().profileFile(file).build().resolveCredentials();
    }
}
