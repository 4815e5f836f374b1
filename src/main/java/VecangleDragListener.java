/*
 * Moves the grabbed endpoint or whole vector while the mouse is dragged, using the mouseindex,
 * anflag, xold and yold that the press listener set. It only writes the applet's coordinate
 * arrays, and the applet's repaint loop shows the result.
 */
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class VecangleDragListener extends MouseMotionAdapter {
    private final Vecangle owner;

    VecangleDragListener(Vecangle applet) {
        owner = applet;
    }

    public void mouseDragged(MouseEvent evt) {
        int x = evt.getX();
        int y = evt.getY();

        // Snapping xold and yold too keeps whole-vector moves in whole tics: with xzero 220 and
        // xtic 20, xold 243 becomes 240 and x 265 becomes 260, a shift of one tic.
        if(owner.gridflag){ 
            x = (x-owner.xzero)/owner.xtic*owner.xtic+owner.xzero;
            y = (y-owner.yzero)/owner.ytic*owner.ytic+owner.yzero;
            owner.xold = (owner.xold-owner.xzero)/owner.xtic*owner.xtic+owner.xzero;
            owner.yold = (owner.yold-owner.yzero)/owner.ytic*owner.ytic+owner.yzero; 
        }
        if(owner.anflag > 0){
            if(owner.mouseindex < 5){
                owner.xx[owner.mouseindex]=x;
                owner.yy[owner.mouseindex]=y;
            }else{ 
                // xold and yold are updated after each step so the next event adds only the new
                // movement.
                if(owner.mouseindex == 5){  
                    owner.xx[0] = x-owner.xold+owner.xx[0];
                    owner.xx[1] = x-owner.xold+owner.xx[1];
                    owner.yy[0] = y-owner.yold+owner.yy[0];
                    owner.yy[1] = y-owner.yold+owner.yy[1];
                    owner.xold = x;
                    owner.yold = y;
                }else{
                    owner.xx[2] = x-owner.xold+owner.xx[2];
                    owner.xx[3] = x-owner.xold+owner.xx[3];
                    owner.yy[2] = y-owner.yold+owner.yy[2];
                    owner.yy[3] = y-owner.yold+owner.yy[3];
                    owner.xold = x;
                    owner.yold = y;
                }
            }
        }
    }
}
