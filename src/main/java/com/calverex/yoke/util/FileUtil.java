/*
 * Computes file checksums: fileMD5 feeds the file through a MessageDigest in 8 KB chunks and
 * hex-encodes the 16-byte digest.
 */
package com.calverex.yoke.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtil {

    /**
     * MD5 of the file's bytes as 32 lower-case hex digits, or null when the file cannot be read.
     */
    public static String fileMD5(String path) {
        InputStream in = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int read;
            // Only the bytes actually read are hashed, so a short last buffer adds nothing stale.
            while ((read = in.read(buffer)) != -1) {
                md5.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                // b & 0xff maps the signed byte to 0..255 and %02x pads it, so 10 gives "0a" and
                // -1 gives "ff"; 16 bytes give 32 digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } finally {
            // in stays null if getInstance or the FileInputStream constructor threw, and close is
            // then skipped.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
