package com.nordania.spatialManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

/**
 * The manager's main window, built on the display as Main.open builds it, once for all tests.
 * Every packet the windows transmit is kept in sent, then goes on as in Main.
 */
class TestMain extends Main {
	private static TestMain main;

	final List<ANPacket> sent = new ArrayList<ANPacket>();

	static TestMain get() {
		if (main == null) {
			main = new TestMain();
			main.display = Display.getDefault();
			main.createContents();
			main.shell.pack();
			main.shell.open();
		}
		main.pump(50);
		main.sent.clear();
		return main;
	}

	@Override
	protected synchronized void transmitData(byte[] data) {
		ANPacketDecoder decoder = new ANPacketDecoder();
		System.arraycopy(data, 0, decoder.buffer, 0, data.length);
		decoder.bufferLength = data.length;
		ANPacket packet;
		while ((packet = decoder.packetDecode()) != null)
			sent.add(packet);
		super.transmitData(data);
	}

	/** The last packet of this id that was transmitted, or null. */
	ANPacket lastSent(int id) {
		for (int i = sent.size() - 1; i >= 0; i--)
			if (sent.get(i).id == id)
				return sent.get(i);
		return null;
	}

	/** Runs the display's events for the given time. */
	void pump(long milliseconds) {
		long end = System.currentTimeMillis() + milliseconds;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				sleep();
	}

	/** Runs the display's events until the condition holds, for five seconds at most. */
	boolean pumpUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				sleep();
		return condition.getAsBoolean();
	}

	/** Hands a packet to processPacket as the readers do. */
	void receive(int id, byte[] data) throws Exception {
		ANPacket packet = new ANPacket(data.length, id);
		System.arraycopy(data, 0, packet.data, 0, data.length);
		processPacket(packet);
		pump(20);
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
		}
	}
}
