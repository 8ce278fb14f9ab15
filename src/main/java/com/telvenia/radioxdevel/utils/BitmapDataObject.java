/*
 * Wraps a Bitmap so it can pass through Java serialization. The bitmap field itself is transient,
 * and writeObject and readObject store it as a length-prefixed block of PNG bytes, with -1 marking
 * a null bitmap.
 */
package com.telvenia.radioxdevel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A Bitmap that can be serialised: it is written as PNG bytes and decoded again when read back.
 * The bitmap may be null.
 */
public class BitmapDataObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient Bitmap bitmap;

    public BitmapDataObject(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The default fields come first, and readObject must read in the same order.
        out.defaultWriteObject();
        if (bitmap == null) {
            out.writeInt(-1);
            return;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        // The length prefix lets readObject allocate exactly the right array and read it with
        // readFully.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int length = in.readInt();
        if (length < 0) {
            bitmap = null;
            return;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        // If the bytes do not decode, decodeByteArray returns null, and the bitmap stays null.
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, length);
    }
}
