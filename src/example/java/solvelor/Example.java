package solvelor;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import org.joda.time.DateTime;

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

		// a small recording: project, experiment, source, epoch group and one epoch
		if (context.getProjects("demo").length == 0) {
			DateTime start = new DateTime();
			Project project = context.insertProject("demo", "show the library in use", start);
			Experiment experiment = project.insertExperiment("first recordings", start);
			Source mouse = context.insertSource("mouse");
			EpochGroup group = experiment.insertEpochGroup(mouse, "baseline", start);
			Epoch epoch = group.insertEpoch(start, start.plusSeconds(2), "flash", Collections.<String, Object> singletonMap("intensity", 0.5));
			epoch.addTag("good");
		}
		for (Iterator<Epoch> i = context.query(Epoch.class, "protocolID == 'flash'"); i.hasNext();) {
			Epoch epoch = i.next();
			System.out.println("Epoch " + epoch.getURIString() + " tagged " + java.util.Arrays.toString(epoch.getTags()));
		}
		context.close();
	}
}
