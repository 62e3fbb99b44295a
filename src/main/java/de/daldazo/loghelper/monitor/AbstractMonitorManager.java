package de.daldazo.loghelper.monitor;

import de.daldazo.loghelper.logging.Logger;

/**
 * Abstract Class responsible for the creation/destruction of the monitor process
 */
public abstract class AbstractMonitorManager {

    /**
     * Create a new monitor process
     * @return {@link de.daldazo.loghelper.monitor.AbstractProcessMonitor}
     */
    protected abstract AbstractProcessMonitor createProcessMonitor();

    /**
     * Destroy the monitoring process in progress
     * @param processMonitor {@link de.daldazo.loghelper.monitor.AbstractProcessMonitor}
     */
    protected void destroyProcessMonitor(AbstractProcessMonitor processMonitor) {
        // A null monitor is skipped so callers can pass whatever createProcessMonitor returned
        // without checking it first.
        if(processMonitor != null) {
            processMonitor.destroyMonitor();
        }
    }

    /**
     * Get the logger instance
     * @return {@link de.daldazo.loghelper.logging.Logger}
     */
    protected abstract Logger getLogger();
}
