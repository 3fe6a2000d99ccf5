/*
 * Describes a function runtime as fleet info. lookUpMetadata takes the function ARN from the
 * Lambda context when one is given; otherwise it builds the ARN from the region, name and version
 * environment variables. It reads the memory size and execution environment through the
 * EnvironmentReader. An instance is built only when all three values are non-blank; otherwise the
 * result is empty. The ARN also serves as the fleet instance id, and with the two strings it is
 * written as an Ion struct.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonWriter;
import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.codeguruprofilerjavaagent.EnvironmentReader;
import pririvik.software.amazon.codeguruprofilerjavaagent.utils.ext.StringUtils;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.util.Optional;

import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeString;
import static pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils.writeStruct;

public class AWSLambda implements FleetInfo {

    /**
     * These are the environment variable names the function runtime provides. They are read
     * through the EnvironmentReader passed in, so the caller chooses where the values come from.
     */
    private static final String LAMBDA_MEMORY_SIZE = "AWS_LAMBDA_FUNCTION_MEMORY_SIZE";
    private static final String LAMBDA_EXECUTION_ENV = "AWS_EXECUTION_ENV";
    private static final String LAMBDA_REGION = "AWS_REGION";
    private static final String LAMBDA_FUNCTION_NAME = "AWS_LAMBDA_FUNCTION_NAME";
    private static final String LAMBDA_FUNCTION_VERSION = "AWS_LAMBDA_FUNCTION_VERSION";

    private final String functionArn;
    /**
     * Kept as the raw environment string rather than parsed to a number, and written back
     * unchanged.
     */
    private final String memoryLimitInMB;
    private final String executionEnvironment;

    public static Optional<FleetInfo> lookUpMetadata(Context context, EnvironmentReader environmentReader) {
        String functionArn = getLambdaFunctionArn(context, environmentReader);

        Optional<String> memoryLimitInMB = lookUpMemoryLimit(environmentReader);
        Optional<String> executionEnvironment = lookUpExecutionEnvironment(environmentReader);

        // All three values must be non-blank. For example, a null context whose environment lacks
        // the memory size gives empty, and AgentMetadataProvider then falls back to a default
        // fleet instance.
        if (StringUtils.isNotBlank(functionArn)
                && isAvailable(memoryLimitInMB)
                && isAvailable(executionEnvironment)) {
            return Optional.of(new AWSLambda(functionArn, memoryLimitInMB.get(), executionEnvironment.get()));
        }
        return Optional.empty();
    }

    private static Optional<String> lookUpMemoryLimit(EnvironmentReader environmentReader) {
        return Optional.ofNullable(environmentReader.get(LAMBDA_MEMORY_SIZE));
    }

    private static Optional<String> lookUpExecutionEnvironment(EnvironmentReader environmentReader) {
        return Optional.ofNullable(environmentReader.get(LAMBDA_EXECUTION_ENV));
    }

    /**
     * False for an absent value and also for one that is empty or only whitespace.
     */
    private static boolean isAvailable(Optional<String> systemVariable) {
        return systemVariable.isPresent() && StringUtils.isNotBlank(systemVariable.get());
    }

    private static String getLambdaFunctionArn(Context context, EnvironmentReader environmentReader) {
        String functionArn;
        if (context != null) {
            // Prefer the context's ARN when a context is given; otherwise build it from the environment.
            functionArn = context.getInvokedFunctionArn();
        } else {
            // Builds the ARN with an empty account segment. For region us-east-1, name f and
            // version 3 the result is arn:aws:lambda:us-east-1::function:f:3.
            functionArn = String.format(
                    "arn:aws:lambda:%s::function:%s:%s",
                    environmentReader.get(LAMBDA_REGION),
                    environmentReader.get(LAMBDA_FUNCTION_NAME),
                    environmentReader.get(LAMBDA_FUNCTION_VERSION)
            );
        }
        return functionArn;
    }

    @Override
    public void write(IonWriter out) throws IOException {
        writeStruct(
                out,
                () -> {
                    writeString(out, "computeType", "aws_lambda");
                    writeString(out, "functionArn", functionArn);
                    writeString(out, "memoryLimitInMB", memoryLimitInMB);
                    writeString(out, "executionEnv", executionEnvironment);
                });
    }

    @Override
    public String getFleetInstanceId() {
        return functionArn;
    }

    @Override
    public FleetInstanceType getFleetInstanceType() {
        return FleetInstanceType.AWSLambda;
    }

    @Override
    public String toString() {
        return "AWSLambda{" +
                "functionArn=" + functionArn +
                ", memoryLimitInMB=" + memoryLimitInMB +
                ", executionEnvironment=" + executionEnvironment +
                '}';
    }

    /**
     * ConstructorProperties maps the parameters, in order, to property names, so bean-aware tools
     * can rebuild the object from its three properties.
     */
    @ConstructorProperties({"functionArn", "memoryLimitInMB", "executionEnvironment"})
    public AWSLambda(String functionArn, String memoryLimitInMB, String executionEnvironment) {
        this.functionArn = functionArn;
        this.memoryLimitInMB = memoryLimitInMB;
        this.executionEnvironment = executionEnvironment;
    }
}
