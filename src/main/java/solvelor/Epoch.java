/*
 * Persistent epoch record on a timeline, holding a protocol identifier, a protocol-parameter map,
 * an exclude-from-analysis flag and links to its epoch group, neighbouring epochs, stimuli,
 * responses, per-user derived responses and analysis records. Stimuli and responses are each
 * mirrored in a persistent map keyed by external-device name, built on first use. Derived
 * responses are mirrored in a two-level map from user UUID to a name-keyed map, so lookups by name
 * need not scan the relationships. The insert methods check that map for a duplicate name, create
 * the child object and then add it to the map, which keeps each map in step with its relationship
 * once built. Nearly every accessor runs its body through transactionWrapped, reads fields only
 * after fetch(), and calls markModified() before assigning.
 */
package solvelor;

import com.google.common.collect.Iterables;
import com.dorvevik.db.ObjyRuntimeException;
import com.dorvevik.db.app.ManyToMany;
import com.dorvevik.db.app.ManyToOne;
import com.dorvevik.db.app.OneToMany;
import com.dorvevik.db.app.OneToOne;
import com.dorvevik.db.app.ToManyRelationship;
import com.dorvevik.db.app.ToOneRelationship;
import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooObj;
import com.dorvevik.db.util.ooHashMapX;
import com.dorvevik.db.util.ooMap;
import com.dorvevik.db.util.ooTreeSetX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

public class Epoch extends TimelineElement {


    /**
     * Divisor that turns the millisecond difference in getDuration into seconds.
     */
    private static final double MILLISECONDS_PER_SECOND = 1000;

    /**
     * Container names passed to getMapContainer when clustering each of the three lookup maps as
     * it is first created.
     */
    private static final String DERIVED_RESPONSES_NAME_MAP = "derivedResponsesMap";
    private static final String RESPONSES_NAME_MAP = "responsesMap";
    private static final String STIMULI_NAME_MAP = "stimuliMap";

    /**
     * Plain persistent attribute; read it only after fetch(), as getProtocolID does.
     */
    private String protocolID;
    /**
     * Holds the protocol-parameter ooMap. It stays unformed when an epoch is inserted with null
     * parameters, which is why readers test exists() first.
     */
    private ToOneRelationship protocolParameters;
    private boolean excludeFromAnalysis;
    private ToManyRelationship stimuli;
    private ToManyRelationship responses;
    private ToManyRelationship derivedResponses;
    private ToOneRelationship epochGroup;
    private ToManyRelationship analysisRecords;
    /**
     * Links to neighbouring epochs; the relationship descriptors below declare each as the other's
     * inverse.
     */
    private ToOneRelationship nextEpoch;
    private ToOneRelationship previousEpoch;
    /**
     * Lookup maps formed on first use: stimuliMap and responsesMap go from device name to object,
     * and derivedResponsesMap goes from user UUID to a per-user map from name to derived response.
     */
    private ToOneRelationship stimuliMap;
    private ToOneRelationship responsesMap;
    private ToOneRelationship derivedResponsesMap;

    /**
     * Creates the epoch in the container the experiment returns for this protocolID, links it to
     * the group, and writes parameters only when a map is given. It then clears the experiment's
     * curated-without-authentication flag. With null parameters the protocolParameters
     * relationship stays unformed and getProtocolParameters later returns null.
     */
    protected static Epoch insertEpoch(User owner,
                                       DateTime start,
                                       DateTime end,
                                       String protocolID,
                                       EpochGroup group,
                                       Map<String, Object> parameters) {

        ooContObj protocolContainer = group.getExperiment().epochContainerForProtocolID(protocolID);
        Epoch result = new Epoch(protocolContainer, owner, start, end);
        result.setProtocolID(protocolID);
        result.getEpochGroupRelationship().form(group);
        if (parameters != null) {
            result.setProtocolParameters(parameters);
        }
        group.getExperiment().setCuratedWithoutAuthentication(false);
        return result;
    }

    /**
     * Create persistent instance.
     *
     * @param scope Is a database or anything else that has an OID
     */
    protected Epoch(ooObj scope, User owner, DateTime start, DateTime end) {
        super(scope, owner, start, end);
    }

    /**
     * Manages its own transaction instead of using transactionWrapped: begin, write every entry
     * into the protocolParameters map, then commit. On any exception the transaction is aborted
     * and the error is rethrown as SolvelorException carrying the original message and cause.
     */
    private void setProtocolParameters(final Map<String, Object> parameters) {
        getContext().beginTransaction();
        try {
            writeProperties(parameters, getProtocolParametersRelationship());
            getContext().commitTransaction();
        } catch (Exception e) {
            getContext().abortTransaction();
            throw new SolvelorException("Unable to write protocol parameters. " + e.getMessage(), e);
        }
    }

    /**
     * Like every relationship getter in this class, calls fetch() before returning the field.
     */
    private ToOneRelationship getResponsesMapRelationship() {
        fetch();
        return responsesMap;
    }

    private ToOneRelationship getDerivedResponsesMapRelationship() {
        fetch();
        return derivedResponsesMap;
    }

    private ToOneRelationship getStimuliMapRelationship() {
        fetch();
        return stimuliMap;
    }

    /**
     * Builds the device-name to Response map on first use. If the relationship is not yet formed,
     * a new ooMap is clustered into the responsesMap container, filled from getResponseSet keyed
     * by each response's external-device name, and linked. Later calls return the stored map, so a
     * response created after that point must be added to it explicitly, as insertResponse does.
     */
    ooMap getResponsesooMap() {
        return transactionWrapped(new Callable<ooMap>() {
            public ooMap call() throws Exception {
                if (!getResponsesMapRelationship().exists()) {
                    ooMap m = new ooMap();
                    getMapContainer(RESPONSES_NAME_MAP).cluster(m);

                    for (Response r : getResponseSet()) {
                        m.add(r, r.getExternalDevice().getName());
                    }
                    getResponsesMapRelationship().form(m);
                }

                return (ooMap) getResponsesMapRelationship().get();
            }
        });
    }

    /**
     * Returns the outer map from user UUID to that user's name-to-derived-response map, creating
     * the empty outer map on first use. It also makes sure the current user has an entry. Entries
     * for other users are not created here; getDerivedResponseSet(String) fills those in as it
     * meets them.
     */
    ooMap getDerivedResponsesooMap() {
        return transactionWrapped(new Callable<ooMap>() {
            public ooMap call() throws Exception {

                if (!getDerivedResponsesMapRelationship().exists()) {
                    ooMap m1 = new ooMap();

                    getMapContainer(DERIVED_RESPONSES_NAME_MAP).cluster(m1);

                    getDerivedResponsesMapRelationship().form(m1);
                }
                ooMap userToMap = (ooMap) getDerivedResponsesMapRelationship().get();

                User current = getContext().currentAuthenticatedUser();

                ooMap nameToDerivedResponse = null;
                try {
                    // The code treats an ObjyRuntimeException from lookup as a missing key, so the
                    // per-user map is built from the user's association map and added inside the
                    // catch block rather than after a null check.
                    nameToDerivedResponse = (ooMap) userToMap.lookup(current.getUuid());
                } catch (ObjyRuntimeException e) {
                    nameToDerivedResponse = addAllDerivedResponsesForUser(current);
                    userToMap.add(nameToDerivedResponse, current.getUuid());
                }

                return userToMap;

            }
        });
    }

    /**
     * Same lazy build as getResponsesooMap, but for stimuli keyed by external-device name. On the
     * first call the freshly formed map is returned directly instead of being read back through
     * the relationship.
     */
    ooMap getStimuliooMap() {
        return transactionWrapped(new Callable<ooMap>() {
            public ooMap call() throws Exception {

                if (!getStimuliMapRelationship().exists()) {
                    ooMap m = new ooMap();

                    getMapContainer(STIMULI_NAME_MAP).cluster(m);

                    for (Stimulus s : getStimulusSet()) {
                        m.add(s, s.getExternalDevice().getName());
                    }
                    getStimuliMapRelationship().form(m);
                    return m;
                } else {
                    return (ooMap) getStimuliMapRelationship().get();
                }
            }
        });

    }

    /**
     * Builds a name-keyed map of one user's derived responses for this epoch, clustered in that
     * user's database. Its contents come from the user's association map through
     * getDerivedResponseSet(User), so a user with none gets an empty map.
     */
    private ooMap addAllDerivedResponsesForUser(User u) {
        ooMap m = new ooMap();
        u.getUserDB().cluster(m);

        for (DerivedResponse a : getDerivedResponseSet(u)) {
            m.add(a, a.getName());
        }

        return m;
    }

    /**
     * Returns null when no parameters were ever written. Otherwise it converts the stored ooMap
     * with mapFromooMap on every call.
     */
    public Map<String, Object> getProtocolParameters() {

        return transactionWrapped(new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                if (!getProtocolParametersRelationship().exists()) {
                    return null;
                } else {
                    return mapFromooMap((ooMap) getProtocolParametersRelationship().get());
                }
            }
        });

    }

    /**
     * Returns the value for one key, or throws SolvelorException naming the epoch URI and the key
     * when there are no parameters or the key is absent. A key that is present with a null value
     * returns null rather than throwing. Each getProtocolParameters call here converts the stored
     * map again, so one lookup can convert it up to three times.
     */
    public Object getProtocolParameter(String parameter) {

        if (this.getProtocolParameters() != null && this.getProtocolParameters().containsKey(parameter)) {
            return this.getProtocolParameters().get(parameter);
        }

        throw new SolvelorException("Epoch " + this.getURIString() + " does not have a protocol parameter \"" + parameter + "\"");
    }

    /**
     * Writes a single entry into the protocol-parameter map with writeProperty inside
     * transactionWrapped.
     */
    protected void addProtocolParameter(final String key, final Object value) {

        transactionWrapped(new Runnable() {
            public void run() {
                Epoch.this.writeProperty(key, value, getProtocolParametersRelationship());
            }
        });
    }

    /**
     * Descriptor for protocolParameters: target class ooMap with no inverse name.
     */
    private static OneToOne protocolParameters_Relationship() {
        return new OneToOne("protocolParameters", "com.dorvevik.db.util.ooMap", null, (byte) 3, (byte) 3, false, false, (byte) 0);
    }

    /**
     * Descriptor for stimuli: to-many Stimulus objects whose inverse on Stimulus is named epoch.
     * The responses and derivedResponses descriptors below follow the same pattern with their own
     * target classes.
     */
    private static OneToMany stimuli_Relationship() {
        return new OneToMany("stimuli", "solvelor.Stimulus", "epoch", (byte) 1, (byte) 2, true, false, (byte) 0);
    }

    private static OneToMany responses_Relationship() {
        return new OneToMany("responses", "solvelor.Response", "epoch", (byte) 1, (byte) 2, true, false, (byte) 0);
    }

    private static OneToMany derivedResponses_Relationship() {
        return new OneToMany("derivedResponses", "solvelor.DerivedResponse", "epoch", (byte) 1, (byte) 2, true, false, (byte) 0);
    }

    /**
     * epochGroup is the many side of the relationship that EpochGroup names epochs.
     */
    private static ManyToOne epochGroup_Relationship() {
        return new ManyToOne("epochGroup", "solvelor.EpochGroup", "epochs", (byte) 1, (byte) 2, false, false, (byte) 0);
    }

    /**
     * Many epochs share many analysis records; the inverse on AnalysisRecord is named epochs.
     */
    private static ManyToMany analysisRecords_Relationship() {
        return new ManyToMany("analysisRecords", "solvelor.AnalysisRecord", "epochs", (byte) 1, (byte) 2, false, false, (byte) 0);
    }

    /**
     * nextEpoch and previousEpoch name each other as inverse, pairing the two ends of one link.
     */
    private static OneToOne nextEpoch_Relationship() {
        return new OneToOne("nextEpoch", "solvelor.Epoch", "previousEpoch", (byte) 1, (byte) 2, false, false, (byte) 0);
    }

    /**
     * The three lookup-map descriptors share identical settings and, like protocolParameters,
     * target ooMap with no inverse name. They differ from protocolParameters only in the sixth
     * argument.
     */
    private static OneToOne responsesMap_Relationship() {
        return new OneToOne("responsesMap",
                "com.dorvevik.db.util.ooMap",
                null,
                (byte) 3,
                (byte) 3,
                true,
                false,
                (byte) 0);
    }

    private static OneToOne stimuliMap_Relationship() {
        return new OneToOne("stimuliMap",
                "com.dorvevik.db.util.ooMap",
                null,
                (byte) 3,
                (byte) 3,
                true,
                false,
                (byte) 0);
    }

    private static OneToOne derivedResponsesMap_Relationship() {
        return new OneToOne("derivedResponsesMap",
                "com.dorvevik.db.util.ooMap",
                null,
                (byte) 3,
                (byte) 3,
                true,
                false,
                (byte) 0);
    }

    private static OneToOne previousEpoch_Relationship() {
        return new OneToOne("previousEpoch", "solvelor.Epoch", "nextEpoch", (byte) 1, (byte) 2, false, false, (byte) 0);
    }

    /**
     * Reads protocolID after fetch() inside transactionWrapped.
     */
    public String getProtocolID() {

        return transactionWrapped(new Callable<String>() {
            public String call() throws Exception {
                fetch();
                return protocolID;
            }
        });

    }

    /**
     * Only insertEpoch calls this. markModified() comes before the assignment, and unlike
     * setExcludeFromAnalysis this setter has no transaction wrapper of its own.
     */
    private void setProtocolID(String value) {
        markModified();
        protocolID = value;
    }

    private ToOneRelationship getNextEpochRelationship() {
        fetch();
        return nextEpoch;
    }

    private ToOneRelationship getPreviousEpochRelationship() {
        fetch();
        return previousEpoch;
    }

    private ToOneRelationship getProtocolParametersRelationship() {
        fetch();
        return protocolParameters;
    }

    /**
     * Reads the flag after fetch() inside transactionWrapped.
     */
    public boolean getExcludeFromAnalysis() {
        return transactionWrapped(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                fetch();
                return excludeFromAnalysis;
            }
        });
    }

    /**
     * The value is copied to a final local so the anonymous Runnable can capture it, and
     * markModified() runs before the field changes.
     */
    public void setExcludeFromAnalysis(boolean value) {
        final boolean fValue = value;

        transactionWrapped(new Runnable() {
            public void run() {
                markModified();
                excludeFromAnalysis = fValue;
            }
        });
    }

    private ToManyRelationship getStimuliRelationship() {
        fetch();
        return stimuli;
    }

    /**
     * Converts the stimuli relationship into a Set with setFromToManyRelationship; getResponseSet
     * and getAnalysisRecordSet follow the same pattern for their relationships.
     */
    protected Set<Stimulus> getStimulusSet() {
        return transactionWrapped(new Callable<Set<Stimulus>>() {
            public Set<Stimulus> call() throws Exception {
                return setFromToManyRelationship(getStimuliRelationship());
            }
        });

    }

    private ToManyRelationship getResponsesRelationship() {
        fetch();
        return responses;
    }

    protected Set<Response> getResponseSet() {
        return transactionWrapped(new Callable<Set<Response>>() {
            public Set<Response> call() throws Exception {
                return setFromToManyRelationship(getResponsesRelationship());
            }
        });
    }

    private ToManyRelationship getDerivedResponsesRelationship() {
        fetch();
        return derivedResponses;
    }


    /**
     * Array form of the authenticated user's derived responses for this epoch.
     */
    public DerivedResponse[] getMyDerivedResponses() {
        return getMyDerivedResponseSet().toArray(new DerivedResponse[0]);
    }

    /**
     * Reads the authenticated user's derived responses from that user's association map, not from
     * the name map.
     */
    protected Set<DerivedResponse> getMyDerivedResponseSet() {

        return transactionWrapped(new Callable<Set<DerivedResponse>>() {
            public Set<DerivedResponse> call() throws Exception {
                return getDerivedResponseSet(getContext().currentAuthenticatedUser());
            }
        });
    }

    /**
     * Looks up this epoch in the user's association map and returns the entry as a new HashSet, so
     * callers can add or remove elements without altering the stored set. A missing or empty entry
     * gives an empty set.
     */
    protected Set<DerivedResponse> getDerivedResponseSet(User user) {

        Set<DerivedResponse> result = new HashSet<>();

        Set s = (Set) user.getDerivedResponsesAssociationMap().get(this);

        if (s == null || s.isEmpty()) {
            return result;
        }
        result.addAll(s);
        return result;
    }

    /**
     * Returns null when the epoch is not linked to any group.
     */
    public EpochGroup getEpochGroup() {
        return transactionWrapped(new Callable<EpochGroup>() {
            public EpochGroup call() throws Exception {
                if (!getEpochGroupRelationship().exists()) {
                    return null;
                } else {
                    return (EpochGroup) getEpochGroupRelationship().get();
                }
            }
        });
    }

    private ToOneRelationship getEpochGroupRelationship() {
        fetch();
        return epochGroup;
    }

    /**
     * Array form of getAnalysisRecordSet.
     */
    public AnalysisRecord[] getAnalysisRecords() {
        return getAnalysisRecordSet().toArray(new AnalysisRecord[0]);
    }

    protected Set<AnalysisRecord> getAnalysisRecordSet() {
        return transactionWrapped(new Callable<Set<AnalysisRecord>>() {
            public Set<AnalysisRecord> call() throws Exception {
                return setFromToManyRelationship(getAnalysisRecordsRelationship());
            }
        });
    }

    private ToManyRelationship getAnalysisRecordsRelationship() {
        fetch();
        return analysisRecords;
    }

    /**
     * The insertResponse overloads only wrap a single units string, sampling rate or rate-units
     * string into one-element arrays and delegate; all of them end in the seven-argument form. For
     * example, units "mV" with rate 10000.0 and "Hz" become {"mV"}, {10000.0} and {"Hz"}.
     */
    public Response insertResponse(
            ExternalDevice device,
            Map<String, Object> deviceParameters,
            NumericData data,
            String units,
            double[] samplingRate,
            String samplingRateUnits) {
        return insertResponse(device, deviceParameters, data, new String[]{units}, samplingRate, new String[]{samplingRateUnits});
    }

    public Response insertResponse(ExternalDevice device,
                                   Map<String, Object> deviceParameters,
                                   NumericData data,
                                   String units,
                                   double[] samplingRate,
                                   String[] samplingRateUnits) {
        return insertResponse(device, deviceParameters, data, new String[]{units}, samplingRate, samplingRateUnits);
    }


    public Response insertResponse(ExternalDevice device,
                                   Map<String, Object> deviceParameters,
                                   NumericData data,
                                   String[] units,
                                   double[] samplingRate,
                                   String samplingRateUnits) {
        return insertResponse(device, deviceParameters, data, units, samplingRate, new String[]{samplingRateUnits});
    }

    public Response insertResponse(ExternalDevice device,
                                   Map<String, Object> deviceParameters,
                                   NumericData data,
                                   String[] units,
                                   double samplingRate,
                                   String samplingRateUnits) {
        return insertResponse(device, deviceParameters, data, units, new double[]{samplingRate}, new String[]{samplingRateUnits});
    }

    public Response insertResponse(ExternalDevice device,
                                   Map<String, Object> deviceParameters,
                                   NumericData data,
                                   String units,
                                   double samplingRate,
                                   String samplingRateUnits) {
        return insertResponse(device, deviceParameters, data, new String[]{units}, new double[]{samplingRate}, new String[]{samplingRateUnits});
    }

    /**
     * Supplies the default numeric-data type identifier as dataUti.
     */
    public Response insertResponse(final ExternalDevice device,
                                   final Map<String, Object> deviceParameters,
                                   final NumericData data,
                                   final String[] units,
                                   final double[] samplingRate,
                                   final String[] samplingRateUnits
    ) {
        return insertResponse(device, deviceParameters, data, units, samplingRate, samplingRateUnits, "com.physion.solvelor.numeric-data");
    }

    /**
     * Rejects a device that already has a response with ResponseAlreadyExistsException. Because
     * getResponse builds the device-name map before the new Response exists, the explicit add
     * after creation is the only way the new response enters that map. Creation and the duplicate
     * check run in separate wrapped calls.
     */
    public Response insertResponse(final ExternalDevice device,
                                   final Map<String, Object> deviceParameters,
                                   final NumericData data,
                                   final String[] units,
                                   final double[] samplingRate,
                                   final String[] samplingRateUnits,
                                   final String dataUti
    ) {
        if (getResponse(device.getName()) != null) {
            throw new ResponseAlreadyExistsException("A response already exists for this epoch with device " + device.getName());
        }
        Response result = transactionWrapped(new Callable<Response>() {
            public Response call() throws Exception {
                return Response.insertResponse(getOwner(),
                        Epoch.this,
                        device,
                        deviceParameters,
                        units,
                        data,
                        samplingRate,
                        samplingRateUnits,
                        dataUti);
            }
        });

        // Keys the entry by the device name read back from the new Response, matching how
        // getResponsesooMap keys entries it builds.
        addObjectToMapWithoutIntegrity(this.getResponsesooMap(), result.getExternalDevice().getName(), result);
        return result;
    }

    /*
       Insert an image response; every dimension of the data is in pixels
     */
    public Response insertImageResponse(ExternalDevice device,
                                   Map<String, Object> deviceParameters,
                                   NumericData data,
                                   double[] samplingRate,
                                   String[] samplingRateUnits
    ) {
        // Assigns one "pixel" unit per dimension of the data: a shape of {480, 640} gives units
        // {"pixel", "pixel"}. The data type identifier passed on is public.tiff.
        String[] units = new String[data.getShape().length];
        for (int i = 0; i < data.getShape().length; i++) units[i] = "pixel";
        return insertResponse(device,
                deviceParameters,
                data,
                units,
                samplingRate,
                samplingRateUnits,
                "public.tiff");
    }

    /**
     * Gets the response with the corresponding externalDevice name if it exists for this epoch.
     * Returns null if a response with the name cannot be found.
     *
     * @param deviceName The name of the externalDevice corresponding to the response you want.
     * @return The response, or null it it couldn't be found
     */
    public Response getResponse(final String deviceName) {

        return transactionWrapped(new Callable<Response>() {
            public Response call() throws Exception {
                // On an epoch whose map is not yet formed, this call builds and persists the
                // device-name map from the responses relationship.
                ooMap responses = getResponsesooMap();
                Response r = null;
                try {
                    r = (Response) responses.lookup(deviceName);
                } catch (ObjyRuntimeException e) {
                    //dont care
                }
                return r;
            }
        });
    }

    /**
     * Wraps the single units string in a one-element array.
     */
    public Stimulus insertStimulus(ExternalDevice device,
                                   Map<String, Object> deviceParameters,
                                   String pluginID,
                                   Map<String, Object> parameters,
                                   String units) {
        return insertStimulus(device, deviceParameters, pluginID, parameters, new String[]{units});
    }

    /**
     * Follows the same order as insertResponse. It first checks for a duplicate by device name,
     * which builds the stimulus map on first use, and throws StimulusAlreadyExistsException on a
     * match. It then creates the stimulus in a wrapped call and adds it explicitly to the
     * device-name map, so getStimulus can find it.
     */
    public Stimulus insertStimulus(final ExternalDevice device,
                                   final Map<String, Object> deviceParameters,
                                   final String pluginID,
                                   final Map<String, Object> parameters,
                                   final String[] units) {

        if (getStimulus(device.getName()) != null) {
            throw new StimulusAlreadyExistsException("A stimulus already exists for this epoch with device \'" + device.getName() + "'");
        }

        Stimulus result = transactionWrapped(new Callable<Stimulus>() {
            public Stimulus call() throws Exception {
                return Stimulus.insertStimulus(getOwner(),
                        Epoch.this,
                        device,
                        deviceParameters,
                        pluginID,
                        parameters,
                        units);
            }
        });

        addObjectToMapWithoutIntegrity(this.getStimuliooMap(), result.getExternalDevice().getName(), result);
        return result;
    }

    /**
     * Gets the stimulus with the corresponding externalDevice name if it exists for this epoch.
     * Returns null if a stimulus with the name cannot be found.
     *
     * @param deviceName The name of the externalDevice corresponding to the stimulus you want.
     * @return The stimulus, or null it it couldn't be found
     */
    public Stimulus getStimulus(final String deviceName) {

        return transactionWrapped(new Callable<Stimulus>() {
            public Stimulus call() throws Exception {
                // Builds the stimulus map on first call, as getResponse does for responses.
                ooMap stims = getStimuliooMap();

                Stimulus s = null;
                try {
                    s = (Stimulus) stims.lookup(deviceName);
                } catch (ObjyRuntimeException e) {
                    //dont care
                }
                return s;
            }
        });
    }

    public double getDuration() {

        // Seconds between start and end as a double: a start of 12:00:00.000 and an end of
        // 12:00:02.500 give 2500 / 1000 = 2.5. Both times must be set.
        return (getEndTime().getMillis() - getStartTime().getMillis()) / MILLISECONDS_PER_SECOND;
    }

    /**
     * Insert a derived response object for an epoch. The derived response has the epoch as parent.
     */
    public DerivedResponse insertDerivedResponse(String name, NumericData data, String units, Map<String, Object> derivationParameters) {

        // Wraps the single units string in a one-element array.
        return insertDerivedResponse(name, data, new String[]{units}, derivationParameters);
    }

    /**
     * Insert a DerivedResponse object for an Epoch, owned by the current user.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DerivedResponse insertDerivedResponse(final String name, final NumericData data, final String[] units,
                                                 final Map<String, Object> derivationParameters) {
        // The name check only looks at the current user, so different users can each hold a
        // derived response with the same name on one epoch. hasDerivedResponse also calls
        // getDerivedResponsesooMap, which creates the current user's name map before the new
        // response joins the association set; the addObjectToMap call at the end is then what
        // places it in that map.
        if (hasDerivedResponse(name)) {
            throw new SolvelorException("DerivedResponse with name \'" + name + "\' already exists for the current user!");
        }

        return transactionWrapped(new Callable<DerivedResponse>() {
            public DerivedResponse call() throws Exception {
                DerivedResponse d = DerivedResponse.insertDerivedResponse(Epoch.this,
                        units, data, name, derivationParameters, getContext());
                // The association map goes from epoch to a set of that user's derived responses.
                // The set is created and clustered with the map the first time this user adds one
                // for this epoch.
                Map associationMap = getContext().currentAuthenticatedUser().getDerivedResponsesAssociationMap();
                if (!associationMap.containsKey(Epoch.this)) {
                    ooTreeSetX responseSet = new ooTreeSetX();
                    ((ooHashMapX) associationMap).cluster(responseSet);

                    associationMap.put(Epoch.this, responseSet);
                }

                Set s = (Set) associationMap.get(Epoch.this);
                s.add(d);

                // getDerivedResponsesooMap guarantees an entry only for the current user, so this
                // lookup depends on the new response's owner being that user.
                addObjectToMap((ooMap)getDerivedResponsesooMap().lookup(d.getOwner().getUuid()), d.getName(), d);

                return d;
            }
        });
    }

    /**
     * Yields the same contents as getMyDerivedResponseSet: a copy of the current user's
     * association set for this epoch, empty when there is none.
     */
    @SuppressWarnings("unchecked")
    Set<DerivedResponse> getMyDerivedResponsesSet() {
        return transactionWrapped(new Callable<Set<DerivedResponse>>() {
            public Set<DerivedResponse> call() throws Exception {
                Set<DerivedResponse> result = new HashSet<>();
                Set s = (Set) getContext().currentAuthenticatedUser().getDerivedResponsesAssociationMap().get(Epoch.this);
                if (s != null) {
                    result.addAll(s);
                }
                return result;
            }
        });
    }

    /**
     * @return does the current user have a DerivedResponse with the given name
     */
    protected boolean hasDerivedResponse(final String name) {
        // Returns true only when the current user's name map has an entry for name; an
        // ObjyRuntimeException in either lookup counts as absent.
        return transactionWrapped(new Callable<Boolean>() {
            public Boolean call() {
                ooMap m = getDerivedResponsesooMap();

                DerivedResponse oldDR = null;
                try {
                    ooMap derivedResponsesMap = (ooMap) m.lookup(getContext().currentAuthenticatedUser().getUuid());
                    oldDR = (DerivedResponse) derivedResponsesMap.lookup(name);
                } catch (ObjyRuntimeException e) {
                    //dont care
                }
                return oldDR != null;
            }
        });
    }

    /**
     * Get the derived response for the current user with the given name
     */
    public DerivedResponse getMyDerivedResponse(final String name) {
        return transactionWrapped(new Callable<DerivedResponse>() {
            public DerivedResponse call() throws Exception {
                // The outer lookup sits outside the try because getDerivedResponsesooMap ensures
                // the current user's entry exists. Any exception from the inner name lookup yields
                // null.
                ooMap nameToDerivedResponse = (ooMap) getDerivedResponsesooMap().lookup(getContext().
                        currentAuthenticatedUser().getUuid());

                DerivedResponse r = null;

                try {
                    r = (DerivedResponse) nameToDerivedResponse.lookup(name);
                } catch (Exception e) {
                    //Dont Care
                }

                return r;
            }
        });
    }

    /**
     * @return all DerivedResponses with the given name regardless of user
     */
    public DerivedResponse[] getDerivedResponses(String name) {

        // Array form of the cross-user set; since each user's map is keyed by name, each user
        // contributes at most one response.
        return getDerivedResponseSet(name).toArray(new DerivedResponse[0]);
    }


    /**
     * Gets the set of derived responses with the specified name, across all users.
     *
     * @param name The name of the derived response you want
     * @return The set of derived responses with the given name
     */
    protected Set<DerivedResponse> getDerivedResponseSet(String name) {


        // Visits every user and builds that user's name map from the association map whenever the
        // lookup throws. A call can therefore add persistent entries to the outer map for users
        // who never had one. Users without the name contribute nothing.
        return transactionWrapped(new Callable<Set<DerivedResponse>>() {
            public Set<DerivedResponse> call() throws Exception {
                Iterator<User> userIter = getContext().getUsersIterator();
                ooMap drMap = getDerivedResponsesooMap();

                Set<DerivedResponse> result = new HashSet<>();

                while (userIter.hasNext()) {
                    User current = userIter.next();

                    ooMap userDRMap = null;

                    try {
                        userDRMap = (ooMap) drMap.lookup(current.getUuid());
                    } catch (ObjyRuntimeException e) {
                        userDRMap = addAllDerivedResponsesForUser(current);
                        drMap.add(userDRMap, current.getUuid());
                    }

                    try {
                        result.add((DerivedResponse) userDRMap.lookup(name));
                    } catch (ObjyRuntimeException e) {
                        //Don't care
                    }
                }
                return result;
            }
        });
    }

    /**
     * Get ALL derived responses, regardless of user, regardless of name
     */
    protected Set<DerivedResponse> getDerivedResponseSet() {
        // Unions every user's association set for this epoch. Unlike the name-based variant, it
        // reads the association maps directly and never touches the name maps.
        return transactionWrapped(new Callable<Set<DerivedResponse>>() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            public Set<DerivedResponse> call() throws Exception {

                Iterator<User> userIter = getContext().getUsersIterator();

                Set<DerivedResponse> result = new HashSet<>();
                while (userIter.hasNext()) {
                    User current = userIter.next();
                    Set s = (Set) current.getDerivedResponsesAssociationMap().get(Epoch.this);
                    if (s != null) {
                        result.addAll(s);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Builds the superclass text followed by "Protocol: " and the ID, then sorted stimulus names
     * and sorted response names, each on its own tab-indented line. With protocol "p1", stimuli
     * {"led"} and no responses, the tail is "Protocol: p1\nStimuli: \n\tled\n".
     */
    public String toString() {
        String s = super.toString();
        s += "Protocol: " + this.getProtocolID();
        String[] stimuli = getStimuliNames();
        if (stimuli.length != 0) {
            s += "\nStimuli: \n";
            for (String stimulus : stimuli) {
                s += "\t" + stimulus + "\n";
            }
        } else {
            // Without stimuli only a newline ends the protocol line, so a following "Responses: "
            // header still starts on its own line.
            s += "\n";
        }

        String[] responses = getResponseNames();
        if (responses.length != 0) {
            s += "Responses: \n";
            for (String r : responses)
                s += "\t" + r + "\n";
        }

        return s;
    }

    /*
        Returns the names of derived responses for the current user only
     */
    public String[] getMyDerivedResponseNames() {
        // Names for the authenticated user, sorted alphabetically before conversion to an array.
        List<String> names = getMyDerivedResponseNames(getContext().currentAuthenticatedUser());
        Collections.sort(names);

        return names.toArray(new String[0]);
    }

    /*
        Returns the names of the derived responses for a given user
     */
    public List<String> getMyDerivedResponseNames(final User u) {

        // Returns an empty list when the user has no entry in the outer map, tested with isMember
        // rather than by catching a lookup exception. Otherwise it returns the keys of that user's
        // name map in the map's iteration order. The getDerivedResponsesooMap call still ensures
        // that the current user's entry exists.
        return transactionWrapped(new Callable<List<String>>() {
            public List<String> call() throws Exception {
                List<String> names = new ArrayList<>();
                if (!getDerivedResponsesooMap().isMember(u.getUuid())) return names;
                ooMap m = (ooMap) getDerivedResponsesooMap().lookup(u.getUuid());
                Iterator<String> i = m.keys();
                while (i.hasNext()) {
                    names.add(i.next());
                }
                return names;
            }
        });
    }

    /*
        Returns the names of derived responses for ALL users, but the names are unique, no duplicates
     */
    public String[] getDerivedResponseNames() {
        // Sorted union of names across all users: users holding {"fit", "psd"} and {"psd"} give
        // {"fit", "psd"}.
        List<String> names = new ArrayList<>(getDerivedResponseNamesSet());

        Collections.sort(names);

        return names.toArray(new String[0]);
    }

    /**
     * Removes duplicates with a HashSet. Users who have no name map add nothing, because
     * getMyDerivedResponseNames returns an empty list for them without building one.
     */
    Set<String> getDerivedResponseNamesSet() {

        return transactionWrapped(new Callable<Set<String>>() {
            public Set<String> call() throws Exception {
                Set<String> names = new HashSet<>();
                Iterator<User> i = getContext().getUsersIterator();
                while (i.hasNext()) {
                    names.addAll(getMyDerivedResponseNames(i.next()));
                }
                return names;
            }
        });
    }

    /**
     * Sorted copy of the stimulus device names; getResponseNames mirrors this for responses.
     */
    public String[] getStimuliNames() {
        List<String> names = new ArrayList<>(getStimuliNamesSet());

        Collections.sort(names);

        return names.toArray(new String[0]);
    }

    /**
     * Reads the keys of the device-name map, building the map on the first call.
     */
    protected Set<String> getStimuliNamesSet() {
        return transactionWrapped(new Callable<Set<String>>() {
            public Set<String> call() throws Exception {
                Set<String> names = new HashSet<>();
                ooMap m = getStimuliooMap();
                Iterator<String> i = m.keys();
                while (i.hasNext()) {
                    names.add(i.next());
                }
                return names;
            }
        });

    }

    public String[] getResponseNames() {
        List<String> names = new ArrayList<>(getResponseNamesSet());

        Collections.sort(names);

        return names.toArray(new String[0]);
    }

    /**
     * Reads the keys of the responses device-name map, building the map on the first call.
     */
    protected Set<String> getResponseNamesSet() {
        return transactionWrapped(new Callable<Set<String>>() {
            public Set<String> call() throws Exception {
                Set<String> names = new HashSet<>();
                ooMap m = getResponsesooMap();
                Iterator<String> i = m.keys();
                while (i.hasNext()) {
                    names.add(i.next());
                }
                return names;
            }
        });

    }

    @Override
    public ValidationResult validate() {
        // Starts from the superclass result and adds an entry for each problem found: a null or
        // empty protocol ID, a missing or invalid epoch group, a null end time, or overlap with
        // either neighbour. Touching timestamps pass: a next epoch that starts exactly at this
        // epoch's end is accepted, while one that starts a millisecond earlier is recorded.
        return transactionWrapped(new Callable<ValidationResult>() {
            public ValidationResult call() {
                ValidationResult m = Epoch.super.validate();

                if (getProtocolID() == null || getProtocolID().isEmpty()) {
                    m.put("ProtocolID", getProtocolID());
                }

                if (getEpochGroupRelationship().exists()) {
                    if (!getEpochGroup().isValid()) {
                        m.put("EpochGroup", getEpochGroup(), true); //recursive check
                    }
                } else {
                    m.put("EpochGroup", null);
                }

                if (getEndTime() == null) {
                    m.put("EndTime", getEndTime());
                }

                if (getNextEpoch() != null) {
                    if (getNextEpoch().getStartTimestamp().getTime() < getEndTimestamp().getTime()) {
                        m.put("Next Epoch",
                                getNextEpoch(),
                                "The next Epoch's start time should be after the current Epoch's end time");
                    }
                }

                if (getPreviousEpoch() != null) {
                    if (getPreviousEpoch().getEndTimestamp().getTime() > getStartTimestamp().getTime()) {
                        m.put("Previous Epoch",
                                getPreviousEpoch(),
                                "Previous Epoch's end time should be before the current Epoch's start time");
                    }
                }

                return m;
            }
        });
    }

    /**
     * Returns null when no previous epoch is linked.
     */
    public Epoch getPreviousEpoch() {
        return transactionWrapped(new Callable<Epoch>() {
            public Epoch call() throws Exception {
                if (!getPreviousEpochRelationship().exists()) {
                    return null;
                } else {
                    return (Epoch) getPreviousEpochRelationship().get();
                }
            }
        });

    }

    /**
     * Clears an existing link first so the to-one relationship ends up holding only prev;
     * setNextEpoch does the same for the other direction.
     */
    public void setPreviousEpoch(final Epoch prev) {
        transactionWrapped(new Runnable() {
            public void run() {
                if (getPreviousEpochRelationship().exists()) {
                    getPreviousEpochRelationship().clear();
                }

                getPreviousEpochRelationship().form(prev);
            }
        });
    }

    public Epoch getNextEpoch() {
        return transactionWrapped(new Callable<Epoch>() {
            public Epoch call() throws Exception {
                if (!getNextEpochRelationship().exists()) {
                    return null;
                } else {
                    return (Epoch) getNextEpochRelationship().get();
                }
            }
        });
    }

    public void setNextEpoch(final Epoch next) {

        transactionWrapped(new Runnable() {
            public void run() {
                if (getNextEpochRelationship().exists()) {
                    getNextEpochRelationship().clear();
                }

                getNextEpochRelationship().form(next);
            }
        });
    }

    /*
        Pushes all parts of the epoch onto the visitor
     */
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {
        // Pushes parts in a fixed order after the superclass parts: the protocol-parameter map
        // (null when none was written), then stimuli, responses, derived responses of every user,
        // analysis records, and finally the epoch group. followAllLinks is passed only to the
        // superclass call.
        super.accept(v, followAllLinks);

        v.push(getProtocolParametersooMap());
        for (Stimulus s : getStimulusSet()) {
            v.push(s);
        }

        for (Response r : getResponseSet()) {
            v.push(r);
        }
        for (DerivedResponse dr : getDerivedResponseSet()) {
            v.push(dr);
        }

        for (AnalysisRecord a : getAnalysisRecords()) {
            v.push(a);
        }

        v.push(getEpochGroup());

    }

    /**
     * Returns the raw stored parameter map, or null, without the conversion that
     * getProtocolParameters performs.
     */
    ooMap getProtocolParametersooMap() {


        return transactionWrapped(new Callable<ooMap>() {
            public ooMap call() throws Exception {
                return getProtocolParametersRelationship().exists() ?
                        (ooMap) getProtocolParametersRelationship().get() :
                        null;


            }
        });

    }

    @Override
    public String getSerializedLocation() {
        // Nests the path under the epoch group's location: a group at "/G" gives "/G/Epoch_"
        // followed by the UUID. A group must be linked, because getEpochGroup returns null
        // otherwise.
        return getEpochGroup().getSerializedLocation() + "/Epoch_" + getUuid();
    }

    @Override
    public SerializedObject tohdf5() {

        // Adds protocolID and the start and end times as strings to the object dataset. It then
        // attaches parameters, stimuli, responses and all users' derived responses as named
        // attributes; parameters are null when none were written.
        SerializedObject s = super.tohdf5();

        Map data = new HashMap();
        data.put("protocolID", this.getProtocolID());
        data.put("start", this.getStartTime().toString());
        data.put("end", this.getEndTime().toString());
        s.addToObjectDataset(data);

        s.addAttribute(getProtocolParameters(), "protocol_parameters");
        s.addAttribute(getStimulusSet(), "stimuli");
        s.addAttribute(getResponseSet(), "responses");
        s.addAttribute(getDerivedResponseSet(), "derived_responses");

        return s;
    }

    public Iterable<Response> getResponseIterable() {
        // The names are read once, when the iterable is made; each element is then fetched by name
        // through getResponse during iteration.
        return getResponseIterable(getResponseNamesSet());
    }

    public Iterable<Stimulus> getStimulusIterable() {
        return getStimulusIterable(getStimuliNamesSet());

    }

    public Iterable<DerivedResponse> getDerivedResponseIterable() {
        // The name set is the cross-user union, read once when the iterable is made.
        return getDerivedResponseIterable(getDerivedResponseNamesSet());
    }


     private Iterable<DerivedResponse> getDerivedResponseIterable(Set<String> names) {
        // Maps each derived-response name to its set across all users, and Iterables.concat
        // flattens those sets into one sequence, so a single name can yield several elements.
        return (Iterable<DerivedResponse>) Iterables.concat(
                new NamedDistributedAssociationIterable(names, new NamedDistributedAssociationGetter<DerivedResponse>() {
                    public Iterable<DerivedResponse> get(String name) {
                        return Epoch.this.getDerivedResponseSet(name);
                    }
                }));
    }

    private Iterable<Stimulus> getStimulusIterable(final Set<String> names) {
        return new Iterable<Stimulus>() {
            // Each call to iterator() starts over the same captured name set and looks up each
            // stimulus with getStimulus.
            public Iterator<Stimulus> iterator() {
                return new NamedAssociationIterator<>(names.iterator(), new NamedAssociationGetter<Stimulus>() {
                    public Stimulus get(String name) {
                        return Epoch.this.getStimulus(name);
                    }
                });
            }
        };
    }

    private Iterable<Response> getResponseIterable(final Set<String> names) {
        return new Iterable<Response>() {
            public Iterator<Response> iterator() {
                return new NamedAssociationIterator<>(names.iterator(), new NamedAssociationGetter<Response>() {
                    public Response get(String name) {
                        return Epoch.this.getResponse(name);
                    }
                });
            }
        };
    }
}
