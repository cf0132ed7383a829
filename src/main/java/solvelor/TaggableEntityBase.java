/*
 * Gives an entity keyword tagging in which tags are kept in per-user maps rather than on the
 * entity: each user's keyword association map links an entity to the set of KeywordTag objects
 * that user applied to it. Reads either merge every user's entry for this entity or take only the
 * current authenticated user's entry, and the string forms are deduplicated and sorted. Writes go
 * through an AssociationSetManager over the current user's map, with callbacks that link or unlink
 * the entity on the KeywordTag side. Every tag read and write runs inside transactionWrapped, and
 * toString, accept and tohdf5 reuse the same tag reads.
 */
package solvelor;

import com.dorvevik.db.app.ManyToMany;
import com.dorvevik.db.app.Session;
import com.dorvevik.db.app.ToManyRelationship;
import com.dorvevik.db.app.ooObj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * A class to implement the ITaggableEntityBase functionality.
 */
class TaggableEntityBase extends EntityBase implements ITaggableEntityBase {
   
    /**
     * Persistent to-many link to KeywordTag objects, described by keywords_Relationship; the tag
     * methods below read and write the users' association maps rather than this field.
     */
    protected ToManyRelationship keywords;
    
    protected TaggableEntityBase() {
    }

    protected TaggableEntityBase(Session s) {
        super(s);
    }

    public TaggableEntityBase(ooObj scope, User owner) {
        super(scope, owner);
    }

    /**
     * Describes the many-to-many link for the keywords field, with solvelor.KeywordTag as the
     * target type and tagged as the name on the other side; the byte and boolean arguments are
     * passed to ManyToMany as they stand.
     */
    private static ManyToMany keywords_Relationship() {
        return new ManyToMany("keywords", "solvelor.KeywordTag",
                "tagged", (byte) 3,
                (byte) 2, false, false,
                (byte) 0);
    }

    /**
     * Calls fetch() before reading the field, the same order every getter in these files uses.
     */
    private ToManyRelationship getKeywordsRelationship() {
        fetch();
        return keywords;
    }
    
    // ITaggable
    
    @Override
    public KeywordTag[] getKeywordTags() {return getTagSet().toArray(new KeywordTag[0]);}
    
    @Override
    public KeywordTag[] getMyKeywordTags() {return getMyTagSet().toArray(new KeywordTag[0]);}
    
    @Override
    public String[] getTags() {
        // Strings come from every user's tags, so two users' tags with the same text appear once;
        // sorting gives alphabetical order.
        String[] result = getTagStringSet(getTagSet()).toArray(new String[0]);
        Arrays.sort(result);
        return result;
    }

    @Override
    public String[] getMyTags() {
        String[] result = getTagStringSet(getMyTagSet()).toArray(new String[0]);
        Arrays.sort(result);
        return result;
    }
    
    @Override
    public Set<KeywordTag> getTagSet() {
        return transactionWrapped(new Callable<Set<KeywordTag>>() {
            @Override
            public Set<KeywordTag> call() throws Exception {
                // tags created by anyone, but applied to this
                Set<KeywordTag> result = new HashSet<>();
                // Walks every user in the context, so the cost grows with the number of users;
                // only a user whose map has an entry for this entity contributes, and a KeywordTag
                // reached through two users is kept once by the HashSet.
                Iterator<User> userIter = getContext().getUsersIterator();
                while (userIter.hasNext()) {
                    Map<TaggableEntityBase,Set<KeywordTag>> kwMap = userIter.next().getKeywordsAssociationMap();
                    if (kwMap.containsKey(TaggableEntityBase.this)) {
                        result.addAll(kwMap.get(TaggableEntityBase.this));
                    }
                }
                return result;
            }
        });
    }
    
    /**
     * Maps tags to their text, so distinct KeywordTag objects with equal text collapse: two tags
     * both reading urgent give the one-element set {urgent}.
     */
    protected Set<String> getTagStringSet(Set<KeywordTag> tagSet) {
        Set<String> result = new HashSet<>();
        for (KeywordTag kw : tagSet) {
            result.add(kw.getTag());
        }
        return result;
    }
    
    protected Set<KeywordTag> getMyTagSet() {
        // tags created by me and applied to this
        return transactionWrapped(new Callable<Set<KeywordTag>>() {
            @Override
            public Set<KeywordTag> call() throws Exception {
                // Reads only the current authenticated user's map, so tags that other users
                // applied are left out.
                Map<TaggableEntityBase, Set<KeywordTag>> kwMap = getContext().currentAuthenticatedUser().getKeywordsAssociationMap();
                // Copying into a new set lets callers change the result without touching the set
                // held in the map.
                Set<KeywordTag> result = new HashSet<>();
                if (kwMap.containsKey(TaggableEntityBase.this)) {
                    result.addAll(kwMap.get(TaggableEntityBase.this));
                    return result;
                } else {
                    // No entry for this entity gives an empty set, never null.
                    return new HashSet<>();
                }
            }
        });
    }
    
    
    @Override
    public KeywordTag addTag(final String tag) {
        return transactionWrapped(new Callable<KeywordTag>() {
            @Override
            public KeywordTag call() throws Exception {
                // The KeywordTag is obtained from the text and the current user before the map is
                // touched, so the same object is both applied and returned.
                final KeywordTag kw = KeywordTag.keywordTagWithTag(tag, getContext().currentAuthenticatedUser());
                
                Map<TaggableEntityBase,Set<KeywordTag>> kwMap = getContext().currentAuthenticatedUser().getKeywordsAssociationMap();
                
                // The manager works on this entity's entry in the current user's map; the two
                // callbacks let it link or unlink the entity on the tag's side, and add(kw)
                // applies the tag.
                new AssociationSetManager<TaggableEntityBase>(TaggableEntityBase.this, kwMap,
                        new Action<TaggableEntityBase>() { public void operate(TaggableEntityBase in) { kw.addTagged(in); } },
                        new Action<TaggableEntityBase>() { public void operate(TaggableEntityBase in) { kw.removeTagged(in); } }
                 ).add(kw);
                return kw;
            }
        });
    }

    @Override
    public void removeTag(String tag) {
        // Removes only tags owned by the current user, compared by reference, whose text equals
        // tag; Objects.equals accepts a null tag, and other users' tags with the same text stay.
        // getTagSet builds a fresh set, so removing inside the loop does not alter the set being
        // iterated.
        for (KeywordTag t : getTagSet()) {
            if (t.getOwner() == getContext().currentAuthenticatedUser() && Objects.equals(t.getTag(), tag)) {
                removeTag(t);
            }
        }
    }
    
    @Override
    public void removeTag(final KeywordTag tag) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                // Only the current user's map is changed, so a tag that sits only in another
                // user's map is not reached here.
                Map<TaggableEntityBase,Set<KeywordTag>> kwMap = getContext().currentAuthenticatedUser().getKeywordsAssociationMap();

                new AssociationSetManager<TaggableEntityBase>(TaggableEntityBase.this, kwMap,
                        new Action<TaggableEntityBase>() { public void operate(TaggableEntityBase in) { tag.addTagged(in); } },
                        new Action<TaggableEntityBase>() { public void operate(TaggableEntityBase in) { tag.removeTagged(in); } }
                ).remove(tag);
            }
        });

    }
    
    @Override
    public String toString() {
        String s = super.toString();
        Set<KeywordTag> keywordSet = getTagSet();
        // With no tags the base text is returned without a keyword line.
        if (keywordSet.isEmpty()) {
            return s;
        } else {
            Set<String> uniqueKeywords = new HashSet<String>();
            for (KeywordTag kw : keywordSet) {
                uniqueKeywords.add(kw.getTag());
            }
            List<String> sorted = new ArrayList<String>(uniqueKeywords);
            Collections.sort(sorted);
            // For tags reading b, a and b, the sorted unique list is [a, b] and the loop builds
            // "Keywords: [ a, b, "; the substring drops the final ", " and " ]" plus a newline
            // closes it, giving "Keywords: [ a, b ]".
            s += "Keywords: [ ";
            for (String keyword : sorted) {
                s += keyword + ", ";
            }
            return s.substring(0, s.length() - 2) + " ]\n";
        }
    }

    @Override
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {
        super.accept(v, followAllLinks);
        // After the base visit, every tag any user applied to this entity is pushed to the
        // visitor.
        for (KeywordTag tag : getTagSet()) {
            v.push(tag);
        }
    }

    @Override
    public SerializedObject tohdf5() {
        SerializedObject s = super.tohdf5();
        // Stores the sorted, deduplicated tag strings as the tags attribute.
        s.addAttribute(getTags(), "tags");
        return s;
    }


}
