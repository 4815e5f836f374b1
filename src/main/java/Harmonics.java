/*
 * Animates a wave on a line of 37 points as the sum of a fundamental and three overtones, with
 * each amplitude set by a scrollbar and the end condition chosen by a checkbox group. A worker
 * thread calls calc every delay milliseconds, and calc fills the coordinate arrays and asks for a
 * repaint. update then draws the frame into an offscreen image through paintFrame and copies it
 * onto the centre canvas. paintFrame advances frame, so time moves forward once for each frame
 * that is actually drawn. The button and checkbox handlers start, stop or restart the thread by
 * replacing or clearing th.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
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
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class Harmonics extends Applet implements Runnable, AdjustmentListener, ActionListener, ItemListener {	

    // variables
    int frame,delay=50,mode=2;
    /**
     * Pixel amplitudes of the four components. The scrollbar handler sets them to value*1.8, so
     * they range from 0 to 18, but these starting values stay in effect until the first scrollbar
     * event.
     */
    double amp1=20,amp2,amp3=10,amp4;
    
    // components
    Button butStart,butStep;
    Label labFirst,labSecond,labThird,labFourth;
    CheckboxGroup cbg;
    Checkbox cb1,cb3,cb2,cb4,cb5;
    Scrollbar sbFirst,sbSecond,sbThird,sbFourth;
    /**
     * Scrollbar positions from 0 to 10; the labels show each one times 10 as a percentage.
     */
    int vsbFirst=10,vsbSecond=0,vsbThird=10,vsbFourth=0;
    /**
     * Screen y values for the 37 sample points: the sum in coor and each component in coor1 to
     * coor4, all offset so that the axis sits at y=144.
     */
    int coor[]=new int[ 37 ];
    int coor1[]=new int[ 37 ];
    int coor2[]=new int[ 37 ];
    int coor3[]=new int[ 37 ];
    int coor4[]=new int[ 37 ];

    volatile Thread th;  // replaced by start and cleared by stop; the old thread then ends
    /**
     * Offscreen buffer and the size it was made for; stop clears oi and og so that update builds a
     * new one.
     */
    Dimension od;
    Image oi;
    Graphics og;
    final Color golden=new Color( 0xffd700 );
    boolean running=true;
    boolean step=false;
    Font fontH;
    Canvas c;

    public void init() {

       fontH = new Font("Helvetica", Font.BOLD, 12);
       setFont(fontH);
       setBackground( new Color( 0xffffe0 ) );

       // The text is built from the vsb fields so the labels match the scrollbar positions they
       // start with.
       labFirst = new Label( "Fundamental = "+(vsbFirst*10)+" %", Label.CENTER );
       labSecond = new Label( "First Overtone = "+(vsbSecond*10)+" %", Label.CENTER );
       labThird = new Label( "Second Overtone = "+(vsbThird*10)+" %", Label.CENTER );
       labFourth = new Label( "Third Overtone = "+(vsbFourth*10)+" %", Label.CENTER );
       
       setLayout( new BorderLayout() );

       // panel bottom
       Panel p=new Panel();
       p.setBackground( Color.lightGray );
       GridBagLayout gridbag=new GridBagLayout();
       GridBagConstraints constraints=new GridBagConstraints();
       p.setLayout( gridbag );

       constraints.fill=GridBagConstraints.HORIZONTAL; 
       buildConstraints( constraints,0,0,1,1,15,0,0,2 ); 
       gridbag.setConstraints( labFirst,constraints );
       labFirst.setBackground( golden );
       p.add( labFirst );

       buildConstraints( constraints,1,0,1,1,15,0,2,2 ); 
       gridbag.setConstraints( labSecond,constraints );
       labSecond.setBackground( golden );
       p.add( labSecond );

       buildConstraints( constraints,2,0,1,1,15,0,2,2 ); 
       gridbag.setConstraints( labThird,constraints );
       labThird.setBackground( golden );
       p.add( labThird );

       buildConstraints( constraints,3,0,1,1,15,0,2,2 ); 
       gridbag.setConstraints( labFourth,constraints );
       labFourth.setBackground( golden );
       p.add( labFourth );

       butStart=new Button( "Stop" );
       butStart.setBackground( golden );
       butStart.setActionCommand( "stop" );
       butStart.addActionListener( this );
       buildConstraints( constraints,4,0,1,1,15,0,2,0 ); 
       gridbag.setConstraints( butStart,constraints );
       p.add( butStart );

       butStep=new Button( "Step" );
       butStep.setBackground( golden );
       butStep.addActionListener( this );
       buildConstraints( constraints,4,1,1,1,15,0,2,0 ); 
       gridbag.setConstraints( butStep,constraints );
       p.add( butStep );

       // With a visible amount of 1 and a maximum of 11, getValue can only return 0 to 10.
       sbFirst = new Scrollbar( Scrollbar.HORIZONTAL,10,1,0,11 );
       sbFirst.setValue( vsbFirst ); 
       sbFirst.setBackground( Color.white );
       buildConstraints( constraints,0,1,1,1,15,0,0,2 );
       gridbag.setConstraints( sbFirst,constraints );
       p.add( sbFirst );
       sbFirst.addAdjustmentListener( this );

       sbSecond = new Scrollbar( Scrollbar.HORIZONTAL,0,1,0,11 );
       sbSecond.setValue( vsbSecond ); 
       sbSecond.setBackground( Color.white );
       buildConstraints( constraints,1,1,1,1,15,0,2,2 );
       gridbag.setConstraints( sbSecond,constraints );
       p.add( sbSecond );
       sbSecond.addAdjustmentListener( this );

       sbThird = new Scrollbar( Scrollbar.HORIZONTAL,0,1,0,11 );
       sbThird.setValue( vsbThird ); 
       sbThird.setBackground( Color.white );
       buildConstraints( constraints,2,1,1,1,15,0,2,2 );
       gridbag.setConstraints( sbThird,constraints );
       p.add( sbThird );
       sbThird.addAdjustmentListener( this );

       sbFourth = new Scrollbar( Scrollbar.HORIZONTAL,0,1,0,11 );
       sbFourth.setValue( vsbFourth ); 
       sbFourth.setBackground( Color.white );
       buildConstraints( constraints,3,1,1,1,15,0,2,0 );
       gridbag.setConstraints( sbFourth,constraints );
       p.add( sbFourth );
       sbFourth.addAdjustmentListener( this );

       add( "South",p );

       // panel top
       p=new Panel();
       p.setBackground( Color.lightGray );
       p.setLayout( gridbag );
       constraints.fill=GridBagConstraints.HORIZONTAL; 

       cbg = new CheckboxGroup();
       cb1 = new Checkbox( "Free at Both ends",false,cbg );
       cb1.setBackground( golden );
       buildConstraints( constraints,0,0,1,1,15,0,0,2 );
       gridbag.setConstraints( cb1,constraints );
       p.add( cb1 );
       cb1.addItemListener( this );

       cb2 = new Checkbox( "Fixed at One end",false,cbg );
       cb2.setBackground( golden );
       buildConstraints( constraints,1,0,1,1,15,0,2,2 );
       gridbag.setConstraints( cb2,constraints );
       p.add( cb2 );
       cb2.addItemListener( this );

       cb3 = new Checkbox( "Fixed at both ends",true,cbg );
       cb3.setBackground( golden );
       buildConstraints( constraints,2,0,1,1,15,0,2,2 );
       gridbag.setConstraints( cb3,constraints );
       p.add( cb3 );
       cb3.addItemListener( this );

       cb4 = new Checkbox( "Particles",true );
       cb4.setBackground( golden );
       buildConstraints( constraints,4,0,1,1,15,0,2,2 );
       gridbag.setConstraints( cb4,constraints );
       p.add( cb4 );
       cb4.addItemListener( this );

       cb5 = new Checkbox( "Components",false );
       cb5.setBackground( golden );
       buildConstraints( constraints,3,0,1,1,15,0,2,0 );
       gridbag.setConstraints( cb5,constraints );
       p.add( cb5 );
       cb5.addItemListener( this );

       add( "North",p );

       // center
       c=new Canvas();
       add( "Center",c );
    }

    /**
     * Places a component at grid cell (gx, gy) with the given span and weights, and uses a and b
     * as the left and right insets.
     */
    void buildConstraints( GridBagConstraints gbc, int gx, int gy, int gw, int gh, int wx, int wy, int a, int b )
    {
       gbc.gridx = gx;
       gbc.gridy = gy;
       gbc.gridwidth = gw;
       gbc.gridheight = gh;
       gbc.weightx = wx;
       gbc.weighty = wy;
       gbc.insets = new Insets( 0,a,0,b );
    }

    public void actionPerformed( ActionEvent e )
    {
       // Only Start restarts the thread after it has been paused; Stop while running, and Step in
       // any state, fall to the else branch and pause it.
       if( e.getSource()==butStart && !running ) {
          running=true;
          step=false;
          start();
       } else {
          running=false;
          stop();
       }
       // The start button's action command flips between "stop" and "start" to track its label.
       // The Step button has no command set, so AWT reports its label and neither branch matches.
       if ( e.getActionCommand().equals( "stop" ) ) {
          butStart.setLabel( "Start" );
	  butStart.setActionCommand( "start" );
       } else if ( e.getActionCommand().equals( "start" ) ) {
          butStart.setLabel( " Stop " );
	  butStart.setActionCommand( "stop" );
       }
       if( e.getSource()==butStep ) {
          step=true;
          butStart.setLabel( " Start " );
	  butStart.setActionCommand( "start" );
	  // Recomputes the points once while paused; the repaint this triggers draws the frame and
	  // moves frame forward by one.
	  calc();
       }
    }

    /**
     * Any slider move restarts the animation at frame 0 and resumes it, even if it was paused or
     * being stepped.
     */
    public void adjustmentValueChanged( AdjustmentEvent e ) {

          if( e.getAdjustable()==sbFirst ) {
            vsbFirst=sbFirst.getValue();
            sbFirst.setValue( sbFirst.getValue() );
	    // Scales 0..10 to 0..18 pixels; for example, position 5 gives amp1 = 9.0, and the label
	    // reads 50 %.
	    amp1=vsbFirst*1.8;
	    labFirst.setText( "Fundamental = "+(vsbFirst*10)+" %" );
	  }

          if( e.getAdjustable()==sbSecond ) {
            vsbSecond=sbSecond.getValue();
            sbSecond.setValue( sbSecond.getValue() );
	    amp2=vsbSecond*1.8;
	    labSecond.setText( "First Overtone = "+(vsbSecond*10)+" %" );
	  }

          if( e.getAdjustable()==sbThird ) {
            vsbThird=sbThird.getValue();
            sbThird.setValue( sbThird.getValue() );
	    amp3=vsbThird*1.8;
	    labThird.setText( "Second Overtone = "+(vsbThird*10)+" %" );
	  }

          if( e.getAdjustable()==sbFourth ) {
            vsbFourth=sbFourth.getValue();
            sbFourth.setValue( sbFourth.getValue() );
	    amp4=vsbFourth*1.8;
	    labFourth.setText( "Third Overtone = "+(vsbFourth*10)+" %" );
	  }

	  frame=0;
	  repaint();

	  running=true;
          step=false;
          butStart.setLabel( "Stop" );
	  butStart.setActionCommand( "stop" );
	  // Clearing th first makes the running thread leave its loop; start then installs a new
	  // thread.
	  th=null;
	  start();
    }

    /**
     * cb1, cb3 and cb2 are radio buttons that set mode to 1, 2 and 3.
     */
    public void itemStateChanged( ItemEvent e )
    {
       if( e.getItemSelectable()==cb1 ) {
          mode=1;
       }
       if( e.getItemSelectable()==cb3 ) {
          mode=2;
       }
       if( e.getItemSelectable()==cb2 ) {
          mode=3;
       }
       // Particles and Components exclude each other, and if Particles ends up checked it wins.
       if( e.getItemSelectable()==cb4 ) {
          cb5.setState( false );
       }
       if( e.getItemSelectable()==cb5 ) {
          cb4.setState( false );
       }
       if( cb4.getState() ) {
          cb5.setState( false );
       }
       // Every checkbox change restarts from frame 0 with the animation running.
       reset();
    }

    public void start()
    {
       // Any earlier thread stops on its next loop check, because it is no longer th.
       th = new Thread( this );
       th.start();
    }

    public void run()
    {
       // tm is the scheduled time of the next tick. Each pass adds delay to it and sleeps only
       // until that deadline, so time spent in calc does not add up as drift, and a late tick
       // sleeps 0 ms instead of a negative time.
       long tm=System.currentTimeMillis();
       while( Thread.currentThread()==th ) {
          try {
	      tm+=delay;
              calc();
	      Thread.sleep( Math.max( 0,tm-System.currentTimeMillis() ) );
          } catch( InterruptedException e ) { break; }
       }
    }

    public void stop()
    {
       th=null;
       // Dropping the buffer means paint draws nothing until update recreates it.
       oi=null;
       og=null;
    }

    /**
     * Rewinds to frame 0, computes the first frame and (re)starts the thread.
     */
    public void reset()
    {
       frame=0;
       calc();
       running=true;
       butStart.setLabel( " Stop " );
       butStart.setActionCommand( "stop" );
       start();
    }

    /**
     * Synchronized with update so the arrays are not rewritten while a frame is being drawn from
     * them.
     */
    public synchronized void calc()
    {
       int coor1a=0,coor2a=0,coor3a=0,coor4a=0;
       // j indexes the 37 points; paintFrame places point j at x = 36 + 18*j.
       for( int j=0;j<37;j++ ) {
          if( mode==1 ) {
             // fundamental
             coor1a=(int)( Math.sin( Math.PI*j/36-Math.PI*frame/60 )*
	                 (2*amp1) );
             // Mode 1 uses single travelling sines at twice the amplitude. Harmonic n has spatial
             // factor n*pi/36 and temporal factor n*pi/60, so the fundamental repeats every 120
             // frames, which is 6 s at a delay of 50 ms.
             coor1[j]= coor1a+144;
             // first overtone (2:1)
             coor2a=(int)( Math.sin( Math.PI*j/18-Math.PI*frame/30 )*
	                 (2*amp2) );
             coor2[j]= coor2a+144;
             // second overtone (3:1)
             coor3a=(int)( Math.sin( Math.PI*j/12-Math.PI*frame/20 )*
	                 (2*amp3) );
             coor3[j]= coor3a+144;
             // third overtone (4:1)
             coor4a=(int)( Math.sin( Math.PI*j/9-Math.PI*frame/15 )*
	                 (2*amp4) );
             coor4[j]= coor4a+144;
             // sum of the harmonics
	     coor[j]= coor1a+coor2a+coor3a+coor4a+144;
          } else if( mode==2 ) {
	     // fundamental
             coor1a=(int)( Math.sin( Math.PI*j/36-Math.PI*frame/60 )*amp1 )+
                    (int)( Math.sin( Math.PI*j/36+Math.PI*frame/60 )*amp1 ); 
	     // Mode 2 adds two waves moving in opposite directions, which equals
	     // 2*amp*sin(kx)*cos(wt), a standing wave. At j=0 the two terms are exact negatives, and
	     // casting to int truncates toward zero, so the sum is exactly 0. At j=36 every harmonic
	     // also has sin close to 0.
	     coor1[j]=coor1a+144;
             // first overtone (2:1)
             coor2a=(int)( Math.sin( Math.PI*j/18-Math.PI*frame/30 )*amp2 )+
		    (int)( Math.sin( Math.PI*j/18+Math.PI*frame/30 )*amp2 );
	     coor2[j]=coor2a+144;
             // second overtone (3:1)
             coor3a=(int)( Math.sin( Math.PI*j/12-Math.PI*frame/20 )*amp3 )+
		    (int)( Math.sin( Math.PI*j/12+Math.PI*frame/20 )*amp3 );
	     coor3[j]=coor3a+144;
             // third overtone (4:1)
             coor4a=(int)( Math.sin( Math.PI*j/9-Math.PI*frame/15 )*amp4 )+
		    (int)( Math.sin( Math.PI*j/9+Math.PI*frame/15 )*amp4 );
	     coor4[j]=coor4a+144;
             // sum of the harmonics
             coor[j]=coor1a+coor2a+coor3a+coor4a+144;
          } else if( mode==3 ) {
	     // fundamental
             coor1a=(int)( Math.sin( Math.PI*j/72-Math.PI*frame/60 )*amp1 )+
                    (int)( Math.sin( Math.PI*j/72+Math.PI*frame/60 )*amp1 ); 
	     // Mode 3 uses spatial divisors 72, 24, 14.4 and 10.2857 and time divisors 60, 20, 12 and
	     // 8.571, which are in the ratio 1:3:5:7. At j=36 the fundamental is pi/2, a crest, while
	     // j=0 stays a node.
	     coor1[j]=coor1a+144;
             // first overtone
             coor2a=(int)( Math.sin( Math.PI*j/24-Math.PI*frame/20 )*amp2 )+
		    (int)( Math.sin( Math.PI*j/24+Math.PI*frame/20 )*amp2 );
	     coor2[j]=coor2a+144;
             // second overtone
             coor3a=(int)( Math.sin( Math.PI*j/14.4-Math.PI*frame/12 )*amp3 )+
		    (int)( Math.sin( Math.PI*j/14.4+Math.PI*frame/12 )*amp3 );
	     coor3[j]=coor3a+144;
             // third overtone
             coor4a=(int)( Math.sin( Math.PI*j/10.2857-Math.PI*frame/8.571 )*amp4 )+
		    (int)( Math.sin( Math.PI*j/10.2857+Math.PI*frame/8.571 )*amp4 );
	     coor4[j]=coor4a+144;
             // sum of the harmonics
             coor[j]=coor1a+coor2a+coor3a+coor4a+144;
          }
       }
       // This only queues an update; the drawing, and the increment of frame, happen later on the
       // AWT thread.
       repaint();
    }

    public synchronized void update( Graphics g )
    {
       Dimension d=getSize();
       // The buffer is rebuilt when it is missing or when the applet has been resized.
       if( og==null || d.width!=od.width || d.height!=od.height ) {
          od=d;
          oi=createImage( d.width,d.height );
          og=oi.getGraphics();
       }
       og.setColor( getBackground() );
       og.clearRect( 0,0,d.width,d.height );
       og.setColor( Color.black );
       paintFrame( og );
       // The image is drawn onto the canvas c, not onto g. It is sized to the whole applet but
       // placed at the canvas origin.
       Graphics cg=c.getGraphics();
       cg.drawImage( oi,0,0,null );
       cg.dispose();
    }

    public void paint( Graphics g ) {
    	// A buffer exists only after update has run at least once since the last stop.
    	if (oi!=null) {
    		Graphics cg=c.getGraphics();
    		cg.drawImage( oi,0,0,null );
    		cg.dispose();
    	}
    }

    void drawGrid( Graphics g )
    {
       g.setColor( Color.lightGray );
       // Vertical lines every 36 px from x=36 to 684, and horizontal lines every 36 px from y=36
       // to 252, centred on the axis at 144.
       for( int j=1;j<20;j++ ) {
          g.drawLine( 36*j,0,36*j,288 );
       }
       for( int j=1;j<8;j++ ) {
          g.drawLine( 0,36*j,720,36*j );
       }
    }

    public void paintFrame( Graphics g )
    {
       // x1 and the coor1 locals hold the previous point of each curve, so each pass draws a
       // segment from it to point j. At j=0 the segment has zero length.
       int x1=36,x2=684;
       int coor1a=coor[0],coor1b=coor1[0],coor1c=coor2[0],coor1d=coor3[0],coor1e=coor4[0];
       int coor2a,coor2b,coor2c,coor2d,coor2e,coor3a=0;
	
       // first draw the grid
       drawGrid( g );
	   
       // draw the axis
       g.setColor( Color.black );
       g.drawLine( 36,144,684,144 );

       // Point 36 lands at x = 36 + 36*18 = 684, the right end of the axis.
       for( int j=0;j<37;j++ ) {
          x2=36+j*18;
          coor2a=coor[j];
	  if( cb5.getState() ) {
             // draw the fundamental
             g.setColor( Color.blue );
             coor2b=coor1[j];
             // A component with zero amplitude is not drawn, which keeps a flat line from
             // overlapping the axis.
             if( j!=37 && amp1!=0 )
                g.drawLine( x1,coor1b,x2,coor2b );
             // draw the first overtone (2:1)
	     coor2c=coor2[j];
	     g.setColor( Color.green.darker() );
	     if( j!=37 && amp2!=0 )
                g.drawLine( x1,coor1c,x2,coor2c );
             // draw the second overtone
	     coor2d=coor3[j];
	     g.setColor( Color.magenta );
	     if( j!=37 && amp3!=0 )
                g.drawLine( x1,coor1d,x2,coor2d );
             // draw the third overtone
	     coor2e=coor4[j];
	     g.setColor( Color.red );
	     if( j!=37 && amp4!=0 )
                g.drawLine( x1,coor1e,x2,coor2e );
             // drawing the particles
             g.setColor( Color.black );
             // In components mode a dot still marks each point of the summed curve.
             g.fillOval( x2-4,coor[j]-4,8,8 );
	     coor1b=coor2b;
	     coor1c=coor2c;
	     coor1d=coor2d;
	     coor1e=coor2e;
	  }
	  // draw the sum of the harmonics
          g.setColor( Color.black );
          coor3a=coor2a;
	  if( j!=37 )
             g.drawLine( x1,coor1a,x2,coor3a );
          x1=x2;
          coor1a=coor3a;
	  // Particles mode marks each point with a dot and a vertical line from the axis at y=144.
	  if( cb4.getState() ) {
             g.fillOval( x2-4,coor3a-4,8,8 );
             g.drawLine( x2,144,x2,coor3a );
          }
       }
       // Advancing time here ties the animation to frames actually painted, so a tick whose
       // repaint AWT merges with another does not move time forward.
       frame++;
    }

}
