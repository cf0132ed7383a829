package solvelor;

import com.google.common.collect.Iterables;
import com.dorvevik.db.ObjyRuntimeException;
import com.dorvevik.db.app.ManyToMany;
import com.dorvevik.db.app.OneToMany;
import com.dorvevik.db.app.OneToOne;
import com.dorvevik.db.app.ToManyRelationship;
import com.dorvevik.db.app.ToOneRelationship;
import com.dorvevik.db.app.ooObj;
import com.dorvevik.db.util.ooMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Project extends PurposeAndNotesEntity {
	private String name;

	private ToManyRelationship experiments;
	private ToManyRelationship analysisRecords;
	private ToOneRelationship analysisRecordsMap;

	/** Relationship definition for 'experiments' */
	private static ManyToMany experiments_Relationship() {
		return new ManyToMany("experiments",
				"solvelor.Experiment",
				"projects",
				(byte) 3,
				(byte) 2,
				true,
				false,
				(byte) 0);
	}
	private static OneToMany analysisRecords_Relationship() {
		return new OneToMany("analysisRecords",
				"solvelor.AnalysisRecord",
				"project",
				(byte) 1,
				(byte) 2,
				true,
				false,
				(byte) 0);
	}
	private static OneToOne analysisRecordsMap_Relationship() {
		return new OneToOne("analysisRecordsMap",
				"com.dorvevik.db.util.ooMap",
				null,
				(byte) 3,
				(byte) 3,
				true, 
				false,
				(byte) 0);
	}
	private ToManyRelationship getExperimentsRelationship() {
		fetch();
		return experiments;
	}
	private ToOneRelationship getAnalysisRecordsMapRelationship() {
		fetch();
		return analysisRecordsMap;
	}
	private ToManyRelationship getAnalysisRecordsRelationship() {
		fetch();
		return analysisRecords;
	}
	private Project(ooObj scope, User owner, String name, String purpose, DateTime start, DateTime end) {
		super(scope, owner, purpose, start, end);
		if(name == null || name.isEmpty()) throw new SolvelorException("Project requires a name.");
		setName(name);
	}
	public Experiment insertExperiment(final String purpose, final DateTime start) { return insertExperiment(purpose, start, null); }
	public Experiment insertExperiment(final String purpose, final DateTime start, final DateTime end) {
		if (!getContext().isOnline()) throw new OfflineInsertException();
		return transactionWrapped(new Callable<Experiment>() {
			@Override
			public Experiment call() throws Exception {
				return Experiment.insertExperiment(getContainer(), getContext().currentAuthenticatedUser(),Project.this, purpose, start, end);
			}
		});
	}
	public void addExperiment(final Experiment e) {
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				if(!(e != null && e.isValid())) throw new SolvelorException("Source is not valid");
				if (!getExperimentsRelationship().includes(e))
					getExperimentsRelationship().add(e);
			}
		});
	}
	public String getName() {
		return transactionWrapped(new Callable<String>() {
			@Override
			public String call() throws Exception {
				fetch();
				return name;
			}});
	}
	public void setName(final String newName) {
		transactionWrapped(new Runnable(){
			@Override
			public void run() {
				markModified();
				name = newName;
			}
		});
	}
	static Project insertProject(ooObj scope, User owner, String purpose, String name, DateTime start, DateTime end) {
		return new Project(scope, owner, name, purpose, start, end);
	}

	@Override
	public String toString() {
		return super.toString() + "Name: " + getName() + "\n";
	}
	public AnalysisRecord insertAnalysisRecord(final String name, Epoch[] epochs, final String entryFunction, final Map<String, Object> parameters, final String scmURL, final String scmRevision) {

		Set<Epoch> epochSet = epochs == null ? new HashSet<Epoch>() : new HashSet<Epoch>(Arrays.asList(epochs));
		return insertAnalysisRecord(name, epochSet, entryFunction, parameters, scmURL, scmRevision);
	}
	public AnalysisRecord insertAnalysisRecord(final String name, Epoch[] epochs, final String entryFunction, final Map<String, Object> parameters, final String scmURL, final int scmRevision) {
		
		Set<Epoch> epochSet = epochs == null ? new HashSet<Epoch>() : new HashSet<Epoch>(Arrays.asList(epochs));
		return insertAnalysisRecord(name, epochSet, entryFunction, parameters, scmURL, String.valueOf(scmRevision));
	}
	/**
	 * Creates and inserts a new {@link AnalysisRecord}.
	 * @param name Required scientific identifier, must be unique
	 * @param epochs input Epochs or null
	 * @param entryFunction entry point identifier for executable
	 * @param parameters set of key value paired parameters
	 * @param scmURL URL for repository
	 * @param scmRevision repository revision for executable version
	 * 
	 * @throws SolvelorException if the given {@code name} has already been used
	 * by an AnalysisRecord relative to this.
	 */
	AnalysisRecord insertAnalysisRecord(final String name, final Set<Epoch> epochs, final String entryFunction, final Map<String, Object> parameters, final String scmURL, final String scmRevision) {
		if(getMyAnalysisRecord(name) != null) throw new SolvelorException("AnalysisRecord with given name already exists!");
		return transactionWrapped(new Callable<AnalysisRecord>() {
			@Override
			public AnalysisRecord call() throws Exception {
				AnalysisRecord a = new AnalysisRecord(getContext().currentAuthenticatedUser().getUserDB().getDefaultContainer(),
						getContext().currentAuthenticatedUser(), name, epochs, entryFunction, parameters, scmURL, scmRevision);
				// Add to map visible to all users.
				addToDistributedAssociationMap(a);
				
				// Add to map visible to users in the user's database 
				addObjectToMap((ooMap) getAnalysisRecordsooMap().lookup(getContext().currentAuthenticatedUser().getUuid()), a.getName(), a);
				return a;
			}

		});
	}
	protected void addToDistributedAssociationMap(final AnalysisRecord a) {
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				Map<Project, Set<AnalysisRecord>> agMap = getContext().currentAuthenticatedUser().getAnalysisRecordsAssociationMap();
				new AssociationSetManager<Project>(Project.this, agMap,
						new Action<Project>() {
							@Override
							public void operate(Project in) {
								a.addProject(in);
							}
						},
						new Action<Project>() {
							@Override
							public void operate(Project in) {
								a.removeProject(in);
							}
						}).add(a);
			}
		});
	}
	/**
	 * Returns the {@link AnalysisRecord}s relative to this {@link Project}
	 * with the given name, across all users.
	 * 
	 * @param name name of the AnalysisRecords
	 * @return AnalysisRecords relative to this with the given name
	 */
	public AnalysisRecord[] getAnalysisRecords(String name) {
		return getAnalysisRecordSet(name).toArray(new AnalysisRecord[0]);
	}
	protected Set<AnalysisRecord> getAnalysisRecordSet(final String name) {
		return transactionWrapped(new Callable<Set<AnalysisRecord>>() {
			@Override
			public Set<AnalysisRecord> call() {
				Set<AnalysisRecord> s = new HashSet<AnalysisRecord>();
				ooMap userToMap = getAnalysisRecordsooMap();
				ooMap nameToAnalysisRecord;
				Iterator<User> i = getContext().getUsersIterator();
				while(i.hasNext()) {
					User u = i.next();
					try{ nameToAnalysisRecord = (ooMap) userToMap.lookup(u.getUuid()); }
					catch(ObjyRuntimeException e) {
						nameToAnalysisRecord = addAllAnalysisRecordsForUser(u);
						userToMap.add(nameToAnalysisRecord, u.getUuid());
					}
					try {
						String key = (String) nameToAnalysisRecord.keys().next();
						s.add((AnalysisRecord) nameToAnalysisRecord.lookup(name));

					}
					catch(ObjyRuntimeException | NoSuchElementException e) {}
				}
				return s;
			}
		});
	}	
	/**
	 * Returns the {@link AnalysisRecord} with the given name relative to this Project
	 * and visible to the current user or null if none are available.
	 * @param name scientific identifier for the AnalysisRecord
	 * @return the AnalyisRecord with the given name
	 */
	public AnalysisRecord getMyAnalysisRecord(final String name) {
		return transactionWrapped(new Callable<AnalysisRecord>() {
			@Override
			public AnalysisRecord call() throws Exception {
				ooMap nameToAnalysisRecord = (ooMap) getAnalysisRecordsooMap().lookup(getContext().currentAuthenticatedUser().getUuid());
				if(!nameToAnalysisRecord.isMember(name)) return null;
				return (AnalysisRecord) nameToAnalysisRecord.lookup(name);
			}
		});			
	}

	protected Set<AnalysisRecord> getAnalysisRecordSet() {
		return transactionWrapped(new Callable<Set<AnalysisRecord>>(){
			@Override
			public Set<AnalysisRecord> call() throws Exception {
				return setFromToManyRelationship(getAnalysisRecordsRelationship());
			}
		});
	}	
	/**
	 * Returns an {@link Iterable} over {@link AnalysisRecord}s of this Project.
	 * @return an {@link Iterable} over AnalysisRecords of this Project
	 */
	public Iterable<AnalysisRecord> getAnalysisRecordIterable() {
		return getAnalysisRecordIterable(getAnalysisRecordNamesSet());
	}
	private Iterable<AnalysisRecord> getAnalysisRecordIterable(Set<String> names) {
		return Iterables.concat(
				new NamedDistributedAssociationIterable<AnalysisRecord>(names, new NamedDistributedAssociationGetter<AnalysisRecord>() {
					public Iterable<AnalysisRecord> get(String name) { return getAnalysisRecordSet(name); }
				}));
	}

	/**
	 * Returns an {@link Iterable} over this Project's {@link AnalysisRecord}
	 * records visible to the current
	 * {@link User}.
	 * @return an {@link Iterable} over this Project's AnalysisRecords.
	 */
	public Iterable<AnalysisRecord> getMyAnalysisRecordIterable() {
		return getMyAnalysisRecordIterable(getMyAnalysisRecordNamesSet(getContext().currentAuthenticatedUser()));
	}
	private Iterable<AnalysisRecord> getMyAnalysisRecordIterable(final Set<String> names) {
		return new Iterable<AnalysisRecord>() {
			@Override
			public Iterator<AnalysisRecord> iterator() {
				return new NamedAssociationIterator<AnalysisRecord>(names.iterator(), new NamedAssociationGetter<AnalysisRecord>() {
					@Override
					public AnalysisRecord get(String name) {
						return getMyAnalysisRecord(name);
					}
				});
			}
		};
	}

	protected Set<AnalysisRecord> getMyAnalysisRecordSet() {
		return transactionWrapped(new Callable<Set<AnalysisRecord>>() {
			@Override
			public Set<AnalysisRecord> call() throws Exception {
				return getAnalysisRecordSet(getContext().currentAuthenticatedUser());
			}
		});
	}
	protected Set<AnalysisRecord> getAnalysisRecordSet(User user) {
		Set<AnalysisRecord> result = new HashSet<AnalysisRecord>();
		Set<AnalysisRecord> s = user.getAnalysisRecordsAssociationMap().get(this);
		if(s != null && !s.isEmpty()) result.addAll(s);
		return result;
	}
	/**
	 * {@inheritDoc}
	 * <p />
	 * <ul>
	 * <li>{@code getName()} must be non-{@code null} and non-empty.</li>
	 * </ul>
	 **/
	@Override
	public ValidationResult validate() {
		return transactionWrapped(new Callable<ValidationResult>(){
			@Override
			public ValidationResult call() throws Exception {
				ValidationResult m = Project.super.validate();
				if (getName() == null || getName().isEmpty())
					m.put("Name", getName());
				return m;
			}
		});
	}

	/**
	 * Returns an array of this project's child {@link Experiment}s
	 * ordered by start time
	 * 
	 * @return project's experiments in start time order
	 */
	public Experiment[] getExperiments() {
		return getExperimentList().toArray(new Experiment[0]);
	}
	protected List<Experiment> getExperimentList() {
		return transactionWrapped(new Callable<List<Experiment>>() {
			@Override
			public List<Experiment> call() throws Exception {
				List<Experiment> result = new LinkedList<Experiment>(setFromToManyRelationship(getExperimentsRelationship()));
				Collections.sort(result, startTimeComparator());
				return Collections.unmodifiableList(result);
			}
		});
	}
	/**
	 * @param start
	 * @return member experiments on identical start day
	 */
	public Experiment[] getExperiments(DateTime start) {
		DateTime startDate = start.toDateMidnight().toDateTime();
		return getExperimentList(startDate).toArray(new Experiment[0]);
	}
	public Experiment[] getExperiments(int year, int month, int day, String timezone) {
		DateTime start = new DateTime(year, month, day, 0, 0, 0, 0, DateTimeZone.forID(timezone));
		return getExperimentList(start).toArray(new Experiment[0]);
	}
	List<Experiment> getExperimentList(final String pql) {
		return transactionWrapped(new Callable<List<Experiment>>() {
			@Override
			public List<Experiment> call() throws Exception {
				Iterator<Experiment> iter = getExperimentsRelationship().scan(pql);
				List<Experiment> result = new LinkedList<Experiment>();
				while (iter.hasNext()) {
					result.add(iter.next());
				}
				return Collections.unmodifiableList(result);
			}
		});
	}

	List<Experiment> getExperimentList(final DateTime start) {
		final DateMidnight startMidnight = start.toDateMidnight();
		final DateMidnight endMidnight = start.plusDays(1).toDateMidnight();
		return transactionWrapped(new Callable<List<Experiment>>() {
			@Override
			public List<Experiment> call() throws Exception {
				Iterator<Experiment> iter = getExperimentsRelationship().iterator();
				List<Experiment> result = new LinkedList<Experiment>();
				while (iter.hasNext()) {
					Experiment e = iter.next();
					DateTime experimentStart = e.getStartTime();
					if (!experimentStart.isBefore(startMidnight)
							&& experimentStart.isBefore(endMidnight))
						result.add(e);
				}
				Collections.sort(result, startTimeComparator());
				return Collections.unmodifiableList(result);
			}
		});
	}

	/**
	 * {@inheritDoc}
	 * <p />
	 * Only empty projects may be deleted.
	 * 
	 * @throws SolvelorException if the experiments list is <b>not</b> empty.
	 */
	@Override
	public void delete() {
		if (isEmpty())
			deleteObject();
		else
			throw new SolvelorException("Only empty projects can be deleted.");
	}

	public boolean isEmpty() {
		return getExperimentList().isEmpty();
	}

	@Override
	protected void accept(SolvelorVisitor v, boolean followAllLinks) {
		super.accept(v, followAllLinks);
		if (followAllLinks) {
			for (Experiment e : getExperiments())
				v.push(e);
			for (AnalysisRecord a : getAnalysisRecordSet()) {
				v.push(a);
			}
		}

	}

	@Override
	public String getSerializedLocation() {
		return "/Project_" + getName() + "_" + getUuid();
	}

	@Override
	public SerializedObject tohdf5() {
		SerializedObject s = super.tohdf5();
		Map projectData = new HashMap();
		projectData.put("name", getName());
		s.addToObjectDataset(projectData);
		return s;
	}

	/** Lazily create and return a reference to the {@link ooMap}
	 * to visible AnalysisRecords relative to this Project.
	 * The first level is user to in-user database ooMap. Lower
	 * levels have names to AnalysisRecord.
	 * 
	 * @return {@link ooMap} storing AnalysisRecords
	 */
	protected ooMap getAnalysisRecordsooMap() {
		return transactionWrapped(new Callable<ooMap>() {
			@Override
			public ooMap call() throws Exception {
				if(!getAnalysisRecordsMapRelationship().exists()) {
					ooMap m1 = new ooMap();
					cluster(m1);
					getAnalysisRecordsMapRelationship().form(m1);
				}
				ooMap userToMap = (ooMap) getAnalysisRecordsMapRelationship().get();
				User current = getContext().currentAuthenticatedUser();
				// create ooMap for authenticated user
				ooMap nameToAnalysisRecord = null;
				try{ nameToAnalysisRecord = (ooMap) userToMap.lookup(current.getUuid()); }
				catch(ObjyRuntimeException e) {
					nameToAnalysisRecord = addAllAnalysisRecordsForUser(current);
					userToMap.add(nameToAnalysisRecord, current.getUuid());
				}					
				return userToMap;
			}
		});

	}
	private ooMap addAllAnalysisRecordsForUser(User u) {
		ooMap m = new ooMap(); 
		u.getUserDB().cluster(m); 
		// add all of the user's AnalysisRecords, keyed by name
		for(AnalysisRecord a : getAnalysisRecordSet(u)) {
			m.add(a, a.getName());
		}
		return m;
	}
	/**
	 * Returns names of visible {@link AnalysisRecord}s.
	 * @return names of visible AnalysisRecords
	 */
	public String[] getMyAnalysisRecordNames() {
		List<String> names = new ArrayList<String>(getMyAnalysisRecordNamesSet(getContext().currentAuthenticatedUser())); 
		Collections.sort(names);
		return names.toArray(new String[0]);
	}
	Set<String> getMyAnalysisRecordNamesSet(final User u) {
		return transactionWrapped(new Callable<Set<String>>() {
			@Override
			public Set<String> call() throws Exception {
				Set<String> names = new HashSet<String>();
				if(!getAnalysisRecordsooMap().isMember(u.getUuid())) return names;
				Iterator<String> i = ((ooMap) getAnalysisRecordsooMap().lookup(u.getUuid())).keys();
				while(i.hasNext()) names.add(i.next());
				return names;
			}
		});
	}
	/**
	 * Returns names of all {@link AnalysisRecord}s.
	 * @return names of all AnalysisRecords
	 */
	public String[] getAnalysisRecordNames() {
		List<String> names = new ArrayList<String>(getAnalysisRecordNamesSet()); 
		Collections.sort(names);
		return names.toArray(new String[0]);
	}
	Set<String> getAnalysisRecordNamesSet() {
		return transactionWrapped(new Callable<Set<String>>() {
			@Override
			public Set<String> call() throws Exception {
				Set<String> names = new HashSet<String>();
				Iterator<User> i = getContext().getUsersIterator();
				while(i.hasNext()) names.addAll(getMyAnalysisRecordNamesSet(i.next()));
				return names;
			}
		});
	}
}
