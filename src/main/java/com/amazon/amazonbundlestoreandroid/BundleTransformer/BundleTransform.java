package com.amazon.amazonbundlestoreandroid.BundleTransformer;

import d.i.d.y.b_2;

import java.util.Map;

/**
 * Parsed from transform.json; each field is null when its key is absent, and the transform steps
 * do not guard against that.
 */
public class BundleTransform {
    @b_2("moveOld")
    public Map<String, String[]> moveOld;
    @b_2("duplicateNew")
    public Map<String, String[]> duplicateNew;
    @b_2("delete")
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
