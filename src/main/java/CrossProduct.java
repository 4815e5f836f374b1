/*
 * Interactive AWT applet that draws two 3D vectors A and B, their cross product C, and optionally
 * a square patch of the plane they span, in an oblique projection the user can rotate. Six
 * scrollbars set A and B either as Cartesian components or, after the Spherical radio button, as a
 * magnitude step and two 5-degree angle steps. Each control event updates the sb*Val fields and
 * labels, then calls calc() to rebuild the vectors, the plane basis D/E and the readout string,
 * and repaints. Mouse drags change the view angles theta and phi, or move the origin with shift;
 * calcCoeff() turns these angles into the coefficients that transform() uses. update() draws each
 * frame into an off-screen image through paintFrame() and copies it to the screen, and the painted
 * flag ties drag repaints to finished frames.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class CrossProduct extends Applet 
        implements MouseListener, MouseMotionListener,
            ItemListener, AdjustmentListener {

    /**
     * Raw scrollbar positions. In Cartesian mode they are the components -10..10 themselves; in
     * spherical mode the first of each triple is a magnitude step (shown doubled), the second an
     * azimuth step and the third a polar step, each angle step being 5 degrees.
     */
    int sbA1Val=5, sbA2Val, sbA3Val, sbB1Val, sbB2Val=5, sbB3Val;
    /**
     * Components of A, B and C = A x B, rebuilt from the sb*Val fields by calc().
     */
    double Ax=5, Ay, Az, Bx, By=5, Bz, Cx, Cy, Cz;
    /**
     * Magnitudes: calc() truncates A and B to whole numbers and rounds C to one decimal; drawComp
     * uses them to decide whether to print the letter labels.
     */
    double A=5, B=5, C;
    /**
     * D and E span the plane of A and B; after calc() each has length 15 and they are
     * perpendicular, so the corners at plus or minus D plus or minus E form a square 30 units
     * wide.
     */
    double Dx, Dy, Dz, Ex, Ey, Ez;
    Label labA1, labA2, labA3, labB1, labB2, labB3;

    /**
     * Mode flags for the radio buttons; the cbSph and cbCar branches of itemStateChanged set
     * exactly one of them true.
     */
    boolean cbSphState, cbCarState=true;

    Scrollbar sbA1, sbA2, sbA3, sbB1, sbB2, sbB3;
    Checkbox cbPlane, cbCar, cbSph;
    CheckboxGroup cbg;
    Panel panel;
    Polygon plane;

    Font fontH, fontL;
    String strData;
    /**
     * Fill flag for the plane polygon; it starts true to match the initial state of cbPlane and is
     * flipped on each cbPlane event.
     */
    boolean PlaneChoice = true;

    final Color brown=new Color(11837587), biege = new Color(16770244);

    boolean logo = false;


    /**
     * Builds a two-row grid in the bottom panel: row 0 holds the six labels and the plane
     * checkbox, and row 1 holds the six scrollbars and the two radio buttons.
     */
    public void init() {
        setLayout(new BorderLayout());

        setBackground(Color.white);
        panel=new Panel();
        panel.setBackground(biege);
        fontH=new Font("Helvetica",Font.BOLD,12);
        fontL=new Font("Helvetica",Font.BOLD,16);
        setFont(fontH);

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(gridbag);
        c.fill = GridBagConstraints.HORIZONTAL;

        // Arguments are column, row, grid width, grid height, x and y weights, then the top, left,
        // bottom and right insets.
        buildConstraints(c, 0, 0, 1, 1, 30, 0, 4, 4, 2, 2);
        labA1 = new Label("      Ax =     "+sbA1Val, Label.CENTER);
        gridbag.setConstraints(labA1, c);
        labA1.setBackground(brown);
        labA1.setForeground(Color.red);
        panel.add(labA1);
            
        buildConstraints(c, 0, 1, 1, 1, 30, 0, 2, 4, 4, 2);
        // With visible amount 1 and maximum 11, the reachable values run from -10 to 10; the
        // initial value is replaced by setValue on the next line.
        sbA1 = new Scrollbar(Scrollbar.HORIZONTAL, 1, 1, -10, 11);
        sbA1.setValue(sbA1Val);
        sbA1.setBackground(brown);
        gridbag.setConstraints(sbA1, c);
        panel.add(sbA1);
        sbA1.addAdjustmentListener(this);

        buildConstraints(c, 1, 0, 1, 1, 30, 0, 4, 2, 2, 2);
        labA2 = new Label("     Ay =    "+sbA2Val, Label.CENTER);
        labA2.setBackground(brown);
        labA2.setForeground(Color.red);
        gridbag.setConstraints(labA2, c); 
        panel.add(labA2);
        labA2.setFont(fontH);

        buildConstraints(c, 1, 1, 1, 1, 30, 0, 2, 2, 4, 2);
        sbA2 = new Scrollbar(Scrollbar.HORIZONTAL, 1, 1, -10, 11);
        sbA2.setValue(sbA2Val);
        sbA2.setBackground(brown);
        gridbag.setConstraints(sbA2, c);
        panel.add(sbA2);
        sbA2.addAdjustmentListener(this);

        buildConstraints(c, 2, 0, 1, 1, 30, 0, 4, 2, 2, 2);
        labA3 = new Label("     Az =    "+sbA3Val, Label.CENTER);
        gridbag.setConstraints(labA3, c); 
        labA3.setBackground(brown);
        labA3.setForeground(Color.red);
        panel.add(labA3);

        buildConstraints(c, 2, 1, 1, 1, 30, 0, 2, 2, 4, 2);
        sbA3 = new Scrollbar(Scrollbar.HORIZONTAL, 1, 1, -10, 11);
        sbA3.setValue(sbA3Val);
        sbA3.setBackground(brown);
        gridbag.setConstraints(sbA3, c);
        panel.add(sbA3);
        sbA3.addAdjustmentListener(this);

        buildConstraints(c, 3, 0, 1, 1, 30, 0, 4, 2, 2, 2);
        labB1 = new Label("      Bx =     "+sbB1Val, Label.CENTER);
        labB1.setBackground(brown);
        labB1.setForeground(Color.blue);
        gridbag.setConstraints(labB1, c);  
        panel.add(labB1);
        labB1.setFont(fontH);

        buildConstraints(c, 3, 1, 1, 1, 30, 0, 2, 2, 4, 2);
        sbB1 = new Scrollbar(Scrollbar.HORIZONTAL, 5, 1, -10, 11);
        sbB1.setValue(sbB1Val);
        sbB1.setBackground(brown);
        gridbag.setConstraints(sbB1, c);
        panel.add(sbB1);
        sbB1.addAdjustmentListener(this);

        buildConstraints(c, 4, 0, 1, 1, 30, 0, 4, 2, 2, 2);
        labB2 = new Label("     By =    "+sbB2Val, Label.CENTER);
        labB2.setBackground(brown);
        labB2.setForeground(Color.blue);
        gridbag.setConstraints(labB2, c);  
        panel.add(labB2);
        labB2.setFont(fontH);

        buildConstraints(c, 4, 1, 1, 1, 30, 0, 2, 2, 4, 2);
        sbB2 = new Scrollbar(Scrollbar.HORIZONTAL, 5, 1, -10, 11);
        sbB2.setValue(sbB2Val);
        sbB2.setBackground(brown);
        gridbag.setConstraints(sbB2, c);
        panel.add(sbB2);
        sbB2.addAdjustmentListener(this);

        buildConstraints(c, 5, 0, 1, 1, 30, 0, 4, 2, 2, 2);
        labB3 = new Label("     Bz =    "+sbB3Val, Label.CENTER);
        labB3.setBackground(brown);
        labB3.setForeground(Color.blue);
        gridbag.setConstraints(labB3, c);  
        panel.add(labB3);
        labB3.setFont(fontH);

        buildConstraints(c, 5, 1, 1, 1, 30, 0, 2, 2, 2, 2);
        sbB3 = new Scrollbar(Scrollbar.HORIZONTAL, 5, 1, -10, 11);
        sbB3.setValue(sbB3Val);
        sbB3.setBackground(brown);
        gridbag.setConstraints(sbB3, c);
        panel.add(sbB3);
        sbB3.addAdjustmentListener(this);

        // The plane checkbox spans two columns, so it sits above both radio buttons in row 1.
        buildConstraints(c, 6, 0, 2, 1, 20, 0, 4, 2, 2, 4);
        cbPlane = new Checkbox(" Show / Hide Plane", true);
        cbPlane.setBackground(brown);
        cbPlane.setForeground(Color.yellow);
        cbPlane.addItemListener(this);
        gridbag.setConstraints(cbPlane, c);
        panel.add(cbPlane);
        cbPlane.setFont(fontH);

        cbg = new CheckboxGroup();

        buildConstraints(c, 6, 1, 1, 1, 10, 0, 4, 2, 4, 2);
        cbCar = new Checkbox(" Cartesian ", true, cbg);
        cbCar.setBackground(brown);
        cbCar.setForeground(Color.yellow);
        cbCar.addItemListener(this);
        gridbag.setConstraints(cbCar, c);
        panel.add(cbCar);
        cbCar.setFont(fontH);

        buildConstraints(c, 7, 1, 1, 1, 10, 0, 4, 2, 4, 4);
        cbSph = new Checkbox(" Spherical ", false, cbg);
        cbSph.setBackground(brown);
        cbSph.setForeground(Color.yellow);
        cbSph.addItemListener(this);
        gridbag.setConstraints(cbSph, c);
        panel.add(cbSph);
        cbSph.setFont(fontH);

        add("South", panel);

        // calcCoeff must run before any drawing, because c1..c5 start at zero and transform()
        // would otherwise map every point onto the origin.
        calcCoeff();       //compute trig coeff.
        // Fills D, E and strData before the first paint, since paintFrame draws strData directly.
        calc();            //calculate plane

        addMouseListener(this);
        addMouseMotionListener(this);

        repaint();
    }

    /**
     * Copies position, span, weights and insets into the shared constraints object; callers then
     * pass it to setConstraints before the next call overwrites it.
     */
    void buildConstraints(GridBagConstraints gbc, int col, int row, int gridW, int gridH, int weightX, int weightY,
                          int inT, int inL, int inB, int inR)    { //build constraint object
        gbc.gridx = col;
        gbc.gridy = row;
        gbc.gridwidth = gridW;
        gbc.gridheight = gridH;
        gbc.weightx = weightX;
        gbc.weighty = weightY;
        gbc.insets = new Insets(inT, inL, inB, inR);
    }

    // LAYOUT MANAGER - hacer margen
    public Insets getInsets() {
        // Gives the applet a 2-pixel margin on each side for the layout manager.
        return new Insets(2,2,2,2);
    }

    /**
     * Handles all three checkboxes: the plane box flips the fill flag, and each radio button
     * resets every scrollbar to a preset pair of vectors and relabels it for its mode.
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getItemSelectable() == cbPlane) {
            PlaneChoice = !PlaneChoice;
        }
        if (e.getItemSelectable() == cbSph) {
            // Preset for spherical mode: magnitude step 5 means length 10, azimuth 0 and polar 18
            // steps (90 degrees) put A on the x axis, and azimuth 18 puts B on the y axis.
            sbA1Val=5; sbA2Val=0; sbA3Val=18;
            sbB1Val=5; sbB2Val=18; sbB3Val=18;
            // Spherical ranges: magnitude 0..10, azimuth 0..72 steps (0 to 360 degrees), polar
            // 0..36 steps (0 to 180 degrees).
            sbA1.setValues(sbA1Val, 1, 0, 11);
            sbA2.setValues(sbA2Val, 1, 0, 73);
            sbA3.setValues(sbA3Val, 1, 0, 37);
            sbB1.setValues(sbB1Val, 1, 0, 11);
            sbB2.setValues(sbB2Val, 1, 0, 73);
            sbB3.setValues(sbB3Val, 1, 0, 37);
            cbSphState=true; cbCarState=false;
            labA1.setText("Mag of A = " + 2*sbA1Val);
            labA2.setText("Theta = " +Math.round(5*sbA2Val));
            labA3.setText("Phi = " +Math.round(5*sbA3Val));
            labB1.setText("Mag of B = " + 2*sbB1Val);
            labB2.setText("Theta = " +Math.round(5*sbB2Val));
            labB3.setText("Phi = " +Math.round(5*sbB3Val));
        }
        if (e.getItemSelectable() == cbCar) {
            cbCarState=true; cbSphState=false;
            // Cartesian preset A = (5,0,0) and B = (0,5,0), which gives C = (0,0,25).
            sbA1Val=5; sbA2Val=0; sbA3Val=0;
            sbB1Val=0; sbB2Val=5; sbB3Val=0;
            sbA1.setValues(sbA1Val, 1, -10, 11);
            sbA2.setValues(sbA2Val, 1, -10, 11);
            sbA3.setValues(sbA3Val, 1, -10, 11);
            sbB1.setValues(sbB1Val, 1, -10, 11);
            sbB2.setValues(sbB2Val, 1, -10, 11);
            sbB3.setValues(sbB3Val, 1, -10, 11);
            // Re-enables the azimuth bars that spherical mode disables when a vector sits on the z
            // axis.
            sbA2.setEnabled(true);
            sbB2.setEnabled(true);
            labA1.setText("Ax = " + sbA1Val);
            labA2.setText("Ay = " + sbA2Val);
            labA3.setText("Az = " + sbA3Val);
            labB1.setText("Bx = " + sbB1Val);
            labB2.setText("By = " + sbB2Val);
            labB3.setText("Bz = " + sbB3Val);
        }
        // Rebuilds the vectors after any checkbox change, so the preset values take effect on the
        // next frame.
        calc();
        repaint();
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        if (e.getAdjustable() == sbA1) {
            // Reads the new scrollbar position; only the scrollbar that raised the event passes
            // its identity test below.
            sbA1Val = sbA1.getValue();
            sbA1.setValue(sbA1Val);
            Ax = sbA1Val;
            if (cbCarState==true) labA1.setText("Ax = " + sbA1Val);
            else labA1.setText("Mag of A = " + 2*sbA1Val);
        }
        if (e.getAdjustable() == sbA2) {
            sbA2Val = sbA2.getValue();
            sbA2.setValue(sbA2Val);
            Ay = sbA2Val;
            if (cbCarState==true) labA2.setText("Ay = " + sbA2Val);
            else labA2.setText("Theta = " +Math.round(5*sbA2Val));
        }
        if (e.getAdjustable() == sbA3) {
            sbA3Val = sbA3.getValue();
            sbA3.setValue(sbA3Val);
            Az = sbA3Val;
            if (cbCarState==true) labA3.setText("Az = " + sbA3Val);
            else labA3.setText("Phi = " +Math.round(5*sbA3Val));
        }
        if (e.getAdjustable() == sbB1) {
            sbB1Val = sbB1.getValue();
            sbB1.setValue(sbB1Val);
            Bx = sbB1Val;
            if (cbCarState==true) labB1.setText("Bx = " + sbB1Val);
            else labB1.setText("Mag of B = " + 2*sbB1Val);
        }
        if (e.getAdjustable() == sbB2) {
            sbB2Val = sbB2.getValue();
            sbB2.setValue(sbB2Val);
            By = sbB2Val;
            if (cbCarState==true) labB2.setText("By = " + sbB2Val);
            else labB2.setText("Theta = " +5*sbB2Val);
        }
        if (e.getAdjustable() == sbB3) {
            sbB3Val = sbB3.getValue();
            sbB3.setValue(sbB3Val);
            Bz = sbB3Val;
            if (cbCarState==true) labB3.setText("Bz = " + sbB3Val);
            else labB3.setText("Phi = " +5*sbB3Val);
        }
        // In spherical mode, polar step 0 or 36 (0 or 180 degrees) makes sin zero, so the azimuth
        // has no effect; its scrollbar is disabled and its label blanked until the polar angle
        // moves off the pole.
        if (cbSphState==true) {
            if (sbA3Val==0 || sbA3Val==36) {
                sbA2.setEnabled(false);
                labA2.setText("");
            } else {
                sbA2.setEnabled(true);
                labA2.setText("Theta = " +5*sbA2Val);
            }
            if (sbB3Val==0 || sbB3Val==36) {
                sbB2.setEnabled(false);
                labB2.setText("");
            } else {
                sbB2.setEnabled(true);
                labB2.setText("Theta = " +5*sbB2Val);
            }
        }
        // Recomputes C and the plane from all six stored positions, not only the one that changed.
        calc();
        repaint();
    }

    public void mouseClicked(MouseEvent e)   { }
    public void mousePressed(MouseEvent e)   {
        // A double-click moves the drawing origin to the pointer.
        if( e.getClickCount() == 2) {
            ox = e.getX();
            oy = e.getY();
            repaint();
        }
        // Stores the press position as the reference for the first drag step.
        prevx = e.getX();
        prevy = e.getY();
        e.consume();         //dont propagate click event to superclass, container
    }
    public void mouseReleased(MouseEvent e)  { }
    public void mouseEntered(MouseEvent e)   { }
    public void mouseExited(MouseEvent e)    { }

    public void mouseDragged(MouseEvent e) {
        int x = e.getX(), y = e.getY();
        // With shift held, the origin follows the pointer and the view angles stay unchanged.
        if ((e.getModifiers() & InputEvent.SHIFT_MASK) != 0)    {
            ox = x;  oy = y;                  //shift-drag moves the origin;  1 radian = 57.2957795
        } else {
            double dx, dy;           //dx, dy, distance travelled in pixels, scaled by window size
            // Vertical motion tilts (theta) and horizontal motion spins (phi), scaled by window
            // size; for example, a 400-pixel-high window dragged up 40 pixels gives dx =
            // 40*0.1/400 = 0.01, so theta grows by about 0.573 radians.
            dx = (prevy - y)*0.1/getSize().height;
            dy = (prevx - x)*0.1/getSize().width;
            phi += dy*57.2957795;
            theta += dx*57.2957795;
            // Keeps theta in 0..pi/2 so the view stays between looking straight at the xy-plane
            // and looking along it; phi has no limit.
            if (theta > Math.PI/2) theta=Math.PI/2;
            if (theta < 0) theta=0;
        }
        calcCoeff();
        // A repaint is requested only after the last frame finished, so fast drags do not pile up
        // repaints; paintFrame sets painted back to true.
        if (painted) {
            painted = false;
            repaint();
        }
        prevx = x;  prevy = y;
        e.consume();              //dragging propagates even if this method implemented
    }
    public void mouseMoved(MouseEvent e)     { }

    public void update(Graphics g) {        //override to supress drawing of component
        Dimension d = getSize();    //dimension of view or applet screen
        // Recreates the off-screen image on the first frame and whenever the applet is resized.
        if ((og == null) || (d.width != od.width) || (d.height != od.height))    {
            od = d;
            oi = createImage(d.width, d.height);  //off screen image buffer
            og = oi.getGraphics();          //off screen graphics context
        }
        og.setColor(getBackground());     //erase the off screen buffer
        og.fillRect(0, 0, d.width, d.height);
        og.setColor(Color.white);
        paintFrame(og);         //draw requested 3D product off screen
        // The image is copied in one step, which avoids the flicker of drawing straight to the
        // screen.
        g.drawImage(oi, 0, 0, null);          //copy buffer to screen
    }
    public void paint(Graphics g)              //always mandatory paint overwritten
       { if (oi != null) g.drawImage(oi, 0, 0, null); }


//---------------  Working Area,  Methods for our application   ---------------------//

    int ox=350, oy=200;
    double theta=1, phi=0.5;
    double c1, c2, c3, c4, c5, cos, sin;
    int prevx, prevy;
    boolean painted;
    Graphics og;
    Image oi;
    Dimension od;
    Point point;

    /**
     * Converts the view angles into the five projection coefficients that transform() reads; it
     * must run again after theta or phi changes.
     */
    public void calcCoeff() {            //seno and coseno in grfx coord
        double Tsin, Tcos, Psin, Pcos;

        Tsin=Math.sin(theta);
        Tcos=Math.cos(theta);
        Psin=Math.sin(phi);
        Pcos=Math.cos(phi);

        c1=Pcos;
        c2=Psin;
        c3=Tcos*Psin;
        c4=-Tcos*Pcos;
        c5=-Tsin;
    }

    /**
     * Projects a world point onto the screen at 12 pixels per unit around (ox, oy); each call
     * returns a new Point, so callers can hold several results at once.
     */
    Point transform(double x, double y, double z) {
    point = new Point();

    // With phi = 0.5 the world point (1,0,0) gives 12*0.8776 + 0.5 = 11.03, so it lands 11 pixels
    // right of ox.
    point.x = ox + (int)(12*(c1*x + c2*y)+0.5);    //grfx coord
    // The z term is negated because screen y grows downward, so positive z is drawn upward.
    point.y = oy + (int)(12*(c3*x + c4*y + c5*z)+0.5);
    return point;
    }
            

    /**
     * Turns the scrollbar positions into A and B, computes C = A x B, then derives the in-plane
     * basis D, E and the text readout.
     */
    public void calc()  {

        double r, Alpha, p;

        if (cbSphState == true) {
          p=0.08726646259971647;    //5 degrees per scrollbar step, in radians
          // Spherical conversion with the second scrollbar as azimuth and the third as polar
          // angle; for the spherical preset (5, 0, 18), A = 2*5*sin(90 deg)*cos(0) = 10 on x.
          Ax = 2*sbA1Val*Math.sin(p*sbA3Val)*Math.cos(p*sbA2Val);
          Ay = 2*sbA1Val*Math.sin(p*sbA3Val)*Math.sin(p*sbA2Val);
          Az = 2*sbA1Val*Math.cos(p*sbA3Val);
          Bx = 2*sbB1Val*Math.sin(p*sbB3Val)*Math.cos(p*sbB2Val);
          By = 2*sbB1Val*Math.sin(p*sbB3Val)*Math.sin(p*sbB2Val);
          Bz = 2*sbB1Val*Math.cos(p*sbB3Val);
          // Cross product; for the Cartesian preset, Cz = 5*5 - 0*0 = 25 and Cx = Cy = 0.
          Cx = Ay*Bz - Az*By;
          Cy = Az*Bx - Ax*Bz;
          Cz = Ax*By - Ay*Bx;
        } else {
          Ax = sbA1Val;
          Ay = sbA2Val;
          Az = sbA3Val;
          Bx = sbB1Val;
          By = sbB2Val;
          Bz = sbB3Val;
          Cx = Ay*Bz - Az*By;
          Cy = Az*Bx - Ax*Bz;
          Cz = Ax*By - Ay*Bx;
        }
        // The test rounds Bz because the trig values leave tiny leftovers such as cos(90 deg) near
        // 6e-16; the spherical preset therefore takes the special-case branch.
        if (Math.round(Bz) != 0) {
                 //Find D
          Alpha = Bz*80/(Math.sqrt(Cx*Cx + Cy*Cy));
          // p is chosen so that Dz = Alpha*Az + p*Bz = 0, making D the horizontal line of the A-B
          // plane; Alpha only sets scale and sign, which normalization later removes except for
          // sign.
          p = -Alpha*Az/Bz;
          Dx = Alpha*Ax + p*Bx;
          Dy = Alpha*Ay + p*By;
          Dz = 0;
               //Find E
          Ex = Dy*Cz - Cy*Dz;
          Ey = Cx*Dz - Dx*Cz;
          Ez = Dx*Cy - Cx*Dy;
        } else {     //Handle special cases
          // With Bz near zero, B itself already lies in the xy-plane and serves as D, so A and B
          // are rounded to clean whole numbers first.
          Ax = Math.round(Ax);
          Ay = Math.round(Ay);
          Az = Math.round(Az);
          Bx = Math.round(Bx);
          By = Math.round(By);
          Bz = Math.round(Bz);
          Dx = Bx; Dy = By; Dz = Bz;
          Ex = Dy*Cz - Cy*Dz;
          Ey = Cx*Dz - Dx*Cz;
          Ez = Dx*Cy - Cx*Dy;
        }
          //Normalize
        double NormE = Math.sqrt(Ex*Ex + Ey*Ey + Ez*Ez);
        // Scales D and E to length 15; in the Cartesian preset, D = B = (0,5,0) and E = D x C =
        // (125,0,0) become (0,15,0) and (15,0,0).
        double NormD = Math.sqrt(Dx*Dx + Dy*Dy + Dz*Dz);
        Dx = 15*Dx/NormD; Dy = 15*Dy/NormD; Dz = 15*Dz/NormD;
        Ex = 15*Ex/NormE; Ey = 15*Ey/NormE; Ez = 15*Ez/NormE;
        
        // A and B are truncated toward zero; C is rounded to one decimal, so a length of 12.3456
        // gives round(123.456)/10 = 12.3.
        A = (int)(Math.sqrt(Ax*Ax + Ay*Ay + Az*Az));
        B = (int)(Math.sqrt(Bx*Bx + By*By + Bz*Bz));
        C = Math.round(10.0*Math.sqrt(Cx*Cx + Cy*Cy + Cz*Cz))/10.0;
        if (cbSphState==true) {            //show angles for spherical
          // Azimuth of C in degrees from acos, which gives 0..180, and is negated when Cy is
          // negative so the result covers -180..180.
          p = Math.acos(Cx/Math.sqrt(Cx*Cx + Cy*Cy))*57.2957795131;
          p = (int)(p+0.5);
          if (Cy < 0) p = -p;
          // Polar angle of C from the +z axis, rounded to whole degrees.
          r = Math.acos(Cz/(Math.sqrt(Cx*Cx + Cy*Cy + Cz*Cz)))*57.2957795131;
          r = (int)(r+0.5);
          // At 0 or 180 degrees C lies on the z axis and its azimuth has no meaning, so only the
          // polar angle is shown.
          if (r == 0 || r == 180) 
              strData = "           C =  " + C + "     Phi = " + r;
          else strData = " C = " + C + "  Theta = " + p + "  Phi = " + r;
          // A rounded zero cross product shows no readout at all.
          if (C == 0) strData="";
        } else strData = "     Cx =  " + Cx + "  Cy =  " + Cy + "  Cz =  " + Cz;
        return;
        }

    /**
     * Draws a 2-pixel-thick arrow from p to its tip q, with two 8-pixel barbs.
     */
    public void drawArrow(Graphics g, Point p, Point q) {

        long dx,dy,dx2,dy2;
        double theta;

        // Returns early for a zero-length arrow so no head is drawn on a single point.
        if ((p.y - q.y) == 0 && (q.x - p.x) == 0) return;
        // Direction in math orientation (screen y flipped), rounded to steps of 1/57.27 radian,
        // roughly one degree.
        theta = Math.round(Math.atan2(p.y - q.y, q.x - p.x)*57.272727)/57.272727;          

        // Four copies offset by one pixel in x and y give the shaft its 2x2 thickness.
        g.drawLine(p.x, p.y, q.x, q.y);       //body of arrow
        g.drawLine(p.x + 1, p.y, q.x + 1, q.y);
        g.drawLine(p.x, p.y + 1, q.x, q.y + 1);
        g.drawLine(p.x + 1, p.y + 1, q.x + 1, q.y + 1);

        // Each barb leans 0.314 radians (18 degrees) off the shaft direction, and its end is
        // placed by going backward from the tip.
        dx = Math.round(8*Math.cos(theta + 0.3141592653589793));    //arrow head
        dy = Math.round(8*Math.sin(theta + 0.3141592653589793));    //distance pixels from tip along axis
        // Subtracting dx but adding dy steps back along the shaft in screen coordinates, where y
        // points down.
        g.drawLine(q.x, q.y, q.x - (int)dx, q.y + (int)dy);    //adjust for grfx to cartesian
        g.drawLine(q.x + 1, q.y, q.x + 1 - (int)dx, q.y + (int)dy);
        g.drawLine(q.x, q.y + 1, q.x - (int)dx, q.y + 1 + (int)dy);
        g.drawLine(q.x + 1, q.y + 1, q.x - (int)dx + 1, q.y + 1 + (int)dy);

        dx2 = Math.round(8*Math.cos(theta - 0.3141592653589793));
        dy2 = Math.round(8*Math.sin(theta - 0.3141592653589793));
        g.drawLine(q.x, q.y, q.x - (int)dx2, q.y + (int)dy2);
        g.drawLine(q.x + 1, q.y, q.x + 1 - (int)dx2, q.y + (int)dy2);
        g.drawLine(q.x, q.y + 1, q.x - (int)dx2, q.y + 1 + (int)dy2);
        g.drawLine(q.x + 1, q.y + 1, q.x - (int)dx2 + 1, q.y + 1 + (int)dy2);

     }


    /**
     * Single-pixel version of drawArrow with the same direction rounding and barb geometry.
     */
    public void drawThinArrow(Graphics g, Point p, Point q) {

        long dx,dy,dx2,dy2;
        double theta;

        if ((p.y - q.y) == 0 && (q.x - p.x) == 0) return;
        theta = Math.round(Math.atan2(p.y - q.y, q.x - p.x)*57.272727)/57.272727;          

        g.drawLine(p.x, p.y, q.x, q.y);       //body of arrow

        dx = Math.round(8*Math.cos(theta + 0.3141592653589793));    //arrow head
        dy = Math.round(8*Math.sin(theta + 0.3141592653589793));    //distance pixels from tip along axis
        g.drawLine(q.x, q.y, q.x - (int)dx, q.y + (int)dy);    //adjust for grfx to cartesian

        dx2 = Math.round(8*Math.cos(theta - 0.3141592653589793));
        dy2 = Math.round(8*Math.sin(theta - 0.3141592653589793));
        g.drawLine(q.x, q.y, q.x - (int)dx2, q.y + (int)dy2);
     }


    /**
     * Draws A in red, B in blue and C in magenta from the origin, each with a letter one unit past
     * its tip in x and y.
     */
    public void drawComp(Graphics g) {

        Point origin, p, q, r, s, t, u;

        origin = transform(0,0,0);
        p = transform(Ax,Ay,Az);
        q = transform(Ax+1,Ay+1,Az);
        r = transform(Bx,By,Bz);
        s = transform(Bx+1,By+1,Bz);
        // C is drawn at one tenth of its length because its components can reach 10*10 + 10*10 =
        // 200, far beyond the 18-unit axes.
        t = transform(Cx/10.0,Cy/10.0,Cz/10.0);
        u = transform(Cx/10.0+1,Cy/10.0+1,Cz/10.0);

        g.setColor(Color.red);
        drawArrow(g, origin, p);
        g.setFont(fontL);
        // The letter appears only for a large enough vector; A and B are whole numbers, so this
        // means length 2 or more, while C needs more than about 1.41.
        if (A*A > 2) g.drawString("A",q.x,q.y);
        g.setColor(Color.blue);
        drawArrow(g, origin, r);
        if (B*B > 2) g.drawString("B",s.x,s.y);
        g.setColor(Color.magenta);
        drawArrow(g, origin, t);
        if (C*C > 2) g.drawString("C",u.x,u.y); 
    }

    /**
     * Builds the square with corners at plus or minus D plus or minus E and fills it in light gray
     * only when the plane checkbox is on.
     */
    public void drawPlane(Graphics g) {
          Point AA, BB, CC, DD;
          plane = new Polygon();

          // The four corners are named so that AA, DD, CC, BB go around the square in order;
          // another order would make a self-crossing polygon.
          AA = transform(-Dx-Ex,-Dy-Ey,-Dz-Ez);
          BB = transform(-Ex+Dx,-Ey+Dy,-Ez+Dz);
          CC = transform(Dx+Ex,Dy+Ey,Dz+Ez);
          DD = transform(Ex-Dx,Ey-Dy,Ez-Dz);

        g.setColor(Color.black);
        plane.addPoint(AA.x,AA.y);
        plane.addPoint(DD.x,DD.y);     
        plane.addPoint(CC.x,CC.y);
        plane.addPoint(BB.x,BB.y);

        g.setColor(Color.red);
        g.setColor(Color.lightGray);
        if (PlaneChoice == true) g.fillPolygon(plane);
    }


//---------------  Standard 3D axes support methods   --------------------//

    public void drawAxes(Graphics g)   {
        // Draws X and Y from -18 to 18 and Z only from the origin up to 17, each caption one unit
        // past its tip.
        g.setFont(fontH);
        Point  PosY, AxY, CapY, PosX, AxX, CapX,      //axes points and their labels
             PosZ, AxZ, CapZ;                       //AxZ, PosZ used for Z arrow

        AxY = transform(0, -18, 0);                     //neg Y axis
        PosY = transform(0, 18, 0);                     //pos Y Axis
        CapY = transform(0, 19, 0);                     //Y axis caption spot
        g.setColor(Color.black);
        drawArrow(g, AxY, PosY);
        g.drawString("Y", CapY.x, CapY.y);                 //Y axis caption

        AxX = transform(-18, 0, 0);                   //neg X Axis
        PosX = transform(18, 0, 0);                    //pos X Axis
        CapX = transform(19, 0, 0);  //X axis caption spot
        drawArrow(g, AxX, PosX);
        g.drawString("X", CapX.x, CapX.y);                 //X axis caption

        AxZ = transform(0, 0, 0);                  //origin
        PosZ = transform(0, 0, 17);    //pos Z axis
        CapZ = transform(0, 0, 18);           //Z axis caption spot
        drawArrow(g, AxZ, PosZ);
        g.drawString("Z", CapZ.x, CapZ.y);                   //Z axis caption
    }

    //----------------  Draw grid in the XY plane

    void drawGrid(Graphics g) {
      // Draws 13 lines in each direction, at multiples of 3 from -18 to 18, matching the length of
      // the X and Y axes; for example, i = -6 gives the line at x = -18.
      Point p, pp, q, qq;
      g.setColor(Color.gray);
      for(int i=-6;i<7;i++) {
        p = transform(3*i,18,0);
        pp = transform(3*i,-18,0);
        g.drawLine(p.x,p.y,pp.x,pp.y);
        q = transform(18,3*i,0);
        qq = transform(-18,3*i,0);
        g.drawLine(q.x,q.y,qq.x,qq.y);
        }
    }


//----------------- Master 3d Graphics method --------------------------//

    public void paintFrame(Graphics g) {    //draws the 3D scene, called by update()
        // Drawing order sets overlap: plane first, then grid and axes, then the vectors on top.
        drawPlane(g);
        drawGrid(g);
        drawAxes(g);     //draw axes first in back
        drawComp(g);       //draw products on top of axes
        g.setColor(Color.magenta);
        // The readout is drawn at a fixed pixel position, independent of the origin and the view
        // angles.
        g.drawString(strData, 420, 25);
        // Signals mouseDragged that the next repaint may be requested.
        painted = true;
    }
}
