/*
 * Holds what is needed to reach one cloud or mobile print service and where its jobs go, as plain
 * fields that the accessors store and return with no check or change. The service type,
 * credentials and addresses are read back exactly as they were set. The queue numbers come in two
 * pairs, each a queue number read together with a server number. Wrapper types mark the values
 * that may be unset: lastJobKey and prod start as null, while the int queue fields start at 0.
 */
package com.valvizo.value;

import com.valvizo.types.MobileServiceType;

import java.sql.Timestamp;

/**
 * An account of a cloud/mobile print service: the credentials and addresses used to reach the
 * service, the last job fetched from it, and the queues its jobs go to.
 */
public class MobileServiceAccount extends Account {
	private static final long serialVersionUID = 1L;

	private MobileServiceType mobileServiceType;
	private String serviceUsername;
	/**
	 * servicePassword and authBasic are returned by their getters just as they were set; nothing
	 * here encodes or decodes them.
	 */
	private String servicePassword;
	private String clientID;
	private String authBasic;
	private String orgSubdomain;
	private Timestamp createdDate;
	private String deviceID;
	private String siteID;
	private String baseURL;
	/**
	 * An Integer, so null can stand for no recorded last job; unboxing the result of getLastJobKey
	 * into an int throws NullPointerException while it is null.
	 */
	private Integer lastJobKey;
	/**
	 * Read as pairs: mobileServiceQueueNo with mobileQueueServerNo, and secondServiceQueueNo with
	 * secondQueueServerNo; each reads 0 when unset.
	 */
	private int mobileServiceQueueNo;
	private int mobileQueueServerNo;
	private int secondServiceQueueNo;
	private int secondQueueServerNo;
	/**
	 * Unboxing isProd() while prod is null throws NullPointerException, so a caller must check for
	 * null first.
	 */
	private Boolean prod;

	public MobileServiceType getMobileServiceType() {
		return mobileServiceType;
	}

	public void setMobileServiceType(MobileServiceType mobileServiceType) {
		this.mobileServiceType = mobileServiceType;
	}

	public String getServiceUsername() {
		return serviceUsername;
	}

	public void setServiceUsername(String serviceUsername) {
		this.serviceUsername = serviceUsername;
	}

	public String getServicePassword() {
		return servicePassword;
	}

	public void setServicePassword(String servicePassword) {
		this.servicePassword = servicePassword;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getAuthBasic() {
		return authBasic;
	}

	public void setAuthBasic(String authBasic) {
		this.authBasic = authBasic;
	}

	public String getOrgSubdomain() {
		return orgSubdomain;
	}

	public void setOrgSubdomain(String orgSubdomain) {
		this.orgSubdomain = orgSubdomain;
	}

	public Timestamp getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Timestamp createdDate) {
		this.createdDate = createdDate;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getSiteID() {
		return siteID;
	}

	public void setSiteID(String siteID) {
		this.siteID = siteID;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	public Integer getLastJobKey() {
		return lastJobKey;
	}

	public void setLastJobKey(Integer lastJobKey) {
		this.lastJobKey = lastJobKey;
	}

	public int getMobileServiceQueueNo() {
		return mobileServiceQueueNo;
	}

	public void setMobileServiceQueueNo(int mobileServiceQueueNo) {
		this.mobileServiceQueueNo = mobileServiceQueueNo;
	}

	public int getMobileQueueServerNo() {
		return mobileQueueServerNo;
	}

	public void setMobileQueueServerNo(int mobileQueueServerNo) {
		this.mobileQueueServerNo = mobileQueueServerNo;
	}

	public int getSecondServiceQueueNo() {
		return secondServiceQueueNo;
	}

	public void setSecondServiceQueueNo(int secondServiceQueueNo) {
		this.secondServiceQueueNo = secondServiceQueueNo;
	}

	public int getSecondQueueServerNo() {
		return secondQueueServerNo;
	}

	public void setSecondQueueServerNo(int secondQueueServerNo) {
		this.secondQueueServerNo = secondQueueServerNo;
	}

	/** Whether the account is in production; null when not set, which leaves the stored value as it is. */
	public Boolean isProd() {
		return prod;
	}

	public void setProd(Boolean prod) {
		this.prod = prod;
	}
}
