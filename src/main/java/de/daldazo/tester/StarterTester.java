/*
 * Runs Starter.main as a manual test, feeding it nine fixed strings: a zip path, incident and
 * vehicle identifiers, version, importer, retail and hardware values, and a service install path.
 */
package de.daldazo.tester;

import de.daldazo.loghelper.Starter;

public class StarterTester {
    public static void main(String[] args) {
        
        String zippedFolderPath = "D:\\LogHelper Cloud\\test\\files\\1.zip";
        // Same text as vin, an underscore, then timestamp.
        String incidentId = "TEST_AUTO_2017_03_01-10_28_20";
        String timestamp = "2017_03_01-10_28_20";
        String vin = "TEST_AUTO";
        String productVersion = "unkown";
        String importerId = "99993";
        
        String retailId = "unknown";
        String hardwareId = "unknown";
        String servicePath = "C:\\Program Files (x86)\\Offboard_Diagnostic_Information_System_Service";
        // Starter.main receives these by position, so the array order must stay as written.
        String[] test = {zippedFolderPath, incidentId, timestamp, vin, productVersion, importerId, retailId, hardwareId, servicePath};
        Starter.main(test);
    }
}
