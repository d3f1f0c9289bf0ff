package com.nordania.spatialManager;

import static org.junit.Assert.assertTrue;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.nordania.anPackets.TypeConversion;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class Model3DViewTest {

	@Test
	public void packet20OrientationTurnsTheModel() throws Exception {
		TestMain main = TestMain.get();
		main.model3dView.open();
		Shell shell = main.window(main.messages.getString("model_3d"));
		// The scene is reached through the modelApplication field by reflection, to read its root
		// node.
		Field field = Model3DView.class.getDeclaredField("modelApplication");
		field.setAccessible(true);
		ModelApplication model = (ModelApplication) field.get(main.model3dView);

		// Roll, pitch and yaw are floats at 64, 68 and 72. Only pitch keeps its sign in the
		// expected turn.
		byte[] data = new byte[100];
		TypeConversion.floatToBytes(data, 64, 0.3f);
		TypeConversion.floatToBytes(data, 68, -0.2f);
		TypeConversion.floatToBytes(data, 72, 1.0f);
		// The scene turns by yaw, then pitch, then roll; roll and yaw negated.
		Quaternion expected = new Quaternion().fromAngleAxis(-1.0f, Vector3f.UNIT_Y)
				.mult(new Quaternion().fromAngleAxis(-0.2f, Vector3f.UNIT_X)).mult(new Quaternion().fromAngleAxis(-0.3f, Vector3f.UNIT_Z));

		// The canvas takes a few seconds to start; packets keep coming as from the device.
		boolean turned = false;
		for (int i = 0; i < 6 && !turned; i++) {
			// The redraw timeout is cleared before every packet so the loop does not wait on it.
			main.ahrsRedrawTimeout = 0;
			main.receive(20, data);
			// A dot product near 1 means the two rotations almost match. One near -1 is not
			// accepted.
			turned = main.pumpUntil(() -> model.getRootNode().getLocalRotation().dot(expected) > 0.99999f);
		}
		shell.close();
		assertTrue(turned);
	}
}
