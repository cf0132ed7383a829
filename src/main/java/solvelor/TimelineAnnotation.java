/*
 * An annotation covering a span of time, where each end is stored as a Timestamp built from epoch
 * millis plus the ID of the zone it was given in, so getStartTime and getEndTime rebuild a
 * DateTime in that same zone. Setters mark the object modified and write inside
 * transactionWrapped; the package-level getters fetch and return the raw stored values, and the
 * public getters combine them. validate and tohdf5 extend the results of the annotation base.
 */
package solvelor;

import com.dorvevik.db.app.ooObj;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TimelineAnnotation extends Annotation {
    private Timestamp startTime, endTime;
    private String startTimeZone, endTimeZone;

    /**
     * start and end must be non-null, since each setter reads millis and zone straight from them;
     * equal start and end pass the ordering check in validate.
     */
    protected TimelineAnnotation(ooObj scope, User owner, String text, DateTime start, DateTime end, String label) {
        super(scope, owner, text, label);
        setStart(start);
        setEnd(end);
    }
    public void setStart(final DateTime start) {
        transactionWrapped(new Runnable() {
            public void run() {
                // The instant and its zone ID are written in the same wrapped call so the pair is
                // set together.
                markModified();
                startTime = new Timestamp(start.getMillis());
                startTimeZone = start.getZone().getID();
            }
        });
    }

    @Override
    public SerializedObject tohdf5() {
        SerializedObject o = super.tohdf5();
        // The map carries the rebuilt DateTime values, not the raw timestamps, under startTime and
        // endTime.
        HashMap m = new HashMap();
        m.put("startTime", getStartTime());
        m.put("endTime", getEndTime());
        o.addToObjectDataset(m);
        return o;
    }

    public void setEnd(final DateTime end) {
        transactionWrapped(new Runnable() {
            public void run() {
                markModified();
                endTime = new Timestamp(end.getMillis());
                endTimeZone = end.getZone().getID();
            }
        });
    }

    Timestamp getStartTimestamp() {
        return transactionWrapped(new Callable<Timestamp>() {
            @Override
            public Timestamp call() {
                fetch();
                return startTime;
            }
        });
    }

    Timestamp getEndTimestamp() {
        return transactionWrapped(new Callable<Timestamp>() {
            @Override
            public Timestamp call() {
                fetch();
                return endTime;
            }
        });
    }

    String getStartTimeZone() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() {
                fetch();
                return startTimeZone;
            }
        });
    }

    String getEndTimeZone() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() {
                fetch();
                return endTimeZone;
            }
        });
    }

    public DateTime getStartTime() {
        // Example: stored millis for 12:00 UTC with zone ID Europe/Paris give a DateTime showing
        // 13:00 at +01:00 in winter; a null stored timestamp gives null.
        DateTimeZone dtz = DateTimeZone.forID(getStartTimeZone());
        Timestamp ts = getStartTimestamp();
        if (dtz == null || ts == null) return null;
        return new DateTime(ts, dtz);
    }

    public DateTime getEndTime() {
        DateTimeZone dtz = DateTimeZone.forID(getEndTimeZone());
        Timestamp ts = getEndTimestamp();
        if (dtz == null || ts == null) return null;
        return new DateTime(ts, dtz);
    }

    @Override
    public String toString() {
        String s = super.toString();
        // Prints the raw Timestamp values, so the stored zone IDs do not appear.
        return s + "StartTime: " + getStartTimestamp() + "\n" +
                "Endtime: " + getEndTimestamp() + "\n";
    }

    @Override
    public ValidationResult validate() {
        ValidationResult m = super.validate();
        // Either time missing, or start after end, adds both times to the result; equal times
        // pass, which single-instant annotations rely on.
        if (getStartTimestamp() == null || getEndTimestamp() == null || getStartTime().isAfter(getEndTime())) {
            m.put("startTime", getStartTime());
            m.put("endTime", getEndTime());
        }
        return m;
    }
}
