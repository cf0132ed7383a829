package solvelor;

import com.dorvevik.db.app.ooObj;

/**
 * A note on an entity.
 */
public class Note extends Annotation {
    /**
     * Create a new note
     * @param scope Object store persistence scope
     * @param owner The user who owns this note
     * @param text The text of the note.
     * @param label The label for the note.
     */
    protected Note(ooObj scope, User owner, String text, String label) {
        super(scope, owner, text, label);
    }
}
