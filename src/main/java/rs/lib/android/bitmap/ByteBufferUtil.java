package rs.lib.android.bitmap;

import android.os.Debug;

/** The native memory that the app's buffers and bitmaps take. */
public class ByteBufferUtil {
    /** Bytes allocated on the native heap. */
    public static long getTotalAllocated() {
        // This is the whole process's native heap, not only these buffers.
        return Debug.getNativeHeapAllocatedSize();
    }
}
