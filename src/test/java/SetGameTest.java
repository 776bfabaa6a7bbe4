/*
 * These tests drive the game's MIDlet inside MicroEmulator's headless host and check what its
 * canvas paints. start launches the MIDlet and waits for its canvas, and end destroys the MIDlet
 * if it is still current. Tests send key releases, pointer presses and command actions, each
 * followed by serviceRepaints, so the screen is up to date before it is read. Results are read as
 * pixels from the emulator's display image. Cards are read and overwritten by reflection on the
 * canvas's cells array, so a test can plant chosen cards before picking them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// The jobs of the game, played through the MIDlet as MicroEmulator's headless mode starts it
public class SetGameTest
{
	// Surround colours, as the canvas paints them
	private static final int NONE = 0xffffff, PICKED = 0xffff66, SET = 0x66ff66, NOT_SET = 0xff6666;

	// Keys in the order of the key map, row by row
	private static final int[] KEYS = {Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_POUND};

	private setGame game;
	private PuzzleCanvas canvas;
	private DisplayAccess display;

	// The host starts the MIDlet, which puts its canvas on the screen
	@Before
	public void start() throws Exception
	{
		// Polls up to 500 times at 10 ms, about five seconds, for the canvas to become current;
		// the assert below fails if it never does.
		Headless.main(new String[] {"--usesystemclassloader", "setGame"});
		game = (setGame)MIDletBridge.getCurrentMIDlet();
		canvas = setGame.getCanvas(game);
		display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
		for(int i = 0; i < 500 && display.getCurrent() != canvas; i++)
			Thread.sleep(10);
		assertSame(canvas, Display.getDisplay(game).getCurrent());
		canvas.serviceRepaints();
	}

	// The host ends the MIDlet, unless it has ended itself
	@After
	public void end() throws Exception
	{
		// After quitGoesBackToLauncher the launcher is current, so only a game still running is
		// destroyed.
		if(MIDletBridge.getCurrentMIDlet() == game) MIDletBridge.getMIDletAccess(game).destroyApp(true);
	}

	@Test
	public void startShowsKeyMapWithCommands() throws Exception
	{
		// getCommands and getCommandListener are private methods of the emulator's Displayable,
		// reached through call.
		Vector commands = (Vector)call("getCommands");
		String[] labels = new String[commands.size()];
		for(int i = 0; i < labels.length; i++)
			labels[i] = ((Command)commands.elementAt(i)).getLabel();
		assertArrayEquals(new String[] {"New game", "Toggle Fullscreen", "Quit"}, labels);
		assertTrue(call("getCommandListener") instanceof CommandHandler);
		assertKeyMap();
	}

	@Test
	public void fireDealsTwelveCards()
	{
		press(fire());
		for(int i = 0; i < 3; i++)
			for(int j = 0; j < 4; j++)
			{
				assertTrue(coloured(i, j));
				for(int shift = 0; shift < 8; shift += 2)
				{
					// Each card byte holds four 2-bit fields, and a dealt field is never 0.
					int value = cards()[i][j] >> shift & 3;
					assertTrue(value >= 1 && value <= 3);
				}
			}
	}

	@Test
	public void keysPickAndDropTheCellInTheirPlace()
	{
		// A key other than fire leaves the key map on screen.
		press(Canvas.KEY_NUM5);
		assertKeyMap();
		press(fire());
		for(int k = 0; k < 12; k++)
		{
			press(KEYS[k]);
			for(int c = 0; c < 12; c++)
				assertEquals("key " + k + ", cell " + c, c == k ? PICKED : NONE, surround(c % 3, c / 3));
			press(KEYS[k]);
			assertEquals(NONE, surround(k % 3, k / 3));
		}
	}

	@Test
	public void tapLeavesKeyMapThenPicksAndDrops()
	{
		// A tap on the key map deals and picks nothing; the next tap picks.
		tap(0, 0);
		assertTrue(coloured(1, 1));
		tap(2, 1);
		assertEquals(PICKED, surround(2, 1));
		tap(2, 1);
		assertEquals(NONE, surround(2, 1));
	}

	@Test
	public void thirdPickIsJudged()
	{
		press(fire());
		// Shading and shape alike, colour and count all different, so it is a set; notSet differs
		// only in shading 1, 1, 2.
		byte[] set = {card(1, 1, 1, 1), card(1, 2, 2, 1), card(1, 3, 3, 1)};
		byte[] notSet = {card(1, 1, 1, 1), card(1, 2, 2, 1), card(2, 3, 3, 1)};
		assertEquals(SET, judge(set));
		// Fire after a set clears the surrounds and deals new cards in that row, but after a
		// non-set it leaves the row as it was.
		press(fire());
		assertEquals(NONE, surround(0, 0));
		assertFalse(Arrays.equals(set, row()));
		assertEquals(NOT_SET, judge(notSet));
		press(fire());
		assertEquals(NONE, surround(2, 0));
		assertArrayEquals(notSet, row());
	}

	// For each attribute: all alike or all different is a set, two alike and one not is not
	@Test
	public void setRuleForEachAttribute()
	{
		press(fire());
		for(int shift = 0; shift < 8; shift += 2)
		{
			// 0x55 sets every field to 1, and clearing one field leaves the others at 1. Times 2
			// and times 3 then make them 2 and 3 without carrying, for example 0x51, 0xa2 and 0xf3
			// for shift 2. The tested field is then all 2, then 1 to 3, then 1, 1, 3.
			int others = 0x55 & ~(3 << shift);
			assertEquals(SET, judge(new byte[] {(byte)(others | 2 << shift), (byte)(others * 2 | 2 << shift), (byte)(others * 3 | 2 << shift)}));
			press(fire());
			assertEquals(SET, judge(new byte[] {(byte)(others | 1 << shift), (byte)(others | 2 << shift), (byte)(others | 3 << shift)}));
			press(fire());
			assertEquals(NOT_SET, judge(new byte[] {(byte)(others | 1 << shift), (byte)(others * 2 | 1 << shift), (byte)(others * 3 | 3 << shift)}));
			press(fire());
		}
	}

	@Test
	public void droppingFirstOfTwoPicksKeepsSecond()
	{
		press(fire());
		// cards() gives the canvas's own array, so these writes change the cards on screen.
		byte[][] cells = cards();
		cells[1][0] = card(1, 1, 1, 1);
		cells[2][0] = card(1, 1, 1, 2);
		cells[0][1] = card(1, 1, 1, 1);
		press(Canvas.KEY_NUM1);
		press(Canvas.KEY_NUM2);
		// The second press of key 1 drops that pick, so keys 3 and 4 complete the three picks 2,
		// 3, 4; their shapes 1, 2, 1 make no set.
		press(Canvas.KEY_NUM1);
		assertEquals(NONE, surround(0, 0));
		assertEquals(PICKED, surround(1, 0));
		press(Canvas.KEY_NUM3);
		press(Canvas.KEY_NUM4);
		assertEquals(NONE, surround(0, 0));
		assertEquals(NOT_SET, surround(1, 0));
		assertEquals(NOT_SET, surround(2, 0));
		assertEquals(NOT_SET, surround(0, 1));
	}

	@Test
	public void noFourthPickUntilTapClears()
	{
		press(fire());
		assertEquals(NOT_SET, judge(new byte[] {card(1, 1, 1, 1), card(1, 1, 1, 1), card(1, 1, 1, 2)}));
		// Once three picks are judged, another key picks nothing and drops nothing.
		press(Canvas.KEY_NUM4);
		press(Canvas.KEY_NUM1);
		assertEquals(NONE, surround(0, 1));
		assertEquals(NOT_SET, surround(0, 0));
		// The tap clears the judged surrounds without picking the tapped cell.
		tap(0, 1);
		assertEquals(NONE, surround(0, 0));
		assertEquals(NONE, surround(0, 1));
		press(Canvas.KEY_NUM4);
		assertEquals(PICKED, surround(0, 1));
	}

	@Test
	public void newGameDealsAnewAndClearsPicks()
	{
		press(fire());
		press(Canvas.KEY_NUM1);
		// Kept as text, so a deal that refills the same array still shows as a change.
		String before = Arrays.deepToString(cards());
		command(setGame.getNewGameCommand(game));
		assertEquals(NONE, surround(0, 0));
		assertFalse(before.equals(Arrays.deepToString(cards())));
	}

	@Test
	public void toggleFullscreenGoesAndComesBack()
	{
		int height = canvas.getHeight();
		command(setGame.getFullScreenCommand(game));
		assertTrue(display.isFullScreenMode());
		// Full screen gives the canvas more height, and leaving it restores the height it had
		// before.
		assertTrue(canvas.getHeight() > height);
		command(setGame.getFullScreenCommand(game));
		assertFalse(display.isFullScreenMode());
		assertEquals(height, canvas.getHeight());
	}

	@Test
	public void quitGoesBackToLauncher()
	{
		// No repaint follows, because the MIDlet is gone.
		display.commandAction(setGame.getQuitCommand(game), canvas);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void nextStartAfterHostEndsShowsKeyMapAndDealsAnew() throws Exception
	{
		press(fire());
		byte[][] before = cards();
		end();
		start();
		assertKeyMap();
		press(fire());
		assertTrue(coloured(1, 1));
		assertFalse(Arrays.deepEquals(before, cards()));
	}

	// A card: shading, colour, count and shape, each 1 to 3
	private static byte card(int shade, int color, int count, int shape)
	{
		// Shading takes bits 0 to 1, colour bits 2 to 3, count bits 4 to 5 and shape bits 6 to 7;
		// card(1, 2, 3, 1) is 1 + 8 + 48 + 64 = 121.
		return (byte)(shade | color << 2 | count << 4 | shape << 6);
	}

	// Put three cards in the top row, pick them and read the first one's surround
	private int judge(byte[] three)
	{
		// The top row is keys 1 to 3, and cell (0, 0) shows the verdict for all three picks.
		for(int i = 0; i < 3; i++)
			cards()[i][0] = three[i];
		press(Canvas.KEY_NUM1);
		press(Canvas.KEY_NUM2);
		press(Canvas.KEY_NUM3);
		return surround(0, 0);
	}

	private byte[] row()
	{
		byte[][] cells = cards();
		return new byte[] {cells[0][0], cells[1][0], cells[2][0]};
	}

	// The canvas's cards, which the deal makes at random
	private byte[][] cards()
	{
		try
		{
			Field cells = PuzzleCanvas.class.getDeclaredField("cells");
			cells.setAccessible(true);
			return (byte[][])cells.get(canvas);
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	// What the host keeps of a Displayable's commands
	private Object call(String method) throws Exception
	{
		Method m = Displayable.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(canvas);
	}

	// A menu choice, as the host hands it on; the host repaints when its menu closes
	private void command(Command command)
	{
		display.commandAction(command, canvas);
		canvas.repaint();
		canvas.serviceRepaints();
	}

	private int fire()
	{
		// The key code for FIRE comes from the device's key mapping.
		return canvas.getKeyCode(Canvas.FIRE);
	}

	private void press(int key)
	{
		// Only the release is sent, and the game acts on it.
		canvas.keyReleased(key);
		canvas.serviceRepaints();
	}

	// Tap the middle of cell (i, j)
	private void tap(int i, int j)
	{
		// Cells form a 3 by 4 grid; on a 240-pixel-wide canvas, column 2's middle is 5 × 240 / 6 =
		// 200.
		canvas.pointerPressed((2 * i + 1) * canvas.getWidth() / 6, (2 * j + 1) * canvas.getHeight() / 8);
		canvas.serviceRepaints();
	}

	// What the emulator painted inside cell (i, j), less its border
	private int[] cell(int i, int j)
	{
		J2SEDeviceDisplay device = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
		// A 2-pixel inset on each side keeps the grid lines out.
		int x = i * canvas.getWidth() / 3 + 2, y = j * canvas.getHeight() / 4 + 2;
		int width = canvas.getWidth() / 3 - 4, height = canvas.getHeight() / 4 - 4;
		int[] rgb = new int[width * height];
		// The canvas sits inside the device image, so the paintable area's offset is added.
		device.getDisplayImage().getRGB(rgb, 0, width, device.getDisplayPaintable().x + x, device.getDisplayPaintable().y + y, width, height);
		for(int p = 0; p < rgb.length; p++)
			rgb[p] &= 0xffffff;
		return rgb;
	}

	private int surround(int i, int j)
	{
		// The inset's top-left pixel lies in the surround band.
		return cell(i, j)[0];
	}

	// Whether a card is drawn in the cell: a pixel that is not grey
	private boolean coloured(int i, int j)
	{
		int[] rgb = cell(i, j);
		for(int p = 0; p < rgb.length; p++)
			if((rgb[p] >> 16) != (rgb[p] >> 8 & 0xff) || (rgb[p] >> 8 & 0xff) != (rgb[p] & 0xff)) return true;
		return false;
	}

	// The key map: a label in every cell, no cards
	private void assertKeyMap()
	{
		for(int i = 0; i < 3; i++)
			for(int j = 0; j < 4; j++)
			{
				assertFalse(coloured(i, j));
				int[] rgb = cell(i, j);
				boolean label = false;
				for(int p = 0; p < rgb.length; p++)
					label |= rgb[p] != NONE;
				assertTrue(label);
			}
	}
}
