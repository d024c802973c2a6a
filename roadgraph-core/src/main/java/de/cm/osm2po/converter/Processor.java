package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

/**
 * One step of the conversion, run as init, run, close.
 */
public interface Processor {

    /**
     * Main calls init first, then run, then close on one instance.
     */
    void init(Config config);

    void run();

    void close();
}
