/*
 * Value holder for a device's name, hash, app and OS versions, manufacturer, model and OS name.
 * Every field is set once in the constructor, and only the hash can change later, through setHash.
 */
package ru.solmenia.passport.domain;

public class Device
{
	private String	name;
	private String	hash;
	private int		appVersion;
	private int		osVersion;
	private String	manufacturer;
	private String	model;
	private String	os;

	/**
	 * The argument order differs from the field order: appVersion comes before hash and osVersion
	 * comes last, so callers must follow this signature.
	 */
	public Device(String name, int appVersion, String hash, String manufacture, String model, String os, int osVersion) {
		this.name = name;
		this.appVersion = appVersion;
		this.hash = hash;
		this.manufacturer = manufacture;
		this.model = model;
		this.os = os;
		this.osVersion = osVersion;
	}

	public int getAppVersion() {
		return appVersion;
	}

	public String getHash() {
		return hash;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	public String getOs() {
		return os;
	}

	public int getOsVersion() {
		return osVersion;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

}
