import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Canvas sub-class to draw and manage the game
final class PuzzleCanvas extends Canvas
{
	/**
	 * While true, paint shows key labels instead of cards and number keys select nothing.
	 */
	static boolean showingMenu = true;

	static boolean needsInit = true; // We need to initialize after a new game
									// or first-run
	private boolean matched = false; // Whether we have a match or not
	private int width, height; // Width and height of display
	private Random random = new Random(); // The random number generator

	// The cells on-display; byte representation of sets
	private byte[][] cells = new byte[3][4];

	// Which cells are user-selected, by number and coordinates
	static int selectedCount = 0;
	/**
	 * Rows hold {column, row} for the first selectedCount picks; a count of 4 means paint has
	 * already shown the verdict for three picks.
	 */
	private int[][] selected = new int[3][2];

	// Fill colour of the cell being drawn
	private int fillColor;

	// Initialize the canvas
	public PuzzleCanvas()
	{
		repaint();
	}

	// Draw one cell (byte c) at grid position (x, y) with the given highlight type
	private void drawCell(byte c, int x, int y, int highlight, Graphics g)
	{
		// The grid is 3 columns by 4 rows with a 4-pixel inset; e.g. width 240 puts column 1 at x
		// = 84 with swidth 72.
		x = x * width / 3 + 4;
		y = y * height / 4 + 4;
		int swidth = width / 3 - 8;
		int sheight = height / 4 - 8;

		// Extract values and set colour
		c &= 0xff;
		// Each two-bit field holds 1..3: shade in bits 0-1, colour 2-3, count 4-5, shape 6-7.
		int shade = c & 0x3, color = (c & 0xc) >> 2;
		int num = (c & 0x30) >> 4, shape = (c & 0xc0) >> 6;

		// Draw surround
		switch(highlight)
		{
			case 1:
				g.setColor(0xffff66);
				break; // Highlight
			case 2:
				g.setColor(0xff6666);
				break; // Bad selection
			case 3:
				g.setColor(0x66ff66);
				break; // Good selection
			default:
				g.setColor(0xffffff);
				break; // No highlight
		}
		// The surround reaches 3 pixels past the shape area, staying inside the 4-pixel inset.
		g.fillRect(x - 3, y - 3, swidth + 6, sheight + 6);

		// Work out 'normal' colour
		int normalColor;
		switch(color)
		{
			case 1:
				normalColor = 0xff0000;
				break; // Red
			case 2:
				normalColor = 0x00cc00;
				break; // Green
			case 3:
				normalColor = 0x0000ff;
				break; // Blue
			default:
				normalColor = 0xffffff;
				break; // White/error
		}

		// Shade colour
		switch(shade)
		{
			// Shade 1 draws outline only; shade 2 ORs in 0xafafaf, so red 0xff0000 becomes
			// 0xffafaf.
			case 1:
				fillColor = 0xffffff;
				break; // No shading
			case 2:
				fillColor = normalColor | 0xafafaf;
				break; // Lighten
			default:
				fillColor = normalColor;
				break; // Full colour
		}

		// First part of the cell
		if(num > 1)
			switch(shape)
			{
				// Counts 2 and 3 draw the top and bottom shapes; the middle one is drawn for every
				// count but 2, so 1 gives middle only and 3 gives all three.
				case 1: // Squares
					g.setColor(fillColor);
					g.fillRect(x, y, swidth, sheight / 3 - 1);
					g.fillRect(x, y + sheight * 2 / 3 + 1, swidth, sheight / 3 - 1);
					g.setColor(normalColor);
					g.drawRect(x, y, swidth, sheight / 3 - 1);
					g.drawRect(x, y + sheight * 2 / 3 + 1, swidth, sheight / 3 - 1);
					break;
				case 2: // Diamonds
					g.setColor(fillColor);
					g.fillTriangle(x, y + sheight / 3 - 1, x + swidth, y + sheight / 3 - 1, x + swidth / 2, y);
					g.fillTriangle(x, y + sheight - 1, x + swidth, y + sheight - 1, x + swidth / 2, y + sheight * 2 / 3 + 1);
					g.setColor(normalColor);
					g.drawLine(x, y + sheight / 3 - 1, x + swidth, y + sheight / 3 - 1);
					g.drawLine(x + swidth / 2, y, x, y + sheight / 3 - 1);
					g.drawLine(x + swidth / 2, y, x + swidth, y + sheight / 3 - 1);
					g.drawLine(x, y + sheight - 1, x + swidth, y + sheight - 1);
					g.drawLine(x + swidth / 2, y + sheight * 2 / 3 + 1, x, y + sheight - 1);
					g.drawLine(x + swidth / 2, y + sheight * 2 / 3 + 1, x + swidth, y + sheight - 1);
					break;
				case 3: // Ovals
					g.setColor(fillColor);
					g.fillArc(x, y, swidth, sheight / 3 - 1, 0, 360);
					g.fillArc(x, y + sheight * 2 / 3 + 1, swidth, sheight / 3 - 1, 0, 360);
					g.setColor(normalColor);
					g.drawArc(x, y, swidth, sheight / 3 - 1, 0, 360);
					g.drawArc(x, y + sheight * 2 / 3 + 1, swidth, sheight / 3 - 1, 0, 360);
					break;
			}

		// Second part of cell
		if(num != 2)
			switch(shape)
			{
				case 1: // Square
					g.setColor(fillColor);
					g.fillRect(x, y + sheight / 3 + 1, swidth, sheight / 3 - 2);
					// Draw outline too
					g.setColor(normalColor);
					g.drawRect(x, y + sheight / 3 + 1, swidth, sheight / 3 - 2);
					break;
				case 2: // Diamond
					g.setColor(fillColor);
					g.fillTriangle(x, y + sheight * 2 / 3 - 2, x + swidth, y + sheight * 2 / 3 - 2, x + swidth / 2, y + sheight / 3 + 1);
					// Draw outline too
					g.setColor(normalColor);
					g.drawLine(x, y + sheight * 2 / 3 - 2, x + swidth, y + sheight * 2 / 3 - 2);
					g.drawLine(x + swidth / 2, y + sheight / 3 + 1, x, y + sheight * 2 / 3 - 2);
					g.drawLine(x + swidth / 2, y + sheight / 3 + 1, x + swidth, y + sheight * 2 / 3 - 2);
					break;
				case 3: // Oval
					g.setColor(fillColor);
					g.fillArc(x, y + sheight / 3 + 1, swidth, sheight / 3 - 2, 0, 360);
					// Draw outline too
					g.setColor(normalColor);
					g.drawArc(x, y + sheight / 3 + 1, swidth, sheight / 3 - 2, 0, 360);
					break;
			}
	}

	// Return a random byte representing a set
	private byte randomCellValue()
	{
		// Each of the four fields is picked independently from 1..3, so the grid may hold repeated
		// cards.
		return (byte)(Math.abs(random.nextInt()) % 3 + 1 | (Math.abs(random.nextInt()) % 3 + 1) << 2 | (Math.abs(random.nextInt()) % 3 + 1) << 4 | (Math.abs(random.nextInt()) % 3 + 1) << 6);
	}

	// Add a selection for (x, y)
	private void selectCell(int x, int y)
	{
		// Test if valid
		boolean unselect = false;
		// While three picks are pending or their verdict is shown, new picks are ignored until
		// FIRE or a tap clears the count.
		if(selectedCount >= 3) return;

		// Perform the selection
		for(int i = 0; i < selectedCount; i++)
			if(x == selected[i][0] && y == selected[i][1])
			{
				// Picking a selected cell removes it. Only counts 1 or 2 reach here, so removing
				// the first of two moves the second down to slot 0.
				unselect = true;
				selectedCount--;
				if(selectedCount == 1 && i == 0)
				{
					selected[0][0] = selected[1][0];
					selected[0][1] = selected[1][1];
				}
			}

		if(!unselect)
		{
			selected[selectedCount][0] = x;
			selected[selectedCount][1] = y;
			selectedCount++;

			// Test whether this selection represents a valid set
			if(selectedCount == 3)
			{
				byte c1 = cells[selected[0][0]][selected[0][1]], c2 = cells[selected[1][0]][selected[1][1]];
				byte c3 = cells[selected[2][0]][selected[2][1]];
				// For values 1..3, three XOR to 0 only when all differ (1^2^3 = 0, 1^1^2 = 2);
				// all-equal is checked separately since x^x^x = x. The same test repeats for each
				// field.
				matched = ((c1 & 0x3) ^ (c2 & 0x3) ^ (c3 & 0x3)) == 0 || ((c1 & 0x3) == (c2 & 0x3) && (c2 & 0x3) == (c3 & 0x3));
				matched = matched && (((c1 & 0xc) ^ (c2 & 0xc) ^ (c3 & 0xc)) == 0 || ((c1 & 0xc) == (c2 & 0xc) && (c2 & 0xc) == (c3 & 0xc)));
				matched = matched && (((c1 & 0x30) ^ (c2 & 0x30) ^ (c3 & 0x30)) == 0 || ((c1 & 0x30) == (c2 & 0x30) && (c2 & 0x30) == (c3 & 0x30)));
				matched = matched && (((c1 & 0xc0) ^ (c2 & 0xc0) ^ (c3 & 0xc0)) == 0 || ((c1 & 0xc0) == (c2 & 0xc0) && (c2 & 0xc0) == (c3 & 0xc0)));

			}
			else matched = false;
		}

		// Paint the selections on
		repaint();
	}

	// Paint the whole screen
	protected final void paint(Graphics g)
	{
		// Cached for drawCell and pointerPressed, which also use it outside paint.
		width = getWidth();
		height = getHeight();

		// Background
		if(needsInit || showingMenu)
		{
			// Full clear only for a new grid or the menu; otherwise cards are drawn over the
			// previous frame.
			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);
		}

		// Border and lines
		g.setColor(0);
		g.drawRect(0, 0, width - 1, height - 1);
		g.drawRect(width / 3, 0, width / 3, height - 1);
		g.drawRect(0, height / 4, width - 1, height / 2);
		g.drawRect(0, height / 2, width - 1, height / 2);

		// Initialize cards for a new game
		random.setSeed(System.currentTimeMillis());
		// Cards are generated even while the menu shows, so they are ready once it is dismissed.
		if(needsInit)
		{
			for(int i = 0; i < 3; i++)
				for(int j = 0; j < 4; j++)
					cells[i][j] = randomCellValue();
			needsInit = false;
		}

		// Write the key labels on the menu screen
		if(showingMenu)
		{
			// Labels show which key picks each cell; the menu returns before any cards are drawn.
			g.drawString("1", width / 6, height / 8, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString("2", width / 2, height / 8, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString("3", width * 5 / 6, height / 8, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString("4", width / 6, height * 3 / 8, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString("5", width / 2, height * 3 / 8, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString("6", width * 5 / 6, height * 3 / 8, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString("7", width / 6, height * 5 / 8, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString("8", width / 2, height * 5 / 8, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString("9", width * 5 / 6, height * 5 / 8, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString("*", width / 6, height * 7 / 8, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString("0", width / 2, height * 7 / 8, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString("#", width * 5 / 6, height * 7 / 8, Graphics.HCENTER | Graphics.BASELINE);
			return;
		}

		// Write the cards
		for(int i = 0; i < 3; i++)
			for(int j = 0; j < 4; j++)
				drawCell(cells[i][j], i, j, 0, g);

		// Highlight user-selected ones too, and indicate whether correct
		if(selectedCount > 0)
		{
			int highlight;
			if(selectedCount < 3) highlight = 1;
			else
			{
				highlight = matched ? 3 : 2;
				// Mark the verdict as shown; selectCell then refuses new picks until the count is
				// cleared.
				selectedCount = 4;
			}
			// A count of 4 still means three selected entries.
			int s = selectedCount;
			if(selectedCount == 4) s = 3;
			for(int i = 0; i < s; i++)
			{
				int x = selected[i][0], y = selected[i][1];
				drawCell(cells[x][y], x, y, highlight, g);
				// Matched cards are replaced after being drawn green, so fresh cards appear on the
				// next paint.
				if(selectedCount == 4 && matched) cells[x][y] = randomCellValue();
			}
		}
	}

	// Handle key presses
	protected final void keyReleased(int keyCode)
	{
		// Select a cell
		if(!showingMenu) switch(keyCode)
		{
			// The keypad mirrors the grid: 1-3 top row, * 0 # bottom row; arguments are (column,
			// row).
			case Canvas.KEY_NUM0:
				selectCell(1, 3);
				break;
			case Canvas.KEY_NUM1:
				selectCell(0, 0);
				break;
			case Canvas.KEY_NUM2:
				selectCell(1, 0);
				break;
			case Canvas.KEY_NUM3:
				selectCell(2, 0);
				break;
			case Canvas.KEY_NUM4:
				selectCell(0, 1);
				break;
			case Canvas.KEY_NUM5:
				selectCell(1, 1);
				break;
			case Canvas.KEY_NUM6:
				selectCell(2, 1);
				break;
			case Canvas.KEY_NUM7:
				selectCell(0, 2);
				break;
			case Canvas.KEY_NUM8:
				selectCell(1, 2);
				break;
			case Canvas.KEY_NUM9:
				selectCell(2, 2);
				break;
			case Canvas.KEY_STAR:
				selectCell(0, 3);
				break;
			case Canvas.KEY_POUND:
				selectCell(2, 3);
				break;
			default:
				break;
		}

		// Normally perform menu functions
		int action = getGameAction(keyCode);
		// FIRE dismisses the menu and clears a shown verdict.
		if(action == Canvas.FIRE)
		{
			if(showingMenu) showingMenu = false;
			if(selectedCount == 4) selectedCount = 0;
			repaint();
		}
		repaint();
	}

	// Handle touch-screen selections
	protected final void pointerPressed(int x, int y)
	{
		// Strict bounds, so a tap exactly on a grid line selects nothing; sizes come from the last
		// paint.
		for(int i = 0; i < 3; i++)
			for(int j = 0; j < 4; j++)
				if(x > i * width / 3 && x < (i + 1) * width / 3 && y > j * height / 4 && y < (j + 1) * height / 4) selectCell(i, j);

		// Normally perform menu functions
		if(showingMenu) showingMenu = false;
		// A tap also clears a shown verdict, after selectCell has ignored the tap itself.
		if(selectedCount == 4) selectedCount = 0;
		repaint();
	}
}
