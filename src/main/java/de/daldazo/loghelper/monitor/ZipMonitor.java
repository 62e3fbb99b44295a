package de.daldazo.loghelper.monitor;

/**
 * Audit the {@link de.daldazo.loghelper.utils.Archiver#createZipArchive} process
 */
public class ZipMonitor extends AbstractProcessMonitor {

    /**
     * The process is audited by default every 3 minutes
     */
    private static final int TIMEOUT = 180000;

    /**
     * Constructor setting a default timeout of 3 minutes
     */
    public ZipMonitor() {
        // 180000 ms is 3 minutes, kept as is because it exceeds the 60000 ms minimum.
        super(TIMEOUT, "zip");
    }
}
