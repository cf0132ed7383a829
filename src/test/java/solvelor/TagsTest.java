/*
 * Exercises keyword tagging of projects and experiments through the shared test context: adding,
 * reading, sharing tags between users and removing them. The helpers turn entity and tag arrays
 * into sets, so those comparisons ignore order, while tag-name arrays are compared directly, so
 * their sorted order is asserted. The cross-user test records UUIDs before logging in as another
 * user and re-fetches the objects by UUID afterwards.
 */
package solvelor;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.junit.Test;

public class TagsTest extends SolvelorTestCase {

	/**
	 * Casts each argument to EntityBase, so passing a non-entity throws ClassCastException; equal
	 * URIs collapse into one entry.
	 */
	static Set<String> uris(Object... entities) {
		Set<String> result = new HashSet<String>();
		for (Object e : entities) {
			result.add(((EntityBase) e).getURIString());
		}
		return result;
	}

	static Set<String> tagNames(KeywordTag[] tags) {
		Set<String> names = new HashSet<String>();
		for (KeywordTag t : tags) {
			names.add(t.getTag());
		}
		return names;
	}

	static Set<String> set(String... items) {
		return new HashSet<String>(Arrays.asList(items));
	}

	@Test
	public void tagsAreAddedReadAndRemoved() {
		Project p = context.insertProject("p", "purpose", new DateTime());
		KeywordTag tag = p.addTag("it's");
		p.addTag("b");
		// "b" comes before "it's" although it was added second, so tag names come back sorted.
		assertArrayEquals(new String[] { "b", "it's" }, p.getTags());
		assertArrayEquals(new String[] { "b", "it's" }, p.getMyTags());
		assertEquals(set("b", "it's"), tagNames(p.getKeywordTags()));
		assertEquals(set("b", "it's"), tagNames(p.getMyKeywordTags()));
		// The cast makes the returned array the varargs array itself, so each tagged object is its
		// own argument.
		assertEquals(uris(p), uris((Object[]) tag.getTagged()));
		// Adding a name the user already has returns the existing tag rather than a second one.
		assertEquals(tag.getURIString(), p.addTag("it's").getURIString());

		assertEquals(set("b", "it's"), tagNames(context.getTags()));
		assertEquals(set("b", "it's"), tagNames(context.getAllTags()));
		assertEquals(uris(p), uris((Object[]) context.getTaggedObjects("it's")));
		assertEquals(uris(p), uris((Object[]) context.getAllTaggedObjects("it's")));

		p.removeTag("it's");
		assertArrayEquals(new String[] { "b" }, p.getTags());
		// Removal works by tag object as well as by name.
		p.removeTag(p.getMyKeywordTags()[0]);
		assertEquals(0, p.getTags().length);
		assertEquals(0, tag.getTagged().length);
		assertEquals(0, context.getTaggedObjects("it's").length);
	}

	@Test
	public void anotherUsersTagsAreEveryonesButNotMine() {
		Project p = context.insertProject("p", "purpose", new DateTime());
		p.addTag("shared");
		p.addTag("alice-only");
		Experiment e = p.insertExperiment("e", new DateTime());
		String uuid = p.getUuid();
		String experimentUuid = e.getUuid();

		login("bob", "bob-pw");
		Project bobs = (Project) context.objectWithUUID(uuid);
		EntityBase experiment = context.objectWithUUID(experimentUuid);
		bobs.addTag("bob-tag");
		((Experiment) experiment).addTag("shared");
		// The project shows every user's tags merged and deduplicated, while getMyTags and
		// context.getTags keep only the current user's.
		assertArrayEquals(new String[] { "alice-only", "bob-tag", "shared" }, bobs.getTags());
		assertArrayEquals(new String[] { "bob-tag" }, bobs.getMyTags());
		assertEquals(set("bob-tag", "shared"), tagNames(context.getTags()));
		assertEquals(set("alice-only", "bob-tag", "shared"), tagNames(context.getAllTags()));
		assertEquals(uris(experiment), uris((Object[]) context.getTaggedObjects("shared")));
		// Alice's "shared" tag sits on the project and Bob's on the experiment, so only the
		// all-users lookup returns both.
		assertEquals(uris(bobs, experiment), uris((Object[]) context.getAllTaggedObjects("shared")));

		// only my tag of that name goes; another user's tag object is not mine to remove
		bobs.removeTag("shared");
		bobs.removeTag("bob-tag");
		// After Bob's own tags are gone, the first remaining tag belongs to Alice, and removing it
		// leaves the tag list unchanged.
		bobs.removeTag(bobs.getKeywordTags()[0]);
		assertArrayEquals(new String[] { "alice-only", "shared" }, bobs.getTags());
	}

	@Test
	public void afterAnAbortedTransactionTheOwnerStillRemovesATagByName() {
		Project p = context.insertProject("p", "purpose", new DateTime());
		p.addTag("x");
		try {
			// A null purpose fails validation and aborts the transaction; the test then checks the
			// earlier project still has its owner and can drop its tag.
			context.insertProject("q", null, new DateTime());
			fail();
		} catch (EntityValidationException e) {
			// aborted
		}
		assertSame(context.currentAuthenticatedUser(), p.getOwner());
		p.removeTag("x");
		assertEquals(0, p.getTags().length);
	}
}
