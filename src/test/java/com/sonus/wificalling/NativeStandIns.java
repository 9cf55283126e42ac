package com.sonus.wificalling;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The installer's part: NgnEngine loads the SIP stack's native libraries by absolute path from
 * /data/data/<package>/lib. The stack itself is a Java stand-in (stubs/org/fenvavia), so the files put
 * there are empty shared libraries that gcc builds from an empty source, which System.load accepts.
 */
public final class NativeStandIns {
    static final String[] LIBS = {"libutils_armv5te.so", "libarimedia_32bit_cortexa8.so",
            "libtinyWRAP_armv7-a.so", "libtinyWRAP_armv5te.so", "libplugin_audio_opensles_armv5te.so"};

    private NativeStandIns() {
    }

    public static synchronized void install() throws IOException, InterruptedException {
        File dir = new File("/data/data/com.sonus.wificalling/lib");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File src = null;
        for (String lib : LIBS) {
            File so = new File(dir, lib);
            if (so.isFile()) {
                continue;
            }
            if (src == null) {
                src = File.createTempFile("empty", ".c");
                Files.write(src.toPath(), new byte[0]);
            }
            Process p = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", so.getPath(), src.getPath())
                    .inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("gcc failed for " + so);
            }
        }
        if (src != null) {
            src.delete();
        }
    }
}
