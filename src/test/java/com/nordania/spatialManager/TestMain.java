package com.nordania.spatialManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

/**
 * The manager's main window, built on the display as Main.open builds it, once for all tests
 * (again after a test closed it).
 * Every packet the windows transmit is kept in sent, then goes on as in Main.
 */
class TestMain extends Main {
	private static TestMain main;

	final List<ANPacket> sent = new ArrayList<ANPacket>();

	static TestMain get() {
		// A test that closed the main window leaves it disposed; a new one is built.
		if (main == null || main.shell.isDisposed()) {
			main = new TestMain();
			main.display = Display.getDefault();
			main.createContents();
			main.shell.pack();
			main.shell.open();
		}
		// Lets events left by the previous test run before this one starts.
		main.pump(50);
		// A 3D view that an earlier test closed has stopped: two jME canvases starting and stopping at once crash.
		main.pumpUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("jME3 Main")));
		// Cleared after the pumps, so packets sent while settling are not counted in this test.
		main.sent.clear();
		return main;
	}

	@Override
	protected synchronized void transmitData(byte[] data) {
		// The frames are decoded back into packets so tests compare ids and data; a call carrying
		// several packets adds each one.
		ANPacketDecoder decoder = new ANPacketDecoder();
		System.arraycopy(data, 0, decoder.buffer, 0, data.length);
		decoder.bufferLength = data.length;
		ANPacket packet;
		while ((packet = decoder.packetDecode()) != null)
			sent.add(packet);
		// Recorded first, then transmitted as Main does.
		super.transmitData(data);
	}

	/** The last packet of this id that was transmitted, or null. */
	ANPacket lastSent(int id) {
		for (int i = sent.size() - 1; i >= 0; i--)
			if (sent.get(i).id == id)
				return sent.get(i);
		return null;
	}

	/** True when a request (packet 1) for this id was transmitted. */
	boolean requested(int id) {
		for (ANPacket packet : sent)
			if (packet.id == 1 && (packet.data[0] & 0xff) == id)
				return true;
		return false;
	}

	/** The child window of the main window with this title, or null. */
	Shell window(String title) {
		// Only direct child windows of the main window are searched.
		for (Shell child : shell.getShells())
			if (child.getText().equals(title))
				return child;
		return null;
	}

	/** The control and all the controls inside it, in order. */
	static List<Control> controls(Control control) {
		// Depth first: a composite comes before its children, in their order.
		List<Control> controls = new ArrayList<Control>();
		controls.add(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				controls.addAll(controls(child));
		return controls;
	}

	/** The controls of this type inside the control, in order. */
	static <T extends Control> List<T> controls(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : controls(control))
			if (type.isInstance(child))
				found.add(type.cast(child));
		return found;
	}

	/** The texts of the labels, text fields, buttons and combos inside the control, in order. */
	static List<String> texts(Control control) {
		List<String> texts = new ArrayList<String>();
		for (Control child : controls(control))
			if (child instanceof Label)
				texts.add(((Label) child).getText());
			else if (child instanceof Text)
				texts.add(((Text) child).getText());
			else if (child instanceof Button)
				texts.add(((Button) child).getText());
			else if (child instanceof Combo)
				texts.add(((Combo) child).getText());
		return texts;
	}

	/** Presses the push button with this text inside the control. */
	static void press(Control control, String text) {
		for (Button button : controls(control, Button.class))
			if (button.getText().equals(text) && (button.getStyle() & SWT.PUSH) != 0) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		throw new AssertionError("No button " + text);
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
		// Evaluated once more, so a condition met right at the deadline still passes.
		return condition.getAsBoolean();
	}

	/** Posts a press and release (of the mouse button 1 at x, y, or of the key x) to the display, as a user would. */
	void post(int type, int x, int y) {
		Event event = new Event();
		if (type == SWT.MouseDown) {
			// The pointer is moved to x, y first, so the press lands there.
			event.type = SWT.MouseMove;
			event.x = x;
			event.y = y;
			display.post(event);
			event.button = 1;
		} else {
			event.keyCode = x;
			event.character = (char) x;
		}
		event.type = type;
		display.post(event);
		// Relies on SWT's numbering: KeyUp is KeyDown + 1 and MouseUp is MouseDown + 1.
		event.type = type + 1;
		display.post(event);
	}

	/** Hands a packet to processPacket as the readers do. */
	void receive(int id, byte[] data) throws Exception {
		ANPacket packet = new ANPacket(data.length, id);
		System.arraycopy(data, 0, packet.data, 0, data.length);
		processPacket(packet);
		// Gives the window time to run the updates the packet queued.
		pump(20);
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
		}
	}
}
