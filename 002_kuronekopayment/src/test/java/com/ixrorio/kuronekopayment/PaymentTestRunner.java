package com.ixrorio.kuronekopayment;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs payment tests with the whole Apache HTTP client taken from httpclient, as on a device where
 * the client comes from one library: the android-all jar holds a few of its classes, and its
 * SSLSocketFactory does not fit httpclient's HTTPS connections.
 */
public class PaymentTestRunner extends RobolectricTestRunner {
    public PaymentTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
