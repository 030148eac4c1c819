package chase.se.semove;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chase.TestPeer;
import chase.dev.Tools;
import chase.se.utils.VWaveManager;
import chase.se.utils.VirtualWave;

import java.awt.geom.Point2D;
import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.ScannedRobotEvent;

/**
 * We stand at (400, 300) heading north; the enemy stands 300 east of us, at (700, 300).
 */
class AngelWingsTest {
	private final AdvancedRobot	robot	= new AdvancedRobot();
	private final TestPeer		peer	= TestPeer.attach(robot);
	private final VWaveManager	manager	= new VWaveManager();
	private AngelWings			aw;

	@BeforeEach
	void newMovement() throws Exception {
		// the movement's waves and stats are static: each test starts them anew
		Field shared = AngelWings.class.getDeclaredField("manager");
		shared.setAccessible(true);
		shared.set(null, manager);
		aw = new AngelWings(robot);
		aw.newRound();
		peer.values.put("getVelocity", 8.0);
		// three scans at full energy
		for (long time = 301; time <= 303; time++) {
			scan(time, 100, 0);
		}
	}

	private void scan(long time, double energy, double enemyVelocity) {
		scan(time, new Point2D.Double(400, 300), energy, enemyVelocity);
	}

	private void scan(long time, Point2D.Double at, double energy, double enemyVelocity) {
		peer.at(time, at.x, at.y);
		aw.onScannedRobot(new ScannedRobotEvent("enemy", energy, Math.atan2(700 - at.x, 300 - at.y), at.distance(700, 300), 0, enemyVelocity));
	}

	private Bullet bullet(Point2D.Double at, double power) {
		return new Bullet(0, at.x, at.y, power, "enemy", null, false, 1);
	}

	@Test
	void aShotOfLegalPowerMakesAWaveThatIsSurfed() {
		// past the opening ticks nothing is surfed without a wave
		aw.execute();
		assertNull(peer.last("setMove"));

		scan(304, 98, 0);
		assertEquals(1, manager.size());
		assertEquals(14, manager.getWave(0).speed, 1e-9);
		// heading north, we go round the enemy clockwise: the way direction 1 steers
		assertEquals(1, manager.getWave(0).direction);
		aw.execute();
		assertNotNull(peer.last("setMove"));
		assertNotNull(peer.last("setTurnBody"));
	}

	@Test
	void stopsShortOfAWall() {
		// 30 from the west wall, heading at it at speed 8
		peer.values.put("getBodyHeading", 1.5 * Math.PI);
		scan(304, new Point2D.Double(48, 300), 98, 0);
		aw.execute();
		assertEquals(4.0, peer.last("setMove"));
	}

	@Test
	void dropsThatAreNoShotMakeNoWave() {
		// the enemy hits a wall from speed 8: 3 of wall damage
		scan(304, 100, 8);
		scan(305, 97, 0);
		// more than a bullet of power 3 can cost
		scan(306, 93, 0);
		// no drop
		scan(307, 93, 0);
		assertEquals(0, manager.size());
	}

	@Test
	void ourHitLowersTheExpectedEnergy() {
		// a power 3 hit costs the enemy 16; with it, it fires power 1 (speed 17)
		aw.onBulletHit(new BulletHitEvent("enemy", 83, bullet(new Point2D.Double(700, 300), 3)));
		scan(304, 83, 0);
		assertEquals(1, manager.size());
		assertEquals(17, manager.getWave(0).speed, 1e-9);
		// a hit alone is no shot
		aw.onBulletHit(new BulletHitEvent("enemy", 67, bullet(new Point2D.Double(700, 300), 3)));
		scan(305, 67, 0);
		assertEquals(1, manager.size());
	}

	@Test
	void aHitMakesItsFactorTheDangerousOne() {
		scan(304, 98, 0);
		VirtualWave wave = manager.getWave(0);
		// Robocode: the bullet seen at 304 is 14 a tick from the enemy's place at 303, so at 314
		// it is 140 away, where we stand now at factor 0.6 of the wave.
		double escape = Tools.getMaxEscapeAngle(14);
		Point2D.Double hit = Tools.project(wave.origin, wave.absoluteBearing + 0.6 * escape * wave.direction, 140);
		scan(313, hit, 98, 0);
		peer.at(314, hit.x, hit.y);
		aw.onHitByBullet(new HitByBulletEvent(0, bullet(hit, 2)));
		assertEquals(0, manager.size());

		// the danger of standing here when our place is the hit's factor, and when it is -0.6
		peer.values.put("getVelocity", 0.0);
		wave.fireTime = 304;
		double atHit = aw.checkDanger(wave, 1);
		wave.absoluteBearing += 1.2 * escape * wave.direction;
		double far = aw.checkDanger(wave, 1);
		assertTrue(atHit > 2 * far, atHit + " against " + far);
	}

	@Test
	void theOpeningSurfsAShotFiredNow() {
		aHitMakesItsFactorTheDangerousOne();
		// the next round, past the time a shot takes to come, before any: we turn back from the
		// factor we were hit at, ahead of us
		peer.values.put("getVelocity", 8.0);
		scan(100, 98, 0);
		aw.execute();
		assertTrue((Double) peer.last("setMove") < 0);
	}

	@Test
	void aHitThatMatchesNoWaveIsIgnored() {
		scan(304, 98, 0);
		VirtualWave wave = manager.getWave(0);
		Point2D.Double at = Tools.project(wave.origin, wave.absoluteBearing, 140);
		scan(313, 98, 0);
		peer.at(314, 400, 300);
		// another bullet speed where the bullet is
		aw.onBulletHitBullet(new BulletHitBulletEvent(null, bullet(at, 1)));
		// the right speed, 40 short of the bullet
		aw.onHitByBullet(new HitByBulletEvent(0, bullet(Tools.project(wave.origin, wave.absoluteBearing, 100), 2)));
		assertSame(wave, manager.getWave(0));
		assertEquals(1, manager.size());
	}
}
