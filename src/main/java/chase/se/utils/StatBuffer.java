/*
 * Bins each of six RawStats readings against a threshold array to pick one histogram cell, then
 * adds votes over that cell's factor bins, spread to neighbouring bins by a power or linear
 * falloff. setSegments must run first, because it allocates the array that getIndex, every add
 * method and initBuffer read. Adds either accumulate or blend through Tools.rollingAverage.
 * StatBufferSet multiplies each buffer's bins by the public weight field when it combines buffers.
 */
package chase.se.utils;

import chase.dev.Tools;

/**
 * Histogram of factor bins per segment cell. Dimensions run distance, acceleration, lateral
 * velocity, wall forward, wall reverse, pattern, then statIndexes factor bins.
 */
public class StatBuffer {
    
    // stat data
    protected int statIndexes = 0;
    protected double buffer [][][][][][][];
    protected double distanceSegments[];
    protected double accelerationSegments[];
    protected double lateralVelocitySegments[];
    protected double wallForwardSegments[];
    protected double wallReverseSegments[];
    protected double patternSegments[];
    
    // states
    protected boolean segmentsSet = false;
    protected boolean bufferInit = false;
    
    protected int max[] = new int[6];
    public boolean linearSmooth = false;
    public double weight = 0;
    public double depth = 0;
    
    protected StatBuffer(){
    }
    
    /**
     * _index is the number of factor bins in every cell; _weight scales this buffer in
     * StatBufferSet's combined scores.
     */
    protected StatBuffer(int _index, double _weight){
        statIndexes = _index;
        weight = _weight;
    }
    
    private void setBuffer(int dist, int accel, int latV, int wallf, int wallr, int pattern){
        // Each dimension gets one slot more than its threshold count because checkIndex returns
        // segments.length for readings at or above the last threshold, so three thresholds give
        // four slots.
        buffer = new double[dist+1][accel+1][latV+1][wallf+1][wallr+1][pattern+1][statIndexes];
        bufferInit = true;
    }
    
    public void setSegments(double[] dist, double[] accel, double[] latV, double[] wallf, double[] wallr, double[] pattern){
        distanceSegments = dist;
        accelerationSegments = accel;
        lateralVelocitySegments = latV;
        wallForwardSegments = wallf;
        wallReverseSegments = wallr;
        patternSegments = pattern;
        
        // Only the first call allocates, so later calls swap thresholds but keep the old array,
        // whose sizes must still fit the new threshold counts.
        if (!bufferInit){
            setBuffer(distanceSegments.length, accelerationSegments.length, lateralVelocitySegments.length, wallForwardSegments.length, wallReverseSegments.length, patternSegments.length);
        }
        segmentsSet = true;
    }
    
    /**
     * Factor bin 0 is a placeholder for lookups that only need the cell, as in
     * StatBufferSet.getBuffer.
     */
    protected StatIndex getIndex(RawStats raw){
        return getIndex(raw, 0);
    }
    
    protected StatIndex getIndex(RawStats raw, int factorIndex){
        
        StatIndex index = new StatIndex(factorIndex);
        
        index.distanceIndex = checkIndex(distanceSegments, raw.distanceRaw);
        index.accelerationIndex = checkIndex(accelerationSegments, raw.accelerationTimeRaw);
        index.lateralVelocityIndex = checkIndex(lateralVelocitySegments, raw.lateralVelocityRaw);
        index.wallForwardIndex = checkIndex(wallForwardSegments, raw.wallForwardRaw);
        index.wallReverseIndex = checkIndex(wallReverseSegments, raw.wallReverseRaw);
        index.patternIndex = checkIndex(patternSegments, raw.patternRaw);
        
        return index;
    }
    
    /**
     * Returns the first a with data < segment[a], else segment.length. With {100, 300, 500}: 50
     * gives 0, 200 gives 1, 400 gives 2 and 500 or more gives 3. NaN fails every >= test and
     * lands in 0. An empty array throws.
     */
    private int checkIndex(double[] segment, double data){
        int index = 0;
        int a = 0;
        boolean foundMatch = false;
        
        do {
            if (!(data >= segment[a])) {
                index = a;
                foundMatch = true;
                break;
            }
            a++;
        } while (a < segment.length);
        
        // default to the max segment
        if (!foundMatch) {
            index = segment.length;
        }
        
        return index;
    }
    
    protected void bufferAdd(RawStats raw, int index, double weight){
        StatIndex s = getIndex(raw, index);
        increaseBuffer(s, weight);
    }
    
    protected void bufferAddSmooth(RawStats raw, int index, double weight, double smooth){
        StatIndex s = getIndex(raw, index);
        increaseBufferSmooth(s, weight, smooth);
    }
    
    protected void bufferAddRolling(RawStats raw, int index, double weight, double depth){
        StatIndex s = getIndex(raw, index);
        increaseBufferRolling(s, weight, depth);
    }
    
    protected void bufferAddSmoothRolling(RawStats raw, int index, double weight, double smooth, double depth){
        StatIndex s = getIndex(raw, index);
        increaseBufferRollingSmooth(s, weight, smooth, depth);
    }
    
    /**
     * Seeds every cell with a smoothed bump centred on the middle bin, so untrained cells already
     * favour the centre factor; setSegments must have run first.
     */
    public void initBuffer(double weight){
        StatIndex si = null;
        
        for (int i = 0; i < buffer.length; i++){
            for (int ii = 0; ii < buffer[i].length; ii++){
                for (int iii = 0; iii < buffer[i][ii].length; iii++){
                    for (int iv = 0; iv < buffer[i][ii][iii].length; iv++){
                        for (int v = 0; v < buffer[i][ii][iii][iv].length; v++){
                            for (int vi = 0; vi < buffer[i][ii][iii][iv][v].length; vi++){
                                // The centre is (statIndexes-1)/2, e.g. bin 15 of 31, which
                                // StatBufferSet.toFactor maps to factor 0.
                                si = new StatIndex((statIndexes-1)/2);
                                si.distanceIndex = i;
                                si.accelerationIndex = ii;
                                si.lateralVelocityIndex = iii;
                                si.wallForwardIndex = iv;
                                si.wallReverseIndex = v;
                                si.patternIndex = vi;
                                increaseBufferSmooth(si, weight, 2);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Unlike the smoothed adds, this indexes by factorIndex directly, so it must lie in
     * 0..statIndexes-1.
     */
    protected void increaseBuffer(StatIndex s, double weight){
            getBuffer(s)[s.factorIndex]+=weight;
    }
    
    /**
     * Every bin i gains weight/(1+|factorIndex-i|^smooth); with smooth 2 and weight 1, the hit bin
     * gains 1, its neighbours 0.5 and bins two away 0.2. The linear branch adds
     * (statIndexes-|factorIndex-i|)/statIndexes instead, e.g. 30/31 one bin away with 31 bins.
     * factorIndex only enters as a distance, so an out-of-range bin just puts the peak past the
     * edge.
     */
    protected void increaseBufferSmooth(StatIndex s, double weight, double smooth){
        double[] temporary_buffer = getBuffer(s);
        double tempIndex = statIndexes;
            for (int i = 0; i < statIndexes; i++){
                if (!linearSmooth)
                    temporary_buffer[i] += (weight / (1+StrictMath.pow(StrictMath.abs(s.factorIndex-i),smooth)));
                else
                    temporary_buffer[i] += (tempIndex-Math.abs(s.factorIndex-i))/tempIndex;
            }
    }
    
    /**
     * Passes the hit bin's value, 1, depth and weight to Tools.rollingAverage and stores the
     * result back; other bins are untouched.
     */
    protected void increaseBufferRolling(StatIndex s, double weight, double depth){
        double[] temporary_buffer = getBuffer(s);
        temporary_buffer[s.factorIndex] = Tools.rollingAverage(temporary_buffer[s.factorIndex], 1, depth, weight);
    }

    /**
     * Uses the same falloff as increaseBufferSmooth, but each bin's share goes through
     * Tools.rollingAverage with depth and weight, so every bin in the cell is rewritten, not just
     * raised.
     */
    protected void increaseBufferRollingSmooth(StatIndex s, double weight, double smooth, double depth){
        double[] temporary_buffer = getBuffer(s);
        double tempIndex = statIndexes;
            for (int i = 0; i < statIndexes; i++){
                if (!linearSmooth)
                    temporary_buffer[i] =  Tools.rollingAverage(temporary_buffer[i], ((1/(1+StrictMath.pow(StrictMath.abs(s.factorIndex-i),smooth)))), depth, weight);
                else
                    temporary_buffer[i] = Tools.rollingAverage(temporary_buffer[i], (tempIndex-Math.abs(s.factorIndex-i))/tempIndex, depth, weight);
            }
    }    
    
    /**
     * Returns the live factor row of the cell, so writes to it change the histogram; StatBufferSet
     * clones it before reading.
     */
    protected double[] getBuffer(StatIndex index){
        return buffer[index.distanceIndex][index.accelerationIndex][index.lateralVelocityIndex][index.wallForwardIndex][index.wallReverseIndex][index.patternIndex];
    }
      
}
