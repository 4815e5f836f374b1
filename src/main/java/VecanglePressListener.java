/*
 * Chooses on mouse press what the next drag will move: the nearest of the four endpoints if one is
 * within 10 pixels, otherwise a whole vector whose segment passes within 10 pixels of the click.
 * The choice goes into the applet's mouseindex and anflag, with the grab point in xold and yold
 * for whole-vector grabs, and the drag listener reads them. Release clears anflag, so later drags
 * move nothing.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class VecanglePressListener extends MouseAdapter {
    private final Vecangle owner;

    VecanglePressListener(Vecangle applet) {
        owner = applet;
    }

    public void mousePressed(MouseEvent evt) {
        int x = evt.getX();
        int y = evt.getY();
        double dmin, dist, ddx,ddy;
        int i,deltax,deltay,deltax2,deltay2;
        owner.mouseindex = 0;

        dmin = Math.sqrt(Math.pow(x-owner.xx[0],2)+Math.pow(y-owner.yy[0],2));
        for(i=1;i<4;i++){ 
            dist = Math.sqrt(Math.pow(x-owner.xx[i],2)+Math.pow(y-owner.yy[i],2));
            if(dist < dmin){ 
                dmin = dist;
                owner.mouseindex = i;
            }
        }
        // Endpoints win first; in the other branch dmin is at least 10, so only a closer segment
        // grab can set anflag.
        if(dmin < 10){          
            owner.anflag = 1;
        }else{
            //project the click onto vector A (index 5 drags the whole vector)
            deltax = owner.xx[1]-owner.xx[0];
            deltay = owner.yy[1]-owner.yy[0];
            deltax2 = x-owner.xx[0];    
            deltay2 = y-owner.yy[0];
            owner.debugnum = (deltax*1.0);
            if(deltax*deltax+deltay*deltay > 0){
                // Projects the click onto the line through A with integer arithmetic: A from
                // (100,100) to (200,100) and a click at (150,105) give a dot product of 5000 and a
                // projection at (150,100), 5 pixels away.
                ddx = (int) (owner.xx[0]+(deltax*deltax2+deltay*deltay2)*deltax/(deltax*deltax+deltay*deltay));
                ddy = (int) (owner.yy[0]+(deltax*deltax2+deltay*deltay2)*deltay/(deltax*deltax+deltay*deltay));
                // Both products are non-negative only when the projection lies between the
                // endpoints on each axis, so clicks beyond either end of the segment are ignored.
                if(((int) ddx-owner.xx[0])*(owner.xx[1]-(int) ddx)>=0 && ((int) ddy-owner.yy[0])*(owner.yy[1]-(int)ddy)>=0){      
                    dist = Math.sqrt(Math.pow(x-ddx,2)+Math.pow(y-ddy,2));
                    if(dist < dmin){ 
                        dmin = dist;
                        // The projection becomes the drag's starting point, so the vector moves by
                        // the mouse's offset from where it was grabbed.
                        owner.mouseindex = 5;
                        owner.xold = (int) ddx;
                        owner.yold = (int) ddy;
                    }
                }
            }
            
            //project the click onto vector B (index 6 drags the whole vector)
            deltax = owner.xx[3]-owner.xx[2];
            deltay = owner.yy[3]-owner.yy[2];
            deltax2 = x-owner.xx[2];    
            deltay2 = y-owner.yy[2];
            if(deltax*deltax+deltay*deltay > 0){
                ddx = (int) (owner.xx[2]+(deltax*deltax2+deltay*deltay2)*deltax/(deltax*deltax+deltay*deltay));
                ddy = (int) (owner.yy[2]+(deltax*deltax2+deltay*deltay2)*deltay/(deltax*deltax+deltay*deltay));
                deltax = 100*(owner.xx[3]-(int) ddx)/Math.max(deltax,1);
                deltay = 100*(owner.yy[3]-(int) ddy)/Math.max(deltay,1);

                if(((int) ddx-owner.xx[2])*(owner.xx[3]-(int) ddx)>=0 && ((int) ddy-owner.yy[2])*(owner.yy[3]-(int)ddy)>=0){      
                    dist = Math.sqrt(Math.pow(x-ddx,2)+Math.pow(y-ddy,2));
                    // A click near both segments picks B when it is closer, since dmin already
                    // holds A's distance.
                    if(dist < dmin){ 
                        dmin = dist;
                        owner.mouseindex = 6;
                        owner.xold = (int) ddx;
                        owner.yold = (int) ddy;
                    }
                }
            }

            if(dmin < 10){
                owner.anflag = 1;
            }else{
                owner.anflag = 0;
            }
       }
    }

    public void mouseReleased (MouseEvent evt){
        // Clearing anflag ends the grab, so moves after release change nothing until the next
        // press.
        owner.anflag = 0;
    }
}
