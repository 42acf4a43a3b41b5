/*
 * Holds a user's profile and credentials as public fields with getter and setter pairs. A
 * two-argument constructor merges another UserData's profile with web login values read from a
 * JSON object, and print logs every field with ePassword masked.
 */
package com.talrinia.sdk.models;

import com.talrinia.sdk.utils.ELog;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {

	public String email;
	public String password;
	public String first_name;
	public String last_name;
	public String social_network_id;
	public String gender;
	/**
	 * Not copied by the merging constructor, so a merged object starts with userid 0.
	 */
	public int userid;
	public String birthday = "";
	public String platform = "";
	/**
	 * Has only a getter, but the field is public, so it can still be assigned directly.
	 */
	public String app = "wshopping";
	/**
	 * Stored as a primitive while the accessors use Boolean; passing null to setVerified throws
	 * NullPointerException on unboxing.
	 */
	public boolean verified;
	public String eUsername, ePassword;

	public UserData() { }

	/**
	 * Copies the profile fields from anonymous but not password, userid, verified or app.
	 * getString throws JSONException for a missing key, and the catch leaves the fields copied so
	 * far in place. If web_user is missing, both e-fields stay null; if only web_password is
	 * missing, eUsername is set. A null argument throws and is not caught.
	 */
	public UserData(UserData anonymous, JSONObject network) {
		try {
			email = anonymous.getEmail();
			first_name = anonymous.getFirst_name();
			last_name = anonymous.getLast_name();
			gender = anonymous.getGender();
			birthday = anonymous.getBirthday();
			platform = anonymous.getPlatform();
			social_network_id = anonymous.getSocial_network_id();
			eUsername = network.getString("web_user");
			ePassword = network.getString("web_password");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getEmail() {
		return email;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirst_name() {
		return first_name;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}

	public String getSocial_network_id() {
		return social_network_id;
	}

	public void setSocial_network_id(String social_network_id) {
		this.social_network_id = social_network_id;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public Boolean getVerified() {
		return verified;
	}

	public void setVerified(Boolean verified) {
		this.verified = verified;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEPassword() {
		return ePassword;
	}

	public void setEPassword(String ePassword) {
		this.ePassword = ePassword;
	}

	public String getEUsername() {
		return eUsername;
	}

	public void setEUsername(String eUsername) {
		this.eUsername = eUsername;
	}

	public String getApp() {
		return app;
	}

	/**
	 * Logs each field under one tag. ePassword shows as "****" when set and as null otherwise, and
	 * the password field is never logged.
	 */
	public void print(){
		ELog.d("UserData Printing", "******************");
		ELog.d("UserData Printing", "- Userid: " + userid);
		ELog.d("UserData Printing", "- Email: " + email);
		ELog.d("UserData Printing", "- first_name: " + first_name);
		ELog.d("UserData Printing", "- last_name: " + last_name);
		ELog.d("UserData Printing", "- gender: " + gender);
		ELog.d("UserData Printing", "- birthday: " + birthday);
		ELog.d("UserData Printing", "- platform: " + platform);
		ELog.d("UserData Printing", "- verified: " + verified);
		ELog.d("UserData Printing", "- social_network_id: " + social_network_id);
		ELog.d("UserData Printing", "- eUsername: " + eUsername);
		ELog.d("UserData Printing", "- ePassword: " + (ePassword != null ? "****" : null));
		ELog.d("UserData Printing", "******************");
	}
}
