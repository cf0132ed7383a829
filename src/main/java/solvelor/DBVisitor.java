package solvelor;

import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.app.ooFDObj;
import com.dorvevik.db.app.ooObj;
import com.dorvevik.db.iapp.IooObj;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Collects the databases that must be replicated to work offline with a set of objects.
 * <p>
 * Starting from the pushed objects (usually the results of the synchronization queries) it
 * follows the links entities hand it in {@code accept} and records the database of every object
 * it reaches. {@link Response}s and {@link DerivedResponse}s (bulk numeric data, in per-EpochGroup
 * databases) are reached only when responses are included; {@link Resource}s, and the
 * {@code <database>-rsrc} resource database of every recorded database, only when resources are
 * included. The objects are visited when {@link #getResultSet()} is called, which must run inside
 * a transaction.
 */
class DBVisitor implements SolvelorVisitor {
	private final DataContext context;
	private final boolean includeResources;
	private final boolean includeResponses;

	private final HashSet<String> visitedSet = new HashSet<String>();
	private final ArrayList<Traversable> toVisit = new ArrayList<Traversable>();
	private final LinkedHashMap<String, ooDBObj> resultSet = new LinkedHashMap<String, ooDBObj>();

	/**
	 * @param ctx the context whose databases are collected
	 * @param includeResources whether resources and resource databases are included
	 * @param includeResponses whether responses are included
	 */
	DBVisitor(DataContext ctx, boolean includeResources, boolean includeResponses) {
		this.context = ctx;
		this.includeResources = includeResources;
		this.includeResponses = includeResponses;
	}

	public void visit(Visitable visitable) {
		Traversable traversable = (Traversable) visitable;
		if (traversable.object instanceof EntityBase) {
			EntityBase entity = (EntityBase) traversable.object;
			if (visited(entity))
				return;
			visitedSet.add(entity.getUuid());
			addDatabaseOf(entity);
			traversable.accept(this);
		} else {
			addDatabaseOf(traversable.object);
		}
	}

	/**
	 * Visits everything pushed so far.
	 * @return the databases of every object reached
	 */
	public HashSet<ooDBObj> getResultSet() {
		while (toVisit.size() != 0) {
			visit(toVisit.remove(0));
		}
		return new HashSet<ooDBObj>(resultSet.values());
	}

	/**
	 * Links are followed, except those of a {@link KeywordTag}: a tag links every entity it is
	 * applied to, which would reach unrelated data.
	 */
	public void push(IooObj o) {
		push(o, !(o instanceof KeywordTag));
	}

	public void push(IooObj o, boolean followLinks) {
		if (!(o instanceof ooObj))
			return;
		if (o instanceof ResponseDataBase && !includeResponses)
			return;
		if (o instanceof Resource && !includeResources)
			return;
		if (o instanceof EntityBase && visited(o))
			return;
		toVisit.add(new Traversable((ooObj) o, followLinks));
	}

	public boolean visited(IooObj o) {
		if (o == null)
			return true;
		if (!(o instanceof EntityBase))
			return false;
		return visitedSet.contains(((EntityBase) o).getUuid());
	}

	private void addDatabaseOf(ooObj o) {
		ooDBObj db = o.getContainer().getDB();
		addDatabase(db);

		if (includeResources) {
			String resourceDBName = db.getName() + "-rsrc";
			ooFDObj fd = context.getFD();
			if (fd.hasDB(resourceDBName)) {
				addDatabase(fd.lookupDB(resourceDBName));
			}
		}
	}

	private void addDatabase(ooDBObj db) {
		if (!resultSet.containsKey(db.getName())) {
			resultSet.put(db.getName(), db);
		}
	}

	private class Traversable implements Visitable {
		ooObj object;
		boolean followAllLinks;

		Traversable(ooObj o, boolean follow) {
			object = o;
			followAllLinks = follow;
		}

		@Override
		public void accept(SolvelorVisitor v) {
			if (object instanceof EntityBase) {
				((EntityBase) object).accept(v, followAllLinks);
			}
		}
	}
}
