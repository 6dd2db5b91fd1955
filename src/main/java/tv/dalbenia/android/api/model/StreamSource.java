/*
 * Describes one playable stream as bound by Jackson: its URI, a priority, per-system encryption
 * flags, PlayReady custom data and a protocol string. getEncryption folds the flags into one
 * Encryption value, and isEncrypted builds on that. The setters replace a null priority or flag
 * with its default, so the boxed fields hold no null when set through them. The timeshift trim
 * flag and the watch position are plain mutable fields with their own accessors.
 */
package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamSource {
    @JsonProperty("uri")
    private String uri;
    @JsonProperty("priority")
    private Integer priority = Integer.MAX_VALUE;
    @JsonProperty("irdetoEncrypted")
    private Boolean irdetoEncrypted = false;
    @JsonProperty("irdetoEncryptedOTT")
    private Boolean irdetoEncryptedOTT = false;
    @JsonProperty("verimatrixEncrypted")
    private Boolean verimatrixEncrypted = false;
    @JsonProperty("securemediaEncrypted")
    private Boolean securemediaEncrypted = false;
    @JsonProperty("playreadyCustomData")
    private String playreadyCustomData;
    @JsonProperty("streamingProtocol")
    private String streamingProtocol;

    private boolean timeshiftEndTrimmed;
    private double watchPosition;

    /**
     * The flags are checked in a fixed order, and the first true one wins. With both securemedia
     * and verimatrix set, the result is SECUREMEDIA, and IRDETO wins over all the others.
     */
    public Encryption getEncryption() {
        // Unboxing a null flag would throw; the false initial values and the null-to-false setters
        // keep that from happening.
        if (irdetoEncrypted) {
            return Encryption.IRDETO;
        }
        if (irdetoEncryptedOTT) {
            return Encryption.IRDETO_OTT;
        }
        if (securemediaEncrypted) {
            return Encryption.SECUREMEDIA;
        }
        if (verimatrixEncrypted) {
            return Encryption.VERIMATRIX;
        }
        return Encryption.NONE;
    }

    /**
     * True when any one of the four flags is set.
     */
    public boolean isEncrypted() {
        return getEncryption() != Encryption.NONE;
    }

    public boolean getTimeshiftEndTrimmed() {
        return timeshiftEndTrimmed;
    }

    public void setTimeshiftEndTrimmed(boolean timeshiftEndTrimmed) {
        this.timeshiftEndTrimmed = timeshiftEndTrimmed;
    }

    public double getWatchPosition() {
        return watchPosition;
    }

    public void setWatchPosition(double watchPosition) {
        this.watchPosition = watchPosition;
    }

    @JsonProperty("uri")
    public String getUri() {
        return uri;
    }

    @JsonProperty("uri")
    public void setUri(String url) {
        this.uri = url;
    }

    @JsonProperty("priority")
    public Integer getPriority() {
        return priority;
    }

    @JsonProperty("priority")
    public void setPriority(Integer priority) {
        // A null priority, such as an explicit JSON null, becomes Integer.MAX_VALUE rather than
        // null.
        this.priority = priority == null ? Integer.MAX_VALUE : priority;
    }

    @JsonProperty("irdetoEncrypted")
    public Boolean getIrdetoEncrypted() {
        return irdetoEncrypted;
    }

    @JsonProperty("irdetoEncrypted")
    public void setIrdetoEncrypted(Boolean irdetoEncrypted) {
        // Null maps to false so that getEncryption can unbox the flag; the other three flag
        // setters do the same.
        this.irdetoEncrypted = irdetoEncrypted == null ? false : irdetoEncrypted;
    }

    @JsonProperty("irdetoEncryptedOTT")
    public Boolean getIrdetoEncryptedOTT() {
        return irdetoEncryptedOTT;
    }

    @JsonProperty("irdetoEncryptedOTT")
    public void setIrdetoEncryptedOTT(Boolean irdetoEncryptedOTT) {
        this.irdetoEncryptedOTT = irdetoEncryptedOTT == null ? false : irdetoEncryptedOTT;
    }

    @JsonProperty("verimatrixEncrypted")
    public Boolean getVerimatrixEncrypted() {
        return verimatrixEncrypted;
    }

    @JsonProperty("verimatrixEncrypted")
    public void setVerimatrixEncrypted(Boolean verimatrixEncrypted) {
        this.verimatrixEncrypted = verimatrixEncrypted == null ? false : verimatrixEncrypted;
    }

    @JsonProperty("securemediaEncrypted")
    public Boolean getSecuremediaEncrypted() {
        return securemediaEncrypted;
    }

    @JsonProperty("securemediaEncrypted")
    public void setSecuremediaEncrypted(Boolean securemediaEncrypted) {
        this.securemediaEncrypted = securemediaEncrypted == null ? false : securemediaEncrypted;
    }

    @JsonProperty("playreadyCustomData")
    public String getPlayreadyCustomData() {
        return playreadyCustomData;
    }

    @JsonProperty("playreadyCustomData")
    public void setPlayreadyCustomData(String playreadyCustomData) {
        this.playreadyCustomData = playreadyCustomData;
    }

    @JsonProperty("streamingProtocol")
    public String getStreamingProtocol() {
        return streamingProtocol;
    }

    @JsonProperty("streamingProtocol")
    public void setStreamingProtocol(String streamingProtocol) {
        this.streamingProtocol = streamingProtocol;
    }

    public enum Encryption {
        NONE,
        IRDETO,
        IRDETO_OTT,
        SECUREMEDIA,
        VERIMATRIX
    }
}
