/*
 * EpochGroup is a persistent object-database record that groups Epochs and forms a tree of groups.
 * A top-level group is stored in a shared container of its Experiment's database and linked to
 * that Experiment. A nested group is clustered with its parent group and linked only to it. Source
 * and Experiment lookups walk up the parent chain when the group has no direct link. Each public
 * accessor runs inside transactionWrapped and calls fetch() before reading persistent fields, and
 * every insert method refuses to run while the context is offline.
 */
package solvelor;

import com.dorvevik.db.app.ManyToOne;
import com.dorvevik.db.app.OneToMany;
import com.dorvevik.db.app.ToManyRelationship;
import com.dorvevik.db.app.ToOneRelationship;
import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.app.ooFDObj;
import com.dorvevik.db.app.ooObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

public class EpochGroup extends TimelineElement {

    /**
     * Private so that groups are created only through insertEpochGroup. The scope object decides
     * where the new record is clustered. The label goes through setLabel so that the change is
     * marked as modified.
     */
    private EpochGroup(User theOwner, ooObj scope, DateTime start, DateTime end, String label) {
        super(scope, theOwner, start, end);

        setLabel(label);
    }

    /**
     * Picks placement by the parent's type. An Experiment parent puts the group in the shared
     * EpochGroup container and forms the experiment link. An EpochGroup parent clusters the group
     * with that parent and forms only the parent link. A Source is linked only if it is non-null
     * and valid. Under a group parent, the Source is also linked only when its UUID differs from
     * the parent's, since an equal one is already inherited through getSource. Any other parent
     * type returns null.
     */
    protected static EpochGroup insertEpochGroup(final User theOwner,
                                                 final ooObj parent,
                                                 final Source src,
                                                 final String label,
                                                 final DateTime start,
                                                 final DateTime end) {
        EpochGroup g = null;
        if (parent instanceof Experiment) {
            g = new EpochGroup(theOwner, container(((Experiment)parent).getExperimentDB()), start, end, label);
            g.getExperimentRelationship().form(parent);
            if (src != null && src.isValid()) { g.getSourceRelationship().form(src);
            }
        } else if (parent instanceof EpochGroup) {
            g = new EpochGroup(theOwner, parent, start, end, label);
            g.getParentRelationship().form(parent);
            if (src != null && src.isValid() && !src.getUuid().equals(((EpochGroup)parent).getSource().getUuid())) {
                // Registers the parent's Experiment with the new Source's root before linking, so
                // the Source is tied to the experiment the nested group belongs to.
                src.getParentRoot().addExperiment(((EpochGroup)parent).getExperiment());
                g.getSourceRelationship().form(src);

            }
        }

        return g;
    }

    static private String EPOCH_GROUP_CONTAINER = "EpochGroupContainer";
    /**
     * Finds or creates the single named container in the given database, inside a transaction on
     * that database's session. Only the first call creates it; later calls just look it up by
     * name.
     */
    static ooContObj container(final ooDBObj db) {
        return transactionWrappedReturn(db.getSession(), new Callable<ooContObj>() {
            @Override
            public ooContObj call() throws Exception {
                if (!db.hasContainer(EPOCH_GROUP_CONTAINER)) db.addContainer(new ooContObj(), 0, EPOCH_GROUP_CONTAINER, 100, 50);
                return db.lookupContainer(EPOCH_GROUP_CONTAINER);
            }
        });
    }

    /**
     * The online check happens before any transaction is opened. The current authenticated user
     * becomes the owner, and this group is passed as parent, so the static method takes the
     * nested-group branch without a Source.
     */
    public EpochGroup insertEpochGroup(final String label, final DateTime start, final DateTime end) {
        if (!getContext().isOnline()) { throw new OfflineInsertException(); }
        return transactionWrapped(new Callable<EpochGroup>() {
            @Override
            public EpochGroup call() throws Exception {
                return EpochGroup.insertEpochGroup(getContext().currentAuthenticatedUser(), EpochGroup.this, null, label, start, end);
            }
        });
    }

    /**
     * Same as the label-only overload, but passes a Source that is linked only if it is valid and
     * differs from this group's own Source.
     */
    public EpochGroup insertEpochGroup(final Source src, final String label, final DateTime start, final DateTime end) {
        if (!getContext().isOnline()) { throw new OfflineInsertException(); }
        return transactionWrapped(new Callable<EpochGroup>() {
            @Override
            public EpochGroup call() throws Exception {
                return EpochGroup.insertEpochGroup(getContext().currentAuthenticatedUser(), EpochGroup.this, src, label, start, end);
            }
        });
    }

    /**
     * Passes a null end time, leaving the new group open-ended.
     */
    public EpochGroup insertEpochGroup(final String label, final DateTime start) {
        if (!getContext().isOnline()) { throw new OfflineInsertException(); }
        return transactionWrapped(new Callable<EpochGroup>() {
            @Override
            public EpochGroup call() throws Exception {
                return EpochGroup.insertEpochGroup(getContext().currentAuthenticatedUser(), EpochGroup.this, null, label, start, null);
            }
        });
    }

    /**
     * Combines a Source with an open-ended (null) end time.
     */
    public EpochGroup insertEpochGroup(final Source src, final String label, final DateTime start) {
        if (!getContext().isOnline()) { throw new OfflineInsertException(); }
        return transactionWrapped(new Callable<EpochGroup>() {
            @Override
            public EpochGroup call() throws Exception {
                return EpochGroup.insertEpochGroup(getContext().currentAuthenticatedUser(), EpochGroup.this, src, label, start, null);
            }
        });
    }

    /**
     * Each descriptor gives the field name, the target class and the inverse field on the target,
     * for example source pairs with Source.epochGroups. The to-many descriptors differ from the
     * to-one ones only in their boolean argument.
     */
    private static ManyToOne source_Relationship() { return new ManyToOne("source","solvelor.Source","epochGroups", (byte) 1, (byte) 2, false, false, (byte) 0); }
    private static OneToMany epochs_Relationship() { return new OneToMany("epochs","solvelor.Epoch","epochGroup", (byte) 1, (byte) 2, true, false, (byte) 0); }
    private static ManyToOne parent_Relationship() { return new ManyToOne("parent","solvelor.EpochGroup","children", (byte) 1, (byte) 2, false, false, (byte) 0); }
    private static ManyToOne experiment_Relationship() { return new ManyToOne("experiment","solvelor.Experiment","epochGroups", (byte) 1, (byte) 2, false, false, (byte) 0); }
    private static OneToMany children_Relationship() { return new OneToMany("children","solvelor.EpochGroup","parent", (byte) 1, (byte) 2, true, false, (byte) 0); }

    /**
     * Returns the directly linked Source, or else the parent's result, recursing upward. The
     * result is null only when no group in the chain has a Source.
     */
    public Source getSource() {
        return transactionWrapped(new Callable<Source>() {
            @Override
            public Source call() throws Exception {
                if (!getSourceRelationship().exists()) {
                    return getParent() == null ? null : getParent().getSource();
                } else {
                    return (Source) getSourceRelationship().get();
                }
            }
        });
    }

    /**
     * Compares against the effective Source, including one inherited from a parent. Setting a
     * Source equal to the inherited one therefore throws rather than forming a redundant link.
     */
    protected void setSource(final Source s) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                if (getSource().getUuid().equals(s.getUuid()) == false) {
                    getSourceRelationship().form(s);
                }
                else {
                    throw new SolvelorException("A Source already exists for this EpochGroup");
                }
            }
        });
    }

    /**
     * fetch() loads the persistent state so the relationship field is populated before it is
     * returned. The other relationship getters below follow the same rule.
     */
    protected ToOneRelationship getSourceRelationship() {
        fetch();
        return source;
    }

    private ToManyRelationship getEpochsRelationship() {
        fetch();
        return epochs;
    }

    private ToManyRelationship getChildrenRelationship() {
        fetch();
        return children;
    }

    private ToOneRelationship getParentRelationship() {
        fetch();
        return parent;
    }

    private ToOneRelationship getExperimentRelationship() {
        fetch();
        return experiment;
    }

    /**
     * Returns the parent EpochGroup if any
     *
     * @return the parent EpochGroup
     */
    public EpochGroup getParent() {
        return transactionWrapped(new Callable<EpochGroup>() {
            @Override
            public EpochGroup call() throws Exception {
                if (!getParentRelationship().exists()) {
                    return null;
                } else {
                    return (EpochGroup) getParentRelationship().get();
                }
            }
        });
    }

    /**
     * Return the label
     *
     * @return the EpochGroup label.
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

    /**
     * Set the EpochGroup label.
     *
     * @param value new label.
     */
    public void setLabel(final String value) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                // Flags the object as changed before writing the field, so the new label is stored
                // when the transaction ends.
                markModified();
                label = value;
            }
        });
    }

    /**
     * Get the experiment for this EpochGroup.
     *
     * @return experiment This EpochGroup belongs to.
     */
    public Experiment getExperiment() {
        return transactionWrapped(new Callable<Experiment>() {
            @Override
            public Experiment call() throws Exception {
                fetch();
                Experiment result = (Experiment) getExperimentRelationship().get();
                // Nested groups carry no experiment link of their own, so the lookup recurses to
                // the parent until a top-level group answers.
                if (result == null && getParent() != null) result = getParent().getExperiment();
                return result;
            }
        });
    }

    /**
     * Get the child EpochGroups for this EpochGroup.
     *
     * @return List of child EpochGroups.
     */
    public EpochGroup[] getChildren() {
        return getChildrenSet().toArray(new EpochGroup[0]);
    }

    protected Set<EpochGroup> getChildrenSet() {
        return transactionWrapped(new Callable<Set<EpochGroup>>() {
            @Override
            public Set<EpochGroup> call() throws Exception {
                // Returns a read-only view, so callers cannot alter the relationship-backed set.
                return Collections.unmodifiableSet(setFromToManyRelationship(getChildrenRelationship()));
            }
        });
    }

    protected Set<EpochGroup> getAllChildren() {
        return transactionWrapped(new Callable<Set<EpochGroup>>() {
            @Override
            public Set<EpochGroup> call() throws Exception {

                // Starts with the direct children and adds each child's full subtree by recursion.
                // The result holds every descendant but not this group.
                HashSet<EpochGroup> result = new HashSet<EpochGroup>(getChildrenSet());
                for (EpochGroup g : getChildrenSet()) {
                    result.addAll(g.getAllChildren());
                }
                return result;
            }
        });
    }

    protected Set<EpochGroup> getChildrenSet(final String label) {
        return transactionWrapped(new Callable<Set<EpochGroup>>() {
            @Override
            public Set<EpochGroup> call() throws Exception {
                HashSet<EpochGroup> result = new HashSet<EpochGroup>();
                for (EpochGroup child : getChildrenSet()) {
                    String childLabel = child.getLabel();
                    // Children with a null label never match, even when the requested label is
                    // null.
                    if (childLabel != null && childLabel.equals(label)) {
                        result.add(child);
                    }
                }
                return Collections.unmodifiableSet(result);
            }
        });
    }

    public EpochGroup[] getChildren(final String label) {
        return getChildrenSet(label).toArray(new EpochGroup[0]);
    }

    public Epoch insertEpoch(final DateTime start, final DateTime end, final String protocolID, final Map<String, Object> parameters) {
        if (!getContext().isOnline()) { throw new OfflineInsertException(); }
        return transactionWrapped(new Callable<Epoch>() { @Override
        public Epoch call() throws Exception { return Epoch.insertEpoch(getContext().currentAuthenticatedUser(), start, end, protocolID, EpochGroup.this, parameters);
        } });
    }

    /**
     * Each group gets its own database named by its UUID, created on first request. Responses go
     * into that database's default container.
     */
    ooContObj getResponseContainer() {
        ooFDObj fd = getContext().getFD();
        if (!fd.hasDB(getUuid())) {
            getContext().dbUtils().newDB(getUuid(),null);
        }
        return fd.lookupDB(getUuid()).getDefaultContainer();
    }


    public String toString() {
        return super.toString() + "Label: " + getLabel() + "\n";
    }

    public Epoch[] getEpochs() {
        ArrayList<Epoch> l = new ArrayList<Epoch>(getEpochSet());
        // Sorted by start time, so the array order is stable even though the backing set is
        // unordered.
        java.util.Collections.sort(l, startTimeComparator());
        return l.toArray(new Epoch[0]);
    }

    protected Set<Epoch> getEpochSet() {
        return transactionWrapped(new Callable<Set<Epoch>>() {
            @Override
            public Set<Epoch> call() throws Exception {
                // The cast is unchecked and relies on the epochs relationship holding only Epoch
                // objects.
                return (Set<Epoch>)(setFromToManyRelationship(getEpochsRelationship()));
            }
        });
    }

    @Override
    public ValidationResult validate() {
        return transactionWrapped(new Callable<ValidationResult>() {
            @Override
            public ValidationResult call() throws Exception {
                // Starts from the base-class result and adds entries here. A null or empty label
                // is reported under Label.
                ValidationResult m = EpochGroup.super.validate();
                if (getLabel() == null || getLabel().isEmpty())
                    m.put("Label", getLabel());

                // The empty branch means a valid parent is enough. When the parent is missing or
                // invalid, direct experiment and source links are both required; inherited ones do
                // not count here because the relationships themselves are checked.
                if (getParentRelationship().exists() && getParent().isValid());
                else {
                    if (!getExperimentRelationship().exists())
                        m.put("Experiment", null, "To be valid, EpochGroups must have either belong to a parent EpochGroup, or be associated with both an Experiment and a Source");
                    else if (!getExperiment().isValid())
                        m.put("Experiment", getExperiment(), true, "To be valid, EpochGroups must have either belong to a parent EpochGroup, or be associated with both an Experiment and a Source");

                    if (!getSourceRelationship().exists())
                        m.put("Source", null, "To be valid, EpochGroups must have either belong to a parent EpochGroup, or be associated with both an Experiment and a Source");
                    else if (!getSource().isValid())
                        m.put("Source", getSource(), true,  "To be valid, EpochGroups must have either belong to a parent EpochGroup, or be associated with both an Experiment and a Source");
                }

                return m;
            }
        });
    }


    //
    // --------- methods for handling an EpochGroup hierarchy -------
    //
    /**
     * Get the descendant EpochGroups that do not have children.
     *
     * @return List of child-less descendant EpochGroups.
     */
    public EpochGroup[] getChildlessDescendants() {
        // Leaves come from the whole subtree and are ordered by start time, like getEpochs.
        ArrayList<EpochGroup> l = new ArrayList<EpochGroup>(getLeafSet());
        java.util.Collections.sort(l, startTimeComparator());
        return l.toArray(new EpochGroup[0]);
    }

    /**
     * Only descendants are examined, so a group with no children yields an empty set rather than
     * itself. For example, if A has children B and C, and B has a child D, the result is C and D.
     */
    protected Set<EpochGroup> getLeafSet() {
        HashSet<EpochGroup> result = new HashSet<EpochGroup>();
        for (EpochGroup child : getAllChildren()) {
            if (!child.hasChildren()) {
                result.add(child);
            }
        }
        return result;
    }


    protected boolean hasChildren() {
        return transactionWrapped(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Tests for a first element instead of building the child set.
                return getChildrenRelationship().iterator().hasNext();
            }
        });
    }

    @Override
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {

        // After the base class has its turn, this pushes every epoch and child, then the parent,
        // the source and the experiment. The parent is null for top-level groups, and source and
        // experiment may be inherited values.
        super.accept(v, followAllLinks);

        for (Epoch e : getEpochs()) {
            v.push(e);
        }

        for (EpochGroup eg : getChildren()) {
            v.push(eg);
        }

        v.push(getParent());
        v.push(getSource());
        v.push(getExperiment());

    }

    @Override
    public String getSerializedLocation() {
        // Nested paths extend the parent's path. For example, a group labelled trial under a
        // parent at /exp/EpochGroup_a_u1 gives /exp/EpochGroup_a_u1/trial_<uuid>. Only top-level
        // groups get the EpochGroup_ prefix, after the experiment's path.
        if (getParent() != null) {
            return getParent().getSerializedLocation() + "/" + getLabel() + "_" + getUuid();
        }
        else {
            return getExperiment().getSerializedLocation() + "/EpochGroup_" + getLabel() + "_" + getUuid();
        }
    }

    public SerializedObject tohdf5() {
        // Adds the label to the object dataset and the Source, possibly inherited from a parent,
        // as an attribute on top of the base serialization.
        SerializedObject s = super.tohdf5();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("label", getLabel());
        s.addToObjectDataset(data);
        s.addAttribute(getSource(), "source");
        return s;
    }

    public int getEpochCount() {
        // Builds the full epoch set just to count it.
        return getEpochSet().size();
    }

    public Epoch[] getEpochsUnsorted() {
        // Skips the start-time sort that getEpochs performs.
        return getEpochSet().toArray(new Epoch[0]);
    }


    /**
     * These fields are filled by fetch() and should be read only through the getters that call it
     * first.
     */
    private ToOneRelationship source;
    private ToManyRelationship epochs;
    private String label;
    private ToOneRelationship parent;
    private ToOneRelationship experiment;
    private ToManyRelationship children;

}
