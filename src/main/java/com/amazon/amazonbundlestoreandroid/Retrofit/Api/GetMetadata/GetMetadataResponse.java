/*
 * Gson-mapped model of the update metadata response. Each field is filled from the JSON key in its
 * SerializedName, and the getters and setters read or overwrite those fields after parsing. Keys
 * missing from the JSON leave Java defaults (false, 0, null), except update and trackMetrics,
 * which keep their initializers because the implicit no-arg constructor runs.
 */
package com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetMetadata;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class GetMetadataResponse {
    @SerializedName("isMandatory")
    public boolean isMandatory;
    @SerializedName("isPreviousBundleStable")
    public boolean isPreviousBundleStable;
    @SerializedName("buildVersion")
    public String buildVersion;
    @SerializedName("bundleVersion")
    public int bundleVersion;
    @SerializedName("rollback")
    public boolean rollback;
    @SerializedName("signature")
    public String signature;
    @SerializedName("saveCert")
    public boolean saveCert;
    @SerializedName("resolvedToSame")
    public boolean resolvedToSame;
    @SerializedName("bundleId")
    public String bundleId;
    @SerializedName("bundleDownloadUrl")
    public String bundleDownloadUrl;
    @SerializedName("bucket")
    public String bucket;
    /**
     * The JSON key is certUrl, but the field and its getter are named cert.
     */
    @SerializedName("certUrl")
    public String cert;
    /**
     * Stays false when the response omits the key.
     */
    @SerializedName("update")
    public boolean update = false;
    /**
     * Defaults to true, so metrics stay enabled when the response omits trackMetrics.
     */
    @SerializedName("trackMetrics")
    public boolean trackMetrics = true;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public boolean isPreviousBundleStable() {
        return isPreviousBundleStable;
    }

    public String getBuildVersion() {
        // TextUtils.isEmpty covers both null and "", so this getter never returns null, unlike the
        // other String getters.
        if (TextUtils.isEmpty(buildVersion)) {
            return "";
        }
        return buildVersion;
    }

    public int getBundleVersion() {
        return bundleVersion;
    }

    public void setBundleVersion(int bundleVersion) {
        this.bundleVersion = bundleVersion;
    }

    public boolean isRollback() {
        return rollback;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSaveCert(boolean saveCert) {
        this.saveCert = saveCert;
    }

    public boolean shouldSaveCert() {
        return saveCert;
    }

    public boolean isResolvedToSame() {
        return resolvedToSame;
    }

    public boolean isUpdate() {
        return update;
    }

    public String getBundleDownloadUrl() {
        return bundleDownloadUrl;
    }

    public String getCert() {
        return cert;
    }

    public void setTrackMetrics(boolean trackMetrics) {
        this.trackMetrics = trackMetrics;
    }

    public boolean getTrackMetrics() {
        return trackMetrics;
    }
}
