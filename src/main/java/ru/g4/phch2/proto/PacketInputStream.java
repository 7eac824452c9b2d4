/*
 * Reads packets from a byte stream by creating an object of a fixed Externalizable class and
 * letting it fill itself from this stream. The packet class is given once at construction, so each
 * readObject call returns a new object of that class. Primitive reads come from DataInputStream,
 * which readExternal uses.
 */
package ru.g4.phch2.proto;

import java.io.DataInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInput;

/**
 * Класс для чтения пакета {@link IPacket} из канала
 * 
 *
 */
public class PacketInputStream extends DataInputStream implements ObjectInput {

	private Class externalClass;
	/**
	 * @param in
	 * @param externalClass
	 *            класс наследующий {@link IPacket}, пример
	 *            ChannelPacket.class
	 */
	public PacketInputStream(InputStream in, Class externalClass) {
		super(in);
		// Rejects a null class at construction rather than at the first read.
		if (externalClass == null)
			throw new NullPointerException();
		this.externalClass = externalClass;
	}

	@Override
	/**
	 * {@link IPacket}
	 */
	public Object readObject() throws ClassNotFoundException, IOException {
		try {
			// Needs a public no-argument constructor; a class that is not Externalizable fails
			// here with ClassCastException.
			Externalizable ext = (Externalizable) externalClass.newInstance();
			// The packet pulls its fields through this stream's DataInput methods, so it must read
			// exactly what the writer wrote.
			ext.readExternal(this);
			return ext;
		} catch (InstantiationException e) {
			// Instantiation failures are reported as NotSerializableException, keeping the
			// IOException signature.
			throw new NotSerializableException(e.getMessage());	
		} catch (IllegalAccessException e) {
			throw new NotSerializableException(e.getMessage());			
		}

	}

}
