package chase.koho;

import java.awt.geom.Rectangle2D;
import java.util.Queue;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;

/**
 * Base of the robot's parts. Robocode builds a new robot each round, so Prototype rebinds these
 * shared statics every round.
 */
public abstract class ProtoAcc {
	public static AdvancedRobot		bot;
	// drained by Prototype.onPaint
	public static Queue<Renderable>	paint;
	public static Rectangle2D.Double	field;

	// once a tick, before the robot's execute()
	public abstract void execute();

	public abstract void onScannedRobot(ScannedRobotEvent e);

	// when the robot dies or wins
	public abstract void onRoundEnd();
}
