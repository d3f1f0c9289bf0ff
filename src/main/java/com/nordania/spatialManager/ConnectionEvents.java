package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;

/**
 * @File ConnectionEvents.java
 * @Brief Connection event handlers
 */

public interface ConnectionEvents {

	/**
	 * @brief Status Message Updated Event
	 * @param[in] statusMessage: status message to display to user
	 */
	public void updateStatusMessage(String statusMessage);
	
	/**
	 * @brief Connection Closed Event
	 */
	public void connectionClosed();
	
	/**
	 * @brief ANPacket Received Event
	 * @param[in] packet: received ANPacket struct
	 */
	public void networkEventANPacketReceived(ANPacket packet);
	
	/**
	 * @param[in] Packets Decoded, Bytes Decoded, Bytes Discarded, LRC Errors, CRC Errors
	 */
	public void networkEventUpdateCommunicationsStatistics(int packetsDecoded, int bytesDecoded, int bytesDiscarded, int lrcErrors, int crcErrors);
}
