package cz.dorvezo.softphone.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.NonNull;

/**
 * Something to unzip a file possibly containing a directory.
 */
public class UnzipUtil {
    /**
     * Unzips zip provided as a {@link File} to target {@link File}
     * @param zip source file
     * @param target target folder
     * @return whether the whole archive was unpacked
     */
    public static boolean unzip(@NonNull File zip, @NonNull File target) {
        try {
            // The mkdirs result is ignored. An existing folder is fine, and a folder that can't be
            // created surfaces later as an exception that is caught below.
            target.mkdirs();
            try (FileInputStream fileStream = new FileInputStream(zip);
                 ZipInputStream zipStream = new ZipInputStream(fileStream)) {
                // The trailing separator stops a sibling such as "target2" from passing the prefix
                // check for "target".
                String targetPath = target.getCanonicalPath() + File.separator;
                for (ZipEntry entry = null; (entry = zipStream.getNextEntry()) != null; ) {
                    File file = new File(target, entry.getName());
                    // skip entries that would end up outside the target folder
                    if (!file.getCanonicalPath().startsWith(targetPath)) continue;
                    // Directory entries are not created themselves. Parent folders are made per
                    // file instead, so empty directories in the archive are not reproduced.
                    if(entry.isDirectory()) continue;
                    file.getParentFile().mkdirs();
                    FileOutputStream stream = new FileOutputStream(file);
                    try {
                        byte[] bytes = new byte[1024];
                        int bytesRead = 0;
                        // ZipInputStream returns -1 at the end of the current entry, not at the
                        // end of the archive.
                        while ((bytesRead = zipStream.read(bytes, 0, bytes.length)) != -1) {
                            stream.write(bytes, 0, bytesRead);
                        }
                    } finally {
                        stream.close();
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            // Files written before a failure stay on disk; the caller is told that it failed.
            ex.printStackTrace();
            return false;
        }
    }
}
