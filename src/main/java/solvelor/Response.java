package solvelor;

import com.dorvevik.db.app.ManyToOne;
import com.dorvevik.db.app.ToOneRelationship;
import com.dorvevik.db.app.ooObj;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Store and manage numerical data collected from an {@link ExternalDevice} during
 * an {@link Epoch}.
 *
 *
 */
public class Response extends ResponseDataBase implements Comparable<Response> {
	private ToOneRelationship epoch;
	private double[] samplingRates;
	private String samplingUnits;
	private String uti;

	private static ManyToOne epoch_Relationship() {
		return new ManyToOne("epoch", "solvelor.Epoch", "responses", (byte) 1, (byte) 2, false, false, (byte) 0);
	}

	private Response(final ooObj scope, final User owner, final Epoch epoch, final ExternalDevice device, final Map<String, Object> deviceParameters, final String units, final NumericData data, final double[] srate, final String srateUnits, final String dataUti) {
		super(scope, owner, device, deviceParameters, units, data);
		getEpochRelationship().form(epoch);
		setSamplingRates(srate);
		setSamplingUnits(srateUnits);
		setUTI(dataUti);
	}

	private ToOneRelationship getEpochRelationship() {
		fetch();
		return epoch;
	}

	/* === Public Properties === */

	/**
	 * Get the sampling rates.
	 *
	 * @return the stored sampling rates
	 */
	public double[] getSamplingRates() {
		return transactionWrapped(new Callable<double[]>() {
			public double[] call() {
				fetch();
				return samplingRates;
			}
		});

	}

	/**
	 * Get the sampling units.
	 *
	 * This method splits the stored ';'-separated units string into a new array
	 */
	public String[] getSamplingUnits() {
		final String unitString = transactionWrapped(new Callable<String>() {
			public String call() throws Exception {
				fetch();
				return samplingUnits;
			}
		});
		return unitString == null || unitString.isEmpty() ? new String[0] : unitString.split(";");
	}

	private void setSamplingUnits(final String units) {
		markModified();
		samplingUnits = units;
	}


    /**
     * The epoch to which the response belongs.
     *
     * All responses must belong to an {@link Epoch} and there should be at most
     * one associated response for each external device. Returns null if the
     * response is not associated with an epoch.
     *
     * @return an Epoch or null
     */
    public Epoch getEpoch() {
		return transactionWrapped(new Callable<Epoch>() {
			public Epoch call() throws Exception {
				if (!getEpochRelationship().exists()) {
					return null;
				}
				return (Epoch) getEpochRelationship().get();
			}
		});
    }

	static Response insertResponse(
			final User owner,
            final Epoch epoch,
            final ExternalDevice device,
            final Map<String, Object> deviceParameters,
            final String[] units,
            final NumericData data,
            final double[] srate,
            final String[] srateUnits,
            final String dataUti) {
		return new Response(
				epoch.getEpochGroup().getResponseContainer(),
				owner,
				epoch,
				device,
				deviceParameters,
				IOBase.convertUnits(units),
				data,
				srate,
				IOBase.convertUnits(srateUnits),
				dataUti);
	}

	/* === Other Public API === */

	/**
	 * Compare responses by the external device name. Note that two responses
	 * with the same external device will be reported as equal.
	 *
	 * @return a negative value when this response precedes another
	 */
	@Override
	public int compareTo(final Response r) {
		final String s1 = getExternalDevice().getName();
		final String s2 = r.getExternalDevice().getName();
		return s1.compareTo(s2);
	}

	/* === DBObject === */

	@Override
	public ValidationResult validate() {
		return transactionWrapped(new Callable<ValidationResult>() {
			public ValidationResult call() throws Exception {
				final ValidationResult m = Response.super.validate();

				if (!getEpochRelationship().exists())
					m.put("Epoch", null);
				else if (!getEpoch().isValid())
					m.put("Epoch", getEpoch(), true);

				   // samplingRates
				if (getSamplingRates() == null || getSamplingRates().length == 0) // empty array
					m.put("samplingRates", null);
				else
					for (final double rate : getSamplingRates())
						if (rate <= 0) {
							m.put("samplingRate", rate);
						}

				// samplingUnits
				if (getSamplingUnits() == null || getSamplingUnits().length == 0) // empty array
					m.put("samplingUnits", null);
				else
					for (final String unit : getSamplingUnits())
						if (unit.equals("") || unit == null) {
							m.put("samplingUnit", unit);
						}

				// Units
				if (getUnits() == null || getUnits().length == 0) // empty array
					m.put("Units", null);
				else
					for (final String unit : getUnits())
						if (unit.equals("") || unit == null) {
							m.put("Unit", unit);
						}

				if (getUnits().length != getShape().length) {
					m.put("Units",
							getUnits(),
							"Number of units does not match the dimensions of the data: "
									+ getShape().length);
				}

				if (getSamplingRates() != null && getSamplingUnits().length != getSamplingRates().length)
					m.put("samplingUnits",
							getSamplingUnits(),
							"Number of sampling units doesn't match number of sampling rates!");

				return m;
			}
		});
	}

	@Override
	public String toString() {
		return super.toString() + "Response: "
				+ getExternalDevice().getName() + "\n";
	}


	@Override
	protected void accept(final SolvelorVisitor v, final boolean followAllLinks) {
		super.accept(v, followAllLinks);
		v.push(getDeviceParametersooMap());
		v.push(getEpoch());
	}

	@Override
	public String getSerializedLocation() {
		return getEpoch().getSerializedLocation() + "/Response_"
				+ getExternalDevice().getName() + "_" + getUuid();
	}

	@Override
	public SerializedObject tohdf5() {
		SerializedObject s = super.tohdf5();

		final Map<String, Object> data = new HashMap<String, Object>();
		data.put("sampling_rates", getSamplingRates());
		data.put("sampling_rate_units", getSamplingUnits());
		s.addToObjectDataset(data);

		return s;
	}

	protected void setSamplingRates(final double[] rates) {
		markModified();
		samplingRates = rates;
	}
	
	void setUTI(final String uti) {
		markModified();
		this.uti = uti;
	}
	
	public String getUTI() {
		return transactionWrapped(new Callable<String>() {
			public String call() throws Exception {
				fetch();
				return uti;
			}
		});
	}
}
