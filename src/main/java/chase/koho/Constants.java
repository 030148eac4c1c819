package chase.koho;

import java.awt.Color;

/**
 * The robot's colours, set by Prototype.run every round.
 */
public interface Constants {
	Color	bodyColor	= new Color(40, 60, 90);
	Color	gunColor	= new Color(90, 110, 140);
	Color	radarColor	= Color.lightGray;
	Color	scanColor	= new Color(120, 200, 255);
	Color	bulletColor	= Color.orange;
}
