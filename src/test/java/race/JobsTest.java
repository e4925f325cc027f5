/*
 * Starts the MIDlet once in a headless MicroEmulator and then plays the jobs as one long session,
 * since name order makes each test begin in the state the one before left. Keys go in through the
 * emulator's DisplayAccess, and because the game moves on its own thread every check polls with
 * waitFor instead of asserting at once. Results are read from the popup's text lines by text id,
 * from the shared object pool and from frames painted off screen. Writes to game fields are made
 * while holding the Engine.class lock, the same lock Engine.handleKey and Engine.paint take, so
 * they never land in the middle of a key or a paint.
 */
package race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import xplatform.Platform;

/**
 * The jobs of shared/jobs.md, played in order on the MIDlet XMain that MicroEmulator starts, with
 * keys pressed the way the emulator presses them. Tap and quit come last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	/**
	 * 53 is the key Engine.handleKey takes to start or resume a race outside the race.
	 */
	private static final int FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static MIDlet midlet;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// The tests read static fields such as Engine.state directly, and these only show the
		// running game when the test and the MIDlet share the same loaded classes.
		Headless.main(new String[] { "--appclassloader", "system", "XMain" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * A key counts only after both halves, as on the emulator's own keypad.
	 */
	private static void press(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	/**
	 * Polls every 10 ms and fails the test once 10 s have passed without the condition holding.
	 */
	private static void waitFor(BooleanSupplier shown) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!shown.getAsBoolean()) {
			assertTrue("not shown within 10 s", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/**
	 * Matches by the text loaded for the id, so it is false while no popup is open.
	 */
	private static boolean popupSays(int id) {
		Popup popup = Popup.current;
		return popup != null && popup.lines.contains(ResourceKeys.texts[id]);
	}

	private static Vehicle car(int index) {
		return (Vehicle) GameObject.objects[index];
	}

	private static Displayable screen() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Drops the alpha byte so results compare with plain 0xRRGGBB colours.
	 */
	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	private static boolean anyPixel(Image image, int x, int y, int w, int h, int color) {
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if (pixel(image, i, j) == color)
					return true;
		return false;
	}

	/**
	 * Engine.paint takes the Engine.class lock itself, so this is also safe to call inside a
	 * synchronized block.
	 */
	private static Image paintFrame() {
		Image frame = Image.createImage(Platform.screenWidth(), Platform.screenHeight());
		Engine.paint(frame.getGraphics());
		return frame;
	}

	/**
	 * Puts the player past distance 8000, ahead of the rival or behind it, and waits for the
	 * popup that tells the result.
	 */
	private static void finishRace(boolean win) throws InterruptedException {
		synchronized (Engine.class) {
			Vehicle player = car(RaceGame.playerIndex), rival = car(RaceGame.enemyIndex);
			player.distance = 8001;
			if (win)
				player.depth = rival.depth + 500;
			else
				rival.depth = player.depth + 500;
		}
		// Text 18 tells a win and text 20 a loss.
		waitFor(() -> popupSays(win ? 18 : 20));
	}

	/**
	 * Goes from the level's intro, wins, and opens the level-won screen titled "stage.level".
	 */
	private static void winLevel(int stage, int level) throws InterruptedException {
		// The intro text id is 28 + stage * 3 + level, so stage 1, level 0 waits for text 31.
		waitFor(() -> popupSays(28 + stage * 3 + level));
		press(FIRE);
		finishRace(true);
		// Clearing the title first means the wait below cannot pass on a title left by an earlier
		// win of the same level.
		screen().setTitle(null);
		press(FIRE);
		waitFor(() -> (stage + "." + level).equals(screen().getTitle()));
	}

	private static int rivalMode() throws Exception {
		Field mode = RivalCar.class.getDeclaredField("mode");
		mode.setAccessible(true);
		return mode.getInt(car(RaceGame.enemyIndex));
	}

	@Test
	public void job01StartShowsTitleMenu() throws Exception {
		// Index 36 is the last of the 37 texts, and texts are read in order, so it is set only
		// when the whole resource was read.
		waitFor(() -> popupSays(0) && popupSays(1));
		assertEquals(Engine.STATE_TITLE, Engine.state);
		assertNotNull(ResourceKeys.texts[36]);
	}

	@Test
	public void job02NewRaceShowsFirstIntro() throws Exception {
		press(FIRE);
		// Fire on the title starts stage 0, level 0, whose intro is text 28.
		waitFor(() -> popupSays(28) && Engine.state == Engine.STATE_RACE);
		assertTrue(car(0) instanceof PlayerCar && car(1) instanceof RivalCar);
	}

	@Test
	public void job03GoOrLeaveTheIntro() throws Exception {
		press(RIGHT_SOFT);
		waitFor(() -> Engine.state == Engine.STATE_TITLE && popupSays(0));
		press(LEFT_SOFT);
		waitFor(() -> popupSays(28));
		// The intro holds the car still until the next soft key starts the drive.
		assertEquals(0, car(0).getDistance());
		press(LEFT_SOFT);
		waitFor(() -> car(0).getDistance() > 0);
		assertFalse(car(0).isStunned() || car(1).isStunned());
	}

	@Test
	public void job04DriveSteersAndBrakes() throws Exception {
		// Each key must show its effect: 52 steers right, 50 centres, 56 slows by at least 10.
		press(52);
		waitFor(() -> car(0).steer > 0);
		press(50);
		waitFor(() -> car(0).steer == 0);
		int speed = car(0).speed;
		press(56);
		waitFor(() -> car(0).speed <= speed - 10);
	}

	@Test
	public void job05WorldSpawnsSceneryAndTraffic() throws Exception {
		waitFor(() -> {
			boolean scenery = false, traffic = false;
			for (int i = 0; i < GameObject.count; i++) {
				scenery |= GameObject.objects[i].kind == GameObject.OBJECT_SCENE_OBJECT;
				traffic |= GameObject.objects[i].kind == GameObject.OBJECT_TRAFFIC_OBJECT;
			}
			return scenery && traffic;
		});
		// Stage 0 runs the rival in mode 0; job10 expects mode 1 in stage 1.
		assertEquals(0, rivalMode());
	}

	@Test
	public void job06HudShowsClockPlaceGaugeAndMarker() throws Exception {
		Image frame;
		synchronized (Engine.class) {
			// The rival 400 ahead, unstunned, and a fixed speed give the HUD known values, and
			// painting inside the lock stops the race loop from changing them first.
			car(RaceGame.enemyIndex).depth = car(RaceGame.playerIndex).depth + 400;
			car(RaceGame.enemyIndex).setStunned(false);
			car(RaceGame.playerIndex).speed = 48;
			frame = paintFrame();
		}
		int width = Platform.screenWidth(), height = Platform.screenHeight();
		assertTrue(anyPixel(frame, 0, 0, 30, 12, 0xff0000));
		assertTrue(anyPixel(frame, width - 30, 0, 30, 12, 0xff0000));
		assertEquals(0x404040, pixel(frame, width / 2, 6));
		assertTrue(anyPixel(frame, 0, 16, width, 8, 0xff4000));
		assertEquals(0x00ff40, pixel(frame, width / 15, height - height / 10 - 40));
	}

	@Test
	public void job07FinishShowsResult() throws Exception {
		finishRace(false);
	}

	@Test
	public void job08AfterLossIntroOrRetry() throws Exception {
		// Kept to tell whether the next screens reuse the same car or build a new one.
		Vehicle player = car(0);
		press(RIGHT_SOFT);
		waitFor(() -> popupSays(28));
		assertSame(player, car(0));
		// The level stays lost: going on from the intro shows the loss again.
		press(FIRE);
		waitFor(() -> popupSays(20));
		press(FIRE);
		waitFor(() -> popupSays(28) && car(0) != player && car(0).getDistance() == 0);
	}

	@Test
	public void job09AfterWinLevelWonScreen() throws Exception {
		winLevel(0, 0);
		assertEquals(0x803030, pixel(paintFrame(), 10, 10));
		press(FIRE);
		winLevel(0, 1);
		// The right soft key on the level-won screen goes back to the title.
		press(RIGHT_SOFT);
		waitFor(() -> Engine.state == Engine.STATE_TITLE && popupSays(0));
	}

	@Test
	public void job10StageDoneStartsNextStage() throws Exception {
		// Starting from the title resets the count of levels won, so stage 0 must be won again
		// from level 0.
		press(FIRE);
		for (int level = 0; level < 3; level++) {
			winLevel(0, level);
			press(FIRE);
		}
		waitFor(() -> popupSays(19) && Engine.state == Engine.STATE_NEXT_STAGE);
		// Fire in the next-stage state raises the stage to 1, so the intro is text 28 + 3 = 31.
		press(FIRE);
		waitFor(() -> popupSays(31));
		assertEquals(1, rivalMode());
	}

	@Test
	public void job11GameDoneBackToTitle() throws Exception {
		press(RIGHT_SOFT);
		waitFor(() -> Engine.state == Engine.STATE_TITLE);
		// Set on the title, where fire keeps the stage, so the race starts at stage 2.
		Engine.stage = 2;
		press(FIRE);
		for (int level = 0; level < 3; level++) {
			winLevel(2, level);
			press(FIRE);
		}
		// After the third win of stage 2 Engine resets the stage to 0 and the game returns to the
		// title with no popup; the fire below then shows text 28, proving stage 0 again.
		waitFor(() -> Engine.state == Engine.STATE_TITLE && Popup.current == null);
		press(FIRE);
		waitFor(() -> popupSays(28));
	}

	@Test
	public void job12PauseAndResume() throws Exception {
		press(FIRE);
		waitFor(() -> car(0).getDistance() > 0);
		press(RIGHT_SOFT);
		waitFor(() -> Engine.state == Engine.STATE_MENU && popupSays(0));
		// The menu keeps the paused race, so resuming must go on from this distance instead of
		// restarting.
		int distance = car(0).getDistance();
		press(LEFT_SOFT);
		waitFor(() -> car(0).getDistance() > distance);
	}

	@Test
	public void job13TapActsAsFire() throws Exception {
		press(RIGHT_SOFT);
		waitFor(() -> Engine.state == Engine.STATE_MENU);
		display().pointerPressed(10, 10);
		waitFor(() -> Engine.state == Engine.STATE_RACE);
	}

	@Test
	public void job14QuitEndsMidlet() throws Exception {
		press(RIGHT_SOFT);
		waitFor(() -> Engine.state == Engine.STATE_MENU);
		press(RIGHT_SOFT);
		// Right soft in the menu quits, after which the emulator no longer holds this MIDlet.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
