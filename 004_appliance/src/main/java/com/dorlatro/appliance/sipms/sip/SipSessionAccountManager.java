package com.dorlatro.appliance.sipms.sip;

import com.dorlatro.api.rmm.jmx.SipAoRBinding;

import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.ClientTransaction;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.FromHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Credentials of the SIP AoR bindings, answered to digest challenges of the requests sent
 * on their behalf (the challenged request's From: AoR picks the binding).
 */
public class SipSessionAccountManager implements AccountManager {
	private static Logger logger = LoggerFactory.getLogger(SipSessionAccountManager.class);

	private Map<String, SipAoRBinding> aorBindingMap = new ConcurrentHashMap<String, SipAoRBinding>();

	public void add(SipAoRBinding aorBinding) {
		aorBindingMap.put(aorBinding.getAorAddress(), aorBinding);
	}

	@Override
	public UserCredentials getCredentials(ClientTransaction challengedTransaction, String realm) {
		FromHeader fromHeader = (FromHeader) challengedTransaction.getRequest().getHeader(FromHeader.NAME);
		URI uri = (fromHeader == null) ? null : fromHeader.getAddress().getURI();
		if (uri == null || !uri.isSipURI())
			return null;

		SipURI sipUri = (SipURI) uri;
		String aor = (sipUri.getUser() != null) ? sipUri.getUser() + "@" + sipUri.getHost() : sipUri.getHost();
		SipAoRBinding b = aorBindingMap.get(aor);
		if (b == null && sipUri.getPort() > 0)
			b = aorBindingMap.get(aor + ":" + sipUri.getPort());
		final SipAoRBinding aorBinding = b;
		if (aorBinding == null || aorBinding.getUser() == null) {
			logger.warn("No credentials for " + aor + " in realm " + realm);
			return null;
		}

		final String sipDomain = realm;
		return new UserCredentials() {
			@Override
			public String getUserName() {
				return aorBinding.getUser();
			}

			@Override
			public String getPassword() {
				return aorBinding.getPassword();
			}

			@Override
			public String getSipDomain() {
				return sipDomain;
			}
		};
	}
}
