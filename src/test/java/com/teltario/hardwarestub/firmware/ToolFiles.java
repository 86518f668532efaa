/*
 * Writes the answer files that a part's tool reads for -c and -u, and declares the part's system
 * feature so the app sees the part. It records every path it touches so that removeAll can delete
 * them after each test.
 */
package com.teltario.hardwarestub.firmware;

import static org.robolectric.Shadows.shadowOf;

import com.teltario.hardwarestub.firmware.types.FirmwareUpdater;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** The firmware tool stand-in's input files under /data that a test writes, removed after it. */
final class ToolFiles {
    private final List<File> written = new ArrayList<>();

    /** Declares the part's feature and sets what its tool answers to -c and -u. */
    FirmwareUpdater part(int type, int check, int result) throws IOException {
        FirmwareUpdater updater = FirmwareHelper.createFirmwareByType(type);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(updater.getFeatureName(), true);
        write("/data/" + updater.getToolName() + ".check", check);
        write("/data/" + updater.getToolName() + ".result", result);
        // The progress file is not written here but is recorded so that removeAll deletes it too;
        // File.delete on a missing file only returns false.
        written.add(new File(updater.getProgressFile()));
        return updater;
    }

    void write(String path, int value) throws IOException {
        try (FileWriter writer = new FileWriter(path)) {
            // The value is written as decimal text ended by a newline, for example "4\n".
            writer.write(value + "\n");
        }
        written.add(new File(path));
    }

    void removeAll() {
        for (File file : written) {
            // The delete result is ignored, so a file that can't be removed stays for later tests.
            file.delete();
        }
    }
}
