package solvelor;

import static org.junit.Assert.*;

import org.joda.time.DateTime;
import org.junit.Test;

public class DeletionTest extends SolvelorTestCase {

	@Test
	public void deletingAnEntityRemovesEveryUsersTagsAnnotationsAndProperties() {
		Project p = context.insertProject("p", "purpose", new DateTime());
		p.addTag("alice-tag");
		p.addAnnotation("alice's");
		p.addProperty("k", 1);
		String uuid = p.getUuid();

		login("bob", "bob-pw");
		Project bobs = (Project) context.objectWithUUID(uuid);
		String bobsTag = bobs.addTag("bob-tag").getUuid();
		String bobsNote = bobs.addAnnotation("bob's").getUuid();
		bobs.addProperty("k", 2);
		try {
			bobs.delete();
			fail();
		} catch (SolvelorException e) {
			// only the owner deletes
		}

		login("alice", "alice-pw");
		context.objectWithUUID(uuid).delete();
		assertNull(context.objectWithUUID(uuid));
		assertEquals(0, context.getAllTaggedObjects("alice-tag").length);
		assertEquals(0, context.getAllTaggedObjects("bob-tag").length);
		assertEquals(0, ((KeywordTag) context.objectWithUUID(bobsTag)).getTagged().length);
		assertEquals(0, ((IAnnotation) context.objectWithUUID(bobsNote)).getAnnotated().length);
		context.beginTransaction();
		for (java.util.Iterator<User> users = context.getUsersIterator(); users.hasNext();) {
			User u = users.next();
			assertTrue(u.getUserName(), u.getKeywordsAssociationMap().isEmpty());
			assertTrue(u.getAnnotationsAssociationMap().isEmpty());
			assertTrue(u.getPropertiesAssociationMap().isEmpty());
		}
		context.commitTransaction();
	}
}
