package solvelor;

import com.dorvevik.db.app.ManyToOne;
import com.dorvevik.db.app.OneToOne;
import com.dorvevik.db.app.ToOneRelationship;
import com.dorvevik.db.app.ooObj;
import com.dorvevik.db.util.ooMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Numeric data a user derived from an {@link Epoch}, e.g. an analysis result.
 * <p>
 * A derived response belongs to one Epoch and is owned by the user who inserted it; its name is
 * unique per user per Epoch. Unlike a {@link Response} it has no {@link ExternalDevice}.
 * Derived responses are created with {@link Epoch#insertDerivedResponse}.
 */
public class DerivedResponse extends ResponseDataBase {
	private ToOneRelationship epoch;
	private ToOneRelationship derivationParameters;
	private String name;

	private static ManyToOne epoch_Relationship() {
		return new ManyToOne("epoch", "solvelor.Epoch", "derivedResponses", (byte) 1, (byte) 2, false, false, (byte) 0);
	}

	private static OneToOne derivationParameters_Relationship() {
		return new OneToOne("derivationParameters", "com.dorvevik.db.util.ooMap", null, (byte) 3, (byte) 3, false, false, (byte) 0);
	}

	private DerivedResponse(final ooObj scope, final User owner, final Epoch epoch, final String units, final NumericData data, final String name, final Map<String, Object> derivationParameters) {
		super(scope, owner, null, null, units, data);
		getEpochRelationship().form(epoch);
		setName(name);
		if (derivationParameters != null) {
			for (Map.Entry<String, Object> e : derivationParameters.entrySet()) {
				writeProperty(e.getKey(), e.getValue(), getDerivationParametersRelationship());
			}
		}
	}

	/**
	 * Create a derived response of {@code epoch}, owned by the current user and stored in that
	 * user's database.
	 */
	static DerivedResponse insertDerivedResponse(
			final Epoch epoch,
			final String[] units,
			final NumericData data,
			final String name,
			final Map<String, Object> derivationParameters,
			final DataContext ctx) {
		User owner = ctx.currentAuthenticatedUser();
		return new DerivedResponse(
				owner.getUserDB().getDefaultContainer(),
				owner,
				epoch,
				IOBase.convertUnits(units),
				data,
				name,
				derivationParameters);
	}

	private ToOneRelationship getEpochRelationship() {
		fetch();
		return epoch;
	}

	private ToOneRelationship getDerivationParametersRelationship() {
		fetch();
		return derivationParameters;
	}

	/* === Public Properties === */

	/**
	 * @return the name of this derived response, unique for its owner within its Epoch
	 */
	public String getName() {
		return transactionWrapped(new Callable<String>() {
			public String call() throws Exception {
				fetch();
				return name;
			}
		});
	}

	private void setName(final String value) {
		markModified();
		name = value;
	}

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

	public Map<String, Object> getDerivationParameters() {
		return transactionWrapped(new Callable<Map<String, Object>>() {
			public Map<String, Object> call() throws Exception {
				if (!getDerivationParametersRelationship().exists()) {
					return null;
				}
				return mapFromooMap((ooMap) getDerivationParametersRelationship().get());
			}
		});
	}

	ooMap getDerivationParametersooMap() {
		return transactionWrapped(new Callable<ooMap>() {
			public ooMap call() throws Exception {
				if (!getDerivationParametersRelationship().exists()) {
					return null;
				}
				return (ooMap) getDerivationParametersRelationship().get();
			}
		});
	}

	/**
	 * A derived response has no external device.
	 */
	@Override
	boolean requiresExternalDevice() {
		return false;
	}

	/* === DBObject === */

	@Override
	public ValidationResult validate() {
		return transactionWrapped(new Callable<ValidationResult>() {
			public ValidationResult call() throws Exception {
				final ValidationResult m = DerivedResponse.super.validate();

				if (getName() == null || getName().isEmpty())
					m.put("Name", getName());

				if (!getEpochRelationship().exists())
					m.put("Epoch", null);
				else if (!getEpoch().isValid())
					m.put("Epoch", getEpoch(), true);

				return m;
			}
		});
	}

	@Override
	public String toString() {
		return super.toString() + "DerivedResponse: " + getName() + "\n";
	}

	@Override
	protected void accept(final SolvelorVisitor v, final boolean followAllLinks) {
		super.accept(v, followAllLinks);
		v.push(getDerivationParametersooMap());
		v.push(getEpoch());
	}

	@Override
	public String getSerializedLocation() {
		return getEpoch().getSerializedLocation() + "/DerivedResponse_" + getName() + "_" + getUuid();
	}

	@Override
	public SerializedObject tohdf5() {
		SerializedObject s = super.tohdf5();

		final Map<String, Object> data = new HashMap<String, Object>();
		data.put("name", getName());
		s.addToObjectDataset(data);
		s.addAttribute(getDerivationParameters(), "derivation_parameters");

		return s;
	}
}
