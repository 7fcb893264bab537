/*
 * Keeps one short-lived effect. show places it and starts the timer, tick counts the timer down
 * and lifts the effect, and draw passes its position and a per-style palette row to the renderer.
 */
package unnamed;

/**
 * Timed effect. show starts a 400-unit timer, and it stays drawable while alive.
 */
public class Particle {
	private boolean visible;
	private boolean alive = false;
	private Vec3 position = new Vec3();
	private Vec3 offset = new Vec3();
	private int timer = 0;
	private TexturedAppearance model;
	private int style = 0;

	private static int[] colorBuffer = { 0, 0, 0 };
	/**
	 * These rows are static, so every particle shares them, and draw overwrites the first two
	 * entries of the style's row on each call.
	 */
	private static int[][] paletteTable = {
			{ 240, 240, 0, 240, 192, 255, 207, 32 },
			{ 400, 400, 0, 128, 71, 152, 95, 32 } };

	public Particle(TexturedAppearance model) {
		this.model = model;
	}

	public void tick(int elapsed) {
		visible = false;
		// visible records whether the last tick advanced time, and draw applies the offset only
		// then.
		if (elapsed > 0) {
			visible = true;
		}
		if (timer > 0) {
			timer -= elapsed;

			position.vy += elapsed;
			if (timer <= 0) {
				timer = 0;
				alive = false;
			}
		}
	}

	public boolean isAlive() {
		return alive;
	}

	public void show(Vec3 position, Vec3 offset, int style) {
		alive = true;
		timer = 400;
		this.position.copyFrom(position);
		if (offset != null) {
			this.offset.copyFrom(offset);
		} else {
			this.offset.setComponents(0, 0, 0);
		}
		this.style = style;
	}

	public void draw(SceneRenderer renderer, int index) {
		if (model != null && alive) {
			// The buffer takes the position before the offset is added, so the offset first shows
			// on the next draw.
			colorBuffer[0] = position.vx;
			colorBuffer[1] = position.vy;
			colorBuffer[2] = position.vz;
			if (visible) {
				position.add(offset);
			}

			switch (style) {
			default:
				break;
			case 0:
				switch (index) {
				case 0:
					// Subtraction binds before the shift, so this is timer*2, falling from 800 to
					// 0.
					paletteTable[style][0] = paletteTable[style][1] = 400 - (400 - timer) << 1;
					renderer.drawQuadsLit(1, colorBuffer, model,
							paletteTable[style], 8);
					return;
				case 1:
					// This is (400 - timer)*4, growing from 0 to 1600.
					paletteTable[style][0] = paletteTable[style][1] = 400 - timer << 2;
					renderer.drawQuadsLit(1, colorBuffer, model,
							paletteTable[style], 8);
					return;
				default:
					renderer.drawQuadsLit(1, colorBuffer, model,
							paletteTable[style], 8);
					return;
				}
			case 1:
				// Ranges from 600 to 1000, with entry 1 set 100 higher.
				paletteTable[style][0] = paletteTable[style][1] = 400 - timer + 600;
				paletteTable[style][1] += 100;
				if (paletteTable[style][1] > 4096) {
					paletteTable[style][1] = 0;
				}
				break;
			}

			renderer.drawQuadsLit(1, colorBuffer, model,
					paletteTable[style], 8);
		}
	}
}
