/*
 * Computes the CRC-32 checksum of a whole file by streaming it through an 8 KB buffer, closing the
 * stream even when a read throws.
 */
package com.pelvotec.Presto.SDK;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class Utils_CRC32 {

    static long crc32file(String path) throws IOException {
        CRC32 crc = new CRC32();
        InputStream in = new FileInputStream(path);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                crc.update(buf, 0, len);
            }
        } finally {
            in.close();
        }
        return crc.getValue();
    }
}
