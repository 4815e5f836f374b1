/*
 * Lets the user draw two vectors from the centre of an axes grid with the mouse, then animates
 * their sum C = A + B, or A + (-B), by sliding B to the tip of A. Axes and fixed vectors are
 * painted once into bgImage. Each frame copies bgImage into fgImage and draws the moving parts on
 * top, and update only copies fgImage below the control panel. The mouse handlers move through
 * states using count, dragging and running. A low-priority thread feeds advanced the elapsed
 * seconds until stop clears animThread.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

public class vector2D extends Applet implements Runnable
{
	/**
	 * Height kept for the control panel: mouse y values are reduced by it and fgImage is drawn at
	 * this offset.
	 */
	int   yOffset = 40;
	/**
	 * Seconds since the current animation began; advanced does nothing while it is negative, so a
	 * negative value acts as a pause.
	 */
	double time, ts;
	boolean running;
	Dimension area;
	Image bgImage;
	Image fgImage;
	Graphics gb, g;
/////////////////////////////////////
	Color bgColor = Color.lightGray;
	Checkbox info;
	FontMetrics fm;
	int   chx, chy;
	String rts, STR[] = { "Reset", "info" };
	Button fb;
	/**
	 * 1 adds and -1 subtracts; xs2 and ys2 hold sign times the drawn B, so C is always xs1+xs2,
	 * ys1+ys2.
	 */
	int  sign = 1;
	String sb = "+", sb2 = "B", lb;
//////////////////////////////////////
	boolean showInfo = false;
	/**
	 * xx and yy are scratch endpoints shared by reset, drawVector and drawArrow, and each call
	 * overwrites them.
	 */
	int   xx, yy, xc, yc, xmin, xmax, ymin, ymax;
////////////////////////  time
	Thread animThread;
	long  startTime = 0, lastTime;
	/**
	 * Frame period in milliseconds, so about 20 frames per second.
	 */
	long  delay = 50, delta;
///////////////////////////////////////////////
	int   xs, ys, xs1, ys1, xs2, ys2;
	/**
	 * Counts vectors fixed so far; after a drag it tells advanced whether A (1) or B is sliding.
	 */
	int   count = 0;
	/**
	 * Half-angle of the arrowhead, 30 degrees.
	 */
	double  deltaC = Math.PI/6;
	boolean dragging = false, rightClick = false;
	/**
	 * dx,dy is the slide velocity in pixels per second, chosen so a slide covers its vector in dt
	 * = 5 seconds.
	 */
	double dx, dy, dt = 5;
	/**
	 * Field width for each right-aligned coordinate piece, taken from the width of " 99.9,".
	 */
	int strx;
/////////////////////////////////////////////////
public void init()
{
    setBackground(bgColor);
    // A parameter named after the current label replaces it, for example a "Reset" parameter
    // relabels the Reset button.
    for(int i = 0; i < STR.length; i++)
    if((rts = getParameter(STR[i])) != null) STR[i] = new String(rts);
    Panel p = new Panel();
    p.add(fb = new Button(lb = new StringBuffer().append("A "+sb+" B").toString()));
    p.add(new Button(STR[0]));
    p.add(info = new Checkbox(STR[1]));
    add( "North", p );
    area = size();
    // The drawing area excludes the panel strip, so both images are yOffset shorter than the
    // applet.
    area.height -= yOffset;
    // reset calls clear, which creates the images and font metrics, so it must run before any
    // drawing.
    reset(true);
}

public synchronized boolean action(Event e, Object arg)
{
    if (e.target instanceof Button){
	String label = (String)arg;
	// Labels are compared with STR[0] and lb, and lb is rebuilt here on each toggle so the next
	// click still matches.
	if(label.equals(STR[0])) reset(true);
	else if(label.equals(lb)){
	    if(sign == 1){ sb = "-"; sign = -1; sb2 = "-B"; }
	    else { sb = "+"; sign = 1; sb2 = "B"; }
	    lb = new StringBuffer().append("A "+sb+" B").toString();
	    fb.setLabel(lb);
	    reset(true);
	}
	return true;
    }
    if(e.target == info){
        showInfo = info.getState();
        if(running){
            drawInfo();
            repaint();
        }
    }
    // Only button events are reported as handled; the checkbox event still returns false.
    return false;
}

public synchronized void reset(boolean full)
{
    int del = 2;
    clear();
    // With a width of 400, xmin is 50, xmax is 350 and xc is 200, so the x axis spans the middle
    // three quarters.
    xx = xmin = area.width/8;
    yy = yc = area.height/2;
    gb.drawLine(xmin, yc, xmax = area.width-xx, yy);
    xx = xc = area.width/2;
    // Ticks run every 10 pixels outward from the centre in both directions, so one lands on the
    // origin.
    for(int i = xc; i < xmax; i+=10) gb.drawLine(i, yc-del, i,yc+del );
    for(int i = xc; i > xmin; i-=10) gb.drawLine(i, yc-del, i,yc+del );

    yy = ymin = area.height/8;
    xx = xc;
    ymax = area.height - yy;
    gb.drawLine(xc, ymin, xc, ymax);
    for(int i = yc; i < ymax; i+=10) gb.drawLine(xc-del, i, xc+del, i);
    for(int i = yc; i > ymin; i-=10) gb.drawLine(xc-del, i, xc+del, i);
    gb.drawString("x", xmax, yc-6);
    gb.drawString("y", xc, ymin-6);
    g.drawImage(bgImage, 0, 0,  this );
    if(full){
        count = 0;
        rightClick = running  = dragging = false;
        xs = xc;
        ys = yc;
        // Clearing animThread makes the run loop exit on its next check.
        stop();
        repaint();
    }
}

 
public void start()
{
    time = 0;
    lastTime = startTime = System.currentTimeMillis();
    // A thread is only made when an animation is pending, so the browser calling start before any
    // click starts nothing.
    if (running && (animThread == null)) {
        animThread = new Thread(this);
        animThread.start();
    }
}

public void stop()
{
    animThread = null;
}

 
public void run()
{
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    // Loops only while this thread is still animThread; stop ends it by nulling the field rather
    // than interrupting.
    while(Thread.currentThread() == animThread){
	delta = System.currentTimeMillis() - lastTime;
	lastTime += delta;
	// Frames are drawn under the applet's lock, which reset and action also take, so the event
	// thread never clears or draws the images in the middle of a frame.
	synchronized(this) {
	    if(running) {
		advanced((double)delta/1000.0);
	    }
	}
	// Sleeps until a fixed schedule of startTime plus 50 ms per frame, so slow frames don't add up
	// to drift.
	startTime += delay;
	try {
	    Thread.sleep(Math.max(0,startTime - System.currentTimeMillis()));
        } catch (InterruptedException e) {break; }
    }
}
//////////////////////////////////////////////////
void drawStr(String txt, Color c)
{
    g.setColor(c);
    g.drawString(txt, chx, chy);
    chx += fm.stringWidth(txt);

}
void drawInfo()
{
    // Draws the parallelogram: B from the origin, A from B's tip, B again from A's tip, and the
    // diagonal C.
    g.drawImage(bgImage, 0, 0,  this );
    drawVector(g, xc,yc, xs2, ys2, Color.green, sb2);
    drawVector(g, xc+xs2, yc-ys2, xs1, ys1, Color.green, "A");
    drawVector(g, xc+xs1, yc-ys1, xs2, ys2, Color.blue, sb2);
    drawVector(g, xc, yc, xs1+xs2, ys1+ys2, Color.red, "C");
    String eq = new StringBuffer().append("C = "+lb+" ="+sb2+" + A").toString();
    // eq is only measured, to centre the coloured pieces that drawStr writes one after another at
    // chy.
    chx = xc-fm.stringWidth(eq)/2;
    drawStr("C ", Color.red);
    drawStr("= ", Color.black);
    drawStr(lb, Color.blue);
    drawStr(" = ", Color.black);
    drawStr(new StringBuffer().append(sb2+" + A").toString(), Color.green);
    if(sign < 0) drawStr(" = A + (-B)", Color.black);
}

void advanced(double delta)
{
    time += delta;
    // The 0.2 second pause after a dragged B returns early here until time climbs past zero.
    if(time < 0) return;
    if(dragging){
        if(count == 1){
            // Dragged A slides from the press point back to the origin; at time dt, px equals xc
            // because dx = (xs-xc)/dt.
            if(time > dt){
                running = false;
                dragging = false;
                stop();
                drawVector(gb, xc,yc, xs1, ys1, Color.blue, "A");
                drawValue(gb, 0, "A", xs1, ys1);
                g.drawImage(bgImage, 0, 0,  this );
            }
            else {
                g.drawImage(bgImage, 0, 0,  this );
                drawVector(g, xs, ys, xs1, ys1, Color.blue, "A");
                int px = xs-(int)(time*dx);
                int py = ys+(int)(time*dy);
                drawVector(g, px, py, xs1, ys1, Color.blue, "A");
                g.setColor(Color.yellow);
                g.drawLine(xs,ys,px,py);
                g.drawLine(xs+xs1, ys-ys1, px+xs1, py-ys1);
                drawValue(g, 0, "A", xs1, ys1);
            }
        }
        else {
            g.drawImage(bgImage, 0, 0,  this );
            if(time > dt){
                drawVector(g, xc,yc, xs2, ys2, Color.green, sb2);
                drawValue(gb, 0, "A", xs1, ys1);
                drawValue(gb, 1, "B", sign*xs2, sign*ys2);
                drawValue(gb, 2, "C", xs1+xs2, ys1+ys2);
                // After B reaches the origin, dragging is cleared and the velocity is set to A/dt,
                // so the next phase slides B out to A's tip.
                dragging = false;
                dx = (double)xs1/dt;
                dy = (double)ys1/dt;
                time = -.2; 
            }
            else {
                if(sign < 0) drawVector(gb, xs,ys, -xs2, -ys2, Color.red, "B");
                drawVector(g, xs,ys, xs2, ys2, Color.green, sb2);
                int px = xs-(int)(time*dx);
                int py = ys+(int)(time*dy);
                drawVector(g, px, py, xs2, ys2, Color.green, sb2);
                g.setColor(Color.yellow);
                g.drawLine(xs,ys,px,py);
                g.drawLine(xs+xs2, ys-ys2, px+xs2, py-ys2);
                drawValue(g, 0, "A", xs1, ys1);
                drawValue(g, 1, "B", sign*xs2, sign*ys2);
            }
        }
    }
    else {
        if(time > dt){
            drawInfo();
            stop();
        }
        else {
            int px = 0, py = 0;
            g.drawImage(bgImage, 0, 0,  this );
            drawVector(g, xc,yc, xs2, ys2, Color.green, sb2);
            // Screen y grows downward, so y offsets are subtracted; at time 5, px = xc + xs1 and
            // py = yc - ys1, the tip of A.
            px = xc+(int)(time*dx);
            py = yc-(int)(time*dy);
            drawVector(g, px, py, xs2, ys2, Color.green, sb2);
            g.setColor(Color.yellow);
            g.drawLine(xc+xs2,yc-ys2,px+xs2,py-ys2);
        }
    }
    // Every frame ends by asking for a repaint, which copies fgImage to the screen.
    repaint();
}

void drawVector(Graphics g, int x, int y, int dx, int dy, Color color, String label)
{
    if(showInfo){
        final int skt = 3;
        g.setColor(Color.white);
        // With info on, draws the x and y components as white legs with small arrowheads, and
        // writes their values near the axes.
        g.drawLine(x,y, xx = x+dx, y);
        int a = skt, b = skt;
        if(dx > 0) a = -a;
        g.drawLine(xx, y, xx+a, y+a);
        g.drawLine(xx, y, xx+a, y-a);
        if(dy > 0) b = -b;
        g.drawLine(xx, y, xx, yy = y-dy);
        g.drawLine(xx, yy, xx+b, yy-b);
        g.drawLine(xx, yy, xx-b, yy-b);
        if(x == xc){
            int ty = (dy > 0)? yc+chy: yc;
            String vx = String.valueOf(dx);
            g.drawString(vx, xx, ty);
        }
        g.setColor(Color.black);
        String vy = String.valueOf(dy);
        chx = fm.stringWidth(vy);
        if(y == yc){
	    int tx = (dx < 0)? xx-chx: xx+12;
	    yy = (dy < 0)? yy+chy: yy;
            g.drawString(vy, tx, yy);                
        }
    }
//////////////////////////
    g.setColor(color);
    // The atan angle only covers the right half-plane, so pi is added when dx is negative; dx of
    // zero gives infinity and atan returns plus or minus pi/2.
    double cita = Math.atan((double)dy/dx);
    if(dx < 0) cita += Math.PI;
    drawArrow(g, x, y, Math.sqrt(dx*dx + dy*dy), cita);
    // Only the local dy changes, after the arrow is drawn, so labels of upward vectors move down
    // by one line height.
    if(dy > 0)dy -= 2*chy;
    g.drawString(label, x+dx/2, y-dy/2);
}

void drawArrow(Graphics g, int x0, int y0, double c, double cita)
{
    // The endpoint is computed with y flipped because screen y grows downward.
    g.drawLine(x0,y0, xx = x0+(int)(c*Math.cos(cita)),
	yy = y0-(int)(c*Math.sin(cita)));
    // Head strokes are 8 percent of the length, so a 100-pixel vector gets 8-pixel strokes
    // pointing back at plus and minus 30 degrees.
    c *= .08;
    g.drawLine(xx, yy, xx-(int)(c*Math.cos(cita+deltaC)),
	yy+(int)(c*Math.sin(cita+deltaC)));
    g.drawLine(xx, yy, xx-(int)(c*Math.cos(cita-deltaC)),
	yy+(int)(c*Math.sin(cita-deltaC)));
}

void drawVec(int x0, int y0, int x, int y)
{
    if(count == 0){
        xs1 = x-x0;
        ys1 = y0-y;
        g.drawImage(bgImage, 0, 0,  this );
        drawVector(g, x0,y0, xs1, ys1, Color.blue, "A");
        drawValue(g, 0, "A", xs1, ys1);
    }
    else {
        g.drawImage(bgImage, 0, 0,  this );
        // Storing B already multiplied by sign lets the sum stay xs1+xs2; the drawn green B
        // multiplies by sign again to undo it.
        xs2 = sign*(x-x0);
        ys2 = sign*(y0-y);
        drawVector(g, x0,y0, sign*xs2, sign*ys2, Color.green, "B");
        if(sign < 0) drawVector(g, x0,y0, xs2, ys2, Color.red, sb2);
        drawValue(g, 0, "A", xs1, ys1);
        drawValue(g, 1, "B", sign*xs2, sign*ys2);
        drawValue(g, 2, "C", xs1+xs2, ys1+ys2);
    }
     repaint();
}

void drawValue(Graphics g, int cha, String n, int x, int y)
{
    int dl = 10;
    // Rows are one line height apart: A on row 1, B on row 2, C on row 3.
    int row = (cha+1)*chy;
    String str = new StringBuffer().append(n+" = (").toString();
    dl += fixString(g, str, dl, row, strx);
    str = new StringBuffer().append(String.valueOf(x)+", ").toString();
    dl += fixString(g, str, dl, row, strx);
    str = new StringBuffer().append(String.valueOf(y)+" )").toString();
    dl += fixString(g, str, dl, row, strx);
}

// draws str right-aligned in a field of width fixw starting at x
int fixString(Graphics g, String str, int x, int y, int fixw)
{
    g.drawString(str, x+fixw-fm.stringWidth(str), y);
    return fixw;
}
///////////////////////////////////////////////
/*  mouse event */
 public boolean mouseMove( Event e, int x, int y )
 {
    // Mouse y is shifted into image coordinates; negative values fall in the panel and are
    // ignored.
    if(!running && !rightClick && (y -= yOffset) >= 0){
	drawVec(xc, yc, x, y);
    }
    return true;
}

 public boolean mouseDown( Event e, int x, int y )
 {
    // right mouse button
    if(e.modifiers == Event.META_MASK) rightClick = true;
    else if(!running && (y -= yOffset) >= 0){
	xs = x;
	ys = y;
    }
    return true;
 }
public boolean mouseDrag( Event e, int x, int y )
{
    if(!running && (y -= yOffset) >= 0){
        // Moves of 2 pixels or less don't count as a drag, so a plain click still fixes a vector.
        if(Math.abs(x-xs) > 2 || Math.abs(ys-y) > 2){
            dragging = true;
            drawVec(xs, ys, x, y);
        }
    }
    return true;
}

 public boolean mouseUp( Event e, int x, int y )
 {
    if(rightClick){ reset(true);  return true; }
    else if(!running && (y -= yOffset) >= 0){
        if(dragging){
            // Velocity that brings the dragged vector from the press point back to the origin in
            // dt seconds.
            dx = (xs-xc)/dt;
            dy = (yc-ys)/dt;
        }
        else {
            drawVec(xc, yc, x, y);
            // The first click only fixes A into the background and waits for B, without starting
            // any animation.
            if(count == 0) {
                drawVector(gb, xc, yc, xs1, ys1, Color.blue, "A");
                repaint();
                count++;
                return true;
            }
            else {
                if(sign < 0)
                    drawVector(gb, xc, yc, x-xc, yc-y, Color.red, "B");
                dx = (double)xs1/dt;
                dy = (double)ys1/dt;
                drawValue(gb, 0, "A", xs1, ys1);
                drawValue(gb, 1, "B", sign*xs2, sign*ys2);
                drawValue(gb, 2, "C", xs1+xs2, ys1+ys2);
            }
        }
        count++;
        running = true;
        start();
    }
    return true;
}
/*-------------------- Graphics ---------------------*/
void clear()
{
    // Images and font metrics are created once on first use; later calls only repaint the
    // background and border.
    if(g == null){
	bgImage = createImage(area.width, area.height);
	gb = bgImage.getGraphics();
	fgImage = createImage(area.width, area.height);
        g = fgImage.getGraphics();
        Font f;
	try {  f = new Font("Courier", Font.PLAIN, 16); }
	catch(Exception e) { f = new Font("Courier", Font.PLAIN, 12); }
	gb.setFont(f);
	g.setFont(f);
	fm = g.getFontMetrics();
	chy = fm.getHeight();
        strx = fm.stringWidth(" 99.9,");
    }
    gb.setColor(bgColor);
    gb.fillRect(0, 0, area.width, area.height );
    gb.setColor(Color.black);
    gb.drawRect(0, 0, area.width-1, area.height-1);
}

public void paint(Graphics g)
{
    update(g);
}

public void update(Graphics e)
{
    // Copies the finished frame without clearing first, which avoids flicker; paint goes through
    // here too.
    e.drawImage(fgImage, 0, yOffset, this);
}
/*--------------------------------------------------*/
}
