/*
 * Bitmap font for printable ASCII codes 32..126, backed by a CNG4 glyph image. The constructor
 * maps characters to glyph IDs from range records at the start of the data and hands the remaining
 * bytes to CNG4. Color variants are CNG4 palettes whose bytes setColor patches, refreshing their
 * CRCs, with colors and alphas recording each palette's current values. drawString and the width
 * methods use glyphs where a mapping exists and fall back to the shared static Paint otherwise.
 */
package com.jalvedex.game;

import android.graphics.Canvas;
import android.graphics.Paint;

public class vFont {
	private CNG4 cng;
	private byte[] alphas;
	private int[] colors;
	public int height = 0;
	
	/**
	 * Glyph ID per character, indexed by code minus FIRST_CHAR; -1 marks characters the font
	 * lacks.
	 */
	private byte[] ids = new byte[NUM_OF_CHARS];
	public static final int FIRST_CHAR = 32;
	public static final int LAST_CHAR = 126;
	/**
	 * 126 - 32 + 1 = 95 characters.
	 */
	public static final int NUM_OF_CHARS = LAST_CHAR - FIRST_CHAR + 1;
	private int colorId = 0;
	
	public vFont(byte[] data) {
		int index = 0;
		byte id=0;
		for(int i=0; i<NUM_OF_CHARS; i++)
			ids[i] = -1;
		
		// data[0] counts ranges, each two bytes (first code, count), and IDs run on across ranges.
		// With data starting {2, 65, 3, 97, 2}, 'A'..'C' get 0..2 and 'a','b' get 3,4.
		for(int i=0; i<data[0]; i++, index += 2) {
			int start = data[index+1] - FIRST_CHAR;
			int end = start + data[index+2];
			
			for(int j=start; j<end; j++) {
				ids[j] = id++;
			}
		}
				
		// Skips the 1 + 2*count header bytes; two ranges skip 5 bytes, and the rest goes to CNG4.
		byte[] tmp = new byte[data.length - (data[0] << 1) - 1];
		System.arraycopy(data, data.length - tmp.length, tmp, 0, tmp.length);
		cng = new CNG4(tmp);
		// Parallel to the CNG4 palettes; palette 0 is recorded as color 0, alpha -1 (0xFF), the
		// baseline that later changes are compared against.
		colors = new int[1];
		colors[0] = 0;
		alphas = new byte[1];
		alphas[0] = -1;
		// Glyph 0's height is used as the line height for anchoring.
		height = cng.getHeight(0);
	}
	
	public void buffer(int glyphIndex,int colorIndex) {
		cng.buffer(glyphIndex,colorIndex);
	}
	
	public void buffer(String text, int colorIndex) {
		int i = text.length()-1;
		
		// Characters outside the range or without a glyph are skipped.
		for(; i>=0; i--) {
			char ch = text.charAt(i);
			if(ch>=FIRST_CHAR && ch<=LAST_CHAR) {
				byte id = ids[ch-FIRST_CHAR];
				if(id!=-1) {
					cng.buffer(id, colorIndex);
				}
			}
		}
	}
	
	public void clear(int glyphIndex, int colorIndex) {
		cng.clear(glyphIndex, colorIndex);
	}

	public void clear(String text, int colorIndex) {
		int i = text.length()-1;
		
		// Same filtering as buffer(String, int).
		for(; i>=0; i--) {
			char ch = text.charAt(i);
			if(ch>=FIRST_CHAR && ch<=LAST_CHAR) {
				byte id = ids[ch-FIRST_CHAR];
				if(id!=-1) {
					cng.clear(id, colorIndex);
				}
			}
		}
	}
	
	public int charWidth(char ch) {
		if(ch>=FIRST_CHAR && ch<=LAST_CHAR) {
			byte id = ids[ch-FIRST_CHAR];
			if(id!=-1) {
				return cng.getWidth(id);
			}
		}
		// Characters without a glyph are measured with the static Paint, truncated to int.
		return (int)font.measureText(""+ch);
	}
	
	/**
	 * Sums per-character widths using the same glyph-or-Paint rule as charWidth.
	 */
	public int stringWidth(String str) {
		int i = str.length()-1;
		int w;
		int i_width = 0;
		
		for (; i >= 0; i--) {
			char ch = str.charAt(i);
			if(ch>=FIRST_CHAR && ch<=LAST_CHAR) {
				byte id = ids[ch-FIRST_CHAR];
				if(id!=-1) {
					w = cng.getWidth(id);
				} else {
					w = (int)font.measureText(""+ch);
				}
			} else {
				w = (int)font.measureText(""+ch);
			}
			i_width += w;
		}
		return i_width;
	}
	
	/**
	 * Copies palette 0, recolors the copy relative to palette 0's recorded values and appends it.
	 * The returned index is the previous count, so the first call returns 1, and colors and alphas
	 * each grow by one.
	 */
	public int addColor(int c, byte a) {
		byte[] tmp = cng.getPalette(0);
		setColor(tmp, colors[0], alphas[0], c, a);
		cng.addPalette(tmp);
		int i = colors.length;
		colors = GameUtils.resize(colors, i+1);
		colors[i] = c;
		alphas = GameUtils.resize(alphas, i+1);
		alphas[i] = a;
		return i;
	}
	
	/**
	 * colorIndex must name an existing palette, since it indexes both the CNG4 palettes and the
	 * parallel arrays.
	 */
	public void setColor(int colorIndex, byte alpha, int color) {
		byte[] buff = cng.getPalette(colorIndex);
		setColor(buff, colors[colorIndex], alphas[colorIndex], color, alpha);
		cng.setPalette(colorIndex, buff);
		colors[colorIndex] = color; 
		alphas[colorIndex] = alpha;
	}

	/**
	 * Rewrites only what changed. A new color writes RGB into bytes 11..13 and stores the
	 * big-endian CRC-32 of bytes 4..13 at 14..17. A new alpha writes byte 27 and stores the CRC of
	 * bytes 22..27 at 28..31.
	 */
	private void setColor(byte[] buff, int ocolor, int oalpha, int color, byte alpha) {
		if(color != ocolor) {
			buff[11] = (byte)((color >> 16) & 0xFF);
			buff[12] = (byte)((color >> 8) & 0xFF);
			buff[13] = (byte)((color) & 0xFF);
			System.arraycopy(GameUtils.crc32(buff, 4, 10), 0, buff, 14, 4);
		}
		
		if(alpha != oalpha) {
			buff[27] = alpha;
			System.arraycopy(GameUtils.crc32(buff, 22, 6), 0, buff, 28, 4);
		}		
	}
	
	public void setColorIndex(int colorId) {
		this.colorId = colorId;
	}

	public void drawString(String str, int x, int y, int anc, Canvas canvas) {
		int colorIndex = colorId;
		
		// anchors are numbered 1..9; 0 falls back to 7
		if(anc==0) 
			anc = 7;
		// Rows: 1-3 subtract the full height, 4-6 half, 7-9 none. Columns by anc % 3: 0 (3,6,9)
		// subtracts the full width, 2 (2,5,8) half. Anchor 5 at (100,50), with width 40 and height
		// 20, draws from (80,40).
		if(anc>=1 && anc<=3)
			y -= height;
		if(anc>=4 && anc<=6)
			y -= height/2;
		int hAnc = anc % 3;
		if(hAnc == 0)
			x -= stringWidth(str);
		if(hAnc == 2)
			x -= stringWidth(str)/2;

		char ch;
		boolean isDrawByPainter;
		int sLen = str.length();
		for (int i = 0; i < sLen; i++) {
			isDrawByPainter = false;
			ch = str.charAt(i);
			if(ch>=FIRST_CHAR && ch<= LAST_CHAR) {
				byte id = ids[ch-FIRST_CHAR];
				if(id!=-1) {
					// Anchor 7 because x and y are already adjusted to the top-left.
					cng.drawImage(id, colorIndex, x, y, 7, canvas);				
					x += cng.getWidth(ids[ch - FIRST_CHAR]);
				} else {
					isDrawByPainter = true;
				}
			} else {
				isDrawByPainter = true;
			}
			
			if(isDrawByPainter) {
				// Fallback text drawn with the baseline at y - ascent + descent; ascent is
				// negative, so the baseline sits below y.
				canvas.drawText(""+ch, x, y-font.ascent()+font.descent(), font);
				x += font.measureText(""+ch);
			}
		}
	}
	
	/**
	 * The font is unusable afterwards: cng and the tables are null.
	 */
	public void release() {
		ids = null;
		colors = null;
		alphas = null;
		cng.release();
		cng = null;
	}
	
	/**
	 * Shared by every vFont; its size and typeface set the width and look of the fallback
	 * characters.
	 */
	public static Paint font = new Paint();
}
