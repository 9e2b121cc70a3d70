// Stands in for the device's ParcelFileDescriptor.detachFd, which fails under Robolectric. Registered
// in src/test/resources/robolectric.properties (shadows=...).
package com.renrania.host;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Host stand-in for the device's ParcelFileDescriptor.detachFd: Robolectric's descriptors keep the
 * file in a RandomAccessFile, and the device's detachFd fails on this JVM (FileDescriptor has no
 * owner tag here). This one hands over the open descriptor's number as the device does: the
 * descriptor object lets go of it (it will not be closed with it), and the caller owns it from then
 * on (Linux hosts; needs --add-opens java.base/java.io).
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptorWithDetach extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor realDescriptor;

    @Implementation
    protected int detachFd() {
        // Unlike Android's detachFd, this one never defers to a wrapped descriptor, sends no
        // detached status over a comm channel and leaves the ParcelFileDescriptor itself unclosed;
        // only its FileDescriptor gives up the number.
        FileDescriptor descriptor = realDescriptor.getFileDescriptor();
        try {
            Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
            unregister.setAccessible(true);
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            synchronized (descriptor) {
                int raw = fd.getInt(descriptor);
                if (raw < 0) {
                    throw new IllegalStateException("Already closed");
                }
                unregister.invoke(descriptor);
                fd.setInt(descriptor, -1);
                return raw;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
