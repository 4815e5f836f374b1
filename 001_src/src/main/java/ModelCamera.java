// 
// Rotation/scaling/translation controller for camera model.
// 
public final class ModelCamera extends Model {

	// Start transformation cumulates everything before this model.
	// Frame transformation is incremental within a frame update. It is used
	// to
	// concatenate all transformations within one frame in the stereo pair.
	// Camera transformation is cumulated over frames. It is used for the
	// camera
	// model transformation.
	public Matrix leftTransform = new Matrix();
	public Matrix rightTransform = new Matrix();
	public Matrix leftDelta = new Matrix();
	public Matrix rightDelta = new Matrix();
	
	public Matrix cameraTransform = new Matrix(4);
	public Matrix inverseCameraTransform = new Matrix(4);
	public Matrix frameDelta = new Matrix(4);
	public Matrix inverseFrameDelta = new Matrix(4);
	
	public int projectionType;
	public int rotationLock;
	public int interactionMode;
	public int viewWidth;
	public int viewHeight;
	
	public Matrix startOffset = new Matrix(4);
	public Matrix endOffset = new Matrix(4);

	// scale is accumulated while zooming but not read
	public double scale = 1.;
	public double zoom;
	public double lastExp;
	public double prevX, prevY, prevSum;
	public Vector3 upAxis = new Vector3(3);
	public Vector3 currentVector = new Vector3(3);
	public Vector3 crossVector = new Vector3(3);
	public double basePoint[] = new double[2];
	public double currentPoint[] = new double[2];
	public DisplayHost host;
	// if view center should be at origin
	public boolean centered = false;
	public int centerOffsetX;
	public int centerOffsetY;
	// cached class object looked up by name in the constructor
	public static Class cameraClass;
	/**
	 * Constructs a camera model working in the given host.
	 * 
	 * @param host
	 *            the host in which this camera is working.
	 */
	public ModelCamera(DisplayHost host) {
		this.host = host;
		rotationLock = 0;
		// initialize only when constructed as exactly this class
		if (getClass() == (cameraClass != null ? cameraClass : (cameraClass = classForName("jv.viewer.PvModelCamera")))) {
			init();
		}
	}
	/**
	 * Reset the up axis and all transformations to identity.
	 */
	public void init() {
		super.init();
		upAxis.set(0, 0, 1);
		leftTransform.setIdentity();
		rightTransform.setIdentity();
		leftDelta.setIdentity();
		rightDelta.setIdentity();
		cameraTransform.setIdentity();
		inverseCameraTransform.setIdentity();
		frameDelta.setIdentity();
		inverseFrameDelta.setIdentity();
	}
	/**
	 * Load a class by name.
	 * 
	 * @param name
	 *            fully qualified class name.
	 * @return the loaded class.
	 */
	public static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	/**
	 * Get camera recomputed from start transform and interactive transforms.
	 * Typically used in interactive viewing to update cursor position which is
	 * measured in the camera model.
	 * 
	 * @return the camera transform after the delta transform was applied.
	 */
	public Matrix getCameraTransform() {
		return cameraTransform;
	}
	/**
	 * Get inverse camera recomputed from start transform and interactive
	 * transforms. Typically used in interactive viewing to update cursor
	 * position which is measured in the world coordinate system.
	 * 
	 * @return the inverse camera transform after the delta transform was
	 *         applied.
	 */
	public Matrix getInverseCameraTransform() {
		return inverseCameraTransform;
	}
	 
	/**
	 * Set method for rotation lock. If the lock is set, dragging translates
	 * the camera instead of rotating it.
	 * 
	 * @param flag
	 *            rotation lock on or off.
	 */
	public void setRotationLock(int flag) {
		rotationLock = flag;
	}
	/**
	 * Set zoom of the camera. The zoom is only changed if both arguments are
	 * positive.
	 * 
	 * @param boxWidth
	 *            must be positive.
	 * @param boxHeight
	 *            the new zoom value, must be positive.
	 */
	public void setZoom(double boxWidth, double boxHeight) {
		if (boxWidth <= 0 || boxHeight <= 0) {
			if (zoom > 0) {
			}
			return;
		}
		zoom = boxHeight;
	}
	/**
	 * Apply starting transform to camera. This transform takes into account the
	 * history of the cameras previous motion. Important in moving with the
	 * mouse.
	 * 
	 * @param m
	 *            global transformation applied
	 */
	public void applyStartTransform(Matrix m) {
		upAxis.set(0, 0, 1);
		if (m != null) {
			cameraTransform.copy(m);
		} else {
			cameraTransform.setIdentity();
		}
		inverseCameraTransform.invert(cameraTransform);
		frameDelta.setIdentity();
		inverseFrameDelta.setIdentity();
	}
	/**
	 * Apply frame transforms for stereo technique. This frame transformation
	 * handles the stereo pair. It is the incremental differences of the
	 * previous frame transformation.
	 * 
	 * @param left
	 *            transformation for left image
	 * @param right
	 *            transformation for right image
	 */
	public void applyFrameTransforms(Matrix left, Matrix right) {
		upAxis.set(0, 0, 1);
		if (left != null) {
			leftTransform.setSize(left.getRowCount(), left.getColumnCount());
			leftTransform.copy(left);
			leftDelta.setSize(left.getRowCount(), left.getColumnCount());
		} else {
			leftTransform.setIdentity();
		}
		if (right != null) {
			rightTransform.setSize(right.getRowCount(), right.getColumnCount());
			rightTransform.copy(right);
			rightDelta.setSize(right.getRowCount(), right.getColumnCount());
		} else {
			rightTransform.setIdentity();
		}
		leftDelta.setIdentity();
		rightDelta.setIdentity();
	}
	/**
	 * Get right transform matrix computed for right image.
	 * 
	 * @return the matrix used for right transformation
	 */
	public Matrix getRightTransform() {
		return rightTransform;
	}
	/**
	 * Get left transform matrix computed for left image.
	 * 
	 * @return the matrix used for left transformation
	 */
	public Matrix getLeftTransform() {
		return leftTransform;
	}
	/**
	 * Set interaction mode like rotating, zooming etc.
	 * 
	 * @param mode
	 *            interaction mode to be set.
	 */
	public void setInteractionMode(int mode) {
		interactionMode = mode;
	}
	/**
	 * Get currently applied interaction mode.
	 * 
	 * @return interaction mode set.
	 */
	public int getInteractionMode() {
		return interactionMode;
	}
	/**
	 * Set view size to given width and height in pixels. The size is only
	 * changed if both values are positive.
	 * 
	 * @param w
	 *            new view width in pixels.
	 * @param h
	 *            new view height in pixels.
	 */
	public void setViewSize(int w, int h) {
		if (w <= 0 || h <= 0) {
			if (viewHeight > 0) {
			}
			return;
		}
		viewWidth = w;
		viewHeight = h;
	}
	/**
	 * Compute and set the plane rotation in given plane (i,j) and angle phi.
	 * 
	 * @param m
	 *            rotation matrix
	 * @param i1
	 *            first index of 2D subspace
	 * @param i2
	 *            second index of 2D subspace
	 * @param phi
	 *            rotation angle in given plane
	 */
	public static void setPlaneRotation(Matrix m, int i1, int i2, double phi) {
		m.setIdentity();
		m.entries[i1][i1] = Math.cos(phi);
		m.entries[i1][i2] = -Math.sin(phi);
		m.entries[i2][i1] = Math.sin(phi);
		m.entries[i2][i2] = Math.cos(phi);
	}
	/**
	 * Optimized fast Compute and set the plane rotation in given plane (i,j)
	 * and angle phi.
	 * 
	 * @param m
	 *            rotation matrix
	 * @param i1
	 *            first index of 2D subspace
	 * @param i2
	 *            second index of 2D subspace
	 * @param phi
	 *            rotation angle in given plane
	 */
	public static void setPlaneRotationFast(Matrix m, int i1, int i2, double phi) {
		m.setIdentity();
		m.entries[i1][i1] = MathUtil.approxCos(phi);
		m.entries[i1][i2] = MathUtil.approxSin(phi);
		m.entries[i2][i1] = MathUtil.approxSin(phi);
		m.entries[i2][i2] = MathUtil.approxCos(phi);
	}
	/**
	 * Set type of projection.
	 * 
	 * @param type
	 *            the type of the projection.
	 */	
	public void setProjectionType(int type) {
		projectionType = type;
	}
	/**
	 * Set the start and end offset matrices which are applied around the
	 * frame transformation.
	 * 
	 * @param cur
	 *            matrix copied to the start offset.
	 * @param start
	 *            matrix copied to the end offset.
	 */
	public void setOffsets(Matrix cur, Matrix start) {
		startOffset.copy(cur);
		endOffset.copy(start);
	}
	// Update paramaters depending on drag in action. This
	// might be rotation or zooming or shifting.
	public void updateDrag(int screenX, int screenY, boolean xyDir) {
		if (!centered) {
			DisplayHost.toUnitCoords(currentPoint, screenX, screenY, viewWidth, viewHeight);
		} else {
			DisplayHost.toUnitCoords(currentPoint, screenX - centerOffsetX + (int) (viewWidth / 2 + .5),
					screenY - centerOffsetY + (int) (viewHeight / 2 + .5),
					viewWidth, viewHeight);
		}
		if (currentPoint[0] == basePoint[0] && currentPoint[1] == basePoint[1]) {
			return;
		}
		double x = currentPoint[0] * Axes.unitLength / 2.;
		double y = currentPoint[1] * Axes.unitLength / 2.;
		double xsum = x + y;
		double dx = x - prevX;
		double dy = y - prevY;
		double dxsum = xsum - prevSum;
		prevX = x;
		prevY = y;
		prevSum = xsum;
		switch (interactionMode) {
		case 0:
			return;
		case 1: // motion of the camera transformation
			frameDelta.setIdentity();
			inverseFrameDelta.setIdentity();
			if (projectionType == 1) {
				double en = Math.exp(currentPoint[0] + currentPoint[1]);
				double sc = en / lastExp;
				scale *= sc;
				lastExp = en;
				frameDelta.entries[0][0] = sc;
				frameDelta.entries[1][1] = sc;
				frameDelta.entries[2][2] = sc;
				inverseFrameDelta.entries[0][0] = 1 / sc;
				inverseFrameDelta.entries[1][1] = 1 / sc;
				inverseFrameDelta.entries[2][2] = 1 / sc;
				cameraTransform.multRight(frameDelta);
				inverseCameraTransform.multLeft(inverseFrameDelta);
				return;
			} else if (projectionType == 4) {
				frameDelta.entries[2][3] = dxsum;
				inverseFrameDelta.entries[2][3] = -dxsum;
			} else if (projectionType == 3
					|| rotationLock != 0) {
				frameDelta.entries[0][3] = dx;
				frameDelta.entries[1][3] = dy;
				inverseFrameDelta.entries[0][3] = -dx;
				inverseFrameDelta.entries[1][3] = -dy;
			} else if (projectionType == 0
					&& rotationLock == 0) {
				currentVector.projectToSphere(currentPoint[0], currentPoint[1]);
				if (xyDir) {
					int ind;
					if (currentPoint[1] == basePoint[1]) {
						ind = 1;
					} else {
						ind = 0;
					}
					if (upAxis.getEntry(ind) != 0) {
						upAxis.setEntry(ind, 0);
						upAxis.normalize();
					}
					currentVector.setEntry(ind, 0);
					currentVector.normalize();
				}
				double val = Vector3.dot(currentVector, upAxis);
				if (val < -1. || val > 1.) {
					return;
				}
				val = 1.5 * Math.acos(val);
				if (val < 1e-10) {
					return;
				}
				// rotate cameraTransform around vector o x upAxis
				// i.e. z-axis x upAxis
				crossVector.cross(upAxis, currentVector);
				upAxis.assign(currentVector);
				if (crossVector.length() < 1e-10) {
					return;
				}
				if (!MathUtil.setRotation(frameDelta, crossVector, val)) {
					return;
				}
				inverseFrameDelta.transpose(frameDelta);
			} else if (projectionType == 17
					&& rotationLock == 0) {
				currentVector.projectToSphere(currentPoint[0], currentPoint[1]);
				int ind1 = -1, ind2 = -1;
				if (currentPoint[0] == basePoint[0]) {
					ind1 = ind2 = 0;
				} else if (currentPoint[1] == basePoint[1]) {
					ind1 = 2;
					ind2 = 1;
				} else {
					return;
				}
				// project on plane on x1=0 or x2==0
				currentVector.setEntry(ind2, 0);
				if (!currentVector.normalize()) {
					return;
				}
				if (upAxis.getEntry(ind2) != 0) {
					upAxis.setEntry(ind2, 0);
					if (!upAxis.normalize()) {
						upAxis.assign(currentVector);
						return;
					}
				}
				double val = Vector3.dot(currentVector, upAxis);
				if (val < -1. || val > 1.) {
					return;
				}
				val = 1.5 * Math.acos(val);
				if (val < 1e-10) {
					upAxis.assign(currentVector);
					return;
				}
				// rotate cameraTransform around vector o x upAxis
				// i.e. z-axis x upAxis projected to x1=0
				crossVector.cross(upAxis, currentVector);
				if (crossVector.getEntry(ind2) < 0) {
					crossVector.setEntry(ind1, -1);
				} else {
					crossVector.setEntry(ind1, 1);
				}
				crossVector.setEntry((ind1 + 1) % 3, 0);
				crossVector.setEntry((ind1 + 2) % 3, 0);
				upAxis.assign(currentVector);
				if (!MathUtil.setRotation(frameDelta, crossVector, val)) {
					return;
				}
				inverseFrameDelta.transpose(frameDelta);
			} else {
				return;
			}
			if (host.usesDirectTransform() || (projectionType == 17 && rotationLock == 0)) {
				cameraTransform.multRight(frameDelta);
				inverseCameraTransform.multLeft(inverseFrameDelta);
			} else {
				cameraTransform.multLeft(startOffset);
				inverseCameraTransform.multRight(endOffset);
				if (centered && projectionType == 0 && rotationLock == 0) {
						cameraTransform.multLeft(frameDelta, 3);
						inverseCameraTransform.multRight(inverseFrameDelta,3);
				} else {
						cameraTransform.multLeft(frameDelta);
						inverseCameraTransform.multRight(inverseFrameDelta);
				}
				cameraTransform.multLeft(endOffset);
				inverseCameraTransform.multRight(startOffset);
			}
			break;
		case 2: // motion of the left and right frame transformations
			double phi, psi;
			x = dx / Axes.unitLength;
			y = dy / Axes.unitLength;
			double seq = dxsum / Axes.unitLength;
			int end = leftDelta.getSize() - 1;
			leftDelta.setIdentity();
			rightDelta.setIdentity();
			int rotmode = host.getRotationMode();
			if (projectionType == 1) {
				double en = Math.exp(currentPoint[0] + currentPoint[1]);
				double sc = en / lastExp;
				for (int i = 0; i < end; i++) {
					leftDelta.entries[i][i] = sc;
					rightDelta.entries[i][i] = 1 / sc;
				}
				scale *= sc;
				lastExp = en;
			} else if (projectionType == 3) {
				if (rotmode == 0) {
					leftDelta.entries[0][end] = x;
					rightDelta.entries[0][end] = -x;
				} else if (rotmode == 1 || rotmode == 3 || rotmode == 6
						|| rotmode == 9) {
					leftDelta.entries[0][end] = x;
					leftDelta.entries[1][end] = y;
					rightDelta.entries[0][end] = -x;
					rightDelta.entries[1][end] = -y;
				} else if (rotmode == 2) {
					phi = -Math.PI * x;
					setPlaneRotation(leftDelta, 0, end - 1, phi);
					rightDelta.transpose(leftDelta);
				} else if (rotmode == 4 || rotmode == 7 || rotmode == 10) {
					phi = -Math.PI * x;
					psi = -Math.PI * y;
					Matrix m = new Matrix(end + 1);
					setPlaneRotation(m, 0, end - 1, phi);
					setPlaneRotation(leftDelta, 1, end - 1, psi);
					leftDelta.multRight(m);
					rightDelta.transpose(leftDelta);
				} else if (rotmode == 5 || rotmode == 8 || rotmode == 11) {
					Matrix m = new Matrix(end + 1);
					setPlaneRotationFast(m, 0, end - 1, x);
					setPlaneRotationFast(leftDelta, 1, end - 1, y);
					leftDelta.multRight(m);
					rightDelta.transpose(leftDelta);
				}
			} else if (projectionType == 4) {
				if (rotmode == 3) {
					leftDelta.entries[2][end] = seq;
					rightDelta.entries[2][end] = -seq;
				} else if (rotmode == 7) {
					phi = -Math.PI * seq;
					setPlaneRotation(leftDelta, 2, end - 1, phi);
					rightDelta.transpose(leftDelta);
				} else if (rotmode == 10) {
					phi = -Math.PI * x;
					psi = -Math.PI * y;
					Matrix m = new Matrix(end + 1);
					setPlaneRotation(m, 2, end - 1, phi);
					setPlaneRotation(leftDelta, 3, end - 1, psi);
					leftDelta.multRight(m);
					rightDelta.transpose(leftDelta);
				} else if (rotmode == 1 || rotmode == 2 || rotmode == 4
						|| rotmode == 5) {
					phi = -Math.PI * seq;
					setPlaneRotation(leftDelta, 0, 1, phi);
					rightDelta.transpose(leftDelta);
				} else if (rotmode == 6 || rotmode == 9) {
					leftDelta.entries[2][end] = x;
					rightDelta.entries[2][end] = -x;
					leftDelta.entries[3][end] = y;
					rightDelta.entries[3][end] = -y;
				} else if (rotmode == 8) {
					setPlaneRotationFast(leftDelta, 2, end - 1, seq);
					rightDelta.transpose(leftDelta);
				} else if (rotmode == 11) {
					Matrix m = new Matrix(end + 1);
					setPlaneRotationFast(m, 2, end - 1, seq);
					setPlaneRotationFast(leftDelta, 3, end - 1, seq);
					leftDelta.multRight(m);
					rightDelta.transpose(leftDelta);
				}
			} else if (projectionType == 0) {
				if (rotmode == 0) {
					return;
				}
				currentVector.projectToSphere(currentPoint[0], currentPoint[1]);
				int ind;
				if (xyDir) {
					if (currentPoint[1] == basePoint[1]) {
						ind = 1;
					} else {
						ind = 0;
					}
					if (upAxis.getEntry(ind) != 0) {
						upAxis.setEntry(ind, 0);
						upAxis.normalize();
					}
					currentVector.setEntry(ind, 0);
					currentVector.normalize();
				}
				double val = Vector3.dot(currentVector, upAxis);
				if (val < -1. || val > 1.) {
					return;
				}
				val = 1.5 * Math.acos(val);
				if (val < 1e-10) {
					return;
				}
				if (rotmode == 1 || rotmode == 5 || rotmode == 2) {
					// rotate in the xy plane, the sign follows the
					// horizontal drag direction
					if (currentVector.getEntry(0) < upAxis.getEntry(0)) {
						val = -val;
					}
					setPlaneRotation(leftDelta, 0, 1, val);
				} else {
					// rotate around the cross product of up axis and
					// current vector
					crossVector.cross(upAxis, currentVector);
					if (crossVector.length() < 1e-10) {
						return;
					}
					if (!MathUtil.setRotation(leftDelta, crossVector, val)) {
						return;
					}
				}
				upAxis.assign(currentVector);
				rightDelta.transpose(leftDelta);
			}
			break;
		default:
			break;
		}
		leftTransform.multRight(leftDelta);
		rightTransform.multLeft(rightDelta);
	}
	// begin a drag action in render loop and store
	// drag parameters
	public void beginDrag(int screenX, int screenY) {
		if (!centered) {
			DisplayHost.toUnitCoords(basePoint, screenX, screenY, viewWidth, viewHeight);
		} else {
			DisplayHost.toUnitCoords(basePoint, screenX - centerOffsetX + (int) (viewWidth / 2 + .5),
					screenY - centerOffsetY + (int) (viewHeight / 2 + .5),
					viewWidth, viewHeight);
		}
		lastExp = Math.exp(basePoint[0] + basePoint[1]);
		prevX = basePoint[0] * Axes.unitLength / 2.;
		prevY = basePoint[1] * Axes.unitLength / 2.;
		prevSum = prevX + prevY;
		upAxis.projectToSphere(basePoint[0], basePoint[1]);
	}
	// Apply camera transformation in current interaction mode.
	public void applyInteraction() {
		switch (getInteractionMode()) {
		case 0:
			break;
		case 1:
			if (host.usesDirectTransform()) {
				cameraTransform.multRight(frameDelta);
				inverseCameraTransform.multLeft(inverseFrameDelta);
			} else {
				cameraTransform.multLeft(startOffset);
				inverseCameraTransform.multRight(endOffset);
				if (centered && projectionType==0) {
						cameraTransform.multLeft(frameDelta, 3);
						inverseCameraTransform.multRight(inverseFrameDelta,3);
				} else {
						cameraTransform.multLeft(frameDelta);
						inverseCameraTransform.multRight(inverseFrameDelta);
				}
				cameraTransform.multLeft(endOffset);
				inverseCameraTransform.multRight(startOffset);
			}
			break;
		case 2:
			leftTransform.multRight(leftDelta);
			rightTransform.multLeft(rightDelta);
			break;
		}
	}
} // end of ModelCamera
