/*
 * Supplies the fixed, product-specific settings for another licensed product: its product id,
 * encoded key string, key server URLs and generator security codes. The three constructors forward
 * unchanged to ProductLicense. They match the String, String plus Properties, and Path
 * constructors that ProductLicenseFactory looks up by reflection, so removing one makes the
 * matching factory create method return null.
 */
package com.dorlatro.license.l4j.infinity;

import com.dorlatro.license.l4j.ProductLicense;
import com.dorlatro.license.l4j.ProductLicenseConstants;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

public class InfinityRecorderNodeProductLicense extends ProductLicense {

	public InfinityRecorderNodeProductLicense(String licenseString) {
		super(licenseString);
	}

	public InfinityRecorderNodeProductLicense(String licenseString, Properties hardwareIds) {
		super(licenseString, hardwareIds);
	}

	public InfinityRecorderNodeProductLicense(Path licenseFilePath) throws IOException {
		super(licenseFilePath);
	}

	@Override
	protected String getProductId() {
		return "<RECORDER_PRODUCT_ID>";
	}

	@Override
	protected String getProductEncryptionKey() {
		return "30820122300d06092a864886f70d01010105000382010f00303032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e000445d37e33f21425e7714ecff532e01b5ef7f7a5d6180eb12cbfcf637dG82010a02820101009720890bc0a8350ed95972854fce31732dbd46fb50a85bea448c0a2414b6e08e943f6211a4bfb3afd6790adfffe503a5ca789676c8487e46fc8f084f20614a03381aa9385a59cb16089f012d540f1319944513802a0d5363f8feae4a03RSA4204813SHA512withRSA8fef271abc28dfa60d3767cbe71309b9552a32f7c6e0b34e1e2406ab1befc96ce0ab388a78bb148162e95a3dc1aef9bfcc0e91d1994c600913e7cf0f9fa7f3e4eaeb91508287c72d7773e1c9dc15b4ede4878a96f59bb2a1d12d610d152c8f8b23161e3646d5b4b9cce4315585c0de32ff580c6bb7ae65c82f853f4e2d8d2898eddf6e11f0a9ed13d821936351ae245e402dc61fd2609a9a53b2b829466b3db961735e6f0203010001";
	}

	/**
	 * Returns null for the virtual key, as the cockpit product also does.
	 */
	@Override
	protected String getVirtualEncryptionKey() {
		return null;
	}

	/**
	 * Returns null, whereas the cockpit product returns a trial token string here.
	 */
	@Override
	protected String getTrialTokenString() {
		return null;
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
	    return ProductLicenseConstants.ALGAS_BASE_URL + "/generate/<RECORDER_TRIAL_GENERATOR_ID>";
	}

	@Override
	protected String getLicenseGenerateUrl() {
	    return ProductLicenseConstants.ALGAS_BASE_URL + "/generate/<RECORDER_GENERATOR_ID>";
	}

	/**
	 * The trial and full generate requests use the same security code string.
	 */
	@Override
	protected String getTrialLicenseGenerateSecurityCode() {
		return "<RECORDER_SECURITY_CODE>";
	}

	@Override
	protected String getLicenseGenerateSecurityCode() {
		return "<RECORDER_SECURITY_CODE>";
	}

}
