/*
 * Names one histogram cell by its six segment indexes, plus the factor bin that a vote targets.
 */
package chase.se.utils;

public class StatIndex {
    public int distanceIndex = 0, accelerationIndex = 0, lateralVelocityIndex = 0, wallForwardIndex = 0, wallReverseIndex = 0, patternIndex = 0;
    public int factorIndex = 0;
    
    public StatIndex(){
    }
    
    public StatIndex(int factor){
        factorIndex = factor;
    }
}
