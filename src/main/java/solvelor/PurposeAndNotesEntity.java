/*
 * Stores a purpose and free-text notes on top of the start and end times that TimelineElement
 * keeps. Each getter calls fetch() and each setter calls markModified() before assigning, both
 * inside transactionWrapped. validate, toString and tohdf5 each extend the superclass result with
 * these two fields, so subclasses get them by calling super.
 */
package solvelor;

import com.dorvevik.db.app.ooObj;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

class PurposeAndNotesEntity extends TimelineElement {

    private String purpose;

    private String notes;

    /**
     * Purpose goes through setPurpose, so it is marked modified like any later edit; it is not
     * checked here, and validate reports a null or empty value.
     */
    PurposeAndNotesEntity(ooObj scope, User owner, String purpose, DateTime start, DateTime end) {
        super(scope, owner, start, end);
        setPurpose(purpose);
    }

    /**
     * Leaves both purpose and notes null.
     */
    PurposeAndNotesEntity() { }
    
    public String getPurpose() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return purpose;
            }
        });     
    }

    public void setPurpose(final String value) {
        transactionWrapped(new Runnable(){
            @Override
            public void run() {
                markModified();
                purpose = value;
            }});
    }
    /**
     * {@inheritDoc}
     * <p />
     * <ul>
     * <li>{@code getPurpose()} must be non-{@code null} and non-empty.</li>
     * </ul>
     */
    @Override
    public ValidationResult validate() {
        return transactionWrapped(new Callable<ValidationResult>(){
            @Override
            public ValidationResult call() throws Exception {
                ValidationResult m = PurposeAndNotesEntity.super.validate();
                // A null or empty purpose adds a "Purpose" entry holding the bad value to whatever
                // the superclass validation already found.
                if(getPurpose() == null || getPurpose().isEmpty())
                    m.put("Purpose", getPurpose());
                return m;
            }            
        });
    }
    public String getNotes() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return notes;
            }
        });        
    }
    public void setNotes(final String newValue) {
        transactionWrapped(new Runnable(){
            @Override
            public void run() {
                markModified();
                notes = newValue;
            }
        });
        
    }
    @Override
    public String toString() {
        String s = super.toString();
        String info = getPurpose();
        // Null fields are skipped, but an empty purpose still prints "Purpose: " followed by a
        // newline.
        if(info != null) s += "Purpose: " + info + "\n";
        info = getNotes();
        if(info != null) s += "Notes: " + info + "\n";
        return s;
    }
    
    @Override
    public SerializedObject tohdf5() {
        SerializedObject s = super.tohdf5();
        Map<String, Object> data = new HashMap<String, Object>();
        // Both keys are always written, with a null value when the field is unset.
        data.put("purpose", getPurpose());
        data.put("notes", getNotes());
        s.addToObjectDataset(data);
        return s;
    } 
}
