/*
 * Tests how an epoch stores and returns its stimuli, responses and derived responses, and how
 * NumericData holds typed, shaped arrays of samples. Each test starts from the epoch and the two
 * devices made in createEpoch and inserts through Epoch methods. It then reads back through the
 * returned objects or, after closing the context and logging in again, through an Epoch fetched by
 * UUID. Stimuli and responses are looked up by device name, while derived responses are looked up
 * by name for each user. Several tests check that a refused insert leaves nothing behind.
 */
package solvelor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;

public class EpochIOTest extends SolvelorTestCase {

	/**
	 * Kept as a field so that tests can add more devices, such as "cam", after setup.
	 */
	private Experiment experiment;
	private Epoch epoch;
	private ExternalDevice amp;
	private ExternalDevice led;

	/**
	 * Builds project, experiment, source, group and a two-second epoch with null protocol
	 * parameters; amp and led belong to the same experiment as the epoch.
	 */
	@Before
	public void createEpoch() {
		DateTime start = new DateTime(2020, 1, 1, 10, 0, 0, 0);
		Project project = context.insertProject("p", "purpose", start);
		experiment = project.insertExperiment("e", start);
		Source source = experiment.insertSource("cell");
		EpochGroup group = experiment.insertEpochGroup(source, "g", start);
		epoch = group.insertEpoch(start, start.plusSeconds(2), "protocol", null);
		amp = experiment.insertExternalDevice("amp", "maker");
		led = experiment.insertExternalDevice("led", "maker");
	}

	/**
	 * Turns alternating key/value arguments into a map: params("a", 1, "b", 2) gives {a=1, b=2},
	 * and params() gives an empty map. An odd count throws ArrayIndexOutOfBoundsException on the
	 * missing last value, a non-String key throws ClassCastException, and a repeated key keeps its
	 * later value.
	 */
	private static Map<String, Object> params(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Copies an Iterable into a list so that the tests can count what it yields.
	 */
	private static <T> List<T> list(Iterable<T> it) {
		List<T> l = new ArrayList<T>();
		for (T t : it) {
			l.add(t);
		}
		return l;
	}

	@Test
	public void stimuliAreInsertedAndRead() {
		// The single unit string is read back later as a one-element array, while led's units
		// array keeps both entries.
		Stimulus s = epoch.insertStimulus(amp, params("gain", 2.5), "plugin.pulse", params("amplitude", 10L, "shape", "square"), "mV");
		epoch.insertStimulus(led, null, "plugin.light", params(), new String[] { "V", "s" });

		assertEquals(s, epoch.getStimulus("amp"));
		assertNull(epoch.getStimulus("none"));
		// Names come back sorted by device name.
		assertArrayEquals(new String[] { "amp", "led" }, epoch.getStimuliNames());
		assertEquals(2, list(epoch.getStimulusIterable()).size());
		assertEquals("plugin.pulse", s.getPluginID());
		assertEquals(params("amplitude", 10L, "shape", "square"), s.getStimulusParameters());
		assertEquals(10L, s.getStimulusParameter("amplitude"));
		// Replacing the stored Long 10 with a double changes the type that is read back, so the
		// getter then returns the Double 20.5.
		s.addStimulusParameter("amplitude", 20.5);
		assertEquals(20.5, s.getStimulusParameter("amplitude"));
		assertEquals(epoch, s.getEpoch());
		assertEquals(amp, s.getExternalDevice());
		assertEquals(params("gain", 2.5), s.getDeviceParameters());
		assertArrayEquals(new String[] { "mV" }, s.getUnits());
		assertArrayEquals(new String[] { "V", "s" }, epoch.getStimulus("led").getUnits());
		// The empty map given for led's stimulus parameters reads back as null, not as an empty
		// map.
		assertNull(epoch.getStimulus("led").getStimulusParameters());
	}

	@Test
	public void wholeNumbersAbove2To53KeepEveryDigit() {
		// The value is about 1.58e18, which is above 2^53 ≈ 9.0e15. Doubles of this size are 256
		// apart, so big and big + 1 would collapse to one double, and the map equality shows that
		// both longs are stored exactly.
		long big = 1577872800123456789L;
		Stimulus s = epoch.insertStimulus(amp, null, "plugin", params("a", big, "b", big + 1), "mV");
		assertEquals(params("a", big, "b", big + 1), s.getStimulusParameters());
	}

	@Test
	public void stimulusRulesRefuseUnknownParameterAndSecondStimulus() {
		Stimulus s = epoch.insertStimulus(amp, null, "plugin", params("a", 1), "mV");
		try {
			// An unknown parameter name throws with a message naming it, unlike getStimulus, which
			// returns null for an unknown device.
			s.getStimulusParameter("b");
			fail();
		} catch (SolvelorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("does not have a stimulus parameter \"b\""));
		}
		try {
			// A second stimulus for the same device is refused even with a different plugin and
			// unit, and the checks that follow show the first one is unchanged.
			epoch.insertStimulus(amp, null, "other", params(), "V");
			fail();
		} catch (StimulusAlreadyExistsException e) {
			// refused
		}
		assertEquals("plugin", epoch.getStimulus("amp").getPluginID());
		assertEquals(1, epoch.getStimuliNames().length);
	}

	@Test
	public void responsesKeepTheirData() {
		// 3e100 is far outside the float range, so these samples only compare equal if they are
		// kept at double width.
		double[] doubles = { 1.5, -2.25, 3e100 };
		Response r = epoch.insertResponse(amp, params("mode", "clamp"), new NumericData(doubles), "mV", 10000.0, "Hz");
		float[] floats = { 1.5f, 2f, 3f, 4f, 5f, 6f };
		// Six floats in a 2-by-3 shape, with one unit, sampling rate and sampling unit for each
		// dimension.
		Response f = epoch.insertResponse(led, null, new NumericData(floats, new long[] { 2, 3 }),
				new String[] { "V", "V" }, new double[] { 10, 20 }, new String[] { "Hz", "Hz" });
		ExternalDevice cam = experiment.insertExternalDevice("cam", "maker");
		int[] ints = { 1, -2, 3, 4 };
		// An image response reads back the units "pixel" for each dimension and the UTI
		// public.tiff, and its int data gives a signed fixed-point type.
		Response img = epoch.insertImageResponse(cam, null, new NumericData(ints, new long[] { 2, 2 }),
				new double[] { 1, 1 }, new String[] { "px", "px" });

		assertEquals(r, epoch.getResponse("amp"));
		assertNull(epoch.getResponse("none"));
		assertArrayEquals(new String[] { "amp", "cam", "led" }, epoch.getResponseNames());
		assertEquals(3, list(epoch.getResponseIterable()).size());

		assertArrayEquals(doubles, r.getDoubleData(), 0);
		assertArrayEquals(doubles, r.getFloatingPointData(), 0);
		assertEquals(new NumericData(doubles), r.getData());
		// A one-dimensional shape {3} is reported to Matlab as a 1-by-3 row, while the
		// two-dimensional float shape below is reported as given.
		assertArrayEquals(new long[] { 3 }, r.getShape());
		assertArrayEquals(new long[] { 1, 3 }, r.getMatlabShape());
		// 3 samples at 8 bytes each give 24 bytes.
		assertEquals(24, r.getDataBytes().length);
		assertEquals(new NumericDataType(NumericDataFormat.FloatingPointDataType, (short) 8, NumericByteOrder.ByteOrderLittleEndian),
				r.getNumericDataType());
		assertArrayEquals(new double[] { 10000 }, r.getSamplingRates(), 0);
		assertArrayEquals(new String[] { "Hz" }, r.getSamplingUnits());
		assertArrayEquals(new String[] { "mV" }, r.getUnits());
		assertEquals("com.physion.solvelor.numeric-data", r.getUTI());
		assertEquals(params("mode", "clamp"), r.getDeviceParameters());
		assertEquals(epoch, r.getEpoch());
		assertEquals(amp, r.getExternalDevice());

		assertArrayEquals(floats, f.getFloatData(), 0);
		// Float samples widen to doubles when read with getDoubleData, as the image's ints do
		// below.
		assertArrayEquals(new double[] { 1.5, 2, 3, 4, 5, 6 }, f.getDoubleData(), 0);
		assertArrayEquals(new long[] { 2, 3 }, f.getMatlabShape());
		assertArrayEquals(new double[] { 10, 20 }, f.getSamplingRates(), 0);

		assertArrayEquals(ints, img.getIntData());
		assertArrayEquals(ints, img.getIntegerData());
		assertArrayEquals(new double[] { 1, -2, 3, 4 }, img.getDoubleData(), 0);
		assertArrayEquals(new String[] { "pixel", "pixel" }, img.getUnits());
		assertEquals("public.tiff", img.getUTI());
		assertEquals(NumericDataFormat.SignedFixedPointDataType, img.getNumericDataType().getFormat());
	}

	@Test
	public void responseDataSurvivesReconnecting() {
		NumericData ints = new NumericData(new int[] { 7, 8, 9 });
		NumericData floats = new NumericData(new float[] { 1, 2, 3, 4, 5, 6 }, new long[] { 2, 3 });
		// The three-dimensional shape {3, 1, 2} holds the six values, and equality after reloading
		// covers element type and shape.
		NumericData doubles = new NumericData(new double[] { .1, .2, .3, .4, .5, .6 }, new long[] { 3, 1, 2 });
		ExternalDevice cam = experiment.insertExternalDevice("cam", "maker");
		// The rate 5.0 with "kHz" reads back as 5 and "kHz", so the rate is stored as given with
		// no unit conversion.
		epoch.insertResponse(amp, null, ints, new String[] { "pA" }, 5.0, "kHz");
		epoch.insertResponse(led, null, floats, new String[] { "V", "V" }, 1.0, "Hz");
		epoch.insertResponse(cam, null, doubles, new String[] { "a", "b", "c" }, 1.0, "Hz");
		String uuid = epoch.getUuid();
		// Closing and logging in again makes the reads below go through an Epoch fetched by UUID
		// in the new session.
		context.close();
		login("alice", "alice-pw");
		Epoch e = (Epoch) context.objectWithUUID(uuid);
		assertEquals(ints, e.getResponse("amp").getData());
		assertEquals(floats, e.getResponse("led").getData());
		assertEquals(doubles, e.getResponse("cam").getData());
		assertArrayEquals(new int[] { 7, 8, 9 }, e.getResponse("amp").getIntData());
		assertArrayEquals(new double[] { 5 }, e.getResponse("amp").getSamplingRates(), 0);
		assertArrayEquals(new String[] { "kHz" }, e.getResponse("amp").getSamplingUnits());
	}

	@Test
	public void secondResponseForADeviceIsRefused() {
		epoch.insertResponse(amp, null, new NumericData(new double[] { 1 }), "mV", 1.0, "Hz");
		try {
			// Refused with ResponseAlreadyExistsException, and the first response's data stays in
			// place.
			epoch.insertResponse(amp, null, new NumericData(new double[] { 2 }), "mV", 1.0, "Hz");
			fail();
		} catch (ResponseAlreadyExistsException e) {
			// refused
		}
		assertArrayEquals(new double[] { 1 }, epoch.getResponse("amp").getDoubleData(), 0);
	}

	@Test
	public void numericDataChecksShapeAndReadableType() {
		NumericData d = new NumericData(new double[] { 1, 2, 3, 4, 5, 6 }, new long[] { 3, 2 });
		assertArrayEquals(new long[] { 3, 2 }, d.getShape());
		assertEquals(NumericDataFormat.FloatingPointDataType, d.getDataFormat());
		assertEquals(NumericByteOrder.ByteOrderLittleEndian, d.getNumericByteOrder());
		assertEquals(8, d.getSampleBytes());
		assertEquals(new NumericData(new double[] { 1, 2, 3, 4, 5, 6 }, new long[] { 3, 2 }), d);
		// The same six values with shape {6} are not equal to shape {3, 2}, so equality also
		// compares shape.
		assertFalse(d.equals(new NumericData(new double[] { 1, 2, 3, 4, 5, 6 }, new long[] { 6 })));

		// Every case must throw NumericDataException. Three values do not fill a 2-by-2 shape of
		// 4. Shape {-1, -1} has the product 1, which matches its single value, so only the
		// negative sizes can cause the refusal. The null array is refused, and so is reading
		// double samples as ints or floats, whereas the widening reads elsewhere succeed.
		List<Runnable> refused = Arrays.<Runnable> asList(
				() -> new NumericData(new double[] { 1, 2, 3 }, new long[] { 2, 2 }),
				() -> new NumericData(new float[] { 1 }, new long[] { -1, -1 }),
				() -> new NumericData((double[]) null),
				d::getIntData,
				d::getFloatData);
		for (int i = 0; i < refused.size(); i++) {
			try {
				refused.get(i).run();
				// The index in the failure message shows which case was wrongly accepted.
				fail("case " + i);
			} catch (NumericDataException e) {
				// refused
			}
		}
	}

	@Test
	public void derivedResponsesAreKeptPerUser() {
		DerivedResponse mine = epoch.insertDerivedResponse("mean", new NumericData(new double[] { 1, 2 }), "mV", params("window", 5));
		epoch.insertDerivedResponse("fit", new NumericData(new float[] { 1, 2 }), new String[] { "mV" }, null);

		assertEquals(mine, epoch.getMyDerivedResponse("mean"));
		assertNull(epoch.getMyDerivedResponse("none"));
		assertArrayEquals(new double[] { 1, 2 }, mine.getDoubleData(), 0);
		assertArrayEquals(new String[] { "mV" }, mine.getUnits());
		// With one user, the current user's names and every user's names are the same sorted list.
		assertArrayEquals(new String[] { "fit", "mean" }, epoch.getMyDerivedResponseNames());
		assertArrayEquals(new String[] { "fit", "mean" }, epoch.getDerivedResponseNames());
		assertEquals(2, epoch.getMyDerivedResponses().length);
		assertEquals(2, list(epoch.getDerivedResponseIterable()).size());
		assertArrayEquals(new DerivedResponse[] { mine }, epoch.getDerivedResponses("mean"));
	}

	@Test
	public void derivedResponseNamesArePerUserAndOthersShowInAllUsersReadersOnly() {
		// The UUID is kept so that the response can be compared after logging in again.
		String alices = epoch.insertDerivedResponse("mean", new NumericData(new double[] { 1 }), "mV", null).getUuid();
		try {
			// The same name for the same user is refused, and the message says it exists for the
			// current user.
			epoch.insertDerivedResponse("mean", new NumericData(new double[] { 2 }), "mV", null);
			fail();
		} catch (SolvelorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("already exists for the current user"));
		}
		// reading every user's derived responses files each user's own under their name
		assertEquals(1, epoch.getDerivedResponses("mean").length);
		String uuid = epoch.getUuid();
		context.close();
		login("bob", "bob-pw");
		Epoch e = (Epoch) context.objectWithUUID(uuid);
		// Bob has no derived responses of his own, yet getDerivedResponseNames still lists alice's
		// "mean".
		assertNull(e.getMyDerivedResponse("mean"));
		assertEquals(0, e.getMyDerivedResponses().length);
		assertEquals(0, e.getMyDerivedResponseNames().length);
		assertArrayEquals(new String[] { "mean" }, e.getDerivedResponseNames());
		assertEquals(1, e.getDerivedResponses("mean").length);
		assertEquals(alices, e.getDerivedResponses("mean")[0].getUuid());

		// Bob may reuse "mean" because names are unique only per user, so
		// getDerivedResponses("mean") then holds two entries while the name is listed once.
		DerivedResponse bobs = e.insertDerivedResponse("mean", new NumericData(new double[] { 3 }), "mV", null);
		assertEquals(bobs, e.getMyDerivedResponse("mean"));
		assertArrayEquals(new DerivedResponse[] { bobs }, e.getMyDerivedResponses());
		assertEquals(2, e.getDerivedResponses("mean").length);
		assertEquals(2, list(e.getDerivedResponseIterable()).size());
		assertArrayEquals(new String[] { "mean" }, e.getDerivedResponseNames());
	}

	@Test
	public void missingUnitsAndSamplingRatesAreReportedAtCommit() {
		try {
			// An empty units array fails validation with a message that names "Units".
			epoch.insertDerivedResponse("mean", new NumericData(new double[] { 1 }), new String[0], null);
			fail();
		} catch (EntityValidationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Units"));
		}
		try {
			// A null sampling-rate array fails with a message that names "samplingRates".
			epoch.insertResponse(amp, null, new NumericData(new double[] { 1 }), "mV", (double[]) null, "Hz");
			fail();
		} catch (EntityValidationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("samplingRates"));
		}
		// Both counts are zero, so a failed validation leaves no entity behind.
		assertEquals(0, epoch.getDerivedResponseNames().length);
		assertEquals(0, epoch.getResponseNames().length);
	}

	@Test
	public void aCallerReadsADerivedResponsesEpochAndParameters() throws Exception {
		DerivedResponse d = epoch.insertDerivedResponse("mean", new NumericData(new double[] { 1 }), "mV", params("window", 5L));
		// looked up as public methods, as a caller outside the package sees them
		assertEquals(epoch, DerivedResponse.class.getMethod("getEpoch").invoke(d));
		// getMethod finds only public methods, so if either getter stopped being public,
		// NoSuchMethodException would fail this test.
		assertEquals(params("window", 5L), DerivedResponse.class.getMethod("getDerivationParameters").invoke(d));
	}

	@Test
	public void anotherUserMayAddAStimulusAndResponseToTheEpoch() {
		// The UUIDs are saved before closing, and the devices are fetched again through the new
		// session instead of reusing the earlier handles.
		String uuid = epoch.getUuid(), ampUuid = amp.getUuid(), ledUuid = led.getUuid();
		context.close();
		login("bob", "bob-pw");
		Epoch e = (Epoch) context.objectWithUUID(uuid);
		amp = (ExternalDevice) context.objectWithUUID(ampUuid);
		led = (ExternalDevice) context.objectWithUUID(ledUuid);
		Stimulus s = e.insertStimulus(amp, null, "plugin", params(), "mV");
		Response r = e.insertResponse(led, null, new NumericData(new double[] { 4 }), "mV", 1.0, "Hz");
		// Although bob made both inserts, each reports alice as owner.
		assertEquals("alice", s.getOwner().getUserName());
		assertEquals("alice", r.getOwner().getUserName());
		context.close();
		// Back as alice, the stimulus and response bob added are visible.
		login("alice", "alice-pw");
		e = (Epoch) context.objectWithUUID(uuid);
		assertEquals("plugin", e.getStimulus("amp").getPluginID());
		assertArrayEquals(new double[] { 4 }, e.getResponse("led").getDoubleData(), 0);
	}

	@Test
	public void aFailedInsertLeavesNothingBehind() {
		try {
			// A plain Object cannot be stored as a parameter value, so the insert throws
			// SolvelorException.
			epoch.insertStimulus(amp, null, "plugin", params("bad", new Object()), "mV");
			fail();
		} catch (SolvelorException e) {
			// refused: the value cannot be stored
		}
		assertNull(epoch.getStimulus("amp"));
		assertEquals(0, epoch.getStimuliNames().length);
		try {
			epoch.insertDerivedResponse("mean", new NumericData(new double[] { 1 }), "mV", params("bad", new Object()));
			fail();
		} catch (SolvelorException e) {
			// refused
		}
		assertNull(epoch.getMyDerivedResponse("mean"));
		assertEquals(0, epoch.getDerivedResponseNames().length);
		// The same device and name then accept a valid insert, so the failed attempts reserved
		// nothing.
		epoch.insertStimulus(amp, null, "plugin", params("good", "yes"), "mV");
		epoch.insertDerivedResponse("mean", new NumericData(new double[] { 1 }), "mV", null);
		assertEquals("yes", epoch.getStimulus("amp").getStimulusParameter("good"));
		assertEquals(1, epoch.getMyDerivedResponses().length);
	}

	@Test
	public void everyInsertResponseFormStoresUnitsAndRatesAndMismatchedCountsAreRefused() {
		NumericData d = new NumericData(new double[] { 1, 2 });
		double[] one = { 10 }, two = { 10, 20 };
		// The four insertResponse forms are: a unit string with one sampling unit, two sampling
		// units, a unit array, and the unit array form with an explicit UTI as its last argument.
		Response[] r = {
				epoch.insertResponse(experiment.insertExternalDevice("d0", "m"), null, d, "mV", one, "Hz"),
				epoch.insertResponse(experiment.insertExternalDevice("d1", "m"), null, d, "mV", two, new String[] { "Hz", "kHz" }),
				epoch.insertResponse(experiment.insertExternalDevice("d2", "m"), null, d, new String[] { "mV" }, one, "Hz"),
				epoch.insertResponse(experiment.insertExternalDevice("d3", "m"), null, d, new String[] { "mV" }, two,
						new String[] { "Hz", "kHz" }, "public.data") };
		for (Response x : r) {
			assertArrayEquals(new String[] { "mV" }, x.getUnits());
			assertArrayEquals(d.getDoubleData(), x.getDoubleData(), 0);
		}
		assertArrayEquals(one, r[0].getSamplingRates(), 0);
		assertArrayEquals(new String[] { "Hz" }, r[2].getSamplingUnits());
		assertArrayEquals(two, r[3].getSamplingRates(), 0);
		assertArrayEquals(new String[] { "Hz", "kHz" }, r[1].getSamplingUnits());
		// The explicit UTI is kept as given.
		assertEquals("public.data", r[3].getUTI());
		assertArrayEquals(new String[] { "d0", "d1", "d2", "d3" }, epoch.getResponseNames());

		// Case 0 pairs two rates with one sampling unit. Case 1 gives two units for
		// one-dimensional data with one rate. Each must throw EntityValidationException and leave
		// amp without a response.
		for (int i = 0; i < 2; i++) {
			try {
				if (i == 0)
					epoch.insertResponse(amp, null, d, "mV", two, "Hz");
				else
					epoch.insertResponse(amp, null, d, new String[] { "mV", "s" }, one, "Hz");
				fail("case " + i);
			} catch (EntityValidationException e) {
				// refused
			}
			assertNull(epoch.getResponse("amp"));
		}
	}
}
