package com.dorlatro.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorlatro.license.l4j.HidDumper;
import com.dorlatro.license.l4j.ProductLicenseFactory;
import com.dorlatro.license.l4j.infinity.InfinityRecorderNodeProductLicense;
import com.dorlatro.license.tral.ActivationLicense;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.Test;

/**
 * C10: TRAL activation keys and L4J product licences; HidDumper.
 */
public class LicenseValidatorTest {

	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private static ActivationLicense check(ActivationLicense issued) {
		return new ActivationLicense(issued.toString());
	}

	/** C10: a key issued as 007's GenV connectors issue it is valid here; expired or altered keys are refused. */
	@Test
	public void activationKeyIsIssuedAndChecked() {
		ActivationLicense issued = new ActivationLicense(new Date(), null, (short) 0, (short) 20);
		assertEquals(34, issued.toString().length());
		ActivationLicense checked = check(issued);
		assertTrue(checked.isValid());
		assertTrue(checked.isVirtual());
		assertFalse(checked.isTrial());
		assertEquals(20, checked.getSessions());

		ActivationLicense trial = check(new ActivationLicense(new Date(), new Date(System.currentTimeMillis() + 2 * DAY_MS), (short) 0, (short) 5));
		assertTrue(trial.isValid());
		assertTrue(trial.isTrial());

		ActivationLicense expired = check(new ActivationLicense(new Date(System.currentTimeMillis() - 3 * DAY_MS),
				new Date(System.currentTimeMillis() - DAY_MS), (short) 0, (short) 5));
		assertTrue(expired.isExpired());
		assertFalse(expired.isValid());

		String key = issued.getKey();
		char last = key.charAt(key.length() - 1);
		String altered = key.substring(0, key.length() - 1) + (char) ('0' + (last - '0' + 1) % 10);
		assertFalse(new ActivationLicense(altered).isValid());

		assertFalse(new ActivationLicense("").isValid());
		assertFalse(check(new ActivationLicense(new Date(), null, (short) 0, (short) 5, "02:00:5e:fe:dc:ba")).isValid());
	}

	/** C10: an L4J licence file is refused (the license4j stand-in refuses every licence). */
	@Test
	public void productLicenseFileIsRefused() throws Exception {
		Path lic = Files.createTempFile("activation", ".lic");
		System.setProperty(ProductLicenseFactory.PROP_PRODUCT_LICENSE_CLASS, InfinityRecorderNodeProductLicense.class.getName());
		try {
			Files.write(lic, "# licence\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA\n".getBytes());
			LicenseValidator validator = new LicenseValidator(lic);
			assertFalse(validator.isValid());
			assertFalse(validator.getLicense().isValid());
			assertEquals(0, validator.getSessions("sessions-trvr-rtspms"));

			LicenseValidator missing = new LicenseValidator(lic.resolveSibling("no-such.lic"));
			assertFalse(missing.isValid());
			assertNull(missing.getLicense());
		} finally {
			System.clearProperty(ProductLicenseFactory.PROP_PRODUCT_LICENSE_CLASS);
			Files.delete(lic);
		}
	}

	/** C10: HidDumper prints this machine's hardware IDs. */
	@Test
	public void hidDumperPrints() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			HidDumper.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		for (String name : new String[] { "hid.host=", "hid.network=", "hid.volume=", "hid.disk=", "hid.virtual=" }) {
			assertTrue(printed, printed.contains(name));
		}
		assertFalse(printed.contains("hid.host=null"));
	}
}
