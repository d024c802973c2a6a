package de.cm.osm2po.primitives;

import de.cm.osm2po.misc.Utils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

/**
 * External merge sort. Up to maxInMemory entries are held in memory, then sorted and spilled as a
 * run to a temporary file. Iteration merges all runs and the in-memory rest in ascending order;
 * equal entries keep their insertion order.
 */
public class VarMergeSorter<T extends Var<T> & Comparable<T>> implements Iterable<T> {

    /**
     * Needs a no-argument constructor on clazz; otherwise the constructor throws a
     * RuntimeException wrapping NoSuchMethodException.
     */
    private final Constructor<T> constructor;
    private final int maxInMemory;
    private final File workDir;
    private final List<T> buffer = new ArrayList<>();
    private final List<File> runFiles = new ArrayList<>();

    public VarMergeSorter(Class<T> clazz, int maxInMemory, File workDir) {
        try {
            constructor = clazz.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        // Values below 1 are raised to 1, so every add then spills a one-entry run.
        this.maxInMemory = Math.max(maxInMemory, 1);
        this.workDir = workDir;
    }

    public void add(T value) {
        buffer.add(value);
        // The buffer never holds more than maxInMemory entries after add returns; each spill makes
        // exactly one run file.
        if (buffer.size() >= maxInMemory) {
            spill();
        }
    }

    private void spill() {
        // A stable sort inside each run, plus the run-order tie-break in iterator, keeps equal
        // entries in insertion order.
        Collections.sort(buffer); // stable
        File file = Utils.createTmpFile(workDir);
        OutStream os = new OutStreamDisk(file);
        for (T value : buffer) {
            value.writeToStream(os);
        }
        os.close();
        // The list index becomes the run's order in iterator, so runs must be appended in spill
        // order.
        runFiles.add(file);
        buffer.clear();
    }

    /**
     * Deletes the temporary files and empties the sorter.
     */
    public void clear() {
        for (File file : runFiles) {
            file.delete();
        }
        runFiles.clear();
        buffer.clear();
    }

    @Override
    public Iterator<T> iterator() {
        // Sorts the in-memory rest in place; it is merged as the last source.
        Collections.sort(buffer);
        // Ties go to the lower run number; runs hold older entries than the in-memory rest.
        PriorityQueue<Run> queue = new PriorityQueue<>((a, b) -> {
            int c = a.head.compareTo(b.head);
            return c != 0 ? c : Integer.compare(a.order, b.order);
        });
        for (int i = 0; i < runFiles.size(); i++) {
            // Run files are reopened on every iterator call, so the sorter can be iterated more
            // than once.
            Run run = new Run(i, new InStreamDisk(runFiles.get(i)), null);
            if (run.advance()) queue.add(run);
        }
        // Numbered after every run, so on ties its entries, added last, come out last.
        Run rest = new Run(runFiles.size(), null, buffer.iterator());
        if (rest.advance()) queue.add(rest);

        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return !queue.isEmpty();
            }

            @Override
            public T next() {
                Run run = queue.poll();
                if (null == run) throw new NoSuchElementException();
                T value = run.head;
                // A source is queued again only with a new head; an exhausted one drops out for
                // good.
                if (run.advance()) queue.add(run);
                return value;
            }
        };
    }

    /**
     * A sorted source: a run file or the in-memory rest.
     */
    private final class Run {
        final int order;
        final InStream is;
        final Iterator<T> it;
        T head;

        Run(int order, InStream is, Iterator<T> it) {
            this.order = order;
            this.is = is;
            this.it = it;
        }

        /**
         * Returns false once the source is exhausted, leaving head null; a file source closes its
         * stream at that point.
         */
        boolean advance() {
            if (null != it) {
                head = it.hasNext() ? it.next() : null;
            } else if (is.isEof()) {
                is.close();
                head = null;
            } else {
                // A fresh instance per entry, because the previous head has already been handed
                // out by next().
                head = newInstance().readFromStream(is);
            }
            return null != head;
        }
    }

    private T newInstance() {
        try {
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
