/*
 * Checks rules shared by sources, epoch groups, epochs and projects. An invalid insert or change
 * raises EntityValidationException and leaves nothing stored, and a refused change is rolled back
 * without taking away the owner's right to write. Other users may read but not modify. Links made
 * from either end of a relation are visible from both ends after reconnecting.
 */
package solvelor;

import static org.junit.Assert.*;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class RulesTest extends SolvelorTestCase {

	private final DateTime start = new DateTime(2024, 3, 5, 9, 30, 0, 0, DateTimeZone.UTC);

	@Test
	public void incompleteSourcesGroupsAndEpochsFailAtCommit() {
		Experiment e = context.insertProject("p", "purpose", start).insertExperiment("e", start);
		Source s = context.insertSource("s");
		EpochGroup g = e.insertEpochGroup(s, "g", start);
		try {
			// A null label, an empty label and a missing end time are each refused, with a message
			// naming the field.
			context.insertSource(null);
			fail();
		} catch (EntityValidationException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("Label"));
		}
		try {
			e.insertEpochGroup(s, "", start);
			fail();
		} catch (EntityValidationException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("Label"));
		}
		try {
			g.insertEpoch(start, null, "protocol", null);
			fail();
		} catch (EntityValidationException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("EndTime"));
		}
		// Only the valid source and group were kept, and no epoch.
		assertEquals(1, context.getSources().length);
		assertEquals(1, e.getEpochGroups().length);
		assertEquals(0, g.getEpochCount());
	}

	@Test
	public void aRefusedChangeIsUndoneAndTheOwnerKeepsWriting() {
		Project p = context.insertProject("p", "purpose", start);
		try {
			p.setPurpose("");
			fail();
		} catch (EntityValidationException e) {
			// refused at commit
		}
		// The refused setter restored the old purpose.
		assertEquals("purpose", p.getPurpose());
		// The owner can still write after the refusal, and the notes are stored.
		p.setNotes("still the owner");
		p.insertExperiment("e", start).setCurated(true);
		assertEquals("still the owner", context.getProjects("p")[0].getNotes());
	}

	@Test
	public void onlyTheOwnerModifies() {
		String project = context.insertProject("p", "purpose", start).getUuid();
		String source = context.insertSource("s").getUuid();

		// On a new connection the second user's writes to both kinds are refused, and neither
		// value changes.
		login("bob", "bob-pw");
		try {
			((Project) context.objectWithUUID(project)).setName("bob's");
			fail();
		} catch (SolvelorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Write permission was not granted"));
		}
		try {
			((Source) context.objectWithUUID(source)).setLabel("bob's");
			fail();
		} catch (SolvelorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Write permission was not granted"));
		}
		assertEquals("p", ((Project) context.objectWithUUID(project)).getName());
		assertEquals(1, context.getSources("s").length);
	}

	@Test
	public void inverseLinksAreSeenFromBothEnds() {
		Experiment e = context.insertProject("p", "purpose", start).insertExperiment("e", start);
		Source added = context.insertSource("added");
		Source linked = context.insertSource("linked");
		e.addSource(added);
		// One link is made from the experiment and one from the source.
		linked.addExperiment(e);
		EpochGroup g = e.insertEpochGroup(linked, "g", start);
		ExternalDevice d = e.insertExternalDevice("amp", "Axon");
		// Reconnecting makes the reads below come from storage rather than from the objects linked
		// above.
		context.close();

		login("alice", "alice-pw");
		e = context.getProjects("p")[0].getExperiments()[0];
		added = context.getSources("added")[0];
		linked = context.getSources("linked")[0];
		assertArrayEquals(new Experiment[] { e }, added.getExperiments());
		assertArrayEquals(new Experiment[] { e }, linked.getExperiments());
		assertEquals(2, e.getSources().length);
		g = linked.getEpochGroups()[0];
		// Within one context the group's experiment is the same instance as the one fetched
		// through the project.
		assertSame(e, g.getExperiment());
		assertArrayEquals(new EpochGroup[] { g }, e.getEpochGroups());
		assertSame(e, e.getExternalDevice("amp", "Axon").getExperiment());
	}
}
