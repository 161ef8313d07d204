/*
 * Holds the login state of one session: account credentials, the processing host with its trust
 * flag, an optional instance name split off the e-mail, and the latest authentication result.
 * assignFrom copies all of it field by field, sharing the same APIAuthResult object, and clear
 * returns everything to empty.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.APIAuthResult;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

final class SessionData implements Serializable {
	
	private static final long serialVersionUID = 8273506042331361426L;

	private String email;
	private String password;
	private String processing;
	private String instance;
	private boolean isHostTrusted;
	private APIAuthResult authResult;
	
	void clear() {
		email = password = processing = null;
		authResult = null;
		instance = null;
		isHostTrusted = false;
	}
	
	void assignFrom(SessionData source) {
		this.email = source.email;
		this.password = source.password;
		this.processing = source.processing;
		this.authResult = source.authResult;
		this.instance = source.instance;
		this.isHostTrusted = source.isHostTrusted;
	}
	
	void setEmail(String email) {
		this.email = email;
		// An e-mail like "user:inst" becomes email "user" and instance "inst"; with more colons,
		// as in "a:b:c", only "a" and "b" are kept. Without a colon the instance is cleared.
		if(email != null && email.contains(":")) {
			String[] eparts = email.split(":", -1);
			this.email = eparts[0];
			instance = eparts[1];
		} else {
			instance = null;
		}
	}
	String getEmail() {
		return email;
	}
	void setPassword(String password) {
		this.password = password;
	}
	String getPassword() {
		return password;
	}
	void setProcessing(String processing, boolean isHostTrusted) {
		this.processing = processing;
		this.isHostTrusted = isHostTrusted;
	}
	String getProcessing() {
		return processing;
	}
	boolean hasAccountData() {
		return email != null && email.length() > 0 && password != null && password.length() > 0;
	}
	APIAuthResult getAuthResult() {
		return authResult;
	}
	void setAuthResult(APIAuthResult authResult) {
		this.authResult = authResult;
	}
	/**
	 * Trust counts only while a non-empty processing host is set.
	 */
	boolean isHostTrusted() {
		return StringUtils.isNotEmpty(processing) && isHostTrusted;
	}
	String getInstance() {
		return instance;
	}
}
