/*
 * Checks properties and resources attached to an entity, which are kept per user. getProperty and
 * getMyProperties read only the current user's values, while getProperties maps each user name to
 * that user's map. Resources are listed and read for every user, but removed only from the current
 * user's own set. A resource can also be edited through a local file: edit writes the data out,
 * sync reads the file back into the resource, and releaseLocalFile deletes the file and ends
 * editing, after which sync is refused.
 */
package solvelor;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;

public class PropertiesAndResourcesTest extends SolvelorTestCase {

	/**
	 * Collects the names in iteration order, so comparing against a list also checks that order.
	 */
	static List<String> names(Iterable<Resource> resources) {
		List<String> result = new ArrayList<String>();
		for (Resource r : resources) {
			result.add(r.getName());
		}
		return result;
	}

	@Test
	public void propertiesAreAddedReplacedReadAndRemoved() {
		Project p = context.insertProject("p", "purpose", new DateTime());
		p.addProperty("count", 3);
		p.addProperty("name", "x");
		p.addProperty("count", 4);
		// The int values come back as a Long: the second add replaced 3, and 4 is read as 4L.
		assertEquals(4L, p.getProperty("count"));
		Map<String, Object> mine = new HashMap<String, Object>();
		mine.put("count", 4L);
		mine.put("name", "x");
		assertEquals(mine, p.getMyProperties());
		// The full map is keyed by user name, and the current user's entry equals getMyProperties.
		assertEquals(mine, p.getProperties().get("alice"));

		p.removeProperty("count");
		// Removing a key that is not there throws nothing.
		p.removeProperty("missing");
		assertNull(p.getProperty("count"));
		assertEquals("x", p.getProperty("name"));
		try {
			// A DateTime cannot be stored as a property value, so the add is refused and nothing
			// is kept under the key.
			p.addProperty("when", new DateTime());
			fail();
		} catch (PropertyConversionException e) {
			// refused
		}
		assertNull(p.getProperty("when"));
	}

	@Test
	public void anotherUsersPropertiesAreEveryonesButNotMine() {
		Project p = context.insertProject("p", "purpose", new DateTime());
		p.addProperty("k", "alice's");
		String uuid = p.getUuid();

		login("bob", "bob-pw");
		Project bobs = (Project) context.objectWithUUID(uuid);
		// Reading by key sees only the current user's properties, so the first user's value is
		// hidden here.
		assertNull(bobs.getProperty("k"));
		assertTrue(bobs.getMyProperties().isEmpty());
		bobs.addProperty("k", "bob's");
		// Removing the second user's own k leaves the first user's k in place, as the map below
		// shows.
		bobs.removeProperty("k");
		bobs.addProperty("other", true);
		assertEquals(2, bobs.getProperties().size());
		assertEquals("alice's", bobs.getProperties().get("alice").get("k"));
		assertEquals(true, bobs.getProperties().get("bob").get("other"));
		assertEquals(1, bobs.getMyProperties().size());
	}

	@Test
	public void resourcesAreAddedEditedAndRemoved() throws IOException {
		Project p = context.insertProject("p", "purpose", new DateTime());
		Resource r = p.addResource("public.data", new byte[] { 1, 2 }, "data.bin");
		Resource unnamed = p.addResource("com.adobe.pdf", new byte[] { 3 });
		// With no name given, one is generated and only its prefix is fixed, so the name is read
		// back when the resource is removed later.
		assertTrue(unnamed.getName(), unnamed.getName().startsWith("Project."));
		assertArrayEquals(new byte[] { 1, 2 }, p.getResource("data.bin").getData());
		assertEquals("public.data", r.getUti());
		r.setNotes("notes");
		assertEquals("notes", r.getNotes());

		// The local copy keeps the extension of the resource name.
		File f = r.edit(false);
		assertTrue(f.getName().endsWith(".bin"));
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(f.toPath()));
		Files.write(f.toPath(), new byte[] { 9, 8, 7 });
		r.sync();
		assertArrayEquals(new byte[] { 9, 8, 7 }, r.getData());
		// On Linux /proc/self/fd lists this process's open descriptors, so an equal count before
		// and after a second sync shows that sync closed the file it read.
		int open = new File("/proc/self/fd").list().length;
		r.sync();
		assertEquals("sync leaves no file open", open, new File("/proc/self/fd").list().length);
		// Releasing deletes the local copy and ends editing, so the next sync is refused.
		r.releaseLocalFile();
		assertFalse(f.exists());
		try {
			r.sync();
			fail();
		} catch (SolvelorException e) {
			// not being edited
		}

		r.setName("renamed.bin");
		// The old name no longer finds the renamed resource.
		assertNull(p.getResource("data.bin"));
		p.removeResource("renamed.bin");
		// Only the unnamed resource remains, and it belongs to the current user.
		assertEquals(1, names(p.getResourceIterable()).size());
		assertEquals(1, names(p.getMyResourceIterable()).size());
		assertNull(p.getResource("renamed.bin"));

		// with its last resource gone, the entity's entry goes too, so deleting it is safe
		p.removeResource(unnamed.getName());
		p.delete();
		// The store still takes and returns resources after the delete: the single byte 4 is read
		// back.
		assertEquals(4, context.insertSource("s").addResource("public.data", new byte[] { 4 }).getData()[0]);
	}

	@Test
	public void aResourceHeldAcrossARefusedWriteIsTheOneHandedOut() {
		Project p = context.insertProject("p", "purpose", new DateTime());
		Resource held = p.addResource("public.data", new byte[] { 1 }, "img.tif");
		try {
			p.addResource("public.data", new byte[0], "empty.tif");
			fail();
		} catch (SolvelorException e) {
			// refused: no data
		}
		// The refused add must not replace the resource object already handed out, so the same
		// instance comes back and keeps following its own rename.
		assertSame(held, p.getResource("img.tif"));
		held.setName("img2.tif");
		assertSame(held, p.getResource("img2.tif"));
		assertNull(p.getResource("img.tif"));
	}

	@Test
	public void urlResourceKeepsItsUrl() throws IOException {
		URLResource u = new URLResource();
		u.setUrl(new URL("http://example.com/a"));
		assertEquals(new URL("http://example.com/a"), u.getUrl());
	}

	@Test
	public void anotherUsersResourcesAreEveryonesButNotMine() {
		Project p = context.insertProject("p", "purpose", new DateTime());
		p.addResource("public.data", new byte[] { 1 }, "alice.bin");
		String uuid = p.getUuid();

		login("bob", "bob-pw");
		Project bobs = (Project) context.objectWithUUID(uuid);
		bobs.addResource("public.data", new byte[] { 2 }, "bob.bin");
		// The full listing holds every user's resources, the first user's before the second's,
		// while the "my" listing holds only the current user's.
		assertEquals(java.util.Arrays.asList("alice.bin", "bob.bin"), names(bobs.getResourceIterable()));
		assertEquals(java.util.Arrays.asList("bob.bin"), names(bobs.getMyResourceIterable()));
		// Another user's resource can be read by name.
		assertArrayEquals(new byte[] { 1 }, bobs.getResource("alice.bin").getData());

		// another user's resource is not mine to remove
		bobs.removeResource("alice.bin");
		// The removal raised no exception and the data is unchanged.
		assertArrayEquals(new byte[] { 1 }, bobs.getResource("alice.bin").getData());
	}
}
