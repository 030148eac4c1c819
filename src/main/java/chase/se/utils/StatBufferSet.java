/*
 * Groups StatBuffers that share one factor-bin count and turns them into ranked or unsorted factor
 * lists. Each candidate bin is scored by summing, over all buffers, the buffer weight times a
 * window of bins around it in the cell that the RawStats picks. registerShot and registerHit feed
 * a measured factor back into every buffer, and lastBestGF keeps the top factor of the latest
 * histogram query. A separate raw list keeps recent RawStats with their factors for a
 * nearest-neighbour search, used when rawBuffer is set.
 */
package chase.se.utils;

import java.util.ArrayList;
import java.util.List;

public class StatBufferSet {
    
    // buffer set data
    private int statIndexes;
    private int halfIndexes;
    private double statDepth;
    /**
     * Half-width of the score window used by the factor queries, not the falloff exponent.
     */
    private int statSmoothSearch;
    /**
     * Exponent of the falloff used when registering; setStatBuffer always sets it to 2.
     */
    private double statSmooth;
    
    // for statistics
    protected String BufferSetID;
    protected int shots;
    protected int hits;
    /**
     * Factor of the best bin from the most recent histogram query, from -1 to 1 for in-range bins.
     */
    protected double lastBestGF;
    
    protected boolean realBulletsOnly;
    
    //raw data related stuff
    public boolean rawBuffer;
    protected int maxRawBufferSize;
    public boolean linearSmooth;
    
    // the raw data
    private List<StatBuffer> buffers;
    private List<RawStats> rawbuffer;
    
    public StatBufferSet(int _indexes){
        setStatBuffer(_indexes, 0, 0, false);
    }

    public StatBufferSet(int _indexes, int _smooth){
        setStatBuffer(_indexes, 0, _smooth, false);
    }
    
    public StatBufferSet(int _indexes, double _depth, int _smooth){
        setStatBuffer(_indexes, _depth, _smooth, false);
    }    
    
    public StatBufferSet(int _indexes, double _depth, int _smooth, boolean bullets){
        setStatBuffer(_indexes, _depth, _smooth, bullets);
    }
    
    protected void setStatBuffer(int _indexes, double _depth, int _smooth, boolean _bullets){
        statSmooth = 2;
        BufferSetID = "";
        shots = 0;
        hits = 0;
        lastBestGF = 0;
        realBulletsOnly = false;
        rawBuffer = false;
        maxRawBufferSize = 50;
        linearSmooth = false;
        buffers = new ArrayList<StatBuffer>();
        rawbuffer = new ArrayList<RawStats>();
        
        statIndexes = _indexes;
        // Bins map to factors around the centre bin; 31 bins give halfIndexes 15.
        halfIndexes = (_indexes -1)/2;
        statDepth = _depth;
        statSmoothSearch = _smooth;
        realBulletsOnly = _bullets;
        
        // A random number from 0 to 99999 as text, passed to each Aimer as the set's ID.
        BufferSetID = ""+((int)(Math.random()*100000));
    }
    
    /**
     * Builds a buffer with this set's bin count and linearSmooth setting but does not add it; call
     * add and then setSegments on it before querying.
     */
    public StatBuffer newBuffer(double weight){
        StatBuffer buffer = new StatBuffer(statIndexes, weight);
        buffer.linearSmooth = this.linearSmooth;
        return buffer;
    }
    
    public boolean add(StatBuffer element){
        return buffers.add(element);
    }
    
    public void add(int i, StatBuffer element){
        buffers.add(i, element);
    }
    
    public StatBuffer remove(int index){
        return buffers.remove(index);
    }
    
    public boolean remove(StatBuffer element){
        return buffers.remove(element);
    }
    
    public void clear(){
        buffers.clear();
    }
    
    public StatBuffer set(int index, StatBuffer element){
        return buffers.set(index, element);
    }
    
    public StatBuffer get(int index){
        return buffers.get(index);
    }
    
    public int size(){        
        return buffers.size();
    }
    
    private double[] getBuffer(int bufferIndex, RawStats raw){
        StatBuffer buffer = this.get(bufferIndex);
        StatIndex index = buffer.getIndex(raw);
        // The clone means that nothing callers do to the array reaches the histogram.
        return buffer.getBuffer(index).clone();
    }
    
    protected List<double[]> getCombinedFactors(RawStats raw){
        return getCombinedFactorsSmooth(raw, statSmoothSearch);
    }

    /**
     * Scores each bin a as the sum over buffers of weight times stats[a-smooth..a+smooth]. Offsets
     * past either end are reflected, so with smooth 1, bin 0 counts bin 1 twice. Pairs of {factor,
     * score} are inserted in descending score order, with ties placed after earlier bins.
     */
    protected List<double[]> getCombinedFactorsSmooth(RawStats raw, int smooth){        
        int bufferSize = size();
        List<double[]> index = new ArrayList<double[]>();
        double[][] stats = new double[bufferSize][statIndexes];
        
        for (int a = 0 ; a < statIndexes; a++){
            double score = 0;
            for (int b = 0; b < bufferSize; b++){
                // Loads each buffer's row on first use; a row whose bin 0 is exactly 0 is reloaded
                // for every bin, which gives the same values.
                if (stats[b][0] == 0){
                    stats[b] = this.getBuffer(b, raw);
                }                
                double weight = this.get(b).weight;
                
                for (int c = -smooth; c <= smooth; c++){    
                    if ((a+c)>=0 && (a+c)<statIndexes)
                        score += stats[b][a+c] * weight;
                    else
                        score += stats[b][a-c] * weight;
                }
            }
            boolean found = false;
                
            
            for (int b = 0; b < index.size(); b++){
                if (!(score <= index.get(b)[1])){
                    index.add(b, new double[] { this.toFactor(a), score});
                    found = true;
                    break;
                }
            }
                    
            // if it gets this far, add the bucket to END of list
            if (!found){
                index.add(new double[] { this.toFactor(a), score });
             }
        }
            
        // Needs at least one bin, since the list is read at index 0.
        lastBestGF = index.get(0)[0];
        return index;
    }
    
    protected List<double[]> getUnsortedFactors(RawStats raw){
        return getUnsortedFactorsSmooth(raw, statSmoothSearch);
    }

    /**
     * Computes the same scores as getCombinedFactorsSmooth but keeps them in bin order, from
     * factor -1 upward.
     */
    protected List<double[]> getUnsortedFactorsSmooth(RawStats raw, int smooth){        
        int bufferSize = size();
        List<double[]> index = new ArrayList<double[]>();
        double[][] stats = new double[bufferSize][statIndexes];
        
        double highest = 0;
        double bestscore = 0;
        
        for (int a = 0 ; a < statIndexes; a++){
            double score = 0;
            for (int b = 0; b < bufferSize; b++){
                if (stats[b][0] == 0){
                    stats[b] = this.getBuffer(b, raw);
                }                
                double weight = this.get(b).weight;
                
                for (int c = -smooth; c <= smooth; c++){    
                    if ((a+c)>=0 && (a+c)<statIndexes)
                        score += stats[b][a+c] * weight;
                    else
                        score += stats[b][a-c] * weight;
                }
            }
            // Only a score above 0 can win, so if every score is 0 or below, lastBestGF becomes
            // factor 0.
            if (score > bestscore){
                bestscore = score;
                highest = this.toFactor(a);
            }
            
            index.add(new double[] { toFactor(a), score });
             
        }
            
        lastBestGF = highest;
        return index;
    }
    
    /**
     * Scores each stored reading by a weighted sum of clamped differences, where a smaller diff
     * means more similar. It returns {factorRaw, diff} pairs in ascending diff order.
     */
    protected List<double[]> getRawFactors(RawStats rawA){
        //for searching raw data and returning states, most similar first
        List<double[]> index = new ArrayList<double[]>();
        // Walks from oldest to newest.
        for(int i = rawbuffer.size()-1; i >= 0; i--){
            RawStats rawB = rawbuffer.get(i);
            
            double diff = 0;
            
            // Weights are 4 for distance, 2 for acceleration and both walls, and 1 for pattern and
            // lateral velocity, so the largest possible diff is 12.
            diff += dlimit(1.0, 0, rawA.patternRaw, rawB.patternRaw, 1);
            // Each term is the dlimit of the two readings over a scale; e.g. distances 450 and 900
            // over 900 give |0.5 - 1.0| = 0.5, and times 4 that adds 2.
            diff += dlimit(100, 0, rawA.accelerationTimeRaw, rawB.accelerationTimeRaw, 1)*2.0;
            diff += dlimit(900, 0, rawA.distanceRaw, rawB.distanceRaw, 1)*4.0;
            diff += dlimit(28, 0, rawA.wallForwardRaw, rawB.wallForwardRaw, 1)*2.0;
            diff += dlimit(28, 0, rawA.wallReverseRaw, rawB.wallReverseRaw, 1)*2.0;
            diff += dlimit(12, 0, rawA.lateralVelocityRaw, rawB.lateralVelocityRaw, 1);
            
            boolean found = false;
            
            
            
            for (int b = 0; b < index.size(); b++){
                // Inserts before the first entry with a larger diff, so equal diffs keep the
                // oldest reading first.
                if (!(diff >= index.get(b)[1])){
                    index.add(b, new double[] { rawB.factorRaw, diff});
                    found = true;
                    break;
                }
            }
                    
            // if it gets this far, add the bucket to END of list
            if (!found){
                index.add(new double[] { rawB.factorRaw, diff });
             }
        }
            
        return index;
    }
    
   /**
    * Divides both values by d, clamps each to [min, max] and returns the absolute gap; with min 0
    * and max 1, any value past d counts as 1.
    */
   public static final double dlimit(double d, double min, double v, double v2, double max) {
    return Math.abs(Math.max(min, Math.min(v/d, max)) - Math.max(min, Math.min(v2/d, max)));
    }
    
    /**
     * The newest reading goes to index 0, and getRawFactors scans from the end, so the oldest
     * readings are scored first.
     */
    protected void addRawData(RawStats raw){
        rawbuffer.add(0, raw);
        
         // With the cap of 50, a 54th entry triggers three removals at index 50, leaving 51, so
         // once full the list stays between 51 and 54 entries.
         if(rawbuffer.size() > maxRawBufferSize+3){
            rawbuffer.remove(maxRawBufferSize); 
            rawbuffer.remove(maxRawBufferSize); 
            rawbuffer.remove(maxRawBufferSize); 
                        
         }
    }

    protected List<double[]> getFactors(int bufferIndex, RawStats raw){
        return getFactorsSmooth(bufferIndex, raw, statSmoothSearch);
    }

    protected List<double[]> getFactorsSmooth(int bufferIndex, RawStats raw, int smooth){
        List<double[]> index = new ArrayList<double[]>();
        double[] stats = getBuffer(bufferIndex, raw);
        
        for (int a = 0 ; a < statIndexes; a++){
            double score = 0;
                for (int c = -smooth; c <= smooth; c++){    
                    if ((a+c)>=0 && (a+c)<statIndexes)
                        score += stats[a+c];
                    else
                        score += stats[a-c];
                }
            
            boolean found = false;
            
            for (int b = 0; b < index.size(); b++){
                if (!(score <= index.get(b)[1])){
                    index.add(b, new double[] { toFactor(a), score});
                    found = true;
                    break;
                }
            }
                    
            // if it gets this far, add the bucket to END of list
            if (!found){
                index.add(new double[] { toFactor(a), score});
             }  
        }
            
            lastBestGF = index.get(0)[0];
        return index;
    }
    
    /**
     * Maps bin a to (a-halfIndexes)/halfIndexes; with 31 bins, 0 gives -1, 15 gives 0 and 30 gives
     * 1.
     */
    public double toFactor(int a){
        return ((double)(a-halfIndexes))/halfIndexes;
    }
    
    /**
     * Inverts toFactor, rounding to the nearest bin: with 31 bins, 0.2 gives round(18) = 18 and -1
     * gives 0. Factors past ±1 give bins outside the array.
     */
    public int toIndex(double a){
        return (int)Math.round(halfIndexes*(a+1));
    }
    
    protected void registerShot(RawStats raw, double factor, double weight){
        
        shots++;
        int bufferSize = size();

        // add the stats for this round
        for (int a = 0; a < bufferSize; a++) { 
            StatBuffer buffer = this.get(a);
            int index = this.toIndex(factor);
            
            // Turns linearSmooth on in any buffer when it is set here, but never turns it off.
            if (linearSmooth)
                if (!buffer.linearSmooth)
                    buffer.linearSmooth = true;
            
            if (statDepth == 0){
                // The vote weight is capped at the running shot count, so a wave of weight 50 adds
                // 1 on the first shot and 2 on the second. A statDepth of 0 accumulates, and any
                // other depth blends through the rolling variant.
                buffer.bufferAddSmooth(raw, index, Math.min(shots, weight), statSmooth);
            } else {
                buffer.bufferAddSmoothRolling(raw, index, Math.min(shots, weight), statSmooth, statDepth); 
            } 
        }
    }

    /**
     * A hit also counts as a shot, because registerShot increments shots.
     */
    protected void registerHit(RawStats raw, double factor, double weight){
        hits++;
        registerShot(raw, factor, weight);
    }
    
    protected void registerFactor(double factor, double weight){            
    }
    
}
