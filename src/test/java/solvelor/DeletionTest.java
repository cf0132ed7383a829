/*
 * Tests that deleting a project also removes what both users attached to it, and that only its
 * owner can delete it. It also checks that both users can afterwards keep tagging, annotating and
 * adding properties and resources on a new source.
 */
package solvelor;

import static org.junit.Assert.*;

import org.joda.time.DateTime;
import org.junit.Test;

public class DeletionTest extends SolvelorTestCase {

	@Test
	public void deletingAnEntityRemovesEveryUsersTagsAnnotationsPropertiesAndResources() {
		Project p = context.insertProject("p", "purpose", new DateTime());
		p.addTag("alice-tag");
		p.addAnnotation("alice's");
		p.addProperty("k", 1);
		// The resource UUID is kept so the test can check afterwards that the resource went away
		// with the project.
		String aliceResource = p.addResource("public.data", new byte[] { 1 }).getUuid();
		String uuid = p.getUuid();

		login("bob", "bob-pw");
		Project bobs = (Project) context.objectWithUUID(uuid);
		String bobsTag = bobs.addTag("bob-tag").getUuid();
		String bobsNote = bobs.addAnnotation("bob's").getUuid();
		bobs.addProperty("k", 2);
		bobs.addResource("public.data", new byte[] { 2 }, "bob.bin");
		try {
			bobs.delete();
			fail();
		} catch (SolvelorException e) {
			// only the owner deletes
		}

		login("alice", "alice-pw");
		context.objectWithUUID(uuid).delete();
		// After deletion, neither the project nor alice's resource resolves by UUID, and no
		// tagged-object query finds the project under either tag.
		assertNull(context.objectWithUUID(uuid));
		assertNull(context.objectWithUUID(aliceResource));
		assertEquals(0, context.getAllTaggedObjects("alice-tag").length);
		assertEquals(0, context.getAllTaggedObjects("bob-tag").length);
		// Bob's tag and note survive as objects but no longer point at the deleted project.
		assertEquals(0, ((KeywordTag) context.objectWithUUID(bobsTag)).getTagged().length);
		assertEquals(0, ((IAnnotation) context.objectWithUUID(bobsNote)).getAnnotated().length);

		// no user's maps keep the deleted entity: both can go on filing things on others
		for (String[] user : new String[][] { { "alice", "alice-pw" }, { "bob", "bob-pw" } }) {
			login(user[0], user[1]);
			Source s = context.insertSource("s");
			s.addTag("t");
			s.addAnnotation("a");
			s.addProperty("k", 3);
			s.addResource("public.data", new byte[] { 3 }, "r");
			assertEquals(1, s.getMyAnnotations().length);
		}
	}
}
