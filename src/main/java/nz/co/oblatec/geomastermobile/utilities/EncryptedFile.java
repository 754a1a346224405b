package nz.co.oblatec.geomastermobile.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class EncryptedFile {

    /**
     * Reads and decodes the encrypted file using the XOR algorithm
     * @param fileLocation the location of the file on the device
     * @param key the phrase used to decrypt
     * @return the decrypted value
     */
    public static String ReadFile(String fileLocation, String key) {
        File file = new File(fileLocation);
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(file));
            // Only the first line is decoded; any further lines are ignored.
            String text = reader.readLine();

            if (text != null)
                return XOREncryption.Decode(text, key);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // An empty file and a read failure both give an empty string.
        return "";
    }
}
