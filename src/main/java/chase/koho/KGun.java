package chase.koho;

import chase.dev.Tools;
import chase.se.semove.AngelWings;
import chase.se.semove.SurfBuffers;
import chase.se.utils.RawStats;
import chase.se.utils.VWaveManager;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import robocode.Bullet;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Guess-factor gun. Each scan makes a wave from our position; where the enemy crosses the waves
 * is learned, and the gun turns to the best factor. Built once, so its stats persist across
 * rounds.
 */
public class KGun extends ProtoAcc {
	private static final double	POWER			= 2.0;
	private static final double	SPEED			= Rules.getBulletSpeed(POWER);

	private VWaveManager			manager			= new VWaveManager();
	// the bullets fired this round
	private List<Bullet>			bullets			= new ArrayList<Bullet>();
	private List<Point2D.Double>	enemyPath		= new ArrayList<Point2D.Double>();
	private double					aimAngle, direction = 1.0, lastVelocity;
	private long					timeOfVChange;

	public KGun() {
		SurfBuffers.setBuffers(manager.newStatBuffer(31, 0, 2, true));
	}

	@Override
	public void onScannedRobot(ScannedRobotEvent e) {
		long time = bot.getTime();
		double absoluteBearing = bot.getHeadingRadians() + e.getBearingRadians();
		final Point2D.Double myLocation = new Point2D.Double(bot.getX(), bot.getY());
		Point2D.Double enemyLocation = Tools.project(myLocation, absoluteBearing, e.getDistance());
		// learn where the enemy crosses the waves in flight
		manager.update(enemyLocation, time, true);

		// the enemy's lateral direction; a stopped enemy keeps the last one
		double lateralVelocity = e.getVelocity() * Math.sin(e.getHeadingRadians() - absoluteBearing);
		if (lateralVelocity != 0) {
			direction = Tools.sign(lateralVelocity);
		}
		// time since the enemy's speed last changed
		if (Math.abs(Math.abs(e.getVelocity()) - Math.abs(lastVelocity)) > 0.9D) {
			timeOfVChange = time;
		}
		lastVelocity = e.getVelocity();
		// distance the enemy travelled over the last few scans
		enemyPath.add(0, enemyLocation);
		double pattern = enemyLocation.distance(enemyPath.get(Math.min(enemyPath.size() - 1, 3)));
		if (enemyPath.size() > 4) {
			enemyPath.remove(4);
		}
		double wallF = AngelWings.getWallDistance(myLocation, absoluteBearing, direction, e.getDistance());
		double wallR = AngelWings.getWallDistance(myLocation, absoluteBearing, -direction, e.getDistance());
		RawStats raw = new RawStats(e.getDistance(), time - timeOfVChange, Math.abs(lateralVelocity), wallF, wallR, pattern);

		// The ranking also sets the set's best factor, which aims the virtual bullets of the wave.
		double factor = manager.getBestFactorList(raw).get(0)[0];
		aimAngle = absoluteBearing + factor * Tools.getMaxEscapeAngle(SPEED) * direction;
		// Nothing turns the gun between here and execute(), so ready() tells if this wave is fired.
		manager.makeWave(myLocation, raw, absoluteBearing, direction, SPEED, time, ready());

		final Point2D.Double aim = Tools.project(myLocation, aimAngle, e.getDistance());
		paint.add(g -> {
			g.setColor(Color.red);
			g.drawLine((int) myLocation.x, (int) myLocation.y, (int) aim.x, (int) aim.y);
			g.drawOval((int) aim.x - 18, (int) aim.y - 18, 36, 36);
		});
	}

	// cool and done turning to the last aim
	private boolean ready() {
		return bot.getGunHeat() == 0 && bot.getGunTurnRemainingRadians() == 0;
	}

	@Override
	public void execute() {
		if (ready()) {
			Bullet bullet = bot.setFireBullet(POWER);
			if (bullet != null) {
				bullets.add(bullet);
			}
		}
		bot.setTurnGunRightRadians(Utils.normalRelativeAngle(aimAngle - bot.getGunHeadingRadians()));
	}

	@Override
	public void onRoundEnd() {
		int hits = 0;
		for (Bullet bullet : bullets) {
			if (bullet.getVictim() != null) {
				hits++;
			}
		}
		bot.out.println("KGun round " + (bot.getRoundNum() + 1) + ": " + bullets.size() + " shots fired, " + hits + " hits");
		bullets.clear();
		enemyPath.clear();
	}
}
