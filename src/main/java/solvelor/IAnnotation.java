package solvelor;

/**
 * solvelor.Annotations provide a way to attach text notes to solvelor.EntityBase objects.
 *
 */
public interface IAnnotation extends IEntityBase {
    /**
     * @return The annotation text
     */
    public String getText();

    /**
     * @return Objects associated with this Annotation
     * @see solvelor.Annotation
     */
    public IAnnotatableEntityBase[] getAnnotated();
}
