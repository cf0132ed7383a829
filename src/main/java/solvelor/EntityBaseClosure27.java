package solvelor;

import com.dorvevik.db.util.ooMap;

import java.util.Iterator;
import java.util.Map;

class EntityBaseClosure27 implements Runnable {

    public void run() {
        if (base.canWrite()) {
            User initial_user = base.getContext().currentAuthenticatedUser();
            for (Iterator<User> userItr = base.getContext().getUsersIterator(); userItr.hasNext(); ) {
                User tmpUser = (User) userItr.next();
                try {
                    base.getContext().setAuthenticatedUser(tmpUser);
                }
                catch (UserAuthenticationException exception) {
                    Solvelor.getLogger().error((new StringBuilder()).append("Cannot connect to user database for User '").append(tmpUser.getUserName()).append("'").toString());
                    continue;
                }
                if (base instanceof AnnotatableEntityBase) {
                    AnnotatableEntityBase annotatable = (AnnotatableEntityBase) base;
                    for (IAnnotation annotation : annotatable.getMyAnnotationSet()) {
                        Annotation implAnnotation = (Annotation) annotation;
                        annotatable.removeAnnotation(implAnnotation);
                    }

                }
                if (base instanceof TaggableEntityBase) {
                    TaggableEntityBase taggable = (TaggableEntityBase) base;
                    for (KeywordTag tag : taggable.getMyTagSet()) {
                        taggable.removeTag(tag);
                    }

                }
                Map properties_map = base.getContext().currentAuthenticatedUser().getPropertiesAssociationMap();
                if (properties_map.containsKey(base)) {
                    ooMap map = (ooMap) properties_map.get(base);
                    map.delete();
                    properties_map.remove(base);
                }
            }

            try {
                base.getContext().setAuthenticatedUser(initial_user);
            }
            catch (UserAuthenticationException uaException) {

            }
            EntityBase.access$601(base);
        } else
        if (throwException) {
            throw new SolvelorException("Write permission was not granted. By default, only the owner of an object can delete it");
        }
    }

    final boolean throwException;
    final EntityBase base;

    EntityBaseClosure27(EntityBase              entitybase, boolean flag) {
        base = entitybase;
        throwException = flag;
    }
}
