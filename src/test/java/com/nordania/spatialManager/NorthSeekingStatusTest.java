/*
 * Builds a 28-byte packet 71 and passes it to processPacket directly, then waits for the North
 * Seeking Status window to show every expected label. The word at offset 0 is shown in hex. Bytes
 * 4 to 7 are percentages, with byte 6 left at zero. The angle at offset 8 is converted from
 * radians, and the rates at offsets 16 and 24 from radians per second: π/2 gives 90.000, −π/180
 * gives −1.000000 and π/1800 gives 0.100000.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.TypeConversion;

import java.util.List;

import org.junit.Test;

public class NorthSeekingStatusTest {

	@Test
	public void packet71ShowsInTheWindow() throws Exception {
		TestMain main = TestMain.get();
		main.northSeekingStatus.open();

		ANPacket packet = new ANPacket(28, 71);
		TypeConversion.int16ToBytes(packet.data, 0, 0x0105);
		packet.data[4] = 100;
		packet.data[5] = 50;
		// As a signed byte this is −56. The window must show "200 %", so it reads the byte as
		// unsigned.
		packet.data[7] = (byte) 200;
		TypeConversion.floatToBytes(packet.data, 8, (float) (Math.PI / 2));
		TypeConversion.floatToBytes(packet.data, 16, (float) (-Math.PI / 180));
		TypeConversion.floatToBytes(packet.data, 24, (float) (Math.PI / 1800));
		main.processPacket(packet);
		assertTrue(main.pumpUntil(() -> TestMain.texts(main.window("North Seeking Status")).containsAll(List.of("0x0105", "100 %", "50 %", "0 %", "200 %",
				"90.000 degrees", "-1.000000 degrees/s", "0.100000 degrees/s"))));
		main.window("North Seeking Status").close();
	}
}
