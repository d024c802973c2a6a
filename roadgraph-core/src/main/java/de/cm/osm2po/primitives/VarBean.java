package de.cm.osm2po.primitives;

/**
 * Supplies a Var, e.g. one that the graph builder appends as an extension. Declared in the config
 * as {@code <name>.class = <implementing class>}.
 */
public interface VarBean<T> {

    T get();
}
