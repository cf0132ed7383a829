/*
 * Models a persistent source record that forms a tree through a parent/children relationship and
 * also links to experiments and epoch groups. New records come only from the static insertSource
 * factories, which expect an open transaction. The public accessors run their work through
 * transactionWrapped. Downward queries start from getChildrenSet and collect descendants, leaves,
 * experiments or epoch groups. Upward queries follow getParent to find the root and to build the
 * serialized path. Label lookups are sent as predicate strings whose literals are quoted and
 * escaped by predicateLiteral.
 */
package solvelor;

import com.dorvevik.db.app.ManyToMany;
import com.dorvevik.db.app.ManyToOne;
import com.dorvevik.db.app.OneToMany;
import com.dorvevik.db.app.ToManyRelationship;
import com.dorvevik.db.app.ToOneRelationship;
import com.dorvevik.db.app.ooObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 An solvelor.Source is a organizational entity that is associated with one or more {@link solvelor.Experiment solvelor.Experiments}
 and can represent a sample source, organism source, model organism source, colony or lineage, etc.
 Source can be connected in a hierarchical parent-child relationship as well as associated with a number
 of solvelor.Experiments.  Source's form a roots for a set of descendant Source.s

 Sources are normally created by establishing an Experiment within the {@link solvelor.Project Project},
 however one can reference sources to represent reagents, chemicals, biological materials, etc
 as outputs of an solvelor.Experiment. One can also simply organize sources *a priori* to conducting experiments
 via {@link Source#insertSource Source.insertSource} referencing top-level Source (within
 the SourcesContainer) or via
 {@link Source#insertSource Source.insertSource} to a known parent Source.  We expect that
 most uses of Source will fall into the former use-case (created via a call to
 {@link Project#insertExperiment Project.insertExperiment} and
 {@link Experiment#addSource Experiment.addSource}).

 @see EpochGroup
 @see Experiment
 */
public class Source extends AnnotatableEntityBase implements Comparable<Source>{
	/**
	 * Persistent relationship fields, read in this class only through private getters that call
	 * fetch() first, so the object's state is loaded before a relationship is used.
	 */
	protected ToManyRelationship experiments;
	protected ToOneRelationship parent;
	protected ToManyRelationship children;
    protected ToManyRelationship epochGroups;

	/**
	 * Persistent label; setLabel calls markModified before assigning it so the change is recorded
	 * on the object.
	 */
	private String  label;

    /**
     * Private, so every Source is made by one of the insertSource factories, each of which sets
     * the label and at most one initial link.
     */
    private Source(ooObj scope, User owner) {
        super(scope,owner);
    }

    /*package */

    static /* Only call within transaction scope */
    Source insertSource(ooObj scope, User owner, String label) {
        // Creates a Source with no parent and no experiment; the scope argument decides where the
        // record is stored.
        Source s = new Source(scope, owner);
        s.setLabel(label);
        return s;
    }

    static /* Only call within transaction scope */
    Source insertSource(ooObj scope, User owner, Experiment experiment, String label) {
        Source s = new Source(scope, owner);
        // Adds the experiment through the experiments relationship, whose declared inverse on
        // Experiment is sources.
        s.getExperimentsRelationship().add(experiment);
		s.setLabel(label);
        return s;
    }

    /*package*/
    /**
     * Create a new Source record as a child of {@code parent}.
     * <p/>
     * {@code label} is required.
     *
     * @param label An identifier for the new Source. cannot be null.
     * @return The child Source record added
     */
    static /* Only call within transaction scope */
    Source insertSource(ooObj scope, User owner, Source parent, String label) {
        Source s = new Source(scope, owner);
        // Because the parent relationship's declared inverse is children, forming it here makes
        // the new record appear in the parent's getChildren().
        s.getParentRelationship().form(parent);
        s.setLabel(label);
        return s;
    }

    /**
     * Relationship descriptors pair each field with its inverse on the other class: parent with
     * children, epochGroups with EpochGroup.source, experiments with Experiment.sources.
     */
    private static ManyToOne parent_Relationship() {
        return new ManyToOne("parent", "solvelor.Source", "children", (byte) 1,
                (byte) 2, false, false, (byte) 0);
    }

    private static OneToMany children_Relationship() {
        return new OneToMany("children", "solvelor.Source", "parent", (byte) 1,
                (byte) 2, true, false, (byte) 0);
    }

    private static OneToMany epochGroups_Relationship() {
        return new OneToMany("epochGroups", "solvelor.EpochGroup", "source", (byte) 1,
                (byte) 2, true, false, (byte) 0);
    }

    private static ManyToMany experiments_Relationship() {
        return new ManyToMany("experiments", "solvelor.Experiment", "sources", (byte) 1,
                (byte) 2, false, false, (byte) 0);
    }

	private ToOneRelationship getParentRelationship()
	{
		fetch();
		return parent;
	}

	/**
	 * Orders by label, with a null label treated as the text "null"; e.g. labels null and "mouse"
	 * compare as "null" against "mouse", so the null-labelled Source sorts after it.
	 */
	@Override
	public int compareTo(Source otherSource){
        String thisLabel=this.getLabel();
        String otherLabel=otherSource.getLabel();
        thisLabel = thisLabel == null ? "null" : thisLabel;
        otherLabel = otherLabel == null ? "null" : otherLabel;

        return thisLabel.compareTo(otherLabel);
    }

    /**
     * Collects every descendant by recursion: the direct children plus each child's own
     * getAllChildren. The HashSet drops repeats, and a leaf returns an empty set, which ends the
     * recursion.
     */
    protected Set<Source> getAllChildren() {

        return transactionWrapped(new Callable<Set<Source>>() {
            @Override
            public Set<Source> call() throws Exception {
                HashSet<Source> result = new HashSet<Source>(getChildrenSet());

                for(Source s : getChildrenSet())
                    result.addAll(s.getAllChildren());

                return result;
            }
        });
    }

    /**
     * Get all of the ultimate descendants of this Source.
     *
     * If this Source has no children, then this call will return an
     * empty array.
     *
     * @return An array of descendant Source
     */
    public Source[] getChildlessDescendants() {
        return getLeafSet().toArray(new Source[0]);
    }

    /**
     * Keeps only those descendants whose hasChildren is false; this Source itself is never
     * included, so a Source without children yields an empty set.
     */
    protected Set<Source> getLeafSet() {
        HashSet<Source> result = new HashSet<Source>();
        for(Source child : getAllChildren())
            if(!child.hasChildren())
                result.add(child);
        return result;
    }

	protected boolean hasChildren() {
        return transactionWrapped(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Only tests whether the relationship iterator has a first element, so no child
                // set is built.
                return getChildrenRelationship().iterator().hasNext();
            }
        });
	}

	public void addExperiment(final Experiment e)
	{
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                // A null or invalid experiment is ignored without error, and the contains check
                // keeps the same experiment from being linked twice.
                if(e==null || !e.isValid()) return;
                if (!getExperimentsRelationship().contains(e)) getExperimentsRelationship().add(e);
            }
        });
	}

	/**
	 * Return all direct child Sources.
	 * @return an Source[]
	 */
	public Source[] getChildren() {
        return getChildrenSet().toArray(new Source[0]);
	}

    protected Set<Source> getChildrenSet() {
        return transactionWrapped(new Callable<Set<Source>>() {
            @Override
            public Set<Source> call() throws Exception {
                // The unmodifiable wrapper makes the returned set read-only for callers;
                // getChildren copies it into an array.
                return Collections.unmodifiableSet(setFromToManyRelationship(getChildrenRelationship()));
            }
        });
    }

	/**
	 * Return those direct child Source which match {@code label}.
	 * @param label Label to be matched
	 * @return An Source[]
	 */
	public Source[] getChildren(final String label) {
        return getChildrenSet(label).toArray(new Source[0]);
    }

    protected Set<Source> getChildrenSet(final String label) {
        return transactionWrapped(new Callable<Set<Source>>() {
            @Override
            public Set<Source> call() throws Exception {
                // Filters children inside the query with a label equality predicate;
                // predicateLiteral keeps a quote in the label inside the literal.
                return Collections.unmodifiableSet(setFromToManyRelationship(getChildrenRelationship(), "label == " + predicateLiteral(label)));
            }
        });
    }

    /**
     * @return All EpochGroups that have this object as a source
     */
    public EpochGroup[] getEpochGroups(){
        return getEpochGroupList().toArray(new EpochGroup[0]);
    }

    protected List<EpochGroup> getEpochGroupList() {

        return transactionWrapped(new Callable<List<EpochGroup>>() {
            @Override
            public List<EpochGroup> call() throws Exception {
                // Copied into a list so it can be sorted by TimelineElement.startTimeComparator;
                // callers get a read-only list in start-time order.
                List<EpochGroup> result = new ArrayList<EpochGroup>(setFromToManyRelationship(getEpochGroupsRelationship()));
                Collections.sort(result,TimelineElement.startTimeComparator());
                return Collections.unmodifiableList(result);
            }
        });
    }

    /**
     * Find those EpochGroups with this Source as a source group that have the given label
     *
     * @param label An EpochGroup label
     * @return All EpochGroups with the given label that have this object as a source
     */
    public EpochGroup[] getEpochGroups(final String label){
        return getEpochGroupList(label).toArray(new EpochGroup[0]);
    }

    protected List<EpochGroup> getEpochGroupList(final String label) {

        return transactionWrapped(new Callable<List<EpochGroup>>() {
            @Override
            public List<EpochGroup> call() throws Exception {
                // Same start-time ordering as getEpochGroupList, but only epoch groups whose label
                // equals the given value are fetched.
                List<EpochGroup> result = new ArrayList<EpochGroup>(setFromToManyRelationship(getEpochGroupsRelationship(), "label == " + predicateLiteral(label)));
                Collections.sort(result,TimelineElement.startTimeComparator());
                return Collections.unmodifiableList(result);
            }
        });
    }

	private ToManyRelationship getChildrenRelationship()
	{
		fetch();
		return children;
	}

    /**
     * Wraps the value in single quotes, escaping backslashes first and single quotes second, so
     * the quote escapes are not doubled; e.g. a'b becomes 'a\'b'. String.valueOf turns null into
     * the text null.
     */
    private static String predicateLiteral(String value) {
        String text = String.valueOf(value);
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private ToManyRelationship getEpochGroupsRelationship() {
        fetch();
        return epochGroups;
    }

	private ToManyRelationship getExperimentsRelationship() {
		fetch();
		return experiments;
	}

	/***
	 *  An identifier for the Source. Must be unique within sibling interogen records
	 *  (child Sources of the same parent Source).
	 *  <p/>
	 *
	 * @return The Source's short label
	 */
	public String getLabel() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return label;
            }
        });
	}

    public void setLabel(final String value) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                // markModified comes before the write so the new label is saved with the object.
                markModified();
                Source.this.label=value;
            }
        });
    }

	/**
	 * Reference to the parent source
	 *
	 * @return Source.
	 **/
	 public Source getParent() {
         return transactionWrapped(new Callable<Source>() {
             @Override
             public Source call() throws Exception {
                 // Returns null for a root Source instead of reading an empty relationship.
                 if(!getParentRelationship().exists()) return null;
                 return (Source) getParentRelationship().get();
             }
         });
	}

	/**
	 * @return An array containing the Experiments with which the Source is involved.
	 */
	public Experiment[] getExperiments() {
		return getExperimentList().toArray(new Experiment[0]);
	}

    protected List<Experiment> getExperimentList() {

        return transactionWrapped(new Callable<List<Experiment>>() {
            @Override
            public List<Experiment> call() throws Exception {
                // When no experiment is linked directly, falls back to the experiments of this
                // Source's epoch groups; e.g. two epoch groups in the same experiment yield one
                // entry, because the set drops the repeat.
                Set<Experiment> s = setFromToManyRelationship(getExperimentsRelationship());
                if(s.isEmpty()) {
                    s=new HashSet<Experiment>();
                    for (EpochGroup eg : getEpochGroupList()) {
                        s.add(eg.getExperiment());
                    }
                }
                List<Experiment> result = new ArrayList<Experiment>(s);
                Collections.sort(result,TimelineElement.startTimeComparator());
                return Collections.unmodifiableList(result);
            }
        });
    }

    /**
	 * @return All Experiments of which any member of this Source's genealogy is a source
	 */
    public Experiment[] getAllExperiments() {
        return getAllExperimentSet().toArray(new Experiment[0]);
    }

    protected Set<Experiment> getAllExperimentSet(){

        return transactionWrapped(new Callable<Set<Experiment>>() {
            @Override
            public Set<Experiment> call() throws Exception {

                // Starts from this Source's own experiments, then visits descendants
                // first-in-first-out, queueing each child's children and adding that child's
                // experiments.
                Set<Experiment> result = new HashSet<Experiment>(getExperimentList());

                ArrayList<Source> childrenQueue = new ArrayList<Source>(getChildrenSet());

                while(!childrenQueue.isEmpty()) {

                    Source child = childrenQueue.remove(0);
                    // An invalid child is skipped and its children are never queued, so that
                    // branch is not searched further.
                    if (!child.isValid()) continue;
                    childrenQueue.addAll(child.getChildrenSet());
                    result.addAll(child.getExperimentList());
                }

                return Collections.unmodifiableSet(result);
            }
        });
    }

	/**
	 Create a Source record as the child of *this* source.

	 @param label A project unique string.
	 @return The newly inserted Source
	 @see #getLabel
	 */
	public Source insertSource(final String label) {
        // The online check runs before any transaction, so an offline context fails with
        // OfflineInsertException without touching the database.
        if (!DataContext.currentContext().isOnline()) throw new OfflineInsertException();

        return transactionWrapped(new Callable<Source>() {
            @Override
            public Source call() throws Exception {
                DataContext c = DataContext.getContextForSession(Source.super.getSession());
                // The child is stored in the sources container of the context for this object's
                // session, owned by the currently authenticated user, with this Source as parent.
                return Source.insertSource(c.dbUtils().getSourcesContainer(), getContext().currentAuthenticatedUser(),Source.this, label);
            }
        });
	}

    /**
     * Returns the set of any EpochGroups associated with this Source or
     * *any of its descendants*.
     *
     * @return All EpochGroups related to this source
     */
    public EpochGroup[] getAllEpochGroups() {
        return getAllEpochGroupSet().toArray(new EpochGroup[0]);
    }

    protected Set<EpochGroup> getAllEpochGroupSet() {

        return transactionWrapped(new Callable<Set<EpochGroup>>() {
            @Override
            public Set<EpochGroup> call() throws Exception {
                // Seeds the result with this Source's inclusive epoch groups, then visits every
                // descendant first-in-first-out and adds theirs; unlike getAllExperimentSet,
                // invalid children are not skipped here.
                Set<EpochGroup> result = new HashSet<EpochGroup>(getEpochGroupsInclusiveSet());

                LinkedList<Source> children = new LinkedList<Source>(getChildrenSet());

                while (!children.isEmpty()) {
                    Source child = children.removeFirst();
                    result.addAll(child.getEpochGroupsInclusiveSet());
                    children.addAll(child.getChildrenSet());
                }
                return Collections.unmodifiableSet(result);
            }
        });
    }

    @Override
    public ValidationResult validate() {

        return transactionWrapped(new Callable<ValidationResult>() {
            @Override
            public ValidationResult call() throws Exception {

                ValidationResult m = Source.super.validate();
                // A null or empty label is recorded under the key Label, on top of whatever the
                // base class validation reported.
                if (getLabel() == null || getLabel().isEmpty()) {
                    m.put("Label", getLabel());
                }
                return m;
            }
        });
    }

	@Override
	public String toString() {
		String s = super.toString();
        // The label line is appended only when a label is set.
        if (getLabel() != null)
            s += "Source: " + getLabel() + "\n";
		return s;
	}

	/** @return The uppermost parent of this Source */
	public Source getParentRoot() {
		// Climbs parent links recursively until it reaches a Source without a parent; a root
		// returns itself.
		if (getParent() == null) {
			return this;
		}
		return getParent().getParentRoot();
	}

    @Override
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {
        super.accept(v,followAllLinks);
        // Children, experiments and epoch groups are pushed only when all links are followed. The
        // parent is always pushed, and for a root that value is null.
        if(followAllLinks) {
            for (Source s : getChildren()) v.push(s);
            for (Experiment e : getExperiments()) v.push(e);
            for (EpochGroup eg : getEpochGroups()) v.push(eg);
        }
        v.push(getParent());
    }

    @Override
    public String getSerializedLocation() {
        // Builds the path from the root down: e.g. root A with uuid u1 gives /Source_A_u1, and its
        // child B with uuid u2 gives /Source_A_u1/B_u2. Only the root segment carries the Source_
        // prefix.
        if(getParent() != null) {
            return getParent().getSerializedLocation() + "/" + this.getLabel() + "_" + getUuid();
        } else {
            return "/Source_" + this.getLabel() + "_" + getUuid();
        }
    }

    @Override
    public SerializedObject tohdf5() {
        // Adds the label to the object dataset and adds the experiments, which may come from the
        // epoch-group fallback, as the experiments attribute.
        SerializedObject s = super.tohdf5();
        Map sourceData = new HashMap();
        sourceData.put("label", getLabel());
        s.addToObjectDataset(sourceData);
        s.addAttribute(getExperiments(), "experiments");
        return s;
    }

    /**
     * Returns each direct epoch group plus those of its descendant groups whose source has the
     * same UUID as this Source. Descendant groups tied to another Source are left out, and
     * matching is by UUID rather than object identity.
     */
    protected Set<EpochGroup> getEpochGroupsInclusiveSet() {
        Set<EpochGroup> result = new HashSet<EpochGroup>();
        for (EpochGroup eg : getEpochGroupList()) {
            result.add(eg);
            Set<EpochGroup> children = eg.getAllChildren();
            for (EpochGroup child : children) {
                if (child.getSource().getUuid().equals(this.getUuid())) {
                    result.add(child);
                }
            }
        }

        return result;
    }

    /**
     * Delete this source.
     *
     * The Source must be deleted within a write transaction.
     * This object will be invalidated.
     */
    @Override
    public void delete() {

        // Deletion is refused with SolvelorException while any epoch group or experiment is still
        // linked; only otherwise does deleteObject run.
        if (!getEpochGroupList().isEmpty() || !getExperimentList().isEmpty()) {
            throw new SolvelorException("Source has EpochGroup and/or Experiment relationships");
        }
        deleteObject();
    }
}
