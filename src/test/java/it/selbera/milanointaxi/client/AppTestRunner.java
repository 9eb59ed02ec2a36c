package it.selbera.milanointaxi.client;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;

import stubserver.TaxiServer;

/**
 * Robolectric, with the app's API bases pointed at the stand-in server (started here unless they
 * are set already). The server stays outside the sandbox, so tests and runner share one.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        if (System.getProperty("milanointaxi.api.url") == null) {
            try {
                TaxiServer server = TaxiServer.shared();
                System.setProperty("milanointaxi.api.url", server.apiUrl());
                System.setProperty("milanointaxi.directions.url", server.directionsUrl());
            } catch (IOException e) {
                throw new InitializationError(e);
            }
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver.")
                .build();
    }
}
