package solvelor;

import com.dorvevik.db.DatabaseNotFoundException;
import com.dorvevik.db.DatabaseOpenException;
import com.dorvevik.db.app.Session;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.xml.DOMConfigurator;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

/**
 * The Solvelor class manages connecting to the Solvelor DataContext. You must
 * first connect to an Solvelor database before you can do anything else. Also
 * manages logging for your Solvelor session.
 * 
 */
public class Solvelor {

	static ConsoleAppender consoleAppender;
	static String SOLVELOR_CONSOLE_LOGGER_NAME = "SOLVELOR_CONSOLE_LOGGER";
	static String SOLVELOR_CONSOLE_APPENDER_NAME = "SOLVELOR_CONSOLE_APPENDER";
	
	static DataStoreCoordinator coordinator;

	/**
	 * An enumeration containing the possible levels for the Solvelor logger.
	 */
	public static enum LogLevel {
		OFF, DEBUG, INFO, WARN, ERROR, FATAL, ALL
	};

	/**
	 * Launches a connection to an Solvelor database.
	 * 
	 * @param username
	 *            Username of the Solvelor user with which you will be logged in.
	 * @param password
	 *            Password for the Solvelor user with which you will be logged
	 *            in.
	 * 
	 * @param connectionFilePath
	 *            Absolute path to the Solvelor database connection file.
	 * 
	 * @return Returns a reference to the DataContext.
	 */
	public static DataContext connect(String connectionFilePath, String username, String password) throws UserAuthenticationException, SolvelorException {
		if (coordinator != null) {
			coordinator.close();
			coordinator = null;
		}

		enableLogging();

		try {
			coordinator = DataStoreCoordinator.coordinatorWithConnectionFile(connectionFilePath);
		} catch (DatabaseOpenException e) {
			throw new SolvelorException("Unable to open Solvelor database at " + connectionFilePath, e);
		} catch (DatabaseNotFoundException e) {
			throw new SolvelorException("Unable to find Solvelor database at " + connectionFilePath, e);
		}

		DataContext result = coordinator.getContext(false);
		
		if (username != null && password != null) {
			if (!result.authenticateUser(username, password)) {
			throw new UserAuthenticationException("Unable to authenticate user " + username + " with given password.");
			}
			result.currentAuthenticatedUser().getUserDB();
		}

		return result;
	}

	protected Session createSession(String connectionFilePath) {
		if (coordinator != null) {
			coordinator.close();
			coordinator = null;
		}

		try {
			coordinator = DataStoreCoordinator.coordinatorWithConnectionFile(connectionFilePath);
		} catch (DatabaseOpenException e) {
			throw new SolvelorException("Unable to open Solvelor database at " + connectionFilePath, e);
		} catch (DatabaseNotFoundException e) {
			throw new SolvelorException("Unable to find Solvelor database at " + connectionFilePath, e);
		}

		return coordinator.getContext(false).getSession();
	}
	
    /**
     * Get the current data context.
     * @return A reference to the current DataContext, or null if not connected.
     */
    public static DataContext getContext() {
     	if (coordinator == null) return null;
    	return coordinator.getContext(); 
   }
    
	/**
	 * Launches the connection to an Solvelor database with no authenticated
	 * user. You must first properly connect to Solvelor before you can do
	 * anything.
	 * 
	 * @param connectionFile Absolute path to the Solvelor connection file.
	 *
	 * @return Returns a reference to the DataContext.
	 */
	public static DataContext connect(String connectionFile) throws UserAuthenticationException, SolvelorException {
		return connect(connectionFile, null, null);	
	}
	
	/**
	 * Sets the name of the default central DB partition for the database at the  
	 * specified path.
	 * 
	 * @param connectionFilePath
	 * 		  Absolute path to the Solvelor connection file.
	 * 
	 * @param name
	 * 		  The name of the central DB partition.
	 * 	
	 */
	public static void setCentralPartition(String connectionFilePath, String name) {
		if (coordinator != null) {
			coordinator.close();
			coordinator = null;
		}
		
		try {
			coordinator = DataStoreCoordinator.coordinatorWithConnectionFile(connectionFilePath);
		} catch (DatabaseOpenException e) {
			throw new SolvelorException("Unable to open Solvelor database at " + connectionFilePath, e);
		} catch (DatabaseNotFoundException e) {
			throw new SolvelorException("Unable to find Solvelor database at " + connectionFilePath, e);
		}

		DataContext ctx = coordinator.getContext(false);
		ctx.setCentralPartition(name);
		ctx.close();
	}
	

	/**
	 * Sets the number of the default central DB partition for the database at the  
	 * specified path.
	 * 
	 * @param connectionFilePath
	 * 		  Absolute path to the Solvelor connection file.
	 * 
	 * @param number
	 * 		  The number of the central DB partition.
	 * 	
	 */
	public static void setCentralPartition(String connectionFilePath, long number) {	
		if (coordinator != null) {
			coordinator.close();
			coordinator = null;
		}
		
		try {
			coordinator = DataStoreCoordinator.coordinatorWithConnectionFile(connectionFilePath);
		} catch (DatabaseOpenException e) {
			throw new SolvelorException("Unable to open Solvelor database at " + connectionFilePath, e);
		} catch (DatabaseNotFoundException e) {
			throw new SolvelorException("Unable to find Solvelor database at " + connectionFilePath, e);
		}

		DataContext ctx = coordinator.getContext(false);
		
		ctx.setCentralPartition(number);
		ctx.close();
	}

	
	/* statics */

	static DateFormat pqlDateFormat() {
		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss:SSS a");
		dateFormat.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
		return dateFormat;
	}

	static String formatDate(DateTime date) {
		return date.toString(DateTimeFormat.shortDateTime()) + " " + date.getZone().getID();
	}

	static String getDurationString(Duration d) {
		String s = "";
		long duration = Math.abs(d.getStandardSeconds());
		long secondsOfHour = (duration % (60 * 60));
		if (duration >= 60 * 60)
			s = s + (duration / (60 * 60)) + ":" + (secondsOfHour / 60) + ":" + (secondsOfHour % 60);
		else
			s = s + (duration / (60)) + ":" + (duration % 60);
		return s;
	}

	static String getDurationString(long duration) {
		String s = "";
		long secondsOfHour = (duration % (60 * 60));
		if (duration >= 60 * 60)
			s = s + (duration / (60 * 60)) + ":" + (secondsOfHour / 60) + ":" + (secondsOfHour % 60);
		else
			s = s + (duration / (60)) + ":" + (duration % 60);

		return s;
	}

	/**
	 * Enable logging of Solvelor messages using the settings specified in an
	 * existing XML log4j configuration file.
	 * 
	 * @param xmlPath
	 *            Absolute path to the xml file containing the log4j configuration settings.
	 */
	public static void enableLoggingFromXmlFile(String xmlPath) {
		new DOMConfigurator();
		DOMConfigurator.configure(xmlPath);
	}

	/**
	 * Enable logging of Solvelor messages for messages INFO or greater to the
	 * console.
	 */
	public static void enableLogging() {
		Solvelor.enableLogging(LogLevel.INFO, null);
	}

	/**
	 * Enable logging of Solvelor messages to the console using the given level.
	 * 
	 * @param level
	 *            The level of messages to log.
	 */
	public static void enableLogging(LogLevel level) {
		Solvelor.enableLogging(level, null);
	}
      
	/**
	 * Enable logging of Solvelor messages using the given level. Logging can be
	 * directed to either the console or to a log file.
	 * 
	 * @param level
	 *            The level of messages to log.
	 * @param filename
	 *            Absolute path to the log file where messages will be written. If <code>null </code>, messages will be written to the console.
	 */
	public static void enableLogging(LogLevel level, String filename) {

		switch (level) {
		default:
			
			Logger l = getLogger(filename);
			if(filename == null) {
				if(l.getAppender(SOLVELOR_CONSOLE_APPENDER_NAME) == null)
					l.addAppender(getConsoleAppender());
			} else {
				if(l.getAppender(filename) == null)
					l.addAppender(Solvelor.getFileAppender(filename));
			}
			
			l.setLevel(Solvelor.getLevel(level));
		}
	}

	/**
	 * Disable logging of Solvelor messages to the log file.
	 * 
	 * @param filename
	 *            Absolute path to the file which you want to disable logging.
	 */
	public static void disableLoggingToFile(String filename) {
		getLogger(filename).setLevel(Level.OFF);
	}

	/**
	 * Disable logging of Solvelor messages to the console.
	 */
	public static void disableLoggingToConsole() {
		getLogger(null).setLevel(Level.OFF);
	}

	/**
	 * Get the default log4j console Logger for Solvelor.
	 * 
	 */
	public static Logger getLogger() {
		return getLogger(null);
	}

	/**
	 * Get the Solvelor Logger object.
	 * 
	 * @param filename
	 *            Absolute path to the log file to return the Logger associated
	 *            with. If <code>null</code> the Logger for console logging will
	 *            be returned.
	 * 
	 */
	public static Logger getLogger(String filename) {
		if (filename == null) {
			return Logger.getLogger(SOLVELOR_CONSOLE_LOGGER_NAME);
		} else {
			return Logger.getLogger(filename);
		}
	}

	protected static ConsoleAppender getConsoleAppender() {
		if (consoleAppender == null) {
			consoleAppender = new ConsoleAppender(new SimpleLayout(), "System.out");
			consoleAppender.setName(SOLVELOR_CONSOLE_APPENDER_NAME);
		}
		return consoleAppender;
	}

	protected static FileAppender getFileAppender(String filename) {
	    FileAppender fileAppender = null;
		File f = new File(filename);
		
		try {
			f.createNewFile();
		} catch (IOException e) {
			throw new SolvelorException("Error creating file", e);
		}
		try {
            fileAppender = new FileAppender(new PatternLayout(), filename, true);
        } catch (IOException e) {
            throw new SolvelorException("File " + filename + " doesn't exist", e);
        }
		
		fileAppender.setName(filename);

		return fileAppender;
	}

	protected static Level getLevel(LogLevel l) {

		switch (l) {
		case OFF:
			return Level.OFF;
		case FATAL:
			return Level.FATAL;
		case ERROR:
			return Level.ERROR;
		case WARN:
			return Level.WARN;
		case INFO:
			return Level.INFO;
		case DEBUG:
			return Level.DEBUG;
		case ALL:
			return Level.ALL;
		default:
			return null;
		}
		
	}

}
