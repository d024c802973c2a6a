package de.cm.osm2po;

import de.cm.osm2po.routing.Graph;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: builds the sample network of ../sample with the start, and reads paths back.
 */
public final class SampleGraph {

    private SampleGraph() {}

    /**
     * Copies the sample input into dir and runs the start there with the extra key=value args.
     *
     * @return the graph file written, dir/sample_2po.gph
     */
    public static File build(File dir, String... args) throws Exception {
        // The path is relative to the working directory. REPLACE_EXISTING lets build run twice in
        // the same dir.
        for (String name : new String[] {"sw_all.2po", "sv_all.2po"}) {
            Files.copy(new File("../sample", name).toPath(), new File(dir, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        List<String> all = new ArrayList<>(Arrays.asList("workDir=" + dir.getPath(), "prefix=sample"));
        all.addAll(Arrays.asList(args));
        Main.main(all.toArray(new String[0]));
        // The file name follows from prefix "sample" plus "_2po.gph".
        return new File(dir, "sample_2po.gph");
    }

    public static Graph load(File dir, int supportFlags) throws Exception {
        return new Graph(build(dir), supportFlags);
    }

    /**
     * @return the path's vertex ids as "1-2-5-6", or null for no path
     */
    public static String vertices(Graph graph, int sourceId, int[] path) {
        if (null == path) return null;
        // A path holds edges only, so the source is written first and each edge adds its target,
        // e.g. source 1 with targets 2 and 5 gives "1-2-5".
        StringBuilder sb = new StringBuilder().append(sourceId);
        for (int edgeIdx : path) {
            sb.append('-').append(graph.getEdgeTargetIds()[edgeIdx]);
        }
        return sb.toString();
    }
}
