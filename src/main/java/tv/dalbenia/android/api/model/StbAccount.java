/*
 * A Jackson-bound account record holding a code, a device name, an assignment flag and a messaging
 * id.
 */
package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StbAccount {
    public String code;
    public String deviceName;
    public boolean stbAssigned;
    public String messagingId;
}
