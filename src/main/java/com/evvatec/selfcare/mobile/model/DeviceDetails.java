/*
 * Holds one device's id, name, description, image id and price, filled through setters. The
 * strings start as null and the price as 0.0 until they are set.
 */
package com.evvatec.selfcare.mobile.model;

/**
 * One device of a category, as getDeviceByCategory sends it.
 */
public class DeviceDetails {

	private String deviceId;
	private String description;
	private String deviceName;
	private String imageId;
	private double price;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public double getPrice() {
		return price;
	}

	/**
	 * The value is stored as given, with no range check.
	 */
	public void setPrice(double price) {
		this.price = price;
	}
}
