/*
 * Prints levelled messages to standard out; each level method passes its constant to print, which
 * checks it against the threshold and prefixes the level's name.
 */
package de.cm.osm2po.logging;

/**
 * Levelled messages to standard out. A message is printed when its level is at or above the
 * threshold, which defaults to PROGRESS.
 */
public class Log {

    /**
     * The levels double as indexes into NAMES, so both must keep the same order.
     */
    public static final int DEBUG = 0, DATA = 1, BUGFIX = 2, PROGRESS = 3, INFO = 4, NOTE = 5,
            WARN = 6, ERROR = 7;

    private static final String[] NAMES = {"DEBUG", "DATA", "BUGFIX", "PROGRESS", "INFO", "NOTE",
            "WARN", "ERROR"};

    private static final Log STDOUT = new Log();

    /**
     * Final and set to PROGRESS, so DEBUG, DATA and BUGFIX messages are never printed by any
     * instance.
     */
    private final int threshold = PROGRESS;

    public static Log stdout() {
        return STDOUT;
    }

    public boolean isEnabled(int level) {
        return level >= threshold;
    }

    private void print(int level, String msg) {
        if (isEnabled(level)) {
            // E.g. warn("x") prints "WARN: x".
            System.out.println(NAMES[level] + ": " + msg);
        }
    }

    public void debug(String msg) {
        print(DEBUG, msg);
    }

    public void data(String msg) {
        print(DATA, msg);
    }

    public void bugfix(String msg) {
        print(BUGFIX, msg);
    }

    public void progress(String msg) {
        print(PROGRESS, msg);
    }

    public void info(String msg) {
        print(INFO, msg);
    }

    public void note(String msg) {
        print(NOTE, msg);
    }

    public void warn(String msg) {
        print(WARN, msg);
    }

    public void error(String msg) {
        print(ERROR, msg);
    }
}
