package com.nordania.spatialManager;

import com.jme3.app.SimpleApplication;
import com.jme3.input.ChaseCamera;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Cylinder;
import com.jme3.scene.shape.Dome;

/**
 * 3D model viewer showing the unit, the antenna and the coordinate axes on a car
 */
public class AlignmentModelApplication extends SimpleApplication {
	// Nodes
	private Node axisNode;
	private Node carNode;
	private Node spatialNode;
	private Node antennaNode;
	// Rotations
	private Quaternion axisRotation;
	private Quaternion carRotation;
	private Quaternion spatialRotation;
	private Quaternion antennaRotation;
	// Translations
	private Vector3f axisTranslation;
	private Vector3f carTranslation;
	private Vector3f spatialTranslation;
	private Vector3f antennaTranslation;
	// Model file path
	private String modelPath;
	
	DirectionalLight sun;
	ChaseCamera chaseCam;

	public void simpleInitApp() {
		// Dissable the standard first-person flyCam
		flyCam.setEnabled(false);
		// Turn off the junky perfomance monitors
		setDisplayFps(false);
		setDisplayStatView(false);
		// Stop the program from pausing when not in focus
		setPauseOnLostFocus(false);
		
		// Initialise nodes
		initialiseNodes();
		
		// Select the correct model and scaling based on the hardware platform
		float s = 1.0f;
		// The switch on a constant always takes case 4, so the Spatial FOG model is loaded and s
		// stays 1.0; only the default branch halves the scale.
		switch(4) {
		case 3:
			modelPath = "Models/Orientus/orientus.j3o";
			break;
		case 4:
			modelPath = "Models/Spatial_Fog/spatialfog.j3o";
			break;
		case 5:
			modelPath = "Models/Spatial_Dual/spatialdual.j3o";
			break;
		case 11:
			modelPath = "Models/Orientus/orientus.j3o";
			break;
		case 16:
			modelPath = "Models/Spatial_Fog/spatialfog.j3o";
			break;
		default: // Spatial
			s = 0.5f;
			modelPath = "Models/Spatial/spatial.j3o";
			break;
		}
		// Load the car model and scale
		Spatial car = assetManager.loadModel("Models/Car/car.j3o");
		Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
		mat.getAdditionalRenderState().setWireframe(true);
		mat.setColor("Color", ColorRGBA.Gray);
		car.setMaterial(mat);
		car.scale(0.3f);
		
		// Load the Spatial model and scale
		Spatial spatialUnit = assetManager.loadModel(modelPath);
		// Scale is 0.05 times s, so 0.05 for the chosen model and 0.025 for the default one.
		spatialUnit.scale(0.05f*s);
		// Turns the unit 180 degrees about the vertical Y axis so its face points the way the car
		// faces.
		spatialUnit.setLocalRotation(getQuaternion(0.0f, 180.0f, 0.0f));
		
		// Load the antenna model and scale
		Spatial antenna = assetManager.loadModel("Models/Antenna/antenna.j3o");
		// Turns the antenna -90 degrees about X, which stands it upright in the Y-up frame used by
		// getQuaternion.
		antenna.setLocalRotation(getQuaternion(-90.0f, 0.0f, 0.0f));
		antenna.scale(0.02f);
		
		// Create the scene graph
		rootNode.attachChild(carNode);
			carNode.attachChild(car);
			carNode.attachChild(spatialNode);
			carNode.attachChild(axisNode);
				// The axes and the antenna share axisNode, so the antenna offset is applied in the
				// axis frame (rotated 90 about X and Z) rather than the car frame.
				axisNode.attachChild(getCoordinateAxes());
				axisNode.attachChild(antennaNode);
				spatialNode.attachChild(spatialUnit);						
				antennaNode.attachChild(antenna);
				
		// Stop the camera clipping at short range
		cam.setFrustumPerspective(45, (float)cam.getWidth()/cam.getHeight(), 0.001f, 500);
		
		// Setup the main camera
		chaseCam = new ChaseCamera(cam, inputManager);
		chaseCam.setRotationSpeed(3);
		chaseCam.setZoomSensitivity(0.1f);
		chaseCam.setMinDistance(0.001f);
		chaseCam.setMaxDistance(10);
		chaseCam.setDefaultDistance(0.82f);
		chaseCam.setDefaultVerticalRotation(0.46793473f);
		chaseCam.setDefaultHorizontalRotation(-0.9648435f);
		// The chase camera follows carNode, so moving or rotating the car moves the camera target
		// with it.
		carNode.addControl(chaseCam);
		flyCam.setEnabled(false);
		
		// Create the sun light
		sun = new DirectionalLight();
		sun.setDirection(new Vector3f(-1, 0, 0));
		rootNode.addLight(sun);
	}

    public void simpleUpdate(float tpf) {
        // Fields are copied into the nodes every frame, so updateState only swaps references and
        // never touches the scene graph directly.
        carNode.setLocalTranslation(carTranslation);
        carNode.setLocalRotation(carRotation);
		spatialNode.setLocalTranslation(spatialTranslation);
		spatialNode.setLocalRotation(spatialRotation);
		antennaNode.setLocalTranslation(antennaTranslation);
		antennaNode.setLocalRotation(antennaRotation);
		
		// Update the sun light based on the current camera position
		Vector3f v = new Vector3f(-1, 0, 0);
		// Chase camera angles are in radians and getQuaternion takes degrees, hence the 180/PI
		// factor; horizontal rotation is negated so the light turns with the camera and keeps
		// lighting the visible side.
		Quaternion q = getQuaternion(0.0f, (float) (-chaseCam.getHorizontalRotation()*180.0f/Math.PI), (float) (chaseCam.getVerticalRotation()*180.0f/Math.PI));
		// Rotates v in place; v then becomes the new light direction.
		q.mult(v, v);
		sun.setDirection(v);
    }
	
	/**
	 * When the state is updated, the state is inputted here
	 */
	public void updateState(
			float spatialRoll,
			float spatialPitch,
			float spatialHeading,
			float antennaTranslationX,
			float antennaTranslationY,
			float antennaTranslationZ) {
		
		// Re-orientate to the model axes
		spatialRotation = getQuaternion(-spatialPitch, -spatialHeading, spatialRoll);
		// Scaled to model units
		float antennaScale = 0.6222222f;
		antennaTranslation = new Vector3f(
			antennaScale*antennaTranslationX,
			antennaScale*antennaTranslationY,
			antennaScale*antennaTranslationZ);
	}
	
	/**
	 * Creates the nodes and rotation and translation vectors
	 */
	private void initialiseNodes() {
		// Create nodes for each movable part
		axisNode = new Node("axisPivot");
		// Rotates the axis arrows so X, Y and Z match the unit's body frame rather than the Y-up
		// scene frame.
		axisRotation = getQuaternion(90.0f, 0.0f, 90.0f); // Ensures the axis are orientated correctly
		axisTranslation = new Vector3f(0.0f, 0.0f, 0.0f);
		axisNode.setLocalRotation(axisRotation);
		axisNode.setLocalTranslation(axisTranslation);
		
		carNode = new Node("carPivot");
		carRotation = getQuaternion(0.0f, 0.0f, 0.0f);
		carTranslation = new Vector3f(0.0f, 0.0f, 0.0f);
		carNode.setLocalRotation(carRotation);
		carNode.setLocalTranslation(carTranslation);
		
		spatialNode = new Node("spatialPivot");
		spatialRotation = getQuaternion(0.0f, 0.0f, 0.0f);
		spatialTranslation = new Vector3f(0.0f, 0.0f, 0.0f);
		spatialNode.setLocalTranslation(spatialTranslation);
		spatialNode.setLocalRotation(spatialRotation);
		
		antennaNode = new Node("antennaPivot");
		antennaRotation = getQuaternion(0.0f, 0.0f, 0.0f);
		antennaTranslation = new Vector3f(0.0f, 0.0f, 0.0f);
		antennaNode.setLocalRotation(antennaRotation);
		antennaNode.setLocalTranslation(antennaTranslation);
	}
	
	/**
	 * Gets the coordinate axes
	 */
	private Node getCoordinateAxes() {
		Node pivotNode = new Node("coordinateAxesPivot");
		
		addArrow(pivotNode, "x");
		addArrow(pivotNode, "y");
		addArrow(pivotNode, "z");
		
		return pivotNode;
	}
	
	/**
	 * Adds an arrow for the given axis to the given parent node
	 */
	private void addArrow(Node parentNode, String axis) {
		Geometry g;
		Material mat;
		float shaftRadius = 0.025f;
		float shaftLength = 1.5f;
		float x = 0.0f;
		float y = 0.0f;
		float z = 0.0f;
		ColorRGBA colour = ColorRGBA.Red;
		if (axis.equals("x")) {
			x = 1.0f;
			colour = ColorRGBA.Red;
		} else if (axis.equals("y")) {
			y = 1.0f;
			colour = ColorRGBA.Green;
		} else if (axis.equals("z")) {
			z = 1.0f;
			colour = ColorRGBA.Blue;
		} else
			return;
		// Shaft
		Cylinder c = new Cylinder(100, 100, shaftRadius, shaftLength, true);
		g = new Geometry(axis + "Line", c);
		mat = new Material(assetManager,
	        "Common/MatDefs/Light/Lighting.j3md");
		mat.setBoolean("UseMaterialColors", true);
		mat.setColor("Ambient", colour);
		mat.setColor("Diffuse", colour);
	    
	    g.setMaterial(mat);
	    
	    Node shaftNode = new Node();
	    // For the X arrow this is a 90 degree turn about Y, for Y a -90 degree turn about X, and
	    // for Z none, since the cylinder already runs along Z; the shaft is then centred halfway
	    // along its axis.
	    shaftNode.setLocalRotation(getQuaternion(-y*90.0f, x*90.0f, 0.0f));
	    shaftNode.setLocalTranslation(new Vector3f(x*shaftLength/2, y*shaftLength/2, z*shaftLength/2));
	    
	    shaftNode.attachChild(g);
	    parentNode.attachChild(shaftNode);
	    
	    // Cone
	    Dome d = new Dome(Vector3f.ZERO, 2, 32, 5*shaftRadius, false);
	    g = new Geometry(axis + "Cone", d);
	    mat = new Material(assetManager,
		        "Common/MatDefs/Light/Lighting.j3md");
	    
	    mat.setBoolean("UseMaterialColors", true);
		mat.setColor("Ambient", colour);
		mat.setColor("Diffuse", colour);
		g.setMaterial(mat);
		    
		Node coneNode = new Node();
		// The dome points up Y by default, so X needs -90 about Z, Z needs 90 about X, and Y none;
		// the cone then sits at the shaft tip.
		coneNode.setLocalRotation(getQuaternion(z*90.0f, 0.0f, -x*90.0f));
		coneNode.setLocalTranslation(new Vector3f(x*shaftLength, y*shaftLength, z*shaftLength));
		coneNode.attachChild(g);
		parentNode.attachChild(coneNode);
		
		// Cone base
	    c = new Cylinder(100, 32, 4.8f*shaftRadius, 0.01f, true);
	    g = new Geometry(axis + "ConeBase", c);
	    mat = new Material(assetManager,
		        "Common/MatDefs/Light/Lighting.j3md");
	    
	    mat.setBoolean("UseMaterialColors", true);
		mat.setColor("Ambient", colour);
		mat.setColor("Diffuse", colour);
		g.setMaterial(mat);
		    
		Node coneBaseNode = new Node();
		coneBaseNode.setLocalRotation(getQuaternion(-y*90.0f, x*90.0f, 0.0f));
		coneBaseNode.setLocalTranslation(new Vector3f(x*shaftLength, y*shaftLength, z*shaftLength));
		coneBaseNode.attachChild(g);
		parentNode.attachChild(coneBaseNode);
	}
	
	private Geometry putShape(Mesh shape, Node node, ColorRGBA color) {
		Geometry g = new Geometry("coordinate axis", shape);
	    Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
	    mat.getAdditionalRenderState().setWireframe(true);
	    mat.setColor("Color", color);
	    g.setMaterial(mat);
	    node.attachChild(g);
	    return g;
	}
	
	/**
	 * Returns a quaternion for the angles given in degrees
	 * The Y axis is the vertical axis pointing upwards
	 * The X axis is horizontal so the front flat face of the models should face along this axis by default
	 */
	private Quaternion getQuaternion(float xDeg, float yDeg, float zDeg) {
		// Angles are applied as Y, then X, then Z; changing the order changes the result for any
		// two non-zero angles.
		return (new Quaternion()).fromAngleAxis((float) Math.PI*yDeg/180.0f, Vector3f.UNIT_Y).mult(
				(new Quaternion()).fromAngleAxis((float) Math.PI*xDeg/180.0f, Vector3f.UNIT_X)).mult(
						(new Quaternion()).fromAngleAxis((float) Math.PI*zDeg/180.0f, Vector3f.UNIT_Z));
	}
}
