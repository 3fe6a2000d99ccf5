/*
 * True for non-null text that is not only whitespace; null and " \t" both give false.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.utils.ext;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotBlank(final String value) {
        return value != null && !value.trim().isEmpty();
    }
}
