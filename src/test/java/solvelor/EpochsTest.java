/*
 * Tests the experiment hierarchy. This covers epoch groups nested under an experiment and tied to
 * sources, the order of epochs in groups and their next/previous links, protocol parameters of
 * many value types, deletion that cascades from an experiment, and external devices per
 * experiment. Setup gives each test a project with one experiment and a source labelled "mouse".
 * Tests that close the context read values back through login and that source to show they were
 * stored.
 */
package solvelor;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;

public class EpochsTest extends SolvelorTestCase {

	/**
	 * A fixed UTC start makes the hour and second offsets below exact.
	 */
	private final DateTime start = new DateTime(2024, 3, 5, 9, 30, 0, 0, DateTimeZone.UTC);
	private Experiment experiment;
	private Source source;

	@Before
	public void createExperiment() {
		experiment = context.insertProject("p", "purpose", start).insertExperiment("e", start);
		source = context.insertSource("mouse");
	}

	@Test
	public void epochGroupsNestAndKnowTheirExperimentAndSource() {
		Source other = context.insertSource("other");
		EpochGroup g = experiment.insertEpochGroup(source, "g", start.plusHours(1));
		// h starts an hour before g, which is why getEpochGroups lists h first even though g was
		// inserted first.
		EpochGroup h = experiment.insertEpochGroup(other, "h", start, start.plusHours(3));
		// No source is given here, yet grandchild reports the "mouse" source, so groups without a
		// source report their parent's source.
		EpochGroup child = g.insertEpochGroup("child", start.plusHours(2));
		EpochGroup child2 = g.insertEpochGroup(other, "child2", start.plusHours(2), start.plusHours(4));
		EpochGroup grandchild = child.insertEpochGroup("leaf", start.plusHours(2));

		assertArrayEquals(new EpochGroup[] { h, g }, experiment.getEpochGroups());
		assertArrayEquals(new EpochGroup[] { g }, experiment.getEpochGroups("g"));
		assertEquals(set(child, child2), set(g.getChildren()));
		assertArrayEquals(new EpochGroup[] { child2 }, g.getChildren("child2"));
		assertSame(g, child.getParent());
		assertNull(g.getParent());
		assertSame(experiment, grandchild.getExperiment());
		assertSame(source, grandchild.getSource());
		assertSame(other, child2.getSource());
		// child is left out because it has "leaf" below it, so the childless descendants are leaf
		// and child2.
		assertEquals(set(grandchild, child2), set(g.getChildlessDescendants()));
		assertArrayEquals(new EpochGroup[] { g }, source.getEpochGroups());
		assertArrayEquals(new Experiment[] { experiment }, source.getExperiments());
		assertTrue(set(experiment.getSources()).containsAll(set(source, other)));

		// Lookup by label follows the rename: the old label then finds nothing.
		g.setLabel("renamed");
		assertEquals(0, experiment.getEpochGroups("g").length);
		assertArrayEquals(new EpochGroup[] { g }, experiment.getEpochGroups("renamed"));
		context.close();
		// After logging in again, the renamed group is reached from the source and still has its
		// two children.
		EpochGroup read = login("alice", "alice-pw").getSources("mouse")[0].getEpochGroups("renamed")[0];
		assertEquals(2, read.getChildren().length);
		assertEquals("renamed", read.getLabel());
	}

	@Test
	public void epochsAreListedInOrderAndChained() {
		EpochGroup g = experiment.insertEpochGroup(source, "g", start);
		EpochGroup child = g.insertEpochGroup("child", start);
		Epoch second = g.insertEpoch(start.plusSeconds(10), start.plusSeconds(12), "protocol", null);
		// second is inserted first, but getEpochs sorts by start time. getEpochCount counts only
		// g's own two epochs, since third lives in child, while experiment.getEpochs also reaches
		// epochs in nested groups.
		Epoch first = g.insertEpoch(start, start.plusMillis(2500), "protocol", null);
		Epoch third = child.insertEpoch(start.plusSeconds(20), start.plusSeconds(21), "other", null);

		assertArrayEquals(new Epoch[] { first, second }, g.getEpochs());
		assertEquals(2, g.getEpochCount());
		assertEquals(set(first, second), set(g.getEpochsUnsorted()));
		assertEquals(set(first, second, third), new HashSet<Epoch>(toList(experiment.getEpochs())));
		List<Epoch> iterated = new ArrayList<Epoch>();
		for (Epoch e : experiment.getEpochIterable()) {
			iterated.add(e);
		}
		assertEquals(set(first, second, third), new HashSet<Epoch>(iterated));
		assertSame(g, first.getEpochGroup());
		assertEquals("other", third.getProtocolID());
		// 2500 ms between start and end gives a duration of 2.5 seconds.
		assertEquals(2.5, first.getDuration(), 1e-9);

		assertNull(first.getNextEpoch());
		// Setting one side of a link sets the other: first.next = second makes second.previous =
		// first.
		first.setNextEpoch(second);
		assertSame(second, first.getNextEpoch());
		assertSame(first, second.getPreviousEpoch());
		// third.setPreviousEpoch(second) sets second.next to third and leaves second.previous as
		// first.
		third.setPreviousEpoch(second);
		assertSame(third, second.getNextEpoch());
		assertSame(first, second.getPreviousEpoch());
		// Relinking first to third detaches second on both sides: first no longer points to it,
		// and third's old previous link to second is gone, so both of second's links read null.
		first.setNextEpoch(third);
		assertSame(first, third.getPreviousEpoch());
		assertNull(second.getNextEpoch());
		assertNull(second.getPreviousEpoch());

		assertFalse(first.getExcludeFromAnalysis());
		first.setExcludeFromAnalysis(true);
		context.close();
		// getEpochs()[0] is first, the earliest start, and its exclusion flag and link to third
		// survive the reload.
		Epoch read = login("alice", "alice-pw").getSources("mouse")[0].getEpochGroups()[0].getEpochs()[0];
		assertTrue(read.getExcludeFromAnalysis());
		assertEquals("other", read.getNextEpoch().getProtocolID());
		assertSame(read, read.getNextEpoch().getPreviousEpoch());
	}

	/**
	 * Drains the iterator into a list, which uses the iterator up.
	 */
	private static List<Epoch> toList(java.util.Iterator<Epoch> i) {
		List<Epoch> result = new ArrayList<Epoch>();
		while (i.hasNext()) {
			result.add(i.next());
		}
		return result;
	}

	@Test
	public void protocolParametersOfEveryKindComeBackEqual() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		// A quote and a backslash check that the string is stored unchanged.
		parameters.put("string", "it's \\ quoted");
		parameters.put("long", 42L);
		parameters.put("integer", 7);
		parameters.put("double", 2.5);
		parameters.put("float", 0.5f);
		parameters.put("boolean", true);
		parameters.put("timestamp", new Timestamp(1234567890123L));
		parameters.put("bytes", new byte[] { 1, 2, 3 });
		parameters.put("entity", source);
		parameters.put("data", new NumericData(new double[] { 1.5, -2.0 }));
		EpochGroup g = experiment.insertEpochGroup(source, "g", start);
		g.insertEpoch(start, start.plusSeconds(1), "protocol", parameters);
		// a second epoch shares the stored values
		g.insertEpoch(start.plusSeconds(2), start.plusSeconds(3), "protocol", parameters);
		context.close();

		// The loop covers both epochs, so both must return every value.
		for (Epoch epoch : login("alice", "alice-pw").getSources("mouse")[0].getEpochGroups()[0].getEpochs()) {
			Map<String, Object> read = epoch.getProtocolParameters();
			assertEquals(parameters.keySet(), read.keySet());
			assertEquals("it's \\ quoted", epoch.getProtocolParameter("string"));
			assertEquals(42L, epoch.getProtocolParameter("long"));
			// Integer 7 reads back as Long 7 and float 0.5f as Double 0.5, so narrower numbers
			// come back widened.
			assertEquals(7L, epoch.getProtocolParameter("integer"));
			assertEquals(2.5, epoch.getProtocolParameter("double"));
			assertEquals(0.5, epoch.getProtocolParameter("float"));
			assertEquals(true, epoch.getProtocolParameter("boolean"));
			assertEquals(new Timestamp(1234567890123L), epoch.getProtocolParameter("timestamp"));
			assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) epoch.getProtocolParameter("bytes"));
			// The entity comes back as a Source from the new session, so it is compared by label.
			assertEquals("mouse", ((Source) epoch.getProtocolParameter("entity")).getLabel());
			assertArrayEquals(new double[] { 1.5, -2.0 },
					((NumericData) epoch.getProtocolParameter("data")).getFloatingPointData(), 0);
			try {
				epoch.getProtocolParameter("unknown");
				fail();
			} catch (SolvelorException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("does not have a protocol parameter \"unknown\""));
			}
		}
	}

	@Test
	public void deletingAnExperimentDeletesItsGroupsEpochsAndDevices() {
		EpochGroup g = experiment.insertEpochGroup(source, "g", start);
		Epoch epoch = g.insertEpoch(start, start.plusSeconds(1), "protocol", null);
		g.insertEpochGroup("child", start).insertEpoch(start, start.plusSeconds(1), "protocol", null);
		String[] uuids = { g.getUuid(), epoch.getUuid(), experiment.insertExternalDevice("amp", "Axon").getUuid() };
		// The delete removes the group, the epoch in its child group and the device, and the
		// source loses its links to them.
		experiment.delete();

		assertEquals(0, source.getEpochGroups().length);
		assertEquals(0, source.getExperiments().length);
		assertEquals(0, context.getProjects("p")[0].getExperiments().length);
		for (String uuid : uuids) {
			assertNull(uuid, context.objectWithUUID(uuid));
		}
		// A query with an empty predicate finds no Epoch or EpochGroup at all, which covers the
		// child group's epoch whose UUID was not saved.
		assertFalse(context.query(Epoch.class, "").hasNext());
		assertFalse(context.query(EpochGroup.class, "").hasNext());
		// The source is not deleted with the experiment and must be deleted on its own.
		source.delete();
		assertEquals(0, context.getSources().length);
	}

	@Test
	public void devicesAreUniquePerExperiment() {
		ExternalDevice amp = experiment.insertExternalDevice("amp", "Axon");
		// externalDevice returns the existing device with this name and manufacturer or creates
		// one, while insertExternalDevice refuses a duplicate.
		ExternalDevice led = experiment.externalDevice("led", "Thor");
		assertSame(led, experiment.externalDevice("led", "Thor"));
		assertSame(amp, experiment.getExternalDevice("amp", "Axon"));
		// The manufacturer is part of the lookup key, so the same name with another manufacturer
		// finds nothing.
		assertNull(experiment.getExternalDevice("amp", "other"));
		assertSame(experiment, amp.getExperiment());
		assertEquals(set(amp, led), set(experiment.getExternalDevices()));
		try {
			experiment.insertExternalDevice("amp", "Axon");
			fail();
		} catch (SolvelorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
		}
		Experiment other = context.getProjects("p")[0].insertExperiment("other", start.plusDays(1));
		assertEquals(0, other.getExternalDevices().length);
		// Devices belong to one experiment, so the other experiment gets its own amp.
		assertNotSame(amp, other.externalDevice("amp", "Axon"));
		context.close();

		// The experiment read here holds both devices, amp and led, after logging in again.
		Experiment read = login("alice", "alice-pw").getProjects("p")[0].getExperiments()[0];
		assertEquals("Axon", read.getExternalDevice("amp", "Axon").getManufacturer());
		assertEquals(2, read.getExternalDevices().length);
	}
}
