/*
 * Stores and loads one Java-serialized object per file in the app's private files directory.
 * saveObject replaces the named file. loadObject returns null when the file is absent or reading
 * fails. Both print stack traces instead of throwing.
 */
package com.zenberia.multispace.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectStorage {

    /**
     * The object and everything it references must be Serializable. Otherwise writeObject throws
     * after the file was opened, leaving it with no complete object.
     */
    public static void saveObject(Context context, String fileName, Object object) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Object loadObject(Context context, String fileName) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        // getFileStreamPath resolves the name in the same directory openFileInput reads from, so a
        // missing file returns null without raising an exception.
        if (!context.getFileStreamPath(fileName).exists()) {
            return null;
        }

        try {
            fis = context.openFileInput(fileName);
            ois = new ObjectInputStream(fis);
            // Callers receive a plain Object and must cast it. A class that no longer matches the
            // stored serial form throws here, and the method returns null.
            return ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
