/*
 * Auto-scrolls a ServiceTree while a drag hovers near its top or bottom edge. A background thread
 * loops every 100 ms for as long as the tree's dragScrolling flag is true, and each pass queues
 * work that reads the mouse position, converts it to tree coordinates and scrolls toward it. The
 * tree's drag and mouse handlers set and clear the flag; this class only reads it.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

class MouseDragScroller extends Thread{

    final ServiceTree tree;

    MouseDragScroller(ServiceTree tree, String name) {
        super(name);
        this.tree = tree;
    }

    public void run() {
        while(tree.dragScrolling){
            ThreadUtilities.sleep(100);
            ThreadUtilities.invokeNowOrLater(new Runnable(){

                public void run() {
                    Point newPoint = GuiUtilities.getAbsoluteMouseLocation();
                    if(newPoint == null){
                        return;
                    }
                    SwingUtilities.convertPointFromScreen(newPoint, tree);
                    Rectangle visRect = tree.getVisibleRect();
                    int height;
                    if(newPoint.getY() > visRect.getY() + visRect.getHeight()){
                        // Below the visible area the requested height is twice the overshoot: a
                        // pointer 10 px under the bottom edge asks for 20 px starting at the
                        // pointer's y. Above it, the height is the gap between visRect.y and the
                        // pointer.
                        height = (int)(newPoint.getY() - (visRect.getY() + visRect.getHeight())) * 2;
                    }
                    else{
                        height = (int)(visRect.getY() - newPoint.getY());
                    }
                    tree.scrollRectToVisible(new Rectangle((int)visRect.getX(), (int)newPoint.getY(), (int)visRect.getWidth(), height));
                }
            });
        }
    }
}
