/*
 * Supplies the fixed, product-specific settings for one licensed product: its product id, encoded
 * key string, trial token, key server URLs and generator security codes. The three constructors
 * forward unchanged to ProductLicense. They match the String, String plus Properties, and Path
 * constructors that ProductLicenseFactory looks up by reflection, so removing one makes the
 * matching factory create method return null.
 */
package com.dorlatro.license.l4j.infinity;

import com.dorlatro.license.l4j.ProductLicense;
import com.dorlatro.license.l4j.ProductLicenseConstants;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

public class InfinityCockpitNodeProductLicense extends ProductLicense {

	public InfinityCockpitNodeProductLicense(String licenseString) {
		super(licenseString);
	}

	public InfinityCockpitNodeProductLicense(String licenseString, Properties hardwareIds) {
		super(licenseString, hardwareIds);
	}

	public InfinityCockpitNodeProductLicense(Path licenseFilePath) throws IOException {
		super(licenseFilePath);
	}

	@Override
	protected String getProductId() {
		return "<COCKPIT_PRODUCT_ID>";
	}

	@Override
	protected String getProductEncryptionKey() {
		return "30820122300d06092a864886f70d01010105000382010f00303032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0004d4ecf84c342bee14ef38a739e06a809df72ce57b6e9782e574303fd0G82010a0282010100873bbb1fa2c11aca255ae37823e6dfb6de72ddbd424fe6b1a129b3401a59c9d3d8319608462327a1fde68c23d415491d8db4fba96bad286d45b140f7f5f4c9eb52db9a67ea754feb644a0e1c7cab97d30c1d92272910624657fe437e03RSA4204813SHA512withRSA7b14de1c873e67fe62c77a05257eb3756e87b75d03236f5261bc75170be80a7494e70eb04d5a056d7a91d66aac202db342d499eca29c314230d2e6486b2117af9fb9d5e9b5c270ef8b23ebe1effdcee698d80381d02653b4bdf6d95e29339a8a6a30abbe181eede1a8257735c5d58261306cd8c4af209b205fc45f1e773f67d595a39e2b63869a2090473b6f64e1aa6cbdffe7f7dbc1124ff82d5b1a24b470be8456d9770203010001";
	}

	/**
	 * Returns null for the virtual key, as the recorder product also does.
	 */
	@Override
	protected String getVirtualEncryptionKey() {
		return null;
	}

	/**
	 * Unlike the recorder product, which returns null here, this product supplies a trial token
	 * string.
	 */
	@Override
	protected String getTrialTokenString() {
		return "<COCKPIT_TRIAL_TOKEN>";
	}

	/**
	 * Built from ProductLicenseConstants.ALGAS_BASE_URL on each call, so assigning that non-final
	 * field later changes this result and both generate URLs.
	 */
	@Override
	protected String getTokenActivateUrl() {
	    return ProductLicenseConstants.ALGAS_BASE_URL + "/autoactivate";
	}

	@Override
	protected String getTrialLicenseGenerateUrl() {
	    return ProductLicenseConstants.ALGAS_BASE_URL + "/generate/<COCKPIT_TRIAL_GENERATOR_ID>";
	}

	@Override
	protected String getLicenseGenerateUrl() {
	    return ProductLicenseConstants.ALGAS_BASE_URL + "/generate/<COCKPIT_GENERATOR_ID>";
	}

	/**
	 * The trial and full generate requests use the same security code string.
	 */
	@Override
	protected String getTrialLicenseGenerateSecurityCode() {
		return "<COCKPIT_SECURITY_CODE>";
	}

	@Override
	protected String getLicenseGenerateSecurityCode() {
		return "<COCKPIT_SECURITY_CODE>";
	}

}
