package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;

import ru.dornezo.zflasheravr.ZApp;

/**
 * Opens a content Uri for reading; descriptors that cannot seek are wrapped in a proxy that
 * emulates seeking.
 */
class ProxyFileOpener {

	/**
	 * Tracks the read position so sequential reads need no seek. When lseek lands elsewhere, it
	 * reopens the Uri and reads forward to the offset.
	 */
	private static class SeekableProxyCallback extends ProxyFileDescriptorCallback {
		private ParcelFileDescriptor descriptor;
		private final Uri uri;
		private long position;
		private final long size;

		SeekableProxyCallback(
				ParcelFileDescriptor descriptor,
				Uri uri,
				long size
		) {
			this.descriptor = descriptor;
			this.uri = uri;
			position = 0L;
			this.size = size;
		}

		private static long skipBytes(FileDescriptor fd, long pos) throws ErrnoException, InterruptedIOException {
			// Reads and discards up to pos bytes; returns the number of bytes that could not be skipped
			int bufferSize = (int) Math.min(2048L, pos);
			byte[] buffer = new byte[bufferSize];
			// For pos 5000 this reads 2048, 2048 and then 904 bytes. For pos 0 the loop is skipped
			// and 0 is returned.
			while (pos > 0) {
				int size = Os.read(fd, buffer, 0, (int) Math.min(bufferSize, pos));

				// End of stream stops early, so a non-zero return means the offset lies past the
				// data.
				if (size <= 0) {
					return pos;
				}

				pos -= size;
			}
			return pos;
		}

		@Override
		public int onRead(long offset, int size, byte[] data) throws ErrnoException {
			// Seek only when the requested offset differs from the current position.
			if (position != offset) {
				long skipped;
				try {
					skipped = Os.lseek(descriptor.getFileDescriptor(), offset, OsConstants.SEEK_SET);
				} catch (ErrnoException e) {
					// A descriptor that cannot seek throws here, and the reopen below takes over.
					skipped = -1L;
				}
				if (skipped != offset) {
					Context context = ZApp.getContext();
					// Without a context there is no retry and the read fails with EINVAL.
					if (context != null) {
						// Seeking failed, so reopen the file and skip forward to the offset
						try {
							descriptor.close();
							// The reopened descriptor starts at 0, so skipping forward reaches any
							// offset, backward ones included.
							descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
							if (descriptor != null && skipBytes(descriptor.getFileDescriptor(), offset) == 0L) {
								skipped = offset;
							}
						} catch (IOException ignore) {
						}
					}
				}

				if (skipped != offset) {
					throw new ErrnoException("Seek failed", OsConstants.EINVAL);
				}
				position = skipped;
			}

			int bytes = -1;
			try {
				bytes = Os.read(descriptor.getFileDescriptor(), data, 0, size);
			} catch (InterruptedIOException e) {
			}
			if (bytes < 0) {
				throw new ErrnoException("Read failed", OsConstants.EINVAL);
			}
			// Keeps position in step so the next sequential read skips the seek.
			position += bytes;

			return bytes;
		}

		@Override
		public void onRelease() {
			try {
				if (descriptor != null) {
					descriptor.close();
				}
			} catch (IOException ignore) {
			}
		}

		@Override
		public long onGetSize() {
			return size;
		}
	}

	public static ParcelFileDescriptor openDescriptor(Context context, Uri fileUri, String mode)
					throws IOException {
		ContentResolver resolver = context.getContentResolver();

		// Use the descriptor directly for write mode or if it is already seekable.
		ParcelFileDescriptor pfd = resolver.openFileDescriptor(fileUri, mode);
		// A null result and write mode both return the raw descriptor, never a proxy.
		if ((pfd == null) || "w".equals(mode)) {
			return pfd;
		}

		try {
			// A seekable descriptor that is still at the start is returned as is.
			if (Os.lseek(pfd.getFileDescriptor(), 0L, OsConstants.SEEK_CUR) == 0L) {
				return pfd;
			}
		} catch (ErrnoException e) {
		}
		// Size reported by the proxy descriptor.
		long detectedFileSize = IoUtils.getFileSize(context, fileUri);

		// Otherwise wrap the descriptor in a callback that emulates seeking.
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		// The proxy is always read-only, whatever mode was asked, and its callbacks run on ZApp's
		// handler.
		return sm.openProxyFileDescriptor(
						ParcelFileDescriptor.MODE_READ_ONLY,
						new SeekableProxyCallback(pfd, fileUri, detectedFileSize),
						ZApp.getHandler()
		);
	}
}
