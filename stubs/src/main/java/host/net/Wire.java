/*
 * Frames carry a four-byte length and a one-byte kind, where the game uses VarInt lengths and
 * packet ids with optional compression and encryption.
 */
package host.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * The stand-in connection between a server and its clients (stand-in launcher): frames on a plain
 * TCP stream, each an int length followed by a kind byte and the kind's fields (DataOutput
 * encodings; positions as BlockPos.asLong, tags as NBT, components as their contents and siblings).
 */
final class Wire
{
	// Client to server.
	static final byte HELLO = 1;
	static final byte PAYLOAD = 2;
	static final byte USE = 3;
	static final byte CLOSE_CONTAINER = 4;
	static final byte LINE = 5;
	static final byte CHAT = 6;
	static final byte BYE = 7;
	/** Answered once the server thread has run what came before it (and the work that queued). */
	static final byte SYNC = 8;
	// Server to client.
	static final byte WELCOME = 20;
	static final byte PLAYER_ADD = 21;
	static final byte PLAYER_REMOVE = 22;
	static final byte BLOCK = 23;
	static final byte UNLOAD_CHUNK = 24;
	static final byte POSITION = 25;
	static final byte MENU = 26;
	static final byte MESSAGE = 27;
	static final byte PRINT = 28;
	static final byte DISCONNECT = 29;

	private static final int MAXIMUM_FRAME = 8 << 20;

	private Wire()
	{
	}

	/** One frame being written; send() puts it on the stream whole. */
	static final class Out extends DataOutputStream
	{
		Out(byte kind) throws IOException
		{
			super(new ByteArrayOutputStream());
			writeByte(kind);
		}

		Out tag(CompoundTag tag) throws IOException
		{
			writeBoolean(tag != null);
			if (tag != null)
			{
				NbtIo.write(tag, this);
			}
			return this;
		}

		Out pos(BlockPos pos) throws IOException
		{
			writeLong(pos.asLong());
			return this;
		}

		Out bytes(byte[] bytes) throws IOException
		{
			writeInt(bytes.length);
			write(bytes);
			return this;
		}

		/**
		 * Only contents and siblings travel, so styles such as colour and click events are
		 * dropped. Contents that are not translatable are flattened to their resolved text,
		 * whereas the game sends the whole component.
		 */
		Out component(Component component) throws IOException
		{
			if (component.getContents() instanceof TranslatableContents translatable)
			{
				writeBoolean(true);
				writeUTF(translatable.getKey());
				Object[] args = translatable.getArgs();
				writeInt(args.length);
				for (Object argument : args)
				{
					component(argument instanceof Component inner ? inner : Component.literal(String.valueOf(argument)));
				}
			}
			else
			{
				writeBoolean(false);
				writeUTF(component.getContents().resolve());
			}
			writeInt(component.getSiblings().size());
			for (Component sibling : component.getSiblings())
			{
				component(sibling);
			}
			return this;
		}

		void send(OutputStream stream) throws IOException
		{
			byte[] frame = ((ByteArrayOutputStream) out).toByteArray();
			synchronized (stream)
			{
				DataOutputStream data = new DataOutputStream(stream);
				data.writeInt(frame.length);
				data.write(frame);
				data.flush();
			}
		}
	}

	/** One frame read whole from the stream. */
	static final class In extends DataInputStream
	{
		final byte kind;

		private In(byte[] frame) throws IOException
		{
			super(new ByteArrayInputStream(frame));
			kind = readByte();
		}

		static In read(DataInputStream stream) throws IOException
		{
			int length = stream.readInt();
			if (length <= 0 || length > MAXIMUM_FRAME)
			{
				throw new IOException("Bad frame length " + length);
			}
			byte[] frame = new byte[length];
			stream.readFully(frame);
			return new In(frame);
		}

		CompoundTag tag() throws IOException
		{
			return readBoolean() ? NbtIo.read(this) : null;
		}

		BlockPos pos() throws IOException
		{
			return BlockPos.of(readLong());
		}

		byte[] bytes() throws IOException
		{
			byte[] bytes = new byte[readInt()];
			readFully(bytes);
			return bytes;
		}

		Component component() throws IOException
		{
			MutableComponent component;
			if (readBoolean())
			{
				String key = readUTF();
				Object[] args = new Object[readInt()];
				for (int index = 0; index < args.length; index++)
				{
					args[index] = component();
				}
				component = Component.translatable(key, args);
			}
			else
			{
				component = Component.literal(readUTF());
			}
			for (int count = readInt(); count > 0; count--)
			{
				component.append(component());
			}
			return component;
		}
	}

	static DataInputStream input(InputStream stream)
	{
		return new DataInputStream(new BufferedInputStream(stream));
	}
}
