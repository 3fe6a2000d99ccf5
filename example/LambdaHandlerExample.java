/*
 * Runs four simulated Lambda invocations against a ProfilerWithPause. An anonymous Context
 * supplies the request id, the memory limit and the remaining time. The profiler is built with
 * that context and started once. Each invocation then resumes it, burns CPU for about 1.5 seconds
 * in handleRequest, pauses it and idles for 300 ms. The profiler is stopped after the last
 * invocation.
 */
import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.codeguruprofilerjavaagent.ProfilerWithPause;

/**
 * Does the Lambda runtime's part for a handler that profiles itself: the profiler resumes before
 * each invocation's work and pauses after it.
 */
public class LambdaHandlerExample {

    private static final long START = System.currentTimeMillis();

    public static void main(String[] args) throws Exception {
        // A one-element array, so the anonymous Context can read the id that the loop changes; a
        // local variable captured by the inner class could not be reassigned.
        final String[] requestId = {""};
        Context context = new Context() {
            public String getInvokedFunctionArn() {
                return "arn:aws:lambda:us-east-1:123456789012:function:example-handler:1";
            }

            public int getMemoryLimitInMB() {
                return 512;
            }

            public String getAwsRequestId() {
                return requestId[0];
            }

            public int getRemainingTimeInMillis() {
                // Counts down from 60,000 ms measured from class load, so it shrinks across the
                // four invocations instead of restarting for each one.
                return (int) (60_000 - (System.currentTimeMillis() - START));
            }
        };

        ProfilerWithPause profiler = ProfilerWithPause.builder()
            .profilingGroupName("LambdaExample")
            .context(context)
            .build();
        profiler.start();

        for (int invocation = 1; invocation <= 4; invocation++) {
            requestId[0] = "request-" + invocation;
            // Resume comes before the work and pause after it, so sampling covers only the handler
            // call and not the sleep between invocations.
            profiler.resume(context);
            System.out.println(requestId[0] + " started, sampling paused: " + profiler.isSamplingPaused());
            System.out.println(requestId[0] + " result: " + handleRequest(1500));
            profiler.pause();
            System.out.println(requestId[0] + " ended, sampling paused: " + profiler.isSamplingPaused());
            Thread.sleep(300);
        }
        profiler.stop();
    }

    private static double handleRequest(long millis) {
        double sum = 0;
        // The clock is read only once every 10,000 iterations, so the loop can run slightly past
        // millis but never stops before it.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            for (int i = 0; i < 10_000; i++) {
                sum += Math.sqrt(i) * Math.sin(i);
            }
        }
        return sum;
    }
}
