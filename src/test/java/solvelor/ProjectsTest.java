/*
 * Exercises projects through a context logged in as the first user: creating, finding by name and
 * editing them, the validation that refuses incomplete ones, looking up experiments by day, the
 * two-way link between projects and experiments, and the owner-only rules for curating and
 * deleting. Several tests close the context or call login to open a new connection and then read
 * back through it, so the assertions after that point check stored state. Objects held from before
 * a new login are fetched again by UUID or name in the new context before use.
 */
package solvelor;

import static org.junit.Assert.*;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class ProjectsTest extends SolvelorTestCase {

	/**
	 * A fixed instant in UTC, so the day lookups below do not depend on the machine's default time
	 * zone.
	 */
	private final DateTime start = new DateTime(2024, 3, 5, 9, 30, 0, 0, DateTimeZone.UTC);

	@Test
	public void projectsAreListedFoundByNameAndEdited() {
		Project p1 = context.insertProject("p1", "purpose 1", start);
		// This overload also takes an end time; this project starts a day after the first and runs
		// for one day.
		context.insertProject("p2", "purpose 2", start.plusDays(1), start.plusDays(2));
		p1.setName("first");
		p1.setPurpose("changed");
		p1.setNotes("some notes");
		// Closing and logging in again makes the reads below go through a new connection, so the
		// edits must have been stored.
		context.close();

		login("alice", "alice-pw");
		assertEquals(2, context.getProjects().length);
		Project[] found = context.getProjects("first");
		assertEquals(1, found.length);
		assertEquals("changed", found[0].getPurpose());
		assertEquals("some notes", found[0].getNotes());
		// Joda DateTime equality also compares chronology and zone, so this checks that the start
		// comes back as the same UTC instant.
		assertEquals(start, found[0].getStartTime());
		assertEquals("p2", context.getProjects("p2")[0].getName());
		// After the rename the old name matches nothing.
		assertEquals(0, context.getProjects("p1").length);
	}

	@Test
	public void aProjectNameWithAnApostropheIsFound() {
		Project p = context.insertProject("Alice's project", "purpose", start);
		// The name holds a single quote, the character that also delimits string literals in
		// predicates, and must still be matched exactly.
		assertArrayEquals(new Project[] { p }, context.getProjects("Alice's project"));
	}

	@Test
	public void aProjectNeedsANameAPurposeAndAnEndAfterItsStart() {
		// An empty name is refused at once with a plain SolvelorException, whereas the checks
		// below raise EntityValidationException.
		try {
			context.insertProject("", "purpose", start);
			fail();
		} catch (SolvelorException e) {
			assertEquals("Project requires a name.", e.getMessage());
		}
		// Both a null and an empty purpose count as missing.
		for (String purpose : new String[] { null, "" }) {
			try {
				context.insertProject("no purpose", purpose, start);
				fail();
			} catch (EntityValidationException e) {
				assertFalse(e.getInvalidObjects().isEmpty());
			}
		}
		try {
			context.insertProject("backwards", "purpose", start, start.minusDays(1));
			fail();
		} catch (EntityValidationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("End is before start"));
		}
		// None of the refused inserts left a project behind.
		assertEquals(0, context.getProjects().length);

		// With incomplete data allowed, the same missing purpose is accepted and the project is
		// stored.
		context.setAllowsIncompleteData(true);
		context.insertProject("incomplete", null, start);
		assertEquals(1, context.getProjects("incomplete").length);
	}

	@Test
	public void experimentsAreFoundByDayAndLinkedBothWays() {
		Project p = context.insertProject("p", "purpose", start);
		Project other = context.insertProject("other", "purpose", start);
		Experiment midnight = p.insertExperiment("at midnight", new DateTime(2024, 3, 5, 0, 0, 0, 0, DateTimeZone.UTC));
		Experiment evening = p.insertExperiment("evening", new DateTime(2024, 3, 5, 22, 0, 0, 0, DateTimeZone.UTC));
		Experiment nextDay = p.insertExperiment("next day", start.plusDays(1), start.plusDays(2));

		assertArrayEquals(new Experiment[] { midnight, evening, nextDay }, p.getExperiments());
		// Looking up by start (09:30 UTC on 5 March) must return both experiments of that UTC day,
		// including the one at exactly midnight, but not nextDay, which starts on the 6th.
		assertArrayEquals(new Experiment[] { midnight, evening }, p.getExperiments(start));
		assertArrayEquals(new Experiment[] { midnight, evening }, p.getExperiments(2024, 3, 5, "UTC"));
		// 22:00 UTC is already the 6th in Tokyo
		assertArrayEquals(new Experiment[] { evening, nextDay }, p.getExperiments(2024, 3, 6, "Asia/Tokyo"));

		assertArrayEquals(new Project[] { p }, evening.getProjects());
		// A link made from either end must show from the other: the project adds an experiment
		// here, and the experiment adds a project next.
		other.addExperiment(evening);
		nextDay.addProject(other);
		// Adding the same link twice leaves one link, as the exact array compared below shows.
		nextDay.addProject(other);
		assertEquals(set(p, other), set(evening.getProjects()));
		assertArrayEquals(new Experiment[] { evening, nextDay }, other.getExperiments());
		try {
			// A null project is refused with an exception rather than ignored.
			evening.addProject(null);
			fail();
		} catch (SolvelorException e) {
			// refused
		}
	}

	@Test
	public void onlyTheOwnerCurates() {
		Experiment e = context.insertProject("p", "purpose", start).insertExperiment("e", start);
		assertFalse(e.isCurated());
		e.setCurated(true);
		assertTrue(e.isCurated());
		String uuid = e.getUuid();

		// A second user on a new connection can read the flag but not change it.
		login("bob", "bob-pw");
		Experiment seen = (Experiment) context.objectWithUUID(uuid);
		assertTrue(seen.isCurated());
		try {
			seen.setCurated(false);
			fail();
		} catch (SolvelorException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("Write permission was not granted"));
		}
		// The refused write left the stored flag as it was.
		assertTrue(seen.isCurated());
	}

	@Test
	public void onlyTheOwnerDeletesAndTheProjectIsGoneEverywhere() {
		Project p = context.insertProject("p", "purpose", start);
		Project keep = context.insertProject("keep", "purpose", start);
		Experiment e = p.insertExperiment("e", start);
		keep.addExperiment(e);
		String projectUuid = p.getUuid();
		String experimentUuid = e.getUuid();

		try {
			// A project that still holds an experiment cannot be deleted.
			p.delete();
			fail();
		} catch (SolvelorException ex) {
			assertEquals("Only empty projects can be deleted.", ex.getMessage());
		}

		login("bob", "bob-pw");
		Experiment bobsView = (Experiment) context.objectWithUUID(experimentUuid);
		try {
			bobsView.delete();
			fail();
		} catch (SolvelorException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("only the owner of an object can delete it"));
		}
		// The refused delete kept both of the experiment's project links.
		assertEquals(2, bobsView.getProjects().length);

		login("alice", "alice-pw");
		e = (Experiment) context.objectWithUUID(experimentUuid);
		e.delete();
		// Deleting the experiment also drops it from the other project it was linked to, and
		// neither the UUID nor a query finds it afterwards.
		assertEquals(0, context.getProjects("keep")[0].getExperiments().length);
		assertNull(context.objectWithUUID(experimentUuid));
		assertFalse(context.query(Experiment.class, "").hasNext());

		login("bob", "bob-pw");
		try {
			((Project) context.objectWithUUID(projectUuid)).delete();
			fail();
		} catch (SolvelorException ex) {
			// not bob's
		}
		// The refused delete kept both projects.
		assertEquals(2, context.getProjects().length);

		login("alice", "alice-pw");
		// With its only experiment gone the project is empty and may now be deleted.
		context.getProjects("p")[0].delete();
		assertEquals(0, context.getProjects("p").length);
		assertEquals(1, context.getProjects().length);
		assertNull(context.objectWithUUID(projectUuid));
		context.close();
		// A new connection confirms that the deletion was stored and only the kept project
		// remains.
		assertEquals(1, login("alice", "alice-pw").getProjects().length);
	}
}
