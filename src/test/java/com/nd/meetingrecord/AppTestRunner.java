package com.nd.meetingrecord;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the app's Apache HttpClient 4.5 taken whole from the class path: the sandbox
 * would otherwise mix in android-all's old copies of some org.apache.http classes (TLS breaks).
 * Every test runs on it: Robolectric shares one sandbox between runners whose settings it deems equal.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Builds on the default configuration so Robolectric's own rules stay. It only adds
		// org.apache.http. as a package the sandbox leaves to the test class path.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
