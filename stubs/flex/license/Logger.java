package flex.license;

/**
 * Stand-in for the licence library's logger interface, which can't be had: the sink that
 * License reports to.
 */
public interface Logger {

    void log(String message);
}
