/**
    The ModelCamera contains in viewMatrix and inverseViewMatrix the global
    model matrices and has a pendingMatrix and pendingInverse.
    Rotation/scaling/translation controller for camera model: a mouse drag
    rotates, scales or translates the pending matrices (interaction 1) or the
    view matrices (interaction 2).
 */
public final class ModelCamera extends PsObject {

	// cached class object looked up by name in the constructor
	public static Class modelCameraClass = null;

	public int coordinateMode;

	/** A nonzero mode makes dragging translate instead of rotate. */
	public int mode;

	// Start transformation cumulates everything before this model.
	// Frame transformation is incremental within a frame update.
	// Camera transformation is cumulated over frames. It is used for the camera
	// model transformation.
	// Here the frame transformation is viewMatrix with its delta matrices, the
	// camera transformation pendingMatrix with its step matrices.
	/** Main rotation matrix.*/
	public Matrix viewMatrix;
	/** Main inverse rotation matrix.*/
	public Matrix inverseViewMatrix;
	/** Delta rotation matrix.*/
	public Matrix deltaMatrix;
	/** Delta inverse rotation matrix.*/
	public Matrix inverseDeltaMatrix;
	/** Actually used rotation matrix. */
	public Matrix pendingMatrix;
	public Matrix pendingInverse;
	/** Currently applied rotation matrix.*/
	public Matrix stepMatrix;
	public Matrix stepInverse;
	/** Temporarily used rotation matrix.*/
	public Matrix tempRotation;
	/** Matrices set by setTargets, applied around the step matrices. */
	public Matrix targetMatrix;
	public Matrix targetInverse;

	/** Interaction mode: 0 none, 1 updates the pending matrices, 2 updates the view matrices.*/
	public int interaction;
	public double limit;
	// zoom is accumulated while zooming but not read
	public double zoom=1;

	public double lastExp;
	public double lastDX;
	public double lastDY;
	public double lastDSum;

	/** Width of the viewport in pixels.*/
	public int viewportWidth;
	/** Height of the viewport in pixels.*/
	public int viewportHeight;

	public PdVector startVector = new PdVector(3);
	public PdVector currentVector = new PdVector(3);
	public PdVector axisVector = new PdVector(3);
	/** Start and current position of the drag.*/

	public double startPosition[] = new double[2];
	public double currentPosition[] = new double[2];

	/** Owning view mapper.*/
	public ViewMapper owner;
	/** Map positions relative to the offset. */
	public boolean useOffset           = true;
	/** Offset in viewer window. */
	public int offsetX;
	public int offsetY;
	/** Center of scaling and rotation. */
	public PdVector rotationCenter = new PdVector(3);
	public PdVector dragCenter = new PdVector(3);
	public PdVector pendingCenter = new PdVector(3);

	/**
	 * Constructs a camera model working in the given view mapper.
	 * 
	 * @param owner
	 *            the view mapper in which this camera is working.
	 */
	public ModelCamera(ViewMapper owner)  {
		viewMatrix = new Matrix();
		inverseViewMatrix = new Matrix();
		deltaMatrix = new Matrix();
		inverseDeltaMatrix = new Matrix();
		pendingMatrix = new Matrix(4);
		pendingInverse = new Matrix(4);
		stepMatrix = new Matrix(4);
		stepInverse = new Matrix(4);
		tempRotation = new Matrix(4);
		targetMatrix = new Matrix(4);
		targetInverse = new Matrix(4);

		currentVector = new PdVector(3);

		axisVector = new PdVector(3);
		startPosition = new double[2];
		currentPosition = new double[2];

		this.owner = owner;

		mode = 0;

		// initialize only when not constructed as a subclass.
		Class cls = (modelCameraClass != null) ? modelCameraClass : (modelCameraClass = loadClass("ModelCamera"));
		if (getClass() == cls)
			init();
	}
	/**
	 * Set method for rotation lock. If the lock is set, dragging translates
	 * the camera instead of rotating it.
	 * 
	 * @param newMode
	 *            rotation lock on (nonzero) or off.
	 */
	public void setMode(int newMode) { mode = newMode; }
	/**
	 * Reset the start vector and all transformations to identity.
	 */
	public void init() {
		super.init();

		startVector.set(0.0, 0.0, 1.0);
		viewMatrix.setIdentity();
		inverseViewMatrix.setIdentity();
		deltaMatrix.setIdentity();
		inverseDeltaMatrix.setIdentity();
		pendingMatrix.setIdentity();
		pendingInverse.setIdentity();
		stepMatrix.setIdentity();
		stepInverse.setIdentity();
	}
	/**
	 * Load a class by name.
	 * 
	 * @param name
	 *            fully qualified class name.
	 * @return the loaded class.
	 */
	public static Class loadClass(String name)	{
		try	{
			return Class.forName(name);
		} catch(ClassNotFoundException e)	{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	/**
	 * Set the limit of the camera. The limit is only changed if both arguments are
	 * positive.
	 * 
	 * @param replace
	 *            must be positive.
	 * @param limit
	 *            the new limit value, must be positive.
	 */
	public void setLimit(double replace, double limit) {
		if (!(replace <= 0.) && !(limit <= 0.)) {
			this.limit = limit;
			return;
		}
		if (this.limit > 0.) {}
	}
	/**
	 * Apply starting transform to camera. This transform takes into account the
	 * history of the cameras previous motion. Important in moving with the
	 * mouse. A null matrix resets to identity.
	 * 
	 * @param pending
	 *            global transformation applied
	 */
	public void applyMatrix(Matrix pending) {
		startVector.set(0.0, 0.0, 1.0);
		if (pending != null) {
			pendingMatrix.copyFrom(pending);
		} else {
			pendingMatrix.setIdentity();
		}
		pendingInverse.invertAffine(pendingMatrix);
		stepMatrix.setIdentity();
		stepInverse.setIdentity();
	}
	/** Update the view matrices and reset the delta matrices.*/
	public void updateMatrices(Matrix view, Matrix inverse) {
		startVector.set(0.0, 0.0, 1.0);
		if (view != null) {
			viewMatrix.resize(view.getRows(), view.getCols());
			viewMatrix.copyFrom(view);
			deltaMatrix.resize(view.getRows(), view.getCols());
		} else {
			viewMatrix.setIdentity();
		}
		if (inverse != null) {
			inverseViewMatrix.resize(inverse.getRows(), inverse.getCols());
			inverseViewMatrix.copyFrom(inverse);
			inverseDeltaMatrix.resize(inverse.getRows(), inverse.getCols());
		} else {
			inverseViewMatrix.setIdentity();
		}
		deltaMatrix.setIdentity();
		inverseDeltaMatrix.setIdentity();
	}
	/**
	 * Get camera recomputed from start transform and interactive transforms.
	 * Typically used in interactive viewing to update cursor position which is
	 * measured in the camera model.
	 * 
	 * @return the pending matrix after the step matrix was applied.
	 */
	public Matrix getPendingMatrix() { return pendingMatrix; }
	/**
	 * Get inverse camera recomputed from start transform and interactive
	 * transforms. Typically used in interactive viewing to update cursor
	 * position which is measured in the world coordinate system.
	 * 
	 * @return the inverse pending matrix after the step matrix was
	 *         applied.
	 */
	public Matrix getPendingInverse() { return pendingInverse; }
	/** Get inverse view matrix. */
	public Matrix getInverseViewMatrix() { return inverseViewMatrix; }
	/** Get global view matrix. */
	public Matrix getViewMatrix() { return viewMatrix; }
	
	/** Set actual interaction mode.
	  */
	public void setInteraction(int value) { interaction = value; }
	/**
	 * Get currently applied interaction mode.
	 * 
	 * @return interaction mode set.
	 */
	public int getInteraction() { return interaction; }
	/** Set the coordinate mode used during interaction.
	*/
	public void setCoordinateMode(int newMode) {
		coordinateMode = newMode;
	}
	/**
	 * Set view size to given width and height in pixels. The size is only
	 * changed if both values are positive.
	 * 
	 * @param width
	 *            new view width in pixels.
	 * @param height
	 *            new view height in pixels.
	 */
	public void setViewport(int width, int height) {
		if (width > 0 && height > 0) {
			viewportWidth = width;
			viewportHeight = height;
			return;
		}
		if (viewportHeight > 0) {}
	}
	/**
	 * Set the start and end offset matrices which are applied around the
	 * step matrices.
	 * 
	 * @param pending
	 *            matrix copied to the start offset.
	 * @param inverse
	 *            matrix copied to the end offset.
	 */
	public void setTargets(Matrix pending, Matrix inverse) {
		targetMatrix.copyFrom(pending);
		targetInverse.copyFrom(inverse);
	}
	// begin a drag action in render loop and store
	// drag parameters
	public void onPress(int newX, int newY) {
		if (!useOffset)
			ViewMapper.toUnitCoordinates(startPosition, newX, newY, viewportWidth, viewportHeight);
		else
			ViewMapper.toUnitCoordinates(startPosition,
				newX-offsetX+(int)(viewportWidth/2+.5), newY-offsetY+(int)(viewportHeight/2+.5),
				viewportWidth, viewportHeight);
		lastExp=Math.exp(startPosition[0]+startPosition[1]);
		lastDX = startPosition[0] * TrackballView.UNIT_SIZE/2;
		lastDY = startPosition[1] * TrackballView.UNIT_SIZE/2;
		lastDSum= lastDX+lastDY;
		startVector.mapFromPlane(startPosition[0], startPosition[1]);
		switch (getInteraction()) {
			case 1:
				if (coordinateMode == 1
					|| coordinateMode == 4
					|| coordinateMode == 3
					|| mode != 0)
				{ // scaling and translation need no preparation
				} else if (coordinateMode == 0 && mode == 0) {
					pendingCenter.multiplyMatrixVector(pendingMatrix, rotationCenter, true);
					dragCenter.multiplyMatrixVector(targetMatrix, pendingCenter, true);
				} else if (coordinateMode != 17 || mode != 0) {
					return;
				}
				if (!owner.isLeftHanded() && coordinateMode == 17 && mode != 0)
					return;
				break;
			default:
				break;
		}
	}
	// Update paramaters depending on drag in action. This
	// might be rotation or zooming or shifting.
	public void onDrag(int newX, int newY, boolean horizontal, int button) {
		if (!useOffset)
			ViewMapper.toUnitCoordinates(currentPosition, newX, newY, viewportWidth, viewportHeight);
		else
			ViewMapper.toUnitCoordinates(currentPosition,
				newX-offsetX+(int)(viewportWidth/2+.5), newY-offsetY+(int)(viewportHeight/2+.5),
				viewportWidth, viewportHeight);
		if (currentPosition[0] == startPosition[0] && currentPosition[1] == startPosition[1])
			return; // no movement at all
		double currentDX = currentPosition[0] * TrackballView.UNIT_SIZE/2;
		double currentDY = currentPosition[1] * TrackballView.UNIT_SIZE/2;
		double currentDSum = currentDX + currentDY;
		double dX = currentDX - lastDX;
		double dY = currentDY - lastDY;
		double dSum = currentDSum - lastDSum;
		lastDX = currentDX;
		lastDY = currentDY;
		lastDSum = currentDSum;
		double dragURatio;
		switch (getInteraction()) {
			case 0:
				return;
			case 1: // motion of the camera transformation
				stepMatrix.setIdentity();
				stepInverse.setIdentity();
				if (coordinateMode == 1) {
					double exp = Math.exp(currentPosition[0]+currentPosition[1]);
					double ratio = exp/lastExp;
					double inverseRatio = 1/ratio;
					zoom *= ratio;
					// scale about the center
					for (int m=0; m<3; m++) {
						stepMatrix.data[m][m] = ratio;
						stepInverse.data[m][m] = inverseRatio;
					}
					for (int m = 0; m < 3; m++) {
						stepMatrix.data[m][3] += (1. - ratio)*rotationCenter.data[m];
						stepInverse.data[m][3] += (1. - inverseRatio)*rotationCenter.data[m];
					}
					pendingMatrix.multiplyBy(stepMatrix);
					pendingInverse.multiplyByLeft(stepInverse);
					lastExp = exp;
					return;
				} else if (coordinateMode == 4) {
					stepMatrix.data[2][3] += dSum;
					stepInverse.data[2][3] += -dSum;
				} else if (coordinateMode == 3 || mode != 0) {
					stepMatrix.data[0][3] += dX;
					stepMatrix.data[1][3] += dY;
					stepInverse.data[0][3] += -dX;
					stepInverse.data[1][3] += -dY;
				} else if (coordinateMode == 0 && mode == 0) {
					currentVector.mapFromPlane(currentPosition[0], currentPosition[1]);
					if (horizontal) {
						// restrict the rotation by clearing one coordinate.
						int m=0;
						if (button == 2)
							m = 1;
						if (startVector.valueAt(m) != 0.) {
							startVector.setAt(m, 0.);
							startVector.normalize();
						}
						currentVector.setAt(m, 0.);
						currentVector.normalize();
					}
					double cosinus = PdVector.dot(currentVector, startVector);
					if (cosinus < -1.0 || cosinus > 1.0)
						return;
					double angle = 1.5 * Math.acos(cosinus);
					if (angle < 1.e-10)
						return;
					// rotate around vector startVector x currentVector
					axisVector.cross(startVector, currentVector);
					startVector.copyFrom(currentVector);
					if (axisVector.length() < 1e-10)
						return;
					tempRotation.setIdentity();
					if (!DepthBuffer.setAxisRotation(tempRotation, axisVector, angle))
						return;
					// rotate about the drag center
					for (int i = 0; i < 3; i++)
						stepMatrix.data[i][3] += -dragCenter.valueAt(i);
					stepMatrix.multiplyByLeft(tempRotation);
					for (int i = 0; i < 3; i++)
						stepMatrix.data[i][3] += dragCenter.valueAt(i);
					stepInverse.invertAffine(stepMatrix);
				} else if (coordinateMode == 17 && mode == 0) {
					currentVector.mapFromPlane(currentPosition[0], currentPosition[1]);
					int zInd, yInd, sInd, tInd;
					if (button == 1) {
						zInd = 0;
						yInd = 0;
						sInd = 0;
						tInd = 0;
					} else if (button == 2) {
						zInd = 2;
						yInd = 1;
						sInd = 0;
						tInd = 1;
					} else // in this case this is not reasonable
						return;
					// project on plane on x1=0 or x2==0
					currentVector.setAt(yInd, 0.);
					if (!currentVector.normalize())
						return;
					if (startVector.valueAt(tInd) != 0.) {
						startVector.setAt(tInd, 0.);
						if (!startVector.normalize()) {
							startVector.copyFrom(currentVector);
							return;
						}
					}
					double cosinus = PdVector.dot(currentVector, startVector);
					if (cosinus < -1.0 || cosinus > 1.0)
						return;
					double angle = 1.5 * Math.acos(cosinus);
					if (angle < 1.e-10) {
						startVector.copyFrom(currentVector);
						return;
					}
					axisVector.cross(startVector, currentVector);
					if (axisVector.valueAt(tInd) < 0)
						axisVector.setAt(zInd, -1.);
					else
						axisVector.setAt(zInd, 1.);
					axisVector.setAt((zInd + 1) % 3, 0.);
					axisVector.setAt((zInd + 2) % 3, 0.);
					startVector.copyFrom(currentVector);
					tempRotation.setIdentity();
					if (!DepthBuffer.setAxisRotation(tempRotation, axisVector, angle))
						return;
					for (int i = 0; i < 3; i++)
						stepMatrix.data[i][3] += -rotationCenter.valueAt(i);
					stepMatrix.multiplyByLeft(tempRotation);
					for (int i = 0; i < 3; i++)
						stepMatrix.data[i][3] += rotationCenter.valueAt(i);
					stepInverse.invertAffine(stepMatrix);
				} else {
					return;
				}
				if (!owner.isLeftHanded() && (coordinateMode != 17 || mode != 0)) {
					// apply the step between the target matrix and its inverse
					pendingMatrix.multiplyByLeft(targetMatrix);
					pendingInverse.multiplyBy(targetInverse);
					if (useOffset && coordinateMode == 0 && mode == 0) {
						pendingMatrix.multiplyByLeft(stepMatrix, 4);
						pendingInverse.multiplyBy(stepInverse, 4);
					} else {
						pendingMatrix.multiplyByLeft(stepMatrix);
						pendingInverse.multiplyBy(stepInverse);
					}
					pendingMatrix.multiplyByLeft(targetInverse);
					pendingInverse.multiplyBy(targetMatrix);
				} else {
					pendingMatrix.multiplyBy(stepMatrix);
					pendingInverse.multiplyByLeft(stepInverse);
				}
				return;
			case 2: // motion of the view matrices
				dragURatio = -Math.PI;
				dX = dX / TrackballView.UNIT_SIZE;
				dY = dY / TrackballView.UNIT_SIZE;
				dSum = dSum / TrackballView.UNIT_SIZE;
				int m = deltaMatrix.squareSize()-1;
				int i=0;
				deltaMatrix.setIdentity();
				inverseDeltaMatrix.setIdentity();
				int displayMode = owner.getDisplayMode();
				if (coordinateMode == 1) {
					double exp = Math.exp(currentPosition[0]+currentPosition[1]);
					double ratio = exp/lastExp;
					double inverseRatio = 1/ratio;
					// scale the diagonal
					for (i=0; i<m; i++){
						deltaMatrix.data[i][i]=ratio;
						inverseDeltaMatrix.data[i][i]=inverseRatio;
					}
					zoom *= ratio;
					lastExp = exp;
					break;
				} else if (coordinateMode == 4) {
					switch (displayMode) {
						case 3:
							deltaMatrix.data[2][m]  = dSum;
							inverseDeltaMatrix.data[2][m]  = -dSum;
							break;
						case 6:
						case 9:
							deltaMatrix.data[2][m]  = dX;
							inverseDeltaMatrix.data[2][m]  = -dX;
							deltaMatrix.data[3][m]  = dY;
							inverseDeltaMatrix.data[3][m]  =-dY;
							break;
						case 1:
						case 2:
						case 4:
						case 5:
							setPlaneRotation(deltaMatrix, 0, 1, dragURatio*dSum);
							inverseDeltaMatrix.transposeFrom(deltaMatrix);
							break;
						case 7:
							setPlaneRotation(deltaMatrix, 2, m-1, dragURatio*dSum);
							inverseDeltaMatrix.transposeFrom(deltaMatrix);
							break;
						case 10:{
							Matrix temp = new Matrix(m+1);
							setPlaneRotation(temp, 2, m-1, dragURatio*dX);
							setPlaneRotation(deltaMatrix, 3, m-1, dragURatio*dY);
							deltaMatrix.multiplyBy(temp);
							inverseDeltaMatrix.transposeFrom(deltaMatrix);
							}
							break;
						case 8:
							setHyperbolicRotation(deltaMatrix, 2, m-1, dSum);
							inverseDeltaMatrix.transposeFrom(deltaMatrix);
							break;
						case 11:
							Matrix temp = new Matrix(m+1);
							setHyperbolicRotation(temp, 2, m-1, dX);
							setHyperbolicRotation(deltaMatrix, 3, m-1, dY);
							deltaMatrix.multiplyBy(temp);
							inverseDeltaMatrix.transposeFrom(deltaMatrix);
							break;
					}
					break;
				} else if (coordinateMode == 3 || mode != 0) {
					switch (displayMode) {
						case 0:
							deltaMatrix.data[0][m]  = dX;
							inverseDeltaMatrix.data[0][m] = -dX;
							break;
						case 1:
						case 3:
						case 6:
						case 9:
							deltaMatrix.data[0][m]  = dX;
							deltaMatrix.data[1][m]  = dY;
							inverseDeltaMatrix.data[0][m] = -dX;
							inverseDeltaMatrix.data[1][m]  =-dY;
							break;
						case 2:
							setPlaneRotation(deltaMatrix, 0, m-1, dragURatio*dX);
							inverseDeltaMatrix.transposeFrom(deltaMatrix);
							break;
						case 4:
						case 7:
						case 10:{
							Matrix temp = new Matrix(m+1);
							setPlaneRotation(temp, 0, m-1, dragURatio*dX);
							setPlaneRotation(deltaMatrix, 1, m-1, dragURatio*dY);
							deltaMatrix.multiplyBy(temp);
							inverseDeltaMatrix.transposeFrom(deltaMatrix);
								}
						break;
						case 5:
						case 8:
						case 11:
							Matrix temp = new Matrix(m+1);
							setHyperbolicRotation(temp, 0, m-1, dX);
							setHyperbolicRotation(deltaMatrix, 1, m-1, dY);
							deltaMatrix.multiplyBy(temp);
							inverseDeltaMatrix.transposeFrom(deltaMatrix);
							break;
					}
					break;
				 } else if (coordinateMode == 0 && mode == 0) {
					if (displayMode == 0)
						return;
					currentVector.mapFromPlane(currentPosition[0], currentPosition[1]);
					if (horizontal) {
						// restrict the rotation by clearing one coordinate.
						i=0;
						if (button == 2)
							i = 1;
						if (startVector.valueAt(i) != 0.) {
							startVector.setAt(i, 0.);
							startVector.normalize();
						}
						currentVector.setAt(i, 0.);
						currentVector.normalize();
					}
					double cosinus = PdVector.dot(currentVector, startVector);
					if (cosinus < -1.0 || cosinus > 1.0)
						return;
					double angle = 1.5 * Math.acos(cosinus);
	
					if (angle < 1.e-10)
						return;
					switch (displayMode) {
						case 1:
						case 5:
						case 2:
							// rotate in the xy plane, the sign follows the
							// horizontal drag direction
							if (currentVector.valueAt(0) < startVector.valueAt(0))
								angle = -angle;
							setPlaneRotation(deltaMatrix, 0, 1, angle);
							break;
						default: {
							// rotate around the cross product of start vector and
							// current vector
							axisVector.cross(startVector, currentVector);
							if (axisVector.length() < 1e-10)
								return;
							if (!DepthBuffer.setAxisRotation(deltaMatrix, axisVector, angle))
								return;
							}
							break;
					}
					startVector.copyFrom(currentVector);
					inverseDeltaMatrix.transposeFrom(deltaMatrix);
				} else if (coordinateMode == 17 && mode == 0) {
					if (displayMode == 0)
						return;
					currentVector.mapFromPlane(currentPosition[0], currentPosition[1]);
					int zInd, yInd, sInd, tInd;
					if (button == 1) {
						zInd = 0;
						yInd = 0;
						sInd = 0;
						tInd = 0;
					} else if (button == 2) {
						zInd = 2;
						yInd = 1;
						sInd = 0;
						tInd = 1;
					} else // in this case this is not reasonable
						return;
					// project on plane on x1=0 or x2==0
					currentVector.setAt(yInd, 0.);
					if (!currentVector.normalize())
						return;
					if (startVector.valueAt(tInd) != 0.) {
						startVector.setAt(tInd, 0.);
						if (!startVector.normalize()) {
							startVector.copyFrom(currentVector);
							return;
						}
					}
					double cosinus = PdVector.dot(currentVector, startVector);
					if (cosinus < -1.0 || cosinus > 1.0)
						return;
					double angle = 1.5 * Math.acos(cosinus);
					if (angle < 1.e-10) {
						startVector.copyFrom(currentVector);
						return;
					}
					axisVector.cross(startVector, currentVector);
					if (axisVector.valueAt(tInd) < 0)
						axisVector.setAt(zInd, -1.);
					else
						axisVector.setAt(zInd, 1.);
					axisVector.setAt((zInd + 1) % 3, 0.);
					axisVector.setAt((zInd + 2) % 3, 0.);
					startVector.copyFrom(currentVector);
					if (!DepthBuffer.setAxisRotation(deltaMatrix, axisVector, angle))
						return;
					inverseDeltaMatrix.transposeFrom(deltaMatrix);
				} else 
					break;
				break;
		}
		viewMatrix.multiplyBy(deltaMatrix);
		inverseViewMatrix.multiplyByLeft(inverseDeltaMatrix);
	}
	/** Apply the current step or delta matrices according to the interaction mode.
	*/
	public void applyInteraction() {
		switch (getInteraction()) {
			case 0:
				return;
			case 2:
				viewMatrix.multiplyBy(deltaMatrix);
				inverseViewMatrix.multiplyByLeft(inverseDeltaMatrix);
				break;
			case 1:
				if (!owner.isLeftHanded()) {
					pendingMatrix.multiplyByLeft(targetMatrix);
					pendingInverse.multiplyBy(targetInverse);
					if (useOffset && coordinateMode == 0) {
						pendingMatrix.multiplyByLeft(stepMatrix, 4);
						pendingInverse.multiplyBy(stepInverse, 4);
					} else {
						pendingMatrix.multiplyByLeft(stepMatrix);
						pendingInverse.multiplyBy(stepInverse);
					}
					pendingMatrix.multiplyByLeft(targetInverse);
					pendingInverse.multiplyBy(targetMatrix);
				} else {
					pendingMatrix.multiplyBy(stepMatrix);
					pendingInverse.multiplyByLeft(stepInverse);
				}
				break;
		}
	}
	/**
	 * Compute and set the plane rotation in given plane (i,j) and angle phi.
	 * 
	 * @param mat
	 *            rotation matrix
	 * @param firstIndex
	 *            first index of 2D subspace
	 * @param secondIndex
	 *            second index of 2D subspace
	 * @param angle
	 *            rotation angle in given plane
	 */
	public static void setPlaneRotation(Matrix mat, int firstIndex, int secondIndex, double angle) {
		// rotation by angle in the plane of the two coordinates
		mat.setIdentity();
		mat.data[firstIndex][firstIndex] = Math.cos(angle);
		mat.data[firstIndex][secondIndex] = -Math.sin(angle);
		mat.data[secondIndex][firstIndex] = Math.sin(angle);
		mat.data[secondIndex][secondIndex] = Math.cos(angle);
	}
	/**
	 * Compute and set the hyperbolic rotation in given plane (i,j) and angle
	 * phi.
	 * 
	 * @param mat
	 *            rotation matrix
	 * @param firstIndex
	 *            first index of 2D subspace
	 * @param secondIndex
	 *            second index of 2D subspace
	 * @param angle
	 *            rotation angle in given plane
	 */
	public static void setHyperbolicRotation(Matrix mat, int firstIndex, int secondIndex, double angle) {
		mat.setIdentity();
		mat.data[firstIndex][firstIndex]    = Math.cosh(angle);
		mat.data[firstIndex][secondIndex]   = Math.sinh(angle);
		mat.data[secondIndex][firstIndex]  = Math.sinh(angle);
		mat.data[secondIndex][secondIndex]   = Math.cosh(angle);
	}
}
