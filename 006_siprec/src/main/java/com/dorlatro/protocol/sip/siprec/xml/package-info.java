/**
 * SIPREC recording metadata (RFC 7865) XML binding.
 */
@XmlSchema(namespace = "urn:ietf:params:xml:ns:recording:1", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dorlatro.protocol.sip.siprec.xml;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
