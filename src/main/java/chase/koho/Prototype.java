/*
 * Runs a Robocode robot that hands each tick to a gun and a wave-surfing movement, both held in
 * static fields so they outlive a round. run() first wires the robot, the paint queue and the
 * battlefield into ProtoAcc's static fields. Each tick it spins the radar if no scan came
 * recently, then calls the gun's execute, the movement's execute and finally execute() to commit
 * their orders. Scans lock the radar and reach the movement before the gun; bullet events go only
 * to the movement and round end only to the gun.
 */
package chase.koho;

import chase.se.semove.AngelWings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.Queue;

import robocode.AdvancedRobot;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.WinEvent;
import robocode.util.Utils;

public final class Prototype extends AdvancedRobot implements Constants {
	/**
	 * Ticks since the last scan; onScannedRobot resets it to 0, and the post-increment test in
	 * run() lets two scanless ticks pass (values 0 and 1) before the radar spins on the third.
	 */
	private long											ticksSinceLastScan	= 1;
    /**
     * Renderables queued through ProtoAcc.paint are each drawn once and removed in onPaint.
     */
    Queue<Renderable>                                       paint               = new LinkedList<Renderable>();
	// the gun
	public static ProtoAcc kgun = new KGun();
	// the AngelWings movement
	public static AngelWings aw;
	@Override
	public void run() {
		setColors(Color.lightGray, Color.lightGray, Color.lightGray);
		// Gun and radar turn apart from body and gun, so the radar turn set in onScannedRobot is
		// not changed by them.
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		setBodyColor(bodyColor);
		setGunColor(gunColor);
		setRadarColor(radarColor);
		setScanColor(scanColor);
		setBulletColor(bulletColor);
		
		ProtoAcc.bot = this;
        ProtoAcc.paint = this.paint;
        ProtoAcc.field = new Rectangle2D.Double(0, 0, getBattleFieldWidth(), this.getBattleFieldHeight());
        // Built only once; later rounds reuse it, and newRound clears its per-round history.
        if(aw==null) {
			aw=new AngelWings(this);
		}
		aw.newRound();
		for(;;) {
			// spin the radar if the enemy was lost
			if (ticksSinceLastScan++ > 1) {
				setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
			}
			kgun.execute();
			aw.execute();
			execute();
		}
	}
	@Override
	
	public void onScannedRobot(ScannedRobotEvent e) {
		//lock onto the enemy
		double radar = Utils.normalRelativeAngle(e.getBearingRadians() + getHeadingRadians() - getRadarHeadingRadians());
		//Locks the radar on enemy if its within range
		//Scans past enemy to ensure you are tracking
		//Over scans if enemy moves too fast to guarantee tracking.
		double arcToScan = Math.atan(28.0 / e.getDistance());
		arcToScan = (arcToScan > Math.PI/4 ? Math.PI/4 : arcToScan);
		radar += radar < 0 ? -arcToScan : arcToScan;
		setTurnRadarRightRadians(radar);
		ticksSinceLastScan = 0;
		//Scan complete/lock complete
		aw.onScannedRobot(e);
		kgun.onScannedRobot(e);
		//scanning and fight activation complete
		
	}

	public final void onPaint(Graphics2D g) {
	      while(paint.peek() != null) {
	            paint.poll().render(g);
	        }
	      aw.onPaint(g);
	}
	@Override
	public void onBulletHit(BulletHitEvent e) {
		aw.onBulletHit(e);
	}
	@Override
	public void onBulletHitBullet(BulletHitBulletEvent e) {
		aw.onBulletHitBullet(e);
	}
	@Override
	public void onBulletMissed(BulletMissedEvent e) {
	}
	@Override
	public void onHitByBullet(HitByBulletEvent e) {
		aw.onHitByBullet(e);
	}
	@Override
	public void onHitRobot(HitRobotEvent e) {
	}
	@Override
	public void onHitWall(HitWallEvent e) {
	}
	@Override
	public void onRobotDeath(RobotDeathEvent e) {
	}
	public void onSkippedTurn(SkippedTurnEvent event) {
		out.println(event.getSkippedTurn() + ": Turn Skipped.");
	}
	@Override
	public void onDeath(DeathEvent e) {
		onRoundEnd();
	}
	@Override
	public void onWin(WinEvent e) {
		onRoundEnd();
	}
	
		
	public void onRoundEnd() {
		kgun.onRoundEnd();
	}

}
