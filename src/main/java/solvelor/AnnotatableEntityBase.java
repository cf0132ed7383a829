/*
 * Gives persistent entities annotations that are filed per user. Reads don't use this entity's
 * annotations relationship. Instead they go through each User's annotations association map, which
 * maps an entity to its set of Annotation. getAnnotationSet joins those sets across all users in
 * the context, while the "My" variants read only the current authenticated user's map. Adding and
 * removing go through AssociationSetManager, which is given callbacks that call addAnnotated or
 * removeAnnotated on the annotation. accept and tohdf5 extend traversal and export with every
 * user's annotations.
 */
package solvelor;

import com.dorvevik.db.app.ManyToMany;
import com.dorvevik.db.app.Session;
import com.dorvevik.db.app.ToManyRelationship;
import com.dorvevik.db.app.ooObj;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Implements the Annotatable interface
 * <p>Annotatable entities may be tagged with notes and tagged
 * annotations.
 */
class AnnotatableEntityBase extends TaggableEntityBase implements IAnnotatableEntityBase {
  
  // Inverse of the "annotated" relationship in class Annotation
  protected ToManyRelationship annotations;

  /**
   * Create an empty AnnotatableEntityBase
  */
  protected AnnotatableEntityBase()  { }
  
  /**
   * Create an empty AnnotatableEntityBase with a reference to a Session
   * @param s Session
   */
  protected AnnotatableEntityBase(Session s)  {
    super(s);
  }

  /**
   * @param scope ooObj container scope
   * @param owner Owner of the entity
   */
  public AnnotatableEntityBase(ooObj scope, User owner) {
    super(scope,owner);
  }

  /**
   * Declares annotations as many-to-many with solvelor.Annotation, whose annotated field is the
   * inverse.
   */
  public static ManyToMany annotations_Relationship(){
    return new ManyToMany("annotations", "solvelor.Annotation", "annotated",(byte)3,(byte)2,false,false,(byte)0);
  }
  
  /**
   * @return ooObj relationship
   */
  public ToManyRelationship getAnnotations_Relationship(){
    // fetch() loads the persistent state before the relationship field is returned.
    fetch();
    return this.annotations;
  }
  
  
  /* (non-Javadoc)
   * @see solvelor.IAnnotatableEntityBase#getAnnotations()
   */
  @Override
  public IAnnotation[] getAnnotations() {
    // Elements are copied into an Annotation[], so each one must be an Annotation instance; an
    // empty set gives an empty array.
    return getAnnotationSet().toArray(new Annotation[0]);
  }

  
  /* (non-Javadoc)
   * @see solvelor.IAnnotatableEntityBase#getMyAnnotations()
   */
  @Override
  public IAnnotation[] getMyAnnotations() {
    return getMyAnnotationSet().toArray(new Annotation[0]);
  }

  /* (non-Javadoc)
   * @see solvelor.IAnnotatableEntityBase#getAnnotationsWithTag(java.lang.String)
   */
  @Override
  public IAnnotation[] getAnnotationsWithTag(String tag) {
    return getAnnotationSetWithTag(tag).toArray(new Annotation[0]);
  }

  /* (non-Javadoc)
   * @see solvelor.IAnnotatableEntityBase#getMyAnnotationsWithTag(java.lang.String)
   */
  @Override
  public IAnnotation[] getMyAnnotationsWithTag(String tag) {
    return getMyAnnotationSetWithTag(tag).toArray(new Annotation[0]);
  }
  
  
  /**
   * @return annotations of all users on this entity
   */
  Set<IAnnotation> getAnnotationSet(){
    return transactionWrapped(new Callable<Set<IAnnotation>>() {

      @SuppressWarnings("unchecked")
      @Override
      public Set<IAnnotation> call() throws Exception {
        Set<IAnnotation> result = new HashSet<IAnnotation>();
        
        // Every user in the context is scanned because each user holds a separate map; the result
        // is the union of their sets for this entity.
        for (Iterator<User> userIter = getContext().getUsersIterator(); userIter.hasNext();) {
          Map<AnnotatableEntityBase, Set<Annotation>> agMap = userIter.next().getAnnotationsAssociationMap();
          // Users who never annotated this entity have no key and add nothing.
          if (agMap.containsKey(AnnotatableEntityBase.this)) {
            result.addAll(agMap.get(AnnotatableEntityBase.this));
          }   
        }
        return result;
         
      }
      
    });
    
  }

  /**
   * Returns Annotations with a specified tag
   * @param tag Tag used to filter Annotations
   */
  protected Set<IAnnotation> getAnnotationSetWithTag(final String tag){
    return transactionWrapped(new Callable<Set<IAnnotation>>() {

      @SuppressWarnings("unchecked")
      @Override
      public Set<IAnnotation> call() throws Exception {
        Set<IAnnotation> result = new HashSet<IAnnotation>();

        for (Iterator<User> userIter = getContext().getUsersIterator(); userIter.hasNext();) {
          Map<AnnotatableEntityBase, Set<Annotation>> agMap = userIter.next().getAnnotationsAssociationMap();

          if (agMap.containsKey(AnnotatableEntityBase.this)) {
            Set<Annotation> annotations = agMap.get(AnnotatableEntityBase.this);

            for (Annotation a : annotations) {
              // Tags are matched as exact strings from the annotation's tag set.
              if (a.getTagStringSet(a.getTagSet()).contains(tag)) {
                result.add(a);
              }
            }
          }
        }

        return result;
      }
    });

  }
  /**
   * Returns the authenticated User's annotations.
   * @return Can be empty but never {@code null}
   */
  Set<IAnnotation> getMyAnnotationSet() {
    return transactionWrapped(new Callable<Set<IAnnotation>>() {

      @SuppressWarnings("unchecked")
      @Override
      public Set<IAnnotation> call() throws Exception {
        Set<IAnnotation> result = new HashSet<IAnnotation>();

        // The map gives null when the user has no annotations on this entity; the null check turns
        // that into an empty set.
        Set s = ((Set) getContext().currentAuthenticatedUser().getAnnotationsAssociationMap()
            .get(AnnotatableEntityBase.this));
        if (s != null) {
          result.addAll((Collection) getContext().currentAuthenticatedUser().getAnnotationsAssociationMap()
              .get(AnnotatableEntityBase.this));
        }

        return result;
      }
    
    });
  }

  /**
   * Returns authenticated User's annotations with a specific tag.
   * @param tag Tag used to filter Annotations
   * @return Can be empty but never {@code null}
   */
  Set<IAnnotation> getMyAnnotationSetWithTag(final String tag) {
    return transactionWrapped(new Callable<Set<IAnnotation>>() {

      @SuppressWarnings("unchecked")
      @Override
      public Set<IAnnotation> call() throws Exception {
        Set<IAnnotation> result = new HashSet<IAnnotation>();

        Set<Annotation> annotations = getContext().currentAuthenticatedUser()
            .getAnnotationsAssociationMap().get(AnnotatableEntityBase.this);

        // A null set means no annotations by this user on this entity, so the empty result is
        // returned.
        if (annotations != null) {
          for (Annotation a : annotations) {
            if (a.getTagStringSet(a.getTagSet()).contains(tag)) {
              result.add(a);
            }
          }
        }

        return result;
      }
    });

  }
  
  /**
   * Convenience method to add an {@link Annotation} with the contents of {@code text} as a {@link Note}
   * @param text Text contents of the {@link Note}
   * @return IAnnotation
   * @see #addAnnotation(Note note)
   */
  @Override
  public IAnnotation addAnnotation(final String text) {
    // Passes a null tag to the two-argument form.
    return addAnnotation(text, null);
  }
  
  /**
   * Convenience method to add an {@link Annotation} with the contents of {@code text} as a {@link Note}
   * @param text Text contents of the {@link Note}
   * @param tag Tag to add to {@code IAnnotation}
   * @return IAnnotation
   * @see #addAnnotation(Note note)
   */
  @Override
  public IAnnotation addAnnotation(final String text, final String tag) {
    final Note note = transactionWrapped(new Callable<Note>() {

      @Override
      public Note call() throws Exception {
        // The Note is created in the current user's annotations container and owned by that user;
        // it is then linked by addAnnotation in a separate transactionWrapped call.
        return new Note(getContext().currentAuthenticatedUser().getAnnotationsContainer(),
            getContext().currentAuthenticatedUser(), text, tag);
      }
    });
          
    return addAnnotation(note);
  }
  
  /**
   * Add a {@link Note} to the list of User {@link Annotation}s
   * @param note Note to add to the list
   * @return {@code note}
   */
  @Override
  public Annotation addAnnotation(Note note) {
    return addBaseAnnotation(note);
  }
  
  /**
   * Add an {@link Annotation} to the list of User {@link Annotation}s
   * @param a Annotation to add to the list
   * @return {@code a}
   */
  Annotation addBaseAnnotation(final Annotation a) {
      return transactionWrapped(new Callable<Annotation>() {

        @SuppressWarnings("unchecked")
        @Override
        public Annotation call() throws Exception {
        
          // The current user's map is always used, so the annotation is filed under whoever adds
          // it.
          Map<AnnotatableEntityBase, Set<Annotation>> agMap = 
              getContext().currentAuthenticatedUser().getAnnotationsAssociationMap();

          // The manager gets this entity, the map and two callbacks, one linking the annotation to
          // an entity and one unlinking it; add then files a under this entity.
          new AssociationSetManager<AnnotatableEntityBase>(AnnotatableEntityBase.this, agMap,
              new Action<AnnotatableEntityBase>() {
                @Override
                public void operate(AnnotatableEntityBase in) {
                  a.addAnnotated(in);
                }
              }, new Action<AnnotatableEntityBase>() {
                @Override
                public void operate(AnnotatableEntityBase in) {
                  a.removeAnnotated(in);
                }
              }).add(a);
          
          return a;
        }
        
      });
      
  }
  
  /**
   * Remove all annotations from authenticated user to this {@code Object} with a specific tag.
   * 
   * @param tag to remove
   */
  @Override
  public void removeAnnotations(String tag) {
    // Iterates a set built fresh for this call, so removing each annotation does not disturb the
    // loop.
    for (IAnnotation an : getMyAnnotationSetWithTag(tag)) {
      removeAnnotation((Annotation) an);
    }
  }
  
  /**
   * Removes annotation from this {@code Object}.
   * 
   * @param an The annotation to remove
   */
  @Override
  public void removeAnnotation(final IAnnotation an) {


    // Write permission is checked before any transaction opens; a user without rights gets
    // SolvelorException and nothing changes.
    if (!userCanWrite(getContext().currentAuthenticatedUser(), an)){
        throw new SolvelorException("User can't write to this object");
    }
    
    transactionWrapped(new Runnable() {

          @SuppressWarnings("unchecked")
            @Override
            public void run() {
      
            
            // Removal works on the current user's map, mirroring how addBaseAnnotation filed the
            // annotation.
            Map<AnnotatableEntityBase, Set<Annotation>> agMap = 
                  getContext().currentAuthenticatedUser().getAnnotationsAssociationMap();
                  
              new AssociationSetManager<AnnotatableEntityBase>(
                  AnnotatableEntityBase.this, agMap, new Action<AnnotatableEntityBase>() {
                        @Override
                        public void operate(AnnotatableEntityBase in) {
                              ((Annotation) an).addAnnotated(in);
                  }
            }, new Action<AnnotatableEntityBase>() {
                  @Override
                  public void operate(AnnotatableEntityBase in) {
                        ((Annotation) an).removeAnnotated(in);
                  }
            }).remove((Annotation) an);
      
              
            }
      });
      
            }
   
  @Override
  public String toString() {
    return super.toString();
  }
  
  @Override
  protected void accept(SolvelorVisitor v, boolean followAllLinks) {
    super.accept(v, followAllLinks);
    
    // Annotations from all users are pushed after the base-class links.
    for(IAnnotation a:getAnnotationSet()){
      v.push((ooObj) a);
    }
    
  }
  @Override
  public SerializedObject tohdf5() {
    SerializedObject s = super.tohdf5();
    // All users' annotations are exported under the "annotations" attribute.
    s.addAttribute(getAnnotations(), "annotations");
    return s;
  }

  
}
