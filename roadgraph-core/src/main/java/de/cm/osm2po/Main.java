/*
 * Parses key=value arguments into properties and runs a GraphBuilder through the Processor steps
 * init, run and close with a Config built from them.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.Processor;

import java.util.Properties;

/**
 * The start: builds the graph file from key=value arguments, e.g.
 * {@code workDir=sample prefix=sample}.
 */
public class Main {

    public static void main(String[] args) {
        Properties properties = new Properties();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("Expected key=value, got '" + arg + "'");
            }
            // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; a repeated key
            // keeps its last value.
            properties.setProperty(arg.substring(0, eq).trim(), arg.substring(eq + 1).trim());
        }
        Config config = new Config(properties);
        Processor processor = new GraphBuilder();
        processor.init(config);
        processor.run();
        processor.close();
    }
}
