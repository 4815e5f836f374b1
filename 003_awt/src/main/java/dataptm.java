import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

public class dataptm extends Applet implements Runnable {
	 	
	 Thread runner;
	 Image gbuffer;
	 Graphics gg;
	 
	 int numline,tloc,xmarg,ymarg,eqflag,anflag;
	 long sleepcount;
	 double[] x,y,z;
	 int[] xx,yy;
	 int xdim,ydim,yzero,xzero,xdraw,ydraw,autoscale;
     double xpoint,xtic,ypoint,ytic,xmax,xmin,ymax,ymin,zmin,zmax,tdelt;
     boolean rtest;
     String datafile;
     StringTokenizer t;
     
     public void init() 
     {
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
    	 datafile = getParameter("data");
         gbuffer = createImage(xdim,ydim); 
         t = new StringTokenizer(datafile,",");
         numline = (int) Double.valueOf(t.nextToken()).doubleValue();
         x = new double[numline];
    	 y = new double[numline];
    	 xx = new int[numline];
    	 yy = new int[numline];
    	 for(int i=0;i<x.length;i++)
    	 {
           x[i] = Double.valueOf(t.nextToken()).doubleValue();
           y[i] = Double.valueOf(t.nextToken()).doubleValue();
    	 }
    	 xmarg = 20;
    	 ymarg = 20;
    	 //Autoscale
    	 if(autoscale > 0)
    	 {
    	 xmax = x[0];
    	 xmin = x[0];
    	 ymax = y[0];
    	 ymin = y[0];
    	 for(int i=0;i<x.length;i++)
    	 {
    	 	if (x[i] > xmax)
    	 	xmax = x[i];
    	 	if (x[i] < xmin)
    	 	xmin = x[i];
    	 	if (y[i] > ymax)
    	 	ymax = y[i];
    	 	if (y[i] < ymin)
    	 	ymin = y[i];
    	 }
         }
         xtic = (xmax-xmin)/10.0;
    	 ytic = (ymax-ymin)/10.0;
    	//Equal Scale
         if(eqflag > 0)
         {
         if((xmax-xmin) > (ymax-ymin))
         ymarg = (int) (ydim/2 - (ymax-ymin)*(xdim/2-xmarg)/(xmax-xmin));
         else
         xmarg = (int) (xdim/2 - (xmax-xmin)*(ydim/2-ymarg)/(ymax-ymin));
         }
    	 for(int i=0;i<x.length;i++)
    	 {
      
    	 xx[i] = (int) (xmarg + (x[i]-xmin)/(xmax-xmin)*(xdim-2*xmarg));
    	 yy[i] = (int) (ydim - ymarg - (y[i]-ymin)/(ymax-ymin)*(ydim-2*ymarg));
    	 }
    	 
    	 if((ymax*ymin)<0)
    	 yzero = (int) (ydim - ymarg - (0-ymin)/(ymax-ymin)*(ydim-2*ymarg));
    	 else
    	 yzero = (int)(ydim - ymarg - (0/(ymax-ymin))*(ydim-2*ymarg));
    	 
    	 if((xmax*xmin)<0)
         xzero = (int) (xmarg + (0-xmin)/(xmax-xmin)*(xdim-2*xmarg));
         else
         xzero = (int)(xmarg + 0/(xmax-xmin)*(xdim-2*xmarg));
         
    	 addMouseListener(new MouseAdapter(){
    	 
    	 public void mouseClicked(MouseEvent event)
	     {
	     int x = event.getX();
         int y = event.getY();
         double dmin = Math.sqrt(Math.pow((double)(x-xx[0]),2.0)+Math.pow((double)(y-yy[0]),2.0));
         tloc = Math.min(3,numline-1);
          anflag = 1;
          for(int i=3;i<numline-1;i++)
          {
          double dcomp = Math.sqrt(Math.pow((double)(x-xx[i]),2.0)+Math.pow((double)(y-yy[i]),2.0));
          if (dcomp < Math.min(dmin,10))
          {
         dmin = dcomp;
          tloc = i;
         anflag = 0;
         }
         }
         }}
         );  
		runner = new Thread(this);
		runner.start();
		tloc = Math.min(numline-1,3);;
     }
     
    public void start() 
    {
		if (runner == null) 
		{
			runner = new Thread(this);
			runner.start();
		}
	}

	public void stop() 
	{
		if (runner != null) 
		{
			runner.stop();
			runner = null;
		}
	}

	public void run() 
		{	
			while(true)
			{
				if(anflag > 0)
				{
				if(tloc == numline-1)
					anflag = 0;
				else
		        tloc = tloc+1;
		    	}
		    repaint();		
			try
			{Thread.sleep(50);
			}
			catch(InterruptedException e)
			{
				System.out.println("exception: "+e.getMessage());
				e.printStackTrace();
				}
		}
	}
	
	public void update(Graphics g)
	{
	paint(g);
	}	
     
     public void paint(Graphics g)
     {
     if (gg == null)
     gg = gbuffer.getGraphics();
     gg.clearRect(0,0,xdim,ydim);
     gg.setColor(Color.blue);
     for(int i=0;i<numline-2;i++)
     {
     if(i == tloc)
     gg.setColor(Color.lightGray);
     if ((!Double.isNaN(x[i])) && (!Double.isNaN(y[i])))
     gg.drawLine(xx[i],yy[i],xx[i+1],yy[i+1]);
     }
    
     //Clip
     gg.clearRect(0,0,xdim,ymarg);
     gg.clearRect(0,0,xmarg,ydim);
     gg.clearRect(0,ydim-ymarg,xdim,ydim);
     gg.clearRect(xdim-xmarg,0,xdim,ydim);
     
     //Axis
     gg.setColor(Color.black);
     //Caption Font
     Font f1 = new Font("TimesRoman", Font.PLAIN, 10);
     gg.setFont(f1);
     
     gg.drawLine(xzero,ymarg,xzero,ydim-ymarg);
 	 gg.drawLine(xmarg,yzero,xdim-xmarg,yzero);
     if (xmin <= 0)
     xpoint = xmin - (xmin % xtic);
     else
     xpoint = (xmin - (xmin %xtic)) + xtic; 
     xpoint = xmin;
     do{
     xdraw = (int) (xmarg + (xpoint-xmin)/(xmax-xmin)*(xdim-2*xmarg)); 
     double linev = (double) Math.round(xpoint*100);
     linev = linev/100;
     gg.drawString(linev+"",xdraw-3,yzero+10);
     xpoint = xpoint+xtic;
     
     }
    	 while(xpoint <= xmax);
     if (ymin <= 0)
     ypoint = ymin - (ymin % ytic);
     else
     ypoint = ymin - (ymin % ytic) + ytic; 
     ypoint = ymin;
  	 do{
     ydraw = (int) (ydim - ymarg - (ypoint-ymin)/(ymax-ymin)*(ydim-2*ymarg)); 
     double linev = (double) Math.round(ypoint*100);
     linev = linev/100;
     gg.drawString(linev+"",xzero-xmarg,ydraw+3);
     ypoint = ypoint+ytic;
     
     } while(ypoint <=ymax);
     
     
     Font f2 = new Font("TimesRoman", Font.BOLD, 14);
     gg.setFont(f2);
     gg.drawString("x",xdim-2*xmarg,yzero+ymarg+5);
     gg.drawString("y",xzero-25,ymarg+10);	
  
     //Start point and current point
     gg.setColor(Color.blue);
     gg.fillOval(xx[0]-4,yy[0]-4,8,8);
 
     gg.setColor(Color.blue);
     
     
     double dist = 0.0;
	 for(int i=1;i<tloc;i++)
	 {
	 dist = dist + 
	 Math.sqrt((x[i]-x[i-1])*(x[i]-x[i-1])+(y[i]-y[i-1])*(y[i]-y[i-1]));
	 }
	 double dd = (double) Math.round(dist*100000.0)/100000.0;
	 
     gg.fillOval(xx[tloc]-4,yy[tloc]-4,8,8);
       gg.setColor(Color.black);
         gg.setFont(f1);
    gg.drawString("Distance from Initial Point = "+dd,xmarg,ymarg/2);    
         
     g.drawImage(gbuffer,0,0,this);
     }
    
     }
