/*
 * Carries the six raw readings of one situation, which StatBuffer.getIndex bins into a cell.
 * factorRaw is set by VWaveManager.update to the observed factor before StatBufferSet stores the
 * reading for raw similarity search.
 */
package chase.se.utils;

public class RawStats {
        
    // basic data
    protected double distanceRaw = 0;
    protected double accelerationTimeRaw = 0;
    protected double lateralVelocityRaw = 0;
    protected double wallForwardRaw = 0;
    protected double wallReverseRaw = 0;
    protected double patternRaw = 0;
    
    // store the result
    protected double factorRaw = 0;

    public RawStats(){
    
    }
    
    public RawStats(double d, double a, double l, double wf, double wr, double p){
        distanceRaw = d;
        accelerationTimeRaw = a;
        lateralVelocityRaw = l;
        wallForwardRaw = wf;
        wallReverseRaw = wr;
        patternRaw = p;
    }
}
