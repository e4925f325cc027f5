/*
 * Keeps every race entity in one fixed pool of 1000 slots. spawnObject builds a plain object or a
 * vehicle subclass by kind and places it in the first inactive slot or at the end. RaceGame calls
 * updateAll once per tick, which checks pairs for collisions, retires objects left behind the
 * player and ticks the rest. drawAll runs each frame and draws by kind, so later kinds land on
 * top. Positions use x across the road, mirrored on screen, and depth along it, and screen
 * placement is computed relative to the object at RaceGame.playerIndex.
 */
package race;

import javax.microedition.lcdui.Graphics;

import xplatform.Platform;

class GameObject {

	public static final int OBJECT_PLAYER_OBJECT = 0;
	public static final int OBJECT_RIVAL_OBJECT = 1;
	public static final int OBJECT_DECORATION_OBJECT = 2;
	public static final int OBJECT_SCENE_OBJECT = 3;
	public static final int OBJECT_TRAFFIC_OBJECT = 5;
	
	/**
	 * Slots below count may hold inactive objects awaiting reuse; slots at count and above are
	 * null.
	 */
	public static GameObject[] objects = new GameObject[1000];
	public static int count = 0;
	public static final int[] drawOrder = new int[] {
			OBJECT_DECORATION_OBJECT, OBJECT_SCENE_OBJECT, OBJECT_TRAFFIC_OBJECT,
			OBJECT_RIVAL_OBJECT, OBJECT_PLAYER_OBJECT, 4
		};

	protected int kind;
	protected boolean scrolling = false;
	private boolean active = false;
	private int imageIndex;
	protected int depth;
	protected int x;
	protected int width;
	protected int height;
	
	public static int spawn(int kind, int imageIndex,
			int x, int depth, int width, int height) {
		return spawnObject(kind, imageIndex, x, depth, width, height, -1, -1, -1, -1);
	}

	public static void clearAll() {
		for (int i = 0; i < count; i++) {
			objects[i] = null;
		}
		count = 0;
	}
	
	public static int spawnObject(int kind, int imageIndex,
			int x, int depth, int width, int height, 
			int speed, int steer, int speedFactor, int accel) {
		
		// The full check comes before the scan for inactive slots, so once all 1000 slots have
		// been used this returns -1 even if some are inactive.
		if (count == objects.length) 
			return -1;
		
		// The slot at count is null here, so the null checks below tell whether an earlier case
		// already built the object: the player case builds a PlayerCar that the next two cases
		// keep, a rival gets a RivalCar and traffic a plain Vehicle.
		GameObject obj = objects[count];
		
		// Car kinds fall through to share the vehicle setup
		switch (kind) {
			case OBJECT_PLAYER_OBJECT: 
				obj = new PlayerCar(); 
				((Vehicle) obj).setTopSpeed(64);
				((Vehicle) obj).mass = 100;
				((Vehicle) obj).setStunned(true);
			case OBJECT_RIVAL_OBJECT: 
				if (obj == null) {
					obj = new RivalCar();
					((RivalCar) obj).setTopSpeed(64);
					((Vehicle) obj).mass = 100;
					((Vehicle) obj).setStunned(true);
				}
			case OBJECT_TRAFFIC_OBJECT: 
				if (obj == null) {
					obj = new Vehicle(); 
					((Vehicle) obj).setTopSpeed(48);
					((Vehicle) obj).mass = 1;
				}
				((Vehicle) obj).speed = speed;
				((Vehicle) obj).steer = steer;
				((Vehicle) obj).speedFactor = speedFactor;
				((Vehicle) obj).accel = accel;
				break;
			default:
				obj = new GameObject();
				break;
		}
		
		obj.kind = kind;
		obj.imageIndex = imageIndex;
		obj.x = x;
		obj.depth = depth;
		// A size of -1 is taken from the image.
		obj.height = (height == -1) ? Platform.imageHeight(imageIndex) : height;
		obj.width = (width == -1) ? Platform.imageWidth(imageIndex) : width;
		obj.setScrolling(false);
		obj.active = true;
		
		// Reuses the lowest inactive slot, so an index stays tied to its object only while that
		// object stays active.
		for (int index = 0; index < count; index++) {
			if (!objects[index].active) {
				objects[index] = obj;
				return index;
			}
		}
			
		objects[count] = obj;
		count++;
		return count - 1;
	}
	
	/**
	 * Each active object is paired with every later active slot. Collisions are handled only within
	 * -50..300 depth of the player, and only when object i is a vehicle, which makes the cast
	 * below hold.
	 */
	public static void updateAll() {
		for (int i = 0; i < count; i++)
			if (objects[i].active) {
				for (int j = i + 1; j < count; j++) {
					int dist = objects[j].getDepth() - objects[RaceGame.playerIndex].getDepth();
					if (objects[j].active && dist > -50 && dist < 300 && objects[i].canCollide()) {
						// Image 29 is the row RaceGame spawns once distance passes 8000; the
						// player coming within 20 depth of one sets collided, which ends the
						// level.
						if (((i == RaceGame.playerIndex && objects[j].imageIndex == 29)
							|| (j == RaceGame.playerIndex && objects[i].imageIndex == 29))
							&& Math.abs(dist) < 20) {
							RaceGame.collided = true;
							RaceGame.collisionTime = System.currentTimeMillis();
						}
						else if (!((Vehicle) objects[i]).isStunned()
							&& objects[i].imageIndex != 29 && objects[j].imageIndex != 29)
							resolveCollision((Vehicle) objects[i], objects[j]);
					}
					// Objects more than 30 depth behind the player free their slot unless they are
					// scrolling tiles or the rival; only slots after i are checked, so slot 0 is
					// never retired here.
					if (dist < -30 && !objects[j].isScrolling() && objects[j].kind != OBJECT_RIVAL_OBJECT)
						objects[j].active = false;
				}
				objects[i].tick();
			}
	}

	/**
	 * Compares the overlap of both boxes, in x and in depth, with the car's own size to choose a
	 * response.
	 */
	private static void resolveCollision(Vehicle car, GameObject other) {
		int x1 = car.x;
		int y1 = car.depth;
		int x2 = other.x;
		int y2 = other.depth;
		int w1 = car.width;
		int h1 = car.height;
		int w2 = other.width;
		int h2 = other.height;
		int xCollDistance = Math.min(x1 + w1, x2 + w2) - Math.max(x1, x2); 
		int yCollDistance = Math.min(y1 + h1, y2 + h2) - Math.max(y1, y2);
		
		if (xCollDistance > 0 && yCollDistance > 0) {
			if (other.canCollide()) {
				int yRatio = yCollDistance * 100 / h1;
				int xRatio = xCollDistance * 100 / w1;
				// Relatively less overlap in depth means a rear contact: with h1 20, w1 16 and
				// overlaps of 4 and 8, yRatio 20 is below xRatio 50, so whichever has the smaller
				// depth, the one behind, stops.
				if (yRatio < xRatio) {
					if (y1 < y2) 
						car.speed = 0;
					else
						((Vehicle) other).speed = 0;
				}
				else {
					// Otherwise it is side contact: each is pushed apart by half the overlap plus
					// one, so an overlap of 8 moves each by 5, and the harder-steering car passes
					// its steer to the other and straightens.
					xCollDistance = xCollDistance / 2 + 1;
					if (x1 < x2) {
						car.x -= xCollDistance;
						other.x += xCollDistance;
					}
					else {
						car.x += xCollDistance;
						other.x -= xCollDistance;
					}
					int steer1 = car.steer;
					int steer2 = ((Vehicle) other).steer;
					if (Math.abs(steer1) < Math.abs(steer2)) {
						car.steer = steer2;
						((Vehicle) other).steer = 0;
					}
					else {
						car.steer = 0;
						((Vehicle) other).steer = steer1;			
					}
				}
			}
			else {
				// An object that cannot collide, such as roadside scenery, turns the car back by
				// negating its speed and steer.
				car.speed = -car.speed;
				car.steer = -car.steer;
			}
		}
	}
	
	public static void drawAll(Graphics g) {
		for (int j = 0; j < drawOrder.length; j++)
			for (int i = 0; i < count; i++) {
				if (objects[i].active && objects[i].kind == drawOrder[j]) {
					objects[i].draw(g);
				}
			}
	}
	
	protected void tick() {
	}

	/**
	 * Also sets RaceGame.place from the player-rival depth gap on every draw, and leaves it
	 * unchanged once collided is set.
	 */
	protected void draw(Graphics g) {		
		g.setColor(0xff0000);

		int dist = objects[RaceGame.playerIndex].getDepth() - 
			objects[RaceGame.enemyIndex].getDepth();
		
		if (!RaceGame.collided)
			if (dist >= 0)
				RaceGame.place = 1;
			else
				RaceGame.place = 2;
	
		// Screen y relative to the player's camera
		// The player always lands at screenHeight - 40. Scrolling tiles repeat every height units
		// of the player's depth.
		int screenY = Platform.screenHeight() - 8 - 32 - depth + (scrolling ?
			objects[RaceGame.playerIndex].getDepth() % height :
			(kind == GameObject.OBJECT_PLAYER_OBJECT ? 
				depth : objects[RaceGame.playerIndex].getDepth()));

		// For the rival, marker image 13 is drawn near the top when it is further ahead than the
		// screen shows, and image 14 near the bottom when it is more than 40 behind.
		if (this instanceof RivalCar) {
			if (dist < - Platform.screenHeight() + Platform.imageHeight(4))
				Platform.drawImage(g, 13, (Platform.screenWidth() >> 1) - objects[RaceGame.enemyIndex].x, Platform.imageHeight(4), 0);
			if (dist > 40)
				Platform.drawImage(g, 14, (Platform.screenWidth() >> 1) - objects[RaceGame.enemyIndex].x, Platform.screenHeight() - 10, 0);
		}
		
		// An object 100 deeper than the player lands 100 pixels above the player's screenHeight -
		// 40 and is drawn only while part of it can be on screen; its screen x is half the width
		// minus x.
		if (screenY > -height && screenY < Platform.screenHeight()) 
			Platform.drawImage(g, imageIndex, (Platform.screenWidth() >> 1) - x, screenY, 0);		
	}

	public int getDepth() {
		return depth;
	}
	
	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}
	public boolean isScrolling() {
		return scrolling;
	}
	protected boolean canCollide() {
		return kind == GameObject.OBJECT_PLAYER_OBJECT 
			|| kind == GameObject.OBJECT_RIVAL_OBJECT
			|| kind == GameObject.OBJECT_TRAFFIC_OBJECT;
	}
}
