/*
 * Reads container task metadata and turns it into an AWSFargateTask. The public constructor builds
 * a URL from ECS_CONTAINER_METADATA_URI plus /task and reads the first line of the response. It
 * passes that line to the package constructor, which parses it at once with an Ion reader, since
 * Ion accepts JSON text. Parsing fills taskArn, cpuLimit and memoryLimit, and getMetadata returns
 * null when no task ARN string was found. Fetch failures are counted as Fargate errors, while
 * parse failures are only logged.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonReader;
import pririvik.com.amazon.ion.IonSystem;
import pririvik.com.amazon.ion.IonType;
import pririvik.com.amazon.ion.system.IonSystemBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FargateMetadataFetcher {

    private static final Logger LOG = Logger.getLogger(FargateMetadataFetcher.class.getName());
    private static final IonSystem ION_SYSTEM = IonSystemBuilder.standard().build();

    private static final String ECS_CONTAINER_METADATA_URI = "ECS_CONTAINER_METADATA_URI";

    private static final String TASK_ARN = "TaskARN";
    private static final String LIMITS = "Limits";
    private static final String CPU_LIMIT = "CPU";
    private static final String MEMORY_LIMIT = "Memory";

    /**
     * Raw response line; empty when fetching failed, and null when the response body was empty.
     */
    private final String json;

    private String taskArn;
    /**
     * These stay at 0 when the Limits struct or the field is missing or has another type. A task
     * is still built with those zeros as long as the ARN was found.
     */
    private double cpuLimit;
    private long memoryLimit;

    public FargateMetadataFetcher(ErrorsMetadata errorsMetadata) {
        this(getJsonFromEcsMetadata(errorsMetadata));
    }

    FargateMetadataFetcher(String json) {
        this.json = json;
        parseJson();
    }

    public AWSFargateTask getMetadata() {
        if (taskArn == null) {
            // this means we didn't have properly formatted JSON
            return null;
        }

        return new AWSFargateTask(taskArn, cpuLimit, memoryLimit);
    }

    private static String getJsonFromEcsMetadata(ErrorsMetadata errorsMetadata) {
        try {
            // If the variable is unset, getenv returns null and the string becomes null/task,
            // which new URL rejects for lacking a protocol; the catch below handles that.
            String urlPath = System.getenv(ECS_CONTAINER_METADATA_URI) + "/task";
            URL url = new URL(urlPath);

            return getJsonFromEcsMetadata(url, errorsMetadata);
        } catch (Exception e) {
            errorsMetadata.recordFargate(LOG, Level.INFO, "Unable to build URL to get ECS metadata: " + e.getMessage());
        }

        return "";
    }

    private static String getJsonFromEcsMetadata(URL url, ErrorsMetadata errorsMetadata) {
        // Only the first line is returned. try-with-resources closes the reader and, with it, the
        // connection's input stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            return reader.readLine();
        } catch (Exception e) {
            errorsMetadata.recordFargate(LOG, Level.INFO, "Unable to read json from ECS metadata: " + e.getMessage());
        }

        return "";
    }

    private void parseJson() {
        // An empty response body yields a null line
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            IonReader reader = ION_SYSTEM.newReader(json.getBytes(StandardCharsets.UTF_8));
            // A top-level value other than a non-null struct, such as a JSON array, leaves every
            // field unset.
            if (reader.next() == IonType.STRUCT && !reader.isNullValue()) {
                reader.stepIn();
                parseValues(reader);
                reader.stepOut();
            }
            reader.close();
        } catch (Exception e){
            LOG.info("Unable to parse JSON for ECS metadata: " + e.getMessage());
        }
    }

    private void parseValues(IonReader reader) {
        while (reader.next() != null) {
            // Fields are matched by exact, case-sensitive name, and a TaskARN that is not a string
            // is skipped.
            if (reader.getFieldName().equals(TASK_ARN) && reader.getType() == IonType.STRING) {
                taskArn = reader.stringValue();
            } else if (reader.getFieldName().equals(LIMITS) && reader.getType() == IonType.STRUCT && !reader.isNullValue()) {
                parseLimits(reader);
            }
        }
    }

    private void parseLimits(IonReader reader) {
        reader.stepIn();
        while (reader.next() != null) {
            if (reader.getFieldName().equals(CPU_LIMIT)) {
                if (reader.getType() == IonType.INT) {
                    // Ion reads a JSON number like 2 as INT and 0.25 as DECIMAL. A number with an
                    // exponent is a FLOAT and is ignored, which leaves cpuLimit at 0.
                    cpuLimit = reader.intValue();
                } else if (reader.getType() == IonType.DECIMAL) {
                    cpuLimit = reader.doubleValue();
                }
            } else if (reader.getFieldName().equals(MEMORY_LIMIT) && reader.getType() == IonType.INT) {
                // intValue returns an int, which is widened into the long field.
                memoryLimit = reader.intValue();
            }
        }
        reader.stepOut();
    }

}
