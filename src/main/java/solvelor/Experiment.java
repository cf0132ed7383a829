/*
 * Persistent experiment record that links projects, sources, external devices and epoch groups
 * through to-many relationships. insertExperiment gives each experiment its own database, named by
 * its UUID, and stores it in an "experiment" container there. getExperimentDB finds that database
 * again; devices and per-protocol epoch containers are placed in it. Every public accessor runs
 * inside transactionWrapped and reads relationship fields only through the private
 * get...Relationship helpers, which call fetch() first. Inserts of sources and devices check that
 * the context is online before any transaction starts.
 */
package solvelor;

import com.dorvevik.db.app.Iterator;
import com.dorvevik.db.app.ManyToMany;
import com.dorvevik.db.app.OneToMany;
import com.dorvevik.db.app.ToManyRelationship;
import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.app.ooObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

public class Experiment extends PurposeAndNotesEntity {

    /**
     * Name of the container, inside each experiment's own database, that holds the experiment
     * object itself.
     */
    public static final String EXPERIMENT_CONTAINER = "experiment";

    // Relationships
    protected ToManyRelationship projects;
    /**
     * Each relationship field is paired with the static ..._Relationship method of the same name,
     * which gives the field name, target class and inverse field. Read these fields only through
     * the getters below, which call fetch() first.
     */
    protected ToManyRelationship sources;
    protected ToManyRelationship externalDevices;
    protected ToManyRelationship epochGroups;

    // Attributes
    private boolean curated;

    protected Experiment(ooObj scope, User theOwner, String purpose,
                         DateTime start, DateTime end) {
        super(scope, theOwner, purpose, start, end);
    }

    /**
     * Moves the new object out of scope into its own database, created under the experiment's
     * UUID, so getExperimentDB can find it again by that UUID. A null project is allowed and
     * leaves the projects relationship empty. The includes check keeps the same project from being
     * added twice.
     */
    protected static Experiment insertExperiment(ooObj scope, User theOwner, Project p,
                                                 String purpose, DateTime start, DateTime end) {
        Experiment result = new Experiment(scope, theOwner, purpose, start, end);
        ooDBObj expDB = result.getContext().dbUtils().newDB(result.getUuid(), null);
        result.move(container(expDB));
        if (p != null && !result.getProjectsRelationship().includes(p)) {
            result.getProjectsRelationship().add(p);
        }

        return result;
    }

    /**
     * Get-or-create: the container is added only when absent and is then always looked up by name,
     * so repeated calls return the same container. The work runs in a transaction on the
     * database's own session.
     */
    protected static ooContObj container(final ooDBObj db)
    {
        return transactionWrappedReturn(db.getSession(), new Callable<ooContObj>()
        {

            public ooContObj call() throws Exception
            {
                if (!db.hasContainer(Experiment.EXPERIMENT_CONTAINER))
                    db.addContainer(new ooContObj(), 0, Experiment.EXPERIMENT_CONTAINER, 100, 50);
                return db.lookupContainer(Experiment.EXPERIMENT_CONTAINER);

            }
        });
    }

    /**
     * Links to Project's "experiments" field, so adding a project here is also visible from the
     * project's side.
     */
    private static ManyToMany projects_Relationship()
    {
        return new ManyToMany("projects", "solvelor.Project", "experiments",
                (byte) 1, (byte) 2,
                false, false, (byte) 0);
    }

    private static ManyToMany sources_Relationship()
    {
        return new ManyToMany("sources", "solvelor.Source", "experiments",
                (byte) 1, (byte) 2,
                false, false, (byte) 0);
    }

    /**
     * Inverse of ExternalDevice.experiment; forming that to-one link on a device makes the device
     * appear in this experiment's set.
     */
    private static OneToMany externalDevices_Relationship()
    {
        return new OneToMany("externalDevices", "solvelor.ExternalDevice", "experiment",
                (byte) 1, (byte) 2,
                true, false, (byte) 0);
    }

    private static OneToMany epochGroups_Relationship()
    {
        return new OneToMany("epochGroups", "solvelor.EpochGroup", "experiment",
                (byte) 1, (byte) 2,
                true, false, (byte) 0);
    }

    /**
     * fetch() loads the persistent state before the field is returned; the four getters below
     * follow the same pattern.
     */
    private ToManyRelationship getProjectsRelationship() {
        fetch();
        return projects;
    }

    private ToManyRelationship getSourcesRelationship() {
        fetch();
        return sources;
    }

    private ToManyRelationship getExternalDevicesRelationship() {
        fetch();
        return externalDevices;
    }

    private ToManyRelationship getEpochGroupsRelationship() {
        fetch();
        return epochGroups;
    }

    public ExternalDevice[] getExternalDevices() {
        return ExternalDevice.setToArray(getExternalDeviceSet());
    }

    @SuppressWarnings("unchecked")
    protected Set<ExternalDevice> getExternalDeviceSet() {
        return this.transactionWrapped(new Callable<Set<ExternalDevice>>() {
            public Set<ExternalDevice> call() throws Exception {
                if(!getExternalDevicesRelationship().exists())
                    return null;
                return (Set<ExternalDevice>) setFromToManyRelationship(getExternalDevicesRelationship());
            }
        });
    }

    /**
     * Throws SolvelorException for a null or invalid project. Adding a project that is already
     * linked does nothing.
     */
    public void addProject(final Project p) {
        this.transactionWrapped(new Runnable() {
            public void run() {
                if (p != null && p.isValid()) {
                    if (!getProjectsRelationship().includes(p)) {
                        getProjectsRelationship().add(p);
                    }
                } else {
                    throw new SolvelorException("Project is not valid");
                }
            }
        });

    }

    public void addSource(final Source s) {
        this.transactionWrapped(new Runnable() {
            public void run() {
                if (s != null && s.isValid()) {
                    if (!getSourcesRelationship().includes(s)) {
                        getSourcesRelationship().add(s);
                    }
                } else {
                    throw new SolvelorException("Source is not valid");
                }
            }
        });
    }

    public Source[] getSources() {
        return getSourceSet().toArray(new Source[0]);
    }

    /**
     * The returned set is unmodifiable, so callers cannot change the relationship through it.
     */
    protected Set<Source> getSourceSet() {
        return this.transactionWrapped(new Callable<Set<Source>>() {
            public Set<Source> call() throws Exception {
                return Collections.unmodifiableSet(setFromToManyRelationship(getSourcesRelationship()));
            }
        });
    }

    public Source[] getSources(final String label) {
        return getSourceSet(label).toArray(new Source[0]);
    }

    /**
     * Matches labels with sameText, so a null label selects exactly the sources whose label is
     * null.
     */
    protected Set<Source> getSourceSet(final String label) {
        return this.transactionWrapped(new Callable<Set<Source>>() {
            public Set<Source> call() throws Exception {
                java.util.Iterator<EntityBase> itr = getSourcesRelationship().iterator();
                Set<Source> s = new HashSet<Source>();

                while (itr.hasNext()) {
                    Source next = (Source) itr.next();
                    if (sameText(next.getLabel(), label))
                        s.add(next);
                }

                return Collections.unmodifiableSet(s);
            }
        });
    }

    synchronized public boolean isCurated() {
        return this.transactionWrapped(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                fetch();
                return curated;
            }
        });
    }

    /**
     * Differs from setCuratedWithoutAuthentication only in calling markModified() rather than
     * markModified(false).
     */
    public void setCurated(final boolean value) {
        this.transactionWrapped(new Runnable() {
            public void run() {
                markModified();
                curated = value;
            }
        });
    }

    protected void setCuratedWithoutAuthentication(final boolean value) {
        this.transactionWrapped(new Runnable() {
            public void run() {
                markModified(false);
                curated = value;
            }
        });
    }

    /**
     * The online check runs before any transaction is opened. The new source goes into the shared
     * sources container, owned by the current authenticated user.
     */
    public Source insertSource(final String label) {
        if(!getContext().isOnline())
            throw new OfflineInsertException();

        return transactionWrapped(new Callable<Source>() {
            public Source call() throws Exception {
                return Source.insertSource(getContext().dbUtils().getSourcesContainer(),
                        getContext().currentAuthenticatedUser(),
                        Experiment.this, label);
            }
        });
    }

    public EpochGroup insertEpochGroup(final Source source, final String label,
                                       final DateTime start) {
        return insertEpochGroup(source, label, start, null);
    }

    /**
     * Calls addExperiment on the root of the source's tree in the same transaction that inserts
     * the group, so both steps belong to one unit of work.
     */
    public EpochGroup insertEpochGroup(final Source source, final String label,
                                       final DateTime start, final DateTime end) {

        return this.transactionWrapped(new Callable<EpochGroup>() {
            public EpochGroup call() throws Exception {
                source.getParentRoot().addExperiment(Experiment.this);
                return EpochGroup.insertEpochGroup(getContext().currentAuthenticatedUser(),
                        Experiment.this, source, label, start, end);
            }
        });
    }

    public Project[] getProjects() {
        return getProjectSet().toArray(new Project[0]);
    }

    @SuppressWarnings("unchecked")
    protected Set<Project> getProjectSet() {
        // Unlike getSourceSet, this returns a new mutable HashSet built from a snapshot of the
        // relationship.
        return transactionWrapped(new Callable<Set<Project>>() {
            public Set<Project> call() throws Exception {
                Set<Project> result = new HashSet<Project>();
                for (Object p : getProjectsRelationship().toArray()) {
                    result.add((Project) p);
                }
                return result;
            }
        });
    }

    /**
     * Get-or-create. The lookup and the insert run in separate transactions; insertExternalDevice
     * repeats the check and throws if a matching device appeared in between.
     */
    public ExternalDevice externalDevice(String devName, String devManufacturer){
        ExternalDevice result = getExternalDevice(devName, devManufacturer);

        if(result == null)
            result = insertExternalDevice(devName, devManufacturer);
        
        return result;
    }
    
    public ExternalDevice insertExternalDevice(final String devName, final String devManufacturer) {

        if(!DataContext.currentContext().isOnline())
            throw new OfflineInsertException();
        
        return transactionWrapped(new Callable<ExternalDevice>() {
            public ExternalDevice call() throws Exception {
                // Uniqueness is by the (name, manufacturer) pair, matched as in
                // findExternalDevice.
                if (findExternalDevice(devName, devManufacturer) != null) {
                    throw new SolvelorException("External device " + devName + "(" + devManufacturer + ") already exists.");
                } else {
                    return ExternalDevice.insertExternalDevice(getContext().currentAuthenticatedUser(),
                            Experiment.this, devName, devManufacturer);
                }
            }
        });
    }

    public ExternalDevice getExternalDevice(final String devName, final String devManufacturer){
        return transactionWrapped(new Callable<ExternalDevice>() {
            public ExternalDevice call() throws Exception {
                return findExternalDevice(devName, devManufacturer);
            }
        });
    }

    /**
     * Must run inside a transaction; both callers wrap it. It returns the first device whose name
     * and manufacturer both match under sameText. For example, a stored ("Amp", null) matches a
     * query for ("Amp", null) but not ("Amp", "").
     */
    private ExternalDevice findExternalDevice(String devName, String devManufacturer) {
        java.util.Iterator<EntityBase> itr = getExternalDevicesRelationship().iterator();
        while (itr.hasNext()) {
            ExternalDevice d = (ExternalDevice) itr.next();
            if (sameText(d.getName(), devName) && sameText(d.getManufacturer(), devManufacturer))
                return d;
        }
        return null;
    }

    /**
     * Treats two nulls as equal and a null as different from any string, so a null label or name
     * can be searched for.
     */
    private static boolean sameText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
    
    ooContObj epochContainerForProtocolID(final String protocolID) {
        return epochContainerForProtocolID(protocolID, true);
    }

    /**
     * One container per protocol ID, kept in the same database as this experiment's container. The
     * container is created on first use, unless {@code create} is false (then null is returned),
     * and looked up on every later call.
     */
    protected ooContObj epochContainerForProtocolID(final String protocolID, final boolean create) {
        return transactionWrapped(new Callable<ooContObj>() {
            public ooContObj call() throws Exception {
                ooContObj result = null;
                ooDBObj experimentDB = getContainer().getDB();

                if (!experimentDB.hasContainer(protocolID)) {
                    if (!create) return null;
                    result = new ooContObj();
                    experimentDB.addContainer(result, 0, protocolID, 0, 0);
                } else {
                    result = experimentDB.lookupContainer(protocolID);
                }

                return result;
            }
        });
    }

    /**
     * Sorted by start time with TimelineElement.startTimeComparator; the underlying set has no
     * defined order.
     */
    public EpochGroup[] getEpochGroups() {
        ArrayList<EpochGroup> l = new ArrayList<EpochGroup>(getEpochGroupSet());
        Collections.sort(l, TimelineElement.startTimeComparator());
        return l.toArray(new EpochGroup[0]);
    }

    @SuppressWarnings("unchecked")
    protected Set<EpochGroup> getEpochGroupSet() {
        return transactionWrapped(new Callable<Set<EpochGroup>>() {
            public Set<EpochGroup> call() throws Exception {
                return (Set<EpochGroup>) setFromToManyRelationship(getEpochGroupsRelationship());
            }
        });
    }

    /**
     * Flattens the tree: each top-level group plus all of its children from getAllChildren. The
     * HashSet drops any group reached twice.
     */
    protected Set<EpochGroup> getAllEpochGroups() {
        HashSet<EpochGroup> result = new HashSet<EpochGroup>();
        for(EpochGroup g : getEpochGroupSet()){
            result.add(g);
            result.addAll(g.getAllChildren());
        }

        return result;
    }

    public EpochGroup[] getEpochGroups(final String label) {
        ArrayList<EpochGroup> l = new ArrayList<EpochGroup>(getEpochGroupSet(label));
        Collections.sort(l, TimelineElement.startTimeComparator());
        return l.toArray(new EpochGroup[0]);
    }

    /**
     * Returns a mutable set and matches labels with equals, so a group is included only when its
     * label equals the given one exactly.
     */
    protected Set<EpochGroup> getEpochGroupSet(final String label) {
        return transactionWrapped(new Callable<Set<EpochGroup>>() {
            public Set<EpochGroup> call() throws Exception {
                java.util.Iterator<EntityBase> itr = getEpochGroupsRelationship().iterator();
                Set<EpochGroup> s = new HashSet<EpochGroup>();

                while (itr.hasNext()) {
                    EpochGroup next = (EpochGroup) itr.next();
                    if (next.getLabel().equals(label))
                        s.add(next);
                }

                return s;
            }
        });
    }
    
    public java.util.Iterator<Epoch> getEpochs(){
        return this.getEpochIterable().iterator();
    }

    /**
     * Each iterator() call takes a fresh snapshot of getAllEpochGroups and of each group's epoch
     * set at that moment. Later additions are not seen by an iterator that already exists.
     */
    public Iterable<Epoch> getEpochIterable(){
        return new Iterable<Epoch>(){
            public java.util.Iterator<Epoch> iterator() {
                // Chains the epoch iterators of all epoch groups, including nested ones
                class ExperimentEpochIterator implements java.util.Iterator<Epoch>{
                    List<java.util.Iterator> iterators = null;
                    java.util.Iterator<java.util.Iterator> listIterator = null;
                    java.util.Iterator<Epoch> currentIterator = null;

                    @SuppressWarnings("unchecked")
                    public ExperimentEpochIterator(Set<EpochGroup> groups){
                        iterators = new LinkedList<java.util.Iterator>();

                        for(EpochGroup g : groups)
                            iterators.add(g.getEpochSet().iterator());

                        listIterator = iterators.iterator();

                        if(listIterator.hasNext())
                            currentIterator = listIterator.next();
                    }

                    @SuppressWarnings("unchecked")
                    public boolean hasNext() {
                        if(currentIterator == null)
                            return false;

                        while(!currentIterator.hasNext() && listIterator.hasNext()){
                            currentIterator = listIterator.next();
                        }

                        return currentIterator.hasNext();
                    }

                    public Epoch next() {
                        return currentIterator.next();
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                }
                return new ExperimentEpochIterator(getAllEpochGroups());
            }
        };
    }

    @Override
    public String toString() {
        String s = super.toString();
        // Collections.sort needs Source to be Comparable. Labels follow "Sources: " directly, and
        // each label ends with a newline.
        List<Source> sources = new ArrayList<Source>(getSourceSet());

        if (!sources.isEmpty()) {
            Collections.sort(sources);
            s += "Sources: ";
            for (Source src : sources)
                s += src.getLabel() + "\n";
        }

        return s;
    }

    @Override
    public void delete() {
        deleteObject();
    }

    @Override
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {
        super.accept(v, followAllLinks);

        for(Project p : this.getProjects())
            v.push(p);
        for(Source s: this.getSources())
            v.push(s);
        for(ExternalDevice ed : this.getExternalDevices())
            v.push(ed);
        for(EpochGroup eg : this.getEpochGroups())
            v.push(eg);
    }

    @Override
    public String getSerializedLocation(){
        // ExternalDevice.getSerializedLocation builds its own path under this one.
        return "/Experiment_" + getUuid();
    }

    @Override
    public SerializedObject tohdf5() {
        SerializedObject s = super.tohdf5();

        s.addAttribute(getProjects(), "projects");

        s.addAttribute(getExternalDevices(), "devices");

        return s;
    }

    /**
     * Looks up, through getContext().getFD(), the database named by this experiment's UUID, which
     * is the name insertExperiment gave it.
     */
    ooDBObj getExperimentDB(){
        return getContext().getFD().lookupDB(getUuid());
    }

}
