/*
 * Runs a real three-round battle of the built robot against sample.Walls on a local Robocode
 * engine and checks the result afterwards. An anonymous listener fills the test's fields as turns
 * end: per round, the robot's console text and the length of the path it drove, plus its body
 * colour. When the battle completes, it stores the results. The assertions read these fields once
 * runBattle returns.
 */
package chase.koho;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * The robot as Robocode loads it from the built classes (target/robots), against a sample robot
 * that fires back.
 */
class BattleTest {
	private static final int	ROUNDS		= 3;
	/**
	 * The name the snapshots and results report for the robot; joined with sample.Walls it also
	 * selects the two robots from the local repository.
	 */
	private static final String	ROBOT		= "chase.koho.Prototype*";

	/**
	 * Indexed by the snapshot's round number, which starts at 0, so both arrays hold exactly
	 * ROUNDS entries.
	 */
	private final StringBuilder[]	console	= new StringBuilder[ROUNDS];
	private final double[]			moved	= new double[ROUNDS];
	private final Map<String, BattleResults> results = new HashMap<String, BattleResults>();
	private int						bodyColor;

	@Test
	void fightsWallsForThreeRounds() {
		RobocodeEngine engine = new RobocodeEngine(new File("target"));
		engine.addBattleListener(new BattleAdaptor() {
			// A lastX of -1 means there is no position yet this round, so the first turn adds no
			// distance.
			private double	lastX	= -1, lastY;

			@Override
			public void onTurnEnded(TurnEndedEvent event) {
				int round = event.getTurnSnapshot().getRound();
				for (IRobotSnapshot robot : event.getTurnSnapshot().getRobots()) {
					if (robot.getName().equals(ROBOT)) {
						if (console[round] == null) {
							console[round] = new StringBuilder();
							// Resetting here keeps the jump from the last round's end to the new
							// start position out of the distance.
							lastX = -1;
						}
						console[round].append(robot.getOutputStreamSnapshot());
						if (lastX >= 0) {
							// Straight-line step between consecutive turns; for example, (100,
							// 100) to (103, 104) adds 5.
							moved[round] += Math.hypot(robot.getX() - lastX, robot.getY() - lastY);
						}
						lastX = robot.getX();
						lastY = robot.getY();
						// Overwritten on every turn, so the assertion sees the colour from the
						// last turn seen.
						bodyColor = robot.getBodyColor();
					}
				}
			}

			@Override
			public void onBattleCompleted(BattleCompletedEvent event) {
				for (BattleResults result : event.getIndexedResults()) {
					// Keyed by team leader name so results.get(ROBOT) finds the robot's own row.
					results.put(result.getTeamLeaderName(), result);
				}
			}
		});
		// The true argument makes runBattle wait until the battle is over, so the listener has
		// filled every field before the assertions run.
		engine.runBattle(new BattleSpecification(ROUNDS, new BattlefieldSpecification(800, 600), engine.getLocalRepository(ROBOT + ",sample.Walls")), true);
		engine.close();

		assertTrue(results.get(ROBOT).getBulletDamage() > 0, "the gun hits");
		assertEquals(Constants.bodyColor.getRGB(), bodyColor);
		for (int round = 0; round < ROUNDS; round++) {
			String text = console[round].toString();
			// More than 500 of path per round shows the movement ran in each round, not only the
			// first.
			assertTrue(moved[round] > 500, "moves in round " + (round + 1) + ": " + moved[round]);
			assertTrue(text.contains("KGun round " + (round + 1) + ": "), text);
			assertFalse(text.contains("Exception"), text);
		}
	}
}
