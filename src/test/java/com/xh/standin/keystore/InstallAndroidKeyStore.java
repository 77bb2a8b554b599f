package com.xh.standin.keystore;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire RunListener: installs the AndroidKeyStore stand-in outside Robolectric's sandbox before
 * any test, so App.onCreate finds the Keystore.
 */
public class InstallAndroidKeyStore extends RunListener {

    public InstallAndroidKeyStore() {
        AndroidKeyStoreProvider.install();
    }

    @Override
    public void testRunStarted(Description description) {
        AndroidKeyStoreProvider.install();
    }
}
