package com.jalsavel.business.stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Part of the host: Robolectric's runner, with the Apache HTTP client (org.apache.http) taken whole
 * from the app's classpath, as a phone takes it whole from its own library. android-all holds a few
 * classes of that package (its TLS socket factory among them), which would otherwise mix with it.
 * Every test class runs with it, since Robolectric may hand a later class the sandbox of an earlier.
 */
public class HostRunner extends RobolectricTestRunner {
	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
	}
}
