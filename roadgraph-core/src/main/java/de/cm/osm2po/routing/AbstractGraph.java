package de.cm.osm2po.routing;

/**
 * Base interface to mark a class as a Graph for Routing.
 *
 * <p>
 * This interface is empty by intention.
 */
public interface AbstractGraph {

}
