/*
 * Builds the call tree behind a profile. Each capture walks from the root down the outermost
 * frames of a stack and adds the samples to every node's total along the way. The label count goes
 * on the last node reached. Frame names are encoded once into a list and map, and sizeInMemory
 * grows with every new node, label and frame name, so callers can check it against a memory limit.
 * resetCounters zeroes counts between reports but keeps the structure.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Folds stack samples into a tree rooted at the outermost frame. Frames are referred to by their
 * encoding, the index of their name ("class.method") in getFrameEncodings(). A sample is counted
 * at the node where its (depth-limited) stack ends, under the thread state's name, or under
 * NATIVE when the thread was in native code; totals along the path are kept so that empty
 * subtrees can be skipped when written. Not thread-safe.
 */
public class CallGraphBuilder {

    static final String NATIVE_LABEL = "NATIVE";

    // Rough per-object costs on a 64-bit JVM, used for the memory estimate.
    private static final long NODE_BYTES = 96;
    private static final long COUNT_BYTES = 64;
    private static final long FRAME_BYTES = 96;

    private final int stackDepthLimit;
    private final List<String> frameNames = new ArrayList<>();
    private final Map<String, Integer> frameEncodings = new HashMap<>();
    private final Node root = new Node();
    /**
     * Starts at one node's cost, for the root.
     */
    private long sizeInMemory = NODE_BYTES;

    public CallGraphBuilder(int stackDepthLimit) {
        this.stackDepthLimit = stackDepthLimit;
    }

    public void capture(Thread.State state, boolean inNative, StackTraceElement[] stackTrace) {
        // Native code takes precedence over the thread state.
        add(inNative ? NATIVE_LABEL : state.name(), 1, stackTrace);
    }

    /**
     * Adds a batch of samples under the state's name, without a native check.
     */
    public void capture(Thread.State state, int samples, StackTraceElement[] stackTrace) {
        add(state.name(), samples, stackTrace);
    }

    private void add(String label, long samples, StackTraceElement[] stackTrace) {
        // Zero or negative counts leave the tree untouched, so no empty nodes are created.
        if (samples <= 0) {
            return;
        }
        Node node = root;
        node.total += samples;
        // Innermost frame first, so walk from the end and keep the outermost frames.
        int last = Math.max(0, stackTrace.length - Math.max(0, stackDepthLimit));
        for (int i = stackTrace.length - 1; i >= last; i--) {
            node = child(node, encode(stackTrace[i].getClassName() + "." + stackTrace[i].getMethodName()));
            node.total += samples;
        }
        if (node.counts == null) {
            node.counts = new HashMap<>();
        }
        // merge returns the new count. When that equals samples, as for a label seen first, the
        // label entry's cost is added.
        if (node.counts.merge(label, samples, Long::sum) == samples) {
            sizeInMemory += COUNT_BYTES;
        }
    }

    private int encode(String frameName) {
        Integer encoding = frameEncodings.get(frameName);
        if (encoding == null) {
            encoding = frameNames.size();
            frameNames.add(frameName);
            frameEncodings.put(frameName, encoding);
            // Two bytes per character of the name, on top of the fixed per-frame cost.
            sizeInMemory += FRAME_BYTES + 2L * frameName.length();
        }
        return encoding;
    }

    /**
     * Children are keyed by frame encoding, so one frame under the same parent always maps to the
     * same node.
     */
    private Node child(Node parent, int encoding) {
        if (parent.children == null) {
            parent.children = new HashMap<>();
        }
        Node node = parent.children.get(encoding);
        if (node == null) {
            node = new Node();
            parent.children.put(encoding, node);
            sizeInMemory += NODE_BYTES;
        }
        return node;
    }

    /**
     * An estimate, in bytes, of the memory held by the tree and the frame names.
     */
    public long getSizeInMemory() {
        return sizeInMemory;
    }

    /**
     * Frame names; a frame's encoding is its index in this list.
     */
    public List<String> getFrameEncodings() {
        return Collections.unmodifiableList(frameNames);
    }

    /**
     * The root node, which stands for no frame; its children are the outermost frames.
     */
    public Node getCallGraph() {
        return root;
    }

    /**
     * Zeroes every count; the tree, the encodings and so the memory estimate stay.
     */
    public void resetCounters() {
        // An explicit stack instead of recursion, so a tree as deep as the stack depth limit
        // cannot overflow the thread's call stack.
        Deque<Node> pending = new ArrayDeque<>();
        pending.push(root);
        while (!pending.isEmpty()) {
            Node node = pending.pop();
            node.total = 0;
            if (node.counts != null) {
                // Labels stay with a zero count, so they still exist after a reset.
                node.counts.replaceAll((label, count) -> 0L);
            }
            if (node.children != null) {
                for (Node child : node.children.values()) {
                    pending.push(child);
                }
            }
        }
    }

    /**
     * A call graph node. Counts and children stay null until first needed.
     */
    public static class Node {
        /**
         * The samples of this node and of every node below it.
         */
        long total;
        /**
         * Samples that ended at this node, keyed by thread state name or NATIVE.
         */
        Map<String, Long> counts;
        Map<Integer, Node> children;
    }
}
