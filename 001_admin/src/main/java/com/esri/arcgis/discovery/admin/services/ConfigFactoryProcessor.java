/*
 * Sends service lifecycle callbacks to one of two ConfigFactoryProcessorImpl delegates, picked for
 * each service by whether Service.isRuntime11 accepts its provider. Datasource validation always
 * goes to the runtime 11 delegate. The single instance lives in a holder class and is first built
 * by getInstance. After shutdown, the next getInstance call builds fresh delegates. main uses the
 * same instance to run the legacy delegate's test.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;

public class ConfigFactoryProcessor {

    /**
     * Set by initialize and cleared by shutdown; getInstance reads it to decide whether the
     * delegates must be rebuilt.
     */
    private volatile boolean initialized = false;
    private ConfigFactoryProcessorImpl legacyProcessor = null;
    private ConfigFactoryProcessorImpl runtime11Processor = null;
    private static final String banner = "".intern();

    /**
     * The JVM creates INSTANCE once, when InstanceHolder is first used, which happens on the first
     * getInstance call.
     */
    private static class InstanceHolder {
        private static final ConfigFactoryProcessor INSTANCE = new ConfigFactoryProcessor();
    }

    /**
     * Locks on the class, while shutdown and initialize lock on the instance. Checked failures
     * from initialize come back wrapped in RuntimeException.
     */
    public static synchronized ConfigFactoryProcessor getInstance() {
        if (!InstanceHolder.INSTANCE.isInitialized()) {
            try {
                InstanceHolder.INSTANCE.initialize();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return InstanceHolder.INSTANCE;
    }

    /**
     * Initializes right away, so the first getInstance finds the flag already true and does not
     * initialize a second time.
     */
    private ConfigFactoryProcessor() {
        try {
            this.initialize();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears the flag before stopping the delegates, so a later getInstance replaces them with new
     * ones.
     */
    public synchronized void shutdown() {
        this.initialized = false;
        this.legacyProcessor.shutdown();
        this.runtime11Processor.shutdown();
    }

    /**
     * Replaces both delegates with new objects; any earlier ones are dropped here without being
     * shut down.
     */
    private synchronized void initialize() throws Exception {
        this.legacyProcessor = new ConfigFactoryProcessorImpl();
        this.runtime11Processor = new ConfigFactoryProcessorImpl();
        this.initialized = true;
    }

    private synchronized boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Does not look at a provider; every datasource goes to the runtime 11 delegate.
     */
    public void validateDatasource(String dsName, String dsPath, DataItemValidationResult result)
            throws Exception {
        this.runtime11Processor.validateDatasource(dsName, dsPath, result);
    }

    /**
     * Any provider that isRuntime11 does not accept falls through to the legacy delegate.
     */
    private ConfigFactoryProcessorImpl selectProcessor(Service svc) throws Exception {
        String provider = svc.getProvider();

        if (Service.isRuntime11(provider)) {
            return this.runtime11Processor;
        }

        return this.legacyProcessor;
    }

    /**
     * Each lifecycle hook below passes its arguments unchanged to the chosen delegate and returns
     * whatever that delegate returns.
     */
    public Service onAdd(String dirFullPath, Service svc) throws Exception {
        return selectProcessor(svc).onAdd(dirFullPath, svc);
    }

    public void onStart(String dirFullPath, Service svc) throws Exception {
        selectProcessor(svc).onStart(dirFullPath, svc);
    }

    public Service onRename(String dirFullPath, Service svc) throws Exception {
        return selectProcessor(svc).onRename(dirFullPath, svc);
    }

    public void onRemove(String dirFullPath, Service svc) throws Exception {
        selectProcessor(svc).onRemove(dirFullPath, svc);
    }

    public void beforeStart(String dirFullPath, Service svc) throws Exception {
        selectProcessor(svc).beforeStart(dirFullPath, svc);
    }

    public void beforeStop(String dirFullPath, Service svc) throws Exception {
        selectProcessor(svc).beforeStop(dirFullPath, svc);
    }

    public void onStop(String dirFullPath, Service svc) throws Exception {
        selectProcessor(svc).onStop(dirFullPath, svc);
    }

    /**
     * Exercises only the legacy delegate.
     */
    public void test() throws Exception {
        legacyProcessor.test();
    }

    public static void main(String[] args) throws Exception {
        ConfigFactoryProcessor tester = ConfigFactoryProcessor.getInstance();
        tester.test();
        System.out.println(ConfigFactoryProcessor.banner);
    }
}
