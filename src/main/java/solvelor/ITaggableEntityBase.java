package solvelor;

import java.util.Set;

/**
 * solvelor.TaggableEntityBase objects can be tagged with keywords.
 *
 */
public interface ITaggableEntityBase extends IEntityBase {
    /**
     * @return KeywordTags applied to this object by all users
     */
    public KeywordTag[] getKeywordTags();

    /**
     * @return KeywordTags applied to this object by the authenticated solvelor.User
     */
    public KeywordTag[] getMyKeywordTags();

    /**
     * @return Sorted tag strings applied to this object by all users
     */
    public String[] getTags();

    /**
     * @return Sorted tag strings applied to this object by the authenticated solvelor.User
     */
    public String[] getMyTags();

    /**
     * @return KeywordTags applied to this object by all users
     */
    public Set<KeywordTag> getTagSet();

    /**
     * Tags this object for the authenticated solvelor.User
     * @param tag The tag
     * @return The KeywordTag applied
     */
    public KeywordTag addTag(String tag);

    /**
     * Removes the authenticated solvelor.User's tags with the given string
     * @param tag The tag
     */
    public void removeTag(String tag);

    /**
     * Removes a KeywordTag from this object
     * @param tag The KeywordTag
     */
    public void removeTag(KeywordTag tag);
}
