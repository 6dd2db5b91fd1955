/*
 * A Jackson-bound device record; unknown JSON fields are ignored. Besides real devices, it also
 * serves as a list separator row: deviceId is set to SEPARATOR and the title is stored in
 * deviceName. Equality and hashCode use deviceId alone, so any two separators are equal.
 */
package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {
    public static final String SEPARATOR = ":listSeparator";

    public String deviceId;
    public String deviceName;
    public boolean isCurrentDevice;
    public boolean iSTBDevice;

    /**
     * last login timestamp
     */
    public long lastLoginTimestamp;

    /**
     * last IP from device
     */
    public String lastLoginIpAddress;

    /**
     * Creates a list separator with the given title
     */
    public static Device newSeparator(String title) {
        Device device = new Device();
        device.deviceId = SEPARATOR;
        device.deviceName = title;
        return device;
    }

    public static Device newInstance(String id, String name) {
        Device device = new Device();
        device.deviceId = id;
        device.deviceName = name;
        return device;
    }

    public static Device newStbDeviceInstance(String id, String name) {
        Device device = newInstance(id, name);
        device.iSTBDevice = true;
        return device;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Device device = (Device) o;

        // deviceId must be non-null here and in hashCode; otherwise NullPointerException is
        // thrown.
        if (!deviceId.equals(device.deviceId)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return deviceId.hashCode();
    }
}
