/*
 * Lays out a vertically stacked, horizontally centred text menu with an optional title, measuring
 * and drawing through a BitmapFont. The constructor caches each label's width and computes the
 * block's total width and height. getItemBounds and paint derive positions from those cached
 * values, with the title row plus padding pushing the items down. moveSelection wraps the selected
 * index, and both it and paint write the shared static needsRepaint flag.
 */
import javax.microedition.lcdui.Graphics;

public class MenuList 
{
	public int selectedIndex;
	public int maxWidth;
	public int rowHeight;
	public int totalHeight;
	
	public static boolean needsRepaint = false;
	
	private String title;
	private String[] items;
	private int[] itemWidths;
	private int itemCount;

	private BitmapFont renderer;
	private int padding;

	public MenuList(String listTitle, String[] listItems, BitmapFont font, int itemPadding) 
	{
		this.selectedIndex = 0;
		this.title = listTitle;
		this.items = listItems;
		this.renderer = font;
		this.padding = itemPadding;
		this.itemCount = listItems.length;
		this.itemWidths = new int[this.itemCount];
		this.maxWidth = 0;

		for (int idx = itemCount - 1; idx >= 0; idx--) 
		{
			int labelWidth = font.measure(listItems[idx]);
			if (labelWidth > maxWidth) 
			{
				maxWidth = labelWidth;
			}
			itemWidths[idx] = labelWidth;
		}

		if (listTitle != null) 
		{
			int titleWidth = font.measure(listTitle);
			if (titleWidth > maxWidth) 
			{
				maxWidth = titleWidth;
			}
		}

		// Padding goes on both sides, so a widest label of 40 with padding 3 gives maxWidth 46.
		maxWidth += itemPadding << 1;
		rowHeight = (itemPadding << 1) + font.lineHeight;
		totalHeight = rowHeight * itemCount;

		if (listTitle != null) 
		{
			// The title takes one row plus an extra padding gap, the same offset that
			// getItemBounds and paint apply.
			totalHeight += rowHeight + itemPadding;
		}
	}

	public int[] getItemBounds(int index) 
	{
		int[] bounds = new int[4];
		// Returns x, y, width and height relative to the menu origin. With maxWidth 46, item width
		// 20 and padding 3, x is (26>>1)-3 = 10 and width is 26.
		bounds[0] = ((maxWidth - itemWidths[index]) >> 1) - padding;
		bounds[1] = rowHeight * index;

		if (title != null) 
		{
			bounds[1] += rowHeight + padding;
		}

		bounds[2] = itemWidths[index] + (padding << 1);
		bounds[3] = rowHeight;
		return bounds;
	}

	public void paint(Graphics g, int x, int y) 
	{
		int textY = y + padding;
		int centerX = x + (maxWidth >> 1);

		if (title != null) 
		{
			renderer.drawString(g, title, centerX, textY, Graphics.TOP | Graphics.HCENTER);
			textY += rowHeight + padding;
		}

		for (int i = 0; i < itemCount; i++) 
		{
			renderer.drawString(g, items[i], centerX, textY, Graphics.TOP | Graphics.HCENTER);
			textY += rowHeight;
		}

		needsRepaint = true;
	}

	public void moveSelection(int direction) 
	{
		switch (direction) 
		{
			// Direction 0 moves up, 1 moves down, and any other value leaves the index unchanged.
			case 0:
				selectedIndex--;
				if (selectedIndex < 0) 
				{
					selectedIndex = itemCount - 1;
				}
				break;

			case 1:
				selectedIndex++;
				if (selectedIndex >= itemCount) 
				{
					selectedIndex = 0;
				}
				break;
		}

		needsRepaint = false;
	}
}
