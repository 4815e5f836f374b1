/*
 * Draws a rotatable 3D coordinate frame and lets the user pick two vectors A and B with the mouse,
 * then shows A, B and A+B with their component arrows. Each pick takes a press that fixes a point
 * in the z=0 plane through mat.invert, then a drag and release that sets its height along the
 * projected z axis. phase counts these steps from 0 to 3. Lasting drawing goes to bgImage through
 * gb. Live previews go to fgImage through g, which is first overwritten with bgImage, and update
 * copies fgImage below a 50-pixel control strip.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

public class vector3D extends Applet{
	private static final double xmax =+200.0,xmin=-200.0,
				   ymax =+200.0,ymin=-200.0,
				   zmax =+150.0,zmin=-200.0;

	/**
	 * Indices into vert of each axis end's nonzero coordinate, so vert[id[i]] is that axis length:
	 * 0,4,8 for +x,+y,+z and 9,13,17 for -x,-y,-z.
	 */
	private static int id[]={0,4,8,9,13,17};
	int yOffset = 50;
	TextField tx,ty,tz;
	Choice dType,cType;
	Dimension area;
	Image bgImage,fgImage;
	Graphics gb,g;
	Matrix3D mat,tmat;  /* mat:rotation matrix */

	double[] vert = {                        /* 10 points: axis ends [ xmax,xmin,ymax,ymin,zmax,zmin ] and quadrilateral corners */
		 xmax,	 0.0,  0.0,
		 0.0,	ymax,  0.0,
		 0.0,	 0.0, zmax,
		 xmin,	 0.0,  0.0,
		 0.0,	ymin,  0.0,
		 0.0,    0.0, zmin,
		 xmax,  ymax,  0.0,
		 xmin,  ymax,  0.0,
		 xmax,  ymin,  0.0,
		 xmin,  ymin,  0.0,
		};
	int xc,yc,              /* center coordinates */
	    nvert=vert.length/3;
	    
	/**
	 * Three ints per point, and point k's screen offset from the origin is read as tvert[3k],
	 * tvert[3k+1]; the corners of the quadrilateral sit at 18 to 28.
	 */
	int tvert[]=new int[nvert*3];   /* transformed points */

	Color bgColor=Color.lightGray;
	Checkbox cLabel;
	String rts,STR[]={"Reset","New","Label"};  /* button strings */
	boolean showLabel=false;	/* true if show label */

	double Unit[]=new double[6];  /* parallel coordinates display factor */
	int labelX[]= { -3, 0, 4 },   /* label position */
	    labelY[]= { -5,-5, 5 },
	    PX[]=new int[5],PY[]=new int[5],  /* for drawPolygon */
	    chx=12;
	String Label[]={"A","B","C"};         /* P point label */

	double pxs,pys,pzs,px,py,pz;
	int xx,yy;          /* work coodinates */
	/**
	 * Internal units times scale give displayed values, so the X axis end at 200 shows as 20.0.
	 */
	double scale=0.1,      /* actual coordinates to pixel unit */
	       scale2=1.0/scale;
	
	boolean rightClick=false;  /* if true, right click */

	int zeroAxis;

	double[] P=new double[3];	/* for mouse pointed point  */

	double deltaC=Math.PI/6.0;  /* delta degree for arrowhead */
	int phase=0;
	int pvert[]=new int[2];     /* for transform results */
	int prevx,prevy,    /* previous position for rotation */
	    xs,ys;          /* centor coordinate for transfer */

        /* moving:if true, center coodinates are moved */
	boolean moving=false;

	FontMetrics fm;
	int strHeight,strWidth;

	/*
	 *  init()
	 */
	public void init() {
		// Applet parameters named Reset, New and Label replace the captions, and action matches
		// buttons against STR, so the two must stay equal.
		for(int i=0; i<STR.length; i++)
		  if( (rts=getParameter(STR[i])) != null )
		      STR[i]=new String(rts);
		/* matrix3d; implementation depended */
		mat=new Matrix3D();
		tmat=new Matrix3D();  /* for work */
		setBackground(bgColor);
		Container bk = new Panel();
		bk.add(new Label("x "));
		bk.add(tx=new TextField("10.0",2));
		bk.add(new Label("y "));
		bk.add(ty=new TextField("10.0",2));
		bk.add(new Label("z "));
		bk.add(tz=new TextField("10.0",2));
		tx.setEditable(false);
		ty.setEditable(false);
		tz.setEditable(false);
		bk.add(new Button(STR[0]));
		bk.add(new Button(STR[1]));
		bk.add(cLabel=new Checkbox(STR[2]));
		add("North", bk);
		// Must run before any mouse event, because clear creates g, gb and area on its first call.
		reset(true);
	}

	/*
	 *  Action Listener
	 */
	public boolean action(Event event,Object arg) {
	    if (event.target instanceof Button) {
		String label = (String)arg;
		if (label.equals(STR[0]))  /* "Reset" */
		    reset(true);
		else if (label.equals(STR[1])) {  /* "New" */
		    // Starts a new pick while keeping the current rotation and origin.
		    phase=0;
		    reset(false);
		}
		return(true);
	    }
	    else if (event.target == cLabel) {
		showLabel = cLabel.getState();
		reset(false); /* re-display */
		return(false);
	    }
	    return(false);
	}

	/*
	 * convert double to string
	 *  xx.x
	 */
	String d2String(double d){
		// Truncates toward zero to two decimals, e.g. 12.349 becomes 1234 then 12.34; the check
		// below makes sure a decimal point is present.
		String s=String.valueOf( (float)((int)(d*100.0)/100.0) );
		if(s.indexOf(".")==-1) s=s+".0";
		return s;
	}

	public void reset(boolean full) {
		clear();
		if (full) {
			// A full reset recenters the origin and rebuilds the start rotation; zrot then xrot
			// must keep this order to give the same view.
			xs=xc=area.width/2;
			ys=yc=area.height/2;
			mat.unit();
			/* to begin,rotate -120 degree  */
			mat.zrot(-120);
			mat.xrot(-120);
			phase=0;
			moving=false;
		}
		refresh();
	}
	void refresh(){
		int i;
		double vx,vy;

		/* transfrom all vertix */
		mat.transform(vert,tvert,nvert);
		/* display quadrilateral */
		PX[0]=xc+tvert[18];
		PY[0]=yc+tvert[19];
		PX[1]=xc+tvert[21];
		PY[1]=yc+tvert[22];
		PX[2]=xc+tvert[27];
		PY[2]=yc+tvert[28];
		PX[3]=xc+tvert[24];
		PY[3]=yc+tvert[25];
		PX[4]=xc+tvert[18];
		PY[4]=yc+tvert[19];
		gb.setColor(Color.white);
		gb.drawPolygon(PX,PY,5);
		for(i=0;i<3;++i){
			vx=tvert[3*i];
			vy=tvert[3*i+1];
			/*
			 * draw axis display like parallel coordinates
			 * store coefficient to Unit[]
			 */
			double len=Math.sqrt(vx*vx+vy*vy);  /* screen length of axis */
			// Unit screen direction of each positive axis, e.g. a projection of (30,40) stores
			// (0.6,0.8).
			Unit[2*i]  =vx/len;
			Unit[2*i+1]=vy/len;
			/* draw axis */
			drawAxis((int)vx,tvert[3*i+1],vert[id[i]],labelX[i],labelY[i],showLabel);
		}
		/* draw opposit side axis */
		drawAxis(tvert[9],tvert[10],-vert[id[3]],0,0,false);
		drawAxis(tvert[12],tvert[13],-vert[id[4]],0,0,false);

		/* center point */
		gb.setColor(Color.black);
		gb.fillOval(xc-2,yc-1,4,4); /* center */
		gb.setColor(Color.black);
		i=6;
		
		gb.drawString("O",xc-chx,yc);
		gb.drawString("X",xc+tvert[0]+i,yc+tvert[1]+i);
		gb.drawString("Y",xc+tvert[3]+i,yc+tvert[4]+i);
		gb.drawString("Z",xc+tvert[6],yc+tvert[7]-i);


		/* draw label A and value */
		drawR(0,pxs,pys,pzs);  /* A  */
		// drawR leaves xx,yy at the tip of its last arrow, which is the projected point, so these
		// hold the screen points of A, B and A+B.
		int oxx=xx,oyy=yy;
		// B is read back from the text fields times scale2, while A uses the values stored by
		// mouseXYZ.
		drawR(1,px=textValue(tx),py=textValue(ty),pz=textValue(tz)); /* B  */
		int oxx1=xx,oyy1=yy;
		drawR(2,px+pxs,py+pys,pz+pzs); /* A+B */
		int oxx2=xx,oyy2=yy;
		
		/* display vector B from the end of A */
		gb.setColor(Color.pink);
		// drawArrow takes y upward, hence oyy-oyy2; the two pink arrows close the parallelogram.
		drawArrow(gb,oxx,oyy,oxx2-oxx,oyy-oyy2);
		/* display vector A from the end of B */
		drawArrow(gb,oxx1,oyy1,oxx2-oxx1,oyy1-oyy2);

		repaint();
	}

	/*
	 * draw axis display like parallel coordinates
	 * input:vx,vy;vector direction, d:coordinate unit
	 * dlx,dly=lavel correction
	 * showLabel: true if show labels
	 */
	void drawAxis(int vx,int vy,double d,int dlx,int dly,boolean showLabel){
		final double unit=50.0;   /* axis unit */
		double ux,uy; /* unit length of x,y */
		double t;

		// Pixels per internal unit along this axis, e.g. vx=100 with d=200 gives 0.5.
		ux=vx/d;
		uy=vy/d;
		/* draw axis */
		gb.setColor(Color.yellow);
		drawVec(gb,vx,vy);
		gb.setColor(Color.black);
		// One dot every scale2 (10) internal units, i.e. every displayed 1.0.
		for(t=0.0;t<d;t+=scale2)
			gb.drawLine(xx=xc+(int)(t*ux),yy=yc+(int)(t*uy),xx,yy);

		gb.setColor(Color.black);
		int hw=2,dw=4;  /* half-width,draw-width */
		// A tick every 50 internal units, labeled t/10 as 5.0, 10.0, 15.0, 20.0.
		for(t=unit;t<=d;t+=unit){
			gb.fillOval(xx=xc+(int)(t*ux)-hw,yy=yc+(int)(t*uy)-hw,dw,dw);
			if(showLabel) /* show labels */
			    gb.drawString(d2String(t/10.0),xx+dlx,yy+dly);
		}
	}

	/*
	 * draw a vector from the center
	 * x,y:screen offset of the end point
	 */
	void drawVec(Graphics gb,int x,int y){
		gb.drawLine(xc,yc,xc+x,yc+y);
	}

	/*
	 * draw a arrow
	 * from (sx,sy) by (x,y), y upward
	 */
	void drawArrow(Graphics gb,int sx,int sy,int x,int y){
		gb.drawLine(sx,sy,xx=sx+x,yy=sy-y);

		// atan gives an angle between -pi/2 and pi/2, so adding pi for x<0 recovers the left half.
		double d=Math.atan((double)y/(double)x);
		if(x<0) d+=Math.PI;
		// The head is 8% of the shaft, with barbs 30 degrees either side pointing back; screen y
		// grows downward, so the sine is added.
		double dd=Math.sqrt(x*x+y*y)*0.08;
		gb.drawLine(xx,yy,xx-(int)(dd*Math.cos(d+deltaC)),yy+(int)(dd*Math.sin(d+deltaC)));
		gb.drawLine(xx,yy,xx-(int)(dd*Math.cos(d-deltaC)),yy+(int)(dd*Math.sin(d-deltaC)));		
	}
	/**
	 * Same arrow, given by polar length and angle.
	 */
	void drawArrow(Graphics gb,int sx,int sy,double l,double angle){
		gb.drawLine(sx,sy,xx=sx+(int)(l*Math.cos(angle)),yy=sy-(int)(l*Math.sin(angle)));

		double dd=l*0.08;
		gb.drawLine(xx,yy,xx-(int)(dd*Math.cos(angle+deltaC)),yy+(int)(dd*Math.sin(angle+deltaC)));
		gb.drawLine(xx,yy,xx-(int)(dd*Math.cos(angle-deltaC)),yy+(int)(dd*Math.sin(angle-deltaC)));		
	}
	/* convert text value to mouse coordinate */
	double textValue(TextField tf){
		// The fields are not editable and are filled only by d2String, so their text parses as a
		// number.
		return Double.valueOf((tf).getText()).doubleValue()*scale2;
	}
	/* 
	 *  draw the components of a point
	 * i:label index
	 * 0 :A
	 * 1 :B
	 * 2 :A+B
	 * xv,yv,zv:coordinates value
	*/
	void drawR(int i,double xv,double yv,double zv){
		// Nothing is picked in phase 0, and B and A+B are not until B's release (phase 4), so
		// then only the background is copied to the foreground.
		if(phase==0 || i>0 && phase<4){
			g.drawImage(bgImage,0,0,this);
			return;
		}
		// Projects the foot of the point in the z=0 plane; yu is negated because drawArrow takes y
		// upward.
		mat.transform(xv,yv,0.0,pvert);
		int xu=pvert[0],yu=-pvert[1];	/* work */
		gb.setColor(Color.cyan);
		drawArrow(gb,xc,yc,xu,yu);   /* draw up to major axis */
		// Fraction of the X axis length; the green arrow runs that far along the projected X axis,
		// then the gray arrow from its tip to the foot is the y part.
		double xr=xv/vert[0];
		gb.setColor(Color.green);
		drawArrow(gb,xc,yc,(int)(xr*tvert[0]),(int)(-xr*tvert[1]));
		gb.setColor(Color.black);
		gb.setColor(Color.gray);
		drawArrow(gb,xx,yy,xu+xc-xx,yy-yc+yu);  /* rest of xv */

		gb.setColor(Color.black);
		mat.transform(xv,yv,zv,pvert);
		gb.setColor(Color.blue);
		// Blue runs from the foot to the projected point, the z part.
		drawArrow(gb,xc+xu,yc-yu,pvert[0]-xu,-pvert[1]-yu); /* from yv to zv */

		gb.setColor(Color.red);
		drawArrow(gb,xc,yc,pvert[0],-pvert[1]);  /* from origin to the point */
		gb.setColor(Color.black);
		String s=Label[i];
		gb.drawString(s,xx,yy);
		drawValue(gb,i,s,xv,yv,zv);
		g.drawImage(bgImage,0,0,this);
	}

	/* show point value like "A = (  xx.x  ,  yy.y  , zz.z   )" */
	/*
	 * Graphics gb
	 *  i=row number
	 * s=Label[i]
	 * x,y,z=cartesian coordinates
	 */
	void drawValue(Graphics gb,int i,String s,double x,double y,double z){
	    // Row i sits at baseline (i+1)*strHeight; values are scaled to displayed units.
	    int xx=10,yy=(i+1)*strHeight;

	    xx+=fixString(gb,(s+"=  (   "),xx,yy,strWidth);
	    xx+=fixString(gb,(d2String(x*scale)+"  ,   "),xx,yy,strWidth);
	    xx+=fixString(gb,(d2String(y*scale)+"  ,   "),xx,yy,strWidth);
	    xx+=fixString(gb,(d2String(z*scale)+" ) "),xx,yy,strWidth);
	}

	/* for drawValue() */
	int fixString(Graphics gb,String s,int x,int y,int dw){
	    // align to right
	    gb.drawString(s,x+dw-fm.stringWidth(s),y);
	    return(dw);  /* always */
	}

	/*
	 * mouseXYZ()
	 * input:x,y;mouse coodinates
	 * stores the space coordinates of the pointed point
	 * 
	 * Graphics gb:
	 * phase=
	 *   0:from origin to mouse (x,y)
	 *   1:from (x,y) to z height
	 *   2:from origin to mouse (x,y)(from mouse up)
	 *   3:from (x,y) to z height(from mouse up)
	 */
	void mouseXYZ(Graphics gb,int x,int y){
		double xv,yv,zv,dd;

		// Previews drawn on g first erase the last preview by copying the background; drawing on
		// gb is lasting and is copied at the end.
		if(gb==g){
			g.drawImage(bgImage,0,0,this);  /* erase */
		}

		/* under transfer z:0 */
		switch(phase){
		case 0:
		case 2:
			// Offset from the origin with y upward.
			int dx=x-xc,dy=yc-y;
			double d=Math.atan((double)dy/dx);
			if(dx<0) d+=Math.PI;
			gb.setColor(Color.cyan);

			drawArrow(gb,xc,yc,Math.sqrt(dx*dx+dy*dy),d);

			/* after converting:xx,yy center */
			mat.invert(dx,-dy,P,scale,3);
			/* export the value */
			xv=P[0];
			yv=P[1];
			zv=P[2];
			tx.setText(d2String(xv));
			ty.setText(d2String(yv));
			tz.setText(d2String(zv));

			/* value for work */
			gb.setColor(Color.green);
			dd=xv*scale2/vert[0];
			drawArrow(gb,xc,yc,(int)(dd*tvert[0]),(int)(-dd*tvert[1]));

			gb.setColor(Color.black);

			// Phase 0 stores A's plane coordinates, phase 2 stores B's.
			if(phase==0){
			    gb.drawString(Label[0],xx-chx,yy);
			    pxs=xv*scale2;
			    pys=yv*scale2;
			}
			else{
			    px=xv*scale2;
			    py=yv*scale2;
			}
			/* fill with gray */
			gb.setColor(Color.gray);
			// Gray from the green tip to the mouse gives the y part.
			drawArrow(gb,xx,yy,dx+xc-xx,yy-yc+dy);

			gb.setColor(Color.black);
			if(phase==0)
			    gb.drawString(Label[1],xx,yy);  /* label B */
			break;
		case 1:
		case 3:
			// Angle of the projected Z axis, with screen y negated.
			double theta=Math.atan(-(double)tvert[7]/tvert[6]);
			if(tvert[6]<0) theta+=Math.PI;
			// The mouse travel since the press at (xs,ys), projected onto the Z axis, is the
			// arrow's screen length r; the height zv is r in internal units, so the field shows
			// zv*scale.
			double r=(x-xs)*Math.cos(theta)+(ys-y)*Math.sin(theta);
			gb.setColor(Color.blue);
			drawArrow(gb,xs,ys,r,theta);
			/* show label */
			gb.setColor(Color.black);
			if(phase==1)
			    gb.drawString(Label[2],xx,yy);  /* label C */

			/* red:show rest of z-axis */
			gb.setColor(Color.red);
			// Red from the origin to the blue tip is the whole vector.
			drawArrow(gb,xc,yc,xx-xc,yc-yy);

			zv=r*vert[8]/Math.sqrt(tvert[6]*tvert[6]+tvert[7]*tvert[7]);
			tz.setText(d2String(zv*scale));
			gb.setColor(Color.black);
			// Phase 1 completes A and rewrites its row; phase 3 completes B and also A+B.
			if(phase==1){
				pzs=zv;
				drawValue(gb,0,Label[0],pxs,pys,pzs);  /* A */
			}else {
				pz=zv;
				drawValue(gb,1,Label[1],px,py,pz);  /* B */
				drawValue(gb,2,Label[2],px+pxs,py+pys,pz+pzs);  /* A + B */
			}
			break;
		// From phase 4 on, mouse input draws nothing more until New or Reset.
		default: return;
		}
		if(gb!=g)
			g.drawImage(bgImage,0,0,this);
		repaint();

		return;
	}

	public boolean mouseMove(Event e, int x, int y){
		// Moves into image coordinates, since fgImage is drawn yOffset lower; events over the
		// control strip are ignored.
		y-=yOffset;
		if (y < 0)
		  return false;
		mouseXYZ(g,x,y);
		return true;
	}
	public boolean mouseDown(Event e, int x, int y){
		y-=yOffset;
		if (y < 0)
		  return false;
		// AWT reports a right click as META_MASK, which starts rotation; a press within 4 pixels
		// of the origin starts moving it.
		if(e.modifiers == Event.META_MASK){
		   rightClick=true;
		}
		else if(Math.abs(x-xc)<5
		   && Math.abs(y-yc)<5
			){
		    moving=true;
		}
		prevx=xs=x;
		prevy=ys=y;
		// Each press and each release of a pick advances phase, so one pick uses two phases; a
		// rotation or an origin move picks nothing.
		if(!rightClick && !moving){
			mouseXYZ(gb,x,y);
			++phase;
		}
		return true;
	}
	public boolean mouseDrag(Event e, int x, int y){
		y-=yOffset;
		if (y < 0)
		  return false;
		if(rightClick){
		   tmat.unit();
		   // Each drag step builds a small rotation in proportion to mouse travel, and mat.mult
		   // builds it onto the total.
		   tmat.xrot(2.0*(prevy-y)/area.width);
		   tmat.yrot(2.0*(prevx-x)/area.height);
		   prevx=x;
		   prevy=y;
		   mat.mult(tmat);  /* integrate with previous */
		   mat.transform(vert,tvert,nvert);
		   reset(false); /* re-display */
		}
		else if(moving){
		   // Dragging the origin moves the whole picture; reset(false) redraws it there.
		   xc=x;
		   yc=y;
		   reset(false); /* re-display */
		}
		else mouseXYZ(g,x,y);
		return true;
	}
	public boolean mouseUp(Event e, int x, int y){
		y-=yOffset;
		if (y < 0)
		  return false;
		if(rightClick || moving) rightClick=false;
		else {
			mouseXYZ(gb,x,y);
			++phase;
		}
		moving=false;
		// Height drags start from the press point, so they are set back to the origin after each
		// release.
		xs=xc;
		ys=yc;    /* keep current coordinates */
		// After both picks the picture is redrawn with all three vectors; phase stays above 3.
		if(phase>3)
			reset(false); /* next phase */
		return true;
	}

	/*
	 * initial picture
	 */
	void clear(){
		if(g==null){  /* 1st */
		 	// The buffers take the applet size minus the control strip; g here is the field, not a
		 	// paint argument.
		 	area=size();
		 	area.height-=yOffset;
			bgImage=createImage(area.width,area.height);
			gb=bgImage.getGraphics();
			fgImage=createImage(area.width,area.height);
			g=fgImage.getGraphics();

			fm = g.getFontMetrics();   /* for drawString */
			strHeight=fm.getHeight();
		// Column width for drawValue, from a sample value plus 10 pixels.
		strWidth=fm.stringWidth("99.9, ")+10;
		}
		gb.setColor(bgColor);
		gb.fillRect(0,0,area.width,area.height);   /* erase */
		gb.setColor(Color.black);
		gb.drawRect(0,0,area.width-1,area.height-1);
	}

	public void paint(Graphics g){
	    update(g);
	}
	/**
	 * Only copies fgImage, so no clearing of the screen happens before each repaint.
	 */
	public void update(Graphics g){
	    g.drawImage(fgImage,0,yOffset,this);
	}
}
