/*
 * Serializable contact record with name, company, address, e-mail, telephone, SIP and
 * store-identity strings, all null until assigned. Most fields are read-only here. Setters exist
 * only for the custom fields, optional parameters, display name, business, home and mobile phones,
 * SIP address, database name and the three entry identifiers. The entry ID, DB and store strings
 * use the same names as the fields of AsnNetDatabaseContactID.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnNetDatabaseContact implements Serializable
{
	/**
	 * Boxed Boolean with no setter, so it may be null; unboxing a null into a boolean throws
	 * NullPointerException, so check it before testing it.
	 */
	private Boolean bValid;
	/**
	 * Key/value pairs beyond the fixed fields; this is null until set, not an empty list, so
	 * null-check it before iterating.
	 */
	private AsnStringPairList customFields;
	/**
	 * Extension list of key and choice-value entries; null until set.
	 */
	private AsnOptionalParameters optionalParams;
	private String u8sAssistantTelephoneNumber;
	private String u8sBusinessAddressCity;
	private String u8sBusinessAddressStreet;
	private String u8sCallbackTelephoneNumber;
	private String u8sCarTelephoneNumber;
	private String u8sCompany;
	private String u8sCompanyMainTelephoneNumber;
	private String u8sDisplayName;
	private String u8sEMail;
	private String u8sEMail2;
	private String u8sEMail3;
	/**
	 * One of three identity strings, with u8sEntryID and u8sEntryIDStore; each has its own setter,
	 * so the three are assigned independently.
	 */
	private String u8sEntryIDDB;
	private String u8sFirstName;
	private String u8sLastName;
	private String u8sOtherTelephoneNumber;
	private String u8sPagerTelephoneNumber;
	private String u8sPhoneBusiness;
	private String u8sPhoneBusiness2;
	private String u8sPhoneHome;
	private String u8sPhoneHome2;
	private String u8sPhoneMobile;
	private String u8sPrimaryTelephoneNumber;
	private String u8sRadioTelephoneNumber;
	private String u8sSIPAddress;
	/**
	 * Database name, kept apart from u8sEntryIDDB; both have setters and neither is derived from
	 * the other.
	 */
	private String u8sDatabaseName;
	/**
	 * Together with u8sEntryIDDB and u8sEntryIDStore, this forms the same triple that
	 * AsnNetDatabaseContactID carries.
	 */
	private String u8sEntryID;
	private String u8sEntryIDStore;

	/**
	 * Returns the boxed value as stored, so it returns null when the flag was never assigned.
	 */
	public Boolean getBValid() { return bValid; }
	public AsnStringPairList getCustomFields() { return customFields; }
	/**
	 * Stores the given reference as is without copying, so later changes to that list show through
	 * this contact.
	 */
	public void setCustomFields(AsnStringPairList customFields) { this.customFields = customFields; }
	public AsnOptionalParameters getOptionalParams() { return optionalParams; }
	public void setOptionalParams(AsnOptionalParameters optionalParams) { this.optionalParams = optionalParams; }
	public String getU8sAssistantTelephoneNumber() { return u8sAssistantTelephoneNumber; }
	public String getU8sBusinessAddressCity() { return u8sBusinessAddressCity; }
	public String getU8sBusinessAddressStreet() { return u8sBusinessAddressStreet; }
	public String getU8sCallbackTelephoneNumber() { return u8sCallbackTelephoneNumber; }
	public String getU8sCarTelephoneNumber() { return u8sCarTelephoneNumber; }
	public String getU8sCompany() { return u8sCompany; }
	public String getU8sCompanyMainTelephoneNumber() { return u8sCompanyMainTelephoneNumber; }
	public String getU8sDisplayName() { return u8sDisplayName; }
	public void setU8sDisplayName(String u8sDisplayName) { this.u8sDisplayName = u8sDisplayName; }
	public String getU8sEMail() { return u8sEMail; }
	public String getU8sEMail2() { return u8sEMail2; }
	public String getU8sEMail3() { return u8sEMail3; }
	public String getU8sEntryIDDB() { return u8sEntryIDDB; }
	public void setU8sEntryIDDB(String u8sEntryIDDB) { this.u8sEntryIDDB = u8sEntryIDDB; }
	public String getU8sFirstName() { return u8sFirstName; }
	public String getU8sLastName() { return u8sLastName; }
	public String getU8sOtherTelephoneNumber() { return u8sOtherTelephoneNumber; }
	public String getU8sPagerTelephoneNumber() { return u8sPagerTelephoneNumber; }
	public String getU8sPhoneBusiness() { return u8sPhoneBusiness; }
	public void setU8sPhoneBusiness(String u8sPhoneBusiness) { this.u8sPhoneBusiness = u8sPhoneBusiness; }
	public String getU8sPhoneBusiness2() { return u8sPhoneBusiness2; }
	public String getU8sPhoneHome() { return u8sPhoneHome; }
	public void setU8sPhoneHome(String u8sPhoneHome) { this.u8sPhoneHome = u8sPhoneHome; }
	public String getU8sPhoneHome2() { return u8sPhoneHome2; }
	public String getU8sPhoneMobile() { return u8sPhoneMobile; }
	public void setU8sPhoneMobile(String u8sPhoneMobile) { this.u8sPhoneMobile = u8sPhoneMobile; }
	public String getU8sPrimaryTelephoneNumber() { return u8sPrimaryTelephoneNumber; }
	public String getU8sRadioTelephoneNumber() { return u8sRadioTelephoneNumber; }
	public String getU8sSIPAddress() { return u8sSIPAddress; }
	public void setU8sSIPAddress(String u8sSIPAddress) { this.u8sSIPAddress = u8sSIPAddress; }
	public String getU8sDatabaseName() { return u8sDatabaseName; }
	public void setU8sDatabaseName(String u8sDatabaseName) { this.u8sDatabaseName = u8sDatabaseName; }
	public String getU8sEntryID() { return u8sEntryID; }
	public void setU8sEntryID(String u8sEntryID) { this.u8sEntryID = u8sEntryID; }
	public String getU8sEntryIDStore() { return u8sEntryIDStore; }
	public void setU8sEntryIDStore(String u8sEntryIDStore) { this.u8sEntryIDStore = u8sEntryIDStore; }
}
