/*
 * Drives Prototype directly on a TestPeer instead of in a battle. start runs run() until the
 * peer's tick budget runs out. scan places us at (400, 300) with heading 0, since getters without
 * a value return 0. It then reports an enemy 200 away moving at speed 8. Prototype.kgun and
 * Prototype.aw are static, so they carry over from one test to the next.
 */
package chase.koho;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chase.TestPeer;
import chase.se.semove.AngelWings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.util.Utils;

class PrototypeTest {
	private final Prototype	robot	= new Prototype();
	private final TestPeer	peer	= TestPeer.attach(robot);

	// runs Prototype.run() for the given number of ticks
	private void start(int ticks) {
		// The peer lets this many execute calls pass and throws End on the next one; that throw is
		// how run() returns here.
		peer.ticks = ticks;
		assertThrows(TestPeer.End.class, robot::run);
	}

	// enemy at bearing, 200 away, moving 8 along heading
	private void scan(long time, double bearing, double heading, double energy) {
		peer.at(time, 400, 300);
		robot.onScannedRobot(new ScannedRobotEvent("enemy", energy, bearing, 200, heading, 8));
	}

	@Test
	void startBindsTheSharedPartsAndKeepsTheMovement() {
		start(1);
		assertEquals(true, peer.last("setAdjustGunForBodyTurn"));
		assertEquals(true, peer.last("setAdjustRadarForGunTurn"));
		assertEquals(Constants.bodyColor, peer.last("setBodyColor"));
		assertEquals(Constants.bulletColor, peer.last("setBulletColor"));
		assertSame(robot, ProtoAcc.bot);
		assertSame(robot.paint, ProtoAcc.paint);
		assertEquals(600, ProtoAcc.field.height);
		AngelWings movement = Prototype.aw;

		// A second robot on a new peer stands in for the next round: bot is rebound to it, but the
		// movement object stays the same instance.
		Prototype next = new Prototype();
		TestPeer.attach(next);
		assertThrows(TestPeer.End.class, next::run);
		assertSame(next, ProtoAcc.bot);
		assertSame(movement, Prototype.aw);
	}

	@Test
	void radarSpinsWhileLostAndTurnsPastTheEnemyOnEachSide() {
		start(2);
		// Before any scan the radar is told to turn without end.
		assertEquals(Double.POSITIVE_INFINITY, peer.last("setTurnRadar"));
		// About 0.139 rad; with radar heading 0 the expected turn is the bearing plus this arc,
		// taken on the enemy's side.
		double arc = Math.atan(28.0 / 200);
		scan(1, 0.5, 0, 100);
		assertEquals(0.5 + arc, (Double) peer.last("setTurnRadar"), 1e-9);
		scan(2, -0.5, 0, 100);
		assertEquals(-0.5 - arc, (Double) peer.last("setTurnRadar"), 1e-9);
	}

	@Test
	void gunLeadsAnOrbitingEnemyAndFiresWhenCool() {
		start(1);
		// the enemy circles us clockwise at 200, 0.04 rad a tick
		double angle = 0;
		for (long time = 1; time < 120; time++, angle += 0.04) {
			// A heading a quarter turn past the bearing makes the enemy's whole speed of 8
			// lateral.
			scan(time, angle, angle + Math.PI / 2, 100);
			Prototype.kgun.execute();
		}
		assertEquals(2.0, peer.last("setFire"));
		// The loop adds 0.04 after the last scan, so angle - 0.04 is the bearing of that scan,
		// here 118 × 0.04 = 4.72.
		double lead = Utils.normalRelativeAngle((Double) peer.last("setTurnGun") - (angle - 0.04));
		assertTrue(lead > 0.3, "lead " + lead);
		// a hot gun holds fire
		peer.calls.remove("setFire");
		// Nonzero gun heat makes the gun not ready, so execute must not call setFire.
		peer.values.put("getGunHeat", 0.5);
		Prototype.kgun.execute();
		assertNull(peer.last("setFire"));
	}

	@Test
	void paintDrawsEachQueuedItemOnceAndTheWaves() {
		start(1);
		for (long time = 1; time < 5; time++) {
			// Bearing π/2 from heading 0 puts the enemy at (600, 300); its energy falls by 2 at
			// time 4.
			scan(time, Math.PI / 2, 0, time < 4 ? 100 : 98);
		}
		int[] drawn = { 0 };
		robot.paint.add(g -> drawn[0]++);
		// Moving the clock to 15 lets the wave grow before it is drawn.
		peer.at(15, 400, 300);
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		robot.onPaint(g);
		// The second call finds the queue empty, so the counter must stay at 1.
		robot.onPaint(g);
		assertEquals(1, drawn[0]);
		assertTrue(robot.paint.isEmpty());
		// the wave, fired from the enemy at (600, 300), is drawn in white
		boolean white = false;
		for (int x = 0; x < 800; x++) {
			white |= image.getRGB(x, 300) == Color.white.getRGB();
		}
		assertTrue(white);
	}

	@Test
	void skippedTurnIsLogged() {
		SkippedTurnEvent skipped = new SkippedTurnEvent(42);
		// Robocode hands it on the next turn
		skipped.setTime(43);
		robot.onSkippedTurn(skipped);
		// The log shows the turn that was skipped, 42, not the event time 43.
		assertEquals("42: Turn Skipped.", peer.out.toString().trim());
	}
}
