// The host's part of every run under Robolectric: the test runner, which first puts in place what
// a device would give the app and Robolectric does not (the Android Keystore).
package stub.host;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        AndroidKeyStoreProvider.install();
    }
}
