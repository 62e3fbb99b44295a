package de.daldazo.tester;

import de.daldazo.loghelper.Starter;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Runs Starter.main once with fixed sample arguments, including absolute Windows paths.
 */
public class StarterTester {
    public static void main(String[] args) throws MalformedURLException, IOException {
        
        String zippedFolderPath = "D:\\LogHelper Cloud\\test\\files\\1.zip";
        // Same text as testcaseFilename, an underscore, then date.
        String output = "TEST_AUTO_2017_03_01-10_28_20";
        String date = "2017_03_01-10_28_20";
        String testcaseFilename = "TEST_AUTO";
        String username = "unkown";
        String test_dienstvorgangs = "99993";
        
        String vc = "unknown";
        String vin = "unknown";
        String file_folder_otx_path = "C:\\Program Files (x86)\\Offboard_Diagnostic_Information_System_Service";
         // Starter.main receives these values in exactly this array order.
         String[] test={zippedFolderPath,output,date,testcaseFilename, username,test_dienstvorgangs,vc,vin,file_folder_otx_path};
         Starter.main(test);
    }
}
