/*
 * Moves a car each tick from its speed and steering, and slows it and turns it back when it passes
 * the 56-unit road half-width. For player and rival cars it turns a stall into a three-second
 * stun.
 */
package race;

import javax.microedition.lcdui.Graphics;

class Vehicle extends GameObject {

	protected int speed;
	protected int steer;
	protected int speedFactor;
	protected int accel;
	protected int distance;
	protected int topSpeed;
	protected int mass;

	protected static int[] STEER_TABLE = 
		new int[] { -20, -15, -13, -10, -5, 0, 5, 10, 13, 15, 20 };

	private static int spinFactor = 16;
	private long stallStart = -1;
	private boolean stunned;
	private long stunStart;
	
	/**
	 * Depth advances by speed / 8 per tick and x by speed times the table entry / 256: at speed 64
	 * and steer 5 that is 8 depth and 1280 / 256 = 5 sideways.
	 */
	protected void tick() {
		int delta = (speed * 128) >> 10;
		distance += delta;
		int sideways = speed * STEER_TABLE[steer + (STEER_TABLE.length >> 1)];
		x += sideways / 256;
		depth += delta;
		
		if (Math.abs(x) / 8 >= 7) {
			speedFactor = 75;
			steer = (-x / Math.abs(x)) * (STEER_TABLE.length >> 1);			
		} else
			speedFactor = 100;
		
		speed = (speed * speedFactor) / 100;
		
		if (this instanceof PlayerCar && distance > 100) {
			// A stall lasting more than 100 ms, after the first 100 distance, resets the car to
			// the centre, stopped and stunned.
			if (speed <= 0 && stallStart == -1)
				stallStart = System.currentTimeMillis();
			else if (stallStart != -1 && speed <= 0) {
				if (System.currentTimeMillis() - stallStart > 100) {
					speed = 0;
					steer = 0;
					x = 0;
					stunned = true;
					stunStart = System.currentTimeMillis();
					stallStart = -1;
				}
			} else
				stallStart = -1;
		}
	
		if (stunned && System.currentTimeMillis() - stunStart > 3000)
			stunned = false;
	}

	protected void draw(Graphics g) {
		// Blinks while stunned, drawing more often as the 3 s run out.
		int stunFrame = (int) (3000 - (System.currentTimeMillis() - stunStart)) / 10;
		if ((isStunned() && stunFrame > 0 && System.currentTimeMillis() % 300 > stunFrame)
			|| !isStunned())
			super.draw(g);
	}
	
	public void setStunned(boolean stunned) {
		if (stunned)
			stunStart = System.currentTimeMillis();
		this.stunned = stunned;
	}
	public boolean isStunned() {
		return stunned;
	}
	
	public int getDistance() {
		return distance;
	}
	
	public void setTopSpeed(int topSpeed) {
		this.topSpeed = topSpeed;
	}

}
