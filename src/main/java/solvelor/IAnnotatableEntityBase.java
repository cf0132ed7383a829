/*
 * Contract for persistent objects that carry text annotations and tags. Annotations can be read
 * all at once, limited to the authenticated user, or filtered by tag. They can be added from text,
 * tag and text, or a Note, and removed one at a time or by tag.
 */
package solvelor;

import com.dorvevik.db.iapp.IooObj;

/**
 * solvelor.AnnotatableEntityBase objects can be annotated with text and tags.
 *
 */
public interface IAnnotatableEntityBase extends IooObj, IEntityBase, ITaggableEntityBase {
    /**
     * @return Annotations for this object
     */
    public IAnnotation[] getAnnotations();

    /**
     * @return Annotations created by the authenticated solvelor.User for this object
     */
    public IAnnotation[] getMyAnnotations();

    /**
     * Query for Annotations based on a tag
     * @param tag The annotation tag
     * @return Annotations with a matching tag.
     */
    public IAnnotation[] getAnnotationsWithTag(String tag);
    /**
     * Query for Annotations based on a tag
     * @param tag The annotation tag
     * @return Annotations with a matching tag and author.
     */

    public IAnnotation[] getMyAnnotationsWithTag(String tag);

    /**
     * Adds a new annotation to the object
     * @param text The annotation text
     * @return The Annotation just added
     */
    public IAnnotation addAnnotation(String text);

    /**
     * Adds a new annotation to the object
     * @param text The annotation text
     * @param tag The annotation tag
     * @return The annotation just added
     */
    public IAnnotation addAnnotation(String text, String tag);

    /**
     * Create an annotation from a note
     * @param note The note containing tag and text
     * @return The annotation just added.
     */
    public Annotation addAnnotation(Note note);

    /**
     * Removes all Annotations with the given tag.
     * @param tag The tag.
     */
    public void removeAnnotations(String tag);

    /**
     * Removes an annotation from this object
     * @param annotation The annotation to remove
     */
    public void removeAnnotation(IAnnotation annotation);

    /**
     * Redeclares toString, so callers working through this interface see it listed alongside the
     * annotation methods.
     */
    public String toString();
}
