/*
 * Moves the robot by wave surfing. Each scan logs our position, the enemy's position, our orbit
 * direction and a RawStats snapshot, and when the enemy's energy drops by a bullet power not
 * explained by a wall hit, VWaveManager gets a new wave. Each tick execute() sums checkDanger for
 * both orbit directions over every wave, flips direction when reverse is safer, and steers along a
 * wall-smoothed orbit angle; checkDanger relies on predictPosition, which simulates our motion
 * until a wave arrives. Hits on us and bullet collisions go back to the manager. All state is
 * static and survives rounds; newRound clears the per-round logs.
 */
package chase.se.semove;

import chase.dev.Tools;
import chase.se.utils.RawStats;
import chase.se.utils.StatBufferSet;
import chase.se.utils.VWaveManager;
import chase.se.utils.VirtualWave;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class AngelWings {

	/**
	 * The field inset by 18 on every side, the area a robot's center can occupy, used by all wall
	 * checks.
	 */
	private static Rectangle2D.Double battlefield;
	public AdvancedRobot bot;
	private static Point2D.Double myLocation;
	private static Point2D.Double enemyLocation;

	private class surfScan {
		Point2D.Double	origin;
		double			absoluteBearing, direction;
		RawStats		raw;

		surfScan(Point2D.Double pos, double bearing, double dir, RawStats stats) {
			origin = pos;
			absoluteBearing = bearing;
			direction = dir;
			raw = stats;
		}
	}

	private static VWaveManager			manager				= new VWaveManager();
	/**
	 * Scan log, newest first: index 1 is the previous scan and index 2 the one before it, which
	 * wave creation reads.
	 */
	private static List<surfScan>		moveList			= new ArrayList<surfScan>();
	/**
	 * Our positions, newest first, used only to measure how far we moved over recent scans.
	 */
	private static List<Point2D>		patternList			= new ArrayList<Point2D>();
	private static double lastSmooth = 0;
	private static double				enemyEnergy			= 100.0;
	/**
	 * Orbit direction, 1 or -1: set from our lateral velocity on each scan and flipped in
	 * execute() when reverse is safer.
	 */
	private static double				direction			= 1.0;
	private static double				lastEnemyVelocity;
	private static RawStats				lastRaw			= null;
	private static double				lastLateralVelocity;
	private static long					timeOfVChange;
	private static double forwardDanger = 0.0,reverseDanger = 0.0;
	public static boolean slopeSurf = false;
	public static boolean isRammer = false;
	private static double				patternShort		= 0.0, enemyDistance = 500.0;

	public AngelWings(AdvancedRobot robot) {
		bot = robot;
		StatBufferSet sbs = manager.newStatBuffer(49, 0.7, 2, true);
		sbs.linearSmooth = slopeSurf;
		SurfBuffers.setBuffers(sbs);

		if (battlefield == null) {
			battlefield = new Rectangle2D.Double(18, 18, bot.getBattleFieldWidth() - 36, bot.getBattleFieldHeight() - 36);
		}
	}

	public void newRound() {
		moveList.clear();
		patternList.clear();
		patternShort = 0;
	}

	public void execute() {

		// no enemy scanned yet
		if (enemyLocation == null) {
			return;
		}
		long currentTime = bot.getTime();
		VirtualWave vw = manager.getNearestWave(myLocation, currentTime);
		double waves = manager.size();
		// no waves after the opening ticks: do not surf
		if (waves == 0 && currentTime > 200) {
			return;
		}
		// no wave in flight: surf a dummy wave from the enemy's position
		if (vw == null) {
			// Speed 11 is the speed of a power-3 bullet (20 - 3 * 3), fired now and aimed at us.
			// Weight 0 marks it as a dummy wave.
			vw = new VirtualWave();
			// The dummy wave carries the latest stats, so checkDanger can still rate both
			// directions before any real wave exists.
			vw.origin = enemyLocation;
			vw.speed = 11.0;
			vw.fireTime = currentTime;
			vw.absoluteBearing = vw.bearingTo(myLocation);
			vw.weight = 0;
			vw.direction = direction;
			vw.raw = lastRaw;
		}
		forwardDanger = 0.0;
		reverseDanger = 0.0;
		// get the extremes of our wave views.
		double x0 = vw.origin.x, x1 = vw.origin.x, y0 = vw.origin.y, y1 = vw.origin.y;
		// here were accumulating all the waves to find the least danger path
		for (int i = 0; i < waves && waves > 0; i++) {
			VirtualWave w = manager.getWave(i);
			// danger of each direction, weighted by the distance still to travel
			forwardDanger += checkDanger(w, direction) / (w.distanceTo(myLocation) - w.getDistance(currentTime));
			reverseDanger += checkDanger(w, -direction) / (w.distanceTo(myLocation) - w.getDistance(currentTime));
			// path crop extremes
			double x = w.origin.x;
			double y = w.origin.y;
			if (x < x0) {
				x0 = x;
			}
			if (x > x1) {
				x1 = x;
			}
			if (y < y0) {
				y0 = y;
			}
			if (y > y1) {
				y1 = y;
			}
		}

		// our box bounding all the waves
		Rectangle2D boundingBox = new Rectangle2D.Double(x0, y0, x1 - x0, y1 - y0);
		// our desired angle to center of box
		double goAngle = Utils.normalRelativeAngle(Math.atan2(myLocation.x - boundingBox.getCenterX(), myLocation.y - boundingBox.getCenterY()));

		// take into account final wave
		forwardDanger += checkDanger(vw, direction);
		reverseDanger += checkDanger(vw, -direction);
		// reverse if the other direction has less danger
		if (reverseDanger < forwardDanger) {
			direction = -direction;
		}
		// do some dynamic distancing and wall smoothing
		goAngle = wallSmoothing(myLocation, goAngle + dynamicDistance(enemyDistance, direction), direction);
		goAngle = Utils.normalRelativeAngle(goAngle - bot.getHeadingRadians());
		// Steering by tan and cos lets the robot drive backwards instead of turning round: for a
		// relative angle of 2.5 rad, cos gives about -0.80 (back 80) and tan about -0.75 (turn
		// left 0.75 rad).
		bot.setTurnRightRadians(Math.tan(goAngle));
		bot.setAhead(Math.cos(goAngle) * 100);
		//project at current velocity
		if (!battlefield.contains(Tools.project(myLocation, bot.getHeadingRadians(), bot.getVelocity() * 3.25))) {
			// stop if the projection leaves the field
			bot.setAhead(0);
		}
		//project further ahead
		if (!battlefield.contains(Tools.project(myLocation, bot.getHeadingRadians(), bot.getVelocity() * 5))) {
			bot.setAhead(4);
		}

	}

	public void onScannedRobot(ScannedRobotEvent e) {
		long currentTime = bot.getTime();
		double absoluteBearing = bot.getHeadingRadians() + e.getBearingRadians();

		// myLocation and enemyLocation are set only here, so execute() does nothing until the
		// first scan.
		myLocation = new Point2D.Double(bot.getX(), bot.getY());
		enemyLocation = Tools.project(myLocation, absoluteBearing, e.getDistance());
		double velocity = bot.getVelocity();
		// our lateral velocity as seen from the enemy
		double lateralVelocity = velocity * Math.sin(bot.getHeadingRadians() - (absoluteBearing + Math.PI));
		direction = Tools.sign(lateralVelocity);
		if (direction == 0) {
			direction = 1.0;
		}

		double distance = e.getDistance();

		// distance travelled over the last few scans
		patternList.add(0, myLocation);
		if (patternList.size() > 1) {
			// With four or more positions this is the distance to where we were three scans ago,
			// otherwise to the oldest one: with two positions it uses index 1.
			patternShort = myLocation.distance(patternList.get(Math.min(patternList.size() - 1, 3)));
		}

		// Waves are advanced before a new one may be added.
		manager.update(myLocation, currentTime, false);
		// This return also skips the energy bookkeeping below, so enemyEnergy keeps its older
		// value.
		if (e.getEnergy() < 0.1 && manager.size() == 0) {
			// enemy disabled and nothing to surf
			return;
		}
		// energy the enemy lost by hitting a wall
		double wallCollisionDamage = 0;
		// A speed reading zero after a last speed above 2 is taken as a wall hit costing speed/2 -
		// 1, clamped to 0..3: a last velocity of 8 gives 3.
		if (Tools.fix(Math.abs(e.getVelocity()), 0.00d) == 0 && Math.abs(lastEnemyVelocity) > 2.0D) {
			wallCollisionDamage = Tools.limit(0, (Math.abs(lastEnemyVelocity) / 2 - 1), 3);
		}
		lastEnemyVelocity = e.getVelocity();

		// energy drop taken as bullet power
		double enemyDelta = Tools.fix(enemyEnergy - e.getEnergy() - wallCollisionDamage, 1);
		double bulletSpeed = 20 - 3 * enemyDelta;

		// time since our lateral velocity last changed
		if (Math.abs(Math.abs(lateralVelocity) - Math.abs(lastLateralVelocity)) > 0.9D) {
			timeOfVChange = currentTime;
		}
		double accelTime = currentTime - timeOfVChange;

		// flush stats to surf scan log
		double wallF = getWallDistance(enemyLocation, absoluteBearing + Math.PI, direction, distance);
		double wallR = getWallDistance(enemyLocation, absoluteBearing + Math.PI, -direction, distance);
		lastRaw = new RawStats(distance, accelTime, Math.abs(lateralVelocity), wallF, wallR, patternShort);
		moveList.add(0, new surfScan(enemyLocation, absoluteBearing + Math.PI, direction, lastRaw));

		// the enemy fired: create a wave
		if (enemyDelta > 0 && enemyDelta <= Rules.MAX_BULLET_POWER && moveList.size() > 2) {
			manager.makeWave(moveList.get(1).origin, moveList.get(2).raw, moveList.get(2).absoluteBearing, moveList.get(2).direction, bulletSpeed, currentTime - 1, true);
		}
		// save the energy
		enemyEnergy = e.getEnergy();
		lastLateralVelocity = lateralVelocity;
		enemyDistance = distance;
	}

	// danger of a wave when moving in the given direction
	public double checkDanger(VirtualWave vw, double direction) {
		// Guess factor of where we would be when this wave arrives if we kept orbiting in this
		// direction.
		double factor = vw.getFactor(predictPosition(vw, direction));

		double distance;

		Iterator<double[]> sit = manager.getBestFactorList(vw.raw).iterator();
		if (!sit.hasNext()) {
			// With no learned entries only the base term is returned.
			return lastSmooth<=(Math.PI/5) ? 0 : 10;
		}
		distance = vw.distanceTo(myLocation);
		
		int cIndex = 0;
		double cDistance = Integer.MAX_VALUE;
		double [] bestList = {0};
		// entry with the factor closest to the predicted one
		while (sit.hasNext()) {
			// Keeps the entry whose first value is closest to the predicted factor: for factor 0.3
			// and entries 0.1, 0.25 and 0.5, 0.25 wins with gap 0.05.
			double[] data = sit.next();
			
			double nDistance = Math.abs(data[0] - factor);
			if (nDistance < cDistance) {
				cDistance = nDistance;
				bestList = data;
			}
		}
		
		
		// An entry with no second value scores 1.0; the total grows with that score and as the
		// wave's origin gets closer to us.
		double bestScore = bestList.length > 1 ? bestList[1] : 1.0;
		return (lastSmooth<=(Math.PI/5) ? 0 : 10) + 10 / distance + 1.0 / (Math.abs(cIndex - 24.0) + 1.0) + 2 * bestScore;
	}

	public void onHitByBullet(HitByBulletEvent e) {
		// learn the factor where the bullet hit
		Point2D.Double location = new Point2D.Double(e.getBullet().getX(), e.getBullet().getY());
		// Reports where the bullet was, the current tick and the bullet's speed to the manager.
		manager.registerHit(location, bot.getTime(), e.getVelocity());
	}

	public void onBulletHitBullet(BulletHitBulletEvent e) {
		Bullet hitBullet = e.getHitBullet();
		Point2D.Double location = new Point2D.Double(hitBullet.getX(), hitBullet.getY());
		manager.registerHit(location, bot.getTime(), hitBullet.getVelocity());
	}

	public void onBulletHit(BulletHitEvent e) {
		// Lowers enemyEnergy by the damage our bullet dealt, so the next scan does not read that
		// drop as an enemy shot.
		double power = e.getBullet().getPower();
		// Power 3 gives 12 + 4 = 16, and power 0.5 gives 2.
		enemyEnergy -= (4 * power + Math.max(2 * power - 2, 0));
	}

	public static double getWallDistance(Point2D.Double source, double heading, double _direction, double distance) {
		double headingIncrement = 0.05D * _direction;
		double enemyHeading = heading;
		Point2D.Double nextLocation = null;
		// Starts at -1 because the count rises before each test: a first step already outside
		// returns 0, and the cap limits the result to 22.
		double wallDistance = -1.0D;
		do {
			enemyHeading += headingIncrement;
			nextLocation = Tools.project(source, enemyHeading, distance);

			wallDistance++;
		} while (battlefield.contains(nextLocation) && (wallDistance < 22));
		return wallDistance;
	}

	protected static double dynamicDistance(double distance, double direction) {
		// Offset from the away-pointing bearing: under 131.25 it is 0.5 rad, under 262.5 it is
		// 0.7, under 525 it is 1.1, all tilting away; above 525 it is 1.7, tilting toward; exactly
		// 525 keeps PI/2, a pure orbit.
		double bestDistance = 7*75D;
		double attackAngle = Math.PI / 2;
		if (distance < bestDistance / 4D) {
			attackAngle = 0.5;
		} else if (distance < bestDistance / 2D) {
			attackAngle = 0.7;
		} else if (distance < bestDistance / 1D) {
			attackAngle = 1.1;
		} else if (distance > bestDistance / 1D) {
			attackAngle = 1.7;
		}

		return attackAngle * direction;
	}
	private Point2D.Double predictPosition(VirtualWave vw, double direction) {

		// Simulates our motion tick by tick from the current state, orbiting the wave's origin
		// with the same dynamicDistance and wallSmoothing as execute().
		Point2D.Double predictedPosition = (Point2D.Double) myLocation.clone();
		double predictedVelocity = bot.getVelocity();
		double predictedHeading = bot.getHeadingRadians();

		int counter = 0;

		double lastDistance = vw.distanceTo(myLocation);
		long time = bot.getTime();

		do {

			double moveAngle = wallSmoothing(predictedPosition, vw.bearingTo(predictedPosition) + dynamicDistance(lastDistance, direction), direction) - predictedHeading;

			double moveDirection = 1;

			// A target more than 90 degrees off is reached by driving backwards along the opposite
			// heading.
			if (Math.cos(moveAngle) < 0) {
				moveAngle += Math.PI;
				moveDirection = -1;
			}

			moveAngle = Utils.normalRelativeAngle(moveAngle);

			// maxTurning is built in like this, you can't turn more then this in one tick
			double maxTurning = Math.PI / 720d * (40d - 3d * Math.abs(predictedVelocity));
			// At speed 8 the limit is PI/720 * 16, 4 degrees; standing still it is 10 degrees.
			predictedHeading = Utils.normalRelativeAngle(predictedHeading + Tools.limit(-maxTurning, moveAngle, maxTurning));
			
			// Accelerating or starting from rest adds 1 a tick; moving against the current
			// velocity removes Rules.DECELERATION.
			predictedVelocity += (predictedVelocity * moveDirection >= 0) ? moveDirection : (Rules.DECELERATION * moveDirection);
			predictedVelocity = Tools.limit(-Rules.MAX_VELOCITY, predictedVelocity, Rules.MAX_VELOCITY);

			predictedPosition = Tools.project(predictedPosition, predictedHeading, predictedVelocity);

			counter++;

			// The loop stops once the wave, advanced one tick more than simulated, has reached the
			// predicted position, or after 50 ticks.
			lastDistance = vw.distanceTo(predictedPosition);

		} while (lastDistance >= vw.getDistance(time) + counter * vw.speed + vw.speed && counter < 50);

		return predictedPosition;
	}

	// draws the waves in flight
	public void onPaint(Graphics2D g) {
		if (lastRaw == null) {
			return;
		}
		long currentTime = bot.getTime();
		for (int i = 0; i < manager.size(); i++) {
			VirtualWave w = manager.getWave(i);
			List<double[]> list = manager.getUnsortedFactorList(w.raw);
			if (w == null) {
				return;
			}
			double distance = w.getDistance(currentTime);
			// Each wave is drawn as a circle of its travelled distance less one tick's movement,
			// the last in the manager's list in white and the others gray.
			int radius = (int) (distance - w.speed);
			int x = (int) (w.origin.x - radius), y = (int) (w.origin.y - radius);
			g.setColor(Color.gray);
			if (i == manager.size() - 1) {
				g.setColor(Color.white);
			}
			g.drawOval(x, y, radius * 2, radius * 2);
			double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
			for (int j = 0; j < list.size(); j++) {
				double val = list.get(j)[1];
				if (val < min) {
					min = val;
				}
				if (val > max) {
					max = val;
				}
			}
		}
	}

	// wall smoothing
	protected double wallSmoothing(Point2D p, double startAngle, double orientation) {
		double x = p.getX(), y = p.getY();
		double WALL_STICK = 160;
		double angle = startAngle;
		// Adds back the 36 inset to get the full field size, since the wall distances below
		// subtract 18 themselves.
		double _bfHeight = battlefield.getHeight() + 36, _bfWidth = battlefield.getWidth() + 36;
		double testX, testY, wallDistanceX, wallDistanceY, testDistanceX, testDistanceY, adjacent = 0;

		// Adding 4*PI keeps the angle positive, so the (int) casts below round down to whole
		// multiples of PI.
		angle += 4*Math.PI;
		testX = x + Math.sin(angle) * (WALL_STICK);
		testY = y + Math.cos(angle) * (WALL_STICK);
		wallDistanceX = Math.min(x - 18, _bfWidth - x - 18);
		wallDistanceY = Math.min(y - 18, _bfHeight - y - 18);
		testDistanceX = Math.min(testX - 18, _bfWidth - testX - 18);
		testDistanceY = Math.min(testY - 18, _bfHeight - testY - 18);
		int iterations = 0;
		// Up to 25 times, while the point 160 ahead lies outside the inset field, the angle is
		// snapped to the wall being crossed and turned by acos(wall distance / 160) plus 0.005 in
		// the orbit direction; 80 from the wall gives about 1.052 rad.
		while (!battlefield.contains(testX, testY) && iterations++ < 25) {
			if (testDistanceY < 0 && (testDistanceY < testDistanceX)) {
				// Crossing the top or bottom: snap to the nearest multiple of PI, straight north
				// or south.
				angle = (int) ((angle + Math.PI / 2) / Math.PI) * Math.PI;
				adjacent = Math.abs(wallDistanceY);
			} else if (testDistanceX < 0 && (testDistanceX <= testDistanceY)) {
				// Crossing a side: snap to east or west, whichever matches the sign of the angle's
				// x component.
				angle = (int) ((angle + 0) / Math.PI) * Math.PI + Math.PI / 2;
				adjacent = Math.abs(wallDistanceX);
			}
			angle += orientation * (Math.abs(Math.acos(adjacent / (WALL_STICK))) + 0.005);

			testX = x + Math.sin(angle) * (WALL_STICK);
			testY = y + Math.cos(angle) * (WALL_STICK);
			testDistanceX = Math.min(testX - 18, _bfWidth - testX - 18);
			testDistanceY = Math.min(testY - 18, _bfHeight - testY - 18);
		}

		return angle;
	}
}
