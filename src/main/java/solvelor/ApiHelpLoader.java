package solvelor;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Opens the API documentation of Solvelor classes in the system browser.
 * <p>
 * The documentation is the javadoc built beside the library: {@code reports/apidocs} in the folder
 * that holds the library's classes folder or jar (where {@code mvn javadoc:javadoc} writes it,
 * {@code target/reports/apidocs}).
 */
class ApiHelpLoader {

	private static final String API_DOCS_PATH = "reports" + File.separator + "apidocs";

	private ApiHelpLoader() {
	}

	/**
	 * Open the API documentation page of {@code c} in the system browser. Does nothing when there
	 * is no desktop to browse with (e.g. headless).
	 * @param c the documented class
	 */
	static void browseClassJavaDoc(Class<?> c) {
		if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()
				|| !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			return;
		}

		CodeSource source = c.getProtectionDomain().getCodeSource();
		if (source == null) {
			return;
		}

		try {
			File library = new File(source.getLocation().toURI());
			File docs = new File(library.getParentFile(), API_DOCS_PATH);
			File page = new File(docs, c.getName().replace('.', File.separatorChar) + ".html");
			Desktop.getDesktop().browse(page.toURI());
		} catch (URISyntaxException e) {
			throw new SolvelorException("Unable to open API documentation for " + c.getName(), e);
		} catch (IOException e) {
			throw new SolvelorException("Unable to open API documentation for " + c.getName(), e);
		}
	}
}
