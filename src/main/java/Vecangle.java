/*
 * Interactive applet that draws two draggable arrows on a plot with axes from -10 to 10, A in red
 * and B in blue, and shows the angle between them and their inner product. It also draws a pale
 * copy of each arrow with its tail at the origin. The endpoints live in xx and yy, which the press
 * and drag listeners change directly. The run thread repaints every 50 ms, so drags and grid
 * snapping show up on the next frame without any repaint call of their own. paint draws everything
 * into an offscreen image and copies it to the screen in one step. init must run first, since it
 * sizes the plot, creates that image and starts the thread.
 */
import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class Vecangle extends Applet
implements Runnable{

    Thread runner;
    Image gbuffer;
    Graphics gg;
    Checkbox checkbox1 = new Checkbox();
    Checkbox checkbox2 = new Checkbox();
    Label iplabel = new Label("Inner product = 5000000",2);
    Font f1 = new Font("TimesRoman",Font.PLAIN,10);
    Font f2 = new Font("TimesRoman",Font.PLAIN,12);
    Color pinkish = new Color(255,200,200);
    Color bluish = new Color(200,200,255);
    /**
     * Endpoints in screen pixels: index 0 is the tail and 1 the head of vector A, and 2 and 3 are
     * the tail and head of vector B.
     */
    int[] xx = new int[4];
    int[] yy = new int[4];
    int xdim,ydim,xtic,ytic,yzero,xzero;
    int xdraw,ydraw,xold,yold;
    /**
     * Nonzero while a press has grabbed something; the drag listener moves nothing while it is 0.
     */
    int anflag;
    /**
     * Grab target set on press: 0 to 3 for a single endpoint, 5 for the whole of A, 6 for the
     * whole of B.
     */
    int mouseindex;
    double xpoint,ypoint,debugnum;
    double xmax,xmin,ymax,ymin;
    long sleepcount;
    double tdeltm,arrlength;
    boolean rtest;
    boolean gridflag,gridshowflag;
    
    
    public void init(){
        setBackground(Color.white);
        xdim = getSize().width;
        ydim = getSize().height;
        xzero = xdim/2;
        // Puts the origin midway between the vertical axis ends at 35 and ydim-5, since (35 +
        // ydim-5)/2 = ydim/2 + 15.
        yzero = ydim/2 + 15;

        //set up array coordinates;
        xtic = (xdim-40)/20;
        // A tic is a twentieth of the span inside 20-pixel margins, so the 20 units from -10 to 10
        // fill the axis; a 440-pixel width gives 20 pixels per unit.
        ytic = (ydim-40)/20;
        
        // In axis units A starts as (-4,-1) to (-2,3) and B as (2,-4) to (5,-3), because screen y
        // grows downward; that gives A = (2,4), B = (3,1) and an inner product of 10.
        xx[0] = xzero - 4*xtic;
        yy[0] = yzero + ytic;
        
        xx[1] = xzero - 2*xtic;
        yy[1] = yzero - 3*ytic;
        
        xx[2] = xzero + 2*xtic;
        yy[2] = yzero + 4*ytic;
        
        xx[3] = xzero + 5*xtic;
        yy[3] = yzero + 3*ytic;
        
        gridflag = true;
        gridshowflag = false;
        
        gbuffer = createImage(xdim,ydim);
        anflag = 1;
        
            // Both listeners write straight into this applet's fields, so they must be added after
            // the tics and origin are set.
            addMouseListener(new VecanglePressListener(this));
            addMouseMotionListener(new VecangleDragListener(this));
            

        //load up checkbox 
        checkbox1.setLabel("Snap to Grid");
        checkbox1.setState(true);
        
        checkbox2.setLabel("Show Grid");
        checkbox2.setState(false);
        
        checkbox1.addItemListener(new ItemListener(){ 
        public void itemStateChanged(ItemEvent e){
            gridflag = checkbox1.getState();
            if(gridflag){ 
                //snap every point to the grid;
                for(int i=0;i<4;i++){ 
                    // Integer division truncates toward zero, so points snap toward the origin:
                    // with xzero 220 and xtic 20, x 245 becomes 240 and x 195 becomes 200.
                    xx[i] = (xx[i]-xzero)/xtic*xtic+xzero;
                    yy[i] = (yy[i]-yzero)/ytic*ytic+yzero;
                }
            }
        }});
        
        checkbox2.addItemListener(new ItemListener(){ 
        public void itemStateChanged(ItemEvent e){
            gridshowflag = checkbox2.getState();
            repaint();
        }});           

        add(checkbox1,null);
        add(checkbox2,null);
        add(iplabel,null);

        // The thread is started here, so the null check in start keeps the first start call from
        // launching a second one.
        runner = new Thread(this);
        runner.start();
   }
    public void start(){
        if(runner == null){
            runner = new Thread(this);
            runner.start();
        }
    }

    public void stop(){
        if(runner != null){
            runner.stop();
            runner = null;
        }
    }

    /**
     * This loop is the only thing that redraws after a drag or a snap, since those handlers change
     * coordinates without calling repaint.
     */
    public void run(){ 
        while(true){ 
             repaint();
            try{
                Thread.sleep(50);
            }catch(InterruptedException e){
            System.out.println("exception: " + e.getMessage());
            e.printStackTrace();
            }
        }
    }

    /**
     * Skips the default clearing of the component before paint; every frame is fully redrawn
     * offscreen, so clearing first would only cause flicker.
     */
    public void update(Graphics g){
        paint(g);
    }

    public void paint(Graphics g){
        double aa,bb;
        double xpt,ypt;
        int i;
        double angle,ip;
        int xdrawdel,arrwidth,arrwidth2;
        int deltax,deltay,deltax2,deltay2;
        int xstep,ystep;
        arrwidth = 12;
        arrwidth2 = 6;

        if(gg == null){ 
            gg = gbuffer.getGraphics();
        }

        gg.clearRect(0,0,xdim,ydim);
        
        xstep = (xdim-40)/20;
        ystep = (ydim-40)/20;

        if(gridshowflag){       
            //first draw grid;
            gg.setColor(Color.lightGray);
        
            for(i=1;i<11;i++){ 
                gg.drawLine(xzero+i*xstep,35,xzero+i*xstep,ydim-5);
                gg.drawLine(xzero-i*xstep,35,xzero-i*xstep,ydim-5);
                gg.drawLine(20,yzero+i*ystep,xdim-20,yzero+i*ystep);
                gg.drawLine(20,yzero-i*ystep,xdim-20,yzero-i*ystep);
            }       
        }

        //now, draw everything else;
        gg.setColor(Color.black);
        gg.drawLine(xzero,35,xzero,ydim-5);
        
        gg.drawLine(20,yzero,xdim-20,yzero);

        gg.setFont(f1);
        xpoint = -10.0;
        // Eleven labels spaced a tenth of the span apart step by 2 units, from -10 at the left
        // margin to 10 at the right.
        xdrawdel = (xdim-40)/10;
        xdraw = 20;
        for(i=1;i<12;i++){
            xpt = xpoint;
            xpt = Math.round(xpt*100.0)/100.0;
            gg.drawString(""+xpt+"",xdraw-10,yzero+10);
            xpoint += 2.0;
            xdraw += xdrawdel;
        }

        ypoint = -10.0;
        xdrawdel = (ydim-40)/10;
        // The y labels start at the bottom of the axis and move up, so -10 sits at ydim-5 and 10
        // at 35.
        ydraw = ydim-5;
        for(i=1;i<12;i++){
            ypt = ypoint;
            ypt = Math.round(ypt*100.0)/100.0;
            gg.drawString(""+ypt+"",xzero-22,ydraw+3);
            ypoint += 2.0;
            ydraw -= xdrawdel;
        }
        
        //draw vector A;
        deltax = (xx[1]-xx[0]);
        deltay = (yy[1]-yy[0]);
        
        // Clamping the length to at least 1 keeps the arrowhead division finite when both
        // endpoints coincide.
        aa = Math.max(Math.sqrt(deltax*deltax+deltay*deltay),1);
        
        gg.setColor(pinkish);
        gg.drawLine(xzero,yzero,xzero+deltax,yzero+deltay);
        // Each barb starts 12 pixels back from the tip along the vector and about 3 pixels to one
        // side; for deltax 100, deltay 0 the barbs start at the tip plus (-12,-3) and (-12,+3).
        gg.drawLine(xzero+deltax+(int)((-deltax*arrwidth+deltay*arrwidth2/2)/aa),yzero+deltay+(int)((-deltay*arrwidth-deltax*arrwidth2/2)/aa),xzero+deltax,yzero+deltay);
        gg.drawLine(xzero+deltax+(int)((-deltax*arrwidth-deltay*arrwidth2/2)/aa),yzero+deltay+(int)((-deltay*arrwidth+deltax*arrwidth2/2)/aa),xzero+deltax,yzero+deltay); 
        
        //draw movable vector A;
        gg.setColor(Color.red);

        gg.drawLine(xx[0],yy[0],xx[1],yy[1]);
        gg.drawLine(xx[1]+(int)((-deltax*arrwidth+deltay*arrwidth2/2)/aa),yy[1]+(int)((-deltay*arrwidth-deltax*arrwidth2/2)/aa),xx[1],yy[1]);
        gg.drawLine(xx[1]+(int)((-deltax*arrwidth-deltay*arrwidth2/2)/aa),yy[1]+(int)((-deltay*arrwidth+deltax*arrwidth2/2)/aa),xx[1],yy[1]);

        //draw vector B;
        deltax = (xx[3]-xx[2]);
        deltay = (yy[3]-yy[2]);

        bb = Math.max(Math.sqrt(deltax*deltax+deltay*deltay),1);    

        gg.setColor(bluish);
        gg.drawLine(xzero,yzero,xzero+deltax,yzero+deltay);
        gg.drawLine(xzero+deltax+(int)((-deltax*arrwidth+deltay*arrwidth2/2)/bb),yzero+deltay+(int)((-deltay*arrwidth-deltax*arrwidth2/2)/bb),xzero+deltax,yzero+deltay);
        gg.drawLine(xzero+deltax+(int)((-deltax*arrwidth-deltay*arrwidth2/2)/bb),yzero+deltay+(int)((-deltay*arrwidth+deltax*arrwidth2/2)/bb),xzero+deltax,yzero+deltay); 
        
        //draw movable vector B;    
        gg.setColor(Color.blue);
        
        gg.drawLine(xx[2],yy[2],xx[3],yy[3]);
        gg.drawLine(xx[3]+(int)((-deltax*arrwidth+deltay*arrwidth2/2)/bb),yy[3]+(int)((-deltay*arrwidth-deltax*arrwidth2/2)/bb),xx[3],yy[3]);
        gg.drawLine(xx[3]+(int)((-deltax*arrwidth-deltay*arrwidth2/2)/bb),yy[3]+(int)((-deltay*arrwidth+deltax*arrwidth2/2)/bb),xx[3],yy[3]);

        //calculate inner product

        deltax = (xx[3]-xx[2]);
        deltay = (yy[3]-yy[2]);

        bb = Math.max(Math.sqrt(deltax*deltax+deltay*deltay),1);    
        deltax2 = (xx[1]-xx[0]);
        deltay2 = (yy[1]-yy[0]);
        aa = Math.max(Math.sqrt(deltax2*deltax2+deltay2*deltay2),1);

        // Dot product in pixels; both y differences flip sign on screen, so their product equals
        // the one in axis coordinates.
        ip = (xx[1]-xx[0])*(xx[3]-xx[2])+(yy[1]-yy[0])*(yy[3]-yy[2]);
        // Angle in degrees rounded to four decimals; if either vector has length 0, ip is 0 and
        // the clamped lengths give acos(0) = 90 degrees.
        angle = Math.round(Math.acos(ip/bb/aa)*180.0/Math.PI*10000)/10000.0;
        // Converts pixel squared to unit squared at four decimals: with a 440 by 440 applet a unit
        // is 20 pixels, so ip 400 gives 400*4e6/400/400 = 10000, which shows as 1.0.
        ip = Math.round(ip*4.0E6/(xdim-40)/(ydim-40))/10000.0;

        gg.setFont(f2);
        
        gg.setColor(Color.lightGray);
        // The label sits at a quarter of A+B from the origin, halfway to the midpoint of the two
        // origin copies' tips, over a cleared 60 by 20 box so the lines do not cross the text.
        gg.clearRect(xzero+(deltax2+deltax)/4-5,yzero+(deltay2+deltay)/4-10,60,20);
        gg.drawString("\u03B8 = "+angle+"\u00B0",xzero+(deltax2+deltax)/4,yzero+(deltay2+deltay)/4+6);

        
        gg.setColor(Color.black);
        
        iplabel.setText("Inner Product = "+ip);
                        
        // Copies the finished frame to the screen in one call; the image is sized once in init.
        g.drawImage(gbuffer,0,0,this);
    }

}
