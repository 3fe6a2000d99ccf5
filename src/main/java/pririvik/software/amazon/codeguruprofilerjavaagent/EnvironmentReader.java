/*
 * One place to read environment variables; an unset variable gives null, as with System.getenv.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

/**
 * Reads environment variables; overridden where another environment is needed.
 */
public class EnvironmentReader {

    public String get(final String name) {
        return System.getenv(name);
    }
}
