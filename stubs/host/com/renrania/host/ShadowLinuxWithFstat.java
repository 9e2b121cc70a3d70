package com.renrania.host;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;
import android.system.StructTimespec;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Host stand-in for the device's fstat(2): Robolectric's own Os.fstat ignores the descriptor and
 * returns zeros. This one stats the open descriptor through /proc/self/fd, so size, inode, device
 * and nanosecond times are the file's own (Linux hosts).
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxWithFstat extends ShadowLinux {
    @Override
    @Implementation
    protected StructStat fstat(FileDescriptor fd) throws ErrnoException {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            Map<String, Object> attributes = Files.readAttributes(Paths.get("/proc/self/fd/" + field.getInt(fd)), "unix:*");
            // Block size is fixed at 4096 and the block count is the size rounded up to 512-byte
            // units, while fstat(2) gives the file system's preferred block size and the blocks
            // actually allocated, so sparse files differ.
            return new StructStat(
                    (Long) attributes.get("dev"), (Long) attributes.get("ino"), (Integer) attributes.get("mode"),
                    (Integer) attributes.get("nlink"), (Integer) attributes.get("uid"), (Integer) attributes.get("gid"),
                    (Long) attributes.get("rdev"), (Long) attributes.get("size"),
                    timespec((FileTime) attributes.get("lastAccessTime")),
                    timespec((FileTime) attributes.get("lastModifiedTime")),
                    timespec((FileTime) attributes.get("ctime")), 4096L, ((Long) attributes.get("size") + 511) / 512);
        } catch (IOException | ReflectiveOperationException e) {
            throw new ErrnoException("fstat", OsConstants.EBADF);
        }
    }

    private static StructTimespec timespec(FileTime time) {
        long nanos = time.to(java.util.concurrent.TimeUnit.NANOSECONDS);
        return new StructTimespec(Math.floorDiv(nanos, 1_000_000_000L), Math.floorMod(nanos, 1_000_000_000L));
    }
}
