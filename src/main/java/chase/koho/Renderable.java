package chase.koho;

import java.awt.Graphics2D;

/**
 * One debug drawing, queued on ProtoAcc.paint and drawn once by Prototype.onPaint.
 */
public interface Renderable {
	void render(Graphics2D g);
}
