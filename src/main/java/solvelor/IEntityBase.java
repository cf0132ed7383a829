package solvelor;

import java.net.URI;

/**
 * Base contract of all persistent Solvelor entities.
 *
 */
public interface IEntityBase {
    /**
     * @return The universally unique identifier of this object
     */
    public String getUuid();

    /**
     * @return The solvelor.User who owns this object
     */
    public User getOwner();

    /**
     * @return A URI identifying this object in the Solvelor database
     */
    public URI getURI();

    /**
     * @return The URI of this object as a String
     */
    public String getURIString();

    /**
     * @return true if the authenticated solvelor.User may modify this object
     */
    public boolean canWrite();
}
