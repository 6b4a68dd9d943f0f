/*
 * Reads a whole file into memory one byte at a time through a ByteArrayOutputStream, returning
 * null instead of throwing when the path does not exist.
 */
package org.norvalio.pushbox.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil
{
    public static byte[] readFileByPath(String filename) throws IOException 
    {
        File file = new File(filename);
        if(file.exists())
        {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream byteout = new ByteArrayOutputStream();
            int value;

            while((value = in.read()) != -1) {
                byteout.write(value);
            }
            in.close();
            return byteout.toByteArray();
        }
        // Only a missing file reaches here, so callers must check for null.
        return null;
    }
}
