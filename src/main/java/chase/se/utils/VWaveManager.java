/*
 * Tracks waves fired at a target and the StatBufferSets they train. makeWave snapshots each set's
 * current best factor as an Aimer. update removes waves well past the target and, when a wave
 * reaches it, records the factor into every set once. registerHit matches a hit to the closest
 * wave by radius and speed. checkTime clears all waves when time jumps back.
 */
package chase.se.utils;

import chase.dev.Tools;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class VWaveManager {
    // the waves
    public List<VirtualWave> waves = new ArrayList<VirtualWave>();
    
    // the data
    public List<StatBufferSet> buffers = new ArrayList<StatBufferSet>();
    
    // states
    private long lastTime = 0;
    /**
     * Radius mismatch from the last getNearestWave call, which registerHit reads.
     */
    double lastNearestDistance = 0;
    
    public StatBufferSet newStatBuffer(int _indexes, double _depth, int _smooth, boolean bullets){
        StatBufferSet sbs = new StatBufferSet(_indexes, _depth, _smooth, bullets);
        buffers.add(sbs);
        return sbs;
    }
    
    // make the wave!
    public void makeWave(Point2D.Double _origin, RawStats _raw, double _absoluteBearing, double _direction, double _speed, long _time, boolean _realBullet){
        // check time
        checkTime(_time);
        
        // make the wave
        VirtualWave w = new VirtualWave();
        w.absoluteBearing = _absoluteBearing;
        w.direction = _direction;
        w.origin = (Point2D.Double)_origin.clone();
        // A real-bullet wave counts 50 times a virtual wave's weight, subject to registerShot's
        // cap at the shot count.
        w.weight = (_realBullet)?50:1;
        w.speed = _speed;
        w.raw = _raw;
        w.fireTime = _time;
        
        // add the specific aiming information here        
        double maxEscapeAngle = Tools.getMaxEscapeAngle(_speed) * _direction;
        
        // Aimers are added in the order of buffers, each offset by its set's lastBestGF times the
        // signed maximum escape angle.
        for (int i = 0; i < buffers.size(); i++){
            StatBufferSet buffer = buffers.get(i);
            double offset = buffer.lastBestGF * maxEscapeAngle; 
            w.addAimer(new Aimer(offset, buffer.realBulletsOnly, buffer.BufferSetID));
        } 
        // Newest wave first.
        waves.add(0, w);
    }
    
    public int getBestBuffer(){
        return 0;
    }
    
    public int size(){
        return waves.size();
    }
    
    /**
     * Clamps an index past the end to the last wave, and returns null only when there are no
     * waves.
     */
    public VirtualWave getWave(int i){
       if (i > waves.size()-1){
           i = waves.size()-1;
       }           
       
       if (waves.isEmpty())
           return null;
       else
           return waves.get(i);
       
    }
    
    public VirtualWave getNearestWave(Point2D.Double target, long time){
        checkTime(time);
        
        if (waves.isEmpty())
            return null;
        
        int bestIndex = 0;
        double bestDistance = Double.POSITIVE_INFINITY;
        
        for (int i = 0; i < this.size(); i++){
            VirtualWave w = this.getWave(i); 
            // Waves with lastDistance 0 are skipped; if every wave is, index 0 is returned with an
            // infinite mismatch that registerHit rejects.
            if (w.lastDistance!=0){
                double testDistance = Math.abs(w.getDistance(time) - w.distanceTo(target)); 
                if (testDistance < bestDistance){
                    bestDistance = testDistance;
                    bestIndex = i;
                }
            }
        }
        lastNearestDistance = bestDistance;
        
        return waves.get(bestIndex);
    }
    
    public List<double[]> getBestFactorList(RawStats raw){
        int bestBuffer = getBestBuffer();
        StatBufferSet buffer = buffers.get(bestBuffer);
        
        if (buffer.rawBuffer)
            return buffer.getRawFactors(raw);
        else
            return buffer.getCombinedFactors(raw);
    }
    
    public List<double[]> getUnsortedFactorList(RawStats raw){
        int bestBuffer = getBestBuffer();
        StatBufferSet buffer = buffers.get(bestBuffer);
        
        if (buffer.rawBuffer)
            return buffer.getRawFactors(raw);
        else
            return buffer.getUnsortedFactors(raw);
    }
    
    public void registerHit(Point2D.Double target, long time, double _speed){
        checkTime(time);
        VirtualWave w = getNearestWave(target, time);

        // Accepts only a wave within 25 units of the hit point whose speed matches to one decimal,
        // e.g. 11.0 and 11.04 both round to 110.
        if (w == null || !(lastNearestDistance < 25) || Math.round(_speed*10) != Math.round(w.speed*10))
            return;
        
        double factor = w.getFactor(target);
        
        for (int k = 0; k < buffers.size(); k++){
            StatBufferSet buffer = buffers.get(k);
            buffer.registerHit(w.raw, factor, w.weight);
        }
        
        // Removing the wave keeps update from recording it a second time.
        waves.remove(w);
    }
    
    public void update(Point2D.Double target, long time, boolean register){ 
        checkTime(time);
 
        
        for (int i = 0; i < waves.size(); i++){
            
            VirtualWave w = waves.get(i);
            
            // delete farwaay waves
            if (w.distanceTo(target) < w.getDistance(time) - 60){
                waves.remove(i);
                i--;
            } 
            
            //register shot
            else if (w.distanceTo(target) <  w.getDistance(time) + 1.5*w.speed){
                
                
                // Reached when the wavefront is within 1.5 ticks of travel of the target, or has
                // passed it by up to 60; the active flag limits each wave to one recording.
                if (!w.active) 
                    continue;
            
                double factor = w.getFactor(target);
                
                if (register)
                for (int k = 0; k < buffers.size(); k++){
                    StatBufferSet buffer = buffers.get(k);
                    
                    if (buffer.rawBuffer){
                        // The same RawStats object gets factorRaw and is stored in every raw set.
                        w.raw.factorRaw = factor;
                        buffer.addRawData(w.raw);
                    } else {
                        if (w.checkHit(target, k, time)){
                            // Hits pass weight plus 1, so a virtual-wave hit counts 2 against 1
                            // for a miss.
                            buffer.registerHit(w.raw, factor, w.weight+1);
                        } else {
                            buffer.registerShot(w.raw, factor, w.weight);
                        }
                    }
                }
                
                // Set even when register is false, so a skipped wave is not recorded later.
                w.active = false;            
            }
        }
    }
    
    private void checkTime(long time){
        //check to see if the round has restarted
        if (time+20<lastTime){
            for (int k = 0; k < buffers.size(); k++){
            } 
        
            // A time more than 20 ticks behind the last call counts as a new round: all waves are
            // cleared, but the buffer sets are kept.
            clearWaves();
        } 
        
        lastTime = time;
    }
    
    private void clearWaves(){
        waves.clear();
    }
}
