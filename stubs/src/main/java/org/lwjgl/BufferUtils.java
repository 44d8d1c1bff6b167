/** Stand-in for LWJGL's BufferUtils: direct buffers in native byte order. */
package org.lwjgl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BufferUtils
{
	private BufferUtils()
	{
	}

	public static ByteBuffer createByteBuffer(int capacity)
	{
		return ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
	}
}
