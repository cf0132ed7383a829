package solvelor;

import com.dorvevik.db.app.ManyToMany;
import com.dorvevik.db.app.ToManyRelationship;
import com.dorvevik.db.app.ooObj;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Base class of the annotations ({@link Note}, {@link TimelineAnnotation}) that users attach to
 * {@link AnnotatableEntityBase} entities.
 * <p>
 * An annotation holds its text; its label is kept as a tag of the annotation. The entities it is
 * attached to form the {@code annotated} relationship, the inverse of
 * {@code AnnotatableEntityBase.annotations}.
 */
public abstract class Annotation extends TaggableEntityBase implements IAnnotation {

	// Inverse of the "annotations" relationship in class AnnotatableEntityBase
	private ToManyRelationship annotated;
	private String text;

	/**
	 * Create a new annotation.
	 * @param scope Object store persistence scope
	 * @param owner The user who owns this annotation
	 * @param text The text of the annotation
	 * @param label The label of the annotation, added as a tag; may be {@code null}
	 */
	protected Annotation(ooObj scope, User owner, String text, String label) {
		super(scope, owner);

		setText(text);
		if (label != null) {
			addTag(label);
		}
	}

	private static ManyToMany annotated_Relationship() {
		return new ManyToMany("annotated", "solvelor.AnnotatableEntityBase", "annotations", (byte) 3, (byte) 2, false, false, (byte) 0);
	}

	private ToManyRelationship getAnnotatedRelationship() {
		fetch();
		return annotated;
	}

	/* (non-Javadoc)
	 * @see solvelor.IAnnotation#getText()
	 */
	@Override
	public String getText() {
		return transactionWrapped(new Callable<String>() {
			@Override
			public String call() throws Exception {
				fetch();
				return text;
			}
		});
	}

	private void setText(String value) {
		markModified();
		this.text = value;
	}

	/* (non-Javadoc)
	 * @see solvelor.IAnnotation#getAnnotated()
	 */
	@Override
	public IAnnotatableEntityBase[] getAnnotated() {
		return getAnnotatedSet().toArray(new IAnnotatableEntityBase[0]);
	}

	Set<AnnotatableEntityBase> getAnnotatedSet() {
		return transactionWrapped(new Callable<Set<AnnotatableEntityBase>>() {
			@SuppressWarnings("unchecked")
			@Override
			public Set<AnnotatableEntityBase> call() throws Exception {
				return (Set<AnnotatableEntityBase>) setFromToManyRelationship(getAnnotatedRelationship());
			}
		});
	}

	void addAnnotated(final AnnotatableEntityBase e) {
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				if (!getAnnotatedRelationship().contains(e))
					getAnnotatedRelationship().add(e);
			}
		});
	}

	void removeAnnotated(final AnnotatableEntityBase e) {
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				if (getAnnotatedRelationship().contains(e))
					getAnnotatedRelationship().remove(e);
			}
		});
	}

	/**
	 * The text is required. The annotated entities are not: an annotation is often validated
	 * before it is attached.
	 */
	@Override
	public ValidationResult validate() {
		ValidationResult m = super.validate();
		if (getText() == null || getText().isEmpty()) m.put("Text", getText());
		return m;
	}

	@Override
	public String toString() {
		return super.toString() + "Text: " + getText() + "\n";
	}

	@Override
	protected void accept(SolvelorVisitor v, boolean followAllLinks) {
		super.accept(v, followAllLinks);

		if (followAllLinks) {
			for (AnnotatableEntityBase e : getAnnotatedSet()) {
				v.push(e);
			}
		}
	}

	@Override
	public SerializedObject tohdf5() {
		SerializedObject s = super.tohdf5();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("text", getText());
		s.addToObjectDataset(data);
		return s;
	}
}
