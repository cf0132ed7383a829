/*
 * A persistent time period with a required start and an optional end, each stored as a Timestamp
 * plus a zone ID and rebuilt as a Joda DateTime in the zone it was set with. Setters accept null
 * to clear a bound, and getters fetch inside transactionWrapped. validate, toString and tohdf5
 * read through these getters, while the addAnnotation overloads create TimelineAnnotation objects
 * in the current user's annotations container and attach them here. A static comparator and
 * setToArray produce arrays ordered by start time.
 */
package solvelor;

import com.dorvevik.db.app.ooObj;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

//A timeline element represents a period of time.  This class provides the implementation for 
//elements being able to return start, (possibly null) end, and duration.
class TimelineElement extends AnnotatableEntityBase implements ITimelineElement {

    private Timestamp startTime, endTime;
    private String startTimeZone, endTimeZone;
    
    /**
     * A null end is stored as an open period; a null start is stored too but reported by validate.
     */
    protected TimelineElement(final ooObj scope, final User theOwner, final DateTime start, final DateTime end) {
        super(scope, theOwner);
        setStartTime(start);
        setEndTime(end);
    }

    /**
     * Leaves all four time fields null.
     */
    protected TimelineElement() {
    }

    @Override
    public ValidationResult validate() {
        // The base checks and both time reads run in one wrapped call.
        return transactionWrapped(new Callable<ValidationResult>() {
            @Override
            public ValidationResult call() throws Exception {
                ValidationResult m = TimelineElement.super.validate();
                DateTime start = getStartTime();
                // A missing start is always reported; a missing end is not, since the end is
                // optional.
                if (start == null) {
                    m.put("Start time", start);
                }
                DateTime end = getEndTime();
                // Order is checked only when both bounds exist; equal times pass.
                if (end != null && start != null && start.isAfter(end)) {
                    m.put("End time", end, "End is before start");
                }
                return m;
            }
        });
    }

    @Override
    public DateTime getStartTime() {
        // A null timestamp yields null rather than a DateTime for some other instant.
        DateTimeZone dtz = getStartTimeZone();
        Timestamp ts = getStartTimestamp();
        if (dtz == null || ts == null) return null;
        return new DateTime(ts, dtz);
    }

    @Override
    public DateTime getEndTime() {
        DateTimeZone dtz = getEndTimeZone();
        Timestamp ts = getEndTimestamp();
        if (dtz == null || ts == null) return null;
        return new DateTime(ts, dtz);
    }

    protected Timestamp getStartTimestamp() {
        return transactionWrapped(new Callable<Timestamp>() {
            @Override
            public Timestamp call() throws Exception {
                fetch();
                return startTime;
            }
        });
    }

    protected Timestamp getEndTimestamp() {
        return transactionWrapped(new Callable<Timestamp>() {
            @Override
            public Timestamp call() throws Exception {
                fetch();
                return endTime;
            }
        });
    }

    protected DateTimeZone getEndTimeZone() {
        return transactionWrapped(new Callable<DateTimeZone>() {
            @Override
            public DateTimeZone call() throws Exception {
                fetch();
                return DateTimeZone.forID(endTimeZone);
            }
        });
    }

    protected DateTimeZone getStartTimeZone() {
        return transactionWrapped(new Callable<DateTimeZone>() {
            @Override
            public DateTimeZone call() throws Exception {
                fetch();
                return DateTimeZone.forID(startTimeZone);
            }
        });
    }

    protected void setStartTime(final DateTime newStart) {
        transactionWrapped(new Runnable() {
            public void run() {
                markModified();
                // Null clears the timestamp and zone together, so a cleared bound keeps no
                // leftover zone.
                if (newStart == null) {
                    startTime = null;
                    startTimeZone = null;
                } else {
                    startTime = new Timestamp(newStart.getMillis());
                    startTimeZone = newStart.getZone().getID();
                }
            }
        });
    }

    protected void setEndTime(final DateTime newEnd) {
        transactionWrapped(new Runnable() {
            public void run() {
                markModified();
                if (newEnd == null) {
                    endTime = null;
                    endTimeZone = null;
                } else {
                    endTime = new Timestamp(newEnd.getMillis());
                    endTimeZone = newEnd.getZone().getID();
                }
            }
        });
    }

    @Override
    public String toString() {
        String s = super.toString();
        DateTime start = getStartTime();
        DateTime end = getEndTime();
        if (start != null) {
            s += "Start Date: ";
            s += Solvelor.formatDate(start);
            if (end != null) {
                // The duration runs from end to start, so it is negative for a forward period and
                // abs is taken before comparing. Example: 10:00 to 12:30 gives -9000 s, abs 9000,
                // below 86400 (one day), so a duration string is shown; a span over one day prints
                // the end date instead.
                Duration dur = new Duration(end, start);
                long duration = Math.abs(dur.getStandardSeconds());
                if (duration > (60 * 60 * 24)) {
                    s += "\nEnd Date: " + Solvelor.formatDate(end);
                } else {
                    s += " Duration: " + Solvelor.getDurationString(dur);
                }
            }
        }
        return s + "\n";
    }

    @Override
    public SerializedObject tohdf5() {
        SerializedObject s = super.tohdf5();
        Map<String, Object> data = new HashMap<String, Object>();
        // Times are written with Timestamp.toString, which formats in the JVM default zone; the
        // stored zone IDs are not written.
        if (getStartTimestamp() != null) {
            data.put("start", getStartTimestamp().toString());
        }
        if (getEndTime() != null) {
            data.put("end" ,  getEndTimestamp().toString());
        }
        s.addToObjectDataset(data);
        return s;
    }

    /**
     * Orders by start instant, ascending; DateTime.compareTo compares instants, so zones do not
     * affect the order. Each element compared needs a start time.
     */
    static Comparator<? super TimelineElement> startTimeComparator() {
        return new Comparator<TimelineElement>() {
            @Override
            public int compare(TimelineElement o, TimelineElement o1) {
                return o.getStartTime().compareTo(o1.getStartTime());
            }
        };
    }

    @Override
    public TimelineAnnotation addAnnotation(String text, DateTime startTime, DateTime endTime) {
        return addAnnotation(text, null, startTime, endTime);
    }

    @Override
    public TimelineAnnotation addAnnotation(String text, DateTime time) {
        // One time becomes both start and end, giving a zero-length annotation.
        return addAnnotation(text, null, time, time);
    }

    @Override
    public TimelineAnnotation addAnnotation(final String text, final String tag, final DateTime time) {
        return addAnnotation(text, tag, time, time);
    }

    @Override
    public TimelineAnnotation addAnnotation(final String text, final String tag, final DateTime startTime, final DateTime endTime) {
        // The annotation is created in the current user's annotations container, owned by that
        // user, and attached to this element only after the wrapped call returns.
        TimelineAnnotation a = transactionWrapped(new Callable<TimelineAnnotation>() {
            public TimelineAnnotation call() throws Exception {
            return new TimelineAnnotation(
                    getContext().currentAuthenticatedUser().getAnnotationsContainer(),
                    getContext().currentAuthenticatedUser(),
                    text, startTime, endTime, tag);
        }});
        return (TimelineAnnotation) addBaseAnnotation(a);
    }

    @Override
    public Annotation addAnnotation(TimelineAnnotation a) {
        return addBaseAnnotation(a);
    }
    
    /**
     * Copies the set into a list and sorts it by start time, so the returned array has a defined
     * order even though the set has none.
     */
    protected static TimelineElement[] setToArray(Set<? extends TimelineElement> s) {
        ArrayList<? extends TimelineElement> l = new ArrayList<>(s);
        Collections.sort(l, startTimeComparator());
        return l.toArray(new TimelineElement[0]);
    }

}
