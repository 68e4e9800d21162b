/*
 * Receives each single-frame or reassembled message that a channel dispatches.
 */
package com.elvanex.diagnos.iso15765;

public interface ISO15765MessageListener {
	void messageReceived( ISO15765Message message );
}
