package com.amazon.amazonbundlestoreandroid.BundleTransformer;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Parsed from transform.json; each field is null when its key is absent, and the transform steps
 * do not guard against that.
 */
public class BundleTransform {
    @SerializedName("moveOld")
    public Map<String, String[]> moveOld;
    @SerializedName("duplicateNew")
    public Map<String, String[]> duplicateNew;
    @SerializedName("delete")
    public String[] delete;

    public String[] getDelete() {
        return delete;
    }

    public Map<String, String[]> getDuplicateNew() {
        return duplicateNew;
    }

    public Map<String, String[]> getMoveOld() {
        return this.moveOld;
    }
}
