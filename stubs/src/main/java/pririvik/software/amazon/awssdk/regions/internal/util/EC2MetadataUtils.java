// Stand-in for the AWS SDK for Java (pririvik.software.amazon.awssdk): only the members this agent uses.
package pririvik.software.amazon.awssdk.regions.internal.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads EC2 instance metadata over HTTP from the endpoint in the system property
 * aws.ec2MetadataServiceEndpoint, else the environment variable AWS_EC2_METADATA_SERVICE_ENDPOINT.
 */
public final class EC2MetadataUtils {

    private static final int TIMEOUT_MILLIS = 1000;

    private EC2MetadataUtils() {
    }

    public static String getLocalHostName() {
        return get("/latest/meta-data/local-hostname").trim();
    }

    public static InstanceInfo getInstanceInfo() {
        String document = get("/latest/dynamic/instance-identity/document");
        try (JsonParser parser = new JsonFactory().createParser(document)) {
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                throw new IllegalStateException("Instance identity document is not a JSON object");
            }
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.currentName();
                JsonToken value = parser.nextToken();
                if ("instanceType".equals(name) && value == JsonToken.VALUE_STRING) {
                    // Only instanceType is read, whereas the SDK's InstanceInfo also carries the
                    // region, instance id and other identity fields.
                    return new InstanceInfo(parser.getText());
                }
                parser.skipChildren();
            }
            return new InstanceInfo(null);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to parse instance identity document", e);
        }
    }

    private static String get(String path) {
        String endpoint = System.getProperty("aws.ec2MetadataServiceEndpoint");
        if (endpoint == null || endpoint.isEmpty()) {
            endpoint = System.getenv("AWS_EC2_METADATA_SERVICE_ENDPOINT");
        }
        // The SDK falls back to the link-local metadata address when neither setting is present,
        // whereas this stub throws.
        if (endpoint == null || endpoint.isEmpty()) {
            throw new IllegalStateException("No EC2 metadata endpoint: set aws.ec2MetadataServiceEndpoint"
                    + " or AWS_EC2_METADATA_SERVICE_ENDPOINT");
        }
        while (endpoint.endsWith("/")) {
            endpoint = endpoint.substring(0, endpoint.length() - 1);
        }
        HttpURLConnection connection = null;
        try {
            // This is one plain GET with no IMDSv2 session token, whereas the SDK first asks for a
            // token with a PUT to /latest/api/token.
            connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("EC2 metadata " + path + " answered HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read EC2 metadata " + path + ": " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static class InstanceInfo {
        private final String instanceType;

        InstanceInfo(String instanceType) {
            this.instanceType = instanceType;
        }

        public String getInstanceType() {
            return instanceType;
        }
    }
}
