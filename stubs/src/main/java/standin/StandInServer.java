// Stand-in for the outside servers the agent talks to: the profiling service (ConfigureAgent,
// PostAgentProfile), EC2 instance metadata and ECS task metadata. One HTTP server on the loopback
// interface; what it answers comes from its command-line settings.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Flags: --port (8080; 0 = any free port), --profiles-dir (./profiles), --should-profile (true),
 * --period (300), --agent-parameters k=v,k=v (none; sent only to ComputePlatform AWSLambda),
 * --ec2-instance-type (EC2 metadata off when unset), --ecs-task-arn (ECS metadata off when unset),
 * --ecs-cpu (0.25), --ecs-memory (512).
 */
public final class StandInServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern GROUP_ROUTE = Pattern.compile("^/profilingGroups/([^/]*)/(configureAgent|agentProfile)$");
    private static final Pattern VALID_NAME = Pattern.compile("[\\w-]+");
    private static final String ION_CONTENT_TYPE = "application/x-amzn-ion";

    private final Path profilesDir;
    private final boolean shouldProfile;
    private final int period;
    private final Map<String, String> agentParameters = new LinkedHashMap<>();
    private final String ec2InstanceType;
    private final String ecsTaskArn;
    private final BigDecimal ecsCpu;
    private final long ecsMemory;
    private final HttpServer server;

    private StandInServer(Map<String, String> flags) throws IOException {
        profilesDir = Paths.get(flags.getOrDefault("profiles-dir", "profiles"));
        shouldProfile = parseBoolean(flags.getOrDefault("should-profile", "true"));
        period = Integer.parseInt(flags.getOrDefault("period", "300"));
        String parameters = flags.getOrDefault("agent-parameters", "");
        for (String pair : parameters.split(",")) {
            if (pair.trim().isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("--agent-parameters wants key=value pairs, got: " + pair);
            }
            agentParameters.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        ec2InstanceType = flags.get("ec2-instance-type");
        ecsTaskArn = flags.get("ecs-task-arn");
        ecsCpu = new BigDecimal(flags.getOrDefault("ecs-cpu", "0.25"));
        ecsMemory = Long.parseLong(flags.getOrDefault("ecs-memory", "512"));

        int port = Integer.parseInt(flags.getOrDefault("port", "8080"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static StandInServer start(String... args) {
        Map<String, String> flags = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) {
                throw new IllegalArgumentException("Expected --flag value pairs, got: " + args[i]);
            }
            flags.put(args[i].substring(2), args[i + 1]);
        }
        try {
            StandInServer standIn = new StandInServer(flags);
            standIn.server.start();
            return standIn;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stand-in server: " + e, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        StandInServer standIn = start(args);
        System.out.println("StandInServer listening on port " + standIn.port());
        // The server's dispatcher thread keeps the JVM running until it is killed.
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        int status;
        try {
            status = route(exchange, method, path);
        } catch (Exception e) {
            status = 500;
            respondJson(exchange, status, "InternalServerException", message(e.toString()));
        } finally {
            exchange.close();
        }
        // Only the access key id is taken from the Authorization header and logged; no request
        // signature is checked, unlike the real service.
        System.out.println(method + " " + path + " " + status + " " + accessKeyId(exchange));
    }

    private int route(HttpExchange exchange, String method, String path) throws IOException {
        Matcher group = GROUP_ROUTE.matcher(path);
        // Any group name that passes the pattern is served, while the real service answers
        // ResourceNotFoundException for a group that does not exist.
        if ("POST".equals(method) && group.matches()) {
            String name = URLDecoder.decode(group.group(1), "UTF-8");
            if (!VALID_NAME.matcher(name).matches()) {
                return validationError(exchange, "Profiling group name must match [\\w-]+: " + name);
            }
            return "configureAgent".equals(group.group(2))
                ? configureAgent(exchange)
                : postAgentProfile(exchange, name);
        }
        // Unlike real instance metadata, no IMDSv2 token is asked for or checked, and only these
        // two paths are answered.
        if ("GET".equals(method) && ec2InstanceType != null) {
            if ("/latest/meta-data/local-hostname".equals(path)) {
                // Gives this machine's own host name, not an instance's private DNS name.
                return respond(exchange, 200, "text/plain",
                    InetAddress.getLocalHost().getHostName().getBytes(StandardCharsets.UTF_8));
            }
            if ("/latest/dynamic/instance-identity/document".equals(path)) {
                ObjectNode document = MAPPER.createObjectNode().put("instanceType", ec2InstanceType);
                return respond(exchange, 200, "application/json", MAPPER.writeValueAsBytes(document));
            }
        }
        if ("GET".equals(method) && ecsTaskArn != null && "/task".equals(path)) {
            // Only TaskARN and Limits are filled, while real ECS task metadata carries many more
            // fields, such as Cluster and Containers.
            ObjectNode task = MAPPER.createObjectNode().put("TaskARN", ecsTaskArn);
            task.putObject("Limits").put("CPU", ecsCpu).put("Memory", ecsMemory);
            return respond(exchange, 200, "application/json", MAPPER.writeValueAsBytes(task));
        }
        return respondJson(exchange, 404, null, message("No route for " + method + " " + path));
    }

    private int configureAgent(HttpExchange exchange) throws IOException {
        JsonNode request;
        try {
            request = MAPPER.readTree(readAll(exchange.getRequestBody()));
        } catch (IOException e) {
            request = null;
        }
        if (request == null || !request.isObject()) {
            return validationError(exchange, "The request body must be a JSON object");
        }
        System.out.println("configureAgent request " + request);
        ObjectNode answer = MAPPER.createObjectNode();
        ObjectNode configuration = answer.putObject("configuration")
            .put("shouldProfile", shouldProfile)
            .put("periodInSeconds", period);
        if ("AWSLambda".equals(request.path("metadata").path("ComputePlatform").asText())) {
            ObjectNode parameters = configuration.putObject("agentParameters");
            for (Map.Entry<String, String> entry : agentParameters.entrySet()) {
                parameters.put(entry.getKey(), entry.getValue());
            }
        }
        return respond(exchange, 200, "application/json", MAPPER.writeValueAsBytes(answer));
    }

    private int postAgentProfile(HttpExchange exchange, String name) throws IOException {
        String token = queryParameter(exchange.getRequestURI().getRawQuery(), "profileToken");
        if (token == null || !VALID_NAME.matcher(token).matches()) {
            return validationError(exchange, "profileToken is required and must match [\\w-]+");
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // Only Ion bodies are accepted here, whereas the real PostAgentProfile also takes
        // application/json.
        if (contentType == null || !ION_CONTENT_TYPE.equalsIgnoreCase(contentType.split(";")[0].trim())) {
            return validationError(exchange, "Content-Type must be " + ION_CONTENT_TYPE + ", got: " + contentType);
        }
        byte[] body = readAll(exchange.getRequestBody());
        if (body.length == 0) {
            return validationError(exchange, "The profile body is empty");
        }
        Path dir = profilesDir.resolve(name);
        Files.createDirectories(dir);
        Files.write(dir.resolve(token + ".ion"), body);
        exchange.sendResponseHeaders(204, -1);
        return 204;
    }

    private static String queryParameter(String rawQuery, String name) throws IOException {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static int validationError(HttpExchange exchange, String text) throws IOException {
        return respondJson(exchange, 400, "ValidationException", message(text));
    }

    private static ObjectNode message(String text) {
        return MAPPER.createObjectNode().put("message", text);
    }

    private static int respondJson(HttpExchange exchange, int status, String errorType, JsonNode body)
            throws IOException {
        if (errorType != null) {
            exchange.getResponseHeaders().set("X-Amzn-ErrorType", errorType);
        }
        return respond(exchange, status, "application/json", MAPPER.writeValueAsBytes(body));
    }

    private static int respond(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return status;
    }

    /** The id after "Credential=" in the Authorization header, up to any '/', ',' or space; "-" when none. */
    private static String accessKeyId(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int start = authorization == null ? -1 : authorization.indexOf("Credential=");
        if (start < 0) {
            return "-";
        }
        String id = authorization.substring(start + "Credential=".length()).split("[/, ]")[0];
        return id.isEmpty() ? "-" : id;
    }

    private static boolean parseBoolean(String value) {
        if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
            throw new IllegalArgumentException("--should-profile wants true or false, got: " + value);
        }
        return Boolean.parseBoolean(value);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
