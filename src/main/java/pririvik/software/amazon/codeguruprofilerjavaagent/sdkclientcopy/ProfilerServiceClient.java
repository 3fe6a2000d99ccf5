/*
 * Talks to the profiling service over HttpURLConnection. configureAgent posts a JSON request under
 * the group's path and maps the answer's configuration object onto AgentConfiguration.
 * postAgentProfile sends raw profile bytes with a token in the query. Both go through post, which
 * resolves credentials per call, applies 10 s connect and read timeouts, and reports every failure
 * as an unchecked exception.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import pririvik.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy.model.AgentConfiguration;
import pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy.model.ValidationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Calls the profiling service's ConfigureAgent and PostAgentProfile operations over HTTP.
 * The caller's access key id goes in the Authorization header as "Credential=<id>"; request
 * signing is not done here.
 */
public class ProfilerServiceClient {

    private static final int TIMEOUT_MILLIS = 10_000;
    private static final String ERROR_TYPE_HEADER = "X-Amzn-ErrorType";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String endpoint;
    private final AwsCredentialsProvider credentialsProvider;

    public ProfilerServiceClient(URI endpoint, AwsCredentialsProvider credentialsProvider) {
        String base = endpoint.toString();
        // Exactly one trailing slash is dropped because every path begins with "/"; otherwise an
        // endpoint ending in "/" would produce "//profilingGroups".
        this.endpoint = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.credentialsProvider = credentialsProvider;
    }

    public AgentConfiguration configureAgent(String profilingGroupName, String fleetInstanceId,
                                             Map<String, String> metadata) {
        ObjectNode request = MAPPER.createObjectNode();
        // A null fleet instance id leaves the field out instead of sending JSON null.
        if (fleetInstanceId != null) {
            request.put("fleetInstanceId", fleetInstanceId);
        }
        // A null metadata map is sent as an empty object, so the metadata field is always present.
        request.set("metadata", MAPPER.valueToTree(metadata == null ? Collections.emptyMap() : metadata));

        byte[] answer = post(groupPath(profilingGroupName) + "/configureAgent",
            request.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        JsonNode configuration;
        try {
            // path() yields a missing node rather than null, so an answer without configuration
            // gives an AgentConfiguration whose fields are all null.
            configuration = MAPPER.readTree(answer).path("configuration");
        } catch (IOException e) {
            throw new RuntimeException("ConfigureAgent answered with malformed JSON: " + e.getMessage(), e);
        }

        // Absent or JSON-null values stay null for the caller to default; present ones use
        // Jackson's lenient conversions, so text "true" counts as true and a non-numeric
        // periodInSeconds becomes 0.
        Boolean shouldProfile = configuration.hasNonNull("shouldProfile")
            ? configuration.get("shouldProfile").asBoolean() : null;
        Integer periodInSeconds = configuration.hasNonNull("periodInSeconds")
            ? configuration.get("periodInSeconds").asInt() : null;
        Map<String, String> agentParameters = null;
        JsonNode parameters = configuration.path("agentParameters");
        // agentParameters stays null when missing or not an object; otherwise each value is
        // flattened with asText, so the number 100 becomes "100".
        if (parameters.isObject()) {
            agentParameters = new HashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = parameters.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> entry = it.next();
                agentParameters.put(entry.getKey(), entry.getValue().asText());
            }
        }
        return new AgentConfiguration(shouldProfile, periodInSeconds, agentParameters);
    }

    public void postAgentProfile(String profilingGroupName, byte[] agentProfile, String contentType,
                                 String profileToken) {
        // The answer body is discarded; a failure reaches the caller as the exception thrown by
        // post.
        post(groupPath(profilingGroupName) + "/agentProfile?profileToken=" + encode(profileToken),
            agentProfile, contentType);
    }

    private static String groupPath(String profilingGroupName) {
        return "/profilingGroups/" + encode(profilingGroupName);
    }

    private static String encode(String value) {
        try {
            // URLEncoder form-encodes a space as "+", which a path reads literally, so it is
            // rewritten to %20; a literal "+" was already escaped to %2B. "bad name!" becomes
            // "bad%20name%21".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the answer body on a 2xx status; throws ValidationException or a RuntimeException
     * naming the error type (or status) and the service's message otherwise.
     */
    private byte[] post(String pathAndQuery, byte[] body, String contentType) {
        String url = endpoint + pathAndQuery;
        // Credentials are resolved on every call, so a provider that rotates keys is picked up
        // without rebuilding the client.
        String accessKeyId = credentialsProvider.resolveCredentials().accessKeyId();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Authorization", "Credential=" + accessKeyId);
            // Declares the known body length up front so the body is streamed without being
            // buffered again.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            int status = connection.getResponseCode();
            // Any 2xx counts as success; a 204 with no body returns an empty array.
            if (status / 100 == 2) {
                return readAll(connection.getInputStream());
            }
            // Only the ValidationException error type gets its own class; any other or missing
            // type becomes a RuntimeException naming the status.
            String errorType = connection.getHeaderField(ERROR_TYPE_HEADER);
            String message = errorMessage(readAll(connection.getErrorStream()));
            if ("ValidationException".equals(errorType)) {
                throw new ValidationException(message);
            }
            throw new RuntimeException("Profiling service answered " + status
                + (errorType != null ? " " + errorType : "") + ": " + message);
        } catch (IOException e) {
            throw new RuntimeException("Profiling service call to " + url + " failed: " + e, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String errorMessage(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            // A JSON object with a message field gives that text, so {"message":"bad"} gives bad;
            // anything else, including an empty body, falls back to the raw text, possibly empty.
            JsonNode message = MAPPER.readTree(body).get("message");
            if (message != null) {
                return message.asText();
            }
        } catch (IOException | RuntimeException e) {
            // not JSON: the raw text is the message
        }
        return text;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getErrorStream can be null when the server sent no error body; that becomes an empty
        // array.
        if (in == null) {
            return out.toByteArray();
        }
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
