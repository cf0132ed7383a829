/*
 * Persistent device record with a name and a manufacturer, tied to exactly one experiment through
 * a to-one relationship whose inverse is Experiment.externalDevices. insertExternalDevice is the
 * only way to create one. It stores the device in a per-experiment container and forms the link,
 * which makes the device appear in the experiment's device set. Getters read fetched state inside
 * a transaction, and setToArray gives Experiment a name-sorted array.
 */
package solvelor;

import com.dorvevik.db.app.ManyToOne;
import com.dorvevik.db.app.ToOneRelationship;
import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.app.ooObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.Callable;

public class ExternalDevice extends AnnotatableEntityBase {
    /**
     * Created on demand by container() inside each experiment's database, not in a shared
     * database.
     */
    private static final String EXTERNAL_DEVICE_CONTAINER = "externalDevice_container";


    // Attributes
    private String name;
    private String manufacturer;

    // Relationships

    private ToOneRelationship experiment;

    /**
     * Private, so every device gets its name, manufacturer and experiment through
     * insertExternalDevice.
     */
    private ExternalDevice(ooObj scope, User owner) {
        super(scope, owner);
    }

    /**
     * Performs no duplicate check; Experiment.insertExternalDevice rejects an existing (name,
     * manufacturer) pair before it calls this method.
     */
    static ExternalDevice insertExternalDevice(User owner, Experiment experiment, String name, String manufacturer) {
        ExternalDevice result = new ExternalDevice(container(experiment.getExperimentDB()), owner);
        result.setName(name);
        result.setManufacturer(manufacturer);
        result.getExperimentRelationship().form(experiment);
        return result;
    }

    private static ManyToOne experiment_Relationship()
    {
        return new ManyToOne("experiment", "solvelor.Experiment", "externalDevices",
                (byte) 1, (byte) 2,
                false, false, (byte) 0);
    }

    public String getName() {
        return transactionWrapped(new Callable<String>() {
            public String call() throws Exception {
                fetch();
                return name;
            }
        });
    }

    private void setName(final String value) {
        transactionWrapped(new Runnable() {
            public void run() {
                markModified();
                name = value;
            }
        });
    }

    /**
     * Same get-or-create pattern as Experiment.container, applied to the device container name.
     */
    static ooContObj container(final ooDBObj db)
    {
        return transactionWrappedReturn(db.getSession(), new Callable<ooContObj>()
        {

            public ooContObj call() throws Exception
            {
                if (!db.hasContainer(ExternalDevice.EXTERNAL_DEVICE_CONTAINER))
                    db.addContainer(new ooContObj(), 0, ExternalDevice.EXTERNAL_DEVICE_CONTAINER, 100, 50);
                return db.lookupContainer(ExternalDevice.EXTERNAL_DEVICE_CONTAINER);

            }
        });
    }


    public String getManufacturer() {
        return transactionWrapped(new Callable<String>() {
            public String call() throws Exception {
                fetch();
                return manufacturer;
            }
        });
    }

    private void setManufacturer(final String value) {
        transactionWrapped(new Runnable() {
            public void run() {
                markModified();
                manufacturer = value;
            }
        });
    }

    public Experiment getExperiment() {
        return transactionWrapped(new Callable<Experiment>() {
            public Experiment call() throws Exception {
                if(!getExperimentRelationship().exists())
                    return null;
                return (Experiment) getExperimentRelationship().get();
            }
        });
    }
 
    private ToOneRelationship getExperimentRelationship() {
        fetch();
        return experiment;
    }

    @Override
    public ValidationResult validate() {
        ValidationResult m = super.validate();
        if (getName() == null || getName().isEmpty()) {
            m.put("Name", getName());
        }
        if (getManufacturer() == null || getManufacturer().isEmpty()) {
            m.put("Manufacturer", getManufacturer());
        }
        return m;
    }

    @Override
    public String toString() {
        return super.toString() + "Device name: " + getName() + " Manufacturer: " + getManufacturer() + "\n";
    }

    /**
     * Compares the concatenation of name and manufacturer. For example, ("Amp", "Axon") sorts
     * before ("Amp", "Bio"), and ("A", "Z") sorts before ("B", "A").
     */
    static Comparator<? extends ExternalDevice> nameComparator() {
        return new Comparator<ExternalDevice>() {
            public int compare(ExternalDevice o, ExternalDevice o1) {
                String first  = o.getName()+o.getManufacturer();
                String second = o1.getName()+o1.getManufacturer();
                return first.compareTo(second);
            }
        };
    }

    @SuppressWarnings("unchecked")
    protected static ExternalDevice[] setToArray(Set<ExternalDevice> s) {
        if(s == null)
            return new ExternalDevice[0];
        
        ArrayList l = new ArrayList<ExternalDevice>(s);
        Collections.sort(l, ExternalDevice.nameComparator());
        return (ExternalDevice[]) l.toArray(new ExternalDevice[0]);
    }

    @Override
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {
        super.accept(v, followAllLinks);
        v.push(this.getExperiment());
    }

    @Override
    public String getSerializedLocation(){
        // The device path nests under its experiment's path, for example
        // "/Experiment_<uuid>/Amp_<uuid>".
        return getExperiment().getSerializedLocation() + "/" + getName() + "_"+ getUuid();
    }
}
