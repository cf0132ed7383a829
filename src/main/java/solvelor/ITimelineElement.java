package solvelor;

import com.dorvevik.db.iapp.IooObj;

import org.joda.time.DateTime;

/**
 * An element on a timeline.
 */
public interface ITimelineElement extends IooObj, IEntityBase, ITaggableEntityBase, IAnnotatableEntityBase
{
	public abstract ValidationResult validate();

	/**
	 * @return The start time of the element.
	 */
	public abstract DateTime getStartTime();

	/**
	 * @return The end time of the element.
	 */
	DateTime getEndTime();

	public abstract String toString();

	TimelineAnnotation addAnnotation(String text, DateTime startTime, DateTime endTime);       
      
	TimelineAnnotation addAnnotation(String text, DateTime startTime);

    TimelineAnnotation addAnnotation(String text, String tag, DateTime startTime);

	TimelineAnnotation addAnnotation(String text, String tag,
			DateTime startTime, DateTime endTime);

	public Annotation addAnnotation(TimelineAnnotation a);
	
}
