package nz.co.oblatec.geomastermobile.utilities;

import java.io.File;
import java.io.FilenameFilter;

public class TPKFilenameFilter implements FilenameFilter {
    public boolean accept(File filePath, String fileName) {
        // Case-sensitive: a name ending in ".TPK" is not accepted.
        if (fileName.endsWith(".tpk")) {
            return true;
        }
        return false;
    }
}
