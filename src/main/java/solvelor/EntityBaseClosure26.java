package solvelor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;

class EntityBaseClosure26 implements Callable<URI> {

    public URI call() throws Exception {
        URI u;
        try {
            u = new URI((new StringBuilder()).append("solvelor:///").append(base.getUuid()).append("/").append(base.getOid().getStoreString()).toString());
        }
        catch (URISyntaxException e) {
            throw new SolvelorException("Unable to generate URI for instance.", e);
        }
        return u;
    }

    final EntityBase base;

    EntityBaseClosure26(EntityBase              entitybase) {
        base = entitybase;
    }
}
