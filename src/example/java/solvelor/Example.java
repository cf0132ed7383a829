package solvelor;

import java.io.File;
import java.io.IOException;

/**
 * A short tour of the library. It first does the administrator's part (creates the connection
 * file and the first user), then logs in and uses the public API.
 */
public class Example {

	public static void main(String[] args) throws IOException {
		File connectionFile = new File(args.length > 0 ? args[0] : "example.boot");
		connectionFile.getAbsoluteFile().getParentFile().mkdirs();
		connectionFile.createNewFile();
		String path = connectionFile.getAbsolutePath();

		DataContext context;
		try {
			context = Solvelor.connect(path, "admin", "secret");
		} catch (SolvelorException e) {
			// the administrator's part: the first user
			Solvelor.connect(path).addUserUnauthenticated("admin", "secret");
			context = Solvelor.connect(path, "admin", "secret");
		}
		System.out.println("Logged in as " + context.currentAuthenticatedUser().getUserName());
		if (!java.util.Arrays.asList(context.getUserNames()).contains("alice")) {
			context.addUser("alice", "wonderland");
		}
		System.out.println("Users: " + java.util.Arrays.toString(context.getUserNames()));
		context.close();
	}
}
