/*
 * Persists a GartetroCMPConfig with Java serialization to a private app file, so ConsentManager
 * can rebuild its state when initialize was not called in this process. load reads on the calling
 * thread and returns null on any failure, such as a missing file or an incompatible class.
 * saveAsync writes on a new thread, so a load started right after may still see the previous file
 * or none.
 */
package com.gartetro.iab.internal.data;

import android.content.Context;

import com.gartetro.iab.GartetroCMPConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ConfigCache {
    private static final String CACHE_FILE = "gartetro.cached.config";

    public static GartetroCMPConfig load(Context ctx) {
        return readConfig(ctx);
    }

    private static GartetroCMPConfig readConfig(Context ctx) {
        GartetroCMPConfig cfg = null;
        try (FileInputStream fis = ctx.openFileInput(CACHE_FILE);
             ObjectInputStream in = new ObjectInputStream(fis)) {
            // If the file holds another type, the cast fails, the exception is caught, and null is
            // returned.
            cfg = (GartetroCMPConfig) in.readObject();
        } catch (Exception iex) {
            iex.printStackTrace();
        }
        return cfg;
    }

    public static void saveAsync(Context context, GartetroCMPConfig config) {
        new Thread(new Runnable() {
            @Override public void run() {
                writeConfig(context, config);
            }
        }).start();
    }

    private static void writeConfig(Context ctx, GartetroCMPConfig config) {
        try {
            // MODE_PRIVATE replaces any earlier file with the new contents.
            FileOutputStream fos = ctx.openFileOutput(CACHE_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(config);
            os.close();
            fos.close();
        } catch (Exception iex) {
            iex.printStackTrace();
        }
    }
}
