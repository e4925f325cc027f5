/*
 * Player controls: steering moves in steps of 2 toward ±5, snapping to 0 first when reversing;
 * braking drops speed by 16, and each tick closes a sixteenth of the gap to topSpeed, so speed 0
 * rises to 4 at 64.
 */
package race;

class PlayerCar extends Vehicle {
	
	private static final int maxSteer = Vehicle.STEER_TABLE.length >> 1;

	public void steerLeft() {
		if (steer > 0) 
			steer = 0;
		else if (steer > -maxSteer + 1)
			steer -= 2;
		else
			steer = -maxSteer;	
	}

	public void steerRight() {
		if (steer < 0) 
			steer = 0;
		else if (steer < maxSteer - 1) 
			steer += 2;
		else
			steer = maxSteer;
	}
	
	public void brake() {
		speed -= 16;
	}

	public void applyFriction() {
		speed += (topSpeed - Math.abs(speed)) / 16;
	}

	protected void tick() {
		super.tick();
		applyFriction();
	}
	
}
