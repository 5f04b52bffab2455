/*
 * Turns UTF-8 text, or an image file, into raw pixels: a direct ByteBuffer plus width, height,
 * bytes per pixel and an alpha flag. createFromString decodes the text and pads CJK marks when a
 * probe glyph measures zero width. It then builds a Paint, splits the text through createLayout,
 * splitLines and wrapText, fills a bitmap and draws each line. fromBitmap finally copies the
 * bitmap's pixels and recycles it. Across calls, the class shares a typeface cache behind a
 * synchronized getter and two spacing modes that are probed once, with whichever font comes first.
 */
package com.example.sgf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.example.util.YWPWebViewHelper2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;

public class RawPixelImage {
	
	public Buffer pixelData;
	/**
	 * Bytes per pixel, computed as byteCount / (width*height); 4 for the ARGB_8888 bitmaps
	 * createFromString makes.
	 */
	public int pixelSize;
	public int width;
	public int height;
	public int hasAlpha;
	
	private static final HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
	
	/**
	 * 0 until probed, then 1 if the probe glyph measured zero width and 2 otherwise; it is never
	 * reset, so the first font used decides it for all later calls.
	 */
	private static int punctuationSpacingMode = 0;
	/**
	 * Same 0/1/2 scheme as punctuationSpacingMode, with its own probe glyph.
	 */
	private static int bracketSpacingMode = 0;
	
	/**
	 * An unknown align value falls back to left in both createPaint and computeHorizontalOffset.
	 */
	private static final int ALIGN_LEFT = 0;
	private static final int ALIGN_CENTER = 1;
	private static final int ALIGN_RIGHT = 2;
	private static final int VALIGN_TOP = 0;
	private static final int VALIGN_MIDDLE = 1;
	private static final int VALIGN_BOTTOM = 2;
	
	public RawPixelImage()
	{
		pixelData = null;
		pixelSize = 0;
		width = 0;
		height = 0;
		hasAlpha = 0;
	}
	
	private static class TextLayout
	{
		private final int width;
		private final int lineHeight;
		private final int height;
		private final String[] lines;
		
		TextLayout(int width, int lineHeight, String[] lines)
		{
			this.width = width;
			this.lineHeight = lineHeight;
			// Total height is line height times line count, e.g. 3 lines of 38 px give 114.
			this.height = lineHeight * lines.length;
			this.lines = lines;
		}
		
		static int getLineHeight(TextLayout layout)
		{
			return layout.lineHeight;
		}
		static String[] getLines(TextLayout layout)
		{
			return layout.lines;
		}
		static int getWidth(TextLayout layout)
		{
			return layout.width;
		}
		static int getHeight(TextLayout layout)
		{
			return layout.height;
		}
	}
	
	private static TextLayout createLayout(String text, int width, int height, Paint paint)
	{
		Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
		// Line height spans the font's top to bottom extents, e.g. top -30 and bottom 8 give 38.
		int lineHeight = (int)Math.ceil(fontMetricsInt.bottom - fontMetricsInt.top);
		String[] splitedText = splitLines(text, width, height, paint);
		// without a given width, the widest line decides it
		if(width == 0) {
			width = 0;
			for(String line : splitedText) {
				int l = (int)Math.ceil(paint.measureText(line, 0, line.length()));
				if(l > width)
					width = l;
			}
		} 
		
		return new TextLayout(width, lineHeight, splitedText);
	}
	
	/**
	 * Returns the x anchor that matches the Paint's text alignment: right-aligned text ends at
	 * width, centred text centres on width/2 and left text starts at 0.
	 */
	private static int computeHorizontalOffset(String line, int width, int align)
	{
		switch(align) {
		case ALIGN_RIGHT:
			return width;
		case ALIGN_CENTER:
			return width/2;
		case ALIGN_LEFT:
		default:
			return 0;
		}
	}
	
	/**
	 * Returns the first baseline. -top puts the tallest ascent at y=0, and lines shift down only
	 * when textHeight exceeds height: by half the excess for middle, by all of it for bottom. E.g.
	 * top -30, textHeight 100, height 60, middle gives 50. createFromString passes its overwritten
	 * height (0 or 1) as textHeight, so there the result is -top unless lines have zero height.
	 */
	private static int computeVerticalOffset(Paint.FontMetricsInt fontMetricsInt, int textHeight, int height, int align)
	{
		if(textHeight > height) {
			switch(align) {
			case VALIGN_TOP:
				return -fontMetricsInt.top;
			case VALIGN_MIDDLE:
				return -fontMetricsInt.top + (textHeight-height)/2;
			case VALIGN_BOTTOM:
				return -fontMetricsInt.top + (textHeight-height);
			}
		}
		return -fontMetricsInt.top;
	}
	
	public static RawPixelImage createFromString(byte[] text, String fontName, float fontSize,
			float r, float g, float b,
			float alpha,
			float strokeWidth, float sr, float sg, float sb, float salpha,
			int width, int height,
			int align, int valign)
	{
		String string = "";
		try {
			// A null array also leaves the string empty, because the NullPointerException it
			// causes is caught here.
			string = new String(text, StandardCharsets.UTF_8);
		} catch(Exception e) {
		}
		// Padding is added before measuring, so padded marks count toward line widths.
		string = applyCjkPunctuationSpacing(string, fontName, fontSize, align);
		
		final Paint paint = createPaint(fontName, fontSize, align);
		
		// the passed width and height are not used; an empty text gets a 1x1 layout
		height = width = string.isEmpty() ? 1 : 0;
		
		// Colour inputs are fractions scaled to 0..255 and truncated, e.g. 0.5 gives 127.
		paint.setARGB((int)(alpha * 255), (int)(r * 255), (int)(g * 255), (int)(b * 255));
		
		// For non-empty text, width and height of 0 mean no wrapping, no line cap, and the widest
		// line sets the width.
		TextLayout layout = RawPixelImage.createLayout(string, width, height, paint);
		
		final int textHeight;
		if (height <= 0)
			textHeight = TextLayout.getHeight(layout);
		else
			textHeight = height;
		
		// Text made only of line feeds splits into no lines, so both sizes are 0 and null is
		// returned.
		if(TextLayout.getWidth(layout) == 0 || textHeight == 0)
			return null;
		final int w = TextLayout.getWidth(layout);
		final int offsetX = 0;
		final int offsetY = 0;
		// The cast binds before the multiply, so a stroke of 1.5 adds 2 px of width; the height
		// gets no stroke margin.
		final int bWidth = w + offsetX + (int)strokeWidth*2;
		final int bHeight = textHeight + offsetY;
		Bitmap bmp = Bitmap.createBitmap(bWidth, bHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bmp);
		final Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
		
		if(strokeWidth > 0.0f) {
			// This runs after the fill paint took its colour, so only the background fill below
			// uses the stroke RGB.
			r = sr;  g = sg;  b = sb;
		}
		
		{
			// No alpha bits are set, so the background is fully transparent but carries the text
			// or stroke RGB.
			final int bColor = 
					((int)(r*0xff)) << 16 |
					((int)(g*0xff)) << 8 |
					((int)(b*0xff));
			
			for(int y=0; y<(bHeight); y++)
				for(int x=0; x<(bWidth); x++)
					bmp.setPixel(x, y, bColor);
			
		}
		
		// draw stroke
		if(strokeWidth > 0.0f) {
			// The outline uses its own paint with the same font, size and alignment, so both
			// passes place glyphs at the same spots.
			final Paint strokePaint = createPaint(fontName, fontSize, align);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(strokeWidth);
			strokePaint.setARGB((int)(salpha * 255), (int)(sr * 255), (int)(sg * 255), (int)(sb * 255));
			int yPos = computeVerticalOffset(fontMetricsInt, height, TextLayout.getHeight(layout), valign);
			for(final String line : TextLayout.getLines(layout)) {
				// Shifted by half the stroke width, so the outline's left half stays inside the
				// bitmap.
				float xPos = 0.0f + computeHorizontalOffset(line, TextLayout.getWidth(layout), align) + strokeWidth / 2;
				float yPosF = yPos + 0.0f;
				// The outline is drawn first and the fill over it, so the fill stays on top.
				canvas.drawText(line, xPos, yPosF, strokePaint);
				canvas.drawText(line, xPos, yPosF, paint);
				yPos += TextLayout.getLineHeight(layout);
			}
		} else {
			int yPos = computeVerticalOffset(fontMetricsInt, height, TextLayout.getHeight(layout), valign);
			for(final String line : TextLayout.getLines(layout)) {
				float xPos = 0.0f + computeHorizontalOffset(line, TextLayout.getWidth(layout), align);
				float yPosF = yPos + 0.0f;
				canvas.drawText(line, xPos, yPosF, paint);
				yPos += TextLayout.getLineHeight(layout);
			}
		}
		
		return RawPixelImage.fromBitmap(bmp);
	}
	
	/**
	 * Greedy wrap that widens [start_pos, end_pos) one char at a time until it reaches width. It
	 * then breaks at the last space after start_pos, otherwise before the overflowing char, or
	 * after it on an exact fit. E.g. with 10 px chars, width 35 and "ab cd": "ab c" measures 40,
	 * so "ab" becomes a line and "cd" is added as the tail.
	 */
	private static LinkedList<String> wrapText(String s, int width, Paint paint)
	{
		int start_pos = 0;
		int end_pos;
		end_pos = 1;
		int len = s.length();
		LinkedList<String> lines = new LinkedList<String>();
		while(end_pos<=len) {
			int dim = (int)Math.ceil(paint.measureText(s, start_pos, end_pos));
			
			int t;
			
			if(dim>=width) {
				// The search runs from the string start, so t>start_pos rejects spaces that belong
				// to earlier lines.
				t = s.substring(0, end_pos).lastIndexOf(" ");
				if(t!=-1 && t>start_pos) {
					lines.add(s.substring(start_pos, t));
					// Resuming after the space drops it from both lines.
					end_pos = t+1;
				} else {
					if(dim>width) {
						lines.add(s.substring(start_pos, end_pos-1));
						end_pos = end_pos-1;
					} else {
						lines.add(s.substring(start_pos, end_pos));
					}
				}
				// 空白の連続は削除する
				while(end_pos<len && s.charAt(end_pos)==' ') {
					end_pos++;
				}
				start_pos = end_pos;
			}
			
			end_pos++;
		}
		if(start_pos < len) {
			lines.add(s.substring(start_pos));
		}
		return lines;
	}
	
	private static byte[] bitmapToBytes(Bitmap bmp)
	{
		if(bmp==null) {
			return null;
		}
		
		// Four bytes per pixel, e.g. a 10x2 bitmap needs 80.
		final byte[] bytes = new byte[bmp.getWidth()*bmp.getHeight()*4];
		
		final ByteBuffer wrapped = ByteBuffer.wrap(bytes); // big-endian by default
		wrapped.order(ByteOrder.nativeOrder());
		bmp.copyPixelsToBuffer(wrapped);
		
		return bytes;
	}
	
	/**
	 * Synchronized, so the check, load and put for a name happen as one step; each name is loaded
	 * once and later calls return the cached face. A load that throws caches nothing.
	 */
	public static synchronized Typeface getTypeface(String fontName)
	{
		if (!typefaceCache.containsKey(fontName)) {
			Typeface tf;
			// Names starting with "/" are file paths and are also passed to
			// YWPWebViewHelper2.setFontByteAry; any other name is an asset path.
			if (fontName.startsWith("/")) {
				tf = Typeface.createFromFile(fontName);
				YWPWebViewHelper2.setFontByteAry(fontName);
			}
			else {
				tf = Typeface.createFromAsset(MainActivity.getInstance().getAssets(), fontName);
			}
			typefaceCache.put(fontName, tf);
		}
		return typefaceCache.get(fontName);
	}
	
	/**
	 * Measures with the default typeface at the given size, not the requested font; null or empty
	 * text gives an empty string.
	 */
	private static String ellipsize(String text, float width, float fontSize)
	{
		if(TextUtils.isEmpty(text)) return "";
		TextPaint paint = new TextPaint();
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(fontSize);
		return TextUtils.ellipsize(text, paint, width, TextUtils.TruncateAt.END).toString();
	}
	
	/**
	 * Raises the size from 1 until the sample string's bounds come within 2 px of height. The
	 * increment runs before the test, so the result is one above the size that passed: if size 20
	 * passes first, 21 is returned. A height of 2 or less returns 2.
	 */
	private static int findTextSizeForHeight(int height)
	{
		Paint p = new Paint();
		Rect bounds = new Rect();
		p.setTypeface(Typeface.DEFAULT);
		
		int text_size = 1;
		boolean found_desired_size = false;
		
		while (!found_desired_size)
		{
			p.setTextSize(text_size);
			String text = "SghMNy";
			p.getTextBounds(text, 0, text.length(), bounds);
			text_size++;
			if (height - bounds.height() <= 2)
				found_desired_size = true;
		}
		
		return text_size;
	}
	
	private static Paint createPaint(String fontName, float fontSize, int align)
	{
		final Paint paint = new Paint();
		// White until the caller sets its own colour.
		paint.setColor(0xffffffff);
		
		paint.setTextSize(fontSize);
		paint.setAntiAlias(true);
		
		// Font files go through the cache; if loading throws, the name is used as a family name
		// instead.
		if(fontName.endsWith(".ttf") || fontName.endsWith(".otf")) {
			try {
				paint.setTypeface(getTypeface(fontName));
			} catch(Exception e) {
				paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
			}
		} else {
			paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		}
		
		// This mapping must match computeHorizontalOffset, which gives the anchor x for each mode.
		switch(align) {
		case ALIGN_RIGHT:
			paint.setTextAlign(Paint.Align.RIGHT);
			break;
		case ALIGN_CENTER:
			paint.setTextAlign(Paint.Align.CENTER);
			break;
		case ALIGN_LEFT:
		default:
			paint.setTextAlign(Paint.Align.LEFT);
			break;
		}
		
		return paint;
	}
	
	/**
	 * Puts a space before each line feed that starts an empty line, and turns empty text into one
	 * space, so no line is an empty string. E.g. "\n\n" becomes " \n \n" and "a\n\nb" becomes "a\n
	 * \nb".
	 */
	private static String insertLineBreakSpaces(final String text)
	{
		if(text.compareTo("") == 0) {
			return " ";
		}
		
		final StringBuilder sb = new StringBuilder(text);
		String lineFeed = "\n";
		int offset = 0;
		
		for(int index = sb.indexOf(lineFeed); index != -1; index = sb.indexOf(lineFeed, offset)) {
			// a line feed that starts an empty line gets a space in front of it
			if(index == 0 || sb.charAt(index - 1) == '\n') {
				sb.insert(offset, " ");
				// Skips both the inserted space and the line feed, which the insert moved one
				// place right.
				offset = index + 2;
			} else {
				offset = index + 1;
			}
			if(offset > sb.length()) break;
			if(index == sb.length()) break;
		}
		
		return sb.toString();
	}
	
	private static String applyCjkPunctuationSpacing(String text, String fontName, float fontSize, int align)
	{
		// モードを判定
		{
			if(punctuationSpacingMode == 0) {
				Paint paint = createPaint(fontName, fontSize, align);
				// Width 0 asks createLayout to measure the glyph, so a result of 0 means the font
				// gave it no advance.
				TextLayout layout = createLayout("\uff01", 0, 0, paint);
				if(TextLayout.getWidth(layout) == 0) {
					punctuationSpacingMode = 1;
				} else {
					punctuationSpacingMode = 2;
				}
			}
			if(bracketSpacingMode == 0) {
				Paint paint = createPaint(fontName, fontSize, align);
				TextLayout layout = createLayout("\u300c", 0, 0, paint);
				if(TextLayout.getWidth(layout) == 0) {
					bracketSpacingMode = 1;
				} else {
					bracketSpacingMode = 2;
				}
			}			
		}
		// mode 1: the font measured these glyphs with no width, so pad them with spaces
		if(punctuationSpacingMode == 1) {
			// Each rule works on the result of the previous one; one rule swaps a mark for another
			// instead of padding it.
			String s = text;
			s = s.replaceAll("\uff01", " \uff01 ");
			s = s.replaceAll("\u3002", "\u3002\u3000");
			s = s.replaceAll("\u3001", "\u3001\u3000");
			s = s.replaceAll("\uff0c", "\uff0c\u3000");
			s = s.replaceAll("\uff0e", "\uff0e\u3000");
			s = s.replaceAll("\u30fb", "\uff65");
			s = s.replaceAll("\uff1a", " \uff1a ");
			s = s.replaceAll("\uff1b", " \uff1b ");
			text = s;
		}
		if(bracketSpacingMode == 1) {
			String s = text;
			// The first mark of each pair gets padding in front of it and the second mark gets it
			// after.
			s = s.replaceAll("\u300c", "\u3000\u300c");
			s = s.replaceAll("\u300d", "\u300d\u3000");
			s = s.replaceAll("\u3010", "\u3000\u3010");
			s = s.replaceAll("\u3011", "\u3011\u3000");
			s = s.replaceAll("\u300a", "\u3000\u300a");
			s = s.replaceAll("\u300b", "\u300b\u3000");
			s = s.replaceAll("\uff08", "\u3000\uff08");
			s = s.replaceAll("\uff09", "\uff09\u3000");
			s = s.replaceAll("\u3014", "\u3000\u3014");
			s = s.replaceAll("\u3015", "\u3015\u3000");
			s = s.replaceAll("\u300e", "\u3000\u300e");
			s = s.replaceAll("\u300f", "\u300f\u3000");
			s = s.replaceAll("\u3008", "\u3000\u3008");
			s = s.replaceAll("\u3009", "\u3009\u3000");
			s = s.replaceAll("\uff3b", "\u3000\uff3b");
			s = s.replaceAll("\uff3d", "\uff3d\u3000");
			s = s.replaceAll("\uff5b", "\u3000\uff5b");
			s = s.replaceAll("\uff5d", "\uff5d\u3000");
			text = s;
		}
		return text;
	}
	
	private static String[] splitLines(String src, int width, int height, Paint paint)
	{
		String[] splitedlines;
		
		// String.split drops trailing empty strings, so trailing line feeds add no lines.
		splitedlines = src.split("\\n");
		
		Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
		// The number of lines that fit, e.g. height 100 and line height 38 give 2; 0 means no cap.
		int max_lines = height / (int)Math.ceil(fontMetricsInt.bottom - fontMetricsInt.top);
		if(width != 0) {
			LinkedList<String> lines = new LinkedList<String>();
			
			for(final String s : splitedlines) {
				int dim = (int)Math.ceil(paint.measureText(s));
				if(dim>width) {
					lines.addAll(wrapText(s, width, paint));
				} else {
					lines.add(s);
				}
				if(max_lines>0 && lines.size()>=max_lines) // heightの設定に従って行数を維持する
					break;
			}
			
			// A wrapped paragraph can overshoot the cap, so the surplus lines are removed from the
			// end.
			if(max_lines > 0 && lines.size() > max_lines) {
				while(lines.size() > max_lines) {
					lines.removeLast();
				}
			}
			
			splitedlines = new String[lines.size()];
			lines.toArray(splitedlines);
		} else {
			// Without a width, lines beyond the cap are simply dropped.
			if(height != 0 && splitedlines.length>max_lines) {
				LinkedList<String> lines = new LinkedList<String>();
				for(int i=0; i<max_lines; i++) {
					lines.add(splitedlines[i]);
				}
				splitedlines = new String[lines.size()];
				lines.toArray(splitedlines);
			}
		}
		
		return splitedlines;
	}
	
	private static RawPixelImage fromBitmap(Bitmap bmp)
	{
		RawPixelImage pi = new RawPixelImage();
		
		int w, h;
		w			= bmp.getWidth();
		h			= bmp.getHeight();
		int bytes	= bmp.getByteCount();
		int pixelSize	= bytes / (w * h);
		int hasAlpha = bmp.hasAlpha()?1:0;
		
		ByteBuffer pixels = ByteBuffer.allocateDirect(bytes);
		
		pi.pixelData	= pixels;
		pi.pixelSize	= pixelSize;
		pi.width		= w;
		pi.height		= h;
		pi.hasAlpha		= hasAlpha;
		
		bmp.copyPixelsToBuffer(pixels);
		// The bitmap is recycled once copied, so callers must not use it afterwards.
		bmp.recycle();
		
		return pi;
	}
	
	public static RawPixelImage loadRawImage(String path)
	{
		Bitmap bmp;
		
		bmp = FileLoader.loadRawImage(path);
		
		return RawPixelImage.fromBitmap(bmp);
	}
	
}
