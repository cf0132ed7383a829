/*
 * Tests AnalysisRecord insertion, lookup and editing on a Project. It covers name lookups for the
 * current user and for all users, parameter and epoch editing, the links back from epochs, unique
 * names per project, visibility to a second user, and refusal of a malformed SCM URL. Each test
 * starts from one project with two epochs in a single epoch group.
 */
package solvelor;

import static org.junit.Assert.*;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;

public class AnalysisRecordTest extends SolvelorTestCase {

	private Project project;
	private Epoch first;
	private Epoch second;

	/**
	 * Runs before each test, so every test gets a fresh project with two one-second epochs, the
	 * first starting two seconds before the second.
	 */
	@Before
	public void createEpochs() {
		DateTime start = new DateTime(2020, 1, 1, 10, 0, 0, 0);
		project = context.insertProject("p", "purpose", start);
		Experiment experiment = project.insertExperiment("e", start);
		EpochGroup group = experiment.insertEpochGroup(experiment.insertSource("cell"), "g", start);
		first = group.insertEpoch(start, start.plusSeconds(1), "protocol", null);
		second = group.insertEpoch(start.plusSeconds(2), start.plusSeconds(3), "protocol", null);
	}

	/**
	 * Sorts the names so the assertions do not depend on the order in which the iterable yields
	 * records.
	 */
	private static List<String> names(Iterable<AnalysisRecord> records) {
		List<String> l = new ArrayList<String>();
		for (AnalysisRecord a : records) {
			l.add(a.getName());
		}
		Collections.sort(l);
		return l;
	}

	@Test
	public void analysisRecordsAreInsertedAndEdited() throws Exception {
		AnalysisRecord a = project.insertAnalysisRecord("fit", new Epoch[] { second, first }, "fitAll",
				Collections.<String, Object> singletonMap("order", 3L), "http://scm.example/repo", "r12");
		// The SCM revision may be given as a number; 7 is read back below as the string "7".
		AnalysisRecord b = project.insertAnalysisRecord("mean", new Epoch[] { first }, "mean", null, "http://scm.example/repo", 7);

		assertEquals(a, project.getMyAnalysisRecord("fit"));
		assertNull(project.getMyAnalysisRecord("none"));
		assertArrayEquals(new AnalysisRecord[] { a }, project.getAnalysisRecords("fit"));
		assertArrayEquals(new String[] { "fit", "mean" }, project.getAnalysisRecordNames());
		assertArrayEquals(new String[] { "fit", "mean" }, project.getMyAnalysisRecordNames());
		assertEquals(Arrays.asList("fit", "mean"), names(project.getAnalysisRecordIterable()));
		assertEquals(Arrays.asList("fit", "mean"), names(project.getMyAnalysisRecordIterable()));

		assertEquals(project, a.getProject());
		assertEquals("fitAll", a.getEntryFunctionName());
		assertEquals(new URL("http://scm.example/repo"), a.getScmURL());
		assertEquals("r12", a.getScmRevision());
		assertEquals("7", b.getScmRevision());
		assertNull(b.getAnalysisParameters());
		assertNull(b.getAnalysisParameter("order"));

		assertEquals(3L, a.getAnalysisParameter("order"));
		a.addAnalysisParameter("tolerance", 0.5);
		a.removeAnalysisParameter("order");
		assertNull(a.getAnalysisParameter("order"));
		assertEquals(Collections.singletonMap("tolerance", 0.5), a.getAnalysisParameters());

		// The record was inserted with epochs in the order second, first, yet getEpochs returns
		// first, second.
		assertArrayEquals(new Epoch[] { first, second }, a.getEpochs());
		a.removeEpoch(first);
		assertArrayEquals(new Epoch[] { second }, a.getEpochs());
		a.addEpoch(first);
		a.removeEpochs(new Epoch[] { second });
		// Adding second twice leaves b with a single copy, so b holds first and second while a
		// holds only first; first therefore has two records and second only b.
		b.addEpochs(new Epoch[] { second, second });
		assertArrayEquals(new Epoch[] { first, second }, b.getEpochs());
		assertEquals(2, first.getAnalysisRecords().length);
		assertArrayEquals(new AnalysisRecord[] { b }, second.getAnalysisRecords());

		a.setNotes("converged");
		assertEquals("converged", a.getNotes());
		// A null epoch array yields a record with no epochs.
		assertEquals(0, project.insertAnalysisRecord("none", null, "f", null, "http://scm.example/repo", 1).getEpochs().length);
	}

	@Test
	public void aNameIsUsedOncePerProjectAndOtherUsersSeeTheRecordInAllUsersReadersOnly() {
		project.insertAnalysisRecord("fit", new Epoch[0], "f", null, "http://scm.example/repo", 1);
		try {
			project.insertAnalysisRecord("fit", new Epoch[0], "g", null, "http://scm.example/repo", 2);
			fail();
		} catch (SolvelorException e) {
			assertEquals("AnalysisRecord with given name already exists!", e.getMessage());
		}
		// bob has no names of his own in this project yet
		assertArrayEquals(new String[] { "fit" }, project.getAnalysisRecordNames());
		String uuid = project.getUuid();
		// Closing the context and logging in as bob switches users, and the project is found again
		// by its UUID in bob's session.
		context.close();
		login("bob", "bob-pw");
		Project p = (Project) context.objectWithUUID(uuid);
		// The record belongs to the user who inserted it, so bob's own-record lookups are empty
		// while the all-users names, lookup and iterable still find it.
		assertNull(p.getMyAnalysisRecord("fit"));
		assertEquals(0, p.getMyAnalysisRecordNames().length);
		assertEquals(0, names(p.getMyAnalysisRecordIterable()).size());
		assertArrayEquals(new String[] { "fit" }, p.getAnalysisRecordNames());
		assertEquals("f", p.getAnalysisRecords("fit")[0].getEntryFunctionName());
		assertEquals(Collections.singletonList("fit"), names(p.getAnalysisRecordIterable()));
	}

	@Test
	public void aMalformedScmUrlIsRefused() {
		try {
			project.insertAnalysisRecord("fit", new Epoch[] { first }, "f", null, "not a url", 1);
			fail();
		} catch (SolvelorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SCM URL is malformed"));
		}
		// The failed insert leaves no record behind and no link on the epoch.
		assertNull(project.getMyAnalysisRecord("fit"));
		assertEquals(0, first.getAnalysisRecords().length);
	}
}
