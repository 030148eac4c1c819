/*
 * Fills a StatBufferSet with four StatBuffers, from one whose every boundary list is just zero to
 * one finely split on all six attributes. The six arrays passed to setSegments follow the order
 * AngelWings builds RawStats in: distance, ticks since our last speed change, lateral speed,
 * forward and reverse wall steps, and recent travel distance.
 */
package chase.se.semove;

import chase.se.utils.StatBuffer;
import chase.se.utils.StatBufferSet;

public class SurfBuffers {
	public static void setBuffers(StatBufferSet set){

		// unsegmented buffer
		StatBuffer buffer = set.newBuffer(1);
		
		double [] distanceSeg = {0};
		double [] accelerationSeg = {0};
		double [] lateralVSeg = {0};
		double [] wallForwardSeg = {0};
		double [] wallReverseSeg = {0};
		double [] patternSeg = {0};
		buffer.setSegments(distanceSeg,accelerationSeg,lateralVSeg,wallForwardSeg,wallReverseSeg,patternSeg);
		
		buffer.initBuffer(1);
		set.add(buffer);
		
		
		// Arrays not reassigned carry over, so this buffer still uses {0} for reverse wall steps
		// and travel distance.
		buffer = set.newBuffer(100);
		
		//distance segmentation
		distanceSeg = new double [] {0};
		accelerationSeg = new double[] {15};
		lateralVSeg = new double[] {6};
		wallForwardSeg = new double[] {10};
		
		buffer.setSegments(distanceSeg,accelerationSeg,lateralVSeg,wallForwardSeg,wallReverseSeg,patternSeg);
		set.add(buffer);
		
		
		
		buffer = set.newBuffer(250);
		//distance segmentation
		distanceSeg = new double [] {350};
		accelerationSeg = new double[] {5,15,35};
		lateralVSeg = new double[] {2,4,6};
		wallForwardSeg = new double[] {4,12};
		// Travel distance keeps {0} here; only the last buffer splits on it.
		wallReverseSeg = new double[] {10};
		
		buffer.setSegments(distanceSeg,accelerationSeg,lateralVSeg,wallForwardSeg,wallReverseSeg,patternSeg);
		
		set.add(buffer);
		
		buffer = set.newBuffer(1000);
		//distance segmentation
		distanceSeg = new double[] {150,350,550};
		accelerationSeg = new double[] {5,15,25,35};
		lateralVSeg = new double[] {2,4,6,8};
		wallForwardSeg = new double[] {4,8,12,16};
		wallReverseSeg = new double[] {5,10,15};
		patternSeg = new double[] {3,6,9,12,15,18,21};
		
		buffer.setSegments(distanceSeg,accelerationSeg,lateralVSeg,wallForwardSeg,wallReverseSeg,patternSeg);
		
		set.add(buffer);
	}
}
