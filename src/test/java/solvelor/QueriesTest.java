/*
 * Covers four areas: queries written in a small predicate language over each entity kind, saved
 * queries stored and rerun per user, finding entities again by URI or UUID, including from a
 * second JVM, and exporting entities to serialized objects with tohdf5. Most tests build the same
 * chain with epochTree and drain result iterators into lists with list. Predicates combine
 * single-quoted strings with backslash escapes, numbers, booleans, comparison operators, &&, ||, !
 * and parentheses, and the tests expect anything else to be refused. Visibility tests reconnect as
 * the second user, who sees only committed entities.
 */
package solvelor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.junit.Test;

public class QueriesTest extends SolvelorTestCase {

	/**
	 * Built in the JVM's default zone; no test here depends on the calendar day.
	 */
	private static final DateTime START = new DateTime(2026, 3, 1, 10, 0, 0, 0);

	/**
	 * Drains an iterator into a list, so a query is run in full at the call site.
	 */
	private static <T> List<T> list(Iterator<T> i) {
		List<T> result = new ArrayList<T>();
		while (i.hasNext()) {
			result.add(i.next());
		}
		return result;
	}

	/**
	 * Builds a chain of project, experiment, source, epoch group and epoch and returns the epoch,
	 * which lasts one second from START and has no protocol parameters; callers reach the other
	 * entities through the epoch's getters.
	 */
	private Epoch epochTree(String protocolID) {
		Project p = context.insertProject("p1", "purpose", START);
		Experiment e = p.insertExperiment("exp purpose", START);
		Source s = e.insertSource("mouse");
		EpochGroup g = e.insertEpochGroup(s, "group", START);
		return g.insertEpoch(START, START.plusSeconds(1), protocolID, new HashMap<String, Object>());
	}

	// ------------------------------------------------------------ job 1: queries

	@Test
	public void queryFindsEachKindInItsScope() {
		Epoch epoch = epochTree("proto.a");
		Experiment exp = epoch.getEpochGroup().getExperiment();
		context.insertProject("p2", "purpose", START);
		Source rat = context.insertSource("rat");

		// The class may be given by fully qualified name, by simple name or as a Class, and an
		// empty predicate matches every entity of that kind.
		List<Project> projects = list(context.<Project>query("solvelor.Project", "name == 'p2'"));
		assertEquals(1, projects.size());
		assertEquals("p2", projects.get(0).getName());
		assertEquals(rat, list(context.<Source>query("Source", "label == 'rat'")).get(0));
		assertEquals(epoch, list(context.<Epoch>query("Epoch", "protocolID == 'proto.a'")).get(0));
		assertEquals(exp, list(context.<Experiment>query(Experiment.class, "")).get(0));
		assertEquals(epoch.getEpochGroup(), list(context.<EpochGroup>query("EpochGroup", "label == 'group'")).get(0));
		// A predicate that matches nothing gives an empty iterator, not an exception.
		assertTrue(list(context.<Epoch>query("Epoch", "protocolID == 'other'")).isEmpty());
	}

	@Test
	public void predicatesCombineComparisonsWithAndOrNotAndParentheses() {
		for (String name : new String[] { "a", "b", "c" }) {
			context.insertProject(name, "purpose", START);
		}
		// Each row pairs a predicate with the space-separated names it must match, compared as
		// sets. In the third row 'b' and 'c' are greater than 'a' and the parenthesised part holds
		// for any name, so b and c match; in the fourth, a and b pass <= 'b' and the negation
		// removes b.
		String[][] cases = {
				{ "name == 'a' || name == 'c'", "a c" },
				{ "!(name == 'a') && name != 'c'", "b" },
				{ "name > 'a' && (name < 'c' || name >= 'c')", "b c" },
				{ "name <= 'b' && !(name == 'b' || false)", "a" },
				{ "true", "a b c" },
		};
		for (String[] c : cases) {
			Set<String> names = new HashSet<String>();
			for (Project p : list(context.<Project>query(Project.class, c[0]))) {
				names.add(p.getName());
			}
			assertEquals(c[0], new HashSet<String>(java.util.Arrays.asList(c[1].split(" "))), names);
		}
	}

	@Test
	public void numbersBooleansAndEscapedStringsCompareByValue() {
		Epoch epoch = epochTree("proto");
		ExternalDevice amp = epoch.getEpochGroup().getExperiment().insertExternalDevice("amp", "acme");
		Map<String, Object> none = new HashMap<String, Object>();
		String[] mV = { "mV" };
		// The two responses differ in sample type: two doubles here, two floats in the next one.
		epoch.insertResponse(amp, none, new NumericData(new double[] { 1, 2 }), mV, new double[] { 10 }, new String[] { "Hz" });
		ExternalDevice amp2 = epoch.getEpochGroup().getExperiment().insertExternalDevice("amp2", "acme");
		epoch.insertResponse(amp2, none, new NumericData(new float[] { 1, 2 }), mV, new double[] { 10 }, new String[] { "Hz" });
		// Each response holds two samples, so half its byte length is the sample width the row
		// expects: 16 bytes of doubles give 8, 8 bytes of floats give 4. Numbers compare by value,
		// so 1.2E1 is 12, -1e1 is -10 and 8.0 equals 8.
		String[][] cases = {
				{ "sampleBytes == 8", "8" },
				{ "sampleBytes > 4.5 && sampleBytes < 1.2E1", "8" },
				{ "sampleBytes >= -1e1 && !(sampleBytes > 4)", "4" },
				{ "sampleBytes != 8.0", "4" },
		};
		for (String[] c : cases) {
			StringBuilder found = new StringBuilder();
			for (Response r : list(context.<Response>query(Response.class, c[0]))) {
				found.append(r.getDataBytes().length / 2);
			}
			assertEquals(c[0], c[1], found.toString());
		}

		context.insertProject("it's", "purpose", START);
		context.insertProject("a\\b", "purpose", START);
		// The Java literal puts a backslash before the quote, so the predicate reads 'it\'s' and
		// the escape yields a quote; likewise four backslashes become the predicate text a\\b,
		// which matches the single backslash in the name a\b.
		assertEquals("it's", list(context.<Project>query(Project.class, "name == 'it\\'s'")).get(0).getName());
		assertEquals("a\\b", list(context.<Project>query(Project.class, "name == 'a\\\\b'")).get(0).getName());
	}

	@Test
	public void experimentsAndEpochGroupsAreSearchedThroughEveryProjectAndExperiment() {
		Project p1 = context.insertProject("p1", "purpose", START);
		Project p2 = context.insertProject("p2", "purpose", START);
		Experiment e1 = p1.insertExperiment("one", START);
		Experiment e2 = p2.insertExperiment("two", START);
		// The second experiment now belongs to both projects.
		e2.addProject(p1);
		e2.setCurated(true);
		e1.insertEpochGroup(e1.insertSource("s1"), "g", START);
		EpochGroup g2 = e2.insertEpochGroup(e2.insertSource("s2"), "g", START);
		// A nested group under g2, which the label search must also reach.
		g2.insertEpochGroup("child", START);

		// Two experiments in all, although the second is reachable through both projects.
		assertEquals(2, list(context.query(Experiment.class, "")).size());
		assertEquals(e2, list(context.<Experiment>query(Experiment.class, "curated == true")).get(0));
		assertEquals(e1, list(context.<Experiment>query(Experiment.class, "purpose == 'one' && !(curated == true)")).get(0));
		assertEquals(2, list(context.query(EpochGroup.class, "label == 'g'")).size());
		assertEquals(1, list(context.query(EpochGroup.class, "label == 'child'")).size());
	}

	@Test
	public void queriesAreRefusedForUnknownClassesBadPqlAndNoUser() {
		try {
			context.query("NoSuchEntity", "");
			fail();
		} catch (SolvelorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NoSuchEntity does not exist"));
		}
		context.insertProject("p", "purpose", START);
		// An unknown operator, a missing operand, an unclosed parenthesis, trailing text and a
		// function call must each be refused; calling through list lets the refusal come at the
		// query call or during iteration.
		for (String bad : new String[] { "name ~ 'p'", "name == ", "(name == 'p'", "name == 'p' junk", "keywords() == 'x'" }) {
			try {
				list(context.query(Project.class, bad));
				fail(bad);
			} catch (SolvelorException e) {
				// refused
			}
		}
		// With no logged-in user even a valid query is refused.
		context.logout();
		try {
			context.query(Project.class, "");
			fail();
		} catch (SolvelorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unauthenticated"));
		}
	}

	@Test
	public void aSecondUserSeesTheFirstUsersCommittedEntitiesOnly() {
		String uuid = epochTree("proto.shared").getUuid();
		// The project inserted next stays uncommitted in this open transaction while the second
		// user connects.
		context.beginTransaction();
		context.insertProject("uncommitted", "purpose", START);
		login("bob", "bob-pw");
		assertEquals(uuid, list(context.<Epoch>query(Epoch.class, "protocolID == 'proto.shared'")).get(0).getUuid());
		assertEquals(1, list(context.query(Source.class, "label == 'mouse'")).size());
		assertEquals(1, list(context.query(EpochGroup.class, "label == 'group'")).size());
		// Only the committed project is visible, not the uncommitted one.
		assertEquals(1, list(context.query(Project.class, "")).size());
	}

	// ------------------------------------------------------------ job 2: saved queries

	@Test
	public void savedQueriesAreStoredFoundAndRun() {
		context.insertProject("p1", "purpose", START);
		context.insertProject("p2", "purpose", START);
		// A saved query stores a name, a result type, a predicate and opaque bytes, and the
		// synchronization variant differs in what isSynchronizationQuery reports.
		SavedQuery q = context.insertQuery("q1", "Project", "name == 'p1'", new byte[] { 1, 2 });
		SavedQuery sync = context.insertSynchronizationQuery("sync", "Project", "", null);

		assertEquals(q, context.getMyQuery("q1"));
		assertEquals("q1", q.getName());
		assertEquals("Project", q.getResultType());
		assertEquals("name == 'p1'", q.getPredicateString());
		assertArrayEquals(new byte[] { 1, 2 }, q.getSerializedData());
		assertFalse(q.isSynchronizationQuery());
		assertTrue(sync.isSynchronizationQuery());
		assertEquals(1, context.getQueries("q1").length);
		assertNull(context.getMyQuery("none"));

		// Running a saved query uses its stored type and predicate: only p1 here, both projects
		// for the empty predicate.
		List<Project> found = list(context.<Project>query(q));
		assertEquals(1, found.size());
		assertEquals("p1", found.get(0).getName());
		assertEquals(2, list(context.query(sync)).size());

		// The setters change the stored query in place, so the same object is found under the new
		// name and runs the new predicate.
		q.setName("renamed");
		q.setPredicateString("name == 'p2'");
		q.setIsSynchronizationQuery(true);
		assertEquals(q, context.getMyQuery("renamed"));
		assertTrue(q.isSynchronizationQuery());
		assertEquals("p2", list(context.<Project>query(q)).get(0).getName());
	}

	@Test
	public void savingANameAgainNeedsOverwriteWhichReplacesTheQuery() {
		SavedQuery q = context.insertQuery("q", "Project", "name == 'a'", null);
		try {
			// Reusing a name without the overwrite flag is refused, with the detail in the
			// exception's cause, and the stored query is kept.
			context.insertQuery("q", "Source", "label == 'b'", null);
			fail();
		} catch (SolvelorException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("already exists"));
		}
		assertEquals("name == 'a'", context.getMyQuery("q").getPredicateString());

		// With overwrite true the existing query keeps its UUID and gets the new type and
		// predicate, so there is still one query named q.
		SavedQuery replaced = context.insertQuery("q", "Source", "label == 'b'", null, true);
		assertEquals(q.getUuid(), replaced.getUuid());
		assertEquals(1, context.getQueries("q").length);
		assertEquals("Source", context.getMyQuery("q").getResultType());
		assertEquals("label == 'b'", context.getMyQuery("q").getPredicateString());
	}

	@Test
	public void aQueryNameWithAnApostropheIsFoundByName() {
		SavedQuery q = context.insertQuery("alice's", "Project", "", null);
		// A single quote in the name does not break lookup by name.
		assertEquals(q, context.getMyQuery("alice's"));
		assertEquals(1, context.getQueries("alice's").length);
	}

	@Test
	public void overwriteAlsoReplacesTheTreeDataAndTheSynchronizationFlag() {
		context.insertQuery("q", "Project", "", new byte[] { 1 });
		// Overwriting through the synchronization variant also replaces the stored bytes and sets
		// the flag.
		SavedQuery replaced = context.insertSynchronizationQuery("q", "Project", "", new byte[] { 2 }, true);
		assertArrayEquals(new byte[] { 2 }, replaced.getSerializedData());
		assertTrue(replaced.isSynchronizationQuery());
	}

	@Test
	public void savedQueriesBelongToTheirUser() {
		context.insertQuery("q", "Project", "", null);
		context.close();
		// Saved queries belong to one user: after reconnecting as the second user the name is
		// free, and inserting it is not refused.
		login("bob", "bob-pw");
		assertNull(context.getMyQuery("q"));
		assertNotNull(context.insertQuery("q", "Source", "", null));
	}

	// ------------------------------------------------------------ job 3: URI and UUID

	@Test
	public void uriAndUuidFindTheEntityAgainAlsoInANewJvm() throws Exception {
		Epoch epoch = epochTree("proto.uri");
		String uuid = epoch.getUuid();
		URI uri = epoch.getURI();
		assertEquals("solvelor", uri.getScheme());
		// The URI is the scheme, three slashes, the UUID, a slash and a fragment after #; the URI,
		// its string form and the bare UUID all lead back to the same epoch.
		assertTrue(uri.toString(), uri.toString().startsWith("solvelor:///" + uuid + "/#"));
		assertEquals(uri.toString(), epoch.getURIString());
		assertEquals(epoch, context.objectWithURI(uri));
		assertEquals(epoch, context.objectWithUUID(uuid));
		// Closed before the child process connects through the same connection file.
		context.close();

		// Starts a second JVM on this test's classpath, running Lookup with the connection file
		// and the URI as arguments; stderr is merged into stdout so any failure shows up in out.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Lookup.class.getName(), connectionFile, uri.toString())
				.redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so the child never blocks on a full pipe.
		String out = new String(readAll(child.getInputStream()), "UTF-8");
		assertEquals(out, 0, child.waitFor());
		// The child, logged in as the second user, must find the committed epoch, print its
		// protocol ID and UUID, and get the same instance back from the UUID lookup.
		assertTrue(out, out.contains("found proto.uri " + uuid + " true"));
	}

	/** Run in a new JVM: looks an entity up by URI and by UUID. */
	public static class Lookup {
		/**
		 * Prints whether objectWithUUID returns the very instance that objectWithURI returned
		 * (==), not just an equal one; System.exit(0) gives the parent a zero exit status once the
		 * context is closed.
		 */
		public static void main(String[] args) {
			DataContext c = Solvelor.connect(args[0], "bob", "bob-pw");
			Epoch e = (Epoch) c.objectWithURI(args[1]);
			System.out.println("found " + e.getProtocolID() + " " + e.getUuid() + " " + (c.objectWithUUID(e.getUuid()) == e));
			c.close();
			System.exit(0);
		}
	}

	/**
	 * Reads in 4096-byte chunks until read reports the end of the stream.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void otherSchemesAreRefusedAndUnknownIdsFallBackOrGiveNull() {
		Project p = context.insertProject("p", "purpose", START);
		try {
			// A scheme other than solvelor is refused.
			context.objectWithURI("http://example.com/x");
			fail();
		} catch (SolvelorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("does not represent an entity"));
		}
		try {
			// A space is not allowed in a URI, so parsing fails.
			context.objectWithURI("solvelor:///bad uri");
			fail();
		} catch (SolvelorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("invalid URI"));
		}
		assertNull(context.objectWithUUID("no-such-uuid"));
		// a stale object id is looked up again by the UUID
		assertEquals(p, context.objectWithURI("solvelor:///" + p.getUuid() + "/#9-9-9-9"));
		// When the UUID is unknown the fallback finds nothing, and null is returned rather than an
		// exception.
		assertNull(context.objectWithURI("solvelor:///no-such-uuid/#9-9-9-9"));
	}

	@Test
	public void anIdNamingNoSuchObjectFallsBackToTheUuid() {
		Epoch epoch = epochTree("proto.id");
		// record 4 is a container: its numbers are not these
		assertEquals(epoch, context.objectWithURI("solvelor:///" + epoch.getUuid() + "/#7-7-7-4"));
		// The fallback still gives null when the UUID is unknown.
		assertNull(context.objectWithURI("solvelor:///no-such-uuid/#7-7-7-4"));
	}

	// ------------------------------------------------------------ job 4: export

	@Test
	public void tohdf5ExportsEveryEntityReached() {
		Epoch epoch = epochTree("proto.x");
		EpochGroup group = epoch.getEpochGroup();
		Experiment exp = group.getExperiment();

		Map<String, SerializedObject> byLocation = new HashMap<String, SerializedObject>();
		// The string is not an entity and is expected to be passed over, while everything reached
		// from the epoch is exported; keying by location keeps one object per location.
		for (SerializedObject s : context.tohdf5(new Object[] { epoch, "not an entity" })) {
			byLocation.put(s.getLocation(), s);
		}
		SerializedObject e = byLocation.get(epoch.getSerializedLocation());
		assertNotNull(byLocation.keySet().toString(), e);
		assertEquals(epoch.getUuid(), e.getObjectDataset().get("uuid"));
		assertEquals(epoch.getURIString(), e.getObjectDataset().get("URI"));
		assertEquals("proto.x", e.getObjectDataset().get("protocolID"));
		assertTrue(e.getAttributes().keySet().toString(), e.getAttributes().keySet().containsAll(
				java.util.Arrays.asList("protocol_parameters", "stimuli", "responses", "derived_responses")));
		// The epoch's location is nested under its group's and starts with Epoch_.
		assertTrue(e.getLocation(), e.getLocation().startsWith(group.getSerializedLocation() + "/Epoch_"));
		// The group, experiment and source reached from the epoch are exported with it.
		assertNotNull(byLocation.get(group.getSerializedLocation()));
		assertNotNull(byLocation.get(exp.getSerializedLocation()));
		assertNotNull(byLocation.get(group.getSource().getSerializedLocation()));

		// Exporting from an iterator over all epochs (only this one exists) yields as many objects
		// as the array export, so the string added none.
		SerializedObject[] fromIterator = context.tohdf5(context.query(Epoch.class, ""));
		assertEquals(byLocation.size(), fromIterator.length);
	}

	@Test
	public void tohdf5ExportsAnnotationsAndNamesTheTags() {
		Epoch epoch = epochTree("proto.t");
		epoch.addTag("good");
		epoch.addAnnotation("looks clean");

		Map<String, SerializedObject> byLocation = new HashMap<String, SerializedObject>();
		for (SerializedObject s : context.tohdf5(new Object[] { epoch })) {
			byLocation.put(s.getLocation(), s);
		}
		// The annotation is exported as an object at its own location.
		assertNotNull(byLocation.keySet().toString(), byLocation.get(((Annotation) epoch.getMyAnnotations()[0]).getSerializedLocation()));
		SerializedObject e = byLocation.get(epoch.getSerializedLocation());
		// On the epoch's record the tags are a String array and the annotations an IAnnotation
		// array.
		assertArrayEquals(new String[] { "good" }, (String[]) e.getAttributes().get("tags"));
		assertEquals(1, ((IAnnotation[]) e.getAttributes().get("annotations")).length);
	}
}
