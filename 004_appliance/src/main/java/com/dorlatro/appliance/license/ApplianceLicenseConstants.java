/*
 * Extends the inherited product license constants with the activation license file path, which is
 * relative to the working directory.
 */
package com.dorlatro.appliance.license;

import com.dorlatro.license.l4j.infinity.InfinityProductLicenseConstants;

public class ApplianceLicenseConstants  extends InfinityProductLicenseConstants {
    public static final String ACTIVATION_LIC_FILE                  = "../etc/activation.lic";
}
