package solvelor;

import com.dorvevik.db.app.ooObj;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Store and manage file resources inside of Solvelor. For large resources it
 * may be useful to store such files as a Resource.
 *
 *
 */
public class Resource extends AnnotatableEntityBase {
	private transient File workingFile;
	private final static String RSRC_DB_NAME_SUFFIX = "-rsrc";
	private byte[] data;
	private String uti;
	private String notes;
	private String name;

	static Resource insertResource(
			final EntityBase target,
			final User owner,
            final String uti,
            final byte[] data,
            final String name) {
        if(uti == null) throw new IllegalArgumentException("Resource UTI may not be null.");
		final String resourceDBName = target.getContainer().getDB().getName() + RSRC_DB_NAME_SUFFIX;
		if (!target.getSession().getFD().hasDB(resourceDBName)) {
			target.getContext().dbUtils().newDB(resourceDBName);
		}
		final Resource r = new Resource(target.getSession()
				.getFD().lookupDB(resourceDBName).getDefaultContainer(), owner);
        r.setUti(uti);
        r.setData(data);
		if(name == null) {
            r.setName(target.getClass().toString().substring(15) + "." + r.getUuid());
        } else {
            r.setName(name);
        }
        target.addResource(r);

		return r;
	}

    /**
     * Database constructor
     */
    protected Resource() {}

	/**
	 * Create a new, empty resource.
	 *
	 * @param scope the database scope of the resource
	 * @param owner the owner of the resource
	 */
	protected Resource(final ooObj scope, final User owner) {
        super(scope, owner);
	}

	/**
	 * If this resource is currently being edited, then return the temporary file.
	 * @return null or the edited file
	 */
	private synchronized File getWorkingFile() {
		return workingFile;
	}

	/**
	 * Set the temporary working file
	 */
	private synchronized void setWorkingFile(final File workingFile) {
		this.workingFile = workingFile;
	}

	/**
	 * Get the data for this resource.
	 *
	 * @return the resource data
	 */
	public byte[] getData() {
		return transactionWrapped(new Callable<byte[]>() {
			public byte[] call() throws Exception {
                fetch();
				return data;
			}
		});
	}

	private void setData(final byte[] newValue) {
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				markModified();
				data = newValue;
			}
		});
	}

	/* === EntityBase === */

	@Override
	public ValidationResult validate() {
		ValidationResult m = super.validate();

        if (getData() == null || getData().length == 0)
            m.put("Data", getData());

        if (getUti() == null || getUti().isEmpty())
            m.put("Uti", getUti());

		return m;
	}

	/* === Public Properties === */

	/**
	 * Get the type of the resource.
	 *
	 * @return the Uniform Type Identifier for the resource.
	 */
	public String getUti() {
		return transactionWrapped(new Callable<String>() {
			public String call() throws Exception {
                fetch();
				return uti;
			}
		});
	}

	private void setUti(final String value) {
		markModified();
		uti = value;
	}

	/**
	 * Get the name of this Resource.
	 *
	 * @return the name of the Resource or null if no name has been set
	 */
	public String getName() {
		return transactionWrapped(new Callable<String>() {
			public String call() throws Exception {
                fetch();
				return name;
			}
		});
	}

	/**
	 * Set the Resource name.
	 *
	 * @param newName named to associate with the resource
	 */
	public void setName(final String newName) {
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				markModified();
				name = newName;
			}
		});
	}

    /**
     * Notes
     *
     * @return notes (possibly null) associated with the resource
     */
	public String getNotes() {
		return transactionWrapped(new Callable<String>() {
			public String call() throws Exception {
                fetch();
				return notes;
			}
		});
	}


    /**
     * Set the notes field
     *
     * @param newValue the new value
     */
    public void setNotes(final String newValue) {
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				markModified();
				notes = newValue;
			}
		});
    }

	/* === Protected "File-like" API === */

	/**
	 * Generate a default filename (without extension) for the local copy of this resource
	 */
	private String generateName() {
		final File file = getWorkingFile();
		if (file == null) {
			final String n = getName();
			if (n != null) {
				return n;
			}
			return getUti() + '.' + getUuid();
		}
		return file.getName();
	}

	/**
	 * Create a temporary file with the contents of this resource;
	 * edit the file with the application registered for the
	 * file extension.
	 *
	 * @return the local file
	 * @throws SolvelorException
	 */
	public synchronized File edit() {
		return edit(true);
	}

	/**
	 * Create a temporary file with the contents of this resource.
	 *
	 * @return the local file
	 * @throws SolvelorException
	 */
	public synchronized File edit(final boolean open) {
		try {
			final File f = getLocalFile();
			if(open) {
				Desktop.getDesktop().edit(f);
			}
			return f;
		}
		catch (IOException e) {
			throw new SolvelorException("Unable to edit resource file", e);
		}
	}

	/**
	 * Create a temporary file with the contents of this resource
	 *
	 * @return the local file
	 * @throws SolvelorException on IO errors
	 */
	protected File getLocalFile() {
		try {
			if (getWorkingFile() == null) {
				setWorkingFile(Files.createTempFile(generateName(), getExtension() == null ? "" : ("." + getExtension())).toFile());
			}
			final OutputStream outStream = new BufferedOutputStream(new FileOutputStream(getWorkingFile()));
			try {
				outStream.write(getData());
			} finally {
				outStream.close();
			}
			return getWorkingFile();
		}
		catch (IOException e) {
			throw new SolvelorException("Unable to save resource file", e);
		}
	}

	/**
	 * Release local file resources.
	 */
	public synchronized void releaseLocalFile() {
		if (getWorkingFile() != null) {
			getWorkingFile().delete();
			setWorkingFile(null);
		}
	}

	/**
	 * Synchronize Resource data with local file on disk.
	 *
	 * Throws a runtime exception if the Resource is not being edited or is
	 * larger than Integer.MAX_VALUE bytes.
	 */
	public synchronized void sync() {
		if (getWorkingFile() == null) {
			throw new SolvelorException("Resource is not being edited.");
		}
		if (getWorkingFile().length() > Integer.MAX_VALUE) {
			throw new SolvelorException("Unable to store file resources larger than " + Integer.toString(Integer.MAX_VALUE) + " bytes.");
		}

		try (final InputStream inStream = new BufferedInputStream(new FileInputStream(getWorkingFile()))) {
			final byte[] bytes = new byte[(int)getWorkingFile().length()];
			final int nBytes = inStream.read(bytes);

			if (nBytes != getWorkingFile().length()) {
				throw new SolvelorException("Unable to read resource data");
			}

			setData(bytes);

		} catch (Exception e) {
			throw new SolvelorException(
					"Unable to synchronize Resource with file on disk",
					e);
		}
	}

	/**
	 * Get a suitable file extension based on the UTI
	 */
	private String getExtension() {
		return extensionForUTI(getUti());
	}


	/**
	 * Get a suitable file extension for a UTI.
	 * <p>
	 * Note that a single UTI may have several file extensions.
	 *
	 * @param uti the Uniform Type Identifier
	 * @return the file extension (without a dot) associated with the UTI
	 */
	static public String extensionForUTI(String uti) {
		final Iterator<String> itr = extensionsForUTI(uti).iterator();
		if (itr.hasNext()) {
			return itr.next();
		}
		return null;
	}

	/**
	 * Get a set of file extensions for a UTI.
	 * <p>
	 * Note that a single UTI may have several file extensions.
	 *
	 * @param uti the Uniform Type Identifier
	 * @return the file extensions (without dots) associated with the UTI.
	 */
	static Set<String> extensionsForUTI(String uti) {
		if (uti == null) {
			throw new IllegalArgumentException("uti may not be null.");
		}
		if (extensionMap.containsKey(uti)) {
			return extensionMap.get(uti);
		}
		return new HashSet<String>();
	}

	/**
	 * Get a suitable UTI for a particular file extension. If no known
	 * extensions match, then null is returned.
	 *
	 * @param ext the file extension, with or without a leading dot
	 * @return a UTI or null if there is no known UTI for the extension
	 */
	static public String UTIForExtension(String ext) {
		String normalizedExt = ext.trim().toLowerCase();
		if(normalizedExt.startsWith(".")) {
			normalizedExt = normalizedExt.substring(1);
		}
		if (UTIMap.containsKey(normalizedExt)) {
			return UTIMap.get(normalizedExt);
		}
		return null;
	}


	/* == DBObject == */

	@Override
	public String toString() {
		String s = super.toString()
				+ getName()
				+ "\nFile ";
		if (getWorkingFile() != null) {
			s += "path: " + getWorkingFile() + "\n     ";
		}
		s += "type: " + getUti() + "\n";
		return s;
	}

	@Override
	protected void accept(final SolvelorVisitor v, final boolean followAllLinks) {
		super.accept(v, followAllLinks);
		// no relationships.
	}


    /* === Static Data === */

	private static final Map<String, String> UTIMap;
	private static final Map<String, Set<String>> extensionMap;

	static {
		Map<String, String> utiMap = new HashMap<String, String>();

		utiMap.put("bin", "public.data"); //generic binary data
		utiMap.put("tiff", "public.tiff");
		utiMap.put("tif", "public.tiff");
		utiMap.put("avi", "public.avi");
		utiMap.put("mp4", "public.mpeg-4");
		utiMap.put("mov", "com.apple.quicktime-movie");
		utiMap.put("pdf", "com.adobe.pdf");

		utiMap.put("mat", "com.mathworks.workspace");
		utiMap.put("fig", "com.mathworks.figure");
		utiMap.put("m", "com.mathworks.matlab-source");
		utiMap.put("tar", "org.gnu.gnu-tar-archive");
		utiMap.put("gz", "org.gnu.gnu-zip-archive");
		utiMap.put("tgz", "org.gnu.gnu-zip-tar-archive");
		utiMap.put("zip", "com.pkware.zip-archive");

		Map<String, Set<String>> extMap = new HashMap<String, Set<String>>();
		extMap.put("public.data", new HashSet<String>());
		extMap.get("public.data").add("bin");

		extMap.put("public.tiff", new HashSet<String>());
		extMap.get("public.tiff").add("tiff");
		extMap.get("public.tiff").add("tif");

		extMap.put("public.avi", new HashSet<String>());
		extMap.get("public.avi").add("avi");

		extMap.put("public.mpeg-4", new HashSet<String>());
		extMap.get("public.mpeg-4").add("mp4");

		extMap.put("com.apple.quicktime-movie", new HashSet<String>());
		extMap.get("com.apple.quicktime-movie").add("mov");

		extMap.put("com.adobe.pdf", new HashSet<String>());
		extMap.get("com.adobe.pdf").add("pdf");

		extMap.put("com.mathworks.workspace", new HashSet<String>());
		extMap.get("com.mathworks.workspace").add("mat");

		extMap.put("com.mathworks.figure", new HashSet<String>());
		extMap.get("com.mathworks.figure").add("fig");

		extMap.put("com.mathworks.matlab-source", new HashSet<String>());
		extMap.get("com.mathworks.matlab-source").add("m");

		extMap.put("org.gnu.gnu-tar-archive", new HashSet<String>());
		extMap.get("org.gnu.gnu-tar-archive").add("tar");

		extMap.put("org.gnu.gnu-zip-archive", new HashSet<String>());
		extMap.get("org.gnu.gnu-zip-archive").add("gz");

		extMap.put("org.gnu.gnu-zip-tar-archive", new HashSet<String>());
		extMap.get("org.gnu.gnu-zip-tar-archive").add("tgz");

		extMap.put("com.pkware.zip-archive", new HashSet<String>());
		extMap.get("com.pkware.zip-archive").add("zip");

		UTIMap = Collections.unmodifiableMap(utiMap);
		extensionMap = Collections.unmodifiableMap(extMap);
	}

}
