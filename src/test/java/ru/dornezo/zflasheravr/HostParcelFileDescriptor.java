package ru.dornezo.zflasheravr;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: Robolectric's ParcelFileDescriptor can't detach its descriptor, which Android hands to
 * native code (IoUtils.openFd). Here detachFd gives the real descriptor number; the descriptor is kept
 * from being closed by Java, as the native side now owns it.
 */
@Implements(ParcelFileDescriptor.class)
public class HostParcelFileDescriptor extends ShadowParcelFileDescriptor {

    private static final List<FileDescriptor> detached = new ArrayList<>();

    @Implementation
    protected int detachFd() throws ReflectiveOperationException {
        FileDescriptor fd = getFileDescriptor();
        detached.add(fd);
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        return field.getInt(fd);
    }
}
