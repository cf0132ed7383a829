/*
 * Tests annotations on entities: adding plain, tagged and shared notes, reading them per entity,
 * per tag and per user, removing them, and timeline annotations with start and end times. The last
 * test checks that a second user sees everyone's annotations, sees only its own through the My
 * getters, and cannot remove another user's.
 */
package solvelor;

import static org.junit.Assert.*;
import static solvelor.TagsTest.set;
import static solvelor.TagsTest.uris;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.junit.Test;

public class AnnotationsTest extends SolvelorTestCase {

	/**
	 * Compares annotations by text as a set, so neither order nor duplicates affect the
	 * assertions.
	 */
	static Set<String> texts(IAnnotation[] annotations) {
		Set<String> result = new HashSet<String>();
		for (IAnnotation a : annotations) {
			result.add(a.getText());
		}
		return result;
	}

	@Test
	public void annotationsAreAddedReadAndRemoved() {
		Project p = context.insertProject("p", "purpose", new DateTime());
		Source s = context.insertSource("s");
		IAnnotation plain = s.addAnnotation("plain");
		s.addAnnotation("first", "tag");
		s.addAnnotation("second", "tag");
		Note other = (Note) p.addAnnotation("on the project");
		// Adding an existing note to a second entity returns that same note and links it to both p
		// and s.
		assertSame(other, s.addAnnotation(other));

		assertEquals(set("plain", "first", "second", "on the project"), texts(s.getAnnotations()));
		assertEquals(set("plain", "first", "second", "on the project"), texts(s.getMyAnnotations()));
		assertEquals(set("first", "second"), texts(s.getAnnotationsWithTag("tag")));
		assertEquals(set("first", "second"), texts(s.getMyAnnotationsWithTag("tag")));
		assertEquals(set("first", "second"), texts(context.getAnnotationsWithTag("tag")));
		assertEquals(set("first", "second"), texts(context.getMyAnnotationsWithTag("tag")));
		assertEquals(uris(s), uris((Object[]) plain.getAnnotated()));
		assertEquals(uris(p, s), uris((Object[]) other.getAnnotated()));

		// Removing by tag drops first and second, and removing the plain note unlinks it entirely,
		// while the shared note stays on both entities.
		s.removeAnnotation(plain);
		s.removeAnnotations("tag");
		assertEquals(set("on the project"), texts(s.getAnnotations()));
		assertEquals(0, plain.getAnnotated().length);
		assertEquals(1, p.getAnnotations().length);
	}

	@Test
	public void timelineAnnotationsOnEveryTimelineEntity() {
		DateTime start = new DateTime(2020, 1, 1, 0, 0);
		DateTime end = start.plusHours(1);
		Project p = context.insertProject("p", "purpose", start);
		Experiment e = p.insertExperiment("e", start);
		EpochGroup g = e.insertEpochGroup(context.insertSource("s"), "g", start, end);
		Epoch epoch = g.insertEpoch(start, end, "protocol", new HashMap<String, Object>());

		// A timeline annotation given one time gets that time as both its start and its end.
		TimelineAnnotation a = epoch.addAnnotation("at", start);
		assertEquals(start.getMillis(), a.getStartTime().getMillis());
		assertEquals(start.getMillis(), a.getEndTime().getMillis());
		a = g.addAnnotation("span", "tag", start, end);
		assertEquals(end.getMillis(), a.getEndTime().getMillis());
		assertEquals(set("span"), texts(g.getAnnotationsWithTag("tag")));
		e.addAnnotation("exp", "tag", start);
		p.addAnnotation("proj", start, end);
		assertEquals(set("at"), texts(epoch.getAnnotations()));
		assertEquals(set("exp"), texts(e.getAnnotations()));
		assertEquals(set("proj"), texts(p.getMyAnnotations()));
		// Only the epoch group and experiment annotations were tagged, so the context-wide tag
		// search finds exactly those two.
		assertEquals(set("span", "exp"), texts(context.getAnnotationsWithTag("tag")));
	}

	@Test
	public void anotherUsersAnnotationsAreEveryonesButOnlyItsOwnerRemovesThem() {
		Project p = context.insertProject("p", "purpose", new DateTime());
		IAnnotation alices = p.addAnnotation("alice's", "tag");
		String uuid = p.getUuid();
		String alicesUuid = alices.getUuid();

		// The project is found again by UUID in the new user's session.
		login("bob", "bob-pw");
		Project bobs = (Project) context.objectWithUUID(uuid);
		bobs.addAnnotation("bob's", "tag");
		assertEquals(set("alice's", "bob's"), texts(bobs.getAnnotations()));
		assertEquals(set("bob's"), texts(bobs.getMyAnnotations()));
		assertEquals(set("alice's", "bob's"), texts(bobs.getAnnotationsWithTag("tag")));
		assertEquals(set("bob's"), texts(bobs.getMyAnnotationsWithTag("tag")));
		assertEquals(set("alice's", "bob's"), texts(context.getAnnotationsWithTag("tag")));
		assertEquals(set("bob's"), texts(context.getMyAnnotationsWithTag("tag")));

		try {
			bobs.removeAnnotation((IAnnotation) context.objectWithUUID(alicesUuid));
			fail();
		} catch (SolvelorException e) {
			// only the owner may
		}
		// Removing by tag as bob takes only bob's tagged note and leaves alice's in place without
		// error.
		bobs.removeAnnotations("tag");
		assertEquals(set("alice's"), texts(bobs.getAnnotations()));
	}
}
