/*
 * Accepts file names ending in ".geodatabase" (case-sensitive). basemapDirectoryOk applies it to
 * region subdirectories.
 */
package nz.co.oblatec.geomastermobile.utilities;

import java.io.File;
import java.io.FilenameFilter;

public class geodatabaseFilenameFilter implements FilenameFilter {
    public boolean accept(File filePath, String fileName) {
        if (fileName.endsWith(".geodatabase")) {
            return true;
        }
        return false;
    }
}
