/*
 * Pairs a support token with a product license and moves the pair to and from a text file. Each
 * instance builds its own ProductLicenseFactory from the given class, and every license it holds
 * comes from that factory. The optional hardware ids are passed on when they are set. readFromFile
 * replaces both fields before parsing, so a short file leaves an empty token or an empty license.
 * writeToFile writes the token line followed by the license string.
 */
package com.dorlatro.license.l4j;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Properties;

public class ProductSupportToken {
	
	private ProductLicenseFactory licenseFactory;
	private Properties hardwareIds;
	
	private String supportToken;
	private ProductLicense supportLicense;
	
	public ProductSupportToken(Class<?> licenseClass) {
		this(licenseClass, null);
	}
	
	public ProductSupportToken(Class<?> licenseClass, Properties hardwareIds) {
		this.licenseFactory = new ProductLicenseFactory(licenseClass);
		this.hardwareIds = hardwareIds;
		supportToken = "";
		// Starts with an empty license; the hardware ids are not passed here and are only used by
		// later readFromFile calls.
		supportLicense = licenseFactory.create();
	}

	public ProductSupportToken(Class<?> licenseClass, String token, String licenseText) {
		licenseFactory = new ProductLicenseFactory(licenseClass);
		hardwareIds = null;
		supportToken = token;
		supportLicense = licenseFactory.create(licenseText);
	}

	public ProductSupportToken(Class<?> licenseClass, String token, String licenseText, Properties hardwareIds) {
		licenseFactory = new ProductLicenseFactory(licenseClass);
		this.hardwareIds = hardwareIds;
		supportToken = token;
		supportLicense = licenseFactory.create(licenseText, hardwareIds);
	}

	public String getSupportToken() {
		return supportToken;
	}

	public ProductLicense getSupportLicense() {
		return supportLicense;
	}

	// First line is the support token, the remaining lines form the license text
	public void readFromFile(Path licenseFilePath) throws IOException {
		// Resetting first means an empty file yields an empty token and an empty license instead
		// of the values from a previous read.
		supportToken = "";
		supportLicense = licenseFactory.create();
		List<String> lList = Files.readAllLines(licenseFilePath);
		if ( lList.size() >= 1 ) {
			supportToken = lList.get(0); 
		}
		if ( lList.size() > 1 ) {
			// Lines after the first are joined with no separator, so a license wrapped over lines
			// two to four is rebuilt as one string.
			StringBuffer sb = new StringBuffer();
			for ( int idx = 1; idx < lList.size(); idx++ ) {
				sb.append(lList.get(idx));
			}
			if ( hardwareIds == null ) {
				supportLicense = licenseFactory.create(sb.toString());
			} else {
				supportLicense = licenseFactory.create(sb.toString(), hardwareIds);
			}
		}
	}
	
	public void writeToFile(Path licenseFilePath) throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append(supportToken);
		sb.append("\n");
		// A single newline separates the token from the license string, which readFromFile later
		// reads back as line two onward.
		sb.append(supportLicense.getLicenseString(false));
		Files.write(licenseFilePath, sb.toString().getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
	}
	
	
}
