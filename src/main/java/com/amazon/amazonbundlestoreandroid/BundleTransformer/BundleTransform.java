package com.amazon.amazonbundlestoreandroid.BundleTransformer;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * Parsed from transform.json; each field is null when its key is absent, and its getter then
 * returns an empty block.
 */
public class BundleTransform {
    @SerializedName("moveOld")
    public Map<String, String[]> moveOld;
    @SerializedName("duplicateNew")
    public Map<String, String[]> duplicateNew;
    @SerializedName("delete")
    public String[] delete;

    public String[] getDelete() {
        return delete == null ? new String[0] : delete;
    }

    public Map<String, String[]> getDuplicateNew() {
        return duplicateNew == null ? new HashMap<String, String[]>() : duplicateNew;
    }

    public Map<String, String[]> getMoveOld() {
        return this.moveOld == null ? new HashMap<String, String[]>() : this.moveOld;
    }
}
