// Stand-in for the AWS Lambda Java runtime library (pririvik.com.amazonaws.services.lambda.runtime):
// only the members this agent uses.
package pririvik.com.amazonaws.services.lambda.runtime;

/**
 * What the Lambda runtime tells a handler about the current invocation.
 */
public interface Context {

    String getInvokedFunctionArn();

    int getMemoryLimitInMB();

    String getAwsRequestId();

    int getRemainingTimeInMillis();
}
