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
	 * @param[in] ANPacket: received ANPacket struct
	 */
	public void networkEventANPacketReceived(ANPacket ANPacket);
	
	/**
	 * @param[in] Total ANPackets, Divided Bytes, Divided Packets, Undefined Bytes, Undefined Packets
	 */
	public void networkEventUpdateCommunicationsStatistics(int totalPackets, int divideBytes, int dividePackets, int undefinedBytes, int undefinedPackets);
}
