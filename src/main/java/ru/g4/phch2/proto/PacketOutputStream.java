/*
 * Writes packets by letting each Externalizable object write itself through this DataOutputStream,
 * then flushing.
 */
package ru.g4.phch2.proto;

import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**
 * Класс для записи пакета {@link IPacket} в канал
 * 
 *
 */
public class PacketOutputStream extends DataOutputStream implements ObjectOutput {

	public PacketOutputStream(OutputStream out) {
		super(out);

	}

	@Override
	public void writeObject(Object obj) throws IOException {
		if (obj instanceof Externalizable) {
			Externalizable ext = (Externalizable) obj;
			ext.writeExternal(this);
			// Flushing after each packet pushes it to the underlying stream at once instead of
			// leaving it buffered.
			flush();
		} else
			throw new NotSerializableException(obj.getClass()
					.getCanonicalName());

	}

}
