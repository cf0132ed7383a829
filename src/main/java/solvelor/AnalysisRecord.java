/*
 * Persists a record of one analysis run: its name, notes, entry function, SCM revision and URL, a
 * parameter map, the Epochs it processed and one owning Project. Every public accessor runs its
 * body through transactionWrapped. Inside that body, fields are read only after fetch(), and
 * fields are written only after markModified(). Links to other objects live in relationship fields
 * that the static *_Relationship methods declare. Parameters sit in a linked ooMap whose entries
 * are MapValueBase wrappers. validate, tohdf5 and accept call the base-class versions first and
 * then add this record's fields and links.
 */
package solvelor;

import com.dorvevik.db.app.ManyToMany;
import com.dorvevik.db.app.ManyToOne;
import com.dorvevik.db.app.OneToOne;
import com.dorvevik.db.app.ToManyRelationship;
import com.dorvevik.db.app.ToOneRelationship;
import com.dorvevik.db.app.ooObj;
import com.dorvevik.db.util.ooMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Records the use of computation in an {@link Epoch}
 *
 * <p>
 * An {@code AnalysisRecord} describes algorithmic processing applied to
 * {@link Epoch}s. The algorithm implementation is tracked through its entry
 * function name and the revision and URL of the Source Code Repository (SCM)
 * where the code is stored.
 * </p>
 */
public class AnalysisRecord extends AnnotatableEntityBase {

  /**
   * Descriptive name; validate reports it when null or empty, and it is embedded in the serialized
   * location path.
   */
  private String name;
  private String notes;
  /**
   * Revision is kept as text; the int overload of setScmRevision converts with String.valueOf.
   */
  private String scmRev;
  /**
   * Held as the URL's external form rather than a URL object, so getScmURL parses it back on every
   * call.
   */
  private String scmURL;
  private String entryFunctionName;
  /**
   * Link to the ooMap of analysis parameters; readers check exists() first, so an unset link
   * yields null instead of a failed get.
   */
  private ToOneRelationship analysisParameters;
  /**
   * Epochs this analysis was applied to; the add methods check contains first, so each epoch is
   * linked at most once.
   */
  private ToManyRelationship epochs;
  private ToOneRelationship project;
  // input and output other AnalysisRecords
  private ToManyRelationship input;
  /**
   * input and output name each other as inverses, so B in A's input means A in B's output.
   */
  private ToManyRelationship output;
  
  /**
   * Declares analysisParameters as a one-to-one link to com.dorvevik.db.util.ooMap with no inverse
   * field named, unlike the other links here.
   */
  private static OneToOne analysisParameters_Relationship() {
    return new OneToOne("analysisParameters", "com.dorvevik.db.util.ooMap",null, (byte) 3, (byte) 3, true,false, (byte)0);
  }
  
  /**
   * Declares epochs as many-to-many with solvelor.Epoch, whose analysisRecords field is the
   * inverse, so both sides see the link.
   */
  private static ManyToMany epochs_Relationship(){
    return new ManyToMany("epochs","solvelor.Epoch","analysisRecords",(byte)3,(byte)2,false,false, (byte)0);
  }
  
  /**
   * Many records point at one solvelor.Project, whose analysisRecords field is the inverse.
   */
  private static ManyToOne project_Relationship(){
    return new ManyToOne("project", "solvelor.Project", "analysisRecords",(byte)3,(byte)2,false,false, (byte)0);
  }
  
  private static ManyToMany input_Relationship(){
    return new ManyToMany("input","solvelor.AnalysisRecord","output",(byte)3,(byte)2,false,false,(byte)0);
  }
  
  private static ManyToMany output_Relationship(){
    return new ManyToMany("output","solvelor.AnalysisRecord","input",(byte)3,(byte)2,false,false,(byte)0);
  }
  
  /**
   * Gives the raw ooMap for key lookups and visitor traversal; it returns null rather than an
   * empty map when none is linked.
   */
  ooMap getAnalysisParametersooMap(){
    return transactionWrapped(new Callable<ooMap>() {
      @Override
      public ooMap call() throws Exception {
        
        if (!getAnalysisParametersRelationship().exists()){
          return null;
        }
        
        return (ooMap) getAnalysisParametersRelationship().get();
      }
    });
  }
  /**
   * Create a new AnalysisRecord
   * 
   * @param scope ooObj container scope for the AnalysisRecord
   * @param owner Owner of the AnalysisRecord
   * @param name Name for the AnalysisRecord
   * @param epochs Epochs in the running of this AnalysisRecord
   * @param entryFunctionName Function name in SCM
   * @param parameters Analysis parameters; may be {@code null}
   * @param scmURL URL of the SCM repository
   * @param scmRevision Revision of the AnalysisRecord in the SCM repository
   */
  protected AnalysisRecord(ooObj scope, User owner, String name,
      Set<Epoch> epochs, String entryFunctionName,
      Map<String, Object> parameters, String scmURL, String scmRevision) throws SolvelorException {
    
    super(scope,owner);
    this.setName(name);
    this.setEntryFunctionName(entryFunctionName);
    this.setScmRevision(scmRevision);
    
    // The string is parsed only to check and normalise it; a malformed URL aborts construction
    // with SolvelorException before any epochs or parameters are linked.
    try {
      this.setScmURL(new URL(scmURL));
    } catch (MalformedURLException e) {
      throw new SolvelorException("SCM URL is malformed", e);
    }
    
    // Add epochs
    for (Epoch e : epochs) {
      // Checking before adding keeps the relationship free of duplicate links, the same rule
      // addEpoch applies.
      if (!this.getEpochsRelationship().contains(e)) {
        this.getEpochsRelationship().add(e);
      }
    }
    
    // Add parameters
    
    if (parameters == null) { return; }
    
    // Each entry goes through addAnalysisParameter, so constructor parameters are stored the same
    // way as later additions; a null map skips this and leaves no parameters.
    for (String parameter : parameters.keySet()) {
      addAnalysisParameter(parameter, parameters.get(parameter));
    }
  }

  /**
   * Add parameter to the AnalysisRecords analysis parameter map.
   * @param key Name of the parameter
   * @param value Parameter value
   */
  public void addAnalysisParameter(final String key, final Object value) {
    transactionWrapped(new Runnable() {
      
      @Override
      public void run() {
        // writeProperty stores the value under key through the parameters relationship; key and
        // value are final so the anonymous Runnable can capture them.
        writeProperty(key, value, getAnalysisParametersRelationship());
      }
    });
  }

  /**
   * Remove parameter from the AnalysisRecords analysis parameter map.
   * @param key Name of the parameter to remove
   */
  public void removeAnalysisParameter(final String key) {
    transactionWrapped(new Runnable() {
      
      @Override
      public void run() {
        removePropertyFromMapRelationship(key, getAnalysisParametersRelationship());
      }
    });
  }

  /**
   * @return the entry function name
   */
  public String getEntryFunctionName() {
    return transactionWrapped(new Callable<String>() {

      @Override
      public String call() throws Exception {
        // fetch() makes the persistent state readable before the field is returned; the other
        // getters follow the same order.
        fetch();
        return AnalysisRecord.this.entryFunctionName;
      }
    });
  }

  /**
   * @param functionName the entry function name to set
   */
  private void setEntryFunctionName(String functionName) {
    // markModified comes before the assignment so the change is recorded; these private setters
    // are called from the constructor, which opens no transactionWrapped call itself.
    this.markModified();
    this.entryFunctionName = functionName;
  }

  /**
   * @return descriptive name
   */
  public String getName() {
        return transactionWrapped(new Callable<String>() {

              @Override
              public String call() throws Exception {
                    fetch();
                    return AnalysisRecord.this.name;
              }
        });
      }

  /**
   * @param value descriptive name
   */
  private void setName(String value) {
    this.markModified();
    this.name = value;
  }

  /**
   * @return the notes
   */
  public String getNotes() {
        return transactionWrapped(new Callable<String>() {

              @Override
              public String call() throws Exception {
                    fetch();
                    return AnalysisRecord.this.notes;
              }
        });
      }

  /**
   * @param value the notes to set
   */
  public void setNotes(final String value) {
    // Being public, setNotes opens its own transaction around markModified and the write, unlike
    // the private setters.
    transactionWrapped(new Runnable() {
      
      @Override
      public void run() {
        markModified();
        AnalysisRecord.this.notes = value;      
      }
    });
  }

  /**
   * @return The SCM revision
   */
  public String getScmRevision() {
    return transactionWrapped(new Callable<String>() {

      @Override
      public String call() throws Exception {
            fetch();
            return AnalysisRecord.this.scmRev;
      }
    });
  }

  /**
   * @param scmRevision SCM Revision to set
   */
  private void setScmRevision(int scmRevision) {
    this.markModified();
    this.scmRev = String.valueOf(scmRevision);
  }

  /**
   * @param scmRevision SCM Revision to set
   */
  private void setScmRevision(String scmRevision) {
    this.markModified();
    this.scmRev = scmRevision;
  }

  /**
   * @return The SCM repository URL
   */
  public URL getScmURL() {
    return transactionWrapped(new Callable<URL>() {

      @Override
      public URL call() throws Exception {
        try {
          // Rebuilt from the stored string on each call; a string that fails to parse is logged at
          // debug level and yields null rather than an exception.
          return new URL(getScmURLString());
        } catch (MalformedURLException e) {
          Solvelor.getLogger().debug(e.getMessage());
          return null;
        }
      }
    });
  }

  /**
   * Internal method to return the String URL
   * @return The SCM repository URL
   */
  private String getScmURLString() {
    // Does no wrapping of its own; it is called from inside transactionWrapped bodies such as
    // getScmURL and validate.
    fetch();
    return this.scmURL;
  }

  /**
   * @param value SCM repository URL
   */
  private void setScmURL(URL value) {
    this.markModified();
    // toExternalForm stores the full URL text, which getScmURL can parse back with new URL.
    this.scmURL = value.toExternalForm();
  }

  /**
   * @return ooObj relationship
   */
  private ToOneRelationship getAnalysisParametersRelationship(){
    // Each relationship getter fetches first so the relationship field is loaded before it is
    // handed out.
    fetch();
    return this.analysisParameters;
  }

  /**
   * @return ooObj relationship
   */
  private ToManyRelationship getEpochsRelationship(){
      fetch();
      return this.epochs;
  }

  /**
   * @return ooObj relationship
   */
  private ToOneRelationship getProjectRelationship(){
      fetch();
      return this.project;
  }

  /**
   * Returns project this AnalysisRecord is contained in.
   *
   * <p>
   * A Project object will be returned if this record is part of an associated project. Otherwise, null is returned.
   * </p>
   * @return This AnalysisRecord's project
   */
  public Project getProject() {
    return transactionWrapped(new Callable<Project>() {

      @Override
      public Project call() throws Exception {
        // An unlinked record returns null instead of calling get on an empty link.
        if (!getProjectRelationship().exists()){
          return null;
        }
        return ((Project) getProjectRelationship().get());
      }
    });
  }

  /**
   * Sets project property of AnalysisRecord.
   * 
   * @param p Project to associate AnalysisRecord
   */
  public void setProject(final Project p) {
    transactionWrapped(new Runnable() {
      
      @Override
      public void run() {
        // Any existing link is cleared before forming the new one, so the to-one link ends up
        // holding only p.
        if (AnalysisRecord.this.getProjectRelationship().exists()){
          AnalysisRecord.this.getProjectRelationship().clear();
        }
        AnalysisRecord.this.getProjectRelationship().form(p);
      }
    });
    
  }

  /**
   * Return the Epochs associated with this AnalysisRecord, sorted by start time
   * @return Epochs associated with this AnalysisRecord
   */
  public Epoch[] getEpochs(){
    
      // The set is copied into a list so it can be sorted with
      // TimelineElement.startTimeComparator; an empty set gives an empty array.
      ArrayList<Epoch> l = new ArrayList<Epoch>(getEpochSet());
      Collections.sort(l, TimelineElement.startTimeComparator());
      return l.toArray(new Epoch[]{});  
  }

  protected Set<Epoch> getEpochSet() {
    return transactionWrapped(new Callable<Set<Epoch>>() {

      @Override
      public Set<Epoch> call() throws Exception {
        // Builds a Set from the relationship's current members; getEpochs and validate both read
        // through it.
        return setFromToManyRelationship(getEpochsRelationship());
      }
    });
    
  }
    
/**
 * Adds Epochs to AnalysisRecord.
 * @param epochs Epochs to add
 */
  public void addEpochs(final Epoch[] epochs){
    transactionWrapped(new Runnable() {

      @Override
      public void run() {
        // Each epoch is checked before adding, so one already linked, or listed twice in the
        // array, still ends as a single link.
        for(Epoch e:epochs){
          if (!getEpochsRelationship().contains(e)){
        	  getEpochsRelationship().add(e);
          }
        }
      }
    });
    
  }
    
  /**
   * Remove Epochs from AnalysisRecord
   * @param epochs Epochs to remove
   */
  public void removeEpochs(final Epoch[] epochs){
    transactionWrapped(new Runnable() {

      @Override
      public void run() {
        // Epochs not currently linked are skipped, so removing an unknown epoch changes nothing.
        for (Epoch e : epochs) {
          if (getEpochsRelationship().contains(e)){
        	  getEpochsRelationship().remove(e);
          }
        }
      }
    });
    
  }
    
  /**
   * Add Epoch to AnalysisRecord
   * @param e Epoch to add
   */
  public void addEpoch(final Epoch e){
    transactionWrapped(new Runnable() {

      @Override
      public void run() {
        if (!getEpochsRelationship().contains(e)){
        	getEpochsRelationship().add(e);
        }
        
      }
    });

  }

  /**
   * Removes Epoch from AnalysisRecord
   * @param e Epoch to remove
   */
  public void removeEpoch(final Epoch e){
    transactionWrapped(new Runnable() {

      @Override
      public void run() {
        if (getEpochsRelationship().contains(e)){
          getEpochsRelationship().remove(e);
        }
      }
    });
    
  }
        
  /**
   * Validates the name, the SCM URL and the associated Epochs
   */
  @Override
  public ValidationResult validate() {
    return transactionWrapped(new Callable<ValidationResult>() {

      @Override
      public ValidationResult call() throws Exception {
        // Base-class findings come first; this record's checks add entries to the same result.
        ValidationResult v = AnalysisRecord.super.validate();
        // A null or empty name is recorded under "Name" together with its value.
        if (getName() == null || getName().isEmpty()){
          v.put("Name",getName());
        }
        // Reads the stored string directly, so an empty string is caught here even though
        // getScmURL would return null for it.
        if (getScmURLString() == null || getScmURLString().isEmpty()){
          v.put("Scm URL",getScmURLString());
        }
        
        Set<Epoch> epochs = getEpochSet();
        if (epochs != null){
           for (Epoch e:epochs){
             // A linked epoch that is no longer valid is reported with a hint about deletion by
             // another user; the epoch set itself is left unchanged.
             if (!e.isValid()){
               v.put("Epoch in epoch set", e, "It might have been deleted by another user");
             }
          }
        }
        return v;
      }
    });
    
  }
  
  @Override
  public String toString() {
    // For name "sort" and revision "12", the base text is followed by "sort\n Revision:12".
    String s = super.toString();
    s+=this.getName()+"\n Revision:"+this.getScmRevision();
    return s;
    
  }

  /**
   * Returns a map of analysis properties
   * @return analysis parameter map
   */
  public Map<String, Object> getAnalysisParameters() {
        return transactionWrapped(new Callable<Map<String, Object>>() {

              @Override
              public Map<String, Object> call() throws Exception {
                // Return null if there are no parameters.
                if (!getAnalysisParametersRelationship().exists()) {
                      return null;
                }
                return mapFromooMap((ooMap) getAnalysisParametersRelationship().get());
              }
        });
      }

  /**
   * Returns a specific analysis parameter by key.
   * @param key Lookup key for desired property
   * @return Property value associated with the key
   */
  public Object getAnalysisParameter(final String key) {
    return transactionWrapped(new Callable<Object>() {

      @Override
      public Object call() throws Exception {
              // Stored entries are MapValueBase wrappers; getObjectValue unwraps them, so a
              // BooleanValue entry comes back as a boxed Boolean; a missing key gives null.
              if (getAnalysisParametersooMap() == null || !getAnalysisParametersooMap().isMember(key)) return null;
              return ((MapValueBase)getAnalysisParametersooMap().lookup(key)).getObjectValue();
      }
    });
  }

  /* (non-Javadoc)
   * @see solvelor.AnnotatableEntityBase#tohdf5()
   */
  @Override
  public SerializedObject tohdf5() {
    SerializedObject s = super.tohdf5();
    
    Map data = new HashMap();
    // Name, revision and URL text go into the object dataset, while the epochs, in start-time
    // order, are added as the "epochs" attribute.
    data.put("name",this.getName());
    data.put("scmRevision", this.getScmRevision());
    data.put("scmURL",this.getScmURL().toExternalForm());
    s.addToObjectDataset(data);
    
    s.addAttribute(this.getEpochs(), "epochs");
    return s;
  }

  @Override
  public String getSerializedLocation(){
    // A name of "sort" and a uuid of "u1" give "/AnalysisRecord_sort_u1".
    return "/AnalysisRecord_"+getName()+"_"+getUuid();
  }

  @Override
  protected void accept(SolvelorVisitor v, boolean followAllLinks) {
    super.accept(v, followAllLinks);
    
    // The parameter map, the project and each epoch are pushed after the base links; the map and
    // project are pushed as returned, including null.
    v.push(this.getAnalysisParametersooMap());
    
    v.push(this.getProject());
    
    for(Epoch e:this.getEpochs()){
      v.push(e);
    }
    
  }
  
  void addProject(final Project p){
    transactionWrapped(new Runnable() {
      
      @Override
      public void run() {
        // Forms the link without clearing an existing one, unlike setProject.
        AnalysisRecord.this.getProjectRelationship().form(p);        
      }
    });
  }
  
  void removeProject(final Project p){
    transactionWrapped(new Runnable() {
      
      @Override
      public void run() {
        // Always throws, inside the transaction, so this path never drops the project link.
        throw new SolvelorException("Cannot remove a project from an AnalysisRecord");
      }
    });
  }
}
