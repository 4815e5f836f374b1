import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

public class dataptm extends Applet implements Runnable {

    Thread runner;			//My thread
    Image gbuffer;			//Offscreen image
    Graphics gg; 			//Offscreen graphics

    int numline, tloc, xmarg, ymarg;//Number of points, current location, and margins
    int eqflag, anflag;		//equal scaling flag, animation flag
    long  sleepcount;

    double x[], y[];	//my double data
    int xx[], yy[]; 		//my pixel data
    int xdim, ydim;			//pixel dimensions for plot
    int yzero, xzero, xdraw, ydraw;	//for the axes drawing
    int autoscale;			//autoscale flag
    double xpoint, xtic;		//for x axis labeling
    double ypoint, ytic;		//for y axis labeling
    double xmax, xmin, ymax, ymin, tdelt;//plot params
    boolean rtest;

    String datafile;		//will contain the data to plot
    StringTokenizer t;		//for breaking that string up

    public void init() {
        //Obtain parameter values from the html.

        setBackground(Color.white);
        eqflag = Integer.parseInt(getParameter("eqsc"));
        anflag = Integer.parseInt(getParameter("anim"));
        xdim = getSize().width;
        ydim = getSize().height;
        xmin = Double.valueOf(getParameter("xmin")).doubleValue();
        xmax = Double.valueOf(getParameter("xmax")).doubleValue();
        ymin = Double.valueOf(getParameter("ymin")).doubleValue();
        ymax = Double.valueOf(getParameter("ymax")).doubleValue();
        autoscale = Integer.parseInt(getParameter("scaleflag"));

        //Get the comma separated data string

        datafile = getParameter("data");

        //Set up the graphics double buffer

        gbuffer = createImage(xdim, ydim);

        //Parse the data string

        t = new StringTokenizer(datafile, ",");

        //The first entry is the number of points, followed by x,y pairs.

        numline = (int) Double.valueOf(t.nextToken()).doubleValue();
        x = new double[numline];
        y = new double[numline];
        xx = new int[numline];
        yy = new int[numline];
        for (int i = 0; i < x.length; i++) {
            x[i] = Double.valueOf(t.nextToken()).doubleValue();
            y[i] = Double.valueOf(t.nextToken()).doubleValue();
        }
        xmarg = 20;			//set initial x and y axis margins
        ymarg = 20;
        if (autoscale > 0) {	//do initial scaling if requested
            xmax = x[0];
            xmin = x[0];
            ymax = y[0];
            ymin = y[0];
            for (int i = 0; i < x.length; i++) {
                if (x[i] > xmax) {
                    xmax = x[i];
                }
                if (x[i] < xmin) {
                    xmin = x[i];
                }
                if (y[i] > ymax) {
                    ymax = y[i];
                }
                if (y[i] < ymin) {
                    ymin = y[i];
                }
            }
            if (xmax == xmin) {	//all x equal: widen the range by one each way
                xmax = xmax + 1;
                xmin = xmin - 1;
            }
            if (ymax == ymin) {	//all y equal: likewise
                ymax = ymax + 1;
                ymin = ymin - 1;
            }
        }
        //set up the axis tick marks, try to get 10 of them
        xtic = (xmax - xmin) / 10.0;
        ytic = (ymax - ymin) / 10.0;
        if (eqflag > 0) {		//equal scaling was requested
            if ((xmax - xmin) > (ymax - ymin)) {
                ymarg = (int) ((ydim / 2) - ((ymax - ymin) * (xdim / 2 - xmarg) / (xmax - xmin)));
            } else {
                xmarg = (int) ((xdim / 2) - ((xmax - xmin) * (ydim / 2 - ymarg) / (ymax - ymin)));
            }
        }
        for (int i = 0; i < x.length; i++) { //rescale points to pixel coordinates
            xx[i] = (int) (xmarg + ((x[i] - xmin) / (xmax - xmin) * (xdim - 2 * xmarg)));
            yy[i] = (int) (ydim - ymarg - ((y[i] - ymin) / (ymax - ymin) * (ydim - 2 * ymarg)));
        }
        if ((ymax * ymin) < 0) {	//figure out where to construct the axes
            yzero = (int) (ydim - ymarg - ((0. - ymin) / (ymax - ymin) * (ydim - 2 * ymarg)));
        } else {
            yzero = (int) (ydim - ymarg - ((0. / (ymax - ymin)) * (ydim - 2 * ymarg)));
        }
        if ((xmax * xmin) < 0) {
            xzero = (int) (xmarg + ((0. - xmin) / (xmax - xmin) * (xdim - 2 * xmarg)));
        } else {
            xzero = (int) (xmarg + ((0. / (xmax - xmin)) * (xdim - 2 * xmarg)));
        }

        //Add a mouse listener to see if user just clicked on the line.
        //If so, then stop the marker at that point, else animate the data points again.

        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                double dmin, dist;
                int xd, yd;

                xd = e.getX();
                yd = e.getY();
                dmin = Math.sqrt(Math.pow(xd - xx[0], 2.0) + Math.pow(yd - yy[0], 2.0));
                synchronized (dataptm.this) {	//the animation thread steps tloc meanwhile
                    tloc = Math.min(3, numline - 1);
                    anflag = 1;
                    for (int ii = 3; ii < numline - 1; ii++) {
                        dist = Math.sqrt(Math.pow(xd - xx[ii], 2.0) + Math.pow(yd - yy[ii], 2.0));
                        if (dist < Math.min(dmin, 10.0)) {
                            dmin = dist;
                            tloc = ii;
                            anflag = 0;
                        }
                    }
                }
                repaint();
            }
        });

        tloc = Math.min(numline - 1, 3);
        runner = new Thread(this);
        runner.start();		//start animation
    }

    public void start() {
        if (runner == null) {
            runner = new Thread(this);
            runner.start();
        }
    }

    public void stop() {
        if (runner != null) {
            runner.stop();
            runner = null;
        }
    }

    public void run() {
        while (true) {			//just do the animation forever
            synchronized (this) {	//a click may set tloc and anflag meanwhile
                if (anflag > 0) {
                    if (tloc == (numline - 1)) {
                        anflag = 0;		//stop at the last point
                    } else {
                        tloc = tloc + 1;
                    }
                    repaint();		//repaint the image
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                System.out.println("exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void update(Graphics g) {
        paint(g);
    }			//avoid flashing

    public void paint(Graphics g) {
        if (gg == null) {			//get the offscreen graphics, then clear it
            gg = gbuffer.getGraphics();
        }
        gg.clearRect(0, 0, xdim, ydim);

        gg.setColor(Color.blue);
        for (int ii = 0; ii < numline - 1; ii++) {	//draw the data curve
            if (ii == tloc) {	//the part after the marker in grey
                gg.setColor(Color.lightGray);
            }
            if (!Double.isNaN(x[ii]) && !Double.isNaN(y[ii]) && !Double.isNaN(x[ii + 1]) && !Double.isNaN(y[ii + 1])) {
                gg.drawLine(xx[ii], yy[ii], xx[ii + 1], yy[ii + 1]);
            }
        }

        gg.clearRect(0, 0, xdim, ymarg);	//erase margin and stuff outside of axes
        gg.clearRect(0, 0, xmarg, ydim);
        gg.clearRect(0, ydim - ymarg, xdim, ydim);
        gg.clearRect(xdim - xmarg, 0, xdim, ydim);

        gg.setColor(Color.black);

        Font f = new Font("TimesRoman", Font.PLAIN, 10);
        gg.setFont(f);

        gg.drawLine(xzero, ymarg, xzero, ydim - ymarg);	//draw the axis
        gg.drawLine(xmarg, yzero, xdim - xmarg, yzero);
        if (xmin <= 0.0) {
            xpoint = xmin - xmin % xtic;
        } else {
            xpoint = xmin - xmin % xtic + xtic;
        }
        xpoint = xmin;
        do {
            xdraw = (int) (xmarg + ((xpoint - xmin) / (xmax - xmin) * (xdim - 2 * xmarg)));
            double xlabel = Math.round(xpoint * 100) / 100.0;
            gg.drawString(xlabel + "", xdraw - 3, yzero + 10);
            xpoint = xpoint + xtic;
        } while (xpoint <= xmax && xtic > 0);

        if (ymin <= 0.0) {
            ypoint = ymin - ymin % ytic;
        } else {
            ypoint = ymin - ymin % ytic + ytic;
        }
        ypoint = ymin;
        do {
            ydraw = (int) (ydim - ymarg - ((ypoint - ymin) / (ymax - ymin) * (ydim - 2 * ymarg)));
            double ylabel = Math.round(ypoint * 100) / 100.0;
            gg.drawString(ylabel + "", xzero - xmarg, ydraw + 3);
            ypoint = ypoint + ytic;
        } while (ypoint <= ymax && ytic > 0);

        //Label the axes.

        Font f1 = new Font("TimesRoman", Font.BOLD, 14);
        gg.setFont(f1);
        gg.drawString("x", xdim - (2 * xmarg), yzero + ymarg + 5);
        gg.drawString("y", xzero - 25, ymarg + 10);

        gg.setColor(Color.blue);
        gg.fillOval(xx[0] - 4, yy[0] - 4, 8, 8);
        gg.setColor(Color.blue);
        gg.fillOval(xx[tloc] - 4, yy[tloc] - 4, 8, 8);

        double dist = 0.0;		//length of the data curve up to the marker
        for (int ii = 1; ii <= tloc; ii++) {
            dist = dist + Math.sqrt((x[ii] - x[ii - 1]) * (x[ii] - x[ii - 1]) + (y[ii] - y[ii - 1]) * (y[ii] - y[ii - 1]));
        }
        gg.setColor(Color.black);
        gg.setFont(f);
        gg.drawString("Distance from Initial Point = " + Math.round(dist * 100000.0) / 100000.0, xmarg, ymarg / 2);
        if (anflag == 0) {	//marker stopped: show a hint, right aligned.
            gg.setColor(Color.lightGray);
            gg.drawString("Click to animate", xdim - 5 - gg.getFontMetrics().stringWidth("Click to animate"), ymarg / 2);
        }

        g.drawImage(gbuffer, 0, 0, this);
    }
}
