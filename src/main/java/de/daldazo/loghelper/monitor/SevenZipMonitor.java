package de.daldazo.loghelper.monitor;

/**
 * Audit the {@link de.daldazo.loghelper.utils.Archiver#createSevenZArchive} process
 */
public class SevenZipMonitor extends AbstractProcessMonitor {

    /**
     * The process is audited by default every 3 minutes
     */
    private static final int TIMEOUT = 180000;

    /**
     * Constructor setting a default timeout of 3 minutes
     */
    public SevenZipMonitor() {
        // 180000 ms is 3 minutes. It is above the 60000 ms minimum, so it is used unchanged.
        super(TIMEOUT, "seven-zip");
    }
}
