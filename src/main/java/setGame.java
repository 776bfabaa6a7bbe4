import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class setGame extends MIDlet
{
	// The display for our game to use
	private Display display = null;

	// Display canvas to draw to
	private PuzzleCanvas canvas = new PuzzleCanvas();

	// Menu and selection program flow
	private Command newGameCommand = new Command("New game", Command.SCREEN, 1), quitCommand = new Command("Quit", Command.SCREEN, 1), fullScreenCommand = new Command("Toggle Fullscreen", Command.SCREEN, 1);
	private boolean fullScreen = false;

	// The first time we start, push the canvas onto the display
	protected void startApp()
	{
		// startApp runs again after a pause; commands and listener are added only on the first
		// start.
		if(display == null)
		{
			display = Display.getDisplay(this);

			// Add the menu commands
			canvas.addCommand(newGameCommand);
			canvas.addCommand(fullScreenCommand);
			canvas.addCommand(quitCommand);
			canvas.setCommandListener(new CommandHandler(this));
		}
		// Reapplied on every start so the toggled mode survives a pause.
		canvas.setFullScreenMode(fullScreen);
		display.setCurrent(canvas);
	}

	// Pause invokation... nothing to do here
	protected void pauseApp()
	{}

	// On quitting, reset to initial conditions in case we start again
	protected void destroyApp(boolean unconditional)
	{
		// These flags are static, so a new canvas would not reset them.
		PuzzleCanvas.needsInit = true;
		PuzzleCanvas.showingMenu = true;
	}

	/**
	 * Accessors for CommandHandler, which matches commands by identity.
	 */
	static Command getNewGameCommand(setGame game)
	{
		return game.newGameCommand;
	}

	static Command getQuitCommand(setGame game)
	{
		return game.quitCommand;
	}

	static Command getFullScreenCommand(setGame game)
	{
		return game.fullScreenCommand;
	}

	static boolean setFullScreen(setGame game, boolean fullScreen)
	{
		return game.fullScreen = fullScreen;
	}

	static boolean isFullScreen(setGame game)
	{
		return game.fullScreen;
	}

	static PuzzleCanvas getCanvas(setGame game)
	{
		return game.canvas;
	}
}
