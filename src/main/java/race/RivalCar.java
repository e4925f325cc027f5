/*
 * Drives the rival with rubber-band speed and simple steering. In any mode but 0 the top speed is
 * 64 - dist / 15, so 150 ahead gives 54 and 150 behind gives 74. In mode 0 it is 61 when ahead and
 * 67 when behind.
 */
package race;

class RivalCar extends PlayerCar {
	
	private int mode;
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public void tick() {
		int dist = depth - objects[RaceGame.playerIndex].depth;
		if (mode != 0) 
			setTopSpeed(64 - dist / 15);
		else
			if (dist < 0)
				setTopSpeed(67);
			else
				setTopSpeed(61);
		super.tick();
		// Except in mode 2, steering runs only when the millisecond clock modulo 50 is 40 or more.
		// It then recentres past ±48, else dodges a colliding object between minDist and twice
		// that ahead, else drifts back inside ±24.
		if (mode != 2 && System.currentTimeMillis() % 50 < 40)
			return;
		boolean control = false;
		int minDist = mode == 0 ? speed / 3 : speed / 2;
		if (x < -48) {
			steer = 5;
			control = true;
		} else if (x > 48) {
			steer = -5;
			control = true;
		}
		
		if (!control)
			for (int i = 0; i < count; i++) {
				int ddepth = objects[i].depth - depth; 
				if (!control 
					&& ddepth > minDist && ddepth < minDist * 2 
					&& objects[i].kind != GameObject.OBJECT_RIVAL_OBJECT
					&& objects[i].canCollide()) {
						int otherSteer = ((Vehicle) objects[i]).steer;
						int x1 = x - width / 2;
						int x2 = objects[i].x - objects[i].width / 2;
						if (x1 >= x2 && x - width <= objects[i].x) {
							if (otherSteer > 0) 
								steerLeft(); 
							else {
								steerRight();
								steerRight();
							}							
							control = true;
						} else if (x > objects[i].x - objects[i].width && x1 < x2) {
							if (otherSteer < 0) 
								steerRight();
							else {
								steerLeft();
								steerLeft();
							}
							control = true;
						}
					}
			}
		if (!control) {
			if (x > 24) 
				steerLeft();
			else if (x < -24) 
				steerRight();
		}
	}
}
