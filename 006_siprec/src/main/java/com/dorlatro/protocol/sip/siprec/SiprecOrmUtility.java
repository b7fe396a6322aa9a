/*
 * Converts SIPREC recording metadata, held as parsed XML binding objects, into an in-memory model
 * of one recording session with its groups, communication sessions, participants and media
 * streams. Each link between these objects is kept as a SiprecAssociation that holds an associate
 * time and a disassociate time. createRecordingSession builds the model from a complete snapshot.
 * updateRecordingSession applies a partial snapshot to a new instance and raises version counters.
 * flushRecordingSession drops closed links, and traceRecordingSession renders the model as text.
 * Cross-references are resolved by decoded id strings, so sections must be read in dependency
 * order, and each builder calls link on every session as its last step.
 */
package com.dorlatro.protocol.sip.siprec;

import com.dorlatro.protocol.sip.siprec.orm.SiprecAssociation;
import com.dorlatro.protocol.sip.siprec.orm.SiprecCommsSession;
import com.dorlatro.protocol.sip.siprec.orm.SiprecCommsSessionGroup;
import com.dorlatro.protocol.sip.siprec.orm.SiprecMediaStream;
import com.dorlatro.protocol.sip.siprec.orm.SiprecNameID;
import com.dorlatro.protocol.sip.siprec.orm.SiprecParticipant;
import com.dorlatro.protocol.sip.siprec.orm.SiprecRecordingSession;
import com.dorlatro.protocol.sip.siprec.xml.CSGroup;
import com.dorlatro.protocol.sip.siprec.xml.CSRSAssociation;
import com.dorlatro.protocol.sip.siprec.xml.CommsSession;
import com.dorlatro.protocol.sip.siprec.xml.DataMode;
import com.dorlatro.protocol.sip.siprec.xml.MediaStream;
import com.dorlatro.protocol.sip.siprec.xml.NameID;
import com.dorlatro.protocol.sip.siprec.xml.PCSAssociation;
import com.dorlatro.protocol.sip.siprec.xml.PMSAssociation;
import com.dorlatro.protocol.sip.siprec.xml.Participant;
import com.dorlatro.protocol.sip.siprec.xml.RecordingSession;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class SiprecOrmUtility {
	/**
	 * Builds a group that holds only the id decoded from the XML bytes; the group's associate and
	 * disassociate times are read by the callers into a separate association.
	 */
	private static SiprecCommsSessionGroup getCommunicationSessionGroup(CSGroup xmlCsg) {
		SiprecCommsSessionGroup ormCsg = new SiprecCommsSessionGroup();
		ormCsg.id = SiprecXmlUtility.getString(xmlCsg.getGroupId());
		return ormCsg;
	}

	/**
	 * Copies the decoded stream id and the label with surrounding whitespace removed; the stream's
	 * session reference is resolved by the callers.
	 */
	private static SiprecMediaStream getMediaStream(MediaStream xmlMs) {
		SiprecMediaStream ormMs = new SiprecMediaStream();
		ormMs.id = SiprecXmlUtility.getString(xmlMs.getStreamId());
		ormMs.label = xmlMs.getLabel().trim();
		return ormMs;
	}

	/**
	 * Decodes the participant id and converts every name-ID entry, in document order, into the
	 * participant's nameIdList.
	 */
	private static SiprecParticipant getParticipant(Participant xmlP) {
		SiprecParticipant ormP = new SiprecParticipant();
		ormP.id = SiprecXmlUtility.getString(xmlP.getParticipantId());
		for (NameID xmlNameId : xmlP.getNameID()) {
			SiprecNameID ormNameId = getNameId(xmlNameId);
			ormP.nameIdList.add(ormNameId);
		}
		return ormP;
	}

	/**
	 * The address-of-record is always trimmed. Name and language are set only when present, and
	 * language is read only inside a present name, so an entry without a name leaves both unset.
	 */
	private static SiprecNameID getNameId(NameID xmlNameId) {
		SiprecNameID ormNameId = new SiprecNameID();
		ormNameId.aor = xmlNameId.getAor().trim();
		if (xmlNameId.getName() != null) {
			ormNameId.name = xmlNameId.getName().getValue().trim();
			if (xmlNameId.getName().getLang() != null)
				ormNameId.language = xmlNameId.getName().getLang().trim();
		}
		return ormNameId;
	}

	/**
	 * Start and stop times are filled only when the XML carries them; a null left here can later
	 * be filled from the CS-RS association by the callers.
	 */
	private static SiprecCommsSession getCommunicationSession(CommsSession xmlCs) {
		SiprecCommsSession ormCs = new SiprecCommsSession();
		ormCs.id = SiprecXmlUtility.getString(xmlCs.getSessionId());
		if (xmlCs.getStartTime() != null) {
			ormCs.startTime = SiprecXmlUtility.getDate(xmlCs.getStartTime());
		}
		if (xmlCs.getStopTime() != null) {
			ormCs.stopTime = SiprecXmlUtility.getDate(xmlCs.getStopTime());
		}
		return ormCs;
	}

	/**
	 * Sections are processed in dependency order so every id lookup finds its target: groups
	 * before sessions (group-ref), sessions before participants (participant-session
	 * associations), and participants before streams (participant-stream associations). A bad
	 * reference or a missing time throws SiprecException, and no model is returned.
	 */
	public static SiprecRecordingSession createRecordingSession(String id, Date startTime, RecordingSession xmlRs)
			throws SiprecException {
		// Partial snapshots belong to updateRecordingSession; here they are rejected with an
		// unchecked exception rather than SiprecException.
		if (xmlRs.getDataMode() != DataMode.COMPLETE)
			throw new IllegalArgumentException("Need complete <recording> element");

		SiprecRecordingSession ormRs = new SiprecRecordingSession();
		// The id and start time come from the caller, not from the XML.
		ormRs.id = id;
		ormRs.startTime = startTime;

		for (CSGroup xmlCsg : xmlRs.getCsGroups()) {
			SiprecCommsSessionGroup ormCsg = getCommunicationSessionGroup(xmlCsg);
			ormRs.csGroupList.add(ormCsg);

			SiprecAssociation ormA = new SiprecAssociation();
			if (xmlCsg.getAssociateTime() != null)
				ormA.associateTime = SiprecXmlUtility.getDate(xmlCsg.getAssociateTime());
			if (xmlCsg.getDisassociateTime() != null)
				ormA.disassociateTime = SiprecXmlUtility.getDate(xmlCsg.getDisassociateTime());
			// A group must carry an associate time, while a disassociate time is optional.
			if (ormA.associateTime == null)
				throw new SiprecException("Missing associate-time in CS-Group with id=" + ormCsg.id);
			ormRs.csgAssociationMap.put(ormCsg.id, ormA);
		}

		for (CommsSession xmlCs : xmlRs.getCommunicationSessions()) {
			SiprecCommsSession ormCs = getCommunicationSession(xmlCs);
			ormRs.csList.add(ormCs);

			// Scans every CS-RS association for this session. If several match, the last one wins,
			// because ormA is replaced on each match. Start and stop times missing from the
			// session element are taken from the first matching entry that has them.
			SiprecAssociation ormA = null;
			for (CSRSAssociation xmlCsrs : xmlRs.getCsrsAssociations()) {
				String sessionId = SiprecXmlUtility.getString(xmlCsrs.getSessionId());
				if (sessionId.compareTo(ormCs.id) != 0)
					continue;

				ormA = new SiprecAssociation();
				if (xmlCsrs.getAssociateTime() != null) {
					ormA.associateTime = SiprecXmlUtility.getDate(xmlCsrs.getAssociateTime());
					if (ormCs.startTime == null)
						ormCs.startTime = ormA.associateTime;
				}
				if (xmlCsrs.getDisassociateTime() != null) {
					ormA.disassociateTime = SiprecXmlUtility.getDate(xmlCsrs.getDisassociateTime());
					if (ormCs.stopTime == null)
						ormCs.stopTime = ormA.disassociateTime;
				}
			}
			// Without a CS-RS entry, the session's own start time becomes the associate time. For
			// example, a session with start-time T and no association gets associateTime T and no
			// disassociate time. A session with neither is rejected.
			if (ormA == null) {
				if (ormCs.startTime != null) {
					ormA = new SiprecAssociation();
					ormA.associateTime = ormCs.startTime;
				} else {
					throw new SiprecException("Missing associate/start-time in CS with id=" + ormCs.id);
				}
			}
			ormRs.csAssociationMap.put(ormCs.id, ormA);

			// The group-ref must name a group already read above. The group map gets its own
			// SiprecAssociation instance, so later field changes on the group's entry leave the
			// recording-session entry alone.
			if (xmlCs.getGroupRef() != null) {
				String groupId = SiprecXmlUtility.getString(xmlCs.getGroupRef());
				SiprecCommsSessionGroup ormCsg = ormRs.getSiprecCommsSessionGroup(groupId);
				if (ormCsg == null)
					throw new SiprecException("Bad group-ref for session with session_id=" + ormCs.id);
				ormA = new SiprecAssociation(ormA);
				ormCsg.csAssociationMap.put(ormCs.id, ormA);
			}
		}

		for (Participant xmlP : xmlRs.getParticipants()) {
			SiprecParticipant ormP = getParticipant(xmlP);
			ormRs.pList.add(ormP);

			// Every participant-session association naming this participant is applied. Its
			// session must already be in csList, and the association is stored on that session,
			// keyed by participant id, not on the participant.
			for (PCSAssociation xmlPcs : xmlRs.getPcsAssociations()) {
				String participantId = SiprecXmlUtility.getString(xmlPcs.getParticipantId());
				if (participantId.compareTo(ormP.id) != 0)
					continue;

				SiprecAssociation ormA = new SiprecAssociation();
				if (xmlPcs.getAssociateTime() != null) {
					ormA.associateTime = SiprecXmlUtility.getDate(xmlPcs.getAssociateTime());
				}
				if (xmlPcs.getDisassociateTime() != null) {
					ormA.disassociateTime = SiprecXmlUtility.getDate(xmlPcs.getDisassociateTime());
				}

				String sessionId = SiprecXmlUtility.getString(xmlPcs.getSessionId());
				SiprecCommsSession ormCs = ormRs.getSiprecCommsSession(sessionId);
				if (ormCs == null) {
					throw new SiprecException(
						"Bad session_id in participantsessionassoc with participant_id=" + ormP.id);
				}
				ormCs.pAssociationMap.put(ormP.id, ormA);
			}
		}

		for (MediaStream xmlMs : xmlRs.getMediaStreams()) {
			SiprecMediaStream ormMs = getMediaStream(xmlMs);
			ormRs.msList.add(ormMs);

			// A stream that names a session links that session to it, with the session's start
			// time as associate time; that time may be null.
			if (xmlMs.getSessionId() != null) {
				String sessionId = SiprecXmlUtility.getString(xmlMs.getSessionId());
				SiprecCommsSession ormCs = ormRs.getSiprecCommsSession(sessionId);
				if (ormCs == null)
					throw new SiprecException("Bad session_id in stream with stream_id=" + ormMs.id);

				SiprecAssociation ormA = new SiprecAssociation();
				ormA.associateTime = ormCs.startTime;
				ormCs.msAssociationMap.put(ormMs.id, ormA);
			}

			// Every participant-stream entry is revisited for each stream, and its participant is
			// checked each time. An unknown participant id therefore throws while the first stream
			// is processed, and with no streams the entries are not checked at all.
			for (PMSAssociation xmlPms : xmlRs.getPmsAssociations()) {
				String participantId = SiprecXmlUtility.getString(xmlPms.getParticipantId());
				SiprecParticipant ormP = ormRs.getSiprecParticipant(participantId);
				if (ormP == null)
					throw new SiprecException(
						"Bad participant_id in participantstreamassoc with participant_id=" + participantId);

				SiprecAssociation ormA = new SiprecAssociation();
				if (xmlPms.getAssociateTime() != null) {
					ormA.associateTime = SiprecXmlUtility.getDate(xmlPms.getAssociateTime());
				}
				if (xmlPms.getDisassociateTime() != null) {
					ormA.disassociateTime = SiprecXmlUtility.getDate(xmlPms.getDisassociateTime());
				}

				// Only the first matching id in the send list counts, because of the break; each
				// matching participant gets a fresh association for this stream, built from the
				// entry's times.
				for (byte[] sid : xmlPms.getSend()) {
					String streamId = SiprecXmlUtility.getString(sid);
					if (streamId.compareTo(ormMs.id) != 0)
						continue;

					ormP.sendMsAssociationMap.put(ormMs.id, new SiprecAssociation(ormA));
					break;
				}

				for (byte[] sid : xmlPms.getRecv()) {
					String streamId = SiprecXmlUtility.getString(sid);
					if (streamId.compareTo(ormMs.id) != 0)
						continue;

					ormP.recvMsAssociationMap.put(ormMs.id, new SiprecAssociation(ormA));
					break;
				}
			}
		}

		// Derives missing session-stream links. For each participant associated with a session,
		// every stream that participant sends or receives is linked to the session unless it
		// already is. For example, participant P in session S sends stream M, and M has no
		// session-id: S gains M with associateTime = S.startTime. A participant in two sessions
		// links the stream to both.
		for (SiprecCommsSession ormCs : ormRs.csList) {
			Set<String> pSet = ormCs.pAssociationMap.keySet();
			for (String pid : pSet) {
				// The participant exists, because pAssociationMap keys were added above only for
				// participants already in pList.
				SiprecParticipant ormP = ormRs.getSiprecParticipant(pid);
				Set<String> msSet = ormP.sendMsAssociationMap.keySet();
				for (String msid : msSet) {
					SiprecAssociation coa = ormCs.msAssociationMap.get(msid);
					if (coa == null) {
						coa = new SiprecAssociation();
						coa.associateTime = ormCs.startTime;
						ormCs.msAssociationMap.put(msid, coa);
					}
				}
				msSet = ormP.recvMsAssociationMap.keySet();
				for (String msid : msSet) {
					SiprecAssociation coa = ormCs.msAssociationMap.get(msid);
					if (coa == null) {
						coa = new SiprecAssociation();
						coa.associateTime = ormCs.startTime;
						ormCs.msAssociationMap.put(msid, coa);
					}
				}
			}
		}

		// link is called only after every map is filled, and it is called against the returned
		// recording session.
		for (SiprecCommsSession ormCs : ormRs.csList) ormCs.link(ormRs);
		return ormRs;
	}

	/**
	 * A complete snapshot is rebuilt from scratch. A partial one is applied to a new instance
	 * built from ormRs, and version counters are raised on the recording session and on the
	 * objects that change. Matched participant-session entries are removed from xmlRs, so the
	 * caller's XML object is altered.
	 */
	public static SiprecRecordingSession updateRecordingSession(SiprecRecordingSession ormRs, RecordingSession xmlRs)
			throws SiprecException {
		if (xmlRs.getDataMode() == DataMode.COMPLETE) {
			SiprecRecordingSession cOrmRs = createRecordingSession(ormRs.id, ormRs.startTime, xmlRs);
			// A rebuild keeps the id and start time and advances the version by one, for example
			// from 3 to 4.
			cOrmRs.version = ormRs.version + 1;
			return cOrmRs;
		}

		SiprecRecordingSession cOrmRs = new SiprecRecordingSession(ormRs);
		// The version is incremented even when the partial snapshot changes nothing.
		cOrmRs.version++;

		for (CSGroup xmlCsg : xmlRs.getCsGroups()) {
			SiprecCommsSessionGroup ormCsg = getCommunicationSessionGroup(xmlCsg);
			// indexOf compares a freshly built group holding only an id, so the match depends on
			// SiprecCommsSessionGroup.equals. For a known group, only the disassociate time can
			// change, and only once: a time already set is never overwritten, and a new associate
			// time is ignored.
			int idx = cOrmRs.csGroupList.indexOf(ormCsg);
			if (idx >= 0) {
				SiprecCommsSessionGroup cOrmCsg = cOrmRs.csGroupList.get(idx);
				SiprecAssociation rsOrmA = cOrmRs.csgAssociationMap.get(cOrmCsg.id);
				if (rsOrmA.disassociateTime == null) {
					if (xmlCsg.getDisassociateTime() != null) {
						rsOrmA.disassociateTime = SiprecXmlUtility.getDate(xmlCsg.getDisassociateTime());
						cOrmCsg.version++;
					}
				}
				continue;
			}

			cOrmRs.csGroupList.add(ormCsg);
			SiprecAssociation ormA = new SiprecAssociation();
			if (xmlCsg.getAssociateTime() != null)
				ormA.associateTime = SiprecXmlUtility.getDate(xmlCsg.getAssociateTime());
			if (xmlCsg.getDisassociateTime() != null)
				ormA.disassociateTime = SiprecXmlUtility.getDate(xmlCsg.getDisassociateTime());
			if (ormA.associateTime == null)
				throw new SiprecException("Missing associate-time in CS-Group with id=" + ormCsg.id);
			cOrmRs.csgAssociationMap.put(ormCsg.id, ormA);
		}

		for (CommsSession xmlCs : xmlRs.getCommunicationSessions()) {
			SiprecCommsSession ormCs = getCommunicationSession(xmlCs);
			// Known sessions are matched by indexOf in the same way. For them, the stop time, the
			// disassociate time and the closing of dependent links are updated, and the group-ref
			// is ignored.
			int idx = cOrmRs.csList.indexOf(ormCs);
			if (idx >= 0) {
				SiprecCommsSession cOrmCs = cOrmRs.csList.get(idx);
				// A stop time is taken from the XML only if none was recorded before.
				if (cOrmCs.stopTime == null) {
					if (ormCs.stopTime != null) {
						cOrmCs.stopTime = ormCs.stopTime;
						cOrmCs.version++;
					}
				}

				SiprecAssociation rsOrmA = cOrmRs.csAssociationMap.get(cOrmCs.id);
				// Each matching CS-RS disassociate time overwrites the recording-session
				// association's time, even one already set. It also fills an empty stop time and
				// bumps the version each time. Associate times in the update are ignored.
				for (CSRSAssociation xmlCsrs : xmlRs.getCsrsAssociations()) {
					String sessionId = SiprecXmlUtility.getString(xmlCsrs.getSessionId());
					if (sessionId.compareTo(cOrmCs.id) != 0)
						continue;

					if (xmlCsrs.getDisassociateTime() != null) {
						rsOrmA.disassociateTime = SiprecXmlUtility.getDate(xmlCsrs.getDisassociateTime());
						if (cOrmCs.stopTime == null)
							cOrmCs.stopTime = rsOrmA.disassociateTime;
						cOrmCs.version++;
					}
				}
				// Keeps a stopped session disassociated. For example, if stop-time T arrives
				// without any CS-RS entry, the disassociate time becomes T.
				if (cOrmCs.stopTime != null) {
					if (rsOrmA.disassociateTime == null) {
						rsOrmA.disassociateTime = cOrmCs.stopTime;
						cOrmCs.version++;
					}
				}
				// Disassociation spreads to every group that holds this session, overwriting the
				// group entry's own time and bumping that group's version.
				if (rsOrmA.disassociateTime != null) {
					for (SiprecCommsSessionGroup cOrmCsg : cOrmRs.csGroupList) {
						SiprecAssociation csgOrmA = cOrmCsg.csAssociationMap.get(cOrmCs.id);
						if (csgOrmA == null)
							continue;
						csgOrmA.disassociateTime = rsOrmA.disassociateTime;
						cOrmCsg.version++;
					}
				}
				// A stopped session closes every participant and stream association that is still
				// open, using its stop time; entries already closed keep their time.
				if (cOrmCs.stopTime != null) {
					Set<String> cOrmPset = cOrmCs.pAssociationMap.keySet();
					for (String pid : cOrmPset) {
						SiprecAssociation pOrmA = cOrmCs.pAssociationMap.get(pid);
						if (pOrmA.disassociateTime == null) {
							pOrmA.disassociateTime = cOrmCs.stopTime;
							cOrmCs.version++;
						}
					}
					Set<String> cOrmMsSet = cOrmCs.msAssociationMap.keySet();
					for (String mid : cOrmMsSet) {
						SiprecAssociation msOrmA = cOrmCs.msAssociationMap.get(mid);
						if (msOrmA.disassociateTime == null) {
							msOrmA.disassociateTime = cOrmCs.stopTime;
							cOrmCs.version++;
						}
					}
				}
				continue;
			}

			// A session not seen before is handled as in createRecordingSession, except that
			// group-refs are resolved against the copied groups.
			cOrmRs.csList.add(ormCs);
			SiprecAssociation ormA = null;
			for (CSRSAssociation xmlCsrs : xmlRs.getCsrsAssociations()) {
				String sessionId = SiprecXmlUtility.getString(xmlCsrs.getSessionId());
				if (sessionId.compareTo(ormCs.id) != 0)
					continue;

				ormA = new SiprecAssociation();
				if (xmlCsrs.getAssociateTime() != null) {
					ormA.associateTime = SiprecXmlUtility.getDate(xmlCsrs.getAssociateTime());
					if (ormCs.startTime == null)
						ormCs.startTime = ormA.associateTime;
				}
				if (xmlCsrs.getDisassociateTime() != null) {
					ormA.disassociateTime = SiprecXmlUtility.getDate(xmlCsrs.getDisassociateTime());
					if (ormCs.stopTime == null)
						ormCs.stopTime = ormA.disassociateTime;
				}
			}
			if (ormA == null) {
				if (ormCs.startTime != null) {
					ormA = new SiprecAssociation();
					ormA.associateTime = ormCs.startTime;
				} else {
					throw new SiprecException("Missing associate/start-time in CS with id=" + ormCs.id);
				}
			}
			cOrmRs.csAssociationMap.put(ormCs.id, ormA);

			if (xmlCs.getGroupRef() != null) {
				String groupId = SiprecXmlUtility.getString(xmlCs.getGroupRef());
				SiprecCommsSessionGroup cOrmCsg = cOrmRs.getSiprecCommsSessionGroup(groupId);
				if (cOrmCsg == null)
					throw new SiprecException("Bad group-ref for session with session_id=" + ormCs.id);
				ormA = new SiprecAssociation(ormA);
				cOrmCsg.csAssociationMap.put(ormCs.id, ormA);
			}
		}

		// Known participants are skipped entirely, including their name-IDs. For a new
		// participant, its participant-session entries are applied and then removed from the XML
		// list by the iterator. This leaves for the next loop only entries for participants
		// already known or not listed in this update.
		for (Participant xmlP : xmlRs.getParticipants()) {
			SiprecParticipant ormP = getParticipant(xmlP);
			int idx = cOrmRs.pList.indexOf(ormP);
			if (idx >= 0)
				continue;
			cOrmRs.pList.add(ormP);

			Iterator<PCSAssociation> xmlPcsIter = xmlRs.getPcsAssociations().iterator();
			while (xmlPcsIter.hasNext()) {
				PCSAssociation xmlPcs = xmlPcsIter.next();
				String participantId = SiprecXmlUtility.getString(xmlPcs.getParticipantId());
				if (participantId.compareTo(ormP.id) != 0)
					continue;

				SiprecAssociation ormA = new SiprecAssociation();
				if (xmlPcs.getAssociateTime() != null) {
					ormA.associateTime = SiprecXmlUtility.getDate(xmlPcs.getAssociateTime());
				}
				if (xmlPcs.getDisassociateTime() != null) {
					ormA.disassociateTime = SiprecXmlUtility.getDate(xmlPcs.getDisassociateTime());
				}

				String sessionId = SiprecXmlUtility.getString(xmlPcs.getSessionId());
				SiprecCommsSession cOrmCs = cOrmRs.getSiprecCommsSession(sessionId);
				if (cOrmCs == null) {
					throw new SiprecException(
						"Bad session_id in participantsessionassoc with participant_id=" + ormP.id);
				}
				cOrmCs.pAssociationMap.put(ormP.id, ormA);
				xmlPcsIter.remove();
			}
		}

		// For the remaining entries, a new association with the given associate time is created
		// only if the session has none for that participant. A given disassociate time is applied
		// either way, overwriting any earlier one, and the session version rises for every entry
		// even when nothing changes.
		for (PCSAssociation xmlPcs : xmlRs.getPcsAssociations()) {
			String participantId = SiprecXmlUtility.getString(xmlPcs.getParticipantId());
			SiprecParticipant cOrmP = cOrmRs.getSiprecParticipant(participantId);

			String sessionId = SiprecXmlUtility.getString(xmlPcs.getSessionId());
			SiprecCommsSession cOrmCs = cOrmRs.getSiprecCommsSession(sessionId);

			SiprecAssociation pOrmA = cOrmCs.pAssociationMap.get(cOrmP.id);
			if (pOrmA == null) {
				pOrmA = new SiprecAssociation();
				if (xmlPcs.getAssociateTime() != null) {
					pOrmA.associateTime = SiprecXmlUtility.getDate(xmlPcs.getAssociateTime());
				}
				cOrmCs.pAssociationMap.put(cOrmP.id, pOrmA);
			}
			if (xmlPcs.getDisassociateTime() != null) {
				pOrmA.disassociateTime = SiprecXmlUtility.getDate(xmlPcs.getDisassociateTime());
			}
			cOrmCs.version++;
		}

		// Known streams are skipped, so label changes are ignored. A new stream is linked to its
		// session with the session's start time.
		for (MediaStream xmlMs : xmlRs.getMediaStreams()) {
			SiprecMediaStream ormMs = getMediaStream(xmlMs);
			int idx = cOrmRs.msList.indexOf(ormMs);
			if (idx >= 0)
				continue;
			cOrmRs.msList.add(ormMs);

			if (xmlMs.getSessionId() != null) {
				String sessionId = SiprecXmlUtility.getString(xmlMs.getSessionId());
				SiprecCommsSession cOrmCs = cOrmRs.getSiprecCommsSession(sessionId);
				if (cOrmCs == null)
					throw new SiprecException("Bad session_id in stream with stream_id=" + ormMs.id);

				SiprecAssociation ormA = new SiprecAssociation();
				ormA.associateTime = cOrmCs.startTime;
				cOrmCs.msAssociationMap.put(ormMs.id, ormA);
				cOrmCs.version++;
			}
		}

		// Each entry replaces the participant's whole send and receive maps: both are cleared,
		// then rebuilt over all streams in msList. For example, if P sent M1 and M2 and the entry
		// lists only M2, the send map ends with M2 alone. Ids not present in msList are ignored.
		// If two entries name the same participant, the later one wins.
		for (PMSAssociation xmlPms : xmlRs.getPmsAssociations()) {
			String participantId = SiprecXmlUtility.getString(xmlPms.getParticipantId());
			SiprecParticipant cOrmP = cOrmRs.getSiprecParticipant(participantId);
			if (cOrmP == null)
				throw new SiprecException(
					"Bad participant_id in participantstreamassoc with participant_id=" + participantId);

			cOrmP.sendMsAssociationMap.clear();
			cOrmP.recvMsAssociationMap.clear();

			for (SiprecMediaStream cOrmMs : cOrmRs.msList) {
				SiprecAssociation ormA = new SiprecAssociation();
				if (xmlPms.getAssociateTime() != null) {
					ormA.associateTime = SiprecXmlUtility.getDate(xmlPms.getAssociateTime());
				}
				if (xmlPms.getDisassociateTime() != null) {
					ormA.disassociateTime = SiprecXmlUtility.getDate(xmlPms.getDisassociateTime());
				}

				for (byte[] sid : xmlPms.getSend()) {
					String streamId = SiprecXmlUtility.getString(sid);
					if (streamId.compareTo(cOrmMs.id) != 0)
						continue;

					cOrmP.sendMsAssociationMap.put(cOrmMs.id, new SiprecAssociation(ormA));
					cOrmP.version++;
					break;
				}

				for (byte[] sid : xmlPms.getRecv()) {
					String streamId = SiprecXmlUtility.getString(sid);
					if (streamId.compareTo(cOrmMs.id) != 0)
						continue;

					cOrmP.recvMsAssociationMap.put(cOrmMs.id, new SiprecAssociation(ormA));
					cOrmP.version++;
					break;
				}
			}
		}

		// Same derivation of missing session-stream links as in createRecordingSession, but each
		// added link also bumps the session version.
		for (SiprecCommsSession cOrmCs : cOrmRs.csList) {
			Set<String> pSet = cOrmCs.pAssociationMap.keySet();
			for (String pid : pSet) {
				SiprecParticipant cOrmP = cOrmRs.getSiprecParticipant(pid);
				Set<String> msSet = cOrmP.sendMsAssociationMap.keySet();
				for (String msid : msSet) {
					SiprecAssociation coa = cOrmCs.msAssociationMap.get(msid);
					if (coa == null) {
						coa = new SiprecAssociation();
						coa.associateTime = cOrmCs.startTime;
						cOrmCs.msAssociationMap.put(msid, coa);
						cOrmCs.version++;
					}
				}
				msSet = cOrmP.recvMsAssociationMap.keySet();
				for (String msid : msSet) {
					SiprecAssociation coa = cOrmCs.msAssociationMap.get(msid);
					if (coa == null) {
						coa = new SiprecAssociation();
						coa.associateTime = cOrmCs.startTime;
						cOrmCs.msAssociationMap.put(msid, coa);
						cOrmCs.version++;
					}
				}
			}
		}

		for (SiprecCommsSession ormCs : cOrmRs.csList) ormCs.link(cOrmRs);
		return cOrmRs;
	}

	/**
	 * Works on a new instance built from ormRs and removes every link whose association has a
	 * disassociate time. These links are groups and sessions (from both their association map and
	 * their list), group-session entries, and participants' send and receive entries, and each
	 * removal bumps the version of the owning object. Participants, streams, and the sessions'
	 * participant and stream maps are not flushed. Removal goes through the keySet iterator, which
	 * deletes the map entry without breaking the iteration.
	 */
	public static SiprecRecordingSession flushRecordingSession(SiprecRecordingSession ormRs) throws SiprecException {
		SiprecRecordingSession cOrmRs = new SiprecRecordingSession(ormRs);

		Iterator<String> csgItr = cOrmRs.csgAssociationMap.keySet().iterator();
		while (csgItr.hasNext()) {
			String csgid = csgItr.next();
			SiprecAssociation ormA = cOrmRs.csgAssociationMap.get(csgid);
			if (ormA.disassociateTime != null) {
				csgItr.remove();
				SiprecCommsSessionGroup cOrmCsg = cOrmRs.getSiprecCommsSessionGroup(csgid);
				cOrmRs.csGroupList.remove(cOrmCsg);
				cOrmRs.version++;
			}
		}

		// Groups are flushed first, so the group-session pass below walks only the groups that
		// remain.
		Iterator<String> csItr = cOrmRs.csAssociationMap.keySet().iterator();
		while (csItr.hasNext()) {
			String csid = csItr.next();
			SiprecAssociation ormA = cOrmRs.csAssociationMap.get(csid);
			if (ormA.disassociateTime != null) {
				csItr.remove();
				SiprecCommsSession cOrmCs = cOrmRs.getSiprecCommsSession(csid);
				cOrmRs.csList.remove(cOrmCs);
				cOrmRs.version++;
			}
		}

		for (SiprecCommsSessionGroup cOrmCsg : cOrmRs.csGroupList) {
			csItr = cOrmCsg.csAssociationMap.keySet().iterator();
			while (csItr.hasNext()) {
				String csid = csItr.next();
				SiprecAssociation ormA = cOrmCsg.csAssociationMap.get(csid);
				if (ormA.disassociateTime != null) {
					csItr.remove();
					cOrmCsg.version++;
				}
			}
		}

		for (SiprecParticipant cOrmP : cOrmRs.pList) {
			Iterator<String> msItr = cOrmP.sendMsAssociationMap.keySet().iterator();
			while (msItr.hasNext()) {
				String msid = msItr.next();
				SiprecAssociation ormA = cOrmP.sendMsAssociationMap.get(msid);
				if (ormA.disassociateTime != null) {
					msItr.remove();
					cOrmP.version++;
				}
			}
			msItr = cOrmP.recvMsAssociationMap.keySet().iterator();
			while (msItr.hasNext()) {
				String msid = msItr.next();
				SiprecAssociation ormA = cOrmP.recvMsAssociationMap.get(msid);
				if (ormA.disassociateTime != null) {
					msItr.remove();
					cOrmP.version++;
				}
			}
		}

		for (SiprecCommsSession ormCs : cOrmRs.csList) ormCs.link(cOrmRs);
		return cOrmRs;
	}

	/**
	 * Dumps the model as newline-separated text in recording-session, group, session, participant
	 * and stream sections. Association lines print only the two times, not the ids they belong to,
	 * in the maps' key iteration order.
	 */
	public static String traceRecordingSession(SiprecRecordingSession ormRs) {
		StringBuffer sb = new StringBuffer();

		sb.append("RS -------------------------------------------");
		sb.append("\n");
		sb.append("id=" + ormRs.id);
		sb.append("\n");
		sb.append("version=" + ormRs.version);
		sb.append("\n");
		sb.append("startTime=" + ormRs.startTime);
		sb.append("\n");
		sb.append("stopTime=" + ormRs.stopTime);
		sb.append("\n");
		sb.append("msList, cnt=" + ormRs.msList.size());
		sb.append("\n");
		for (SiprecMediaStream om : ormRs.msList) {
			sb.append("  " + om.id);
			sb.append("\n");
		}
		sb.append("pList, cnt=" + ormRs.pList.size());
		sb.append("\n");
		for (SiprecParticipant op : ormRs.pList) {
			sb.append("  " + op.id);
			sb.append("\n");
		}
		sb.append("csGroupList, cnt=" + ormRs.csGroupList.size());
		sb.append("\n");
		for (SiprecCommsSessionGroup og : ormRs.csGroupList) {
			sb.append("  " + og.id);
			sb.append("\n");
		}
		sb.append("csList, cnt=" + ormRs.csList.size());
		sb.append("\n");
		for (SiprecCommsSession oc : ormRs.csList) {
			sb.append("  " + oc.id);
			sb.append("\n");
		}
		sb.append("csgAssociation, cnt=" + ormRs.csgAssociationMap.size());
		sb.append("\n");
		Set<String> csgSet = ormRs.csgAssociationMap.keySet();
		for (String csg : csgSet) {
			SiprecAssociation oa = ormRs.csgAssociationMap.get(csg);
			sb.append("  associateTime=" + oa.associateTime + ", disassociateTime=" + oa.disassociateTime);
			sb.append("\n");
		}
		sb.append("csAssociation, cnt=" + ormRs.csAssociationMap.size());
		sb.append("\n");
		Set<String> csSet = ormRs.csAssociationMap.keySet();
		for (String cs : csSet) {
			SiprecAssociation oa = ormRs.csAssociationMap.get(cs);
			sb.append("  associateTime=" + oa.associateTime + ", disassociateTime=" + oa.disassociateTime);
			sb.append("\n");
		}

		sb.append("CSG ------------------------------------------");
		sb.append("\n");
		for (SiprecCommsSessionGroup og : ormRs.csGroupList) {
			sb.append("--");
			sb.append("\n");
			sb.append(og.id);
			sb.append("\n");
			sb.append("version=" + og.version);
			sb.append("\n");
			sb.append("csAssociation, cnt=" + og.csAssociationMap.size());
			sb.append("\n");
			csSet = og.csAssociationMap.keySet();
			for (String cs : csSet) {
				SiprecAssociation oa = og.csAssociationMap.get(cs);
				sb.append("  associateTime=" + oa.associateTime + ", disassociateTime=" + oa.disassociateTime);
				sb.append("\n");
			}
		}

		sb.append("CS -------------------------------------------");
		sb.append("\n");
		for (SiprecCommsSession oc : ormRs.csList) {
			sb.append("--");
			sb.append("\n");
			sb.append(oc.id);
			sb.append("\n");
			sb.append("version=" + oc.version);
			sb.append("\n");
			sb.append("startTime=" + oc.startTime);
			sb.append("\n");
			sb.append("stopTime=" + oc.stopTime);
			sb.append("\n");
			sb.append("pAssociation, cnt=" + oc.pAssociationMap.size());
			sb.append("\n");
			Set<String> pSet = oc.pAssociationMap.keySet();
			for (String p : pSet) {
				SiprecAssociation oa = oc.pAssociationMap.get(p);
				sb.append("  associateTime=" + oa.associateTime + ", disassociateTime=" + oa.disassociateTime);
				sb.append("\n");
			}
			sb.append("msAssociation, cnt=" + oc.msAssociationMap.size());
			sb.append("\n");
			Set<String> msSet = oc.msAssociationMap.keySet();
			for (String ms : msSet) {
				SiprecAssociation oa = oc.msAssociationMap.get(ms);
				sb.append("  associateTime=" + oa.associateTime + ", disassociateTime=" + oa.disassociateTime);
				sb.append("\n");
			}
		}

		sb.append("PA -------------------------------------------");
		sb.append("\n");
		for (SiprecParticipant op : ormRs.pList) {
			sb.append("--");
			sb.append("\n");
			sb.append(op.id);
			sb.append("\n");
			sb.append("version=" + op.version);
			sb.append("\n");
			sb.append("nameId, cnt=" + op.nameIdList.size());
			sb.append("\n");
			sb.append("sendAssociation, cnt=" + op.sendMsAssociationMap.size());
			sb.append("\n");
			Set<String> msSet = op.sendMsAssociationMap.keySet();
			for (String ms : msSet) {
				SiprecAssociation oa = op.sendMsAssociationMap.get(ms);
				sb.append("  associateTime=" + oa.associateTime + ", disassociateTime=" + oa.disassociateTime);
				sb.append("\n");
			}
			sb.append("recvAssociation, cnt=" + op.recvMsAssociationMap.size());
			sb.append("\n");
			msSet = op.recvMsAssociationMap.keySet();
			for (String ms : msSet) {
				SiprecAssociation oa = op.recvMsAssociationMap.get(ms);
				sb.append("  associateTime=" + oa.associateTime + ", disassociateTime=" + oa.disassociateTime);
				sb.append("\n");
			}
		}

		sb.append("MS -------------------------------------------");
		sb.append("\n");
		for (SiprecMediaStream om : ormRs.msList) {
			sb.append("--");
			sb.append("\n");
			sb.append(om.id);
			sb.append("\n");
			sb.append("label=" + om.label);
			sb.append("\n");
		}

		return sb.toString();
	}
}
