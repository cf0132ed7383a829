/*
 * Tests the choice of central partition, the online and offline switch, the default encryption key
 * and the help call, working partly through lower-level federation objects. Partitions are added
 * straight to the federation. The central partition is set by name or number, either on the
 * context or statically through the connection file. Results are checked in the context and in the
 * federated-database preferences, often after a new login. Going offline is checked by listing the
 * databases that the local and central partitions contain.
 */
package solvelor;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.joda.time.DateTime;
import org.junit.Assume;
import org.junit.Test;

import com.dorvevik.db.app.ooAPObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.util.ooMap;

public class PartitionsTest extends SolvelorTestCase {

	/**
	 * The partition present from setup: number 1, and the same object as context.getAP().
	 */
	private static final String BOOT = "test.boot";

	/** The program has no way to add a partition, so the test adds one to the federation. */
	private void addPartition(String name) {
		context.beginTransaction();
		context.getFD().newAP(name);
		context.commitTransaction();
	}

	/**
	 * Collects the names of the databases in a partition, inside a transaction it begins and
	 * commits itself.
	 */
	private Set<String> imagesIn(ooAPObj ap) {
		Set<String> names = new HashSet<String>();
		context.beginTransaction();
		for (Iterator<?> i = ap.imagesContainedIn(); i.hasNext();) {
			names.add(((ooDBObj) i.next()).getName());
		}
		context.commitTransaction();
		return names;
	}

	/**
	 * Reads what was saved to the federated-database preferences under the given key.
	 */
	private String preference(String key) {
		return Preferences.federatedDatabasePreferences().getStringForKey(key);
	}

	@Test
	public void centralPartitionIsSetByNameOrNumberAndSurvivesANewConnect() {
		addPartition("central");
		// The static setter works through the connection file, a new login picks up the setting,
		// and it is saved under SOLVELOR_CENTRAL_PARTITION.
		Solvelor.setCentralPartition(connectionFile, "central");
		assertEquals("central", login("alice", "alice-pw").getCentralPartitionName());
		assertEquals("central", preference("SOLVELOR_CENTRAL_PARTITION"));

		// Number 1 selects the boot partition and number 2 the added "central" one.
		Solvelor.setCentralPartition(connectionFile, 1);
		assertEquals(BOOT, login("bob", "bob-pw").getCentralPartitionName());

		context.setCentralPartition(2);
		assertEquals("central", context.getCentralPartitionName());
		context.setCentralPartition(BOOT);
		assertSame(context.getAP(), context.getCentralPartition());
	}

	@Test
	public void emptyOrUnknownPartitionsAreRefusedAndTheSettingIsKept() {
		// Starting from a known setting lets the final check show that no refused call changed it.
		context.setCentralPartition(BOOT);
		List<Runnable> refused = new ArrayList<Runnable>();
		// The cases are an empty name, null, an unknown name, the unknown number 7, and the static
		// forms with an unknown name or number.
		refused.add(new Runnable() { public void run() { context.setCentralPartition(""); } });
		refused.add(new Runnable() { public void run() { context.setCentralPartition((String) null); } });
		refused.add(new Runnable() { public void run() { context.setCentralPartition("nowhere"); } });
		refused.add(new Runnable() { public void run() { context.setCentralPartition(7); } });
		refused.add(new Runnable() { public void run() { Solvelor.setCentralPartition(connectionFile, "nowhere"); } });
		refused.add(new Runnable() { public void run() { Solvelor.setCentralPartition(connectionFile, 7); } });
		for (int i = 0; i < refused.size(); i++) {
			try {
				refused.get(i).run();
				fail("case " + i);
			} catch (SolvelorException e) {
				// refused
			}
		}
		assertEquals(BOOT, login("alice", "alice-pw").getCentralPartitionName());
	}

	/**
	 * Without a setting, the boot partition is used even though "central" exists.
	 */
	@Test
	public void withoutASettingTheLowestNumberedPartitionIsUsedAndTheWarningLoggedOnce() {
		addPartition("central");
		final List<String> warnings = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				if (event.getLevel() == Level.WARN) {
					warnings.add(event.getRenderedMessage());
				}
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		// The appender collects WARN messages, and it is removed in finally so that it does not
		// stay on the shared logger when an assertion fails.
		Solvelor.getLogger().addAppender(appender);
		try {
			assertEquals(BOOT, context.getCentralPartitionName());
			// The second call must not warn again, because the fallback has been saved to the
			// preferences, as the last check shows.
			assertEquals(BOOT, context.getCentralPartitionName());
		} finally {
			Solvelor.getLogger().removeAppender(appender);
		}
		assertEquals(1, warnings.size());
		assertTrue(warnings.get(0), warnings.get(0).contains("Using " + BOOT + " as central partition"));
		assertEquals(BOOT, preference("SOLVELOR_CENTRAL_PARTITION"));
	}

	@Test
	public void offlineInsertsAreRefusedUntilOnlineAgain() {
		assertTrue(context.isOnline());
		assertTrue(context.checkOnline());
		// Going offline keeps the authenticated user.
		context.goOffline();
		assertFalse(context.isOnline());
		assertEquals("alice", context.currentAuthenticatedUser().getUserName());
		try {
			context.insertProject("p", "purpose", new DateTime());
			fail();
		} catch (OfflineInsertException e) {
			// refused
		}
		// A new login is also offline, so the offline state lasts beyond this context.
		assertFalse(login("alice", "alice-pw").isOnline());
		context.goOnline();
		assertTrue(context.isOnline());
		assertEquals("p", context.insertProject("p", "purpose", new DateTime()).getName());
	}

	@Test
	public void aNewContextGoesOfflineWhenTheCentralPartitionCannotBeReached() {
		addPartition("central");
		context.setCentralPartition("central");
		context.beginTransaction();
		// The central partition is marked offline through the federation object.
		context.getCentralPartition().setOnline(false);
		context.commitTransaction();
		// checkOnline reports false, yet isOnline stays true until a query runs and its check
		// switches the context offline.
		assertFalse(context.checkOnline());
		assertTrue(context.isOnline());
		context.query(Project.class, "true").hasNext(); // the query's worker checks
		assertFalse(context.isOnline());
	}

	@Test
	public void goingOfflineFromACentralPartitionKeepsTheSynchronizedDatabasesLocally() {
		addPartition("central");
		context.setCentralPartition("central");
		String synced = context.insertProject("synced", "purpose", new DateTime())
				.insertExperiment("purpose", new DateTime()).getUuid();
		String other = context.insertProject("other", "purpose", new DateTime())
				.insertExperiment("purpose", new DateTime()).getUuid();
		// The synchronization query selects only the project named "synced".
		context.insertSynchronizationQuery("sync", "Project", "name == 'synced'", null);
		String userDB = context.currentAuthenticatedUser().getUserDB().getName();

		context.goOffline();
		assertFalse(context.isOnline());
		ooAPObj local = context.getAP();
		ooAPObj central = context.getCentralPartition();
		// The local partition keeps the synced experiment's database (named by its UUID), the
		// user's database, OVProjects and OVDBUsersAndGroups, but not the other experiment. The
		// central partition keeps all of these plus the other experiment.
		Set<String> kept = imagesIn(local);
		assertTrue(kept.toString(), kept.contains(synced));
		assertTrue(kept.toString(), kept.contains(userDB));
		assertTrue(kept.toString(), kept.contains("OVProjects"));
		assertTrue(kept.toString(), kept.contains("OVDBUsersAndGroups"));
		assertFalse(kept.toString(), kept.contains(other));
		Set<String> centralImages = imagesIn(central);
		assertTrue(centralImages.containsAll(kept));
		assertTrue(centralImages.contains(other));

		context.goOnline();
		assertTrue(context.isOnline());
		assertNotNull(context.insertSource("after"));
	}

	@Test
	public void resourceDatabasesAreKeptLocallyOnlyWhenResourcesAreIncluded() {
		addPartition("central");
		context.setCentralPartition("central");
		Project p = context.insertProject("synced", "purpose", new DateTime());
		context.beginTransaction();
		Resource.insertResource(p, context.currentAuthenticatedUser(), "public.text", new byte[] { 1 }, "r");
		context.commitTransaction();
		context.insertSynchronizationQuery("sync", "Project", "true", null);

		// goOffline(true, false) keeps OVProjects-rsrc locally. After going online again, plain
		// goOffline leaves it only in the central partition.
		context.goOffline(true, false);
		assertTrue(imagesIn(context.getAP()).contains("OVProjects-rsrc"));
		context.goOnline();
		context.goOffline();
		assertFalse(imagesIn(context.getAP()).contains("OVProjects-rsrc"));
		assertTrue(imagesIn(context.getCentralPartition()).contains("OVProjects-rsrc"));
	}

	@Test
	public void goingOfflineFromACentralPartitionNeedsASynchronizationQuery() {
		addPartition("central");
		context.setCentralPartition("central");
		// A plain query is not a synchronization query, so goOffline is refused with this exact
		// message and the context stays online.
		context.insertQuery("plain", "Project", "true", null);
		try {
			context.goOffline();
			fail();
		} catch (SolvelorException e) {
			assertEquals("Must have at least one synchronization query", e.getMessage());
		}
		assertTrue(context.isOnline());
	}

	@Test
	public void defaultEncryptionKeyIsRecordedOnTheProjectsDatabaseAndInThePreferences() {
		context.setDefaultEncryptionKey("key-1");
		assertEquals("key-1", recordedKey());
		// The second key replaces the first, and after logging in again it is in both the
		// projects-database record and the preferences.
		context.setDefaultEncryptionKey("key-2");
		context.close();
		login("alice", "alice-pw");
		assertEquals("key-2", recordedKey());
		assertEquals("key-2", preference("SOLVELOR_DEFAULT_ENCRYPTION_KEY_ID"));
	}

	/**
	 * Reads the default key from the ooMap record in the projects database, inside a transaction
	 * that is committed in finally even if a cast fails.
	 */
	private String recordedKey() {
		context.beginTransaction();
		try {
			ooMap keys = (ooMap) context.dbUtils().getProjectsDB().lookupObj(EncryptionKeyUtilities.ENCRYPTION_KEY_RECORD_NAME);
			return (String) ((MapValueBase) keys.lookup(EncryptionKeyUtilities.DEFAULT_KEY_ID)).getObjectValue();
		} finally {
			context.commitTransaction();
		}
	}

	@Test
	public void helpWithoutADesktopBrowserDoesNothing() {
		// Runs only when headless, where help must return without throwing.
		Assume.assumeTrue(GraphicsEnvironment.isHeadless());
		context.help();
	}
}
