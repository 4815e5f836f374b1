/*
 * Manages a three-axis coordinate frame for a 3D plot. It owns one Axis3D per coordinate, along
 * with sliders and color controls, and keeps a lower and an upper bound per axis. From the view
 * mode, orientation and view direction it lays out axis positions, tick and label placement, and
 * face masks. User changes arrive through propagate, which dispatches on the control that fired,
 * updates bounds or styling, then propagates itself so updateAxes recomputes the layout before
 * each axis and the superclass are notified. Drag input updates the view direction and, through
 * applyDrag, re-derives tick spacing with niceStep.
 */
import java.awt.Color;

/**
 * Axis order is x, y, z everywhere: index 0, 1 and 2 select the same coordinate in axes, in each
 * bounds vector, in minSliders and maxSliders, and in axisNames.
 */
public final class Plot3D extends ChartComponent {
   /**
    * Target tick count that applyDrag passes to niceStep; with 8 ticks the raw step is the extent
    * divided by 7.
    */
   public static int tickCount = 8;
   /**
    * applyDrag divides the major spacing by this ratio to get the minor spacing, so a major step
    * of 2 gives a minor step of 0.5; init instead seeds the minor spacing as half the major.
    */
   public static double spacingRatio = 4.0D;
   /**
    * Fixed four-entry face masks that updateAxes applies for the flattened view modes 3 to 8 while
    * the frame is active; each entry goes to one argument of Axis3D.setFaceMask, and A and B hold
    * equal values.
    */
   public final int[] faceMaskA;
   public final int[] faceMaskB;
   public final int[] faceMaskC;
   public final int[] faceMaskD;
   public int mode;
   /**
    * Values 0 to 3; setOrientation maps them to view modes 2, 3, 5 and 4, and setAxesShown hides
    * z, y or x for orientations 1, 2 and 3.
    */
   public int orientation;
   /**
    * May be null; most uses check for that, but the box color branch of propagate and the side
    * update in setViewMode rely on it being set.
    */
   public ViewMapper canvas;
   /**
    * Modes 0 to 2 are full 3D layouts: front, side and corner. Modes 3 to 8 each flatten one axis:
    * 3 and 6 flatten z, 4 and 7 flatten x, and 5 and 8 flatten y. layoutFront handles 3 to 5 and
    * layoutSide handles 6 to 8.
    */
   public int viewMode;
   /**
    * setViewMode sets this to 3 for view modes 0 to 2 and to 2 for modes 4, 5, 7, 8 and unknown
    * modes; modes 3 and 6 keep the previous value.
    */
   public int labelMode;
   public int axisCount;
   public Axis3D[] axes;
   public final String[] axisNames;
   /**
    * Six face flags in pairs: 0 and 3 form the xy pair, 2 and 5 the yz pair, and 4 and 1 the zx
    * pair. A pair takes part in layout only when both of its flags are set.
    */
   public boolean[] sideVisible;
   public boolean drawFaces;
   public boolean enabled;
   public boolean autoScale;
   public boolean locked;
   public boolean active;
   /**
    * Current shared major spacing on the locked, non-aspect path of applyDrag, which compares the
    * next niceStep result against it to skip redundant updates.
    */
   public double scale;
   public IntSlider offsetX;
   public IntSlider offsetY;
   public Slider majorSpacing;
   public Slider minorSpacing;
   /**
    * Two vectors of three entries each: bounds[0] holds the lower and bounds[1] the upper value
    * per axis. Every layout method reads them; setBounds and the range sliders in propagate write
    * them.
    */
   public PdVector[] bounds;
   /**
    * Copy of the last bounds given to setBounds. These are restored when auto-scaling is switched
    * on, and again when the view mode changes while auto-scaling is on.
    */
   public PdVector[] defaultBounds;
   public Slider[] minSliders;
   public Slider[] maxSliders;
   /**
    * Starts as (0, 0, -1). The signs of its x and y components choose the layout quadrant, and a
    * component of magnitude above 0.998 hides that axis under auto-scaling.
    */
   public PdVector viewDirection;
   /**
    * Per-axis aspect factors, normally taken from the canvas; read only while useAspect is true,
    * in which case it must not be null.
    */
   public PdVector aspect;
   public boolean useAspect;
   public ColorControl boxColor;
   public ColorControl colorPicker;
   public Slider thicknessSlider;
   /**
    * Cached shown state of each axis; setAxesShown reloads these from the axes and compares them
    * with the requested state to decide whether anything changes.
    */
   public boolean xAxisShown;
   public boolean yAxisShown;
   public boolean zAxisShown;
   /**
    * Face pairings remembered from the last setSideVisible call; setAxesShown restores a pair only
    * when its flag is set and both of its axes stay shown.
    */
   public boolean pairedXY;
   public boolean pairedYZ;
   public boolean pairedZX;

   /**
    * Applies labels to the first min(axisCount, labels.length) axes. A null array changes nothing,
    * null entries leave that axis's label as it was, and entries past axisCount are ignored.
    */
   public void setLabels(String[] labels) {
      if(labels == null) {
         return;
      }

      if(labels.length < this.axisCount) {
         ;
      }

      int count = Math.min(this.axisCount, labels.length);

      for(int index = 0; index < count; ++index) {
         if(labels[index] != null) {
            this.axes[index].setLabel(labels[index]);
         }
      }

   }

   /**
    * Builds a fresh array on every call, so changing the result does not relabel the axes.
    */
   public String[] getLabels() {
      String[] labels = new String[this.axisCount];

      for(int index = 0; index < this.axisCount; ++index) {
         labels[index] = this.axes[index].getLabel();
      }

      return labels;
   }

   /**
    * Pushes the flag to every axis before storing it, so isEnabled reports the value last sent to
    * the axes.
    */
   public void setEnabled(boolean enabled) {
      for(int index = 0; index < this.axisCount; ++index) {
         this.axes[index].setEnabled(enabled);
      }

      this.enabled = enabled;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void setAxisCount(int axisCount) {
      this.axisCount = axisCount;
      this.axisCount = 3;
   }

   public int getAxisCount() {
      return this.axisCount;
   }

   public void onInput(DragEvent event) {
      this.applyInput(event);
   }

   /**
    * Returns at once when the mode is unchanged, so a caller that needs the side effects must
    * first store a different value, as init does. Otherwise it may restore default bounds, reset
    * side orders, and then use switches with deliberate fall-through to set the label mode, the
    * reversed flag and slider enablement before updating the canvas.
    */
   public void setViewMode(int viewMode) {
      if(this.viewMode == viewMode) {
         return;
      } else {
         this.viewMode = viewMode;
         // Fall-through makes this true for modes 0, 3, 4 and 5 only; modes 1, 2, 6, 7 and 8 leave
         // it false.
         boolean reversed = false;
         if(this.autoScale && this.defaultBounds != null) {
            this.setBounds(this.defaultBounds);
         }

         // Default side orders; the switch below replaces the y axis order for modes 3 and 6.
         this.axes[0].setSideOrder(0, 3, 1, 2);
         this.axes[1].setSideOrder(0, 3, 1, 2);
         if(this.axisCount > 2) {
            this.axes[2].setSideOrder(-5, 0, 2, 1);
         }

         int side;
         switch(this.viewMode) {
         // Mode 0 marks the axes reversed, then falls into the label mode shared with modes 1 and
         // 2.
         case 0:
            reversed = true;
         case 1:
         case 2:
            this.labelMode = 3;
            break;
         // Mode 3 sets reversed and then shares mode 6's side orders; both leave labelMode
         // untouched.
         case 3:
            reversed = true;
         case 6:
            this.axes[0].setSideOrder(0, 3, 1, 2);
            this.axes[1].setSideOrder(-3, 0, 2, 1);
            break;
         default:
            this.labelMode = 2;
         }

         int index;
         // Range sliders are editable only while the frame is inactive. The next switch then
         // disables the max slider of the flattened axis, because propagate ties that axis's max
         // to its min.
         for(index = 0; index < this.axisCount; ++index) {
            this.minSliders[index].setEnabled(!this.active);
            this.maxSliders[index].setEnabled(!this.active);
         }

         switch(this.viewMode) {
         case 3:
            reversed = true;
         case 6:
            this.maxSliders[2].setEnabled(false);
            break;
         case 4:
            reversed = true;
         case 7:
            this.maxSliders[0].setEnabled(false);
            break;
         case 5:
            reversed = true;
         case 8:
            this.maxSliders[1].setEnabled(false);
         }

         for(index = 0; index < this.axisCount; ++index) {
            this.axes[index].reversed = reversed;
         }

         // Mode 1 uses side 2; every other branch of this chain ends with side 1.
         if(this.viewMode == 1) {
            side = 2;
         } else if(this.viewMode != 3 && this.viewMode != 6 || this.orientation != 1) {
            if(this.viewMode != 4 && this.viewMode != 7 || this.orientation != 3) {
               if(this.viewMode != 5 && this.viewMode != 8 || this.orientation != 2) {
                  side = 1;
               } else {
                  side = 1;
               }
            } else {
               side = 1;
            }
         } else {
            side = 1;
         }

         // Only axes the canvas already holds as geometry receive the new side.
         if(this.canvas != null) {
            for(index = 0; index < this.axisCount; ++index) {
               if(this.canvas.hasGeometry(this.axes[index])) {
                  this.canvas.setSide(side, this.axes[index]);
               }
            }

            return;
         }

      }
   }

   public int getViewMode() {
      return this.viewMode;
   }

   /**
    * Masks, names, axes and every control are built before init runs last, because init and the
    * setters it calls use all of them.
    */
   public Plot3D(int type) {
      super(type);
      int[] maskA = new int[4];
      maskA[0] = 1;
      maskA[2] = 7;
      maskA[3] = 4;
      this.faceMaskA = maskA;
      int[] maskB = new int[4];
      maskB[0] = 1;
      maskB[2] = 7;
      maskB[3] = 4;
      this.faceMaskB = maskB;
      this.faceMaskC = new int[]{1, 2, -14, -16};
      int[] maskD = new int[4];
      maskD[0] = 1;
      maskD[1] = 2;
      maskD[2] = -21;
      this.faceMaskD = maskD;
      this.axisNames = new String[]{"x", "y", "z"};
      this.setTag(7);
      this.setName(ResourceStrings.getString(15019));
      // Fixed at 3 before any array sized by it is created.
      this.axisCount = 3;
      this.labelMode = 2;
      this.orientation = 0;
      this.sideVisible = new boolean[6];
      this.axes = new Axis3D[this.axisCount];
      PdVector axisDirection = new PdVector(this.axisCount);
      PdVector sideDirection = new PdVector(this.axisCount);

      // Each axis points along its own unit vector, and its side direction is the next axis in
      // cyclic order: x uses y, y uses z, z uses x. The two direction vectors are refilled on each
      // pass.
      for(int index = 0; index < this.axisCount; ++index) {
         this.axes[index] = new Axis3D(this.axisCount);
         axisDirection.fill(0.0D);
         axisDirection.setAt(index, 1.0D);
         this.axes[index].setDirection(axisDirection);
         sideDirection.fill(0.0D);
         sideDirection.setAt((index + 1) % this.axisCount, 1.0D);
         this.axes[index].setSideDirection(sideDirection);
         this.axes[index].setAxisShown(false);
      }

      this.xAxisShown = false;
      this.yAxisShown = false;
      this.zAxisShown = false;
      this.pairedXY = false;
      this.pairedYZ = false;
      this.pairedZX = false;
      this.viewDirection = new PdVector(0.0D, 0.0D, -1.0D);
      // Two vectors of length 3, one for the lower and one for the upper bounds.
      this.bounds = PdVector.ensureArray(null, 2, 3);
      this.defaultBounds = PdVector.ensureArray(null, 2, 3);
      this.minSliders = new Slider[this.axisCount];
      this.maxSliders = new Slider[this.axisCount];

      // Each axis's own min and max sliders are shared into minSliders and maxSliders and parented
      // to this frame; propagate matches them by reference to find which bound changed.
      for(int index = 0; index < this.axisCount; ++index) {
         this.axes[index].minSlider.setName(new StringBuffer().append(this.axisNames[index]).append("-").append(ResourceStrings.getString(true, '\u5dc0', "Min")).toString());
         this.minSliders[index] = this.axes[index].minSlider;
         this.minSliders[index].setParent(this);
         this.axes[index].maxSlider.setName(new StringBuffer().append(this.axisNames[index]).append("-").append(ResourceStrings.getString(true, '\u5dc0', "Max")).toString());
         this.maxSliders[index] = this.axes[index].maxSlider;
         this.maxSliders[index].setParent(this);
      }

      this.boxColor = new ColorControl(ResourceStrings.getString(true, '\u5dc0', "Bounding Box"), this);
      this.colorPicker = new ColorControl(ResourceStrings.getString(true, '\u5dc0', "Color"), this);
      this.thicknessSlider = new Slider(ResourceStrings.getString(true, '\u5dc0', "Thickness"), this);
      this.majorSpacing = new Slider(ResourceStrings.getString('\u5e7f'), this);
      this.minorSpacing = new Slider(ResourceStrings.getString('\u5e80'), this);
      this.offsetX = new IntSlider(ResourceStrings.getString('\u5e81'), this);
      this.offsetY = new IntSlider(ResourceStrings.getString('\u5e82'), this);
      this.init();
   }

   /**
    * Recomputes the layout from bounds, view mode and face flags. It clears the across-face flags,
    * chooses which axes show when active, zeroes label and tick moves, syncs front and back
    * visibility, and finally runs the layout method for the current view mode.
    */
   public void updateAxes() {
      int index;
      if(this.useAspect) {
         for(index = 0; index < this.axisCount; ++index) {
            Axis3D axis = this.axes[index];
            // the aspect factor is read but not applied
            this.aspect.valueAt(index);
         }
      } else {
         for(index = 0; index < this.axisCount; ++index) {
            Axis3D axis = this.axes[index];
         }
      }

      for(index = 0; index < this.axisCount; ++index) {
         // Only layoutFront sets this flag again, and only for axes in a shown face pair.
         this.axes[index].placedAcrossFace = false;
      }

      // Only an active frame changes which axes show. Modes 3 and 6 drop z, 4 and 7 drop x, and 5
      // and 8 drop y, matching the axis each mode flattens.
      if(this.active) {
         switch(this.viewMode) {
         case 0:
            this.setAxesShown(true, true, true);
            break;
         case 1:
            this.setAxesShown(true, true, true);
            break;
         case 2:
            this.setAxesShown(true, true, true);
            break;
         case 3:
            this.setAxesShown(true, true, false);
            break;
         case 4:
            this.setAxesShown(false, true, true);
            break;
         case 5:
            this.setAxesShown(true, false, true);
            break;
         case 6:
            this.setAxesShown(true, true, false);
            break;
         case 7:
            this.setAxesShown(false, true, true);
            break;
         case 8:
            this.setAxesShown(true, false, true);
            break;
         default:
            this.setAxesShown(true, true, true);
            break;
         }
      }

      for(index = 0; index < this.axisCount; ++index) {
         this.axes[index].moveLabels(0.0D, 0.0D, 0.0D);
         this.axes[index].moveTicks(0.0D, 0.0D, 0.0D);
      }

      // Front and back visibility follow the face flags: x uses sides 1 and 0, y uses 3 and 2, z
      // uses 5 and 4.
      this.axes[0].setFrontVisible(this.sideVisible[1]);
      this.axes[0].setBackVisible(this.sideVisible[0]);
      this.axes[1].setFrontVisible(this.sideVisible[3]);
      this.axes[1].setBackVisible(this.sideVisible[2]);
      if(this.axisCount > 2) {
         this.axes[2].setFrontVisible(this.sideVisible[5]);
         this.axes[2].setBackVisible(this.sideVisible[4]);
      }

      switch(this.viewMode) {
      case 0:
         this.layoutFront();
         return;
      case 1:
         this.layoutSide();
         return;
      case 2:
         this.layoutCorner();
         return;
      // Flattened modes reuse the front or side layout. When active, they then overwrite its face
      // masks with fixed ones and, for modes 4, 5, 7 and 8, run adjustTicks again with new
      // placements; when inactive the general layout stands.
      case 3:
         this.layoutFront();
         if(this.active) {
            this.applyFaceMasks(this.faceMaskB, this.faceMaskC, this.faceMaskA);
            return;
         }
         break;
      case 4:
         this.layoutFront();
         if(this.active) {
            this.applyFaceMasks(this.faceMaskA, this.faceMaskA, this.faceMaskD);
            this.adjustTicks(0, 0, 1);
            return;
         }
         break;
      case 5:
         this.layoutFront();
         if(this.active) {
            this.applyFaceMasks(this.faceMaskA, this.faceMaskA, this.faceMaskD);
            this.adjustTicks(1, 0, 0);
            return;
         }
         break;
      case 6:
         this.layoutSide();
         if(this.active) {
            this.applyFaceMasks(this.faceMaskB, this.faceMaskC, this.faceMaskA);
            return;
         }
         break;
      case 7:
         this.layoutSide();
         if(this.active) {
            this.applyFaceMasks(this.faceMaskA, this.faceMaskA, this.faceMaskD);
            this.adjustTicks(0, 0, 1);
            return;
         }
         break;
      case 8:
         this.layoutSide();
         if(this.active) {
            this.applyFaceMasks(this.faceMaskA, this.faceMaskA, this.faceMaskD);
            this.adjustTicks(1, 0, 0);
            return;
         }
         break;
      default:
         this.layoutFront();
      }

      return;
   }

   /**
    * Full reset: init restores every default, updateAxes lays out from them, and then each axis
    * refreshes.
    */
   public void refresh() {
      this.init();
      this.updateAxes();

      for(int index = 0; index < this.axisCount; ++index) {
         this.axes[index].refresh();
      }

   }

   /**
    * While aspect is on, the axes keep their own spacings, which applyDrag sets per axis, and only
    * the shared sliders follow these values.
    */
   public void setSpacings(double major, double minor) {
      if(!this.useAspect) {
         for(int index = 0; index < this.axisCount; ++index) {
            this.axes[index].setScale(major, minor);
         }
      }

      // Widens a slider whose value comes within 0.5 of its maximum. For example, a major spacing
      // of 60 against a maximum of 60 gives a range from min(6, 0.1) = 0.1 to 120.
      if(major >= this.majorSpacing.getMaximum() - 0.5D) {
         this.majorSpacing.setRange(Math.min(major / 10.0D, 0.1D), 2.0D * major);
      }

      if(minor >= this.minorSpacing.getMaximum() - 0.5D) {
         this.minorSpacing.setRange(Math.min(minor / 10.0D, 0.01D), 2.0D * minor);
      }

      this.majorSpacing.setValue(major);
      // Slider steps scale with the value: a major spacing of 2 gives a minor step of 0.04 and a
      // major step of 0.2.
      this.majorSpacing.setMinorStep(major / 50.0D);
      this.majorSpacing.setMajorStep(major / 10.0D);
      this.majorSpacing.showExclusive(this.majorSpacing);
      this.minorSpacing.setValue(minor);
      this.minorSpacing.setMinorStep(minor / 50.0D);
      this.minorSpacing.setMajorStep(minor / 10.0D);
      this.minorSpacing.showExclusive(this.minorSpacing);
   }

   public boolean[] getSideVisible() {
      return this.sideVisible;
   }

   /**
    * Lays the three axes through one common crossing point. Face pairs then get ticks and labels
    * spanning the neighbouring axis, face masks are chosen by view quadrant, and default tick
    * offsets are added for axes without faces.
    */
   public void layoutFront() {
      PdVector position = new PdVector(0.0D, 0.0D, 0.0D);
      int index = 0;

      // axes cross at the origin when it lies within the bounds, otherwise at the nearest bound
      do {
         // The loop reads all three coordinates. Bounds [2, 5] give a crossing at 2, [-5, -1] give
         // -1, and [-3, 4] keep 0; a bound equal to 0, as in [0, 4], also keeps 0.
         double lower = this.bounds[0].valueAt(index);
         double upper = this.bounds[1].valueAt(index);
         if(!(lower < 0.0D) || !(0.0D < upper)) {
            if(upper < 0.0D) {
               position.setAt(index, upper);
            } else if(lower > 0.0D) {
               position.setAt(index, lower);
            }
         }

         ++index;
      } while(index < 3);

      // Flattened modes put the crossing on the lower bound of the flattened axis; in propagate
      // that axis's upper bound is tied to the same value.
      if(this.viewMode == 3) {
         position.setAt(2, this.bounds[0].valueAt(2));
      } else if(this.viewMode == 4) {
         position.setAt(0, this.bounds[0].valueAt(0));
      } else if(this.viewMode == 5) {
         position.setAt(1, this.bounds[0].valueAt(1));
      } else if(this.viewMode == 6) {
         position.setAt(2, this.bounds[0].valueAt(2));
      } else if(this.viewMode == 7) {
         position.setAt(0, this.bounds[0].valueAt(0));
      } else if(this.viewMode == 8) {
         position.setAt(1, this.bounds[0].valueAt(1));
      }

      // Every axis starts at the same crossing point, then its own coordinate in center is zeroed,
      // leaving only its offsets across the other two axes.
      for(index = 0; index < this.axisCount; ++index) {
         this.axes[index].setPosition(position);
         this.axes[index].center.setAt(index, 0.0D);
         this.axes[index].setRange(this.bounds[0].valueAt(index), this.bounds[1].valueAt(index));
      }

      Axis3D xAxis = this.axes[0];
      Axis3D yAxis = this.axes[1];
      Axis3D zAxis = null;
      if(this.axisCount > 2) {
         zAxis = this.axes[2];
      }

      // For a shown pair, placement runs from the crossing to each end of the neighbour's range.
      // With a y range of [-2, 6] and a crossing at y = 0, x gets placements 6 and -2.
      if(this.sideVisible[0] && this.sideVisible[3]) {
         xAxis.placedAcrossFace = true;
         yAxis.placedAcrossFace = true;
         xAxis.setLabelPlacement(yAxis.getUpper() - position.valueAt(1), yAxis.getLower() - position.valueAt(1), 0);
         xAxis.setTickPlacement(yAxis.getUpper() - position.valueAt(1), yAxis.getLower() - position.valueAt(1), 0);
         yAxis.setLabelPlacement(xAxis.getUpper() - position.valueAt(0), xAxis.getLower() - position.valueAt(0), 1);
         yAxis.setTickPlacement(xAxis.getUpper() - position.valueAt(0), xAxis.getLower() - position.valueAt(0), 1);
      }

      if(this.sideVisible[2] && this.sideVisible[5]) {
         yAxis.placedAcrossFace = true;
         zAxis.placedAcrossFace = true;
         yAxis.setLabelPlacement(zAxis.getUpper() - position.valueAt(2), zAxis.getLower() - position.valueAt(2), 0);
         yAxis.setTickPlacement(zAxis.getUpper() - position.valueAt(2), zAxis.getLower() - position.valueAt(2), 0);
         zAxis.setLabelPlacement(yAxis.getUpper() - position.valueAt(1), yAxis.getLower() - position.valueAt(1), 1);
         zAxis.setTickPlacement(yAxis.getUpper() - position.valueAt(1), yAxis.getLower() - position.valueAt(1), 1);
      }

      if(this.sideVisible[4] && this.sideVisible[1]) {
         zAxis.placedAcrossFace = true;
         xAxis.placedAcrossFace = true;
         zAxis.setLabelPlacement(xAxis.getUpper() - position.valueAt(0), xAxis.getLower() - position.valueAt(0), 0);
         zAxis.setTickPlacement(xAxis.getUpper() - position.valueAt(0), xAxis.getLower() - position.valueAt(0), 0);
         xAxis.setLabelPlacement(zAxis.getUpper() - position.valueAt(2), zAxis.getLower() - position.valueAt(2), 1);
         xAxis.setTickPlacement(zAxis.getUpper() - position.valueAt(2), zAxis.getLower() - position.valueAt(2), 1);
      }

      // The signs of the view direction's x and y components select one of four mask sets. In each
      // set, a positive z component changes entries 0 and 3 of the z mask.
      double dirX = this.viewDirection.valueAt(0);
      double dirY = this.viewDirection.valueAt(1);
      double dirZ = this.viewDirection.valueAt(2);
      if(dirX <= 0.0D && dirY <= 0.0D) {
         int[] maskX = new int[]{1, 2, -7, 4};
         int[] maskY = new int[4];
         maskY[0] = 1;
         maskY[2] = 7;
         maskY[3] = 4;
         int[] maskZ = new int[4];
         maskZ[0] = 1;
         maskZ[2] = -4;
         maskZ[3] = -7;
         if(dirZ > 0.0D) {
            maskZ[0] = 0;
            maskZ[3] = 14;
         }

         this.applyFaceMasks(maskX, maskY, maskZ);
      } else if(dirX <= 0.0D && dirY > 0.0D) {
         int[] maskX = new int[4];
         maskX[0] = 1;
         maskX[2] = 7;
         maskX[3] = 4;
         int[] maskY = new int[4];
         maskY[1] = 2;
         maskY[2] = -7;
         maskY[3] = 4;
         int[] maskZ = new int[4];
         maskZ[0] = 1;
         maskZ[2] = -4;
         maskZ[3] = -7;
         if(dirZ > 0.0D) {
            maskZ[0] = 0;
            maskZ[3] = 14;
         }

         this.applyFaceMasks(maskX, maskY, maskZ);
      } else if(dirX > 0.0D && dirY <= 0.0D) {
         int[] maskX = new int[4];
         maskX[2] = 7;
         maskX[3] = 4;
         int[] maskY = new int[]{1, 2, -7, 4};
         int[] maskZ = new int[4];
         maskZ[0] = 1;
         maskZ[2] = -4;
         maskZ[3] = -7;
         if(dirZ > 0.0D) {
            maskZ[0] = 0;
            maskZ[3] = 14;
         }

         this.applyFaceMasks(maskX, maskY, maskZ);
      } else {
         int[] maskX = new int[4];
         maskX[1] = 2;
         maskX[2] = -7;
         maskX[3] = 4;
         int[] maskY = new int[4];
         maskY[2] = 7;
         maskY[3] = 4;
         int[] maskZ = new int[4];
         maskZ[0] = 1;
         maskZ[2] = -4;
         maskZ[3] = -7;
         if(dirZ > 0.0D) {
            maskZ[0] = 0;
            maskZ[3] = 14;
         }

         this.applyFaceMasks(maskX, maskY, maskZ);
      }

      // Asks for default offsets with x at placement 0, y at 1 and z at 0; adjustTicks applies
      // them only to axes with neither face shown.
      this.adjustTicks(0, 1, 0);
   }

   /**
    * Places each axis along an edge of the bounding box chosen by the view quadrant, rather than
    * through a common crossing. Face placements run from 0 across the neighbour's full extent.
    */
   public void layoutCorner() {
      for(int index = 0; index < this.axisCount; ++index) {
         this.axes[index].setRange(this.bounds[0].valueAt(index), this.bounds[1].valueAt(index));
      }

      Axis3D xAxis = this.axes[0];
      Axis3D yAxis = this.axes[1];
      Axis3D zAxis = null;
      if(this.axisCount > 2) {
         zAxis = this.axes[2];
      }

      // An extent is upper minus lower after setRange; for z it stays 0 unless a third axis
      // exists.
      double extentX = xAxis.getUpper() - xAxis.getLower();
      double extentY = yAxis.getUpper() - yAxis.getLower();
      double extentZ = 0.0D;
      if(this.axisCount > 2) {
         extentZ = zAxis.getUpper() - zAxis.getLower();
      }

      if(this.sideVisible[0] && this.sideVisible[3]) {
         xAxis.setLabelPlacement(0.0D, extentY, 0);
         yAxis.setLabelPlacement(0.0D, extentX, 1);
         xAxis.setTickPlacement(0.0D, extentY, 0);
         yAxis.setTickPlacement(0.0D, extentX, 1);
      }

      if(this.sideVisible[2] && this.sideVisible[5]) {
         yAxis.setLabelPlacement(0.0D, extentZ, 0);
         zAxis.setLabelPlacement(0.0D, extentY, 1);
         yAxis.setTickPlacement(0.0D, extentZ, 0);
         zAxis.setTickPlacement(0.0D, extentY, 1);
      }

      if(this.sideVisible[4] && this.sideVisible[1]) {
         zAxis.setLabelPlacement(0.0D, extentX, 0);
         xAxis.setLabelPlacement(0.0D, extentZ, 1);
         zAxis.setTickPlacement(0.0D, extentX, 0);
         xAxis.setTickPlacement(0.0D, extentZ, 1);
      }

      double dirX = this.viewDirection.valueAt(0);
      double dirY = this.viewDirection.valueAt(1);
      if(dirX <= 0.0D && dirY <= 0.0D) {
         // In the quadrant where x and y are both non-positive, x runs at (y max, z min), y at (x
         // max, z min), and z at (x max, y min). The 0 in each position is the axis's own
         // coordinate.
         xAxis.setPosition(0.0D, this.bounds[1].valueAt(1), this.bounds[0].valueAt(2));
         yAxis.setPosition(this.bounds[1].valueAt(0), 0.0D, this.bounds[0].valueAt(2));
         zAxis.setPosition(this.bounds[1].valueAt(0), this.bounds[0].valueAt(1), 0.0D);
         // Evaluates to 10 and serves as the mask spacing in every quadrant.
         int spacing = 2 * (int)Math.ceil(5.0D);
         int[] maskX = new int[4];
         maskX[0] = 2;
         maskX[2] = spacing;
         maskX[3] = spacing;
         this.applyFaceMasks(maskX, new int[]{2, 2, -spacing, spacing}, new int[]{2, 2, -spacing, spacing});
         if(this.sideVisible[0] && this.sideVisible[3]) {
            // Shifts x labels back across the full y extent and y ticks across the full x extent,
            // so they sit on the opposite box edge from the axis line.
            xAxis.moveLabels(0.0D, -extentY, 0.0D);
            yAxis.moveTicks(-extentX, 0.0D, 0.0D);
         }

         if(this.sideVisible[4] && this.sideVisible[1]) {
            zAxis.moveLabels(-extentX, extentY, 0.0D);
         }

         // Each quadrant passes its own placement codes; the code meanings are listed at
         // adjustTicks.
         this.adjustTicks(-1, -2, 1);
      } else if(dirX <= 0.0D && dirY > 0.0D) {
         xAxis.setPosition(0.0D, this.bounds[0].valueAt(1), this.bounds[0].valueAt(2));
         yAxis.setPosition(this.bounds[1].valueAt(0), 0.0D, this.bounds[0].valueAt(2));
         zAxis.setPosition(this.bounds[0].valueAt(0), this.bounds[0].valueAt(1), 0.0D);
         int spacing = 2 * (int)Math.ceil(5.0D);
         int[] maskX = new int[]{2, 2, -spacing, spacing};
         int[] maskY = new int[4];
         maskY[0] = 2;
         maskY[2] = spacing;
         maskY[3] = spacing;
         this.applyFaceMasks(maskX, maskY, new int[]{2, 2, -spacing, spacing});
         if(this.sideVisible[0] && this.sideVisible[3]) {
            yAxis.moveTicks(-extentX, 0.0D, 0.0D);
         }

         if(this.sideVisible[2] && this.sideVisible[5]) {
            zAxis.moveTicks(extentX, 0.0D, 0.0D);
         }

         this.adjustTicks(0, -2, 0);
      } else if(dirX > 0.0D && dirY <= 0.0D) {
         xAxis.setPosition(0.0D, this.bounds[1].valueAt(1), this.bounds[0].valueAt(2));
         yAxis.setPosition(this.bounds[0].valueAt(0), 0.0D, this.bounds[0].valueAt(2));
         zAxis.setPosition(this.bounds[1].valueAt(0), this.bounds[1].valueAt(1), 0.0D);
         int spacing = 2 * (int)Math.ceil(5.0D);
         int[] maskX = new int[]{2, 2, -spacing, spacing};
         int[] maskY = new int[4];
         maskY[0] = 2;
         maskY[2] = spacing;
         maskY[3] = spacing;
         this.applyFaceMasks(maskX, maskY, new int[]{2, 2, -spacing, spacing});
         if(this.sideVisible[0] && this.sideVisible[3]) {
            xAxis.moveLabels(0.0D, -extentY, 0.0D);
         }

         if(this.sideVisible[4] && this.sideVisible[1]) {
            zAxis.moveLabels(-extentX, 0.0D, 0.0D);
         }

         if(this.sideVisible[2] && this.sideVisible[5]) {
            zAxis.moveTicks(-extentX, -extentY, 0.0D);
         }

         this.adjustTicks(-1, 1, -1);
      } else {
         xAxis.setPosition(0.0D, this.bounds[0].valueAt(1), this.bounds[0].valueAt(2));
         yAxis.setPosition(this.bounds[0].valueAt(0), 0.0D, this.bounds[0].valueAt(2));
         zAxis.setPosition(this.bounds[0].valueAt(0), this.bounds[1].valueAt(1), 0.0D);
         int spacing = 2 * (int)Math.ceil(5.0D);
         int[] maskX = new int[4];
         maskX[0] = 2;
         maskX[2] = spacing;
         maskX[3] = spacing;
         this.applyFaceMasks(maskX, new int[]{2, 2, -spacing, spacing}, new int[]{2, 2, -spacing, spacing});
         if(this.sideVisible[4] && this.sideVisible[1]) {
            zAxis.moveLabels(0.0D, -extentY, 0.0D);
         }

         if(this.sideVisible[2] && this.sideVisible[5]) {
            zAxis.moveTicks(0.0D, -extentY, 0.0D);
         }

         this.adjustTicks(0, 1, -2);
      }

   }

   /**
    * A null argument changes nothing. Otherwise the first two vectors are copied into both
    * defaultBounds and bounds, and each axis's sliders are sized around its range.
    */
   public void setBounds(PdVector[] newBounds) {
      if(newBounds == null) {
         return;
      }

      PdVector.copyVectors(this.defaultBounds, 0, newBounds, 0, 2);
      PdVector.copyVectors(this.bounds, 0, newBounds, 0, 2);

      for(int index = 0; index < this.axisCount; ++index) {
         double lower = this.bounds[0].valueAt(index);
         double upper = this.bounds[1].valueAt(index);
         double extent = upper - lower;
         // Zero or inverted ranges, meaning an extent below 1e-10, use an extent of 1 so slider
         // ranges and steps stay positive.
         if(extent < 1.0E-10D) {
            extent = 1.0D;
         }

         double majorStep = extent / 10.0D;
         double minorStep = extent / 100.0D;
         // Sliders reach five extents beyond each bound. A range of [0, 2] gives slider limits
         // [-10, 12], a minor step of 0.02 and a major step of 0.2.
         this.minSliders[index].setRange(lower - 5.0D * extent, upper + 5.0D * extent, minorStep, majorStep);
         this.minSliders[index].setValue(this.bounds[0].valueAt(index));
         this.maxSliders[index].setRange(lower - 5.0D * extent, upper + 5.0D * extent, minorStep, majorStep);
         this.maxSliders[index].setValue(this.bounds[1].valueAt(index));
      }

   }

   /**
    * Fills the array the superclass returns with this frame's two bound vectors.
    */
   public PdVector[] getBounds() {
      PdVector[] result = super.getBounds();
      PdVector.copyVectors(result, 0, this.bounds, 0, 2);
      return result;
   }

   public boolean isAutoScale() {
      return this.autoScale;
   }

   /**
    * Orientations other than 0 to 3 leave the view mode at -1, which setViewMode and updateAxes
    * treat as the default front layout.
    */
   public void setOrientation(int orientation) {
      if(this.orientation == orientation) {
         return;
      } else {
         this.orientation = orientation;
         int newViewMode = -1;
         switch(this.orientation) {
         case 0:
            newViewMode = 2;
            break;
         case 1:
            newViewMode = 3;
            break;
         case 2:
            newViewMode = 5;
            break;
         case 3:
            newViewMode = 4;
         }

         this.setViewMode(newViewMode);
      }
   }

   public boolean isPairedYZ() {
      return this.sideVisible[2] && this.sideVisible[5];
   }

   /**
    * Dispatches on the control that changed. When the source is this frame, it refreshes aspect
    * data, re-lays the axes and notifies them and the superclass. Control sources update state and
    * then recurse with this frame as the source, so each user edit ends in one full layout pass.
    */
   public boolean propagate(Object source) {
      if(source == this) {
         if(this.canvas != null) {
            this.useAspect = this.canvas.isAspectEnabled();
            this.aspect = this.canvas.getAspect();
         }

         this.updateAxes();
         if(this.canvas != null && this.canvas.hasGeometry(this)) {
            // Axis updates must reach the canvas even while it is suspended. Suspension is lifted
            // only for the axis propagation, and the previous state is restored afterwards.
            boolean suspended = this.canvas.isSuspended();
            if(!suspended) {
               for(int index = 0; index < this.axisCount; ++index) {
                  this.axes[index].propagate(this.axes[index]);
               }
            } else {
               this.canvas.setSuspended(false);

               for(int index = 0; index < this.axisCount; ++index) {
                  this.axes[index].propagate(this.axes[index]);
               }

               this.canvas.setSuspended(suspended);
            }

            return super.propagate(this);
         } else {
            // Without a canvas holding this frame, the layout is still recomputed, but neither the
            // axes nor the superclass are notified.
            return true;
         }
      } else if(source != this.majorSpacing && source != this.minorSpacing) {
         // Offset sliders go through setOffset, which skips the per-axis offsets under aspect but
         // always updates the shared sliders.
         if(source == this.offsetX || source == this.offsetY) {
            this.setOffset(this.offsetX.getValue(), this.offsetY.getValue());
            return this.propagate(this);
         } else {
            int index;
            if(source == this.colorPicker) {
               for(index = 0; index < this.axisCount; ++index) {
                  this.axes[index].setLineColor(this.colorPicker.getColor());
                  this.axes[index].propagate(this.axes[index]);
               }

               return true;
            } else if(source == this.thicknessSlider) {
               for(index = 0; index < this.axisCount; ++index) {
                  this.axes[index].setThickness(this.thicknessSlider.getValue());
                  this.axes[index].propagate(this.axes[index]);
               }

               return true;
            } else if(source == this.boxColor) {
               // Requires a non-null canvas, because the box color belongs to the canvas rather
               // than to the axes.
               this.canvas.setBoxColor(this.boxColor.getColor());
               this.canvas.propagate(this.canvas);
               return true;
            } else {
               // Keeps min at or below max by pushing the other bound along. Setting the x min
               // slider to 7 while x max is 5 moves both bounds and the max slider to 7.
               for(index = 0; index < this.axisCount; ++index) {
                  if(source == this.minSliders[index]) {
                     double value = this.minSliders[index].getValue();
                     this.bounds[0].setAt(index, value);
                     if(value > this.maxSliders[index].getValue()) {
                        this.bounds[1].setAt(index, value);
                        this.maxSliders[index].setValue(value);
                     }
                     break;
                  }

                  if(source == this.maxSliders[index]) {
                     double value = this.maxSliders[index].getValue();
                     this.bounds[1].setAt(index, value);
                     if(value < this.minSliders[index].getValue()) {
                        this.bounds[0].setAt(index, value);
                        this.minSliders[index].setValue(value);
                     }
                     break;
                  }
               }

               // The loop breaks on a match, so index reaches axisCount only when the source is
               // none of the range sliders; such sources are passed to the superclass.
               if(index >= this.axisCount) {
                  return super.propagate(source);
               }

               // In flattened modes, the flattened axis's max slider and upper bound always follow
               // its min, so the box has zero thickness along that axis.
               switch(this.viewMode) {
               case 3:
               case 6:
                  this.maxSliders[2].setValue(this.minSliders[2].getValue());
                  this.bounds[1].setAt(2, this.minSliders[2].getValue());
                  break;
               case 4:
               case 7:
                  this.maxSliders[0].setValue(this.minSliders[0].getValue());
                  this.bounds[1].setAt(0, this.minSliders[0].getValue());
                  break;
               case 5:
               case 8:
                  this.maxSliders[1].setValue(this.minSliders[1].getValue());
                  this.bounds[1].setAt(1, this.minSliders[1].getValue());
               }

               // Auto-scaling is off here, so applyDrag skips setBounds and only recomputes tick
               // spacing for the new ranges.
               if(this.locked && !this.autoScale) {
                  this.applyDrag(null, null);
               }

               return this.propagate(this);
            }
         }
      } else {
         this.setSpacings(this.majorSpacing.getValue(), this.minorSpacing.getValue());
         return this.propagate(this);
      }
   }

   public boolean isLocked() {
      return this.locked;
   }

   /**
    * Sets both flags of the yz pair together, so the pair is either fully shown or fully hidden.
    */
   private void setPairYZ(boolean visible) {
      this.sideVisible[2] = visible;
      this.sideVisible[5] = visible;
   }

   public boolean isPairedZX() {
      return this.sideVisible[4] && this.sideVisible[1];
   }

   public boolean isPairedXY() {
      return this.sideVisible[0] && this.sideVisible[3];
   }

   public void setThickness(double thickness) {
      this.thicknessSlider.setValue(thickness);
   }

   /**
    * Under auto-scaling, it first adopts the given bounds and view direction. When locked, it then
    * derives a rounded major spacing from the extents: one shared spacing from the largest extent
    * without aspect, or one per axis with aspect.
    */
   public void applyDrag(PdVector[] newBounds, PdVector direction) {
      if(this.autoScale) {
         this.setBounds(newBounds);
         if(direction != null) {
            this.viewDirection.copyFrom(direction);
         }
      }

      if(!this.locked) {
         return;
      } else {
         if(!this.useAspect) {
            double extentX = this.bounds[1].valueAt(0) - this.bounds[0].valueAt(0);
            double extentY = this.bounds[1].valueAt(1) - this.bounds[0].valueAt(1);
            double extentZ = this.bounds[1].valueAt(2) - this.bounds[0].valueAt(2);
            // With aspect off, maxExtent multiplies nothing, so this is the largest raw extent.
            double extent = this.maxExtent(extentX, extentY, extentZ);
            // Ranges below 1e-7 on every axis leave spacing unchanged rather than rounding a
            // near-zero step.
            if(extent < 1.0E-7D) {
               return;
            } else {
               // An extent of 10 gives a raw step of 10/7 ≈ 1.43, which rounds to 1; the minor
               // spacing then becomes 0.25.
               double step = niceStep(tickCount, this.scale, extent);
               // Skips the update when the rounded step and every shared and per-axis spacing
               // already match, which avoids resetting slider ranges on each drag.
               if(step == this.scale && this.majorSpacing.getValue() == this.scale && this.axes[0].majorSpacing.getValue() == this.scale && this.axes[1].majorSpacing.getValue() == this.scale && this.axes[2].majorSpacing.getValue() == this.scale && this.axes[0].minorSpacing.getValue() == this.scale / spacingRatio && this.axes[1].minorSpacing.getValue() == this.scale / spacingRatio && this.axes[2].minorSpacing.getValue() == this.scale / spacingRatio) {
                  return;
               } else {
                  this.scale = step;
                  // The shared slider ranges are rebuilt around the new scale, allowing up to ten
                  // times the major step and twice it for the minor slider.
                  this.majorSpacing.setRange(0.0D, 10.0D * this.scale);
                  this.minorSpacing.setRange(0.0D, 2.0D * this.scale);
                  this.setSpacings(this.scale, this.scale / spacingRatio);
               }
            }
         } else {
            // Each axis is rounded from its own extent and current spacing. Only axis x drives the
            // shared sliders; axes with an extent below 1e-7 are skipped.
            for(int index = 0; index < this.axisCount; ++index) {
               double extent = Math.abs(this.bounds[1].valueAt(index) - this.bounds[0].valueAt(index));
               if(!(extent < 1.0E-7D)) {
                  double current = this.axes[index].majorSpacing.getValue();
                  double step = niceStep(tickCount, current, extent);
                  if(step != current) {
                     this.axes[index].setScale(step, step / spacingRatio);
                     if(index == 0) {
                        this.majorSpacing.setRange(0.0D, 10.0D * step);
                        this.minorSpacing.setRange(0.0D, 2.0D * step);
                        this.setSpacings(step, step / spacingRatio);
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Arrays that are null or shorter than six entries are ignored. Otherwise the first six flags
    * are copied, and the remembered pairings are recomputed from them for setAxesShown.
    */
   public void setSideVisible(boolean[] visible) {
      if(visible != null && visible.length >= 6) {
         int index = 0;

         do {
            this.sideVisible[index] = visible[index];
            ++index;
         } while(index < 6);

         this.pairedXY = this.isPairedXY();
         this.pairedYZ = this.isPairedYZ();
         this.pairedZX = this.isPairedZX();
      }
   }

   /**
    * Range sliders are editable only without auto-scaling. Turning it on restores the default
    * bounds before relaying the axes.
    */
   public void setAutoScale(boolean autoScale) {
      if(this.autoScale == autoScale) {
         return;
      } else {
         this.autoScale = autoScale;

         for(int index = 0; index < this.axisCount; ++index) {
            this.minSliders[index].setEnabled(!this.autoScale);
            this.maxSliders[index].setEnabled(!this.autoScale);
         }

         if(this.autoScale) {
            this.setBounds(this.defaultBounds);
         }

         this.updateAxes();
      }
   }

   /**
    * Restores every default. Flags that setters compare against are first forced to the opposite
    * value, so setViewMode, setLocked and setAutoScale all run their side effects instead of
    * returning early.
    */
   public void init() {
      super.init();

      int index;
      // All faces start hidden, so every axis begins without face placements.
      for(index = 0; index < this.sideVisible.length; ++index) {
         this.sideVisible[index] = false;
      }

      // viewMode is set to 1 so that setViewMode(0) sees a change and runs.
      this.viewMode = 1;
      this.setViewMode(0);
      this.setMode(0);
      this.scale = 1.0D;
      this.active = true;
      // locked is set to false so that setLocked(true) sees a change and disables the spacing and
      // offset controls; autoScale gets the same treatment just below.
      this.locked = false;
      this.setLocked(true);
      this.autoScale = false;
      this.setAutoScale(true);
      this.aspect = null;
      this.useAspect = false;

      for(index = 0; index < this.axisCount; ++index) {
         this.axes[index].init();
      }

      this.colorPicker.setColor(this.axes[0].getColor());
      this.axes[0].setSideOrder(0, 3, 1, 2);
      this.axes[1].setSideOrder(0, 3, 1, 2);
      if(this.axisCount > 2) {
         this.axes[2].setSideOrder(-5, 0, 2, 1);
      }

      // Seeds a major spacing of 1 and a minor spacing of 0.5 from the scale reset above.
      this.setSpacings(this.scale, this.scale / 2.0D);
      this.setLabels(this.axisNames);
      this.setEnabled(true);
      this.thicknessSlider.setRange(0.0D, 10.0D, 1.0D, 2.0D);
      this.thicknessSlider.setDefaultValue(1.0D);
      this.thicknessSlider.init();
      this.majorSpacing.setRange(0.1D, 60.0D, 0.1D, 1.0D);
      // Slider defaults come from axis x once its init has run, so the shared sliders reflect that
      // axis's own defaults.
      this.majorSpacing.setDefaultValue(this.axes[0].getMajorSpacing());
      this.majorSpacing.init();
      this.minorSpacing.setDefaultValue(this.axes[0].getMinorSpacing());
      this.minorSpacing.setRange(0.1D, 30.0D, 0.1D, 1.0D);
      this.minorSpacing.init();
      this.offsetX.setDefault(this.axes[0].getOffsetX());
      this.offsetX.setLimits(0, 60, 1, 2);
      this.offsetY.setDefault(this.axes[0].getOffsetY());
      this.offsetY.setLimits(0, 30, 1, 2);
      this.offsetX.init();
      this.offsetY.init();
      this.axes[0].initFaces();
      this.axes[0].initLabels();
      this.axes[0].initSides();
      this.drawFaces = this.axes[0].isDrawFaces();
   }

   public void setAspect(PdVector aspect) {
      this.aspect = aspect;
   }

   public void setUseAspect(boolean useAspect) {
      if(this.useAspect == useAspect) {
         return;
      } else {
         this.useAspect = useAspect;
      }
   }

   /**
    * Places each axis along a box edge chosen by the view quadrant, with placements running from 0
    * across the neighbour's extent. This is the layout for view mode 1 and, before masks are
    * overwritten, for modes 6 to 8.
    */
   public void layoutSide() {
      for(int index = 0; index < this.axisCount; ++index) {
         this.axes[index].setRange(this.bounds[0].valueAt(index), this.bounds[1].valueAt(index));
      }

      Axis3D xAxis = this.axes[0];
      Axis3D yAxis = this.axes[1];
      Axis3D zAxis = null;
      if(this.axisCount > 2) {
         zAxis = this.axes[2];
      }

      double extentX = xAxis.getUpper() - xAxis.getLower();
      double extentY = yAxis.getUpper() - yAxis.getLower();
      double extentZ = 0.0D;
      if(this.axisCount > 2) {
         extentZ = zAxis.getUpper() - zAxis.getLower();
      }

      if(this.sideVisible[0] && this.sideVisible[3]) {
         xAxis.setLabelPlacement(0.0D, extentY, 0);
         yAxis.setLabelPlacement(0.0D, extentX, 1);
         xAxis.setTickPlacement(0.0D, extentY, 0);
         yAxis.setTickPlacement(0.0D, extentX, 1);
      }

      if(this.sideVisible[2] && this.sideVisible[5]) {
         yAxis.setLabelPlacement(0.0D, extentZ, 0);
         zAxis.setLabelPlacement(0.0D, extentY, 1);
         yAxis.setTickPlacement(0.0D, extentZ, 0);
         zAxis.setTickPlacement(0.0D, extentY, 1);
      }

      if(this.sideVisible[4] && this.sideVisible[1]) {
         zAxis.setLabelPlacement(0.0D, extentX, 0);
         xAxis.setLabelPlacement(0.0D, extentZ, 1);
         zAxis.setTickPlacement(0.0D, extentX, 0);
         xAxis.setTickPlacement(0.0D, extentZ, 1);
      }

      double dirX = this.viewDirection.valueAt(0);
      double dirY = this.viewDirection.valueAt(1);
      if(dirX <= 0.0D && dirY <= 0.0D) {
         // In the quadrant where x and y are both non-positive, all three axes run along edges
         // through the lower corner (x min, y min, z min).
         xAxis.setPosition(0.0D, this.bounds[0].valueAt(1), this.bounds[0].valueAt(2));
         yAxis.setPosition(this.bounds[0].valueAt(0), 0.0D, this.bounds[0].valueAt(2));
         zAxis.setPosition(this.bounds[0].valueAt(0), this.bounds[0].valueAt(1), 0.0D);
         int[] maskX = new int[]{1, 1, -7, 4};
         int[] maskY = new int[4];
         maskY[0] = 1;
         maskY[2] = 7;
         maskY[3] = 4;
         int[] maskZ = new int[4];
         maskZ[0] = 1;
         maskZ[2] = -4;
         maskZ[3] = -7;
         this.applyFaceMasks(maskX, maskY, maskZ);
         this.adjustTicks(0, 1, 1);
      } else if(dirX <= 0.0D && dirY > 0.0D) {
         // When y is positive, the x and z axes move to the y max edge, and the labels and ticks
         // below are moved back across the y extent.
         xAxis.setPosition(0.0D, this.bounds[1].valueAt(1), this.bounds[0].valueAt(2));
         yAxis.setPosition(this.bounds[0].valueAt(0), 0.0D, this.bounds[0].valueAt(2));
         zAxis.setPosition(this.bounds[0].valueAt(0), this.bounds[1].valueAt(1), 0.0D);
         int[] maskX = new int[4];
         maskX[0] = 1;
         maskX[2] = 7;
         maskX[3] = 4;
         int[] maskY = new int[4];
         maskY[1] = 1;
         maskY[2] = -7;
         maskY[3] = 4;
         int[] maskZ = new int[4];
         maskZ[0] = 1;
         maskZ[2] = -4;
         maskZ[3] = -7;
         this.applyFaceMasks(maskX, maskY, maskZ);
         if(this.sideVisible[0] && this.sideVisible[3]) {
            xAxis.moveLabels(0.0D, -extentY, 0.0D);
         }

         if(this.sideVisible[2] && this.sideVisible[5]) {
            zAxis.moveTicks(0.0D, -extentY, 0.0D);
         }

         this.adjustTicks(-1, 1, 0);
      } else if(dirX > 0.0D && dirY <= 0.0D) {
         xAxis.setPosition(0.0D, this.bounds[0].valueAt(1), this.bounds[0].valueAt(2));
         yAxis.setPosition(this.bounds[1].valueAt(0), 0.0D, this.bounds[0].valueAt(2));
         zAxis.setPosition(this.bounds[1].valueAt(0), this.bounds[0].valueAt(1), 0.0D);
         int[] maskX = new int[4];
         maskX[2] = 7;
         maskX[3] = 4;
         int[] maskY = new int[]{1, 1, -7, 4};
         int[] maskZ = new int[4];
         maskZ[0] = 1;
         maskZ[2] = -4;
         maskZ[3] = -7;
         this.applyFaceMasks(maskX, maskY, maskZ);
         if(this.sideVisible[0] && this.sideVisible[3]) {
            yAxis.moveTicks(-extentX, 0.0D, 0.0D);
         }

         if(this.sideVisible[4] && this.sideVisible[1]) {
            zAxis.moveLabels(-extentX, 0.0D, 0.0D);
         }

         this.adjustTicks(0, -2, -1);
      } else {
         xAxis.setPosition(0.0D, this.bounds[1].valueAt(1), this.bounds[0].valueAt(2));
         yAxis.setPosition(this.bounds[1].valueAt(0), 0.0D, this.bounds[0].valueAt(2));
         zAxis.setPosition(this.bounds[1].valueAt(0), this.bounds[1].valueAt(1), 0.0D);
         int[] maskX = new int[4];
         maskX[1] = 1;
         maskX[2] = -7;
         maskX[3] = 4;
         int[] maskY = new int[4];
         maskY[2] = 7;
         maskY[3] = 4;
         int[] maskZ = new int[4];
         maskZ[0] = 1;
         maskZ[2] = -4;
         maskZ[3] = -7;
         this.applyFaceMasks(maskX, maskY, maskZ);
         if(this.sideVisible[0] && this.sideVisible[3]) {
            xAxis.moveLabels(0.0D, -extentY, 0.0D);
            yAxis.moveTicks(-extentX, 0.0D, 0.0D);
         }

         if(this.sideVisible[4] && this.sideVisible[1]) {
            zAxis.moveLabels(-extentX, 0.0D, 0.0D);
         }

         if(this.sideVisible[2] && this.sideVisible[5]) {
            zAxis.moveTicks(0.0D, -extentY, 0.0D);
         }

         this.adjustTicks(-1, -2, -2);
      }

   }

   /**
    * With aspect on, extents are scaled before the maximum is taken. Extents 4, 2 and 1 with
    * aspect (1, 3, 1) give 6, coming from y.
    */
   private double maxExtent(double x, double y, double z) {
      if(this.useAspect) {
         x *= this.aspect.valueAt(0);
         y *= this.aspect.valueAt(1);
         z *= this.aspect.valueAt(2);
      }

      return Math.max(Math.max(x, y), z);
   }

   /**
    * Each array must hold at least four entries; the z mask is read only when a third axis exists.
    */
   public void applyFaceMasks(int[] maskX, int[] maskY, int[] maskZ) {
      this.axes[0].setFaceMask(maskX[0], maskX[1], maskX[2], maskX[3]);
      this.axes[1].setFaceMask(maskY[0], maskY[1], maskY[2], maskY[3]);
      if(this.axisCount > 2) {
         this.axes[2].setFaceMask(maskZ[0], maskZ[1], maskZ[2], maskZ[3]);
      }

   }

   // Rounds the step for count ticks over extent to 1, 2, 4 or 5 times a power of ten.
   public static double niceStep(int count, double current, double extent) {
      // With 8 ticks and an extent of 35, the raw step is 5, which falls in (4.5, 7.5] and becomes
      // 5. An extent of 14 gives 2, which falls in (1.5, 3] and stays 2.
      double step = extent / (count - 1);
      boolean inverted = false;
      // Steps below 0.75 are rounded through their reciprocal and inverted back. An extent of 0.35
      // gives 0.05, whose reciprocal 20 rounds to 20, giving 0.05 again. The results are therefore
      // reciprocals such as 0.25 or 0.5.
      if(step < 0.75D) {
         inverted = true;
         step = 1.0D / step;
      }

      boolean found = false;
      double magnitude = 1.0D;

      while(!found) {
         // The four brackets meet end to end, and the next magnitude starts at 7.5 times the last
         // one, so every step from 0.75 up to 7.5 million falls into exactly one bracket.
         if(0.75D * magnitude < step && step <= 1.5D * magnitude) {
            step = magnitude;
            found = true;
         } else if(1.5D * magnitude < step && step <= 3.0D * magnitude) {
            step = 2.0D * magnitude;
            found = true;
         } else if(3.0D * magnitude < step && step <= 4.5D * magnitude) {
            step = 4.0D * magnitude;
            found = true;
         } else if(4.5D * magnitude < step && step <= 7.5D * magnitude) {
            step = 5.0D * magnitude;
            found = true;
         } else {
            magnitude *= 10.0D;
            // Steps above 7.5 million, including infinity from a zero extent, exhaust the search
            // and return 1.
            if(magnitude > 1000000.0D) {
               return 1.0D;
            }
         }
      }

      if(inverted) {
         step = 1.0D / step;
      }

      return step;
   }

   public void setMode(int mode) {
      this.mode = mode;
   }

   /**
    * Locking disables every spacing and offset control, both shared and per axis, because
    * applyDrag owns the spacing while locked. The per-axis loop always visits three axes.
    */
   public void setLocked(boolean locked) {
      if(this.locked == locked) {
         return;
      } else {
         this.locked = locked;
         this.majorSpacing.setEnabled(!locked);
         this.minorSpacing.setEnabled(!locked);
         this.offsetX.setEnabled(!locked);
         this.offsetY.setEnabled(!locked);
         int index = 0;

         do {
            this.axes[index].majorSpacing.setEnabled(!locked);
            this.axes[index].minorSpacing.setEnabled(!locked);
            this.axes[index].offsetX.setEnabled(!locked);
            this.axes[index].offsetY.setEnabled(!locked);
            ++index;
         } while(index < 3);

      }
   }

   /**
    * Under aspect, the axes keep their own offsets; only the shared sliders take the new values.
    */
   public void setOffset(int x, int y) {
      if(!this.useAspect) {
         for(int index = 0; index < this.axisCount; ++index) {
            this.axes[index].setOffset(x, y);
         }
      }

      this.offsetX.applyValue(x);
      this.offsetY.applyValue(y);
   }

   public int getMode() {
      return this.mode;
   }

   /**
    * Pulls aspect settings and box color from the new canvas. A null canvas keeps the previous
    * aspect values.
    */
   public void setCanvas(ViewMapper canvas) {
      this.canvas = canvas;
      if(this.canvas != null) {
         this.useAspect = this.canvas.isAspectEnabled();
         this.aspect = this.canvas.getAspect();
         this.boxColor.setColor(this.canvas.getBoxColor());
      }

   }

   private void setPairZX(boolean visible) {
      this.sideVisible[4] = visible;
      this.sideVisible[1] = visible;
   }

   private void setPairXY(boolean visible) {
      this.sideVisible[0] = visible;
      this.sideVisible[3] = visible;
   }

   /**
    * Orientations 1 to 3 force one axis hidden. Otherwise, under auto-scaling, at most one axis
    * that lies almost along the view direction is hidden. The change is applied only when the
    * result differs from the axes' current state.
    */
   public void setAxesShown(boolean showX, boolean showY, boolean showZ) {
      switch(this.orientation) {
      case 1:
         showZ = false;
         break;
      case 2:
         showY = false;
         break;
      case 3:
         showX = false;
         break;
      default:
         if(this.autoScale) {
            // A component within 0.002 of unit length counts as looking straight down that axis.
            // With the initial direction (0, 0, -1), z is hidden and x and y stay shown.
            if(showX && 1.0D - Math.abs(this.viewDirection.valueAt(0)) < 0.002D) {
               showX = false;
               break;
            }

            if(showY && 1.0D - Math.abs(this.viewDirection.valueAt(1)) < 0.002D) {
               showY = false;
               break;
            }

            if(showZ && 1.0D - Math.abs(this.viewDirection.valueAt(2)) < 0.002D) {
               showZ = false;
            }
         }
      }

      // Cached flags are reloaded from the axes first, so the comparison below reflects their real
      // state.
      if(this.axisCount > 0) {
         this.xAxisShown = this.axes[0].isAxisShown();
      }

      if(this.axisCount > 1) {
         this.yAxisShown = this.axes[1].isAxisShown();
      }

      if(this.axisCount > 2) {
         this.zAxisShown = this.axes[2].isAxisShown();
      }

      // On any change, each face pair is rebuilt as shown only when both of its axes remain shown
      // and the pair was remembered by setSideVisible; otherwise both of its flags are cleared.
      if(this.xAxisShown != showX || this.yAxisShown != showY || this.zAxisShown != showZ) {
         this.setPairXY(showX && showY && this.pairedXY);
         this.setPairYZ(showY && showZ && this.pairedYZ);
         this.setPairZX(showZ && showX && this.pairedZX);
         if(this.xAxisShown != showX || this.axes[0].isAxisShown() != showX) {
            this.axes[0].setAxisShown(showX);
            this.xAxisShown = showX;
         }

         if(this.yAxisShown != showY || this.axes[1].isAxisShown() != showY) {
            this.axes[1].setAxisShown(showY);
            this.yAxisShown = showY;
         }

         if(this.axisCount > 2 && (this.zAxisShown != showZ || this.axes[2].isAxisShown() != showZ)) {
            this.axes[2].setAxisShown(showZ);
            this.zAxisShown = showZ;
         }

      }
   }

   public boolean isActive() {
      return this.active;
   }

   /**
    * Adds default tick and label offsets to each axis with neither of its faces shown. Each
    * placement code chooses the direction and side: -2 is negative and front, -1 negative and
    * back, 0 positive and back, 1 positive and front. Any other code leaves that axis unchanged.
    */
   public void adjustTicks(int xPlacement, int yPlacement, int zPlacement) {
      double extentZ = 0.0D;
      double extentX = this.bounds[1].valueAt(0) - this.bounds[0].valueAt(0);
      double extentY = this.bounds[1].valueAt(1) - this.bounds[0].valueAt(1);
      if(this.axisCount > 2) {
         extentZ = this.bounds[1].valueAt(2) - this.bounds[0].valueAt(2);
      }

      if(this.useAspect) {
         if(Math.abs(this.aspect.valueAt(0)) > 1.0E-10D) {
            extentX *= this.aspect.valueAt(0);
         }

         if(Math.abs(this.aspect.valueAt(1)) > 1.0E-10D) {
            extentY *= this.aspect.valueAt(1);
         }

         if(Math.abs(this.aspect.valueAt(2)) > 1.0E-10D) {
            extentZ *= this.aspect.valueAt(2);
         }
      }

      // Offsets scale with half the summed extents. Extents of 10, 10 and 10 give 15, a tick
      // offset of 0.45 and a label offset of 0.3; both label modes use the same factors.
      double halfSum = (extentX + extentY + extentZ) / 2.0D;
      double labelOffset;
      double tickOffset;
      if(this.labelMode < 3) {
         tickOffset = 0.03D * halfSum;
         labelOffset = 0.02D * halfSum;
      } else {
         tickOffset = 0.03D * halfSum;
         labelOffset = 0.02D * halfSum;
      }

      Axis3D xAxis = this.axes[0];
      Axis3D yAxis = this.axes[1];
      Axis3D zAxis = null;
      if(this.axisCount > 2) {
         zAxis = this.axes[2];
      }

      double divisor;
      // The offset is divided by the aspect factor of the axis it is measured across, y for codes
      // 0 and -1 and z for codes 1 and -2, so the offset keeps its scaled length. Factors of 1e-10
      // or less in magnitude are ignored.
      if(!this.sideVisible[1] && !this.sideVisible[0]) {
         divisor = 1.0D;
         if(this.useAspect) {
            if((xPlacement == 0 || xPlacement == -1) && Math.abs(this.aspect.valueAt(1)) > 1.0E-10D) {
               divisor = this.aspect.valueAt(1);
            }

            if((xPlacement == 1 || xPlacement == -2) && Math.abs(this.aspect.valueAt(2)) > 1.0E-10D) {
               divisor = this.aspect.valueAt(2);
            }
         }

         switch(xPlacement) {
         case -2:
            xAxis.setTickPlacement(0.0D, -tickOffset / divisor, 1);
            xAxis.setLabelPlacement(0.0D, -labelOffset / divisor, 1);
            xAxis.setFrontVisible(true);
            break;
         case -1:
            xAxis.setTickPlacement(0.0D, -tickOffset / divisor, 0);
            xAxis.setLabelPlacement(0.0D, -labelOffset / divisor, 0);
            xAxis.setBackVisible(true);
            break;
         case 0:
            xAxis.setTickPlacement(0.0D, tickOffset / divisor, 0);
            xAxis.setLabelPlacement(0.0D, labelOffset / divisor, 0);
            xAxis.setBackVisible(true);
            break;
         case 1:
            xAxis.setTickPlacement(0.0D, tickOffset / divisor, 1);
            xAxis.setLabelPlacement(0.0D, labelOffset / divisor, 1);
            xAxis.setFrontVisible(true);
         }
      }

      if(!this.sideVisible[3] && !this.sideVisible[2]) {
         divisor = 1.0D;
         if(this.useAspect) {
            if((yPlacement == 0 || yPlacement == -1) && Math.abs(this.aspect.valueAt(2)) > 1.0E-10D) {
               divisor = this.aspect.valueAt(2);
            }

            if((yPlacement == 1 || yPlacement == -2) && Math.abs(this.aspect.valueAt(0)) > 1.0E-10D) {
               divisor = this.aspect.valueAt(0);
            }
         }

         switch(yPlacement) {
         case -2:
            yAxis.setTickPlacement(0.0D, -tickOffset / divisor, 1);
            yAxis.setLabelPlacement(0.0D, -labelOffset / divisor, 1);
            yAxis.setFrontVisible(true);
            break;
         case -1:
            yAxis.setTickPlacement(0.0D, -tickOffset / divisor, 0);
            yAxis.setLabelPlacement(0.0D, -labelOffset / divisor, 0);
            yAxis.setBackVisible(true);
            break;
         case 0:
            yAxis.setTickPlacement(0.0D, tickOffset / divisor, 0);
            yAxis.setLabelPlacement(0.0D, labelOffset / divisor, 0);
            yAxis.setBackVisible(true);
            break;
         case 1:
            yAxis.setTickPlacement(0.0D, tickOffset / divisor, 1);
            yAxis.setLabelPlacement(0.0D, labelOffset / divisor, 1);
            yAxis.setFrontVisible(true);
         }
      }

      if(this.axisCount > 2 && !this.sideVisible[5] && !this.sideVisible[4]) {
         divisor = 1.0D;
         if(this.useAspect) {
            if((zPlacement == 0 || zPlacement == -1) && Math.abs(this.aspect.valueAt(0)) > 1.0E-10D) {
               divisor = this.aspect.valueAt(0);
            }

            if((zPlacement == 1 || zPlacement == -2) && Math.abs(this.aspect.valueAt(1)) > 1.0E-10D) {
               divisor = this.aspect.valueAt(1);
            }
         }

         switch(zPlacement) {
         case -2:
            zAxis.setTickPlacement(0.0D, -tickOffset / divisor, 1);
            zAxis.setLabelPlacement(0.0D, -labelOffset / divisor, 1);
            zAxis.setFrontVisible(true);
            break;
         case -1:
            zAxis.setTickPlacement(0.0D, -tickOffset / divisor, 0);
            zAxis.setLabelPlacement(0.0D, -labelOffset / divisor, 0);
            zAxis.setBackVisible(true);
            break;
         case 0:
            zAxis.setTickPlacement(0.0D, tickOffset / divisor, 0);
            zAxis.setLabelPlacement(0.0D, labelOffset / divisor, 0);
            zAxis.setBackVisible(true);
            break;
         case 1:
            zAxis.setTickPlacement(0.0D, tickOffset / divisor, 1);
            zAxis.setLabelPlacement(0.0D, labelOffset / divisor, 1);
            zAxis.setFrontVisible(true);
         }
      }

   }

   public Axis3D[] getAxes() {
      return this.axes;
   }

   /**
    * Ignored while inactive. Otherwise the view direction is always updated, but bounds and
    * spacing follow the drag only in view modes 1, 2 and -1, after which a full propagate relays
    * the axes.
    */
   public void applyInput(DragEvent event) {
      if(!this.active) {
         return;
      }

      this.viewDirection.copyFrom(event.getViewDirection());
      if(this.viewMode != 2 && this.viewMode != 1 && this.viewMode != -1) {
         return;
      }

      // Passing the current bounds makes setBounds, under auto-scaling, copy them onto themselves
      // and resize the range sliders.
      this.applyDrag(this.bounds, this.viewDirection);
      this.propagate(this);
   }

   /**
    * Stores the flag and forwards it to every axis.
    */
   public void setDrawFaces(boolean drawFaces) {
      this.drawFaces = drawFaces;

      for(int index = 0; index < this.axisCount; ++index) {
         this.axes[index].setDrawFaces(drawFaces);
      }

   }

   public boolean isDrawFaces() {
      return this.drawFaces;
   }

   /**
    * Only the picker's color is set here; axis line colors change when propagate receives the
    * picker as its source.
    */
   public void setColor(Color color) {
      if(this.colorPicker != null) {
         this.colorPicker.setColor(color);
      }

   }

   /**
    * Stores the flag only; it takes effect on the next setViewMode, updateAxes or applyInput call.
    */
   public void setActive(boolean active) {
      this.active = active;
   }
}
