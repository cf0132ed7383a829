/*
 * Checks the source tree and its links. Sources are created at the top or under a parent, labels
 * may repeat, and a label lookup searches the whole store, a parent's direct children or an
 * experiment's sources. Links to experiments and epoch groups are read from the source side,
 * including the experiments of descendants. A source may be deleted only by its owner and only
 * while it has no epoch group or experiment links, and its children go with it.
 */
package solvelor;

import static org.junit.Assert.*;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class SourcesTest extends SolvelorTestCase {

	private final DateTime start = new DateTime(2024, 3, 5, 9, 30, 0, 0, DateTimeZone.UTC);

	@Test
	public void sourcesFormATreeLinkedToExperiments() {
		Source mouse = context.insertSource("mouse");
		Source rat = context.insertSource("rat");
		Source cell = mouse.insertSource("cell");
		// A repeated label under the same parent gives a second, separate source.
		Source cell2 = mouse.insertSource("cell");
		Source leaf = cell.insertSource("leaf");

		assertEquals(set(mouse, rat, cell, cell2, leaf), set(context.getSources()));
		assertArrayEquals(new Source[] { rat }, context.getSources("rat"));
		assertEquals(set(cell, cell2), set(context.getSources("cell")));
		assertEquals(set(cell, cell2), set(mouse.getChildren()));
		assertEquals(set(cell, cell2), set(mouse.getChildren("cell")));
		// Only direct children are searched, so the grandchild leaf is not found.
		assertEquals(0, mouse.getChildren("leaf").length);
		assertSame(mouse, cell.getParent());
		assertNull(mouse.getParent());
		// The parent root is the top of the chain, leaf to cell to mouse.
		assertSame(mouse, leaf.getParentRoot());
		// cell has a child, so the childless descendants of mouse are leaf and cell2.
		assertEquals(set(leaf, cell2), set(mouse.getChildlessDescendants()));

		Project p = context.insertProject("p", "purpose", start);
		Experiment e1 = p.insertExperiment("e1", start);
		Experiment e2 = p.insertExperiment("e2", start.plusDays(1));
		mouse.addExperiment(e1);
		cell.addExperiment(e2);
		e2.addSource(rat);
		// A source made from an experiment is linked to it.
		Source made = e2.insertSource("made");
		assertArrayEquals(new Experiment[] { e1 }, mouse.getExperiments());
		// getAllExperiments also collects the experiments of descendants: e1 directly and e2
		// through cell.
		assertEquals(set(e1, e2), set(mouse.getAllExperiments()));
		assertArrayEquals(new Source[] { mouse }, e1.getSources());
		// e2's sources: cell linked from the source side, rat from the experiment side, and made
		// created by it.
		assertEquals(set(cell, rat, made), set(e2.getSources()));
		assertArrayEquals(new Source[] { made }, e2.getSources("made"));
		assertArrayEquals(new Experiment[] { e2 }, made.getExperiments());

		EpochGroup g = e1.insertEpochGroup(cell, "group", start);
		EpochGroup h = e1.insertEpochGroup(cell, "other", start.plusHours(1));
		assertArrayEquals(new EpochGroup[] { g, h }, cell.getEpochGroups());
		assertArrayEquals(new EpochGroup[] { h }, cell.getEpochGroups("other"));
		context.close();

		login("alice", "alice-pw");
		Source[] roots = context.getSources("mouse");
		assertEquals(1, roots.length);
		assertEquals(2, roots[0].getChildren("cell").length);
		// After reconnecting the children come back in no fixed order, so the test looks for leaf
		// under whichever cell has a child.
		assertEquals("leaf", roots[0].getChildren()[0].getChildren().length == 1
				? roots[0].getChildren()[0].getChildren()[0].getLabel()
				: roots[0].getChildren()[1].getChildren()[0].getLabel());
	}

	@Test
	public void aLabelWithAnApostropheIsFound() {
		Source s = context.insertSource("Alice's mouse");
		assertArrayEquals(new Source[] { s }, context.getSources("Alice's mouse"));
	}

	@Test
	public void onlyTheOwnerDeletesAnUnusedSourceAndItIsGoneEverywhere() {
		Source mouse = context.insertSource("mouse");
		Source child = mouse.insertSource("child");
		mouse.insertSource("kept until mouse goes").insertSource("grandchild");
		Experiment e = context.insertProject("p", "purpose", start).insertExperiment("e", start);
		Source used = e.insertSource("used");
		String uuid = child.getUuid();

		try {
			// A link to an experiment is enough to block deletion.
			used.delete();
			fail();
		} catch (SolvelorException ex) {
			assertEquals("Source has EpochGroup and/or Experiment relationships", ex.getMessage());
		}

		login("bob", "bob-pw");
		try {
			((Source) context.objectWithUUID(uuid)).delete();
			fail();
		} catch (SolvelorException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("only the owner of an object can delete it"));
		}

		login("alice", "alice-pw");
		mouse = context.getSources("mouse")[0];
		// The deleted child's sibling and that sibling's child remain.
		mouse.getChildren("child")[0].delete();
		assertEquals(1, mouse.getChildren().length);
		assertEquals(0, mouse.getChildren("child").length);
		assertEquals("grandchild", mouse.getChildlessDescendants()[0].getLabel());
		assertNull(context.objectWithUUID(uuid));
		// the children go with their parent
		mouse.delete();
		assertEquals(0, context.getSources("mouse").length);
		assertFalse(context.query(Source.class, "label == 'child'").hasNext());
		// After mouse went with its remaining child and grandchild, only the experiment's source
		// is left.
		assertEquals(1, context.getSources().length);
	}
}
