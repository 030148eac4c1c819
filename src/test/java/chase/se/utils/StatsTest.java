/*
 * Tests the stat buffers and virtual waves through a new VWaveManager for each test. set builds a
 * five-bin set from that manager with one buffer, using NONE for all six segment lists. bin reads
 * a factor's value from the cell that raw(0) maps to. The tests cover cell boundaries, sorted and
 * unsorted rankings, summed versus rolling bins, the raw-data ranking, wave crossing, hit matching
 * and removal, and the sign of a factor.
 */
package chase.se.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.geom.Point2D;
import java.util.List;

import org.junit.jupiter.api.Test;

class StatsTest {
	/**
	 * A single boundary at 0, used for every segment.
	 */
	private static final double[]	NONE	= { 0 };
	private final VWaveManager		manager	= new VWaveManager();

	// 5 bins (factors -1, -0.5, 0, 0.5, 1), no smoothing in the rankings, one unsegmented buffer
	private StatBufferSet set(double depth) {
		// The set is made by this manager, so the manager's rankings, waves and hits reach it.
		StatBufferSet set = manager.newStatBuffer(5, depth, 0, true);
		StatBuffer buffer = set.newBuffer(1);
		buffer.setSegments(NONE, NONE, NONE, NONE, NONE, NONE);
		set.add(buffer);
		return set;
	}

	private static RawStats raw(double distance) {
		return new RawStats(distance, 0, 0, 0, 0, 0);
	}

	private static double bin(StatBufferSet set, double factor) {
		// Picks the cell for raw(0), then the column for the factor's bin.
		return set.get(0).getBuffer(set.get(0).getIndex(raw(0)))[set.toIndex(factor)];
	}

	@Test
	void everySegmentBoundarySplitsACell() {
		StatBuffer buffer = new StatBufferSet(5).newBuffer(1);
		// Three distance boundaries give four cells; each test distance lies in a different gap:
		// below 100, between each pair, and above 500.
		buffer.setSegments(new double[] { 100, 300, 500 }, NONE, NONE, NONE, NONE, NONE);
		double[] distances = { 50, 200, 400, 600 };
		for (int cell = 0; cell < distances.length; cell++) {
			assertEquals(cell, buffer.getIndex(raw(distances[cell])).distanceIndex);
		}
	}

	@Test
	void rankingsSortedUnsortedAndFactorBins() {
		StatBufferSet set = set(0);
		// One shot at factor 0.5 with weight 1 makes bin 3 the only nonzero bin.
		set.registerShot(raw(0), 0.5, 1);
		List<double[]> sorted = set.getCombinedFactors(raw(0));
		assertEquals(0.5, sorted.get(0)[0]);
		// Scores must never rise from one entry to the next: the sorted list is in descending
		// order.
		for (int i = 1; i < sorted.size(); i++) {
			assertFalse(sorted.get(i)[1] > sorted.get(i - 1)[1]);
		}
		List<double[]> unsorted = set.getUnsortedFactors(raw(0));
		for (int a = 0; a < 5; a++) {
			// Unsorted entries follow the bins, so bin a is factor -1 + 0.5a; for example, bin 3
			// is 0.5. toIndex and toFactor undo each other.
			assertEquals(-1 + 0.5 * a, unsorted.get(a)[0]);
			assertEquals(a, set.toIndex(set.toFactor(a)));
		}
		assertEquals(1.0, unsorted.get(3)[1]);
		// Asking for the combined ranking also records its best factor on the set.
		assertEquals(0.5, set.lastBestGF);
	}

	@Test
	void depthZeroAccumulatesAndOtherDepthsRoll() {
		// Both sets take the same two shots at factor 1 with weight 5; only the depth given to set
		// differs.
		StatBufferSet sum = set(0), rolling = set(1);
		for (int shot = 0; shot < 2; shot++) {
			sum.registerShot(raw(0), 1, 5);
			rolling.registerShot(raw(0), 1, 5);
		}
		// weights 1 then 2, capped by the shot count
		assertEquals(3.0, bin(sum, 1), 1e-9);
		// (0 + 1) / 2, then (0.5 + 2) / 3
		assertEquals(2.5 / 3, bin(rolling, 1), 1e-9);
	}

	@Test
	void rawRankingPutsTheMostSimilarFirst() {
		StatBufferSet set = set(0);
		// With rawBuffer set, the manager ranks by the stored raw entries.
		set.rawBuffer = true;
		RawStats near = raw(300), far = raw(800);
		near.factorRaw = -0.5;
		far.factorRaw = 1;
		set.addRawData(far);
		set.addRawData(near);
		// Distance 250 is 50 from the entry at 300 and 550 from the one at 800, so -0.5 must come
		// first even though its entry was added last.
		List<double[]> ranking = manager.getBestFactorList(raw(250));
		assertEquals(2, ranking.size());
		assertEquals(-0.5, ranking.get(0)[0]);
		assertEquals(1.0, ranking.get(1)[0]);
	}

	@Test
	void wavesAreCrossedHitAndRemoved() {
		StatBufferSet set = set(0);
		// fired north from (0, 0) at speed 10; the virtual bullet flies along the bearing
		manager.makeWave(new Point2D.Double(0, 0), raw(0), 0, 1, 10, 0, false);
		// the crossing: a virtual hit counts as a hit and a shot
		manager.update(new Point2D.Double(0, 95), 9, true);
		assertEquals(1, set.hits);
		assertEquals(1, set.shots);
		// a crossed wave is not counted again
		manager.update(new Point2D.Double(0, 95), 10, true);
		assertEquals(1, set.shots);
		// passed by more than 60, it goes
		manager.update(new Point2D.Double(0, 95), 16, true);
		assertEquals(0, manager.size());

		// a target off the bearing: a shot at its factor, no hit
		manager.makeWave(new Point2D.Double(0, 0), raw(0), 0, 1, 10, 20, false);
		// The point (30, 90) is 0.32 rad off the bearing, about 0.35 of the escape angle
		// asin(8/10); the shot is counted in bin 0.5.
		manager.update(new Point2D.Double(30, 90), 29, true);
		assertEquals(1, set.hits);
		assertEquals(2, set.shots);
		// kernel tails of the first crossing, 0.5, and this shot at bin 0.5
		assertEquals(1.5, bin(set, 0.5), 1e-9);
	}

	@Test
	void hitsFindTheNearestWaveOfTheirSpeed() {
		StatBufferSet set = set(0);
		manager.makeWave(new Point2D.Double(0, 0), raw(0), 0, 1, 10, 0, true);
		// Same speed and origin but fired 5 ticks later and in the other direction, so only the
		// distance travelled can tell the two waves apart.
		manager.makeWave(new Point2D.Double(0, 0), raw(0), 0, -1, 10, 5, true);
		VirtualWave older = manager.getWave(1);
		manager.update(new Point2D.Double(0, 200), 10, false);
		assertSame(older, manager.getNearestWave(new Point2D.Double(0, 100), 10));
		// another speed
		manager.registerHit(new Point2D.Double(0, 100), 10, 14);
		assertEquals(2, manager.size());
		// The matching speed counts one hit and removes exactly the wave that getNearestWave
		// chose.
		manager.registerHit(new Point2D.Double(0, 100), 10, 10);
		assertEquals(1, set.hits);
		assertEquals(1, manager.size());
		assertFalse(manager.waves.contains(older));
	}

	@Test
	void aNewRoundClearsTheWaves() {
		manager.makeWave(new Point2D.Double(0, 0), raw(0), 0, 1, 10, 500, false);
		// Asking at time 3 for a wave fired at 500, as when the clock restarts, finds none.
		assertNull(manager.getNearestWave(new Point2D.Double(0, 0), 3));
	}

	@Test
	void factorsFollowTheOrbitDirection() {
		VirtualWave wave = new VirtualWave();
		wave.origin = new Point2D.Double(0, 0);
		wave.speed = 14;
		// The tangent of half the escape angle asin(8/14) ≈ 0.608 is ≈ 0.314. The point (31.4,
		// 100) therefore sits half the escape angle east of north, which is factor 0.5 for
		// direction 1 and -0.5 for direction -1.
		double half = Math.tan(Math.asin(8 / 14.0) / 2);
		Point2D.Double clockwise = new Point2D.Double(100 * half, 100);
		wave.direction = 1;
		assertEquals(0.5, wave.getFactor(clockwise), 1e-9);
		wave.direction = -1;
		assertEquals(-0.5, wave.getFactor(clockwise), 1e-9);
	}
}
