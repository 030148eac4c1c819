package chase.dev;

import java.awt.geom.Point2D;

import robocode.Rules;

/**
 * Static helpers shared by the gun, the movement and the statistics. Angles are Robocode's: 0
 * points along +y and they grow clockwise.
 */
public final class Tools {

	private Tools() {
	}

	// the point distance away from source along angle
	public static Point2D.Double project(Point2D.Double source, double angle, double distance) {
		return new Point2D.Double(source.x + Math.sin(angle) * distance, source.y + Math.cos(angle) * distance);
	}

	// -1, 0 or 1
	public static double sign(double value) {
		return Math.signum(value);
	}

	// value rounded to that many decimal places
	public static double fix(double value, double decimals) {
		double scale = Math.pow(10, decimals);
		return Math.round(value * scale) / scale;
	}

	// value clamped into [min, max]
	public static double limit(double min, double value, double max) {
		return Math.max(min, Math.min(value, max));
	}

	// widest angle a robot at top speed 8 can reach before a bullet of this speed arrives
	public static double getMaxEscapeAngle(double bulletSpeed) {
		return Math.asin(Rules.MAX_VELOCITY / bulletSpeed);
	}

	// moves value toward sample, sample weighing weight against depth for value
	public static double rollingAverage(double value, double sample, double depth, double weight) {
		return (value * depth + sample * weight) / (depth + weight);
	}
}
