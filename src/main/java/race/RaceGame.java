/*
 * Runs one race level as static state. startLevel resets the object pool, spawns the player and
 * rival cars and the roadside tiles, prerenders the ground and leaves the level on its info
 * message. Engine feeds handleKey on every tick, and handleKey advances a small state machine of
 * info, in game, ended and won. While it runs, it spawns scenery and traffic by distance and
 * updates all objects. render draws the current state from the same fields, so it depends on
 * startLevel having run.
 */
package race;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import xplatform.Platform;

class RaceGame {
	
	private static final int STATE_IN_GAME = 1;
	private static final int STATE_LEVEL_ENDED = 3;
	private static final int STATE_LEVEL_WON = 4;
	private static final int STATE_INFO = 5;
	
	private static int state, level, stage;
	private static Vector messages = null;
	private static int sceneId;
	private static Image[] groundImages = new Image[2];
	
	protected static Image[] tileImages = new Image[17];

	public static final Random rng = new Random(System.currentTimeMillis());
	private static Vector pending = null;
	private static boolean loaded = false;
	static final Vector[] lists = new Vector[3];
	
	public static int playerIndex = 0;
	public static int enemyIndex = 1;
	public static int roadTile = 2;
	public static int grassTile = 3;
	public static int bushTile = 4;
	public static int finishTile = bushTile + 2;

	private static int lastTreeSpawn = 0;
	private static int treeInterval = 150;
	private static int lastTrafficSpawn = 0;
	private static int trafficInterval = 150;
	
	static long startTime = System.currentTimeMillis();
	public static long raceTime = 120000;

	private static Image roadImage;
	
	private static boolean finishSpawned = false;
	private static boolean finished;

	public static boolean collided;
	
	// Value of System.currentTimeMillis upon collision
	public static long collisionTime;
	
	// Current place among all
	public static int place;

	private static Image stageImage = null;
	private static Image trackImage = null;
	
	static boolean startLevel(int _stage, int _level) {
		stage = _stage;
		level = _level;
		messages = null;		
		finishSpawned = false;
		collided = false;
		finished = false;
		
		sceneId = Platform.imageHeight(9);

		loadImages();
		
		GameObject.clearAll();
		
		// State 0 matches none of the named states; showMessage below moves it to STATE_INFO,
		// where objects are not updated, so the stunned cars wait until the player confirms.
		state = 0;
		lastTreeSpawn = 0;
		treeInterval = 150;
		lastTrafficSpawn = 0;
		trafficInterval = 150;
		finishSpawned = false;
		
		collided = false;
		collisionTime = 0;
		finished = false;
		loaded = false;

		showMessage();
		
		// After clearAll the player always lands in slot 0 and the rival in slot 1, so the image
		// ids come out as 23 and 24.
		playerIndex = GameObject.spawnObject(GameObject.OBJECT_PLAYER_OBJECT, 
			23 + playerIndex, 16, -100, -1, -1, 0, 0, 100, 0);
		
		enemyIndex = GameObject.spawnObject(GameObject.OBJECT_RIVAL_OBJECT, 
			23 + enemyIndex, -16, -101, -1, -1, 0, 0, 100, 0);
		((RivalCar) GameObject.objects[enemyIndex]).setMode(stage);
		// The ground is prerendered 8 pixels taller than the screen so drawHud can shift it by the
		// player's depth modulo 8 without leaving a gap.
		roadImage = Image.createImage(Platform.screenWidth(), Platform.screenHeight() + 8);
		drawScrollingGround(roadImage.getGraphics());
		spawnRoadsides();
		
		return true;
	}

	private static void resumeCars() {
		((Vehicle) GameObject.objects[playerIndex]).setStunned(false);
		((Vehicle) GameObject.objects[enemyIndex]).setStunned(false);
		startTime = System.currentTimeMillis();
	}

	/**
	 * Three columns of scrolling tiles, road edges at x 56 and -48 and grass at 0, run from one
	 * tile above the screen to just past its bottom; being scrolling keeps them from being retired
	 * and wraps them by tile height.
	 */
	private static void spawnRoadsides() {
		for (int j = -1; j < Platform.screenHeight() / tileImages[roadTile].getHeight() + 1; j++) {
			int index = GameObject.spawn(GameObject.OBJECT_DECORATION_OBJECT, 
				23 + roadTile, 56, j * tileImages[roadTile].getHeight(), -1, -1);
			GameObject.objects[index].setScrolling(true);
			index = GameObject.spawn(GameObject.OBJECT_DECORATION_OBJECT, 
				23 + roadTile, -48, j * tileImages[roadTile].getHeight(), -1, -1);
			GameObject.objects[index].setScrolling(true);
			index = GameObject.spawn(GameObject.OBJECT_DECORATION_OBJECT, 
				23 + grassTile, 0, j * tileImages[grassTile].getHeight(), -1, -1);
			GameObject.objects[index].setScrolling(true);
		}
	}

	private static void loadImages() {
		for (int i = 0; i < 2; i++)
			groundImages[i] = Platform.getImage(21 + i);
		for (int i = 0; i < 5; i++)
			tileImages[i] = Platform.getImage(23 + i);
	}
	
	static void render(Graphics g) {
		try {
		switch (state) {
			case STATE_IN_GAME:
				drawHud(g);
				break;
			case STATE_LEVEL_ENDED:
			case STATE_INFO:
				drawHud(g);
				Popup.step(40);
				Popup.draw(g);
				break;
			// Shows a resource named from stage and level, PNG first and then JPG, cached until
			// the next confirming key clears it; if neither loads, drawImage throws, the outer
			// catch logs it and the load is tried again next frame.
			case STATE_LEVEL_WON:
				Engine.setTitle(stage + "." + level);
				if (stageImage == null) 
					try {
						stageImage = Image.createImage("/" + stage + "." + level + ".png");
					} catch (Exception ex) {
						try {
							stageImage = Image.createImage("/" + stage + "." + level + ".jpg");
						} catch (Exception ex2) {
							// Not found
						}
					}
				g.drawImage(stageImage, 0, 0, 0);
				break;
		}
		
		drawOverlay(g);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void drawHud(Graphics g) {
		try {
		g.drawImage(roadImage, 0, GameObject.objects[playerIndex].getDepth() % 8, 0);
		GameObject.drawAll(g);
		
		drawGrassStrip(g);
		
		Platform.drawString(g, place + "/2", Platform.screenWidth() - 1, 1, Graphics.RIGHT, 1);
		// Minutes and zero-padded seconds: 65000 ms gives 1:05.
		int seconds = (int) (raceTime / 1000 % 60); 
		Platform.drawString(g, raceTime / 1000 / 60 + ":" + (seconds < 10 ? "0" : "") + seconds, 
				1, 1, 0, 1);

		Platform.drawImage(g, 15, Platform.screenWidth() / 15, Platform.screenHeight() - Platform.screenHeight() / 10 - Platform.imageHeight(15), 0);
		// Image 16 is drawn over image 15 clipped to its lowest displayPercent pixels: with an
		// image height of 48 and speed 24, the lower 24 pixels show.
		int displayPercent = ((Vehicle) GameObject.objects[playerIndex]).speed * Platform.imageHeight(15) / 48;
		g.setClip(0, Platform.screenHeight() - Platform.screenHeight() / 10 - displayPercent, Platform.screenWidth(), Platform.screenHeight());
		Platform.drawImage(g, 16, Platform.screenWidth() / 15, Platform.screenHeight() - Platform.screenHeight() / 10 - Platform.imageHeight(15), 0);
		g.setClip(0, 0, Platform.screenWidth(), Platform.screenHeight());
		} catch (Exception ex) {
			
			}
	}

	/**
	 * The first call only builds the strip and draws nothing; image 4 is tiled across with its top
	 * quarter cut off, so a 16-pixel image leaves a 12-pixel strip.
	 */
	private static void drawGrassStrip(Graphics g) {
		if (trackImage == null) {
			int off = Platform.imageWidth(4);
			int offY = (Platform.imageHeight(4) >> 2);
			trackImage = Image.createImage(Platform.screenWidth(), Platform.imageHeight(4) - offY);
			Graphics gfx = trackImage.getGraphics();
			for (int i = 0; i < Platform.screenWidth(); i += off)
				Platform.drawImage(gfx, 4, i, -offY, 0);
		} else
			g.drawImage(trackImage, 0, 0, 0);
	}

	/**
	 * Tiles 8 pixels wide mirror outward from the centre column, using image 22 for the first 7
	 * columns, 56 units, the limit past which Vehicle slows a car, and image 21 beyond that.
	 */
	private static void drawScrollingGround(Graphics g) {
		for (int j = -1; j < Platform.screenHeight() / 8 + 2; j++)
			for (int i = -1; i < (Platform.screenWidth() >> 1) / 8 + 1; i++) {
				int tile = 0;
				if (i < 7) tile = 1;
				Platform.drawImage(g, 21 + tile, (Platform.screenWidth() >> 1) - i * 8 - 4, j * 8 - GameObject.objects[playerIndex].getDepth() % 8, 0);
				if (i != 0) {
					Platform.drawImage(g, 21 + tile, (Platform.screenWidth() >> 1) + i * 8 - 4, j * 8 - GameObject.objects[playerIndex].getDepth() % 8, 0);
				}
			}
	}

	private static void drawOverlay(Graphics g) {
	}
		
	/**
	 * Keys follow the MIDP codes: 48 is 0, the idle tick, 53 is 5, 42 is * and 35 is #. The info,
	 * won and ended branches return early, so objects are not updated while those screens show.
	 */
	static void handleKey(int key) {
		if (state == STATE_LEVEL_WON) {
			if (key == 53 || key == 42) {
				stageImage = null;
				level++;
				if (Engine.isLimitReached()) {
					Popup.step(-2);
					finished = true;
				}
				else {
					if (level == 3) { 
						Popup.current = Popup.create(messages, new int[] { 19 });
						Engine.scheduleState(Engine.STATE_NEXT_STAGE);
						finished = true;
					}
					else
						startLevel(stage, level);
				}
			}
			else if (key == 35) {
				Popup.open();
				finished = true;
			}
			return;
		} else if (state == STATE_INFO) {
			if (key == 42 || key == 53) {
				resumeCars();
				state = STATE_IN_GAME;
			}
			else if (key == 35) {
				finished = true;
				Popup.open();
			}
			return;
		} else if (state == STATE_LEVEL_ENDED && key != 48) {
			if (place == 1)
				state = STATE_LEVEL_WON;
			else if (key == 42 || key == 53)
				startLevel(stage, level);
			else if (key == 35)
				showMessage();
			return;
		} else if (!collided) {
			handleGameKey(key);
			raceTime = System.currentTimeMillis() - startTime;
		} else if (System.currentTimeMillis() - collisionTime > 500) {
			// Once the level has ended, idle ticks reach here again with collided still set; this
			// guard keeps the result popup, 18 for first place and 20 otherwise, from being
			// rebuilt on each tick.
			if (state != STATE_LEVEL_ENDED)
				Popup.current = Popup.create(messages, new int[] 
					{ place == 1 ? 18 : 20 });
			state = STATE_LEVEL_ENDED;
		}
		
		int dist = ((Vehicle) GameObject.objects[playerIndex]).getDistance();
		spawnScenery(dist);
		spawnTraffic(dist);
		GameObject.updateAll();
	}

	private static void showMessage() {
		// The message id follows stage and level: stage 1, level 2 gives 33.
		Popup.current = Popup.create(messages, new int[] { 28 + stage * 3 + level });
		state = STATE_INFO;
	}

	private static void handleGameKey(int key) {
		if (key == 48) 
			return;
		switch (key) {
			case 35:
				Engine.enterState(Engine.STATE_MENU);
				Popup.open();
				break;
			case 50:
				((PlayerCar) GameObject.objects[playerIndex]).applyFriction();
				((PlayerCar) GameObject.objects[playerIndex]).steer = 0;
				break;
			// The screen draws x mirrored, so key 4 raises the steering value
			case 52:
				((PlayerCar) GameObject.objects[playerIndex]).steerRight();
				break;
			case 54:
				((PlayerCar) GameObject.objects[playerIndex]).steerLeft();
				break;
			case 56:
				((PlayerCar) GameObject.objects[playerIndex]).brake();
				break;
		}
	}

	/**
	 * Traffic starts 1.5 screen heights ahead of the player, with x in -39..39, speed 13..36 and
	 * steer -1, 0 or 1; the next gap is drawn from 150..249 distance.
	 */
	private static void spawnTraffic(int dist) {
		if (dist - lastTrafficSpawn > trafficInterval) {
			int xOff = rng.nextInt() % 40;
			int index = GameObject.spawnObject(GameObject.OBJECT_TRAFFIC_OBJECT, 
				30 + Math.abs(rng.nextInt() % 5), xOff, 
				Platform.screenHeight() + (Platform.screenHeight() >> 1) + GameObject.objects[playerIndex].getDepth(), -1, 
				-1, 48 - Math.abs(rng.nextInt()) % 24 - 12, rng.nextInt() % 2, 100, 0);
			((Vehicle) GameObject.objects[index]).setTopSpeed(48);
			lastTrafficSpawn = dist;
			trafficInterval = Math.abs(rng.nextInt()) % 100 + 150;
		}
	}

	/**
	 * Scenery goes off the road 240 ahead of the player: a roll of 1..23 puts it at x 73..95 and
	 * one of -23..0 at -87..-64, with the next gap drawn from 8..57 distance.
	 */
	private static void spawnScenery(int dist) {
		if (dist - lastTreeSpawn > treeInterval) {
			int xOff = rng.nextInt() % 24;
			if (xOff > 0) xOff += 72; 
			else          xOff -= 64;
			GameObject.spawnObject(GameObject.OBJECT_SCENE_OBJECT,
				23 + Math.abs(rng.nextInt() % 2) + bushTile, xOff, 240 + GameObject.objects[playerIndex].getDepth(), 
				-1, -1, 0, 0, 100, 0);
			lastTreeSpawn = dist;
			treeInterval = Math.abs(rng.nextInt()) % 50 + 8;
		}
		// The finish row of 13 image-29 objects, i from -6 to 6, is spawned once past distance
		// 8000; the flag is set inside the loop but not tested there, so all 13 appear.
		if (dist > 8000 && !finishSpawned) {
			for (int i = -6; i < 6 + 1; i++) {
				GameObject.spawnObject(GameObject.OBJECT_DECORATION_OBJECT, 29, 
					i * Platform.imageWidth(29), 240 + GameObject.objects[playerIndex].getDepth(), -1, -1, 0, 0, 100, 0);
				finishSpawned = true;
			}
		}
	}

	public static boolean isFinished() {
		return finished;
	}
	
}
