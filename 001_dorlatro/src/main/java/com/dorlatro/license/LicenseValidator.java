package com.dorlatro.license;

import com.dorlatro.config.ApplicationConfiguration;
import com.dorlatro.config.ApplicationProperties;
import com.dorlatro.license.l4j.ProductLicense;
import com.dorlatro.license.l4j.ProductLicenseFactory;
import com.dorlatro.license.tral.ActivationLicense;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License validator.
 * <p>
 * This LicenseValidator provides validation for TRAL and L4J license keys.  You can pass it
 * an ApplicationProperties or ApplicationConfiguration that contains a value for an
 * "activation.key" property, or a Path to an L4J license file.  The LicenseValidator
 * will determine the license key type and choose the correct validation strategy
 * to check the key.
 *
 */
public class LicenseValidator {

	private static Logger logger = LoggerFactory.getLogger(LicenseValidator.class);

	private LicenseType type;
	private LicenseValidatorStrategy strategy;

	/**
	 * Use the length of the license key text to determine if it's a TRAL key.
	 * @return true if the key text has the length of a TRAL key.
	 */
	private boolean isTralLicense( String licenseText ) {
		// Length alone decides. Any text of 34 or 28 characters is taken as TRAL, and every other
		// non-empty text goes to L4J. licenseText must not be null.
		return (34 == licenseText.length() || 28 == licenseText.length());
	}

	private void useNullStrategy() {
		logger.info("Using NULL activation license checks");

		type = LicenseType.UNKNOWN;
		strategy = new NullLicenseValidatorStrategy();
	}

	private void useTralStrategy( String licenseText ) {
		logger.info("Using TRAL activation license checks");

		type = LicenseType.TRAL;
		ActivationLicense activationLicense = new ActivationLicense(licenseText);
		strategy = new ActivationLicenseValidatorStrategy(activationLicense);
	}

	private void useL4JStrategy( String licenseText ) {
		logger.info("Using L4J activation license checks");

		ProductLicenseFactory productLicenseFactory = new ProductLicenseFactory();
		ProductLicense productLicense = productLicenseFactory.create(licenseText);

		// If the factory cannot build a license, this falls back to the null strategy and the type
		// becomes UNKNOWN.
		if ( null != productLicense ) {
			type = LicenseType.L4J;
			strategy = new ProductLicenseValidatorStrategy(productLicense);
		} else {
			useNullStrategy();
		}
	}

	private void useL4JStrategy( Path licenseFilePath ) {
        logger.info("Using L4J activation license checks");

        ProductLicenseFactory productLicenseFactory = new ProductLicenseFactory();
        ProductLicense productLicense = productLicenseFactory.create(licenseFilePath);

        if ( null != productLicense ) {
            type = LicenseType.L4J;
            strategy = new ProductLicenseValidatorStrategy(productLicense);
        } else {
            useNullStrategy();
        }
	}

	private void initStrategy( String licenseText ) {
		// Null or empty text selects the null strategy. Whitespace-only keys also land here
		// because the constructors trim first.
		if ( null == licenseText || "".compareTo(licenseText) == 0 ) {
			useNullStrategy();
		}
		else if ( isTralLicense(licenseText) ) {
			useTralStrategy(licenseText);
		} else {
			useL4JStrategy(licenseText);
		}
	}

    private void initStrategy( Path licenseFilePath ) {
        // With NOFOLLOW_LINKS a symbolic link counts as existing even when its target is missing.
        if ( licenseFilePath == null || !Files.exists(licenseFilePath, LinkOption.NOFOLLOW_LINKS) ) {
            useNullStrategy();
        } else {
          useL4JStrategy(licenseFilePath);
        }
    }

	public LicenseValidator( ApplicationProperties appProperties ) {
		// Initialize strategy in the order
		// 1. #1 TRAL activation license
		// 2. #2 L4J activation license
		// 3. #3 NULL

		String licenseText = appProperties.getProperty("activation.key", "");
		// Trimming keeps surrounding whitespace from changing the TRAL length test.
		licenseText = licenseText.trim();

		initStrategy(licenseText);
	}

    public LicenseValidator( ApplicationConfiguration appConfig ) {
        // Initialize strategy in the order
        // 1. #1 TRAL activation license
        // 2. #2 L4J activation license
        // 3. #3 NULL

        String licenseText = appConfig.getProperty("activation.key", "");
        licenseText = licenseText.trim();

        initStrategy(licenseText);
    }

	public LicenseValidator( Path licenseFilePath ) {
		// Use the L4J license file if it exists, otherwise the NULL strategy.
		initStrategy(licenseFilePath);
	}

	public boolean isValid() {
		return strategy.isValid();
	}

	public License getLicense() {
		return strategy.getLicense();
	}

	/**
	 * Returns the number of sessions allowed by the license.
	 *
	 * @param scfSessions The session value passed to L4J licenses.
	 * @return The number of sessions, or 0 for an unknown license type.
	 */
	public int getSessions( String scfSessions ) {
		int sessions = 0;

		// type is set on every construction path, so it is never null here.
		switch( type ) {
		case TRAL:
			sessions = strategy.getLicense().getSessions();
			break;
		case L4J:
			// Only L4J licenses use the caller's session value. TRAL ignores it.
			sessions = strategy.getLicense().getSessions(scfSessions);
			break;
		default:
			break;
		}

		return sessions;
	}
}
