/*
 * Holds one directory or phone contact's names, phone numbers, email, postal fields and service
 * ids, and derives from them the number to call or show, a lookup key, a display name and a name
 * ordering. Local-phone contacts, flagged through sourceType, use localNumber; all others fall
 * back through number, extension and mobile in that order. Equality and hashing use the same six
 * identity fields and treat null and empty strings as equal, so instances behave consistently in
 * hash-based collections.
 */
package com.belrito.android.xsilibrary.model;

import android.text.TextUtils;

import com.belrito.android.util.NumberUtil;
import com.belrito.android.xsilibrary.core.EmailAddress;

import java.io.Serializable;
import java.util.ArrayList;

public final class Contact implements Serializable, Cloneable, Comparable {
	private String name, firstName, lastName, number, extension, mobile, yahooId, emailAddress, id, impId, pager, 
			title, department, location, addressLine1, addressLine2, city, country, state, zip;
	/**
	 * Starts as an empty UcPhoneNumber rather than null, so a local contact returns a non-null
	 * number unless setLocalNumber(null) is called.
	 */
	private UcPhoneNumber localNumber = new UcPhoneNumber();
	private ArrayList<EmailAddress> emailAddressList;
	// 2 marks a contact taken from the local phone
	private int sourceType;
	private String roomId;
	private String groupId;
	private String bridgeId;
	private String hgFirstName;
	private String hgLastName;
	// State of this participant in a conference call (0 = in the call).
	private int participantState;
	
	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}
	
	public String getBridgeId() {
		return bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	public UcPhoneNumber getLocalNumber() {
		return localNumber;
	}

	public String getNumber() {
		return number;
	}

	public String getExtension() {
		return extension;
	}

	public String getMobile() {
		return mobile;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Same precedence as getDisplayNumber, but wrapped in a UcPhoneNumber. Number and extension
	 * are built with type argument 3 and mobile with 2. For example, with number empty and
	 * extension "1234", the result is new UcPhoneNumber(normalize("1234"), 3, null). If all three
	 * are empty, the result is an empty UcPhoneNumber.
	 */
	public UcPhoneNumber getCallableNumber() {
		return isFromLocal() ? localNumber : (!TextUtils.isEmpty(number) ? new UcPhoneNumber(NumberUtil.normalize(number), 3, null) : (!TextUtils
				.isEmpty(extension) ? new UcPhoneNumber(NumberUtil.normalize(extension),
				3, null) : (!TextUtils.isEmpty(mobile) ? new UcPhoneNumber(NumberUtil.normalize(mobile),
				2, null) : new UcPhoneNumber())));
	}

	// local contacts use their local number, others the first of number, extension and mobile that is set
	public String getDisplayNumber() {
		// Never returns null for a non-local contact; when number, extension and mobile are all
		// empty it returns "".
		return isFromLocal() ? localNumber.getNumber() : (!TextUtils.isEmpty(number) ? NumberUtil.normalize(number) : (!TextUtils
				.isEmpty(extension) ? NumberUtil.normalize(extension) : (!TextUtils.isEmpty(mobile) ? NumberUtil
				.normalize(mobile) : "")));
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setFirstName(String value) {
		firstName = value;
	}

	public void setLastName(String value) {
		lastName = value;
	}

	public void setName(String aName) {
		name = aName;
	}

	public void setLocalNumber(UcPhoneNumber localNumber) {
		this.localNumber = localNumber;
	}

	public void setNumber(String aNumber) {
		number = aNumber;
	}

	public void setExtension(String aExtension) {
		extension = aExtension;
	}

	public void setMobile(String aMobile) {
		mobile = aMobile;
	}

	public String getImpId() {
		return impId;
	}

	public void setImpId(String impId) {
		this.impId = impId;
	}
	
	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	
	public ArrayList<EmailAddress> getEmailAddressList(){
		return emailAddressList;
	}
	
	public void setEmailAddressList(ArrayList<EmailAddress> emailAddressList){
		this.emailAddressList = emailAddressList;
	}

	/**
	 * sourceType defaults to 0 and is only changed by markFromLocal, so a contact cannot be
	 * unmarked once flagged.
	 */
	public boolean isFromLocal() {
		return sourceType == 2;
	}

	public void markFromLocal() {
		sourceType = 2;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public void setAddressLine1(String addressLine1) {
		this.addressLine1 = addressLine1;
	}

	public String getAddressLine2() {
		return addressLine2;
	}

	public void setAddressLine2(String addressLine2) {
		this.addressLine2 = addressLine2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getHgFirstName() {
		return hgFirstName;
	}

	public void setHgFirstName(String hgFirstName) {
		this.hgFirstName = hgFirstName;
	}
	
	public String getHgLastName() {
		return hgLastName;
	}

	public void setHgLastName(String hgLastName) {
		this.hgLastName = hgLastName;
	}
	
	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getYahooId() {
		return yahooId;
	}

	public void setYahooId(String yahooId) {
		this.yahooId = yahooId;
	}


	public String getPager() {
		return pager;
	}

	public void setPager(String pager) {
		this.pager = pager;
	}

	@Override
	public boolean equals(Object o) {
		// Only name, extension, id, impId, number and mobile take part in the comparison;
		// addresses, emails and the other ids are ignored. A non-Contact or null argument gives
		// false.
		boolean ret = true;
		if (this == o)
			ret = true;
		else if (!(o instanceof Contact))
			ret = false;
		else {
			Contact rhs = (Contact) o;
			ret = fieldsMatch(name, rhs.name); 
			ret = ret && fieldsMatch(extension, rhs.extension);
			ret = ret && fieldsMatch(id, rhs.id);
			ret = ret && fieldsMatch(impId, rhs.impId); 
			ret = ret && fieldsMatch(number, rhs.number);
			ret = ret && fieldsMatch(mobile, rhs.mobile);
		}
		return ret;
	}

	/**
	 * Null and "" count as equal. A non-empty value must match exactly, so "a" against null gives
	 * false.
	 */
	private static boolean fieldsMatch(String lhs, String rhs) {
		return (TextUtils.isEmpty(lhs) && TextUtils.isEmpty(rhs)) || (!TextUtils.isEmpty(lhs) && lhs.equals(rhs));
	}
	
	@Override
	public int hashCode() {
		// Skips the same empty or null fields that fieldsMatch treats as equal, so contacts equal
		// by equals get the same hash. Unlike equals, the order of the combineHash calls changes
		// the result.
		int result = 71;
		// hash name
		result = combineHash(result, name);
		// hash extension
		result = combineHash(result, extension);
		// hash mobile
		result = combineHash(result, mobile);
		// hash id		
		result = combineHash(result, id);
		// hash impid
		result = combineHash(result, impId);
		// hash number
		result = combineHash(result, number);
		return result;
	}

	/**
	 * With result 71 and name "A" (hash 65), this yields 71 * 31 + 65 = 2266. An empty field
	 * leaves result unchanged.
	 */
	private static int combineHash(int result, String field) {
		if (!TextUtils.isEmpty(field)) {
			result = result * 31 + field.hashCode();
		}
		return result;
	}

	/**
	 * Returns hgLastName followed directly by hgFirstName, with no separator, and only when the
	 * first and last names differ from them. Null first and last names are compared as "". For
	 * example, firstName "Ann" and lastName "Lee" with hgFirstName "Ann" and hgLastName "Li" give
	 * "LiAnn". Identical names, or both hg names null, give "".
	 */
	public String getDisplayName(){
		String displayName = "";
		String firstName = this.firstName != null ? this.firstName : "";
		String lastName = this.lastName != null ? this.lastName : "";
		if (!(firstName.equals(hgFirstName) && lastName.equals(hgLastName))) {
			if(hgLastName != null){
				displayName += hgLastName;
			}
			if(hgFirstName != null){
				displayName += hgFirstName;
			}
		}
		return displayName;
	}
	
	/**
	 * Prefers impId, then the display number, then the decimal string of hashCode(). Two empty
	 * contacts therefore share a key.
	 */
	public String getKey() {
		String key;
		if (!TextUtils.isEmpty(impId)) {
			key = impId;
		} else {
			key = getDisplayNumber();
			if (TextUtils.isEmpty(key)) {
				// if no number, fall back to the hash code
				key = hashCode() + "";
			}
		}
		return key;
	}

	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException for a non-Contact argument. Null names sort as "", ahead of
		// any non-empty name, and the comparison is case-sensitive.
		Contact that = (Contact) another;
		String name1 = this.name == null ? "" : this.name;
		String name2 = that.name == null ? "" : that.name;
		return name1.compareTo(name2);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone shares localNumber and
		// emailAddressList with the original.
		return super.clone();
	}

	public int getParticipantState() {
		return participantState;
	}
}
