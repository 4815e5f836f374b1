/*
 * Draws a red vector on a gridded coordinate plane and lets the user drag its endpoints or move it
 * whole, snapped to the grid. The mouse listeners set up in init pick a target on press, either
 * one of four stored points or one of the two segments they form. They record that target in
 * mouseindex and anflag, and the drag handler then moves the matching entries of xx/yy. A
 * background thread calls repaint every 50 ms, and paint redraws everything off-screen from xx/yy,
 * labelling the vector's components and writing its length to the label.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

public class vecleng extends Applet implements Runnable
{
    /**
     * Repaint thread; stop sets it to null so that start knows to create a new one.
     */
    Thread runner;
    Image gbuffer;
    Graphics gg;
    Label iplabel=new Label("||v|| = 500000", Label.LEFT);
    Font f1 =new Font("TimesRoman",Font.PLAIN  , 10); // axis labels
	Font f2 =new Font("TimesRoman",Font.PLAIN  , 12); // vector components
	Font f3 =new Font("TimesRoman",Font.BOLD   , 12); // vector name
	Color pinkish=new Color(255,150,150);
	Color greyish=new Color(220,220,220);


	/**
	 * anflag is 1 while a press has grabbed a target and 0 otherwise; mouseindex is 0 to 3 for a
	 * single point, 5 for segment 0-1 and 6 for segment 2-3; xold/yold hold the last grab position
	 * during a segment drag.
	 */
	int anflag,mouseindex, xtic,ytic,xdim,ydim,xzero,yzero,xdraw,ydraw,
        xold,yold ;
    long sleepcount ;
    double xpoint, ypoint, debugnum,
          xmax,xmin,ymax,ymin,tdeltm,arrlength ;
    boolean   rtest, gridflag,gridshowflag ;
    /**
     * Pixel coordinates of four points; point 0 is the tail and point 1 the head of the drawn
     * vector.
     */
    int xx[]=new int [4],yy[]=new int[4] ;

    public void init()
    {
       setBackground(Color.white);
       xdim=getSize().width;
       ydim=getSize().height;
       xzero=xdim/2;
       // The origin sits 15 pixels below centre, leaving room above the grid, which starts at
       // y=35, for the label.
       yzero=ydim/2+15;
       // One tic is one unit; 20 tics span the width minus a 20-pixel margin on each side, so a
       // width of 440 gives xtic 20.
       xtic=(xdim-40)/20;
       ytic=(ydim-40)/20;
       // The vector starts from (3,2) to (6,6) in units, giving components 3 and 4 and length 5;
       // screen y grows downward, so units above the origin are subtracted.
       xx[0]=xzero+3*xtic;
       yy[0]=yzero-2*ytic;
       xx[1]=xzero+6*xtic;
       yy[1]=yzero-6*ytic;
       xx[2]=xzero+2*xtic;
       yy[2]=yzero+4*ytic;
       xx[3]=xzero+5*xtic;
       yy[3]=yzero+3*ytic;

       gridflag=true;
       gridshowflag=false;

	   gbuffer=createImage(xdim,ydim);

       anflag=1;

        addMouseListener(new MouseAdapter()
        {
          public void mousePressed(MouseEvent e)
          {int x=e.getX(), y=e.getY();
           mouseindex=0;
           // dmin holds the smallest distance found so far
           double dist,dmin=Math.sqrt(  Math.pow(x-xx[mouseindex],2) + Math.pow(y-yy[mouseindex],2)) ;
           for (int i=1;i<4;i++)
           {dist=Math.sqrt(  Math.pow(x-xx[i],2) + Math.pow(y-yy[i],2)) ;
            if (dist<dmin) {dmin=dist; mouseindex=i;}
           }

           // A point within 10 pixels wins outright; the segments are only tried otherwise.
           if (dmin<10)
               anflag=1;
           else
           {
            int dx=xx[1]-xx[0], dy=yy[1]-yy[0], x0=x-xx[0], y0=y-yy[0] ;
            debugnum=dx*1.0;
            int dotprod=dx*x0+dy*y0;
            // Foot of the perpendicular from the click onto the line through points 0 and 1, in
            // integer arithmetic; the max keeps the divisor at least 1 when both endpoints
            // coincide.
            int tprojsx=xx[0]+dotprod*dx/Math.max(dx*dx+dy*dy,1);
            int tprojsy=yy[0]+dotprod*dy/Math.max(dx*dx+dy*dy,1);
            // Both products are non-negative only when the foot lies between the endpoints on each
            // axis, that is, on the segment itself.
            if ((tprojsx-xx[0])*(xx[1]-tprojsx)>=0 && (tprojsy-yy[0])*(yy[1]-tprojsy)>=0)
              {dist=Math.sqrt(  Math.pow(x-tprojsx,2) + Math.pow(y-tprojsy,2)) ;

               if (dist<dmin)
                  {dmin=dist;
                   mouseindex=5;
                   xold=tprojsx;
                   yold=tprojsy;}
              }

            dx=xx[3]-xx[2]; dy=yy[3]-yy[2]; x0=x-xx[2]; y0=y-yy[2] ;
            dotprod=dx*x0+dy*y0;
            tprojsx=xx[2]+dotprod*dx/Math.max(dx*dx+dy*dy,1);
            tprojsy=yy[2]+dotprod*dy/Math.max(dx*dx+dy*dy,1);
            int deltax=100*(xx[3]-tprojsx)/Math.max(dx,1);
            int deltay=100*(yy[3]-tprojsy)/Math.max(dy,1);
            if ((tprojsx-xx[2])*(xx[3]-tprojsx)>=0 && (tprojsy-yy[2])*(yy[3]-tprojsy)>=0)
              {dist=Math.sqrt(  Math.pow(x-tprojsx,2) + Math.pow(y-tprojsy,2)) ;

               if (dist<dmin)
                  {dmin=dist;
                   mouseindex=6;
                   xold=tprojsx;
                   yold=tprojsy;}
              }
            // A segment is grabbed only within 10 pixels; otherwise anflag is 0 and the drag moves
            // nothing.
            if (dmin<10) { anflag=1;}  else { anflag=0;}
           }
          }

        public void mouseReleased(MouseEvent e) {anflag=0;}


        });
        addMouseMotionListener(new MouseMotionAdapter()
        {
          public void mouseDragged(MouseEvent e)
          {int x=e.getX(), y=e.getY();
           // Snaps to a grid line by integer division, which truncates toward the origin: with
           // xzero 220 and xtic 20, x=265 gives 260 and x=175 gives 180.
           int xnew=(x-xzero)/xtic*xtic+xzero, ynew=(y-yzero)/ytic*ytic+yzero;
           // Snapping the stored grab point as well keeps each translation a whole number of tics.
           xold=(xold-xzero)/xtic*xtic+xzero; yold=(yold-yzero)/ytic*ytic+yzero;
           if (anflag>0)
           {
            if (mouseindex<5) {xx[mouseindex]=xnew; yy[mouseindex]=ynew;}
            else if (mouseindex==5)
            { xx[0]=xnew-xold+xx[0];xx[1]=xnew-xold+xx[1];
              yy[0]=ynew-yold+yy[0];yy[1]=ynew-yold+yy[1];
              xold=xnew;yold=ynew;
            }
            else
            {
             xx[2]=xnew-xold+xx[2];xx[3]=xnew-xold+xx[3];
             yy[2]=ynew-yold+yy[2];yy[3]=ynew-yold+yy[3];
             xold=xnew;yold=ynew;
            }
           }
          }
        });
      add(iplabel,null);
      runner = new Thread(this) ;
      runner.start();


    }  // end init

    public void start ()
    {
      // init has already started a thread, so a new one is created here only after stop has
      // cleared runner.
      if (runner == null)
      {
        runner = new Thread(this) ;
        runner.start() ;
      }
    }

    public void stop()
    {
      if (runner != null)
      {
        runner.stop() ;
        runner = null ;
      }
    }

    public void run()
    {
      while(true)
      {
        repaint();

        try  { Thread.sleep(50); }
        catch (InterruptedException e)
          { System.out.println("exception: " + e.getMessage());
            e.printStackTrace();
          }
      }
    }

    public void update(Graphics g)
    {
       // Skips the default background clear; paint copies a full buffer over the whole area, which
       // avoids flicker.
       paint(g);
    }

    public void paint(Graphics g)
    {
    	int headlen=12;
    	int headwidth=6;
    	if (gg == null) // double-buffer
    	 { gg=gbuffer.getGraphics();}

        gg.clearRect(0,0,xdim,ydim);

        int xstep=(xdim-40)/20;
        int ystep=(ydim-40)/20;

    	gg.setColor(greyish);
    	for (int i=1; i<11;i++)
    	{
    		gg.drawLine(xzero+i*xstep,35,xzero+i*xstep,ydim-5);
    		gg.drawLine(xzero-i*xstep,35,xzero-i*xstep,ydim-5);
    		gg.drawLine(20,yzero+i*ystep,xdim-20,yzero+i*ystep);
    		gg.drawLine(20,yzero-i*ystep,xdim-20,yzero-i*ystep);
    	}
    	gg.setColor(Color.black);
    	gg.drawLine(xzero,35,xzero,ydim-5);
    	gg.drawLine(20,yzero,xdim-20,yzero);

    	// draw axis labels
    	gg.setFont(f1);

    	xpoint=-10.0;
        // Labels run from -10 to 10 in steps of 2, one label every two grid tics, so each tic is
        // one unit.
        xstep=(xdim-40)/10;
        xdraw=20;
    	for (int j=1;j<12;j++)
    	{
    	  double linelab=Math.round(xpoint*100)/100.0;
    	  gg.drawString(""+linelab,xdraw-10,yzero+10);
    	  xpoint+=2;
          xdraw+=xstep;
    	}

    	ypoint=-10.0;
    	ystep=(ydim-40)/10;
    	ydraw=ydim-5;
    	for (int k=1;k<12;k++)
    	{
    	  double linelab=Math.round(ypoint*100)/100.0;
    	  gg.drawString(""+linelab,xzero-22,ydraw+3);
    	  ypoint+=2;
          ydraw-=ystep;
    	}
// draw vector
        gg.setColor(pinkish);
        // The pink legs show the horizontal component, then the vertical one.
        gg.drawLine(xx[0],yy[0],xx[1],yy[0]);
        gg.drawLine(xx[1],yy[0],xx[1],yy[1]);

        gg.setColor(Color.red);
        gg.drawLine(xx[0],yy[0],xx[1],yy[1]);
        int tdx=xx[1]-xx[0], tdy=yy[1]-yy[0];
        double tnorm=Math.max(Math.sqrt(tdx*tdx+tdy*tdy),1.0);
        // Arrowhead barbs sit headlen pixels back from the tip along the vector and headwidth/2 to
        // either side; for tdx=100, tdy=0 the offsets are (-12,-3) and (-12,3).
        int aux0=(int) ((-tdx*headlen+tdy*headwidth/2)/tnorm);
        int aux1=(int) ((-tdy*headlen-tdx*headwidth/2)/tnorm);
        gg.drawLine(xx[1]+aux0,yy[1]+aux1,xx[1],yy[1]);
        aux0=(int) ((-tdx*headlen-tdy*headwidth/2)/tnorm);
        aux1=(int) ((-tdy*headlen+tdx*headwidth/2)/tnorm);
        gg.drawLine(xx[1]+aux0,yy[1]+aux1,xx[1],yy[1]);



    	gg.setColor(Color.black);
    	gg.setFont(f2);

        // Components in units use integer division, so they are whole numbers; y is negated
        // because screen y points down; the length is rounded to four decimals.
        double distxper=(xx[1]-xx[0])/xtic,distyper=(yy[0]-yy[1])/ytic,
                magper=Math.round(Math.sqrt(distxper*distxper+distyper*distyper)*10000)/10000.0;
        gg.drawString(""+(distxper),(xx[0]+xx[1])/2,yy[0]+15);
    	gg.drawString(""+(distyper),xx[1]+2,(yy[0]+yy[1])/2);
    	gg.setFont(f3);
    	gg.drawString("v",-10+(xx[0]+xx[1])/2,(yy[0]+yy[1])/2);
        iplabel.setText("||v|| = "+magper);
    	// Shows the finished frame in one copy.
    	g.drawImage(gbuffer,0,0,this); // double-buffer
    }                              // end paint

 } // end class
