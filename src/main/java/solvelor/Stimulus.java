/*
 * Models a persistent stimulus record tied to one epoch, carrying a plug-in ID and a key-value
 * parameter map stored as an ooMap behind a to-one relationship. The private constructor, reached
 * only through insertStimulus, passes device, device parameters and units to IOBase. It then forms
 * the epoch link and writes the parameters one by one through addStimulusParameter. Readers
 * convert the stored ooMap into a Java map. Validation checks the epoch, plug-in ID and units, and
 * the serialized location nests under the epoch's location.
 */
package solvelor;

import com.dorvevik.db.app.ManyToOne;
import com.dorvevik.db.app.OneToOne;
import com.dorvevik.db.app.ToOneRelationship;
import com.dorvevik.db.app.ooObj;
import com.dorvevik.db.util.ooMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A stimulus presented by an {@link ExternalDevice} during an {@link Epoch}.
 * <p/>
 * The {@link com.dorvevik.db.util.ooMap#getJavaObject(String) ooMap.getJavaObject()} will need
 * to be cast to the proper type when fetching values.
 *
 * @see Epoch
 * @see Response
 */
public class Stimulus extends IOBase implements Comparable<Stimulus> {


    /**
     * epoch and stimulusParameters are read only through getters that call fetch() first; pluginID
     * is written only by setPluginID.
     */
    private ToOneRelationship epoch;
    private String pluginID;
    private ToOneRelationship stimulusParameters;

    private Stimulus(ooObj scope, User owner, Epoch epoch, ExternalDevice device, Map<String,Object> deviceParameters, String pluginID, Map<String, Object> parameters, String units) {
        super(scope, owner, device,deviceParameters,units);
        // The epoch link is formed before any parameter is written; each parameter entry then goes
        // through the stimulusParameters relationship.
        getEpochRelationship().form(epoch);
        setPluginID(pluginID);
        setStimulusParameters(parameters);
    }

    /**
     * @param epoch      The Epoch this Stimulus is associated with.
     * @param device     The ExternalDevice that delivered this Stimulus
     * @param parameters Description of the Stimulus and managed Object.
     * @param pluginID A reference to the plug-in that implements the stimulus process
     * @param units      Units of the Stimulus
     */
    /* package */
    static /* only call within transaction scope */
    Stimulus insertStimulus(User owner, Epoch epoch, ExternalDevice device, Map<String,Object> deviceParameters, String pluginID, Map<String, Object> parameters, String[] units) {
        // The epoch is both the storage scope and the linked Epoch; the units array is converted
        // to its stored form by IOBase.convertUnits.
        return new Stimulus(epoch,owner, epoch, device, deviceParameters, pluginID, parameters, IOBase.convertUnits(units));
    }

    private static ManyToOne epoch_Relationship() {
        return new com.dorvevik.db.app.ManyToOne("epoch", "solvelor.Epoch", "stimuli", (byte) 1,
                (byte) 2, false, false, (byte) 0);
    }

    /**
     * Relationship to an ooMap with no inverse name, so the map holds no link back to the
     * Stimulus.
     */
    private static OneToOne stimulusParameters_Relationship() {
        return new OneToOne("stimulusParameters", "com.dorvevik.db.util.ooMap", null, (byte) 3,
                (byte) 3, false, false, (byte) 0);
    }

    private ToOneRelationship getEpochRelationship() {
        fetch();
        return epoch;
    }

    /**
     * Get the stimulus plugin identifier for this stimulus.
     * <p/>
     * The plugin ID refers to the plug-in that implemented the stimulus that was presented.
     * The plugin ID should be a key in the experiment metadata dictionary whose value is
     * a string describing  the plug-in, including it's name, and version.
     * <p/>
     * Example: {"Stimulus Protocol", "My Example Stimulus, Version 0.2"}
     *
     * @return A reference to the plug-in that implements the stimulus process
     */
    public String getPluginID() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return pluginID;
            }
        });
    }

    /**
     * Set the plug-in ID for this stimulus.
     *
     * @param value The plug-in ID
     */
    private void setPluginID(String value) {
        // Not wrapped in a transaction; its only caller is the constructor, which already runs
        // inside insertStimulus's transaction scope.
        markModified();
        pluginID = value;
    }

    private ToOneRelationship getStimulusParametersRelationship() {
        fetch();
        return stimulusParameters;
    }

    private void setStimulusParameters(Map<String, Object> parameters) {

        // An empty parameter map writes nothing.
        for (Map.Entry<String, Object> e : parameters.entrySet()) {
            addStimulusParameter(e.getKey(), e.getValue());
        }
    }

    public Map<String, Object> getStimulusParameters() {
        return transactionWrapped(new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                // Returns null when no parameter map is stored, not an empty map.
                if (!getStimulusParametersRelationship().exists()) return null;
                return mapFromooMap((ooMap) getStimulusParametersRelationship().get());
            }
        });
    }

    public Object getStimulusParameter(String parameter) {

        // A key present with a null value returns null. A missing key or a missing map throws
        // SolvelorException naming this stimulus's URI.
        if (getStimulusParameters() != null && getStimulusParameters().containsKey(parameter))
            return getStimulusParameters().get(parameter);
        else
            throw new SolvelorException("Stimulus " + this.getURIString() + " does not have a stimulus parameter \"" + parameter + "\"");
    }


    protected ooMap getStimulusParametersooMap() {
        return transactionWrapped(new Callable<ooMap>() {
            @Override
            public ooMap call() throws Exception {
                // Same null-when-absent rule as getStimulusParameters, but hands back the stored
                // ooMap itself so accept can push it to the visitor.
                if (!getStimulusParametersRelationship().exists()) return null;
                return (ooMap) getStimulusParametersRelationship().get();
            }
        });
    }

    /**
     * Add an entry to {@code stimulusParameters}.
     * <p/>
     * If an entry with the same key exists, it will be replaced with this
     * entry.
     *
     * @param key Parameter name
     * @param value Value of the parameter
     */
    public void addStimulusParameter(final String key, final Object value) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                writeProperty(key, value, getStimulusParametersRelationship());
            }
        });
    }

    private void removeStimulusParameter(final String key) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                removePropertyFromMapRelationship(key, getStimulusParametersRelationship());
            }
        });
    }

    @Override
    public int compareTo(Stimulus s) {
        // Orders stimuli by the name of their external device, so two stimuli from the same device
        // compare as equal.
        return this.getExternalDevice().getName().compareTo(s.getExternalDevice().getName());
    }

    @Override
    public String toString() {
        return super.toString() + "Stimulus: " + this.getExternalDevice().getName() + "\n";
    }

    /**
     * Get the Epoch with which this Stimulus is associated.
     *
     * @return The Epoch with which this Stimulus is associated.
     */
    public Epoch getEpoch() {

        return transactionWrapped(new Callable<Epoch>() {
            @Override
            public Epoch call() throws Exception {
                if (!getEpochRelationship().exists()) return null;
                return (Epoch) getEpochRelationship().get();
            }
        });
    }

    @Override
    public ValidationResult validate() {
        return transactionWrapped(new Callable<ValidationResult>() {
            @Override
            public ValidationResult call() throws Exception {
                ValidationResult m = Stimulus.super.validate();

                // A missing epoch is recorded with a null value, while an epoch that exists but
                // fails isValid is recorded with the epoch and a true flag.
                if (!getEpochRelationship().exists()) {
                    m.put("Epoch", null);
                } else if (!getEpoch().isValid()) {
                    m.put("Epoch", getEpoch(), true);
                }

                if (getPluginID() == null || getPluginID().isEmpty()) {
                    m.put("PluginID", getPluginID());
                }

                // A null or empty units array is reported once under Units; otherwise each null or
                // empty unit string is reported under Unit.
                if (getUnits() == null || getUnits().length == 0) {
                    m.put("Units", null);
                } else {
                    for (String unit : getUnits()) {
                        if (unit == null || unit.equals("")) {
                            m.put("Unit", unit);
                        }
                    }
                }
                return m;
            }
        });
    }

    @Override
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {
        super.accept(v, followAllLinks);
        // Both parameter maps and the epoch are pushed whatever the value of followAllLinks.
        v.push(getStimulusParametersooMap());
        v.push(getDeviceParametersooMap());
        v.push(getEpoch());
    }

    @Override
    public String getSerializedLocation() {
        // Nests under the epoch's location, e.g. an epoch at /E gives /E/Stimulus_ followed by the
        // device name, an underscore and this record's UUID.
        return getEpoch().getSerializedLocation() + "/Stimulus_" + this.getExternalDevice().getName() + "_" + getUuid();
    }

    @Override
    public SerializedObject tohdf5() {
        SerializedObject s = super.tohdf5();

        // Plug-in ID and units go into the object dataset; the parameter map, possibly null, is
        // added as the stimulus_parameters attribute.
        Map data = new HashMap();
        data.put("pluginID", this.getPluginID());
        data.put("units", this.getUnits());
        s.addToObjectDataset(data);

        s.addAttribute(getStimulusParameters(), "stimulus_parameters");
        return s;
    }
}
