/*
 * Configures the generic license validator for this appliance: a static block names the license
 * class through a system property, and the constructor passes the activation file path to the base
 * class.
 */
package com.dorlatro.appliance.license;

import com.dorlatro.license.LicenseValidator;
import com.dorlatro.license.l4j.infinity.InfinityRecorderNodeProductLicense;

import java.nio.file.Paths;

public class ApplianceLicenseValidator extends LicenseValidator {
    static {
        // A static initializer runs once when the class loads, before any constructor runs, so the
        // property is already set when the first validator is built.
        System.setProperty("product.license.class", InfinityRecorderNodeProductLicense.class.getName());
    }

    public ApplianceLicenseValidator() {
        super(Paths.get(ApplianceLicenseConstants.ACTIVATION_LIC_FILE));
    }
}
