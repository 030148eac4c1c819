/*
 * Holds one buffer set's firing offset for a wave, along with that set's realBulletsOnly flag and
 * ID. VWaveManager.makeWave builds one per set.
 */
package chase.se.utils;

import java.awt.geom.Point2D;

public class Aimer{
    
    protected Point2D.Double bulletLocation;
    protected double aimerOffset;
    protected boolean useAimer;
    
    // for statistics
    protected String aimerID;
            
    protected Aimer(double offset, boolean use, String id){
        aimerOffset = offset;
        useAimer = use;
        aimerID = id;
    }
             
    protected void setLocation(Point2D.Double target){
        bulletLocation = target;        
    } 
}
