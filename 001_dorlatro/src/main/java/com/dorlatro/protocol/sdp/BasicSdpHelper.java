/*
 * Converts between JAIN SDP descriptions and the program's audio and data media formats, and
 * checks whether an answer fits an offer. The audio side handles only G.711 A-law and µ-law, on
 * static RTP payload types 8 and 0. The data side builds and reads T.140 text streams on payload
 * type 99, where an fmtp value names the content kind. An optional externaliser takes over port
 * and whole-description mapping; without one, those calls return their input unchanged. The
 * parsing methods return null for media or payloads they don't recognise, and throw SdpException
 * for malformed numeric attributes.
 */
package com.dorlatro.protocol.sdp;

import com.dorlatro.media.AudioCodecType;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.media.AudioMediaFormatUtility;
import com.dorlatro.media.DataCodecType;
import com.dorlatro.media.DataMediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;

public class BasicSdpHelper {

	/**
	 * Dynamic payload type (within the 96–127 range) used for every text stream this class builds,
	 * and the only one getDataMediaFormat accepts.
	 */
	public static final int RTP_PT_T140 = 99;

	protected SdpFactory sdFactory = SdpFactory.getInstance();
	protected SessionDescriptionExternaliser sdExternaliser;

	/**
	 * No externaliser, so every externalise and internalise call passes its argument straight
	 * through.
	 */
	public BasicSdpHelper() {
		this(null);
	}
	
	/**
	 * A null externaliser behaves the same as the no-argument constructor.
	 */
	public BasicSdpHelper(SessionDescriptionExternaliser sdExternaliser) {
		this.sdExternaliser = sdExternaliser;
	}

	public SessionDescription getSessionDescription(String sdContent) throws SdpParseException {
		return sdFactory.createSessionDescription(sdContent);
	}

	public boolean isUsingExternaliser() {
		return (sdExternaliser != null);
	}

	public int externaliseMediaPort(int internalPort) {
		if (!isUsingExternaliser()) {
			return internalPort;
		}
		return sdExternaliser.externalisePort(internalPort);
	}

	public int internaliseMediaPort(int externalPort) {
		if (!isUsingExternaliser()) {
			return externalPort;
		}
		return sdExternaliser.internalisePort(externalPort);
	}
	
	public SessionDescription externaliseSessionDescription(SessionDescription sd) throws SdpException {
		if (!isUsingExternaliser()) {
			return sd;
		}
		return sdExternaliser.externalise(sd);
	}

	public SessionDescription internaliseSessionDescription(SessionDescription sdAnswer) throws SdpException {
		if (!isUsingExternaliser()) {
			return sdAnswer;
		}
		return sdExternaliser.internalise(sdAnswer);
	}

	/**
	 * Media lines are paired by position, so an answer must list exactly as many media
	 * descriptions as the offer, in the same order. Any unequal count or failing pair gives false.
	 */
	public boolean isAnswerForOfferSessionDescription(SessionDescription answerSd, SessionDescription offerSd) throws SdpException {
		Vector<MediaDescription> answerMdVector = answerSd.getMediaDescriptions(true);
		Vector<MediaDescription> offerMdVector = offerSd.getMediaDescriptions(true);
		if (answerMdVector.size() != offerMdVector.size()) {
			return false;
		}
		for (int idx = 0; idx < answerMdVector.size(); idx++) {
			MediaDescription answerMd = answerMdVector.get(idx);
			MediaDescription offerMd = offerMdVector.get(idx);
			if (!isAnswerForOfferMediaDescription(answerMd, offerMd)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Three checks must all pass. Every answer format must appear in the offer. A stream the offer
	 * disabled (port 0 or less) must not be given a positive port. The answer direction must
	 * mirror the offer's. Example: offer sendonly needs answer recvonly, while offer sendrecv
	 * accepts any of the four directions.
	 */
	public boolean isAnswerForOfferMediaDescription(MediaDescription answerMd, MediaDescription offerMd) throws SdpException {
		Vector<String> offerMfVector = offerMd.getMedia().getMediaFormats(true);
		Vector<String> answerMfVector = answerMd.getMedia().getMediaFormats(true);
		for (String mf : answerMfVector) {
			if (!offerMfVector.contains(mf)) {
				return false;
			}
		}
		if ((offerMd.getMedia().getMediaPort() <= 0) && (answerMd.getMedia().getMediaPort() > 0)) {
			return false;
		}
		String offerDir = getStreamDirection(offerMd);
		String answerDir = getStreamDirection(answerMd);
		if ("sendrecv".equals(offerDir)) {
			if (!"sendrecv".equals(answerDir) && !"sendonly".equals(answerDir)
					&& !"recvonly".equals(answerDir) && !"inactive".equals(answerDir)) {
				return false;
			}
		}
		else if ("sendonly".equals(offerDir)) {
			if (!"recvonly".equals(answerDir)) {
				return false;
			}
		}
		else if ("recvonly".equals(offerDir)) {
			if (!"sendonly".equals(answerDir)) {
				return false;
			}
		}
		else if ("inactive".equals(offerDir)) {
			if (!"inactive".equals(answerDir)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds the answer for a rejected stream. Port 0 marks the stream as declined, and the media
	 * type, protocol and format list are copied from the offer. No attributes are carried over.
	 */
	public MediaDescription getDisabledMediaDescription(MediaDescription offerMd) throws SdpException {
		Vector<String> mfVector = offerMd.getMedia().getMediaFormats(true);
		String[] mfArray = mfVector.toArray(new String[] {});
		MediaDescription mdAnswer = sdFactory.createMediaDescription(offerMd.getMedia().getMediaType(), 0, 
				0, offerMd.getMedia().getProtocol(), mfArray);
		return mdAnswer;
	}

	/**
	 * Looks only for an explicit inactive attribute. A stream with no direction attribute counts
	 * as active here.
	 */
	public boolean isStreamInactive(MediaDescription md) throws SdpException {
		Vector<Attribute> attrVector = md.getAttributes(true);
		Iterator<Attribute> attrItr = attrVector.iterator();
		while (attrItr.hasNext()) {
			Attribute attribute = attrItr.next();
			if ("inactive".equals(attribute.getName())) {
				return true;
			}
		}
		return false;
	}

	public String getStreamLabel(MediaDescription md) throws SdpException {
		String label = null;
		Vector<Attribute> attrVector = md.getAttributes(true);
		Iterator<Attribute> attrItr = attrVector.iterator();
		while (attrItr.hasNext()) {
			Attribute attribute = attrItr.next();
			if ("label".equals(attribute.getName())) {
				label = attribute.getValue();
				break;
			}
		}
		return label;
	}


	/**
	 * Defaults to sendrecv when no direction attribute is present. Otherwise the first of the four
	 * direction attributes found wins, so the result is always one of those four strings.
	 */
	public String getStreamDirection(MediaDescription md) throws SdpException {
		String dir = "sendrecv";
		Vector<Attribute> attrVector = md.getAttributes(true);
		Iterator<Attribute> attrItr = attrVector.iterator();
		while (attrItr.hasNext()) {
			Attribute attribute = attrItr.next();
			if ("sendrecv".equals(attribute.getName())) {
				dir = attribute.getName();
				break;
			}
			if ("sendonly".equals(attribute.getName())) {
				dir = attribute.getName();
				break;
			}
			if ("recvonly".equals(attribute.getName())) {
				dir = attribute.getName();
				break;
			}
			if ("inactive".equals(attribute.getName())) {
				dir = attribute.getName();
				break;
			}
		}
		return dir;
	}


	/**
	 * Returns the value of the first session-level control attribute, or null when there is none.
	 */
	public String getSessionControl(SessionDescription sd) throws SdpException {
		String control = null;
		Vector<Attribute> attrVector = sd.getAttributes(true);
		Iterator<Attribute> attrItr = attrVector.iterator();
		while (attrItr.hasNext()) {
			Attribute attribute = attrItr.next();
			if ("control".equals(attribute.getName())) {
				control = attribute.getValue();
				break;
			}
		}
		return control;
	}

	public String getStreamControl(MediaDescription md) throws SdpException {
		String control = null;
		Vector<Attribute> attrVector = md.getAttributes(true);
		Iterator<Attribute> attrItr = attrVector.iterator();
		while (attrItr.hasNext()) {
			Attribute attribute = attrItr.next();
			if ("control".equals(attribute.getName())) {
				control = attribute.getValue();
				break;
			}
		}
		return control;
	}

	/**
	 * Only G.711 formats produce a description; every other codec returns null. The rtpmap line
	 * pairs the static payload type with an 8000 Hz clock. ptime is added only for framed formats,
	 * with the frame duration truncated to whole milliseconds.
	 */
	public MediaDescription getMediaDescription(AudioMediaFormat amf, int rtpPort) throws SdpException {
		MediaDescription md = null;
		Vector<Attribute> aVector = new Vector<Attribute>();
		int rtpTypes[] = null;
		switch (amf.codecType) {
		case G711A: {
			rtpTypes = new int[1];
			rtpTypes[0] = getRtpPayloadType(amf);
			Attribute attribute = sdFactory.createAttribute("rtpmap", rtpTypes[0] + " PCMA/8000");
			aVector.add(attribute);
			if (AudioMediaFormatUtility.isFramed(amf)) {
				attribute = sdFactory.createAttribute("ptime", "" + (int)AudioMediaFormatUtility.getFrameDuration(amf)); //$NON-NLS-1$
				aVector.add(attribute);
			}
			break;
		}
		case G711U: {
			rtpTypes = new int[1];
			rtpTypes[0] = getRtpPayloadType(amf);
			Attribute attribute = sdFactory.createAttribute("rtpmap", rtpTypes[0] + " PCMU/8000");
			aVector.add(attribute);
			if (AudioMediaFormatUtility.isFramed(amf)) {
				attribute = sdFactory.createAttribute("ptime", "" + (int)AudioMediaFormatUtility.getFrameDuration(amf)); //$NON-NLS-1$
				aVector.add(attribute);
			}
			break;
		}
		default:
			return null;
		}

		md = sdFactory.createMediaDescription("audio", rtpPort, 0, "RTP/AVP", rtpTypes); //$NON-NLS-1$ //$NON-NLS-2$
		md.setAttributes(aVector);
		return md;
	}



	/**
	 * Static payload types: 8 for A-law, 0 for µ-law, and -1 for any codec this class does not
	 * map.
	 */
	public int getRtpPayloadType(AudioMediaFormat amf) {
		int pt = -1;
		switch (amf.codecType) {
		case G711A: {
			pt = 8;
			break;
		}
		case G711U: {
			pt = 0;
			break;
		}
		default:
			break;
		}
		return pt;

	}




	/**
	 * Calculates the RTP time stamp increment for a payload of the given size.
	 * G.711 carries one byte per sample, so the increment equals the byte count.
	 */
	public long getTimeStampIncrement(AudioMediaFormat amf, int payloadByteCnt) {
		// A payload type of -1 (an unmapped codec) gives an increment of 0.
		int pt = getRtpPayloadType(amf);
		if (pt < 0)
			return 0;
		long increment = 0;
		// G.711 samples at 8000 Hz with one byte per sample, so 160 bytes advance the timestamp by
		// 160, which is 20 ms.
		if (pt == 0) {			
			increment = payloadByteCnt;
		}
		else if (pt == 8) {			
			increment = payloadByteCnt;
		}

		return increment;
	}

	public long getTimeStampIncrement(AudioMediaFormat amf,  long ms) {
		// The utility's byte count for the duration is rounded to the nearest whole byte before it
		// is treated as a sample count.
		int payloadByteCnt = Math.round(AudioMediaFormatUtility.getBytesInDuration(amf, ms));
		return getTimeStampIncrement(amf, payloadByteCnt);
	}


	public AudioMediaFormat getAudioMediaFormat(MediaDescription md) throws SdpException {
		Media m = md.getMedia();
		if (!"audio".equals(m.getMediaType())) {
			return null;
		}
		AudioMediaFormat amf = new AudioMediaFormat();
		Vector<String> rtpTypeVector = m.getMediaFormats(true);
		// Only the first listed payload type is taken as the stream's codec, so the format list
		// must not be empty or get(0) throws.
		String rtpMf = rtpTypeVector.get(0);
		if ("8".equals(rtpMf.trim())) {
			amf.codecType = AudioCodecType.G711A;
			amf.sampleRate = 8000;
			amf.bitRate = 64000;
			amf.bitsPerSample = 8;
			amf.noOfChannels = 1;
			amf.frameRate = 0;
			amf.bytesPerFrame = 0;
			amf.isBigEndian = false;
		}
		else if ("0".equals(rtpMf.trim())) {
			amf.codecType = AudioCodecType.G711U;
			amf.sampleRate = 8000;
			amf.bitRate = 64000;
			amf.bitsPerSample = 8;
			amf.noOfChannels = 1;
			amf.frameRate = 0;
			amf.bytesPerFrame = 0;
			amf.isBigEndian = false;
		}
		else {
			return null;
		}
		// Records the chosen payload type, plus any event or comfort-noise payload types found
		// below, for storage as XML in customProperties.
		Properties amfProps = new Properties();
		amfProps.setProperty("rtp.audio.pt", rtpMf);
		Vector<Attribute> attrVector = md.getAttributes(true);
		Iterator<Attribute> attrItr = attrVector.iterator();
		while (attrItr.hasNext()) {
			Attribute attribute = attrItr.next();
			if ("rtpmap".equals(attribute.getName())) {
				String value = attribute.getValue();
				String pt = value.split(" ")[0];
				// An rtpmap for another payload type is not parsed further. Its encoding name is
				// checked for telephone-event, then tone, then CN, and its type is saved under the
				// matching key.
				if (!pt.equals(rtpMf)) {
					if (value.contains("telephone-event")) { //$NON-NLS-1$
						amfProps.setProperty("rtp.named.event.pt", pt);
					}
					else if (value.contains("tone")) { //$NON-NLS-1$
						amfProps.setProperty("rtp.tone.event.pt", pt);
					}
					else if (value.contains("CN")) { //$NON-NLS-1$
						amfProps.setProperty("rtp.comfort.noise.pt", pt);
					}
					continue;
				}
				// Takes the part after the payload type. Example: "8 PCMA/8000/1" gives PCMA, 8000
				// and 1, setting sampleRate 8000 and one channel. With "8 PCMA/8000" the third
				// token is missing, so the loop moves on with the rate already set and channels
				// left at 1.
				String esn = value.substring(value.indexOf(' ') + 1);
				StringTokenizer st = new StringTokenizer(esn, "/"); //$NON-NLS-1$
				try {
					String token = st.nextToken();
					token = st.nextToken();
					try {
						amf.sampleRate = Float.parseFloat(token);
					}
					catch (NumberFormatException nfe) {
						throw new SdpException("Bad attribute in media format", nfe);
					}
					token = st.nextToken();
					try {
						amf.noOfChannels = Integer.parseInt(token);
					}
					catch (NumberFormatException nfe) {
						throw new SdpException("Bad attribute in media format", nfe);
					}
				}
				catch (NoSuchElementException e) {
					continue;
				}
			}
			else if ("fmtp".compareTo(attribute.getName()) == 0) { //$NON-NLS-1$
				String value = attribute.getValue();
				String pt = value.split(" ")[0];
				if (!pt.equals(rtpMf)) {
					continue;
				}
				continue;
			}
			else if ("ptime".equals(attribute.getName())) { //$NON-NLS-1$
				String value = attribute.getValue();
				try {
					int ptime = Integer.parseInt(value);
					amf.frameRate = 1000 / ptime;
					amf.bytesPerFrame = (int)(ptime * (amf.sampleRate / 1000));
				}
				catch (NumberFormatException e) {
					throw new SdpException("Cannot parse attribute " + "[" + attribute.toString() + "]");
				}
			}
		}
		// The payload-type entry is always set, so the properties are serialised. If writing
		// fails, customProperties is left unset.
		if (!amfProps.isEmpty()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				amfProps.storeToXML(baos, null);
				amf.customProperties = baos.toByteArray();
			} catch (IOException e) {
			}			
		}
		return amf;		
	}



	/**
	 * Every text stream uses payload type 99 with a 1000 Hz rtpmap clock. The fmtp value, a bare
	 * keyword without a payload-type prefix, encodes the data codec. Codecs without a keyword
	 * return null before any description is built.
	 */
	public MediaDescription getMediaDescription(DataMediaFormat dmf, int rtpPort) throws SdpException {
		MediaDescription md = null;
		Vector<Attribute> aVector = new Vector<Attribute>();
		int rtpTypes[] = new int[1];
		rtpTypes[0] = getRtpPayloadType(dmf);
		Attribute attribute = sdFactory.createAttribute("rtpmap", rtpTypes[0] +
				" t140/1000");
		aVector.add(attribute);

		switch (dmf.codecType) {
		case XML: {
			attribute = sdFactory.createAttribute("fmtp", "xml");
			aVector.add(attribute);
			break;
		}
		case JSON: {
			attribute = sdFactory.createAttribute("fmtp", "json");
			aVector.add(attribute);
			break;
		}
		case TELEPHONE_EVENT: {
			attribute = sdFactory.createAttribute("fmtp", "dtmf");
			aVector.add(attribute);
			break;
		}
		case GPS_NMEA: {
			attribute = sdFactory.createAttribute("fmtp", "gps-nmea");
			aVector.add(attribute);
			break;
		}
		default:
			return null;
		}

		md = sdFactory.createMediaDescription("text", rtpPort, 1, "RTP/AVP", rtpTypes); //$NON-NLS-1$ //$NON-NLS-2$
		md.setAttributes(aVector);
		return md;
	}

	public int getRtpPayloadType(DataMediaFormat dmf) {
		return RTP_PT_T140;
	}

	/**
	 * Accepts only text media whose first payload type is 99; any other case returns null.
	 */
	public DataMediaFormat getDataMediaFormat(MediaDescription md) throws SdpException {
		Media m = md.getMedia();
		if (!"text".equals(m.getMediaType())) {
			return null;
		}
		DataMediaFormat dmf = new DataMediaFormat();
		Vector<String> rtpTypeVector = m.getMediaFormats(true);
		String rtpMf = rtpTypeVector.get(0);
		if ("99".equals(rtpMf.trim())) {
			Properties dmfProps = new Properties();
			dmfProps.setProperty("rtp.text.pt", rtpMf);
			Vector<Attribute> attrVector = md.getAttributes(true);
			Iterator<Attribute> attrItr = attrVector.iterator();
			while (attrItr.hasNext()) {
				Attribute attribute = attrItr.next();
				// The loop does not break, so if several fmtp attributes match, the last
				// recognised keyword sets codecType. With no recognised keyword, codecType keeps
				// the default from DataMediaFormat.
				if ("fmtp".compareTo(attribute.getName()) == 0) { //$NON-NLS-1$
					String value = attribute.getValue();
					if ("xml".equals(value)) {
						dmf.codecType = DataCodecType.XML;
						continue;
					}
					if ("json".equals(value)) {
						dmf.codecType = DataCodecType.JSON;
						continue;
					}
					if ("dtmf".equals(value)) {
						dmf.codecType = DataCodecType.TELEPHONE_EVENT;
						continue;
					}
					if ("gps-nmea".equals(value)) {
						dmf.codecType = DataCodecType.GPS_NMEA;
						continue;
					}
				}
			}
			// Always holds rtp.text.pt, so it is serialised to XML. A write failure leaves
			// customProperties unset.
			if (!dmfProps.isEmpty()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					dmfProps.storeToXML(baos, null);
					dmf.customProperties = baos.toByteArray();
				} catch (IOException e) {
				}			
			}
			return dmf;
		}
		return null;
	}
}
