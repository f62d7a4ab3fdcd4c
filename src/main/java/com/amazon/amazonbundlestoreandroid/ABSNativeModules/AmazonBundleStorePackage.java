/*
 * Gives React Native exactly one native module and no view managers. The module is an
 * AmazonBundleStoreModule built on the given context, and each createNativeModules call builds a
 * new instance.
 */
package com.amazon.amazonbundlestoreandroid.ABSNativeModules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Listed in the host app's ReactNativeHost.getPackages() to hand React Native the
 * "AmazonBundleStore" native module.
 */
public class AmazonBundleStorePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // singletonList is immutable, so callers cannot add modules to it.
        return Collections.<NativeModule>singletonList(new AmazonBundleStoreModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
