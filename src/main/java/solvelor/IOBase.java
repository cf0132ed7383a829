/*
 * Adds to an annotatable entity an optional link to an ExternalDevice, a device parameter map held
 * in a separate stored map object, and a units list kept as one semicolon-joined string. Getters
 * reach the stored links through helpers that call fetch() first and run inside
 * transactionWrapped. Setters call markModified() before writing. validate(), accept() and
 * tohdf5() extend the superclass versions with the units and the device link.
 */
package solvelor;

import com.dorvevik.db.app.OneToOne;
import com.dorvevik.db.app.ToOneRelationship;
import com.dorvevik.db.app.ooObj;
import com.dorvevik.db.util.ooMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

class IOBase extends AnnotatableEntityBase
{
	private ToOneRelationship externalDevice;
	private ToOneRelationship externalDeviceParameters;
	private String units;
	
	/**
	 * The device link and the parameters are formed only when they are non-null. Units are stored
	 * as passed, null included.
	 */
	protected IOBase(ooObj scope, User owner, ExternalDevice dev, Map<String,Object> devParameters, String units)
	{
		super(scope, owner);
		
		if (dev != null)
			getExternalDeviceRelationship().form(dev);
		if (devParameters != null)
			setDeviceParameters(devParameters);
		setUnits(units);
	}
	
	public ExternalDevice getExternalDevice()
	{
		return transactionWrapped(new Callable<ExternalDevice>() {
			public ExternalDevice call() throws Exception {
				// Returns null when no device has been linked, instead of reading an empty
				// relationship.
				if (!getExternalDeviceRelationship().exists())
					return null;
				
				return (ExternalDevice)getExternalDeviceRelationship().get();
			}});
	}

	public Map<String, Object> getDeviceParameters()
	{
		return transactionWrapped(new Callable<Map<String, Object>>(){

			@Override
			public Map<String, Object> call() throws Exception {
				if (!getExternalDeviceParametersRelationship().exists())
					return null;
				
				return mapFromooMap((ooMap)getExternalDeviceParametersRelationship().get());
			}
			
		});
		
	}

	/**
	 * Does the same lookup as getDeviceParameters but returns the stored map object itself,
	 * without converting it through mapFromooMap.
	 */
	ooMap getDeviceParametersooMap()
	{
		return transactionWrapped(new Callable<ooMap>(){

			@Override
			public ooMap call() throws Exception {
				if (!getExternalDeviceParametersRelationship().exists())
					return null;
				
				return (ooMap)getExternalDeviceParametersRelationship().get();
			}
			
		});

	}
	
	/**
	 * Replaces the whole parameter set inside one outer transaction: every key currently stored is
	 * removed, then each entry of parameters is written. parameters must not be null, because its
	 * entrySet() is read unconditionally.
	 */
	public void setDeviceParameters(final Map<String, Object> parameters)
	{
		transactionWrapped(new Runnable(){

			@Override
			public void run() {
				if (getDeviceParameters() != null)
				{
					for (String key : getDeviceParameters().keySet())
					{
						removeDeviceParameter(key);
					}
				}
				
				for (Map.Entry<String, Object> e : parameters.entrySet())
				{
					addDeviceParameter(e.getKey(), e.getValue());
				}
			}			
		});
	}
	
	private void removeDeviceParameter(final String key)
	{
		transactionWrapped(new Runnable() {
            
            @Override
            public void run() {
                removePropertyFromMapRelationship(key, getExternalDeviceParametersRelationship());
            }
        });
	}
	
	private void addDeviceParameter(final String key, final Object value)
	{
		transactionWrapped(new Runnable() {
            
            @Override
            public void run() {
                writeProperty(key, value, getExternalDeviceParametersRelationship());   
            }
            
        });
	}
	
	private static OneToOne externalDevice_Relationship() {
        return new OneToOne("externalDevice", "solvelor.ExternalDevice", null, (byte)3, (byte)3, false, false, (byte)0);
    }

    private static OneToOne externalDeviceParameters_Relationship() {
        return new OneToOne("externalDeviceParameters", "com.dorvevik.db.util.ooMap", null, (byte)3, (byte)3, false, false, (byte)0);
    }

    /**
     * Each relationship getter calls fetch() before returning the field, so callers read the
     * stored state.
     */
    private ToOneRelationship getExternalDeviceRelationship() {
        fetch();
        return this.externalDevice;
    }

    private ToOneRelationship getExternalDeviceParametersRelationship() {
        fetch();
        return this.externalDeviceParameters;
    }
    
    /**
     * Splits the stored string on ';', so "m;s" gives {"m", "s"}. Null or empty storage gives an
     * empty array, never null.
     */
    public String[] getUnits()
    {
        return transactionWrapped(new Callable<String[]>(){
            @Override
            public String[] call() throws Exception {
                fetch();
                return units == null || units.isEmpty() ? new String[0] : units.split(";");
            }
        });
    }
    
    private void setUnits(String value) {
        markModified();
        this.units = value;
    }
    
    /**
     * Works as the inverse of getUnits. It joins the non-null entries with ';' and drops the
     * trailing separator, so {"m", null, "s"} builds "m;s;" and returns "m;s". An empty array
     * returns "".
     */
    protected static String convertUnits(String[] units)
    {
        String u = "";
        for (String unit : units)
        {
            if (unit != null)
                u += unit + ";";
        }
        if (u.length() > 0)
            u = u.substring(0, u.length()-1);
        return u;
    }
    
    @Override
    public ValidationResult validate() {
        return transactionWrapped(new Callable<ValidationResult>() {
            
            @Override
            public ValidationResult call() throws Exception
            {
                // getUnits() never returns null, so this records "Units" only when the list is
                // empty.
                ValidationResult m = IOBase.super.validate();
                if (getUnits() == null || getUnits().length == 0) m.put("Units", getUnits());
                
                // A missing device is reported with a null value. A linked but invalid device is
                // reported with the device itself and a true flag.
                if (requiresExternalDevice())
                {
                    if (getExternalDeviceRelationship().exists() == false)
                        m.put("External device", null);
                    else if (getExternalDevice().isValid() == false)
                        m.put("External device", getExternalDevice(), true);
                }
                
                return m;
            }
        });
    }
    
    /**
     * Defaults to requiring a device. A subclass in this package can override it to skip the
     * device checks in validate().
     */
    boolean requiresExternalDevice()
    {
    	return true;
    }
    
    @Override
    protected void accept(SolvelorVisitor v, boolean followAllLinks)
    {
        super.accept(v, followAllLinks);
        // The device is pushed after the superclass traversal whatever followAllLinks is, and it
        // is null when no device is linked.
        v.push(getExternalDevice());
    }
    
    @Override
    public SerializedObject tohdf5()
    {
    	SerializedObject s = super.tohdf5();
        
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("units", getUnits());
        // The device uuid and the device and parameter attributes are written only when a device
        // is linked. The parameter attribute is null if no parameter map exists.
        if (getExternalDevice() != null)
        {
        	data.put("device", getExternalDevice().getUuid());
        	s.addAttribute(getExternalDevice(), "device");
        	s.addAttribute(getDeviceParameters(), "device_parameters");
        }
        
        s.addToObjectDataset(data);
        
        return s;
    }
    
}
