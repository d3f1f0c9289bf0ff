/*
 * Checks that packet 3 is parsed into DeviceInformation even while its window is closed, and that
 * it is shown once the window opens.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.TypeConversion;

import java.util.List;

import org.junit.Test;

public class DeviceInformationTest {

	@Test
	public void packet3IsKeptWhileClosedAndShownWhenOpen() throws Exception {
		TestMain main = TestMain.get();

		ANPacket packet = new ANPacket(24, 3);
		// Software version, device id, hardware revision, then three serial words shown as 8 hex
		// digits each: 1001, 2002 and 3003 become 000003E9, 000007D2 and 00000BBB, and revision
		// 0x9000 is shown as 36864.
		int[] values = { 7, 4, 0x9000, 1001, 2002, 3003 };
		for (int i = 0; i < 6; i++)
			TypeConversion.int32ToBytes(packet.data, 4 * i, values[i]);

		// Main reads the parsed packet right after update, with the window never opened.
		main.processPacket(packet);
		assertEquals(4, main.deviceInformation.deviceInformation.deviceID);
		assertEquals(0x9000, main.deviceInformation.deviceInformation.hardwareRevision);

		main.deviceInformation.open();
		main.processPacket(packet);
		List<String> expected = List.of("Software Version:", "7", "4", "36864", "000003E9000007D200000BBB");
		assertTrue(main.pumpUntil(() -> TestMain.texts(main.window("Device Information")).containsAll(expected)));
		main.window("Device Information").close();
	}
}
