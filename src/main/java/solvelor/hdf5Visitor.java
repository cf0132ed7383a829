/*
 * Collects the HDF5 form of a graph of entities by breadth-first traversal. Entities are queued
 * with push, and getResultSet drains the queue from the front, calling visit on each one. visit
 * lets the entity's accept push its linked entities, records the entity's uuid and adds its
 * tohdf5() output to resultSet. visitedSet, keyed by uuid, stops any entity from being converted
 * twice.
 */
package solvelor;

import com.dorvevik.db.iapp.IooObj;

import java.util.ArrayList;
import java.util.HashSet;

public class hdf5Visitor implements SolvelorVisitor {
	HashSet            resultSet = new HashSet();
	HashSet<String>    visitedSet = new HashSet<String>();
    private ArrayList<Traversable> toVisit = new ArrayList<Traversable>();

	protected hdf5Visitor() {
	}

	/**
	 * An entity can be queued more than once before it is visited, because its uuid is recorded
	 * only after accept. This check skips the later copies.
	 */
	public void visit(Visitable visitable) {
        Traversable traversable = (Traversable)visitable;
		if(visited(traversable.object))
			return ;
        traversable.accept(this);
        visitedSet.add(traversable.object.getUuid());
        resultSet.add(traversable.object.tohdf5());
	}

	public HashSet getResultSet() {
        // accept can push more entities, so the loop runs until the queue is empty rather than
        // over a fixed size.
        while(toVisit.size() != 0) {
            visit(toVisit.remove(0));
        }
		return resultSet;
	}

    /**
     * Only the listed entity types are queued, always with links followed; other types, nulls and
     * already visited objects are ignored.
     */
    public void push(IooObj o) {
        if(visited(o))
            return;
        if(o instanceof Source ||
                o instanceof Project ||
                o instanceof Experiment ||
                o instanceof Epoch ||
                o instanceof EpochGroup ||
                o instanceof Stimulus ||
                o instanceof Response ||
                o instanceof DerivedResponse ||
                o instanceof AnalysisRecord ||
                o instanceof ExternalDevice ||
                o instanceof Annotation) {
            toVisit.add(new Traversable((EntityBase)o, true));
        }
    }

    /**
     * Unlike the one-argument push, Annotation is not in this list, so annotations pushed this way
     * are dropped.
     */
    public void push(IooObj o, boolean followLinks) {
        if(visited(o))
            return;
        if(o instanceof Source ||
                o instanceof Project ||
                o instanceof Experiment ||
                o instanceof EpochGroup ||
                o instanceof Epoch ||
                o instanceof Stimulus ||
                o instanceof Response ||
                o instanceof DerivedResponse ||
                o instanceof AnalysisRecord ||
                o instanceof ExternalDevice) {
            toVisit.add(new Traversable((EntityBase)o, followLinks));
        }
    }

    public boolean visited(IooObj o) {
        // Null and non-EntityBase objects count as visited, so both push methods skip them.
        if(o == null || !(o instanceof EntityBase))
            return true;
        return visitedSet.contains(((EntityBase)o).getUuid());
    }

    private class Traversable implements Visitable {
        EntityBase object;
        boolean followAllLinks;

        Traversable(EntityBase e, boolean follow) {
            object = e;
            followAllLinks = follow;
        }

        @Override
        public void accept(SolvelorVisitor v) {
            object.accept(v, followAllLinks);
        }
    }
}
