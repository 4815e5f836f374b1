import java.awt.event.MouseEvent;

public final class TrackballView extends PsObject {

   // ------------------------------------------------------------------------
   // Update/Initialization
   // ------------------------------------------------------------------------

   public void saveState()
   {
      savedPerspective = perspective;
      savedView.copyFrom(view);
      savedViewInv.copyFrom(viewInv);
      zoom = zoomControl.getValue();
   }

   public void init()
   {
      super.init();
      zoomControl.setRange(0,3,0.01,0.10);
      zoomControl.setDefaultValue(zoom);
      zoomControl.init();
      angleControl.setRange(-180,180,1,10);
      angleControl.setDefaultValue(angle);
      angleControl.init();
      maxControl.setRange(
            maxValue - 2*(maxValue - minValue),
            maxValue + 2*(maxValue - minValue), 0.1, 1.0);
      maxControl.setDefaultValue(maxValue);
      maxControl.init();
      minControl.setRange(
            minValue - 2*(maxValue - minValue),
            maxValue + 2*(maxValue - minValue), 0.1, 1.0);
      minControl.setDefaultValue(minValue);
      minControl.init();

      perspective = false;
      axisA.set(0.0,0.0,1.0);
      tempVec4.set(0.0, 0.0, 0.0, 1.0);
      modelView.setIdentity();
      projection.setIdentity();
      projectionInv.setIdentity();
      view.setIdentity();
      viewInv.setIdentity();
      rotation.setIdentity();
      rotationInv.setIdentity();
      modelViewInv.setIdentity();
      viewProj.setIdentity();
      viewProjInv.setIdentity();
      updateProjection();

      switch(viewIndex)
      {
         case 0:
            normal.set(0.1, 0.6, -0.4);
            upHint.set(0.0,0.0,1.0);
            break;
         case 1:
            normal.set(0.0, 0.0, -1.0);
            upHint.set(0.0,1.0,0.0);
            break;
         case 2:
            normal.set(0.0, 1.0, 0.0);
            upHint.set(0.0,0.0,1.0);
            break;
         case 3:
            normal.set(-1.0, 0.0, 0.0);
            upHint.set(0.0,0.0,1.0);
            break;
      }
      upVector.copyFrom(upHint);
      setTarget(new PdVector(0.0,0.0,0.0));
      updateView();
      saveState();
   }

   /*
    * resource management
    */
   public boolean propagate(Object src)
   {
      if (src == zoomControl)
      {
         setZoom(zoomControl.getValue());
         updateProjection();
         return super.propagate(null);
      }
      else if (src == angleControl)
      {
         setAngle(angleControl.getValue());
         return super.propagate(null);
      }
      else if (src == maxControl)
      {
         if (maxControl.getValue() < minControl.getValue())
            minControl.setValue(maxControl.getValue());
         return super.propagate(null);
      }
      else if (src == minControl)
      {
         if (minControl.getValue() > maxControl.getValue())
            maxControl.setValue(minControl.getValue());
         return super.propagate(null);
      }
      else
         return super.propagate(src);
   }

   /*
    * other settings
    */
   public void setPerspective(boolean state)
   {
      perspective = state;
      return;
   }

   public boolean isPerspective()
   {
      return perspective;
   }

   public void setZoom(double z)
   {
      if(zoomControl.getValue() == z)
         return;
      else
         zoomControl.setValue(z);
      // note: this does NOT do an updateView()
      updateProjection();
   }

   public double getZoom()
   {
      return zoomControl.getValue();
   }

   public void setAspectCorrect(boolean state)
   {
      if (state == aspectCorrect)
         return;
      aspectCorrect = state;
      updateProjection();
   }

   public boolean isKeepAspect() { return keepAspect; }
   public void setScaleFactor(double f) { scaleFactor = f; }
   public void setKeepAspect(boolean state) { keepAspect = state; }

   /*
    * rebuild the projection matrices from the view extent and the zoom setting.
    */
   private void updateProjection()
   {
      if (sizeX <= 0.0 || sizeY <= 0.0)
         return;	// we don't change anything
      double unit = Math.min(sizeX, sizeY) / UNIT_SIZE;
      double scale = sizeX / sizeY; // x scale / y scale
      if (keepAspect && viewIndex == 1)
      {
         if (scaleFactor >= 1)
         {
            if (scale <= scaleFactor)
               unit = sizeX / UNIT_SIZE;
            else
               unit = sizeX * scaleFactor / scale / UNIT_SIZE;
         }
         else
         {
            if (scaleFactor <= scale)
               unit = sizeY / UNIT_SIZE;
            else
               unit = sizeY * scale / scaleFactor / UNIT_SIZE;
         }
      }

      projection.data[0][0] =  unit;
      if (aspectCorrect)
         projection.data[0][0] *= scale;
      projection.data[1][1] = -unit;
      projection.data[0][3] = (sizeX - 1)/2.0;  // (0,0) maps to center
      projection.data[1][3] = (sizeY - 1)/2.0;

      // Compute inverse
      projectionInv.data[0][0] = 1 / projection.data[0][0];
      projectionInv.data[1][1] = 1 / projection.data[1][1];
      projectionInv.data[0][3] = -projection.data[0][3] / projection.data[0][0];
      projectionInv.data[1][3] = -projection.data[1][3] / projection.data[1][1];

      // includes the effect of the view distance
      double aunit = zoomControl.getValue() / UNIT_SIZE;
      projection.data[0][2] = -aunit * projection.data[0][3];
      projection.data[1][2] = -aunit * projection.data[1][3];
      projection.data[3][2] = -aunit;
      projection.data[2][2] = DEPTH_SCALE;

      projectionInv.data[2][2] = 1.0 / DEPTH_SCALE;
      projectionInv.data[3][2] = aunit / DEPTH_SCALE;

      modelView.copyFrom(projection);
      modelView.data[0][2] = 0.0;
      modelView.data[1][2] = 0.0;
      modelView.data[3][2] = 0.0;
      modelViewInv.copyFrom(projectionInv);
      modelViewInv.data[3][2] = 0.0;
      updateMatrices();
   }

   public TrackballView(ViewMapper owner, int index)
   {
      new Matrix(4);
      new Matrix(4);
      PdVector.ensureArray(null, 8, 3);
      this.owner = owner;
      viewIndex = index;
      zoomControl = new Slider(ResourceStrings.getString(24338), this);
      if (viewIndex != 0)
         zoom = 0.0;
      angleControl = new Slider(ResourceStrings.getString(24219), this);
      maxControl = new Slider(ResourceStrings.getString(24220), this);
      minControl = new Slider(ResourceStrings.getString(24221), this);
      init();
   }

   public PdVector getTarget()
   {
      int i;
      if (scaled && scaleVector != null)
      {
         for (i=0 ; i<3 ; ++i)
            tempTarget.data[i] = viewInv.data[i][3] / scaleVector.data[i];
      }
      else
      {
         for (i=0 ; i<3 ; ++i)
            tempTarget.data[i] = viewInv.data[i][3];
      }
      return tempTarget;
   }

   /*
    * get the eye from the target and the viewing distance.  Use the current
    * rotation.
    */
   public PdVector getEyePosition()
   {
      double unit = getDistance();
      PdVector target = getTarget();
      PdVector dir = getViewAxis();
      for(int i=0;i<3;++i)
         tempDirection.data[i] = target.data[i] - unit * dir.data[i];
      return tempDirection;
   }

   /*
    * multiply the MVP matrices together and compute the ViewProj matrices
    */
   private void updateMatrices()
   {
      viewProj.multiplyInto(projection, view);
      viewProjInv.multiplyInto(viewInv, projectionInv);
      mvp.multiplyInto(modelView, view);
      mvpInv.multiplyInto(viewInv, modelViewInv);
      if (scaled && scaleVector != null)
      {
         for (int row=0 ; row<4 ; ++row)
         {
            for (int col=0 ; col<3 ; ++col)
               viewProj.data[row][col] *= scaleVector.valueAt(col);
         }
         for (int row=0 ; row<3 ; ++row)
         {
            for (int col=0 ; col<4 ; ++col)
               viewProjInv.data[row][col] /= scaleVector.valueAt(row);
         }
      }
   }

   /*
    * set the target position (applying the view scale) into the view translation
    */
   public void setTarget(PdVector target)
   {
      int dim = target.size();
      int i,j;
      if (scaled && scaleVector != null)
      {
         for (i=0 ; i<3 ; ++i)
         {
            view.data[i][3] = 0.0;
            for (j=0 ; j<dim ; ++j)
               view.data[i][3] -= view.data[i][j] * target.data[j] * scaleVector.data[j];
            viewInv.data[i][3] = target.data[i] * scaleVector.data[i];
         }
      }
      else
      {
         for (i=0 ; i<3 ; ++i)
         {
            view.data[i][3] = 0.0;
            for (j=0 ; j<dim ; ++j)
               view.data[i][3] -= view.data[i][j] * target.data[j];
            viewInv.data[i][3] = target.data[i];
         }
      }

      // now update the products

      updateMatrices();
   }

   /*
    * set the view direction from the given point towards the target,
    * and set the viewing distance to match.
    */
   public void setViewDirection(PdVector eye)
   {
      double curAngle = computeAngle();
      tempDirection.copyTruncated(eye);
      normal.setDifference(getTarget(), eye);
      if (scaled && scaleVector != null)
      {
         for (int i=0 ; i<3 ; ++i)
            normal.data[i] *= scaleVector.data[i];
      }
      double dist = normal.length();
      updateView();
      setDistance(dist);
      setAngle(curAngle);
   }

   /*
    * Get the current viewing axis from the view matrix.
    */
   public PdVector getNormal()
   {
      double scale = getViewScale();
      for (int i=0 ; i<3 ; ++i)
         normal.data[i] = -view.data[2][i] / scale;
      return normal;
   }

   /*
    * update the view matrix.  normal, upVector and target must be set.
    */
   private void updateView()
   {
      int i;
      PdVector target = getTarget();

      normal.normalize();
      crossVector = upVector.orthogonalComponent(crossVector, normal);
      if (crossVector.normalize() == false)
      {
         // try adding to the axis component of the up vector
         upVector.data[1] += 1;
         crossVector = upVector.orthogonalComponent(crossVector, normal);
         if (crossVector.normalize() == false)
         {
            upVector.data[2] += 1.0;
            crossVector = upVector.orthogonalComponent(crossVector, normal);
            if (crossVector.normalize() == false)
            {
               upVector.data[2] += 1.0;
               crossVector = upVector.orthogonalComponent(crossVector, normal);
            }
         }
      }
      sideVector.cross(normal, crossVector);
      double unit = getViewScale();
      for (i=0 ; i<3 ; ++i)
      {
         view.data[0][i] = unit * sideVector.data[i];
         view.data[1][i] = unit * crossVector.data[i];
         view.data[2][i] = -unit * normal.data[i];
         viewInv.data[i][0] = sideVector.data[i] / unit;
         viewInv.data[i][1] = crossVector.data[i] / unit;
         viewInv.data[i][2] = -normal.data[i] / unit;
         viewInv.data[i][3] = -view.data[i][3];
      }
      setTarget(target); // will propagate the rotation transforms
   }

   /*
    * scale the view so that the given dimension fits.
    */
   public void setDistanceFromMax(double value)
   {
      scaleView(UNIT_SIZE/value);
   }

   /*
    * set the viewing distance by rescaling the view.
    */
   public void setDistance(double value)
   {
      scaleView(UNIT_SIZE/value);
   }

   public double getDistance()
   {
      return UNIT_SIZE / getViewScale();
   }

   //--------------------------------------------------------------
   //		methods for handling view manipulation
   //--------------------------------------------------------------
   public static int BASE_SIZE = 100;
   public static int DEPTH_SCALE = 1000 * BASE_SIZE;
   public static double UNIT_SIZE = 10.0;

   public double [] startPos = new double[2];
   public double [] curPos = new double[2];

   // used for keeping track of various projection details
   public double sizeX, sizeY;

   // keep track of the current mode
   public int mode;

   // is the camera perspective?
   public boolean savedPerspective;
   public boolean perspective;

   // keep aspect ratio correct using scale factor
   public double scaleFactor = 1.0;
   public boolean keepAspect = false;

   // the user may want to scale the window aspect as well as set up
   // the picture in the corrected part of the window:
   public boolean aspectCorrect = false;

   public PdVector tempTarget = new PdVector(3);
   public PdVector tempDirection = new PdVector(3);
   public PdVector normal = new PdVector(3);
   public PdVector tempViewAxis = new PdVector(3);
   // while upVector is the user's wish, upHint tells us what
   // "side" upVector is on.
   public PdVector upVector = new PdVector(3);
   public PdVector upHint = new PdVector(3); // the "real" up dir
   public PdVector sideVector = new PdVector(3);
   public PdVector crossVector = new PdVector(3);

   public double angle = 0.0;
   public Slider angleControl;

   // slider controls
   public double zoom = 0.5;
   public Slider zoomControl;
   public Slider maxControl;
   public double maxValue = UNIT_SIZE;
   public Slider minControl;
   public double minValue = -UNIT_SIZE;

   // some "matrices"
   public Matrix savedView = new Matrix(4);
   public Matrix savedViewInv = new Matrix(4);
   public Matrix modelView = new Matrix(4);
   public Matrix modelViewInv = new Matrix(4);
   public Matrix mvp = new Matrix(4);
   public Matrix mvpInv = new Matrix(4);
   public Matrix projection = new Matrix(4);
   public Matrix projectionInv = new Matrix(4);
   public Matrix view = new Matrix(4);
   public Matrix viewInv = new Matrix(4);
   public Matrix viewProj = new Matrix(4);
   public Matrix viewProjInv = new Matrix(4);
   public Matrix rotation = new Matrix(4);
   public Matrix rotationInv = new Matrix(4);

   public ViewMapper owner;

   public int viewIndex;
   public int width;
   public int height;

   // scaling stuff
   public PdVector scaleVector;
   public boolean scaled = false;

   public double cumulativeScale = 1.0;

   public PdVector tempVec4 = new PdVector(4);

   public void setMode(int newMode)
   { mode = newMode; }

   public int getMode()
   { return mode; }

   // drag state
   public double prevExp;
   public double prevX, prevY, prevSum;
   public PdVector axisA = new PdVector(3);
   public PdVector axisB = new PdVector(3);
   public PdVector axisTmp = new PdVector(3);

   // display names of the standard projections
   public static final String[] PROJECTION_NAMES =
         { "Perspective", "X-Y", "X-Z", "Y-Z"};

   /*
    * We assume "screen" coordinates have X to the right and
    * Y pointing down.
    */
   public void setViewExtent(double resX, double resY)
   {
      if (resX <= 0.0 || resY <= 0.0)
         return;	// we don't change anything.
      sizeX = resX;
      sizeY = resY;

      updateProjection();
      return;
   }

   public void setViewNormal(PdVector newDir)
   {
      double curAngle = computeAngle();
      if (scaled && scaleVector != null)
    	  for (int i=0 ; i<3 ; ++i)
    		  normal.data[i] = newDir.data[i] * scaleVector.data[i];
      else
    	  normal.copyTruncated(newDir);
      updateView();
      setAngle(curAngle);
   }

   public void setPixelSize(int x, int y)
   {
      if (x <= 0 || y <= 0)
         return;	// we don't change anything.
      width = x;
      height = y;
      return;
   }

   /*
    * continuously update the rotation matrices
    */
   public void dragTo(int x, int y, boolean locked, int mouseButton)
   {
      ViewMapper.toUnitCoordinates(curPos, x, y, width, height);
      if (curPos[0] == startPos[0] && curPos[1] == startPos[1])
         return;

      double val, xd, yd, sum;
      // in the perspective view, mode 17 with the second button uses a
      // reversed axis that keeps the position fixed
      boolean reverseAxis;
      reverseAxis = ((mode == 17) && (viewIndex == 0) && (mouseButton == MouseEvent.BUTTON2));
      rotation.setIdentity();
      rotationInv.setIdentity();

      if (mode == 1)
      {
         // zoom by the exponential of the pointer offset
         val = Math.exp(curPos[0] + curPos[1]);
         double k = val / prevExp;
         rotation.data[0][0] = k;
         rotation.data[1][1] = k;
         rotation.data[2][2] = k;
         rotationInv.data[0][0] = 1/k;
         rotationInv.data[1][1] = 1/k;
         rotationInv.data[2][2] = 1/k;
         cumulativeScale *= k;
         prevExp = val;
      }
      else if ((mode != 3) && (viewIndex == 0))
      {
         switch(mode)
         {
            case 0:
               {
                  // free rotation, optionally locked to one axis
                  xd = curPos[0];
                  yd = curPos[1];
               	  axisB.mapFromPlane(xd, yd);
               	  if (locked)
               	  {
               		  int axis = 0;
               		  if (mouseButton == MouseEvent.BUTTON2)
               			 axis = 1;
               		  // snap axis to unit vector
               		  if (axisA.valueAt(axis) != 0.0)
               		  {
               			  axisA.setAt(axis,0.0);
               			  axisA.normalize();
               		  }
               		  axisB.setAt(axis,0.0);
               		  axisB.normalize();
               	  }
               	  // the rotation angle is derived from the dot product
               	  val = PdVector.dot(axisB, axisA);
               	  if (val < -1.0 || val > 1.0)
               		  return;
               	  val = 1.5 * Math.acos(val);

               	  // Only update view/rotation if angle is large enough
               	  if (val < 1e-10)
               		  return;

               	  // use the cross product and the angle to set up the
               	  // rotation matrix.
               	  axisTmp.cross(axisA, axisB);
               	  axisA.copyFrom(axisB); // save current axis B in case we return

               	  if (axisTmp.length() < 1e-10)  // near zero?
               		  return;	// they are parallel -- don't do anything
               	  else
               	  {
               		  // We have a non-zero rotation
               		  if (!DepthBuffer.setAxisRotation(rotation, axisTmp, val))
               			  return;
               		  // copy transpose (which is the inverse)
               		  rotationInv.transposeFrom(rotation);
               	  }
               }
               break;
            case 4:
               {
                  // move along the viewing axis
                  val = 0.5*UNIT_SIZE;
                  xd = curPos[0] * val;
                  yd = curPos[1] * val;
                  sum = xd + yd;
                  rotation.data[2][3] = sum - prevSum;
                  rotationInv.data[2][3] = -(sum - prevSum);
                  prevX = xd;
                  prevY = yd;
                  prevSum = sum;
               }
        	   break;
            case 17:
            	{
            	  // rotation about a single coordinate axis
                  xd = curPos[0];
                  yd = curPos[1];
                  axisB.mapFromPlane(xd, yd);
                  int i, j;
                  if (mouseButton == MouseEvent.BUTTON1)
                  {
                	  i = 0;
                	  j = 0;
                  }
                  else if (mouseButton == MouseEvent.BUTTON2)
                  {
                	  i = 2;
                	  j = 1;
                  }
                  else
                	  return; // we don't handle this button event!

                  axisB.setAt(j, 0.0);
                  if (!axisB.normalize())
                	  return;
                  if (axisA.valueAt(j) != 0.0)
                  {
                	  axisA.setAt(j,0.0);
                	  if (!axisA.normalize())
                	  {
                		  axisA.copyFrom(axisB);
                		  return;
                	  }
                  }

                  // the rotation angle is derived from the dot product
                  val = PdVector.dot(axisB, axisA);
                  if (val < -1.0 || val > 1.0)
                	  return;
                  val = 1.5 * Math.acos(val);

                  // Only update view/rotation if angle is large enough
                  if (val < 1e-10)
                  {
                	  axisA.copyFrom(axisB);
                	  return;
                  }
                  else if (reverseAxis && upVector.valueAt(2) < 0)
                	  val = -val;

               	  // use the cross product to pick the rotation direction
               	  // about the chosen axis.
               	  axisTmp.cross(axisA, axisB);
               	  if (axisTmp.valueAt(j) < 0.0)
               		  axisTmp.setAt(i,-1.0);
               	  else
               		  axisTmp.setAt(i,1.0);
               	  axisTmp.setAt((i+1)%3, 0.0);
               	  axisTmp.setAt((i+2)%3, 0.0);
               	  axisA.copyFrom(axisB); // save current axis B in case we return
               	  if (!DepthBuffer.setAxisRotation(rotation, axisTmp, val))
               		  return; // we got a bad rotation that we can't handle
               	  // copy transpose (which is the inverse)
               	  rotationInv.transposeFrom(rotation);

               	  if (reverseAxis)
               	  {
               		  // correct the rotation matrix so that the target is preserved!
               		  PdVector target = getTarget();
               		  PdVector targetDelta = new PdVector(3);
               		  targetDelta.multiplyMatrixVector(rotation, target, false);
               		  targetDelta.setDifference(target, targetDelta);
               		  for (i=0 ; i<3 ; ++i)
               			  rotation.setElement(i, 3, targetDelta.valueAt(i));
               		  targetDelta.multiplyMatrixVector(rotationInv, target, false);
               		  targetDelta.setDifference(target, targetDelta);
               		  for (i=0 ; i<3 ; ++i)
               			  rotationInv.setElement(i, 3, targetDelta.valueAt(i));
               	  }
            	}
            	break;
            default:
               return;
         }
      }
      else
      {
         // pan in the view plane
         val = 0.5*UNIT_SIZE;
         xd = curPos[0] * val;
         yd = curPos[1] * val;
         rotation.data[0][3] = xd - prevX;
         rotation.data[1][3] = yd - prevY;
         rotationInv.data[0][3] = -(xd - prevX);
         rotationInv.data[1][3] = -(yd - prevY);
         prevX = xd;
         prevY = yd;
      }
      applyRotation(owner.isLeftHanded() || (reverseAxis && mode == 17));
      if ((mode != 1) && (mode != 3) && (viewIndex == 0))
      {
         switch(mode)
         {
            case 0:
               // now set the euler angle
               computeAngle();
               break;
            case 17:
               if (!reverseAxis)
            	   computeAngle();
            	break;
            default:
               break; // we don't handle these
         }
      }
      return;
   }

   /*
    * Just update locally stored parameters
    */
   public void beginDrag(int x, int y)
   {
      double val, xd, yd;

      ViewMapper.toUnitCoordinates(startPos, x, y, width, height);
      prevExp = Math.exp(startPos[0] + startPos[1]);
      val = 0.5 * UNIT_SIZE;
      xd = startPos[0] * val;
      yd = startPos[1] * val;
      prevX = xd;
      prevY = yd;
      prevSum = xd + yd;
      axisA.mapFromPlane(startPos[0], startPos[1]);
   }

   /*
    * protected drawing entry is the same as drag entry
    */
   public void startDrag(int x, int y)
   { beginDrag(x,y); }

   /*
    * apply the current rotation transform to the view, from the right or
    * from the left, and update the products.
    */
   public void applyRotation(boolean rightRotation)
   {
      if (rightRotation)
      {
         view.multiplyBy(rotation);
         viewInv.multiplyByLeft(rotationInv);
      }
      else
      {
         view.multiplyByLeft(rotation);
         viewInv.multiplyBy(rotationInv);
      }
      // now update the products
      updateMatrices();
   }

   /*
    * scale a drawn object so it will be within a specified box
    */
   public void setScale(PdVector newScale)
   {
      if (newScale == null)
    	  scaleVector = null;
      else if (scaleVector == null)
    	  scaleVector = (PdVector) newScale.clone();
      else
    	  scaleVector.copyTruncated(newScale);
      if (scaled)
         updateView();
   }

   public void setScaled(boolean scale)
   {
      if (scaled == scale)
         return;
      scaled = scale;
      updateView();
   }

   public void setMinValue(double value)
   {
      minControl.setValue(value);
   }

   public double getMinValue()
   {
      return minControl.getValue();
   }

   public void setMaxValue(double value)
   {
      maxControl.setValue(value);
   }

   public double getMaxValue()
   {
      return maxControl.getValue();
   }

   public int getViewIndex()
   {
      return viewIndex;
   }

   /*
    * get the viewing axis of the current view, compensated for scaling.
    */
   public PdVector getViewAxis()
   {
      double scale = getViewScale();
      for (int i=0 ; i<3 ; ++i)
    	  normal.data[i] = -view.data[2][i] / scale;
      for (int i=0 ; i<3 ; ++i)
    	  tempViewAxis.data[i] = normal.data[i];
      if (scaled && scaleVector != null)
      {
         for (int i=0 ; i<3 ; ++i)
            tempViewAxis.data[i] /= scaleVector.data[i];
      }
      return tempViewAxis;
   }

   public double getViewScale()
   {
      return Math.sqrt(view.data[2][0] * view.data[2][0]
       						+ view.data[2][1] * view.data[2][1]
       						+ view.data[2][2] * view.data[2][2]);
   }

   public void scaleView(double newScale)
   {
      double oldScale = getViewScale();
      if (newScale == oldScale)
         return;
      oldScale = newScale / oldScale;
      for (int row=0 ; row<3 ; ++row)
      {
         for (int col=0 ; col<3 ; ++col)
         {
            view.data[row][col] *= oldScale;
            viewInv.data[row][col] /= oldScale;
         }
         view.data[row][3] *= oldScale;
         // We don't do anything to viewInv.data[*][3].
      }
      updateMatrices();
   }

   public void setAngle(double value)
   {
      if (angleControl.getValue() != value)
         angleControl.setValue(value);
      // now set the camera up vector
      // compute the current "real" up vector, and orthogonalize it
      PdVector viewNorm = getNormal();
      crossVector = upHint.orthogonalComponent(crossVector, viewNorm);
      if (crossVector.normalize() == false)
      {
         // try swapping axes
         PdVector tmp = PdVector.copyOf(upHint);
         double d = tmp.valueAt(2);
         tmp.setAt(2,tmp.valueAt(1));
         tmp.setAt(1,d);
         crossVector = tmp.orthogonalComponent(crossVector, viewNorm);
         if (crossVector.normalize() == false)
            return;
      }
      sideVector.cross(crossVector, viewNorm);
      value *= Math.PI/180.0;
      upVector.combine(Math.cos(value), crossVector, Math.sin(value), sideVector);
      updateView();
   }

   /*
    * compute the angle (in degrees) of the up vector about the viewing axis
    * and store it in the angle control.
    */
   public double computeAngle()
   {
      PdVector viewNorm = getNormal();
      crossVector = upHint.orthogonalComponent(crossVector, viewNorm);
      if (crossVector.length() > 1e-10)
      {
         PdVector up = getUpVector();
         angleControl.setValue(PdVector.angleAround(up, crossVector, viewNorm) * 180.0 / Math.PI);
      }
      else
      {
         // try swapping axes
         PdVector tmp = PdVector.copyOf(upHint);
         double d = tmp.valueAt(2);
         tmp.setAt(2,tmp.valueAt(1));
         tmp.setAt(1,d);
         crossVector = tmp.orthogonalComponent(crossVector, viewNorm);
         PdVector up = getUpVector();
         angleControl.setValue(PdVector.angleAround(up, crossVector, viewNorm) * 180.0 / Math.PI);
      }
      return angleControl.getValue();
   }

   public PdVector getUpVector()
   {
      double scale = getViewScale();
      for (int i=0 ; i<3 ; ++i)
    	  upVector.data[i] = view.data[1][i] / scale;
      return upVector;
   }

   /*
    * up vector is our view's y axis
    */
   public void setUpVector(PdVector up)
   {
      upVector.copyTruncated(up);
      if (scaled && scaleVector != null)
      {
         for (int i=0 ; i<3 ; ++i)
            upVector.data[i] *= scaleVector.data[i];
      }
      updateView();
   }

   /*
    * up vector is our view's y axis. Get and compensate for scaling.
    */
   public PdVector getUpAxis()
   {
      double scale = getViewScale();
      for (int i=0 ; i<3 ; ++i)
    	  upVector.data[i] = view.data[1][i] / scale;
      if (scaled && scaleVector != null)
      {
         for (int i=0 ; i<3 ; ++i)
            upVector.data[i] /= scaleVector.data[i];
      }
      return upVector;
   }

   /*
    * restore the saved view state and zoom setting
    */
   public void restoreState()
   {
      perspective = savedPerspective;
      view.copyFrom(savedView);
      viewInv.copyFrom(savedViewInv);
      zoomControl.setRange(0,5,0.01,0.10);
      zoomControl.setDefaultValue(zoom);
      zoomControl.init();
      updateProjection();
   }
}
