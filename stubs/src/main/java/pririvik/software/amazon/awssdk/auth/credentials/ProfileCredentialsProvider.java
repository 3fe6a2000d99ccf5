// Stand-in for the AWS SDK for Java (pririvik.software.amazon.awssdk): only the members this agent uses.
package pririvik.software.amazon.awssdk.auth.credentials;

import pririvik.software.amazon.awssdk.profiles.ProfileFile;

import java.util.Map;

/**
 * Resolves the keys of the [default] profile of a profile file each time it is asked.
 */
public final class ProfileCredentialsProvider implements AwsCredentialsProvider {

    /**
     * This is always the default profile, whereas the SDK provider honors AWS_PROFILE or a profile
     * name set on its builder.
     */
    private static final String PROFILE = "default";

    private final ProfileFile profileFile;

    private ProfileCredentialsProvider(ProfileFile profileFile) {
        this.profileFile = profileFile;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public AwsCredentials resolveCredentials() {
        Map<String, String> profile = profileFile.profile(PROFILE).orElseThrow(() -> new IllegalStateException(
                "Profile file " + profileFile + " has no [" + PROFILE + "] profile"));
        String accessKeyId = profile.get("aws_access_key_id");
        String secretAccessKey = profile.get("aws_secret_access_key");
        if (accessKeyId == null || accessKeyId.isEmpty() || secretAccessKey == null || secretAccessKey.isEmpty()) {
            throw new IllegalStateException("Profile [" + PROFILE + "] in " + profileFile
                    + " lacks aws_access_key_id or aws_secret_access_key");
        }
        return AwsBasicCredentials.create(accessKeyId, secretAccessKey);
    }

    public static final class Builder {
        private ProfileFile profileFile;

        private Builder() {
        }

        public Builder profileFile(ProfileFile profileFile) {
            this.profileFile = profileFile;
            return this;
        }

        public ProfileCredentialsProvider build() {
            // The SDK builder falls back to the default profile file, while this stub requires
            // one.
            if (profileFile == null) {
                throw new IllegalStateException("profileFile must be set");
            }
            return new ProfileCredentialsProvider(profileFile);
        }
    }
}
