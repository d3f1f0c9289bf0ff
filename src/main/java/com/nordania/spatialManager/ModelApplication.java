/*
 * Renders one device model and rotates it to follow the orientation given to setState().
 * setState() builds new roll, pitch and yaw quaternions, and simpleUpdate() applies their product
 * to the root node each frame. Both methods are synchronized on the instance, so a frame never
 * reads a half-updated set. The initial quaternions give a 1.57 rad turn about the roll and yaw
 * axes.
 */
package com.nordania.spatialManager;

import com.jme3.app.SimpleApplication;
import com.jme3.light.DirectionalLight;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;

public class ModelApplication extends SimpleApplication{
	Vector3f yawAxis = Vector3f.UNIT_Y;
	Vector3f rollAxis = Vector3f.UNIT_Z;
	Vector3f pitchAxis = Vector3f.UNIT_X;
	private Quaternion rollNext = new Quaternion().fromAngleAxis(1.57f, rollAxis);
	private Quaternion pitchNext = new Quaternion().fromAngleAxis(0, pitchAxis);
	private Quaternion yawNext = new Quaternion().fromAngleAxis(1.57f, yawAxis);

	private String modelPath;

	@Override
	public void simpleInitApp() {
		flyCam.setEnabled(false);
		setDisplayFps(false);
		setDisplayStatView(false);
		setPauseOnLostFocus(false);

		// With the constant 4, the case 0x04 model path is the one loaded.
		switch(4) {
		case 0x03: modelPath = "Models/Orientus/orientus.j3o"; break;
		case 0x04: modelPath = "Models/Spatial_Fog/spatialfog.j3o"; break;
		case 0x05: modelPath = "Models/Spatial_Dual/spatialdual.j3o"; break;
		case 0x0b: modelPath = "Models/Orientus/orientus.j3o"; break;
		case 0x10: modelPath = "Models/Spatial_Fog/spatialfog.j3o"; break;
		case 0x11: modelPath = "Models/Spatial/spatial.j3o"; break;
		case 0x17: modelPath = "Models/Spatial/spatial.j3o"; break;
		default: modelPath = "Models/Spatial/spatial.j3o"; break;
		}

		Spatial spatial = assetManager.loadModel(modelPath);
		spatial.scale(1.0f, 1.0f, 1.0f);
		spatial.setLocalTranslation(0, 0, 0);

		rootNode.attachChild(spatial);
		// In the product yaw × pitch × roll, roll is applied first, then pitch, then yaw.
		rootNode.setLocalRotation(yawNext.mult(pitchNext).mult(rollNext));

		DirectionalLight sun = new DirectionalLight();
		sun.setDirection(new Vector3f(-0.1f,-0.7f,-10.0f));

		rootNode.addLight(sun);
	}

	@Override
	public synchronized void simpleUpdate(float tpf) {
		// Handle orientation
		rootNode.setLocalRotation(yawNext.mult(pitchNext).mult(rollNext));
	}

	/**
	 * Angles are in radians; roll and yaw are negated before use, while pitch is used as given.
	 */
	public synchronized void setState(float roll, float pitch, float yaw) {
		rollNext = new Quaternion().fromAngleAxis(-roll, rollAxis);
		pitchNext = new Quaternion().fromAngleAxis(pitch, pitchAxis);
		yawNext = new Quaternion().fromAngleAxis(-yaw, yawAxis);
	}
}
