/*
 * Checks single game rules directly on the object pool, without an emulator, each test starting
 * from an empty pool. Objects are spawned with fixed sizes and no images, then moved with one
 * GameObject.updateAll or one tick, and the resulting positions, speeds, steering and stun flag
 * are compared with exact numbers.
 */
package race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;

import xplatform.Platform;

/**
 * The rules the jobs rest on: the object pool, collisions, a car's tick, steering, the rival's
 * modes and the texts.
 */
public class RulesTest {

	@Before
	public void emptyPool() {
		GameObject.clearAll();
	}

	/** A 16x24 car, or a 16x16 object for the other kinds, spawned without images. */
	private static GameObject spawn(int kind, int x, int depth, int speed, int steer) {
		int height = kind == GameObject.OBJECT_SCENE_OBJECT ? 16 : 24;
		int index = GameObject.spawnObject(kind, 23, x, depth, 16, height, speed, steer, 100, 0);
		return GameObject.objects[index];
	}

	private static Vehicle player(int x, int depth, int speed, int steer) {
		Vehicle player = (Vehicle) spawn(GameObject.OBJECT_PLAYER_OBJECT, x, depth, speed, steer);
		// Cleared so the player takes part in the tick like any other car.
		player.setStunned(false);
		return player;
	}

	@Test
	public void spawnReusesTheSlotOfAnObjectLeftBehind() {
		player(0, 100, 0, 0);
		spawn(GameObject.OBJECT_SCENE_OBJECT, 80, 0, 0, 0);
		spawn(GameObject.OBJECT_SCENE_OBJECT, 80, 300, 0, 0);
		GameObject.updateAll();
		// The scenery at depth 0, behind the player at 100, is dropped, so its slot 1 is reused
		// and the pool still counts 3.
		assertEquals(1, GameObject.spawn(GameObject.OBJECT_SCENE_OBJECT, 28, 80, 400, 16, 16));
		assertEquals(3, GameObject.count);
	}

	@Test
	public void noseToTailStopsTheCarBehind() {
		Vehicle player = player(0, 10, 40, 0);
		Vehicle traffic = (Vehicle) spawn(GameObject.OBJECT_TRAFFIC_OBJECT, 0, 0, 30, 0);
		GameObject.updateAll();
		// The player is 10 ahead, so the traffic behind it is the one stopped.
		assertEquals(0, traffic.speed);
		emptyPool();
		player = player(0, 0, 40, 0);
		traffic = (Vehicle) spawn(GameObject.OBJECT_TRAFFIC_OBJECT, 0, 10, 30, 0);
		GameObject.updateAll();
		// Stopped, then the tick's friction adds 64 / 16.
		assertEquals(4, player.speed);
		assertEquals(30, traffic.speed);
	}

	@Test
	public void sideHitPushesApartAndTradesSteering() {
		Vehicle player = player(0, 0, 0, 2);
		Vehicle traffic = (Vehicle) spawn(GameObject.OBJECT_TRAFFIC_OBJECT, 10, 0, 0, 0);
		GameObject.updateAll();
		// Each car is pushed 4 away from the other, and the traffic takes the player's steer of 2
		// while the player's goes to 0.
		assertEquals(-4, player.x);
		assertEquals(14, traffic.x);
		assertEquals(0, player.steer);
		assertEquals(2, traffic.steer);
	}

	@Test
	public void hittingSceneryTurnsTheCarBack() {
		Vehicle player = player(0, 0, 40, 2);
		spawn(GameObject.OBJECT_SCENE_OBJECT, 0, 10, 0, 0);
		GameObject.updateAll();
		// Steering is reversed from 2 to -2 and speed turns negative.
		assertEquals(-2, player.steer);
		assertTrue(player.speed < 0);
		// The car's 24 depth reaches scenery 20 ahead of it, though the scenery is only 16 deep.
		emptyPool();
		player = player(0, 0, 40, 2);
		spawn(GameObject.OBJECT_SCENE_OBJECT, 0, 20, 0, 0);
		GameObject.updateAll();
		assertEquals(-2, player.steer);
	}

	@Test
	public void offRoadSlowsAndTurnsBackToTheCentre() {
		Vehicle traffic = (Vehicle) spawn(GameObject.OBJECT_TRAFFIC_OBJECT, 60, 0, 40, 0);
		traffic.tick();
		// At x 60 the car is off the road: speed drops from 40 to 30 and steering turns fully left
		// to -5.
		assertEquals(30, traffic.speed);
		assertEquals(-5, traffic.steer);
	}

	@Test
	public void stalledCarIsRecentredAndStunned() throws Exception {
		// Speed back above 0 within the 100 ms is no stall.
		Vehicle player = player(30, 0, 0, 2);
		player.distance = 200;
		player.tick();
		Thread.sleep(150);
		player.tick();
		assertFalse(player.isStunned());
		// Speed is set to 0 before both ticks so it stays at 0 for longer than the 100 ms.
		player.speed = 0;
		player.tick();
		Thread.sleep(150);
		player.speed = 0;
		player.tick();
		assertEquals(0, player.x);
		assertEquals(0, player.steer);
		assertTrue(player.isStunned());
	}

	@Test
	public void steeringStaysWithinFiveAndSnapsToZeroWhenReversed() {
		PlayerCar car = new PlayerCar();
		// Right steps go by 2 up to the limit 5; the first left step from a right turn snaps to 0,
		// then goes by 2 down to -5.
		int[] right = { 2, 4, 5, 5 }, left = { 0, -2, -4, -5, -5 };
		for (int i = 0; i < right.length; i++) {
			car.steerRight();
			assertEquals(right[i], car.steer);
		}
		for (int i = 0; i < left.length; i++) {
			car.steerLeft();
			assertEquals(left[i], car.steer);
		}
	}

	@Test
	public void rivalModesSetTopSpeedAndSteering() {
		player(0, 0, 0, 0);
		RivalCar rival = (RivalCar) spawn(GameObject.OBJECT_RIVAL_OBJECT, 0, -10, 0, 0);
		rival.tick();
		// Behind the player the rival gets top speed 67, ahead by 150 only 61, and mode 1 lowers
		// it to 54.
		assertEquals(67, rival.topSpeed);
		rival.depth = 150;
		rival.tick();
		assertEquals(61, rival.topSpeed);
		rival.setMode(1);
		rival.tick();
		assertEquals(54, rival.topSpeed);
		// Mode 2 steers on every tick: past x 48 it turns hard back.
		rival.setMode(2);
		rival.x = 50;
		rival.tick();
		assertEquals(-5, rival.steer);
	}

	@Test
	public void loadTextsReadsUtf8LinesAndTellsWhenTooFew() throws Exception {
		String[] texts = new String[3];
		// Two lines for three texts: false, with the carriage return dropped and the two UTF-8
		// bytes read as one character.
		assertFalse(Platform.loadTexts(new ByteArrayInputStream("a\r\n\u00fc\n".getBytes("UTF-8")), 3, texts));
		assertEquals("a", texts[0]);
		assertEquals("\u00fc", texts[1]);
		// A last line without a newline is still read.
		assertTrue(Platform.loadTexts(new ByteArrayInputStream("x\ny\nz".getBytes("UTF-8")), 3, texts));
		assertEquals("z", texts[2]);
	}
}
