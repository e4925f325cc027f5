/*
 * Runs the game loop on a MIDP canvas and turns device input into the keypad codes Engine handles.
 * The constructor loads texts, initialises Engine, shows the canvas and calls showNotify, which
 * starts one background thread running run. Each pass of run sends an idle tick and then repaints
 * synchronously. paint has Engine draw into a shared off-screen image, which is then copied to the
 * screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import race.Engine;
import race.ResourceKeys;

import xplatform.Platform;

public class RaceCanvas extends Canvas implements Runnable {

	/**
	 * Static, so showNotify starts at most one loop thread however many canvases are built.
	 */
	private static Thread gameThread = null;
    private boolean running;
    private boolean initialized;
	private static int lastKey;
	private static Image backBuffer;
    
    private Graphics backGraphics = null; 
	
    private static boolean quitRequested = false;
	
	public RaceCanvas() {
		// Resources loaded on first instance
		if (!initialized) {
			loadData();
			Engine.init(XMain.getInstance());
		}
		
		Display.getDisplay(XMain.getInstance()).setCurrent(this);
		showNotify();
		Platform.setScreenSize(getWidth(), getHeight());

		initialized = true;
	}
	
	private boolean loadData() {
		return Platform.loadTexts(getClass().getResourceAsStream("/txt"), 37, ResourceKeys.texts);
	}

	/**
	 * The first call only allocates the back buffer at the current canvas size and draws nothing;
	 * later calls, while running, have Engine draw into it and copy it to 0,0.
	 */
	protected void paint(Graphics g) {
		if (backBuffer == null) {
			Platform.setScreenSize(getWidth(), getHeight());
			backBuffer = Image.createImage(getWidth(), getHeight());
			backGraphics = backBuffer.getGraphics();
		}
		else if (running && initialized) {
			Engine.paint(backGraphics);
			g.drawImage(backBuffer, 0, 0, 0);
		}
	}
	
	/**
	 * Frames aim at 40 ms: a tick taking 15 ms is followed by a 25 ms sleep, and one over 40 ms by
	 * none. The first throttle(0) waits a full 40 ms before the first tick.
	 */
	public void run() {
		long executionTime = 0;
		throttle(executionTime);
	
		try {
			while (running) {
				// Check size
				Platform.setScreenSize(getWidth(), getHeight());
				long time = System.currentTimeMillis();
				// Key 48 ('0') serves as the idle tick
				Engine.handleKey(KEY_NUM0);

				// Set by the right soft key when Engine declines KEY_POUND; leaving the loop leads
				// to hideNotify and XMain quit.
				if (quitRequested) {
					break;
				}
				else {
					repaint();
					serviceRepaints();
				}
				
				executionTime = System.currentTimeMillis() - time;
				if (executionTime <= 40) {
					throttle(executionTime);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		hideNotify();
		XMain.getInstance().quit();
	}

	private void throttle(long executionTime) {
		try {
			Thread.sleep(40 - executionTime);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}
	
	protected void keyPressed(int keyCode) {
		// Soft keys are passed on as '*' and '#'
		if (keyCode == -6) {
			Engine.handleKey(KEY_STAR);
			return;
		}
		else if (keyCode == -7) {
			if (!Engine.handleKey(KEY_POUND)) {
				quitRequested = true;
			}
			return;
		}
		
        try {
            switch(getGameAction(keyCode)) {
            case UP:    
            	lastKey = KEY_NUM2;
            	break;
            case DOWN:  
            	lastKey = KEY_NUM8;
            	break;
            case LEFT:  
            	lastKey = KEY_NUM4;
            	break;
            case RIGHT: 
            	lastKey = KEY_NUM6;
            	break;
            case FIRE:  
            	lastKey = KEY_NUM5;
            	break;
            default:    
            	lastKey = keyCode;
            	break;
            }
        	Engine.handleKey(lastKey);
        } catch (Exception ex) {
        	// Unsupported game action
        }
        
        // Runs after Engine.handleKey, so it changes only the stored lastKey, not the key already
        // sent.
        switch (keyCode) {
        case KEY_POUND:
        case KEY_STAR:
        case KEY_NUM0:
        case KEY_NUM1:
        case KEY_NUM3:
        case KEY_NUM7:
        case KEY_NUM9:
        	lastKey = KEY_NUM0;
        	break;
        }
	}

	/**
	 * Any touch acts as key 5, which reaches Engine either through FIRE or the default branch.
	 */
	protected void pointerPressed(int x, int y) {
        keyPressed(KEY_NUM5);
    }

	protected void hideNotify() {
	}

	protected void showNotify() {
		running = true;
		
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}
	
}
