/*
 * Wraps one license4j license for a product whose keys, product id, trial token, service URLs and
 * security codes come from subclasses, and keeps the result in the single license field that every
 * query reads. A license is loaded from a string or a file and validated either against the
 * library's own local hardware id or against a custom id joined from hid.* Properties. The
 * custom-id path also accepts a license when any one local id equals one part of the licensed id.
 * Activation validates a token and auto-activates it online, then refuses it if that activation
 * completed more than a minute before the client clock. Otherwise it POSTs the user details and
 * hardware id to a generation service and validates the returned text. Queries return null, zero
 * or false when no license is loaded.
 */
package com.dorlatro.license.l4j;

import com.license4j.ActivationStatus;
import com.license4j.HardwareID;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.dorlatro.license.License;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulate the activation logic and the license logic
 */
public abstract class ProductLicense implements License {
	
	private static Logger logger = LoggerFactory.getLogger(ProductLicense.class);
	
	/**
	 * Set by the constructors. Replaced by activate only once the token passes every check, and
	 * then set to null if generation fails; each getter checks it for null before use.
	 */
	protected com.license4j.License license;
	
	/**
	 * Product specific constants, provided by subclasses
	 */
	protected abstract String getProductId();
	protected abstract String getProductEncryptionKey();
	protected abstract String getVirtualEncryptionKey(); // null means no virtual key fallback
	/**
	 * activate compares this by exact value to mark the generated license as trial, so a null here
	 * makes every activation a non-trial one.
	 */
	protected abstract String getTrialTokenString();
	/**
	 * The token is auto-activated against this URL. A null result from that call stops activation
	 * without touching the license.
	 */
	protected abstract String getTokenActivateUrl();
	protected abstract String getTrialLicenseGenerateUrl();
	protected abstract String getLicenseGenerateUrl();
	/**
	 * Sent as the sc form parameter, chosen with the matching URL by the same isTrial flag.
	 */
	protected abstract String getTrialLicenseGenerateSecurityCode();
	protected abstract String getLicenseGenerateSecurityCode();
	
	/**
	 * Builds the combined hardware id from host, ethernet, volume and disk, in that fixed order,
	 * joined by "||". Absent ids are skipped so no separator leads or doubles. For example, host
	 * A, no ethernet and volume B give "A||B". With no id at all the result is empty.
	 */
	protected String getHardwareId() {
		StringBuffer hid = new StringBuffer();

		String id = HardwareID.getHardwareIDFromHostName();
		if ( id != null ) {
			// The literal text "null" is treated the same as a missing value.
			boolean bEmpty = id.isEmpty() ? true : "null".equals(id);
			if ( !bEmpty ) {
				hid.append(id);
			}
		}
		id = HardwareID.getHardwareIDFromEthernetAddress();
		if ( id != null ) {
			boolean bEmpty = id.isEmpty() ? true : "null".equals(id);
			if ( !bEmpty ) {
				// A separator is added only when an earlier id was appended.
				if ( hid.length() > 0 ) {
					hid.append("||");
				}
				
				hid.append(id);
			}
		}
		id = HardwareID.getHardwareIDFromVolumeSerialNumber();
		if ( id != null ) {
			boolean bEmpty = id.isEmpty() ? true : "null".equals(id);
			if ( !bEmpty ) {
				if ( hid.length() > 0 ) {
					hid.append("||");
				}

				hid.append(id);
			}
		}
		id = HardwareID.getHardwareIDFromHDDSerial();
		if ( id != null ) {
			boolean bEmpty = id.isEmpty() ? true : "null".equals(id);
			if ( !bEmpty ) {
				if ( hid.length() > 0 ) {
					hid.append("||");
				}

				hid.append(id);
			}
		}

		return hid.toString();
	}
	
	/**
	 * Same joining as the no-argument version, but it reads hid.host, hid.network, hid.volume and
	 * hid.disk from the given Properties; hid.virtual is never included. The order must stay the
	 * same, because a direct match compares the whole joined string with the licensed id.
	 */
	protected String getHardwareId(Properties hardwareIds) {
		StringBuffer hid = new StringBuffer();

		String id = hardwareIds.getProperty("hid.host");
		if ( id != null ) {
			boolean bEmpty = id.isEmpty() ? true : "null".equals(id);
			if ( !bEmpty ) {
				hid.append(id);
			}
		}
		id = hardwareIds.getProperty("hid.network");
		if ( id != null ) {
			boolean bEmpty = id.isEmpty() ? true : "null".equals(id);
			if ( !bEmpty ) {
				if ( hid.length() > 0 ) {
					hid.append("||");
				}
				
				hid.append(id);
			}
		}
		id = hardwareIds.getProperty("hid.volume");
		if ( id != null ) {
			boolean bEmpty = id.isEmpty() ? true : "null".equals(id);
			if ( !bEmpty ) {
				if ( hid.length() > 0 ) {
					hid.append("||");
				}

				hid.append(id);
			}
		}
		id = hardwareIds.getProperty("hid.disk");
		if ( id != null ) {
			boolean bEmpty = id.isEmpty() ? true : "null".equals(id);
			if ( !bEmpty ) {
				if ( hid.length() > 0 ) {
					hid.append("||");
				}

				hid.append(id);
			}
		}

		return hid.toString();
	}

	/**
	 * Load license from string
	 * local computer hardware id is expected to match hw id in the license string
	 * @param licenseString
	 */
	protected com.license4j.License getLicense(final String licenseString) {
		if ( licenseString == null || "".compareTo(licenseString) == 0 ) {
			return null;
		}

		logger.info("HID host: " + HardwareID.getHardwareIDFromHostName());
		logger.info("HID network: " + HardwareID.getHardwareIDFromEthernetAddress());
		logger.info("HID volume: " + HardwareID.getHardwareIDFromVolumeSerialNumber());
		logger.info("HID disk: " + HardwareID.getHardwareIDFromHDDSerial());
		logger.info("HID virtual: " + HardwareID.getVirtualizationSoftwareName());
		
		final com.license4j.License l = LicenseValidator.validate(licenseString, getProductEncryptionKey(), getProductId(), null, null, null, null);
		if ( l != null ) {
			final LicenseText lt = l.getLicenseText();
			if ( lt != null ) {
				logger.info("HID license: " + lt.getLicenseHardwareID());
				logger.info("License full name: " + lt.getUserFullName());
				logger.info("License registred to: " + lt.getUserRegisteredTo());
				logger.info("License company: " + lt.getUserCompany());
				logger.info("License e-mail: " + lt.getUserEMail());
			}
			
			logger.info("License status: " + l.getValidationStatus());
		}

		return l;
	}
	
	/**
	 * Validates with the custom id joined from hardwareIds instead of the library's own lookup.
	 * Null or empty input returns null without validation.
	 */
	protected com.license4j.License getLicense(final String licenseString, Properties hardwareIds) {
		if ( licenseString == null || "".compareTo(licenseString) == 0 ) {
			return null;
		}

		logger.info("HID host: " + hardwareIds.getProperty("hid.host"));
		logger.info("HID network: " + hardwareIds.getProperty("hid.network"));
		logger.info("HID volume: " + hardwareIds.getProperty("hid.volume"));
		logger.info("HID disk: " + hardwareIds.getProperty("hid.disk"));
		logger.info("HID virtual: " + hardwareIds.getProperty("hid.virtual"));
		
		// For the first validation to match, this joined string has to equal the licensed hardware
		// id exactly, including order and separators.
		final String hid = getHardwareId(hardwareIds);
		
		logger.info("HID custom:  " + hid); 
		com.license4j.License l = LicenseValidator.validateWithCustomHardwareID(licenseString, getProductEncryptionKey(), 
																									  getProductId(),  
																									  null, null, hid, null, null);
		if ( l != null ) {
			LicenseText lt = l.getLicenseText();
			if ( lt != null ) {
				logger.info("HID license: " + lt.getLicenseHardwareID());
				logger.info("License full name: " + lt.getUserFullName());
				logger.info("License registred to: " + lt.getUserRegisteredTo());
				logger.info("License company: " + lt.getUserCompany());
				logger.info("License e-mail: " + lt.getUserEMail());
			}
			logger.info("License status: " + l.getValidationStatus());
			
			// This lenient second pass runs only on a hardware mismatch. Any other status is
			// returned as the first validation produced it.
			if ( l.getValidationStatus() == ValidationStatus.MISMATCH_HARDWARE_ID ) {
				
				logger.info("Attempting anymatch validation");
				
				// accept the license if any single local hardware id is part of the licensed one
				String lhid = lt.getLicenseHardwareID();
				// Ids are tried in the order host, network, volume, disk, and the search stops at
				// the first one that matches.
				boolean anyMatch = false;
				String id = hardwareIds.getProperty("hid.host");
				if ( id != null && !id.isEmpty() ) {
					boolean bEmpty = id.isEmpty() ? true : "null".equals(id);
					if ( !bEmpty ) {
						anyMatch = containsHardwareId(lhid, id);
					}
				}
				if ( !anyMatch ) {
					id = hardwareIds.getProperty("hid.network");
					if ( id != null && !id.isEmpty() ) {
						boolean bEmpty = id.isEmpty() ? true : "null".equals(id);
						if ( !bEmpty ) {
							anyMatch = containsHardwareId(lhid, id);
						}
					}
				}
				if ( !anyMatch ) {
					id = hardwareIds.getProperty("hid.volume");
					if ( id != null && !id.isEmpty() ) {
						boolean bEmpty = id.isEmpty() ? true : "null".equals(id);
						if ( !bEmpty ) {
							anyMatch = containsHardwareId(lhid, id);
						}
					}
				}
				if ( !anyMatch ) {
					id = hardwareIds.getProperty("hid.disk");
					if ( id != null && !id.isEmpty() ) {
						boolean bEmpty = id.isEmpty() ? true : "null".equals(id);
						if ( !bEmpty ) {
							anyMatch = containsHardwareId(lhid, id);
						}
					}
				}
	
				// Revalidating with the licensed id itself as the custom id makes the hardware
				// check pass, so the result then reflects only the other checks. For example, with
				// licensed "H1||N1||V1||D1" and a local disk now D2, the joined "H1||N1||V1||D2"
				// mismatches. Host H1 then equals the first part, so validation is repeated with
				// "H1||N1||V1||D1".
				if ( anyMatch ) {
					l = LicenseValidator.validateWithCustomHardwareID(licenseString, getProductEncryptionKey(), 
																		  getProductId(),  
																		  null, null, lhid, null, null);
					if ( l != null ) {
						lt = l.getLicenseText();
						if ( lt != null ) {
							logger.info("HID license: " + lt.getLicenseHardwareID());
							logger.info("License full name: " + lt.getUserFullName());
							logger.info("License registred to: " + lt.getUserRegisteredTo());
							logger.info("License company: " + lt.getUserCompany());
							logger.info("License e-mail: " + lt.getUserEMail());
						}
						logger.info("License status: " + l.getValidationStatus());
					}
				}
			}
		}

		// Returns the first result when no single id matched, otherwise the revalidated one.
		return l;
	}

	
	/**
	 * true if id equals one of the "||" separated parts of the licensed hardware id
	 */
	private static boolean containsHardwareId(final String licensedHid, final String id) {
		if ( licensedHid == null || id == null ) {
			return false;
		}
		// The pipes are escaped because split takes a regular expression, in which "|" would mean
		// alternation.
		for ( String part : licensedHid.split("\\|\\|") ) {
			if ( part.equals(id) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * retrieve license text (containing metainfo and custom features)
	 */
	protected LicenseText getLicenseText() {
		if ( license == null ) {
			return null;
		}
		
		return license.getLicenseText();
	}
	
	/**
	 * Requests a license for the local hardware id from the vendor backend service,
	 * passing the backend security code.
	 * 
	 * @param registeredTo
	 * @param fullName
	 * @param email
	 * @param company
	 */
	protected com.license4j.License createLicense(final String registeredTo, 
			final String fullName,
		    final String email,
		    final String company,
		    final boolean isTrial) {
		
		String hid = getHardwareId();
		// 1000 * 60 * 60 is 3,600,000 ms. The value is formatted with the default time zone,
		// without a zone suffix.
		Date hourAgo = new Date(System.currentTimeMillis() - 1000 * 60 * 60);  // 60 minutes ago
		SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String gdate = sdf.format(hourAgo);
		
		String postParams = "";
		URL url = null;
		
		try {
			postParams  = "rname=" + URLEncoder.encode( registeredTo == null ? "" : registeredTo, "UTF-8");
			postParams += ("&fname=" + URLEncoder.encode( fullName == null ? "" : fullName, "UTF-8"));
			postParams += ("&email=" + URLEncoder.encode( email == null ? "" : email, "UTF-8"));
			postParams += ("&cn=" + URLEncoder.encode( company == null ? "" : company, "UTF-8"));
			// Uses the same combined id that getHardwareId produces for this machine.
			postParams += ("&hid=" + URLEncoder.encode(hid, "UTF-8"));
			postParams += ("&gdate=" + URLEncoder.encode(gdate, "UTF-8"));
			postParams += ("&sc=" + URLEncoder.encode(isTrial ? getTrialLicenseGenerateSecurityCode() : getLicenseGenerateSecurityCode(), "UTF-8"));
		} catch ( UnsupportedEncodingException e ) {
			return null;
		}
		
		try {
			url = new URL(isTrial ? getTrialLicenseGenerateUrl() : getLicenseGenerateUrl());
		} catch (MalformedURLException e) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		try {
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty( "User-Agent", "TRVRPCApplication/1.0");
			con.setDoOutput(true);
			DataOutputStream dos = new DataOutputStream(con.getOutputStream());
			try {
				dos.writeBytes(postParams);
				dos.flush();
			} catch (IOException e) {
				logger.error("Cannot send POST parameters", e);
				return null;
			} finally {
				// The stream is closed even when writing fails, and the early return still happens
				// after the close.
				dos.close();
			}
			int responseCode = con.getResponseCode();
			if ( responseCode != HttpURLConnection.HTTP_OK ) {
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			try {
				String l = null; 
				// readLine drops line breaks, so a body "AB\nCD" is validated as "ABCD".
				while ( (l = br.readLine()) != null ) {
					sb.append(l);
				}
			} catch ( IOException e ) {
				logger.error("Cannot read POST response", e);
			} finally {
				br.close();
			}
		} catch (IOException e) {
			logger.error("Unexpected on POST", e);
			return null;
		}
		
		return getLicense(sb.toString());
	}

	/**
	 * Same request as the other createLicense, except that the hid parameter comes from
	 * hardwareIds. The returned text is then validated against that same custom id, with its
	 * any-match fallback.
	 */
	protected com.license4j.License createLicense(final String registeredTo, 
			final String fullName,
		    final String email,
		    final String company,
		    final boolean isTrial,
		    final Properties hardwareIds) {
		
		String hid = getHardwareId(hardwareIds);
		Date hourAgo = new Date(System.currentTimeMillis() - 1000 * 60 * 60);  // 60 minutes ago
		SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String gdate = sdf.format(hourAgo);
		
		String postParams = "";
		URL url = null;
		
		try {
			postParams  = "rname=" + URLEncoder.encode( registeredTo == null ? "" : registeredTo, "UTF-8");
			postParams += ("&fname=" + URLEncoder.encode( fullName == null ? "" : fullName, "UTF-8"));
			postParams += ("&email=" + URLEncoder.encode( email == null ? "" : email, "UTF-8"));
			postParams += ("&cn=" + URLEncoder.encode( company == null ? "" : company, "UTF-8"));
			postParams += ("&hid=" + URLEncoder.encode(hid, "UTF-8"));
			postParams += ("&gdate=" + URLEncoder.encode(gdate, "UTF-8"));
			postParams += ("&sc=" + URLEncoder.encode(isTrial ? getTrialLicenseGenerateSecurityCode() : getLicenseGenerateSecurityCode(), "UTF-8"));
		} catch ( UnsupportedEncodingException e ) {
			return null;
		}
		
		try {
			url = new URL(isTrial ? getTrialLicenseGenerateUrl() : getLicenseGenerateUrl());
		} catch (MalformedURLException e) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		try {
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty( "User-Agent", "TRVRPCApplication/1.0");
			con.setDoOutput(true);
			DataOutputStream dos = new DataOutputStream(con.getOutputStream());
			try {
				dos.writeBytes(postParams);
				dos.flush();
			} catch (IOException e) {
				logger.error("Cannot send POST parameters", e);
				return null;
			} finally {
				dos.close();
			}
			int responseCode = con.getResponseCode();
			if ( responseCode != HttpURLConnection.HTTP_OK ) {
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			try {
				String l = null; 
				while ( (l = br.readLine()) != null ) {
					sb.append(l);
				}
			} catch ( IOException e ) {
				logger.error("Cannot read POST response", e);
			} finally {
				br.close();
			}
		} catch (IOException e) {
			logger.error("Unexpected on POST", e);
			return null;
		}
		
		return getLicense(sb.toString(), hardwareIds);
	}

	
	/**
	 * Used to construct an invalid or not created license
	 */
	public ProductLicense() {
		this("");
	}
	
	/**
	 * Used to create instance from known license string
	 * @param licenseString
	 */
	public ProductLicense(final String licenseString) {
		// Null is mapped to empty, so it ends in the same unloaded state as the no-argument
		// constructor.
		license = getLicense(licenseString == null ? "" : licenseString);
	}

	public ProductLicense(final String licenseString, Properties hardwareIds) {
		license = getLicense(licenseString == null ? "" : licenseString, hardwareIds);
	}

	/**
	 * Used to create instance from known license file
	 * @param licenseFilePath
	 * @throws IOException 
	 */
	public ProductLicense(final Path licenseFilePath) throws IOException {
		// With NOFOLLOW_LINKS a symbolic link passes this check by its own presence, even if its
		// target is missing.
		if ( licenseFilePath == null || !Files.exists(licenseFilePath, new LinkOption[]{LinkOption.NOFOLLOW_LINKS}) ) {
			throw new IOException("Missing license file " + licenseFilePath.toAbsolutePath().toString());
		}
		
		byte[] licenseFileContent = Files.readAllBytes(licenseFilePath);
		// Bytes are decoded with the platform default charset.
		license = getLicense(new String(licenseFileContent));
	}
	
	/**
	 * Retrieve the license as string (single line format)
	 */
	public String getLicenseString() {
		return getLicenseString(true);
	}
	
	/**
	 * Retrieve the license as string 
	 * @param asSingleLine give true for undecorated base64 non space separated string, false
	 *        for the line-based string with commented options at start.
	 */
	public String getLicenseString(final boolean asSingleLine) {
		if ( license == null ) {
			return "";
		}
		String licenseString = license.getLicenseString();
		if ( licenseString == null ) {
			return "";
		}
		
		if ( !asSingleLine ) { // return string as constructed by license4j
			return licenseString;
		}
		
		StringBuffer sb = new StringBuffer();
		
		BufferedReader br = new BufferedReader(new StringReader(licenseString));
		try {
			String l = null;
			
			while ( (l = br.readLine()) != null ) {
				// Lines are trimmed first, so indented "#" lines are dropped too. For example "#
				// key\n ABC\nDEF" becomes "ABCDEF".
				l = l.trim();
				if ( l.startsWith("#") ) {
					continue;
				}
				sb.append(l);
			}
		} catch ( IOException e ) {
		}
		
		try {
			br.close();
		} catch ( IOException e ) {
		}
		
		return sb.toString();
	}	
	
	
	/**
	 * Write license as file to designated path
	 * @param licenseFilePath
	 * @throws IOException 
	 */
	public void writeToFile(final Path licenseFilePath) throws IOException {
		String licenseString = "";
		if ( license != null ) {
			if ( "".compareTo(license.getLicenseString()) != 0 ) {
				licenseString = license.getLicenseString();
			}
		}
		
		try {
			Files.write(licenseFilePath, licenseString.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
		} catch (IOException e) {
			logger.error("Could not write to license file " + licenseFilePath.toAbsolutePath().toString(), e);
			throw e;
		}
	}
	
	@Override
	public boolean isValid() {
		return license == null ? false : license.getValidationStatus() == ValidationStatus.LICENSE_VALID;
	}	
	
	/**
	 * A missing license is reported as LICENSE_INVALID rather than null.
	 */
	public ValidationStatus getValidationStatus() {
		return license == null ? ValidationStatus.LICENSE_INVALID : license.getValidationStatus();
	}
	
	@Override
	public boolean isTrial() {
		LicenseText licenseText = getLicenseText();
		
		return licenseText == null ? false : licenseText.getLicenseExpireDate() != null;  
	}
	
	@Override
	public boolean isExpired() {
		Date expiryDate = getExpiryDate();

		if ( expiryDate == null ) {
			return false;
		}
		
		return expiryDate.getTime() < (new Date()).getTime();
	}
	
	@Override
	public Date getIssueDate() {
		LicenseText licenseText = getLicenseText();

		// The generation time is wrapped with Date(long), which reads it as epoch milliseconds.
		return licenseText == null ? null : new Date(licenseText.getLicenseGenerationDateTime());
	}

	@Override
	public Date getExpiryDate() {
		LicenseText licenseText = getLicenseText();

		return licenseText == null ? null : licenseText.getLicenseExpireDate();
	}
	
	/**
	 * Returns null for a null or empty name and when no license is loaded; otherwise it returns
	 * the signed custom feature with that name.
	 */
	public String getCustomFeature(final String name) {
		if ( name == null || "".compareTo(name) == 0 ) {
			return null;
		}
		
		LicenseText licenseText = getLicenseText();
		if ( licenseText == null ) {
			return null;
		}

		return licenseText.getCustomSignedFeature(name);		
	}

	@Override
	public int getSessions() {
		// Reads the session count under the default feature name from ProductLicenseConstants.
		return getSessions(ProductLicenseConstants.SCF_SESSIONS);
	}
	
	@Override
	public int getSessions(final String scfSessions) {
		String sessionCnt = getCustomFeature(scfSessions);
		
		if ( sessionCnt == null ) {
			return 0;
		}
		
		try {
			return Integer.parseInt(sessionCnt);
		} catch ( NumberFormatException e ) {
			return 0;
		}
	}
	
	public String getRegisteredTo() {
		LicenseText licenseText = getLicenseText();
		return licenseText == null ? null : licenseText.getUserRegisteredTo();
	}
	
	public String getFullName() {
		LicenseText licenseText = getLicenseText();
		return licenseText == null ? null : licenseText.getUserFullName();
	}
	
	public String getEmail() {
		LicenseText licenseText = getLicenseText();
		return licenseText == null ? null : licenseText.getUserEMail();
	}

	public String getComapany() {
		LicenseText licenseText = getLicenseText();
		return licenseText == null ? null : licenseText.getUserCompany();
	}
	
	/**
	 * Local trial: 1) validate embedded license using  product credentials
	 *              2) activate the license you validated
	 *              3) use the (re)activated instance as a token to generate an internal license 
	 *                 
	 * @param registeredTo
	 * @param fullName
	 * @param email
	 * @param company
	 */
	public void activateTrial(final String registeredTo, 
							   final String fullName,
							   final String email,
							   final String company) {
		// Passing the trial token itself is what lets activate mark the result as trial, through
		// the string comparison.
		activate(getTrialTokenString(), registeredTo, fullName, email, company);
	}
	
	/**
	 * Runs token validation, online auto-activation, the one-minute re-activation guard, then
	 * license generation. Every early return leaves the license field unchanged; only the last
	 * step assigns it.
	 */
	public void activate(final String tokenString, 
						  final String registeredTo, 
						  final String fullName,
						  final String email,
						  final String company) {
		
		// Only tokens of the two known lengths are accepted; any other length, including null, is
		// just logged.
		if ( tokenString != null && ( tokenString.length() == ProductLicenseConstants.CRYPTO_TOKEN_LENGTH ||
									  tokenString.length() == ProductLicenseConstants.BASIC_TOKEN_LENGTH ) ) {			
			// Basic-length tokens are validated with the product id as the hidden string, and
			// crypto-length tokens with null.
			String hiddenString = tokenString.length() == ProductLicenseConstants.BASIC_TOKEN_LENGTH ? getProductId() : null;
			
			com.license4j.License token = LicenseValidator.validate(tokenString, getProductEncryptionKey(), hiddenString, null, null, 0);
			
			logger.info("Product token status: " + token.getValidationStatus());
			
			// When the product key fails, the token is tried again with the virtual key, if one is
			// configured.
			if ( token.getValidationStatus() != ValidationStatus.LICENSE_VALID ) {
				if ( getVirtualEncryptionKey() == null ) {
					return;
				}
				token = LicenseValidator.validate(tokenString, getVirtualEncryptionKey(), hiddenString, null, null, 0);
				logger.info("Virtual token status: " + token.getValidationStatus());

				if ( token.getValidationStatus() != ValidationStatus.LICENSE_VALID ) {
					return;
				}			
			}
						
			com.license4j.License activatedToken = LicenseValidator.autoActivate(token, getTokenActivateUrl());
			
			if ( activatedToken == null ) {
				logger.error("Could not auto-activate token");
				return;
			}
			logger.info("Activated token status: " + token.getValidationStatus() + "|" + activatedToken.getActivationStatus());
						
			// Activation must be completed and the activated token valid; any other outcome stops
			// here.
			if ( activatedToken.getActivationStatus() == ActivationStatus.ACTIVATION_COMPLETED ) {
				if ( activatedToken.getValidationStatus() != ValidationStatus.LICENSE_VALID ) {
					return;
				}
			} else {
				return;
			}
						
			/*
			 * Re-activation attempt: a token whose activation completed more than a minute ago
			 * is treated as already used, and no activation license is created.
			 */
			
			long nowMs = System.currentTimeMillis();
			long activationMs  = activatedToken.getLicenseText().getActivationCompletedDateTime();
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
			
			logger.info("Client time: " + dateFormat.format(new Date(nowMs)));
			logger.info("Token activation time: " + dateFormat.format(new Date(activationMs)));

			// The guard compares the client clock with the recorded completion time. For example,
			// a gap of 45,000 ms is within the 60,000 ms limit and generation proceeds, while a
			// gap of 90,000 ms stops it.
			if ( 1000 * 60 < ( nowMs - activationMs ) ) {
				logger.warn("Re-activation attempt detected. Abandoning creation of an activation license.");
				logger.info("Contact support to recover existing license.");
				return;
			}

			// Exact string equality with the configured trial token chooses the trial URL and
			// security code.
			boolean isTrial = getTrialTokenString() == null ? false : tokenString.compareTo(getTrialTokenString()) == 0;

			// Replaces any previously loaded license; a failed generation leaves it null.
			license = createLicense(registeredTo, fullName, email, company, isTrial);
		} else {
			logger.error("Inavlid product token string: " + tokenString);
		}
	}

	
	/**
	 * Trial activation whose generated license is bound to and validated against the custom id
	 * joined from hardwareIds.
	 */
	public void activateTrial(final String registeredTo, 
			   final String fullName,
			   final String email,
			   final String company,
			   final Properties hardwareIds) {
		activate(getTrialTokenString(), registeredTo, fullName, email, company, hardwareIds);
	}

	
	/**
	 * Same steps and early returns as the other activate. The only difference is that generation
	 * sends and validates against the custom id joined from hardwareIds instead of the library's
	 * local lookup.
	 */
	public void activate(final String tokenString, 
						 final String registeredTo, 
						 final String fullName,
						 final String email,
						 final String company,
						 final Properties hardwareIds) {

		if ( tokenString != null && ( tokenString.length() == ProductLicenseConstants.CRYPTO_TOKEN_LENGTH ||
									  tokenString.length() == ProductLicenseConstants.BASIC_TOKEN_LENGTH ) ) {
			String hiddenString = tokenString.length() == ProductLicenseConstants.BASIC_TOKEN_LENGTH ? getProductId() : null;
			
			com.license4j.License token = LicenseValidator.validate(tokenString, getProductEncryptionKey(), hiddenString, null, null, 0);
			
			logger.info("Product token status: " + token.getValidationStatus());
			
			if ( token.getValidationStatus() != ValidationStatus.LICENSE_VALID ) {
				if ( getVirtualEncryptionKey() == null ) {
					return;
				}
				token = LicenseValidator.validate(tokenString, getVirtualEncryptionKey(), hiddenString, null, null, 0);
				logger.info("Virtual token status: " + token.getValidationStatus());

				if ( token.getValidationStatus() != ValidationStatus.LICENSE_VALID ) {
					return;
				}			
			}
						
			com.license4j.License activatedToken = LicenseValidator.autoActivate(token, getTokenActivateUrl());
			
			if ( activatedToken == null ) {
				logger.error("Could not auto-activate token");
				return;
			}

			logger.info("Activated token status: " + token.getValidationStatus() + "|" + activatedToken.getActivationStatus());
						
			if ( activatedToken.getActivationStatus() == ActivationStatus.ACTIVATION_COMPLETED ) {
				if ( activatedToken.getValidationStatus() != ValidationStatus.LICENSE_VALID ) {
					return;
				}
			} else {
				return;
			}
						
			long nowMs = System.currentTimeMillis();
			long activationMs  = activatedToken.getLicenseText().getActivationCompletedDateTime();
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
			
			logger.info("Client time: " + dateFormat.format(new Date(nowMs)));
			logger.info("Token activation time: " + dateFormat.format(new Date(activationMs)));

			if ( 1000 * 60 < ( nowMs - activationMs ) ) {
				logger.warn("Re-activation attempt detected. Abandoning creation of an activation license.");
				logger.info("Contact support to recover existing license.");
				return;
			}
			
			boolean isTrial = getTrialTokenString() == null ? false : tokenString.compareTo(getTrialTokenString()) == 0;
			
			// The new license passes through getLicense with hardwareIds, so the any-match
			// fallback applies to it too.
			license = createLicense(registeredTo, fullName, email, company, isTrial, hardwareIds);
		} else {
			logger.error("Inavlid product token string: " + tokenString);
		}
	}

}
