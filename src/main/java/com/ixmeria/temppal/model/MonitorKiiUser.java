/*
 * Serializable record of one monitored user's latest temperature, high and low thresholds with
 * alert switches, voltage, session, scenario and location. mappingProperty swaps freshly loaded
 * entries for existing instances that have the same login name.
 */
package com.ixmeria.temppal.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class MonitorKiiUser implements Serializable{

	private String loginName, displayName, groupId, gender, birthday;
	private double temperature, highTemp, lowTemp, voltage, locationLatitude, locationLongitude;
	private Date latestTempDataRecordTime, sessionStartTime;
	/**
	 * Interval, date and time are kept as plain text, and no parsing happens here.
	 */
	private String interval, date, time, scenario, location, address;
	private boolean isHighAlertEnable, isLowAlertEnable, isConnect;

	private String emailAddress;
	private String lastUpdated;
	private boolean emailAddressVerified;
	private String readerUserId;



	public String getLoginName() {
		return loginName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getGroupId(){
		return groupId;
	}

	public double getTemperature(){
		return temperature;
	}

	public double getHighTemp(){
		return highTemp;
	}

	public boolean isHighAlertEnable(){
		return isHighAlertEnable;
	}

	public boolean isLowAlertEnable(){
		return isLowAlertEnable;
	}

	public double getLowTemp(){
		return lowTemp;
	}

	public double getVoltage(){
		return voltage;
	}

	public String getInterval() {
		return interval;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public Date getSessionStartTime() {
		return sessionStartTime;
	}

	public boolean isConnect() {
		return isConnect;
	}

	public String getScenario(){
		return scenario;
	}

	public String getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}

	public Date getLatestTempDataRecordTime() {
		return latestTempDataRecordTime;
	}

	public double getLocationLatitude() {
		return locationLatitude;
	}

	public double getLocationLongitude() {
		return locationLongitude;
	}

	/**
	 * Gender and birthday return an empty string instead of null, so callers can show them or
	 * compare them directly.
	 */
	public String getGender() {
		return gender == null? "":gender;
	}

	public String getBirthday() {
		return birthday == null? "":birthday;
	}

	public void setGroupId(String groupId){
		this.groupId = groupId;
	}

	public void setTemperature(double temperature){
		this.temperature = temperature;
	}

	public void setHighAlertEnable(boolean isHighAlertEnable){
		this.isHighAlertEnable = isHighAlertEnable;
	}

	public void setLowAlertEnable(boolean isLowAlertEnable){
		this.isLowAlertEnable = isLowAlertEnable;
	}

	public void setHighTemp(double highTemp){
		this.highTemp = highTemp;
	}

	public void setLowTemp(double lowTemp){
		this.lowTemp = lowTemp;
	}

	public void setVoltage(double voltage){
		this.voltage = voltage;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setSessionStartTime(Date sessionStartTime) {
		this.sessionStartTime = sessionStartTime;
	}

	public void setConnect(boolean isConnect) {
		this.isConnect = isConnect;
	}

	public void setScenario(String scenario){
		this.scenario = scenario;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setLatestTempDataRecordTime(Date latestTempDataRecordTime) {
		this.latestTempDataRecordTime = latestTempDataRecordTime;
	}

	public void setLocationLatitude(double locationLatitude) {
		this.locationLatitude = locationLatitude;
	}

	public void setLocationLongitude(double locationLongitude) {
		this.locationLongitude = locationLongitude;
	}

	/**
	 * Replaces, in place, each entry of newList with the origin entry that has an equal login
	 * name. Entries with no match stay, origin is unchanged, and the matched objects end up shared
	 * by both lists. For example, origin [a:37.0] and newList [a:0, b:0] become [a:37.0, b:0].
	 * Every entry in newList needs a non-null login name.
	 */
	public static void mappingProperty(List<MonitorKiiUser> origin, List<MonitorKiiUser> newList){
		String ll;
		for(int i = 0; i < newList.size(); i ++){
			MonitorKiiUser user = newList.get(i);
			ll = user.getLoginName();
			// The inner loop does not stop at a match, so if origin holds the same login name
			// twice, the last one wins.
			for(MonitorKiiUser oo : origin){
				if(ll.equals(oo.getLoginName())){
					newList.set(i, oo);
				}
			}

		}
	}
}
