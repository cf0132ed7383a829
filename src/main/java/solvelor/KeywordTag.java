/*
 * Represents a text tag owned by a user and linked many-to-many to the TaggableEntityBase objects
 * it marks. keywordTagWithTag() looks the tag up in the owner's tags container, then reuses a
 * match or creates a new tag in that container. The tagged set changes only through addTagged and
 * removeTagged. accept() walks the set when all links are followed.
 */
package solvelor;

import com.dorvevik.db.app.Iterator;
import com.dorvevik.db.app.ManyToMany;
import com.dorvevik.db.app.ToManyRelationship;
import com.dorvevik.db.app.ooObj;

import java.util.Set;
import java.util.concurrent.Callable;

public class KeywordTag extends EntityBase {
    
    private ToManyRelationship tagged;
    private String tag;
    
    private KeywordTag(ooObj scope, User owner, String tag)
    {
        super(scope, owner);
        
        setTag(tag);
    }
    
    /**
     * Manages its own transaction and does not use transactionWrapped. Each path commits before
     * returning. On failure the transaction is committed with the error message, and a
     * SolvelorException that carries only that message is thrown.
     */
    public static KeywordTag keywordTagWithTag(String tag, User owner)
    {
        DataContext ctx = owner.getContext();

        ctx.beginTransaction();
        try {
            // Escape the tag so it cannot break out of the quoted query literal
            String escapedTag = tag == null ? null : tag.replace("\\", "\\\\").replace("'", "\\'");
            String pql = "tag == '" + escapedTag + "'";

            Iterator itr = owner.getTagsContainer().scan("solvelor.KeywordTag", pql);

            // Only the first match is used. A new tag is created in the owner's tags container
            // when none matches.
            if (itr.hasNext()) {
                KeywordTag kw = (KeywordTag) itr.next();
                ctx.commitTransaction();
                return kw;
            } else {
                KeywordTag newTag = new KeywordTag(owner.getTagsContainer(), owner, tag);
                ctx.commitTransaction();
                return newTag;
            } 
        } catch (Exception e) {

            ctx.commitTransaction(e.getMessage());

            throw new SolvelorException(e.getMessage());
        }

    }

    /**
     * Uses the current authenticated user of the current DataContext as the owner.
     */
    public static KeywordTag keywordTagWithTag(String tag) {
        return KeywordTag.keywordTagWithTag(tag,DataContext.currentContext().currentAuthenticatedUser());
    }
    
    private static ManyToMany tagged_Relationship() {
        return new ManyToMany("tagged", "solvelor.TaggableEntityBase", "keywords", (byte)3, (byte)2, false, false, (byte)0);
    }
    
    private ToManyRelationship getTaggedRelationship()
    {
        fetch();
        return tagged;
    }
    
    public TaggableEntityBase[] getTagged()
    {
        return getTaggedSet().toArray(new TaggableEntityBase[0]);
    }
    
    protected Set<? extends TaggableEntityBase> getTaggedSet()
    {
        return transactionWrapped(new Callable<Set<TaggableEntityBase>>(){

            @SuppressWarnings("unchecked")
            @Override
            public Set<TaggableEntityBase> call() throws Exception {
                    return (Set<TaggableEntityBase>) setFromToManyRelationship(getTaggedRelationship());
            }
        });    
    }
    
    /**
     * Works like getTaggedSet() but passes theClass on to setFromToManyRelationship.
     */
    Set<? extends TaggableEntityBase> getTaggedSet(final Class theClass)
    {
        return transactionWrapped(new Callable<Set<TaggableEntityBase>>(){

            @SuppressWarnings("unchecked")
            @Override
            public Set<TaggableEntityBase> call() throws Exception {
                return (Set<TaggableEntityBase>) setFromToManyRelationship(getTaggedRelationship(), theClass);
            }
        });
    }
    
    public String getTag()
    {
        return transactionWrapped(new Callable<String>(){
        
            @Override
            public String call() throws Exception {
                fetch();
                return tag;
            }
            
        });
        
    }
    
    private void setTag(String value)
    {
        markModified();
        this.tag = value;
    }
    
    @Override
    public ValidationResult validate()
    {
    	ValidationResult m = super.validate();
        // A null or empty tag is recorded under "Tag" as a validation entry.
        if (getTag() == null || getTag().isEmpty()) m.put("Tag", getTag());
        return m;
    }
    
    @Override
    public String toString()
    {
        // Can return null when the tag was created from a null string.
        return getTag();
    }
    
    @Override
    protected void accept(SolvelorVisitor v, boolean followAllLinks)
    {
        super.accept(v, followAllLinks);
        
        // Tagged entities are pushed only when followAllLinks is true.
        if (followAllLinks)
        {
            for (TaggableEntityBase t : getTagged())
            {
                v.push(t);
            }
        }
    }

    
    void addTagged(final TaggableEntityBase t)
    {
        transactionWrapped(new Runnable(){

            @Override
            public void run() {
                // The contains check makes adding an entity that is already tagged a no-op.
                if (!getTaggedRelationship().contains(t))
                    getTaggedRelationship().add(t);                     
            }
            
        });
    }
    
    void removeTagged(final TaggableEntityBase t)
    {
        transactionWrapped(new Runnable(){

            @Override
            public void run() {
                // Removing an entity that is not tagged is likewise a no-op.
                if (getTaggedRelationship().contains(t))
                    getTaggedRelationship().remove(t);                     
            }
            
        });
    }
}
