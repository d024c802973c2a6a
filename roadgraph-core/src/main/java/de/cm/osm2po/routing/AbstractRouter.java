package de.cm.osm2po.routing;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Base class for routers working on a graph of type {@code <G>}.
 * Concrete traversal and path building are left to inheriting classes.
 */
public abstract class AbstractRouter<G extends AbstractGraph> {

  protected G graph;
  protected Log log;

  /**
   * Creates a new instance of a router.
   *
   * @param <G> AbstractGraph type
   * @param <R> Router type
   * @param routerClass Class extending AbstractRouter.
   * @param graph AbstractGraph to use, must be initialized and not null.
   * @param log Log to use, must not be null.
   * @return a new instance
   */
  public static <G extends AbstractGraph, R extends AbstractRouter<G>> R newRouter(
      Class<R> routerClass, G graph, Log log) {
    try {
      // The no-arg constructor is required; any reflective failure, including a missing
      // constructor, is rethrown unchecked. init() then validates graph and log.
      return routerClass.getDeclaredConstructor().newInstance().init(graph, log);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the class for generic type {@code <G>} of a router class.
   * @param routerClass Router class to examine.
   * @return the class for generic type {@code <G>}
   */
  public static <G extends AbstractGraph> Class<G> graphClassOf(Class<? extends AbstractRouter<?>> routerClass)
      throws Exception {
    // Search a superclass, that has implemented AbstractRouter with generic Types
    while (!(routerClass.getGenericSuperclass() instanceof ParameterizedType)) {
      // Walks up the hierarchy until a superclass declares AbstractRouter's type argument
      // directly, so subclasses of a concrete router still resolve the graph type.
      routerClass = (Class<? extends AbstractRouter<?>>) routerClass.getSuperclass();
    }
    ParameterizedType type = (ParameterizedType) routerClass.getGenericSuperclass();
    Type typeT = type.getActualTypeArguments()[0]; // 0 == graphT of "AbstractRouter<graphT>"
    String graphClassName = typeT.toString();
    // Type.toString() of a plain class reads "class pkg.Name"; the 6 characters of "class " are
    // cut to leave the binary name for loading.
    if (graphClassName.startsWith("class")) { // strip the "class " prefix
      graphClassName = graphClassName.substring(6).trim();
    }
    
    return (Class<G>) Config.loadClass(graphClassName);
  }

  private void checkMembers() {
    if (null == graph) {
      throw new IllegalStateException("Parameter Graph must not be null");
    }
    if (null == log) {
      throw new IllegalStateException("Parameter Log must not be null");
    }
    try {
      // The graph must be exactly the declared type argument; a subclass of that graph type is
      // rejected because classes are compared with !=.
      Class<?> expectedGraphClassT = graphClassOf((Class<? extends AbstractRouter<?>>) getClass());
      if (expectedGraphClassT != graph.getClass()) {
        throw new IllegalStateException(graph.getClass().getSimpleName() + " in " + getClass().getSimpleName() + " does not match generic type T of " + expectedGraphClassT.getSimpleName());
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Assigns the members first, then validates; a failed check throws but leaves them assigned.
   * Subclasses overriding this must call super.init last, after their own setup.
   */
  public <R extends AbstractRouter<G>> R init(G graph, Log log) {
    this.graph = graph;
    this.log = log;
    checkMembers();
    return (R) this;
  }

  /**
   * Traverses from sourceId to targetId.
   * @param sourceId
   * @param constraints Constraints to keep the traversal small. 
   * @param params for specialized behavior on the traversal, like AStar and Shortest-Path.
   * @return true, if a result was found
   */
  public abstract boolean traverse(int sourceId, RouterConstraints constraints, RouterParameters params);
  
  /**
   * After traversal was done, this method can be called to build the result path.
   * @param targetId The target vertexId which was passed to {@link #traverse(int, RouterConstraints, RouterParameters)}
   * @return An int array of edgeIdxs forming a path from source to target, or null if result is empty
   */
  public abstract int[] makePath(int targetId);
  
  /**
   * Determines if a vertex of an executed query was visited. 
   * @param vertexId
   * @return true if vertexId was visited in last query
   */
  public abstract boolean isVisited(int vertexId);

  public final void traverseFully(int sourceId, RouterParameters params) {
    traverse(sourceId, new RouterConstraints(), params);
  }

  public final int[] findPath(int sourceId, int targetId, double maxCost,
      RouterParameters params) {
    if (null == params) {
      params = new RouterParameters();
    }
    // A maxCost of 0 is passed by the boolean overload; its meaning depends on RouterConstraints,
    // which turns it into the limit used by traverse.
    if (!traverse(sourceId, new RouterConstraints(maxCost, targetId), params)) {
      return null;
    }
    return makePath(targetId);
  }

  public final int[] findPath(int sourceId, int targetId, boolean shortestPath,
      boolean aStar) {
    // A heuristic factor of 1.0 requests A*, 0.0 plain Dijkstra.
    RouterParameters params = new RouterParameters().setFindShortestPath(shortestPath).setHeuristicFactor(aStar ? 1.0 : 0.0);
    return findPath(sourceId, targetId, 0, params);
  }
  
  public final int[] findShortestPath(int sourceId, int targetId) {
    return findPath(sourceId, targetId, true, false);
  }

  public final int[] findFastestPath(int sourceId, int targetId) {
    return findPath(sourceId, targetId, false, false);
  }
}
