import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

/**
 * This is an applet that animates a point as it moves along a plane curve and
 * draws the velocity, tangent and normal vectors and the osculating circle there.
 *
 * The applet reads in points to plot, via the <param>-statements in the <applet>-statement
 * in the html file.
 *
 * <param name=eqsc      value=1 />  /* 1 make aspect ratio 1, else not
 * <param name=anim      value=0 />  /* 1 start animation, else not
 * <param name=deltat    value=0.1 /> /* parameter step between points
 * <param name=scaleflag value=1 />  /* 1 auto scaling, 0 require xmin, xmax, ymin, ymax
 * <param name=xmin      value=-2 />
 * <param name=xmax      value=2 />
 * <param name=ymin      value=-2 />
 * <param name=ymax      value=2 />
 * <param name=data      value="6, 0,0, 1,2, 2,5, 1,-2, -2,2, -1,-1 " /> /* count, then x,y,x,y coords of curve
 */
public class oscirc extends Applet implements Runnable {

   Thread runner;
   Image gbuffer;     /* buffer for flicker movements */
   Graphics gg;       
   Color huntergreen = new Color(0,128,0);
   Color purple      = new Color(128,0,128);

   double[] x, y;
   int[] xx, yy;      /* img coords */
   int numline;       /* num of points to plot */
   int xmarg, ymarg;
   int xdim, ydim;    /* overall size of window */
   int xdraw, ydraw;
   int yzero, xzero;
   int anflag;        /* animation flag */
   int eqflag;        /* 1 make aspect ratio 1, else not */
   int autoscale;     /* 1 auto scaling, 0 require xmin, xmax, ymin, ymax */
   int tloc;          /* location of point */
   long sleepcount;

   double xpoint, xtic; /* for drawing scale numbers */
   double ypoint, ytic;
   double xmax, xmin; /* max, min x vals */
   double ymax, ymin;
   double tdelt;
   boolean rtest;

   String datafile;

   StringTokenizer t;


   public void init() {

                 /* reads parameters and size of the applet */
      this.setBackground(Color.white);
      eqflag = Integer.parseInt(this.getParameter("eqsc"));
      anflag = Integer.parseInt(this.getParameter("anim"));
      xdim   = this.getSize().width;
      ydim   = this.getSize().height;
      tdelt  = Double.valueOf(this.getParameter("deltat")).doubleValue();

      xmin      = Double.valueOf(this.getParameter("xmin")).doubleValue();
      xmax      = Double.valueOf(this.getParameter("xmax")).doubleValue();
      ymin      = Double.valueOf(this.getParameter("ymin")).doubleValue();
      ymax      = Double.valueOf(this.getParameter("ymax")).doubleValue();
      autoscale = Integer.parseInt(this.getParameter("scaleflag"));

      datafile = this.getParameter("data");

      gbuffer = this.createImage(xdim,ydim);

                  /* Read in the data */
      t = new StringTokenizer(datafile,",");

                 /* Need the # of points to size the arrays */
      numline = (int) Double.valueOf(t.nextToken()).doubleValue();

                 /* Declare arrays based on number of points */
      x  = new double[numline];
      y  = new double[numline];
      xx = new int[numline];
      yy = new int[numline];

                 /* read data into x, y arrays */
      for (int i=0; i<x.length; i++) {
         x[i] =  Double.valueOf(t.nextToken()).doubleValue();
         y[i] =  Double.valueOf(t.nextToken()).doubleValue();
      }

                 /* Set up the scaling */
      xmarg = 20;                 /* x margin */
      ymarg = 20;
      if (autoscale > 0) {
         xmax = x[0]; xmin = x[0];
         ymax = y[0]; ymin = y[0];

         for (int i=0; i<x.length; i++) {
            if (x[i] >  xmax) xmax = x[i];
            if (x[i] <  xmin) xmin = x[i];
            if (y[i] >  ymax) ymax = y[i];
            if (y[i] <  ymin) ymin = y[i];
         }
         if (xmax == xmin) { xmax = xmax + 1; xmin = xmin - 1; }   /* all x equal: widen the range */
         if (ymax == ymin) { ymax = ymax + 1; ymin = ymin - 1; }   /* all y equal: likewise */
      }
      xtic = (xmax - xmin)/10;    /* x tic length */
      ytic = (ymax - ymin)/10;

                  /* Change dimensions of plots so that the aspect ratio of 'circles' */
                  /* is 1:1 on screen                                                 */
      if (eqflag>0) {
         if ( xmax - xmin > ymax - ymin) 
            ymarg = (int) (ydim/2 - (ymax-ymin)*(xdim/2-xmarg)/(xmax-xmin));
         else 
            xmarg = (int) (xdim/2 - (xmax-xmin)*(ydim/2-ymarg)/(ymax-ymin));
      }

      for (int i=0; i<x.length; i++) {    /* get the img coords */
         xx[i] = (int) (xmarg + (x[i]-xmin)/(xmax-xmin)*(xdim-2*xmarg));
         yy[i] = (int) (ydim - ymarg - (y[i]-ymin)/(ymax-ymin)*(ydim-2*ymarg));
      }

      if (ymax*ymin < 0 ) {       /* find img coord of 0, else put the axis at the edge */
         yzero = (int) (ydim - ymarg - (0 -ymin)/(ymax-ymin)*(ydim-2*ymarg)); 
      }
      else {
         yzero = (int) (ydim - ymarg - 0/(ymax-ymin)*(ydim-2*ymarg)); 
      }
      if (xmax*xmin < 0 ) {
         xzero = (int) (xmarg + (0 -xmin)/(xmax-xmin)*(xdim-2*xmarg)); 
      }
      else {
         xzero = (int) (xmarg + 0/(xmax-xmin)*(xdim-2*xmarg)); 
      }

                  /* set up mouse handling to control animation */
      this.addMouseListener(new MouseAdapter() {

         public void mouseClicked(MouseEvent e) {
            int       ex,  ey;
            double dmin, dist  ;
            ex = e.getX();    /* Position of mouse */
            ey = e.getY();    

                        /* First check: find the curve point closest to the mouse,   */
                        /* starting from the distance to the initial point           */
                        /* Default position for the point = index 3 on the curve     */
            dmin = Math.sqrt(Math.pow(ex - xx[0],2) + Math.pow(ey - yy[0],2));
            tloc = Math.min(3,numline-1 );
            for (int i=3; i < numline-1; i++) {
               dist = Math.sqrt(Math.pow(ex - xx[i],2) + Math.pow(ey - yy[i],2));
               if (dist < dmin) {       /* found a closer point */
                  dmin = dist;
                  tloc = i;
               }
            }

            if (dmin < 10 ) {  /* Second check - clicked close enough to the curve: */
                                /* stop animating and show the vectors there         */
               anflag = 0;
            }
                                /* If we are not on the curve then restart the animation */
            else {
               tloc = Math.min(3,numline-1 );
               anflag = 1;
            }
            repaint();
         }

      });

      runner = new Thread(this);
      runner.start();
      tloc = Math.min(numline-1,3);   /* put start point at index 3 of points to be plotted */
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
                    /* Set thread to run */
      while (true) {
 
         synchronized (this) {  /* paint holds the lock while it reads tloc */
            if (anflag>0) {
               if (tloc == numline-1) {    /* reached the last point: stop animating */
                  anflag = 0;
               }
               repaint();
               tloc++;
            }
         }

         try {
            Thread.sleep(50);   /* Mainly a control for the animation speed */
         }
         catch (InterruptedException e) {
            System.out.println("exception: " + e.getMessage());
            e.printStackTrace();
         }
      }
   }

   public void update(Graphics g) {
                   /* overriding Java's update method stops flashing */
      paint(g);
   }

   public synchronized void paint(Graphics g) {
                  /* Draw the curve and move the line before the screen ****/
                  /* draw operations become visible                          */

      if (gg == null) {            /* draw into the off screen image buffer */
         gg =  gbuffer.getGraphics();       
      }
      gg.clearRect(0,0,xdim,ydim);    /* clear image buffer                      */
      gg.setColor(Color.blue);        /* set pen color                           */  

                  /* draw the curve into the graphics context (ie off screen) */
      for (int i=0; i<numline-1; i++) {
         if (i==tloc && anflag>0) {   /* change color at animated point */
            gg.setColor(Color.lightGray);
         }
                  /* If NaN don't draw connecting line */
                  /* encountered in the piecewise type */
                   if ( Double.isNaN(x[i]) ||  Double.isNaN(y[i]) || Double.isNaN(x[i+1]) || Double.isNaN(y[i+1]) ) {
                   }
                   else {
                      gg.drawLine(xx[i],yy[i],xx[i+1],yy[i+1]);
                   }
      }
                /* fill in borders again, to hide parts stuck out of the axes */ 
      gg.clearRect(0,ydim-ymarg,xdim,ydim);
      gg.clearRect(0,0,xmarg,ydim);
      gg.clearRect(xdim-xmarg,0,xdim,ydim);
      gg.clearRect(0,0,xdim,ymarg);

      gg.setColor(Color.black);  /* colour of axes */
      Font f = new Font("TimesRoman", Font.PLAIN, 10);
      gg.setFont(f);
                /* draw axes */
      gg.drawLine(xzero,ymarg,xzero,ydim-ymarg );
      gg.drawLine(xmarg,yzero,xdim-xmarg,yzero );
                /* draw x axis tics */
      if (xmin <=0 ) {
         xpoint = xmin-xmin % xtic;  /* finds x location to draw tic-mark     */
      }
      else {
         xpoint = xmin-xmin % xtic + xtic;
      }
      xpoint = xmin;
      do { 
          xdraw = (int) (xmarg + (xpoint-xmin)/(xmax-xmin)*(xdim-2*xmarg) );
          double xlabel = Math.round(xpoint*100)/100.0;
          gg.drawString((xlabel+"").toString(),xdraw-3,yzero+10);
          xpoint = xpoint + xtic;
      } while (xpoint <= xmax && xtic > 0);

      if (ymin <=0 ) {
         ypoint = ymin-ymin % ytic;  /* finds y location to draw tic-mark     */
      }
      else {
         ypoint = ymin-ymin % ytic + ytic;
      }
      ypoint = ymin;
      do {
          ydraw = (int) (ydim - ymarg - (ypoint-ymin)/(ymax-ymin)*(ydim-2*ymarg) );
          double ylabel = Math.round(ypoint*100)/100.0;
          gg.drawString((ylabel+"").toString(),xzero-xmarg,ydraw+3);
          ypoint = ypoint + ytic;
      } while (ypoint <= ymax && ytic > 0);

                 /* axis labels - hard wired */
      Font fl = new Font("TimesRoman", Font.BOLD, 14);
      gg.setFont(fl);
      gg.drawString("x",xdim-2*xmarg,yzero+ymarg+5);
      gg.drawString("y",xzero-30 ,ymarg+15);

                 /* mark the starting point */
      gg.setColor(Color.blue);
      gg.fillOval(xx[0]-4 , yy[0]-4, 8, 8);


/* Draw the moving point */
      gg.setColor(Color.blue);
      if (anflag>0) {
         gg.fillOval(xx[tloc]-4 , yy[tloc]-4, 8, 8);
      }
      else {
         gg.fillOval(xx[numline-1]-4 , yy[numline-1]-4, 8, 8);
         gg.setColor(Color.lightGray);
         gg.setFont(f);
         gg.drawString("Click off curve to animate, on curve for tangents",xmarg,ymarg-10);
      }

/* Draw tangent and normal vectors at the moving point */
/* Also show the value of the curvature                */
           if (tloc  < numline-2 && tdelt != 0) {

              gg.setColor(Color.red);
              int vx  = (int) (  (x[tloc+1] - x[tloc])/tdelt *
                                 (xdim-2*xmarg)/(xmax-xmin));
              int vy  = (int) (  (y[tloc+1] - y[tloc])/tdelt *
                                 (ydim-2*ymarg)/(ymax-ymin));

              gg.drawLine(
                         xx[tloc], yy[tloc],
                         xx[tloc] + vx, yy[tloc] - vy
                         );
              double vlen = Math.max(Math.sqrt(vx*vx + vy*vy),1);
              int h1x = (int) (7*(Math.sqrt(3)*vx + vy ) /2/vlen);
              int h1y = (int) (7*(Math.sqrt(3)*vy - vx ) /2/vlen);

              gg.drawLine(
                         xx[tloc] + vx - h1x, yy[tloc] - vy + h1y,
                         xx[tloc] + vx, yy[tloc] - vy
                         );

              int h2x = (int) (7*(Math.sqrt(3)*vx - vy ) /2/vlen);
              int h2y = (int) (7*(Math.sqrt(3)*vy + vx ) /2/vlen);
              gg.drawLine(
                         xx[tloc] + vx - h2x, yy[tloc] - vy + h2y,
                         xx[tloc] + vx, yy[tloc] - vy
                         );
              Font fb = new Font("TimesRoman", Font.BOLD, 14);
              gg.setFont(fb);
              gg.drawString("v", xx[tloc] + 3*vx/4+2, yy[tloc] - 3*vy/4);


              gg.setFont(f);
              gg.setColor(Color.black);
                      /* Draw the tangent vector            */
                      /* calculate the length of the vector */
              double chord = Math.sqrt((x[tloc+1] - x[tloc])*(x[tloc+1]- x[tloc]) + 
                                 (y[tloc+1] - y[tloc])*(y[tloc+1]- y[tloc]));
              gg.setFont(fl);
              gg.setColor(huntergreen);
              int tx  = (int) (  (x[tloc+1] - x[tloc])/chord *
                                 (xdim-2*xmarg)/(xmax-xmin));

              int ty  = (int) (  (y[tloc+1] - y[tloc])/chord *
                                 (ydim-2*ymarg)/(ymax-ymin));
               gg.drawLine(
                         xx[tloc] +1, yy[tloc],
                         xx[tloc] + tx + 1, yy[tloc] - ty
                         );
               gg.drawLine(
                         xx[tloc] -1, yy[tloc],
                         xx[tloc] + tx - 1, yy[tloc] - ty
                         );
               gg.drawLine(
                         xx[tloc], yy[tloc] +1,
                         xx[tloc] + tx  , yy[tloc] - ty + 1
                         );
               gg.drawLine(
                         xx[tloc], yy[tloc] -1,
                         xx[tloc] + tx  , yy[tloc] - ty - 1
                         );

              double tlen = Math.max(Math.sqrt(tx*tx + ty*ty),1);
              int t1x = (int) (7*(Math.sqrt(3)*tx + ty ) /2/tlen);
              int t1y = (int) (7*(Math.sqrt(3)*ty - tx ) /2/tlen);
              gg.drawLine(
                         xx[tloc] + tx - t1x, yy[tloc] - ty + t1y,
                         xx[tloc] + tx, yy[tloc] - ty
                         );
              int t2x = (int) (7*(Math.sqrt(3)*tx - ty ) /2/tlen);
              int t2y = (int) (7*(Math.sqrt(3)*ty + tx ) /2/tlen);
              gg.drawLine(
                         xx[tloc] + tx - t2x, yy[tloc] - ty + t2y,
                         xx[tloc] + tx, yy[tloc] - ty
                         );

              gg.drawString("T", xx[tloc]+tx/2 +2,yy[tloc]-ty/2);

                     /* Draw the normal vector            */
              gg.setColor(Color.magenta);
              double chord1 = Math.sqrt((x[tloc+1] - x[tloc])*(x[tloc+1]- x[tloc]) + 
                                 (y[tloc+1] - y[tloc])*(y[tloc+1]- y[tloc]));
              int nx  = (int) (  (x[tloc+1] - x[tloc])/chord1 *
                                 (xdim-2*xmarg)/(xmax-xmin));

              int ny  = (int) (  (y[tloc+1] - y[tloc])/chord1 *
                                 (ydim-2*ymarg)/(ymax-ymin));

                  gg.drawLine(
                         xx[tloc] + 1, yy[tloc],
                         xx[tloc] - ny + 1, yy[tloc] - nx
                         );
                  gg.drawLine(
                         xx[tloc] -1, yy[tloc],
                         xx[tloc] - ny - 1, yy[tloc] - nx
                         );
                  gg.drawLine(
                         xx[tloc], yy[tloc] + 1,
                         xx[tloc] - ny , yy[tloc] - nx + 1
                         );
                  gg.drawLine(
                         xx[tloc], yy[tloc] - 1,
                         xx[tloc] - ny, yy[tloc] - nx - 1
                         );

               double nlen = Math.max(Math.sqrt(nx*nx + ny*ny),1);
               int n1x = (int) (7*(0 - Math.sqrt(3)*ny + nx ) /2/nlen);
               int n1y = (int) (7*(Math.sqrt(3)*nx + ny ) /2/nlen);
               gg.drawLine(
                          xx[tloc] - ny - n1x, yy[tloc] - nx + n1y,
                          xx[tloc] - ny, yy[tloc] - nx
                          );
               int n2x = (int) (7*(0 - Math.sqrt(3)*ny - nx ) /2/nlen);
               int n2y = (int) (7*(Math.sqrt(3)*nx - ny ) /2/nlen);
               gg.drawLine(
                          xx[tloc] - ny - n2x, yy[tloc] - nx + n2y,
                          xx[tloc] - ny, yy[tloc] - nx
                          );
               gg.drawString("N", xx[tloc]-ny/2 +2,yy[tloc]-nx/2);

/* Draw the osculating circle */
               gg.setColor(purple);
               double xP  =  (x[tloc+1] - x[tloc])*(xdim -2*xmarg)/(xmax-xmin);
               double yP  =  (y[tloc+1] - y[tloc])*(ydim -2*ymarg)/(ymax-ymin);
               double xPP =  (x[tloc+1] - 2*x[tloc] + x[tloc-1])*(xdim -2*xmarg)/(xmax-xmin);
               double yPP =  (y[tloc+1] - 2*y[tloc] + y[tloc-1])*(ydim -2*ymarg)/(ymax-ymin);

                   /* length of the velocity vector */
                  double vv = Math.sqrt(xP*xP + yP*yP);

                   /* signed radius of osculating circle */
                  double nlen2 = Math.max(Math.sqrt(nx*nx + ny*ny),1);
                  double r = vv*vv*vv / (yPP*xP - xPP*yP);
                           
                  int cx = (int) (xx[tloc] - r*ny/nlen2);
                  int cy = (int) (yy[tloc] - r*nx/nlen2);
                  int ir = (int) Math.abs(r);

                  gg.drawOval(cx-ir,cy-ir,2*ir,2*ir);

/* calculate the derivatives and curvature to display at the screen */
                  gg.setColor(Color.black);
                  Font f1 = new Font("TimesRoman", Font.PLAIN, 12);
                  gg.setFont(f1);
                  double xp =  x[tloc+1] - x[tloc];
                  double yp =  y[tloc+1] - y[tloc];
                  double xpp = x[tloc+1] - 2*x[tloc] +x[tloc-1];
                  double ypp = y[tloc+1] - 2*y[tloc] +y[tloc-1];

                  double v = Math.sqrt(xp*xp + yp*yp);
                  double k = (ypp*xp - xpp*yp)/(v*v*v);
                  double radius = Math.abs(1/k);

                  double kRounded = Math.round( k*100000)/100000.0;
                  double radiusRounded = Math.round( radius*100000)/100000.0;

                  String ss = "Curvature = "+kRounded+"      Radius of Osculating Circle = "+radiusRounded;
                  gg.drawString(ss,xmarg, ydim);

           }

      g.drawImage(gbuffer,0,0,this);
                /* end of paint */
      }
}
