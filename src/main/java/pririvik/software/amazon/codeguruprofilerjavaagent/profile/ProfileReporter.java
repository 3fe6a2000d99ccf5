/*
 * Turns a Profile into Ion text in memory and uploads it with one PostAgentProfile call through
 * the client provider. Every failure becomes a recorded SDK error and a false return instead of an
 * exception.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile;

import pririvik.com.amazon.ion.IonSystem;
import pririvik.com.amazon.ion.IonWriter;
import pririvik.com.amazon.ion.system.IonSystemBuilder;
import pririvik.software.amazon.codeguruprofilerjavaagent.CodeGuruProfilerSDKClientProvider;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encodes a profile as Ion text and posts it to the profiling service.
 */
public class ProfileReporter {

    private static final Logger LOG = Logger.getLogger(ProfileReporter.class.getName());
    /**
     * Built once and shared by every report call.
     */
    private static final IonSystem ION_SYSTEM = IonSystemBuilder.standard().build();
    private static final String CONTENT_TYPE = "application/x-amzn-ion";

    private final CodeGuruProfilerSDKClientProvider clientProvider;
    private final ErrorsMetadata errorsMetadata;

    public ProfileReporter(CodeGuruProfilerSDKClientProvider clientProvider, ErrorsMetadata errorsMetadata) {
        this.clientProvider = clientProvider;
        this.errorsMetadata = errorsMetadata;
    }

    /**
     * True when the service accepted the profile; any failure is counted as an SDK error.
     */
    public boolean report(Profile profile) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The writer is closed before the bytes are read, because closing finishes the text
            // output into the buffer; reading inside the try could post a partial document.
            try (IonWriter out = ION_SYSTEM.newTextWriter(bytes)) {
                profile.write(out);
            }
            clientProvider.getClient().postAgentProfile(
                    clientProvider.getProfilingGroupName(), bytes.toByteArray(), CONTENT_TYPE,
                    UUID.randomUUID().toString());
            return true;
        } catch (Exception e) {
            errorsMetadata.recordSdk(LOG, Level.INFO, "Failed to report profile: " + e.getMessage(), e);
            return false;
        }
    }
}
