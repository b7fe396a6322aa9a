package com.dorlatro.license.tral;

import com.dorlatro.license.License;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

/**
 * A license class to facilitate license generation, and decoding for a node.
 * <p>The issue date defines the date the license was issued.
 * <p>
 * The expiry date defines when the license will expire.
 * <p>
 * The session count is used to define the number of sessions that can be 
 * concurrently executing on the node.
 * <p>
 * The first 6 characters of the unencrypted key represent the issue date in ddMMyy format.
 * <br>
 * The next 2 characters represent the session count.
 * <br>
 * The next 2 characters represent the application id.
 * <br>
 * The next 6 characters represent the expiry date in ddMMyy format.
 * <br>
 * The next 9 characters represent the node key derived from the MAC address.
 * <br>
 * The last 2 characters are used for integrity checks.
 * <p>
 * The encrypted license key is 28 characters long and is shown as 7 segments
 * of 4 characters separated by dashes.
 */
public class ActivationLicense implements License {
  
  // Variables used for license key encoding
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
  private static DecimalFormat twoDigitFormat = new DecimalFormat("00");
  private static DecimalFormat threeDigitFormat = new DecimalFormat("000");
  private LicenseNumberEncrypter encrypter = new LicenseNumberEncrypter();
  private SimpleChecksum simpleChecksum = new SimpleChecksum();

  // Variable holding license details
  private String licenseKey;
  private boolean valid;
  private String nodeKey;
  private boolean virtual;
  private Date issueDate;
  private Date expiryDate;
  private short applicationId;
  private short sessionCnt;

  /**
   * Converts the last three octets of a MAC address to a 9 digit string representation
   * @param macAddress
   */
  private String getNodeKeyString(String macAddress) {
    // Only the last three octets count, each written as a zero-padded decimal byte value, e.g.
    // "..:0A:FF:01" gives "010255001". Octets must be separated by colons.
    String[] parts = macAddress.split(":");
    StringBuilder sb = new StringBuilder();
    sb.append(threeDigitFormat.format(Integer.parseInt(parts[parts.length-3], 16)));
    sb.append(threeDigitFormat.format(Integer.parseInt(parts[parts.length-2], 16)));
    sb.append(threeDigitFormat.format(Integer.parseInt(parts[parts.length-1], 16)));
    return sb.toString();
  }
  
  /**
   * Converts a Date to a 6 character string representation.
   * @param d
   */
  private String getDateString(Date d) {
    if (d == null) {
      // Null maps to all zeros, which the decoding constructor reads back as a null date, so a
      // permanent license has no expiry.
      return "000000";
    }
    else {
      return dateFormat.format(d);
    }
  }
  
  /**
   * Converts session count to a 2 character string.
   * Encodes the session count as follows:
   * <ul>
   *   <li>For a sessionCnt value 0 to 9 = the same value
   *   <li>For a sessionCnt value 10 = 11
   *   <li>For a sessionCnt value 20 = 12
   *   <li>For a sessionCnt value 30 = 13
   *   <li>...
   *   <li>For a sessionCnt value 100 = 20
   *   <li>...
   *   <li>For a sessionCnt value 890 = 99
   * </ul>
   * Other values above 9 that are not a multiple of 10 are rejected.
   */
  private String getSessionCntString(short sessionCnt) {
    // Counts above 9 do not fit in two digits, so multiples of ten are stored as count/10 + 10,
    // e.g. 250 becomes 35 and the top value 890 becomes 99.
    short twoDigitCnt = 0;
    if (sessionCnt < 10) {
      twoDigitCnt = sessionCnt;
    }
    else if (sessionCnt == 10) {
      twoDigitCnt = 11;
    }
    else if ((sessionCnt % 10) == 0) {
      twoDigitCnt = (short)((sessionCnt / 10) + 10);
    }
    else {
      throw new IllegalArgumentException("Invalid session count: " + sessionCnt);
    }
    return twoDigitFormat.format(twoDigitCnt);
  }
  
  /**
   * Converts session count string to an integer.
   * Decodes the sessions count as follows:
   * <ul>
   *   <li>For a twoDigitCnt value of 0 to 9 = the same value
   *   <li>For a twoDigitCnt value of 11 = 10
   *   <li>For a twoDigitCnt value of 12 = 20
   *   <li>...
   *   <li>For a twoDigitCnt value of 20 = 100
   *   <li>...
   *   <li>For a twoDigitCnt value of 99 = 890
   * </ul>
   * 
   */
  private short getSessionCnt(String sessionCntStr) throws NumberFormatException {
    // Inverse of getSessionCntString for codes 0-9 and 11-99, e.g. "35" gives 250. Non-numeric
    // text throws NumberFormatException, which the decoding constructor turns into an invalid
    // license.
    short twoDigitCnt = Short.parseShort(sessionCntStr);
    short sessionCnt = 0;
    if (twoDigitCnt < 10) {
      sessionCnt = twoDigitCnt;
    }
    else {
      sessionCnt = (short)((twoDigitCnt-10)*10);
    }
    return sessionCnt;
  }
  
  /**
   * Creates an activation license.
   * @param issueDate date that the license is issued, must not be null
   * @param expiryDate date that this license will expire, for permanent licenses pass null
   * @param applicationId Application ID, from 0 to 99.
   * @param sessionCnt the number of concurrent sessions that can be executed on the node.
   * @param macAddress real MAC address of the node for which the license applies to.
   */
  public ActivationLicense(Date issueDate,
                              Date expiryDate,
                              short applicationId,
                              short sessionCnt,
                              String macAddress) {
    
    if (issueDate == null) {
      throw new IllegalArgumentException("Specify issue date");
    }
    if ((applicationId < 0) || (applicationId > 99)) {
      throw new IllegalArgumentException("Invalid application ID: " + applicationId);
    }
    // 890 is the largest count the two-digit session encoding can hold; counts above 9 must also
    // be multiples of ten or getSessionCntString throws.
    if ((sessionCnt < 0) || (sessionCnt > 890)) {
      throw new IllegalArgumentException("Invalid session count: " + sessionCnt);
    }
    
    this.issueDate = issueDate;
    this.expiryDate = expiryDate;
    this.virtual = false;
    this.nodeKey = getNodeKeyString(macAddress);
    this.applicationId = applicationId;
    this.sessionCnt = sessionCnt;

    // The unencrypted layout is 27 characters: issue date 0-6, session count 6-8, application id
    // 8-10, expiry date 10-16, node key 16-25, checksum 25-27. The decoding constructor reads the
    // same offsets, so both must change together.
    StringBuffer unencryptedBuffer = new StringBuffer(28);
    unencryptedBuffer.append(getDateString(issueDate)); // 6 char
    unencryptedBuffer.append(getSessionCntString(sessionCnt)); // 2 char
    unencryptedBuffer.append(twoDigitFormat.format(applicationId)); // 2 char
    unencryptedBuffer.append(getDateString(expiryDate)); // 6 char
    unencryptedBuffer.append(nodeKey); // 9 char
    // The checksum covers the first 25 characters and is appended last; decoding recomputes it
    // over the same span.
    String chksum = simpleChecksum.get(unencryptedBuffer.toString());
    unencryptedBuffer.append(chksum); // 2 char
    // The encrypted key is expected to be 28 characters, one more than the plain text; the
    // decoding constructor rejects any other length.
    licenseKey = encrypter.encryptNumber(unencryptedBuffer.toString());
    valid = true;
  }
  /**
   * Creates a virtual  activation license.
   * <p>This license can be used on any node.
   * <p>Use this constructor if you wish to generate a completely node independent license which can be used on any node.
   * @param issueDate date that the license is issued, must not be null
   * @param expiryDate date that this license will expire, for permanent licenses pass null
   * @param applicationId Application ID, from 0 to 99.
   * @param sessionCnt the number of concurrent sessions that can be executed on the node.
   */
  public ActivationLicense(Date issueDate,
                           Date expiryDate,
                           short applicationId,
                           short sessionCnt) {
    // Virtual licenses carry the node key of this fixed address. The decoding constructor
    // recognises a virtual license only by that exact node key, so both literals must stay equal.
    this(issueDate, expiryDate, applicationId, sessionCnt, "00:05:ab:00:a9:52");
    // Set after delegation because the five-argument constructor always sets it to false.
    virtual = true;
  }
  
  /**
   * Decodes an activation license from a license key.
   * <p>Use this constructor if you wish perform license key validation.
   * <p>Check if the license is valid using the {@link #isValid()} function.
   */
  public ActivationLicense(String licenseKey) {
    // Any early return leaves the license invalid, with the remaining fields at their defaults.
    valid = false;
    if (licenseKey == null) {
      return;
    }
    
    // Accepts the dashed form produced by toString as well as the bare key.
    this.licenseKey = licenseKey.trim().replace("-", "");
    if (this.licenseKey.length() != 28) {
      return;
    }
    
    // Decrypt license key
    String unencryptedKey = encrypter.decryptNumber(this.licenseKey);
    if (unencryptedKey.length() != 27) {
      return;
    }
    
    // Verify the checksum
    String checkSum = simpleChecksum.get(unencryptedKey.substring(0, unencryptedKey.length() - 2));
    if (!checkSum.equals(unencryptedKey.substring(unencryptedKey.length() - 2))) {
      return;
    }
    
    // Initialize license from the key
    issueDate = null;
    expiryDate = null;
    applicationId = 0;
    sessionCnt = 0;
    
    nodeKey = unencryptedKey.substring(16, 25);
    virtual = nodeKey.equals(getNodeKeyString("00:05:ab:00:a9:52"));
    
    if (!virtual) {
      // Check if the key has an entry for this hard ware address
      Enumeration<NetworkInterface> niList = null;
      // If the interfaces cannot be listed, the license stays invalid.
      try {
        niList = NetworkInterface.getNetworkInterfaces();
        while (niList.hasMoreElements()) {
          NetworkInterface ni = niList.nextElement();
          // Only interfaces that are up, not virtual, not loopback and not point-to-point, with a
          // 6-byte address, are compared. The address is rebuilt as colon-separated hex so
          // getNodeKeyString can parse it, and the first match makes the key valid.
          if (! ni.isVirtual() && 
              ! ni.isLoopback() &&
              ! ni.isPointToPoint() &&
                ni.isUp()) {
            byte[] macAddress = ni.getHardwareAddress();
              if ((macAddress != null) && (macAddress.length == 6)) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < macAddress.length; i++) {
                  sb.append(String.format("%02X%s", macAddress[i], (i < macAddress.length - 1) ? ":" : ""));
                }
                if (nodeKey.compareTo(getNodeKeyString(sb.toString())) == 0) {
                  valid = true;
                  break;
                }
              }
            }
          }
      }
      catch (SocketException e) {
      }
    }
    else {
      valid = true;
    }
    
    // The field parses below can only clear valid, never set it, so the hardware or virtual check
    // above must run first.
    try {
      String issueDateStr = unencryptedKey.substring(0, 6);
      if (issueDateStr.equals("000000")) {
        issueDate = null;
      }
      else {
        issueDate = dateFormat.parse(issueDateStr);
      }
    }
    catch (ParseException e) {
      valid = false;
    }
    
    try {
      String sessionsCntStr = unencryptedKey.substring(6, 8);
      sessionCnt = getSessionCnt(sessionsCntStr);
    }
    catch (NumberFormatException e) {
      valid = false;
    }
    
    try {
      String applicationIdStr = unencryptedKey.substring(8, 10);
      applicationId = Short.parseShort(applicationIdStr);
    }
    catch (NumberFormatException e) {
      valid = false;
    }
    
    try {
      String expiryDateStr = unencryptedKey.substring(10, 16);
      if (expiryDateStr.equals("000000")) {
        expiryDate = null;
      }
      else {
        expiryDate = dateFormat.parse(expiryDateStr);
      }
    }
    catch (ParseException e) {
      valid = false;
    }
  }
  
  /**
   * @return true if this is a virtual license, false otherwise.
   */
  public boolean isVirtual() {
    return this.virtual;
  }
  
  /**
   * @return true if this is a valid license.
   */
  @Override
  public boolean isValid() {
    // A decoded key also needs a matching or virtual node key; expiry is checked against the
    // current time on every call.
    return valid && ! isExpired();
  }
  
  /**
   * @param applicationId
   * @return true for a valid license that corresponds to the 
   *         provided Application ID, false otherwise.
   */
  public boolean isValid(short applicationId) {
    return isValid() && (this.applicationId == applicationId);
  }
  
  /**
   * @param macAddress
   * @return true if this is a valid hardware address, false otherwise.
   */
  public boolean isValidForHardware(String macAddress) {
    if (isVirtual()) {
      // If this is a virtual license, it can be used on any node
      return true;
    }
    return getNodeKeyString(macAddress).equals(nodeKey);
  }
  
  /* (non-Javadoc)
   * @see com.dorlatro.license.License#isTrial()
   */
  @Override
  public boolean isTrial() {
    // Any license with an expiry date counts as a trial; permanent licenses have none.
    return (expiryDate != null);
  }
  
  /*
   * (non-Javadoc)
   * @see com.dorlatro.license.License#isExpired()
   */
  @Override
  public boolean isExpired() {
    if (expiryDate == null) {
      return false;
    }
    else {
      return (expiryDate.getTime() < (new Date()).getTime());
    }
  }

  /*
   * (non-Javadoc)
   * @see com.dorlatro.license.License#getExpiryDate()
   */
  @Override
  public Date getExpiryDate() {
    return this.expiryDate;
  }

  /**
   * @return the issue date
   */
  @Override
  public Date getIssueDate() {
    return issueDate;
  }
  
  /**
   * @return the maximum concurrent sessions that can be executed.
   */
  @Override
  public int getSessions() {
    return this.sessionCnt;
  }
  
  /**
   * @return the maximum concurrent sessions for the given SCF, 0 for any other SCF.
   */
  @Override
  public int getSessions(String scfSessions) {
    if (ActivationLicenseConstants.SCF_SESSIONS.equals(scfSessions)) {
      return this.sessionCnt;
    }
    else {
      return 0;
    }
  }

  /**
   * @return the application Id associated with this license.
   */
  public short getApplicationId() {
    return this.applicationId;
  }

  /**
   * @return the node key.
   */
  public String getNodeKey() {
    return this.nodeKey;
  }

  /**
   * @return the encrypted key.
   */
  public String getKey() {
    return this.licenseKey;
  }

  /**
   * @return a segment of the key.
   */
  public String getKeySegment(int i) {
    // Segment i covers characters 4i to 4i+4, e.g. segment 6 is 24-28. Segments outside the key
    // give "0000".
    int startIdx = i*4;
    int endIdx = (i+1)*4;
    if ((startIdx < licenseKey.length()) && (endIdx  <= licenseKey.length())) {
      return this.licenseKey.substring(i*4, (i+1)*4);
    }
    else {
      return "0000";
    }
  }

  /**
   * @return the number of Key segments.
   */
  public int getNumberOfKeySegments() {
    // 28 key characters at 4 per segment.
    return 7;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int idx = 0; idx < getNumberOfKeySegments(); idx++) {
      sb.append(getKeySegment(idx));
      if (idx < getNumberOfKeySegments()-1) {
        sb.append("-");
      }
    }
    return sb.toString();
  }
}
