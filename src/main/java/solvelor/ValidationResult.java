package solvelor;

import com.dorvevik.db.app.ooObj;

import java.util.ArrayList;

/**
 * <h1>For system use only</h1> Returned from a call to an Entity's validate() method.
 * 
 * <p>This is for internal application consumption. You will not normally interact with these.
 */
public class ValidationResult {
	private ooObj invalidObject;
	private ArrayList<ValidationField> fields;

	protected void put(String fieldName, Object field) {
		fields.add(new ValidationField(fieldName, field, false, null));
	}

	protected void put(String fieldName, Object field, String optionalDescription) {
		fields.add(new ValidationField(fieldName, field, false, optionalDescription));
	}

	protected void put(String fieldName, Object field, boolean objy_invalid) {
		fields.add(new ValidationField(fieldName, field, objy_invalid, null));
	}

	protected void put(String fieldName, Object field, boolean objy_invalid, String optionalDescription) {
		fields.add(new ValidationField(fieldName, field, objy_invalid, optionalDescription));
	}

	ValidationResult(ooObj parent) {
		this.invalidObject = parent;
		fields = new ArrayList<ValidationField>();
	}

	/**
	 * Get the object that has invalid fields
	 * @return The object that has invalid fields.
	 */
	public Object getInvalidObject() {
		return invalidObject;
	}

	/** Returns true iff all objects' fields are valid */
	public boolean isValid() {
		return fields.isEmpty();
	}

	/**
	 * Get a description of the errors found during validation.
	 * 
	 * @return a String describing the errors found during validation.
	 */
	public String getErrors() {
		if (isValid()) {
			return "";
		}
		String s = "Error in " + invalidObject.getClass() + ":\n";
		for (ValidationField v : fields) {
			s = s + "**" + v.getDescription() + "\n";
		}
		return s;
	}

	/**
	 * Get an array of the fields with errors
	 * 
	 * @return An array of {@link ValidationField} objects
	 */
	public ValidationField[] getFields() {
		return fields.toArray(new ValidationField[fields.size()]);
	}

	private class ValidationField {
		private String name;
		private Object field;
		private String description;

		ValidationField(String fieldName, Object field, boolean objy_invalid, String optionalDescription) {
			name = fieldName;
			this.field = field;
			description = name + " has invalid value: \"" + this.field + "\". ";
			if (objy_invalid) {
				description += "It may have been deleted by another user. ";
			}
			if (optionalDescription != null) {
				description += optionalDescription;
			}
		}

		public Object getInvalidField() {
			return field;
		}

		public Object getInvalidFieldName() {
			return name;
		}

		public Object getDescription() {
			return description;
		}
	}
}
