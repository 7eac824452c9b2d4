/*
 * Marker type for packets that serialize themselves through Externalizable's writeExternal and
 * readExternal.
 */
package ru.g4.phch2.proto;

import java.io.Externalizable;

public interface IPacket extends Externalizable{
	
}
