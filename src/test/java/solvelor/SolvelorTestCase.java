package solvelor;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Each test gets its own connection file in a temporary folder, with the users "alice" and
 * "bob", and a context logged in as alice.
 */
public abstract class SolvelorTestCase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected String connectionFile;
	protected DataContext context;

	@Before
	public void createDatabase() throws IOException {
		connectionFile = folder.newFile("test.boot").getAbsolutePath();
		Solvelor.connect(connectionFile).addUserUnauthenticated("alice", "alice-pw");
		context = Solvelor.connect(connectionFile, "alice", "alice-pw");
		context.addUser("bob", "bob-pw");
	}

	@After
	public void closeContext() {
		if (context != null && !context.isClosed()) {
			context.close();
		}
	}

	/** The items as a set, to compare results whose order is not defined. */
	@SafeVarargs
	protected static <T> HashSet<T> set(T... items) {
		return new HashSet<T>(Arrays.asList(items));
	}

	/** Connects anew (closing the current context) and logs in. */
	protected DataContext login(String user, String password) {
		context = Solvelor.connect(connectionFile, user, password);
		return context;
	}
}
