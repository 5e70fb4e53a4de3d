/*
 * Wraps the configuration loaded for one run. The Properties object is stored and returned as
 * given, so every holder sees the same one.
 */
package app.scan;

import java.util.Properties;

/**
 * One scan job and the configuration it runs with.
 */
class Job {

    private final Properties configuration;

    public Job(Properties configuration) {
        this.configuration = configuration;
    }

    public Properties getConfiguration() {
        return configuration;
    }
}
