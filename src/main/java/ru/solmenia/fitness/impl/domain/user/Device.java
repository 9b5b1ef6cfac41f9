/*
 * Value holder describing a client device: the app and OS versions as ints, plus name, hash,
 * manufacturer, model and OS strings. Every field is set once in the constructor and read only
 * through getters, since the class has no setters.
 */
package ru.solmenia.fitness.impl.domain.user;

public class Device {
    private String name;
    private int appVersion;
    private String hash;
    private String manufacture;
    private String model;
    private String os;
    private int osVersion;

    /**
     * Arguments are stored exactly as given, with no null or range checks.
     */
    public Device(String name, int appVersion, String hash,
            String manufacture, String model, String os, int osVersion) {
        super();
        this.name = name;
        this.appVersion = appVersion;
        this.hash = hash;
        this.manufacture = manufacture;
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

    public String getManufacture() {
        return manufacture;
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

}
