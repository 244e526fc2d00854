/*
 * Holds a container of several images and palettes and rebuilds any image, under any palette, as
 * PNG bytes decoded into a Bitmap. The constructor parses the header and then locates the
 * palettes, the fixed-size per-image records, and the data blocks that follow them. Bitmaps are
 * cached in buffer, one slot per palette and image. buffer and clear fill and empty ranges of that
 * cache, and drawImage places an image by anchor. addPalette, setPalette and expandTrns rewrite
 * the file bytes and shift the stored offsets so later decoding stays aligned.
 */
package com.jalvedex.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class CNG4 {

	/**
	 * Every offset below indexes into this array; addPalette and expandTrns replace it with a
	 * longer copy.
	 */
	protected byte[] file;
	
	/**
	 * Data blocks are back to back, so each start is the previous start plus the previous record's
	 * length field.
	 */
	private int[] data_offset;
	private int plte_offset;
	private int head_offset;
	/**
	 * Palette-major cache, slot palette*image_count + image; e.g. image_count 4, palette 2, image
	 * 1 gives slot 9.
	 */
	private Bitmap[] buffer;
	private byte type;
	private int image_count;
	private int plte_length;
	private byte CNG_HEAD_LENGTH = 8;
	/**
	 * Size of one image record: 8 bytes, plus 2 for 16-bit sizes and 2 more for per-image draw
	 * offsets.
	 */
	private byte png_head_length = 8;
	private boolean short_size;
	private boolean has_offset;
	
	int plte_count;
	Paint paint;
	

	private static final int CRC32_LENGTH = 4;
	
	/**
	 * Copied ahead of every built image; MakePNG then patches bytes 18 to 24 of the copy.
	 */
	private static byte[] head = new byte[] {
                (byte) 0x89,
                (byte) 0x50,
                (byte) 0x4E,
                (byte) 0x47,
                (byte) 0x0D,
                (byte) 0x0A,
                (byte) 0x1A,
                (byte) 0x0A,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x0D,
                (byte) 0x49,
                (byte) 0x48,
                (byte) 0x44,
                (byte) 0x52,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x1E,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x10,
                (byte) 0x08,
                (byte) 0x03,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00
	};
	private static byte[] tail = new byte[] {
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x49, (byte) 0x45,
                (byte) 0x4E,
                (byte) 0x44,
                (byte) 0xAE,
                (byte) 0x42,
                (byte) 0x60,
                (byte) 0x82	
	};
	
	/** /!\ plte chunk must be declared in BIG-ENDIAN /!\ */
	public CNG4(byte[] bytes){
		// Header bytes: file[2] type flags, file[3] image count, file[4] a byte copied into every
		// built image, file[5..6] palette length, file[7] palette count; palettes begin at byte 8.
		file = bytes;
		
		type  = file[2];
		// Bit 0 makes record sizes 16-bit; bit 1 adds two signed draw-offset bytes per record.
		short_size = (type & 1)!=0 ? true : false;
		if (short_size)
			png_head_length += 2;
		has_offset = (type & 2)!=0 ? true : false;
		if (has_offset)
			png_head_length += 2;
		
		image_count = file[3]&0x000000FF;				// 注意最大只能是255幅
		plte_length = readUShort(file, 5);//Palette length
		plte_count  = file[7]&0x000000FF;
		
		plte_offset = CNG_HEAD_LENGTH;
		// E.g. 2 palettes of 100 bytes and 3 records of 8 bytes give head_offset 208 and a first
		// data start of 208 + 24 = 232.
		head_offset = plte_offset + plte_count*plte_length;
		
		data_offset = new int[image_count];
		//first offset = header_end
		data_offset[0] = head_offset + image_count*png_head_length;
		for (int i = 1; i<image_count; i++){
			// Bytes 0-1 of each record hold that image's data length.
			data_offset[i] = data_offset[i-1] + readUShort(file, head_offset+(i-1)*png_head_length);
		}
		
		buffer = new Bitmap[image_count*plte_count];
		
	}
	/** Create the png image.
	 * @param image_index   Index of image in compressed file
	 * @param palette_index Index of palette to apply
	 * @return png image
	 */
	private final Bitmap MakePNG(int image_index, int palette_index){
		// 计算png需要的buffer, 第二参数是CRC的长度
		final int png_length = head.length + CRC32_LENGTH + plte_length + readUShort(file, head_offset+image_index*png_head_length) + tail.length;

		// The size is the header table, 4 record bytes, one palette, the image's data and the
		// trailer; e.g. a 100-byte palette and 500 bytes of data add 604 bytes to the two fixed
		// tables.
		byte[] b = new byte[png_length];
		
		int offset = head.length;
		System.arraycopy(head, 0, b, 0, offset);
		// 拷贝CRC
		System.arraycopy(file, head_offset+image_index*png_head_length+2, b, offset, CRC32_LENGTH);
		offset += CRC32_LENGTH;
		
		// 注意, 如果已经替换调色板, 图片的颜色会改变
		System.arraycopy(file, plte_offset+palette_index*plte_length, b, offset, plte_length);
		offset += plte_length;
		
		System.arraycopy(file, data_offset[image_index], b, offset, (readUShort(file, head_offset+image_index*png_head_length)));
		offset += (readUShort(file, head_offset+image_index*png_head_length)); 
		
		System.arraycopy(tail, 0, b, offset, tail.length);
		
		if (short_size) {			// 宽高各占 2 个字节
			// 拷贝宽高
			b[18] = file[head_offset+image_index*png_head_length + 6];
			b[19] = file[head_offset+image_index*png_head_length + 7];
			b[22] = file[head_offset+image_index*png_head_length + 8];
			b[23] = file[head_offset+image_index*png_head_length + 9];
			b[24] = file[4];	// png的位深度
			
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		}
		b[19] = file[head_offset+image_index*png_head_length + 6];
		b[23] = file[head_offset+image_index*png_head_length + 7];
		b[24] = file[4];	// png的位深度
		
		
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}
	
	public final int getImageCount(){
		return image_count;
	}
	
	public final int getWidth(int index){
		
		
		// Width is record byte 6, or bytes 6-7 big-endian with 16-bit sizes; getHeight reads byte
		// 7 or bytes 8-9.
		if (short_size) {
			return readUShort(file, head_offset + index*png_head_length+6);
		}
		return (file[head_offset + index*png_head_length+6]&0x000000FF);
	}
	
	public final int getHeight(int index){
		
		if (short_size) {
			return readUShort(file, head_offset + index*png_head_length + 8);
		}

		return (file[head_offset + index*png_head_length + 7]&0x000000FF);

	}
	
	/** 把png从buffer中移除, -1 表示全部
	 * 没有处理index<0的情况
	 */
	public final void clear(int frameindex, int clrindex){
		// E.g. clear(2, -1) drops frame 2 under every palette, and clear(-1, 0) drops all frames
		// of palette 0.
		int i, s, e, start;
		s = 0;
		e = plte_count - 1;
		start = 0;
		i = frameindex+image_count;
		
		if (clrindex!=-1) s = e = clrindex;
		if (frameindex!=-1) start = i = frameindex;
		
		for(; s<=e; s++) {
			for(int n=start; n<=i; n++){
				buffer[s*image_count + n] = null;
			}
		}
	}
	
	/** 生成并缓存png, frame_index为负时缓存 0 到 image_count+frame_index 帧 */
	public final void buffer(int frame_index, int clr_index){
		int s, e, start, end;
		s = 0;
		e = plte_count - 1;
		start = 0;
		end = frame_index + image_count;
		
		// E.g. with 10 images, -1 caches all ten and -3 caches frames 0 to 7.
		if (frame_index>=0) start = end = frame_index;
		
		if (clr_index!=-1) s = e = clr_index;
				
		for(; s<=e; s++) {
			for(int i=start; i<=end; i++){
				// Built slots are kept, so repeated calls only build what is missing.
				if (null != buffer[s*image_count+i]) continue;
				buffer[s*image_count+i] = MakePNG(i, s);
			}
		}
	}
	
	/** 缓存 start 到 end 帧, 负数从末尾算起 */
	public final void buffer(int start_frame_index, int end_frame_index, int clr_index){
		int s, e;
		s = 0;
		e = plte_count - 1;
		
		// E.g. with 10 images, (-3, -1) means frames 7 to 9; both ends are inclusive.
		start_frame_index = (start_frame_index>=0) ? start_frame_index : (start_frame_index + image_count);
		end_frame_index   = (end_frame_index>=0)   ? end_frame_index : (end_frame_index + image_count);
		
		if (clr_index!=-1) s = e = clr_index;
				
		for(; s<=e; s++) {
			for(int i=start_frame_index; i<=end_frame_index; i++){
			
				if (null != buffer[s*image_count+i]) continue;
				buffer[s*image_count+i] = MakePNG(i, s);
			}
		}
	}
	
	public final void drawImage(int index, int color, int x, int y, int anchor, Canvas graphics){
		Bitmap img = buffer[(color*image_count) + index];
		// An uncached image is built for this draw only and is not stored in buffer.
		if(img == null){
			img = MakePNG(index, color);
		}
		// Anchor 0 acts as 7. After the vertical shift, anchor%3 picks x: 1 leaves it, 2 centers,
		// and 0 shifts left by the full width. E.g. 3 puts the bottom-right corner at (x, y), 5
		// the center, 7 the top-left.
		if (anchor == 0) {
			anchor = 7;
		}
		// 1~3 底部对齐, 4~6 垂直居中
		if (anchor >= 1 && anchor <= 3) {
		y -= img.getHeight();
		}
		if (anchor >= 4 && anchor <= 6) {
	  		y -= img.getHeight()/2;
		}
		anchor %= 3;
		if (anchor == 2) {
	   		x -= img.getWidth ()/2;
		} else if (anchor == 0) {
	  		x -= img.getWidth ();
		}
		
		if(has_offset){

			int off = 0;
			if(short_size){
				off = 2;
			}
			// Draw offsets are signed bytes right after the size fields, at record byte 8 or 10,
			// and are added to the anchored position.
			graphics.drawBitmap(img, x+file[8+head_offset+index*png_head_length+off], y+file[8+head_offset+index*png_head_length+off+1], paint);
		}
		else graphics.drawBitmap(img, x, y, paint);
	}
	
	/** 按指定宽高绘制 */
	public final void drawImage(int index, int color, int x, int y,
			int anchor, int width, int height, Canvas graphics) {

		Bitmap img = buffer[(color * image_count) + index];
		
		if (img == null) {
			img = MakePNG(index, color);
		}

		if (anchor == 0) {
			anchor = 7;
		}
		
		if (anchor >= 1
				&& anchor <= 3) {
			y -= img.getHeight();
		}
		if (anchor >= 4
				&& anchor <= 6) {
			y -= img.getHeight() / 2;
		}
		
		anchor %= 3;
		if (anchor == 2) {
			x -= img.getWidth() / 2;
		} else if (anchor == 0) {
			x -= img.getWidth();
		}

		if (has_offset) {

			int off = 0;
			if (short_size) {
				off = 2;
			}
			
			x += file[8 + head_offset + index * png_head_length + off];
			y += file[8 + head_offset + index * png_head_length + off + 1];
			// The image is scaled into width by height, but anchoring still used the bitmap's own
			// size.
			graphics.drawBitmap(img, null, new Rect(x, y, x+width, y+height), paint);
		} else
			graphics.drawBitmap(img, null, new Rect(x, y, x+width, y+height), paint);
	}
	
	/**
	 * Afterwards file and buffer are null, so of the public methods only getImageCount still
	 * works.
	 */
	public final void release() {
		clear(-1, -1);
		buffer = null;
		file = null;
	}

	public final byte[] getPalette(int index){
		byte[] data = new byte[plte_length];
		// Returns a copy, so editing it leaves the file unchanged.
		System.arraycopy(file, (plte_offset + (index * plte_length)), data, 0, plte_length);
		return data;
	}
	
	
	/** 注意: 源buffer也会丢失 */
	public final int addPalette(byte[] data){
		// data goes after the last palette and must be plte_length bytes long for the later
		// offsets to hold.
		byte[] n_file = new byte[file.length + plte_length];
		System.arraycopy(file, 0, n_file, 0, head_offset);	// png最前测以及PLTE头以及PLTE的偏移
		System.arraycopy(data, 0, n_file, head_offset, data.length);
		System.arraycopy(file, head_offset, n_file, head_offset + plte_length, file.length - head_offset);
		file = n_file;
		
		// Records and data all moved by one palette length, so every stored offset follows them.
		head_offset += plte_length;
		for(int i=image_count-1; i>=0; i--){
			data_offset[i] += plte_length;
		}
		
		Bitmap[] new_buf = new Bitmap[image_count * (plte_count + 1)];
		
		// With the palette-major layout, existing bitmaps keep their slots, and the new palette's
		// slots at the end start empty.
		for (int i=0; i<buffer.length; i++){
			 new_buf[i] = buffer[i];
		}
		// This clears the old array before the swap, so the references already copied into new_buf
		// survive.
		clear(-1, -1);
		buffer = new_buf;
		System.gc();
		
		// Returns the new palette's index, which is the count before the increment.
		return plte_count++;
	}
	
	public final void setPalette(int index, byte[] data){
		System.arraycopy(data, 0, file, (plte_offset + (index * plte_length)), plte_length);
		// The walk goes from this palette's last slot backward; e.g. image_count 4 and index 1
		// visit slots 7 down to 4 for images 3 to 0. Cached images are rebuilt with the new bytes,
		// and uncached ones stay unbuilt.
		int offset = (index+1)*image_count - 1;
		for(int i=image_count-1; i>=0; i--){
			if(buffer[offset--] != null){
				clear(i, index);
				buffer(i, index);
			}
		}
	}
	
	public final void expandTrns(){
		// The second length sits 8 + trns_length + 4 bytes after the first. Nothing changes unless
		// the second is smaller than a third of the first.
		int trns_length = GameUtils.readInt(file, plte_offset);
		int alph_length = GameUtils.readInt(file, plte_offset + 8 + trns_length + 4);
		if(trns_length/3 <= alph_length){
			return;
		}
		
		// E.g. trns_length 48 and alph_length 10 grow each palette by 6 bytes.
		int new_plte_length = plte_length + trns_length/3 - alph_length;
		byte[] cp_plte = new byte[plte_count*new_plte_length];
		for(int i=0, n=0, p=plte_offset; i<plte_count; i++){
			// Copies each palette through the end of the second block's data; the added bytes stay
			// zero.
			System.arraycopy(file, p, cp_plte, n, trns_length + alph_length + 20);
			// nn is where the grown second block's data ends. Its length field sits 8 bytes before
			// that data, and the CRC over the 4 preceding bytes plus the data is written at nn.
			int nn = n + trns_length + trns_length/3 + 20;
			GameUtils.writeInt(trns_length/3, cp_plte, nn-trns_length/3-8);
			byte[] crc32 = GameUtils.crc32(cp_plte, nn-trns_length/3-4, trns_length/3 + 4);
			System.arraycopy(crc32, 0, cp_plte, nn, 4);
			
			p += plte_length;
			n += new_plte_length;
		}
		byte[] nfile = new byte[file.length + plte_count*(trns_length/3 - alph_length)];
		System.arraycopy(file, 0, nfile, 0, plte_offset);
		System.arraycopy(cp_plte, 0, nfile, plte_offset, cp_plte.length);
		System.arraycopy(file, head_offset, nfile, plte_offset + cp_plte.length, file.length - head_offset);
		file = nfile;
		
		plte_length = new_plte_length;
		// All palettes grew, so records and data shift by the total growth; bitmaps already cached
		// are not rebuilt.
		int _offset = plte_count*(trns_length/3 - alph_length);
		head_offset  += _offset;
		for(int i=image_count-1; i>=0; i--){
			data_offset[i] += _offset;
		}
		
		System.gc();
	}
	
	/** 读取大端无符号 short */
	public static final int readUShort(byte[] dis, int offset)
	{
		// E.g. bytes 0x01 and 0x2C give 300; the masks drop the sign extension of Java's signed
		// bytes.
		return ((dis[offset  ]<<8) & 0x0000FF00)
		      |(dis[offset+1]     & 0x000000FF);
	}
}
