/*
 * Holds the credentials, region and group name set through the Lombok builder. It builds the
 * service client on the first getClient call and keeps it for every later call. Credentials fall
 * back to the default chain when none were given. The region is consulted only when neither
 * endpoint override is set. It comes from the builder or, failing that, from the AWS_REGION
 * variable. AgentOrchestrator and ProfileReporter share one instance, so they share one client.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import lombok.Builder;
import pririvik.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import pririvik.software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import pririvik.software.amazon.awssdk.regions.Region;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy.ProfilerServiceClient;

import java.net.URI;

/**
 * Holds the settings for the profiling service and gives one client built from them on first use.
 * Endpoint: system property aws.endpointUrl, else environment variable AWS_ENDPOINT_URL, else the
 * service's public endpoint for the region.
 */
public class CodeGuruProfilerSDKClientProvider {

    static final String ENDPOINT_PROPERTY = "aws.endpointUrl";
    static final String ENDPOINT_ENV = "AWS_ENDPOINT_URL";

    private final ErrorsMetadata errorsMetadata;
    private final AwsCredentialsProvider awsCredentialsProvider;
    private final Region awsRegion;
    private final String profilingGroupName;

    /**
     * Null until the first getClient call, and written only inside that synchronized method.
     */
    private ProfilerServiceClient client;

    @Builder
    private CodeGuruProfilerSDKClientProvider(ErrorsMetadata errorsMetadata, AwsCredentialsProvider awsCredentialsProvider,
                                              Region awsRegion, String profilingGroupName) {
        this.errorsMetadata = errorsMetadata;
        this.awsCredentialsProvider = awsCredentialsProvider;
        this.awsRegion = awsRegion;
        this.profilingGroupName = profilingGroupName;
    }

    /**
     * Lombok fills in the rest of this builder; these getters let callers read back the values
     * already set on it before build().
     */
    public static class CodeGuruProfilerSDKClientProviderBuilder {
        public AwsCredentialsProvider getAwsCredentialsProvider() {
            return awsCredentialsProvider;
        }

        public Region getAwsRegion() {
            return awsRegion;
        }
    }

    /**
     * Synchronized so that concurrent first calls build exactly one client. The endpoint is
     * resolved once, so later changes to the property or the variable have no effect.
     */
    public synchronized ProfilerServiceClient getClient() {
        if (client == null) {
            AwsCredentialsProvider credentials =
                awsCredentialsProvider != null ? awsCredentialsProvider : DefaultCredentialsProvider.create();
            client = new ProfilerServiceClient(URI.create(endpoint()), credentials);
        }
        return client;
    }

    public String getProfilingGroupName() {
        return profilingGroupName;
    }

    private String endpoint() {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        // An empty property counts as unset and falls through to the environment variable.
        if (endpoint == null || endpoint.isEmpty()) {
            endpoint = System.getenv(ENDPOINT_ENV);
        }
        if (endpoint != null && !endpoint.isEmpty()) {
            return endpoint;
        }
        // The region only matters for the public endpoint.
        Region region = awsRegion;
        if (region == null) {
            String regionId = System.getenv("AWS_REGION");
            if (regionId == null || regionId.isEmpty()) {
                // This is thrown from getClient, so AgentOrchestrator records it as an SDK error
                // instead of failing.
                throw new IllegalStateException("No region to report to: give one to the profiler or set AWS_REGION");
            }
            region = Region.of(regionId);
        }
        return "https://codeguru-profiler." + region.id() + ".amazonaws.com";
    }
}
