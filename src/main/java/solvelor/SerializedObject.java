package solvelor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The exported (hdf5) form of one entity, as built by {@code tohdf5()}.
 * <p>
 * It has a location (the path of the entity in the export), an object dataset holding the
 * entity's scalar fields by name, and named attributes holding linked objects and larger values
 * (entity arrays or sets, parameter maps, {@link NumericData}, ...).
 */
public class SerializedObject {

	private final String location;
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	private final Map<String, Object> dataset = new LinkedHashMap<String, Object>();

	/**
	 * @param location path of the entity in the export
	 */
	public SerializedObject(String location) {
		this.location = location;
	}

	/**
	 * Add a named attribute. A later value with the same name replaces the earlier one.
	 * @param value attribute value, may be {@code null}
	 * @param name attribute name
	 */
	public void addAttribute(Object value, String name) {
		attributes.put(name, value);
	}

	/**
	 * Add fields to the object dataset. A later value with the same name replaces the earlier one.
	 * @param data field values by name; {@code null} adds nothing
	 */
	public void addToObjectDataset(Map<String, ?> data) {
		if (data != null) {
			dataset.putAll(data);
		}
	}

	/**
	 * @return path of the entity in the export
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @return the attributes by name, in the order they were added
	 */
	public Map<String, Object> getAttributes() {
		return Collections.unmodifiableMap(attributes);
	}

	/**
	 * @return the object dataset fields by name, in the order they were added
	 */
	public Map<String, Object> getObjectDataset() {
		return Collections.unmodifiableMap(dataset);
	}

	@Override
	public String toString() {
		return "SerializedObject " + location + " " + dataset + " " + attributes.keySet();
	}
}
