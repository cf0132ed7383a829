/*
 * Covers connecting, logging in, managing users and passwords, transaction persistence across
 * reconnects, and logging configuration. Each test starts from a context logged in as alice, with
 * alice and bob as the existing users. Several tests close the context and call login again, so
 * that committed data and new passwords are read back through a fresh connection.
 */
package solvelor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.junit.Test;

public class UsersTest extends SolvelorTestCase {

	@Test
	public void connectToMissingFileIsRefused() {
		// Builds a path under the folder root that is never created.
		String missing = new File(folder.getRoot(), "missing.boot").getAbsolutePath();
		try {
			Solvelor.connect(missing);
			fail();
		} catch (SolvelorException e) {
			// The message embeds the exact absolute path that was requested.
			assertEquals("Unable to find Solvelor database at " + missing, e.getMessage());
		}
	}

	@Test
	public void loginNamesTheUser() {
		assertEquals("alice", context.currentAuthenticatedUser().getUserName());
		// Logging in also makes the context the one returned by Solvelor.getContext.
		assertSame(context, Solvelor.getContext());
	}

	@Test
	public void wrongPasswordAndUnknownUserAreRefused() {
		// Tries a known user with a bad password, then an unknown user with a valid password; both
		// must throw.
		for (String[] credentials : new String[][] { { "alice", "wrong" }, { "nobody", "alice-pw" } }) {
			try {
				login(credentials[0], credentials[1]);
				fail(credentials[0]);
			} catch (SolvelorException e) {
				// refused
			}
		}
	}

	@Test
	public void addUserListsUsersSortedAndRefusesDuplicates() {
		context.addUser("aaron", "pw");
		// Names come back sorted, so "aaron" precedes the existing alice and bob.
		assertArrayEquals(new String[] { "aaron", "alice", "bob" }, context.getUserNames());
		List<String> names = new ArrayList<String>();
		for (Iterator<User> i = context.getUsersIterator(); i.hasNext();) {
			names.add(i.next().getUserName());
		}
		assertEquals(3, names.size());
		try {
			context.addUser("bob", "other");
			fail();
		} catch (SolvelorException e) {
			// Only containment is checked, so the message may carry extra text around this
			// sentence.
			assertTrue(e.getMessage(), e.getMessage().contains("User bob already exists."));
		}
	}

	@Test
	public void changePasswordWorksAtTheNextConnect() {
		try {
			// The old password must match before a change is accepted.
			context.changePassword("wrong", "new-pw");
			fail();
		} catch (SolvelorException e) {
			// refused
		}
		context.changePassword("alice-pw", "new-pw");
		// Closing forces the new password to be checked by a fresh connect.
		context.close();
		assertTrue(context.isClosed());
		assertEquals("alice", login("alice", "new-pw").currentAuthenticatedUser().getUserName());
	}

	@Test
	public void logoutLeavesNoUser() {
		context.logout();
		assertNull(context.currentAuthenticatedUser());
		try {
			context.addUser("carol", "pw");
			fail();
		} catch (SolvelorException e) {
			// needs a logged-in user
		}
	}

	@Test
	public void committedDataSurvivesAReconnectAndAbortedDataDoesNot() {
		context.beginTransaction();
		context.addUser("carol", "pw");
		context.abortTransaction();
		context.addUser("dave", "pw");
		context.close();
		// Carol was added inside an aborted transaction and is gone; Dave, added after it, is
		// still there after reconnecting as bob.
		assertArrayEquals(new String[] { "alice", "bob", "dave" }, login("bob", "bob-pw").getUserNames());
	}

	@Test
	public void loggingGoesToTheNamedFile() throws Exception {
		File log = folder.newFile("solvelor.log");
		// The logger is named by the file path; disabling detaches the file, so the second message
		// must be absent.
		Solvelor.enableLogging(Solvelor.LogLevel.INFO, log.getAbsolutePath());
		Solvelor.getLogger(log.getAbsolutePath()).info("hello from the test");
		Solvelor.disableLoggingToFile(log.getAbsolutePath());
		Solvelor.getLogger(log.getAbsolutePath()).info("not in the file");
		String written = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(written, written.contains("hello from the test"));
		assertFalse(written, written.contains("not in the file"));
	}

	@Test
	public void loggingFromAnXmlFileAndSwitchingTheConsoleOff() throws Exception {
		File log = folder.newFile("xml.log");
		File xml = folder.newFile("log4j.xml");
		// The configuration declares a file appender writing to the log path and a logger named
		// after that path at info level.
		String config = "<?xml version=\"1.0\"?><!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\">"
				+ "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
				+ "<appender name=\"file\" class=\"org.apache.log4j.FileAppender\"><param name=\"File\" value=\"" + log.getAbsolutePath() + "\"/>"
				+ "<layout class=\"org.apache.log4j.SimpleLayout\"/></appender>"
				+ "<logger name=\"" + log.getAbsolutePath() + "\"><level value=\"info\"/><appender-ref ref=\"file\"/></logger>"
				+ "</log4j:configuration>";
		Files.write(xml.toPath(), config.getBytes("UTF-8"));
		Solvelor.enableLoggingFromXmlFile(xml.getAbsolutePath());
		Solvelor.getLogger(log.getAbsolutePath()).info("configured by xml");
		String written = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(written, written.contains("configured by xml"));

		Solvelor.disableLoggingToConsole();
		// With the console switched off, the default logger is disabled even for FATAL, and the
		// argument-free enableLogging turns info back on.
		assertFalse(Solvelor.getLogger().isEnabledFor(Level.FATAL));
		Solvelor.enableLogging();
		assertTrue(Solvelor.getLogger().isInfoEnabled());
	}
}
