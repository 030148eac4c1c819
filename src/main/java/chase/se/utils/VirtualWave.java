package chase.se.utils;

import chase.dev.Tools;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import robocode.util.Utils;

/**
 * A wave for use with virtual guns
 */
public class VirtualWave {
	/**
	 * Where the wave originated from
	 */
	public Point2D.Double origin;
	public double absoluteBearing;
	public double speed;
	public double direction;
	public double weight;
	public long fireTime;
	public RawStats raw;
	public boolean active = true;
	// for caching distance
	protected long lastTime = 0;
	public double lastDistance = 0;

	/**
	 * The cached value holds for one tick. Distance grows linearly, e.g. speed 14, three ticks
	 * after fireTime gives 42.
	 */
	public double getDistance(long time) {
		if (time == lastTime) { return lastDistance; }
		lastTime = time;
		lastDistance = (time - fireTime) * speed;
		return lastDistance;
	}

	public double bearingTo(Point2D.Double target) {
		// Arguments are (dx, dy), so 0 points along +y and angles grow clockwise.
		return StrictMath.atan2(target.x - origin.x, target.y - origin.y);
	}

	public double distanceTo(Point2D.Double target) {
		return origin.distance(target);
	}

	protected List<Aimer> bullets = new ArrayList<Aimer>();

	/**
	 * add an aimer to this wave
	 */
	protected void addAimer(Aimer aimer) {
		bullets.add(aimer);
	}

	protected void clearAimers() {
		bullets.clear();
	}

	/**
	 * get the position of a specific bullet in this wave
	 */
	public Point2D.Double getBulletPosition(int index, long time) {
		Aimer aimer = bullets.get(index);
		aimer.setLocation(Tools.project(origin, absoluteBearing + aimer.aimerOffset, getDistance(time)));
		return aimer.bulletLocation;
	}

	protected boolean checkUse(int index) {
		return bullets.get(index).useAimer;
	}

	/** check if the given bot is hitting a given bullet */
	protected boolean checkHit(Point2D.Double target, int index, long time) {
		// 18x18 box centred on the target, 9 units each side.
		Rectangle2D.Double bot = new Rectangle2D.Double(target.x - 9, target.y - 9, 18, 18);
		if (bot.contains(getBulletPosition(index,time)) && checkUse(index)) {
			return true;
		}
		return false;
	}

	/** get list of aimers hitting a target */
	protected List<Aimer> checkHits(Point2D.Double target, long time) {
		List<Aimer> hits = new ArrayList<Aimer>();
		for (int i = 0; i < bullets.size(); ++i) {
			if (checkHit(target, i, time)) {
				hits.add(bullets.get(i));
			}
		}
		return hits;
	}

	/**
	 * get the guessfactor of this wave for a given target
	 * @param target point to which to calculate the guessfactor
	 * @return the guessfactor of the target
	 */
	public double getFactor(Point2D.Double target) {
		double enemyBearing = bearingTo(target);
		double bearingDifference = Utils.normalRelativeAngle(enemyBearing - absoluteBearing);
		double MaximumEscapeAngle = Tools.getMaxEscapeAngle(speed);
		// Dividing by the escape angle scales the offset so a full escape is ±1, and multiplying
		// by direction makes the sign follow the target's orbit. No clamping is done here.
		// Example: offset 0.4, escape angle 0.8, direction -1 gives -0.5.
		double guessFactor = bearingDifference / MaximumEscapeAngle * direction;
		return guessFactor;
	}
}
