/*
 * Loads one isometric map record from a resource stream and draws it each frame into a 176x160
 * view. Terrain diamonds are painted into a wrapping offscreen buffer of 7x11 tiles. The whole
 * buffer is redrawn when the view is marked dirty; otherwise one column and one row at most are
 * redrawn as the view scrolls. Floor, wall and object cells for a slightly larger area are kept in
 * a depth-sorted sprite list, which is merged with the game's entities at draw time. Cell data
 * comes either from dense byte arrays or from sorted 3-byte records found by binary search, with a
 * default on a miss. A separate minimap mode reads a world-map resource, aims a clamped camera at
 * the player's block and draws blocks, links, a blinking marker and labels.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	/**
	 * Set by loadLevel and matched against the first byte of each minimap entry in loadMinimap to
	 * find the player's block.
	 */
	private int             mapId;              // current map id

	/**
	 * Player marker position in minimap pixels, computed by loadMinimap from the block origin plus
	 * the player's offset and used by drawMinimap and for centring the camera.
	 */
	public int targetX, targetY;
	
	/**
	 * Read by paint and drawSprites: 1 and 3 draw only the player on black, and 4 or a negative
	 * value shakes the view. paint adds one while the value is negative or 1..2, so a negative
	 * value counts up to 0 and 1 steps to 3, where it stays.
	 */
	public static int phase;
	
	/**
	 * Map size in cells; every per-cell array is indexed row-major as x + y*mapWidth.
	 */
	public static int mapWidth, mapHeight;

	/**
	 * Bit 1 and bit 4 decide in loadLevel which array sizes are read, and in getTile and
	 * lookupLayer whether a dense index or a record search is used. Bit 2 makes loadLevel return
	 * right after the header.
	 */
	private static int flags;						   // flags:
								   //   1 - var len tilemap
								   //   2 - map is empty
								   //   4 - var len layer map
	// tiles
	private int tileCount;                      // number of tiles
	private int paletteCount;                   // number of floor/wall frame references
	private int spriteCount;                    // number of object presets

	/**
	 * Bits used by drawTiles: low 7 bits are the frame, bits 7-8 are two flip flags and bits 9 and
	 * up are the image index. A getTile result is a 1-based index into this array.
	 */
	public static short[]      tileIds;            // tile ids
	/**
	 * Each entry holds an image index in bits 8-15 and a frame in bits 0-7; it is indexed by a
	 * layer value minus 1.
	 */
	public static int[]        palette;            // floor/wall frame references
	/**
	 * Each entry holds an image index in bits 8-15 and a frame in bits 0-7. A non-zero bits 16-23
	 * selects frame field 6 instead of 4 for depth and flag 8192 when drawn; it is indexed by an
	 * attribute value minus 1.
	 */
	public static int[]        spriteData;         // object presets

	// map data
	private int defaultTile;                    // default tile
	/**
	 * Record count when flag 1 is set; each record is a big-endian 16-bit cell index followed by
	 * one tile byte, sorted by index.
	 */
	private short dataWidth;                    // number of var len entries
	private byte[] tileData;

	/**
	 * Returned by lookupLayer on a search miss; it is only read from the file when flag 4 is set.
	 */
	private static int defaultLayer;
	private short layerWidth;
	/**
	 * Two bytes per cell, floor at the even index and wall at the odd one. In record form the key
	 * is that doubled index.
	 */
	private static byte[] layerData;

	/**
	 * Returned by lookupAttribute when no record matches; attrData is always in 3-byte record
	 * form, attrCount records long.
	 */
	private int defaultAttr;                    // default object id
	private short attrCount;
	private byte[] attrData;

	// drawing and sprite sorting
	private short[][] sprites;                 // sprite buffer
	/**
	 * Count of valid leading rows in sprites, kept in ascending depth order.
	 */
	private int spriteTotal;                    // number of sprites in buffer
	
	/**
	 * Top-left corner of the view in map pixels; shared statically so scrollX/scrollY can move it
	 * without an instance.
	 */
	public static int viewX, viewY;
	/**
	 * Minimap scroll offset in minimap pixels, clamped in loadMinimap.
	 */
	public int cameraX, cameraY;

	/**
	 * Used as a ring: offsetX/offsetY give the buffer pixel where cache column tileCol and row
	 * tileRow begin, and drawing wraps modulo bufferWidth/bufferHeight.
	 */
	private Image           buffer;             // tile buffer 
	private Graphics        bufferGraphics;     // tile buffer graphics interface
	private int bufferWidth;
	private int bufferHeight;

	private int tilesWide;                      // number of visible tiles on the screen
	private int tilesHigh;                      // number of visible tiles on the screen
	private int tileCol;                        // current top left tile position
	private int tileRow;                        // current top left tile position
	/**
	 * Moves by 32 modulo bufferWidth per column scrolled; offsetY moves by 16 modulo bufferHeight
	 * per row.
	 */
	private int offsetX;                        // current tile buffer offset
	private int offsetY;

	/**
	 * The buffer is created only in paint's dirty branch, so setViewPosition must run before the
	 * first paint and after reset.
	 */
	private boolean dirty;						   // if true, reload all data in the cache
	/**
	 * Changes how drawSprite handles floor and wall entries.
	 */
	private boolean previewMode;

	// minimap ================================================================

	private byte[]          minimapEntries; 
	/**
	 * Entries are 7-byte records: id byte, x short, y short, width byte, height byte. Links are
	 * 8-byte records holding two x/y short pairs.
	 */
	private byte[]          minimapLinks;
	/**
	 * One label per entry in entry order, plus a final one drawn as the title at the top left.
	 */
	private String[]        labels;             // minimap labels
	                                      
	/**
	 * Read from wm.dat; the stored width is doubled and the height kept, matching the 2:1 x
	 * scaling used when drawing.
	 */
	public int pixelWidth, pixelHeight;         // total minimap dimensions

	/** 
	 * create a tile map, optionally in preview mode
	 */
	public TileMap(boolean preview) {
		// No buffer is allocated here; createBuffer runs on the first dirty paint.
		previewMode = preview;
	}

	/** 
	 * set current view position
	 */
	public final void setViewPosition(int x, int y) {
		// 88 and 80 are half the 176x160 view, so the given point ends up centred.
		viewX = x - 88;
		viewY = y - 80;
		dirty = true;
	}

	/** 
	 * scroll map by specified pixel amount
	 */
	public static void scrollY(int delta) {
		// Each call moves the view by at most 6 pixels, less than one 16-pixel tile row, so
		// paint's one-strip-per-frame update keeps up. Example: scrollY(-20) moves viewY by -6.
		// Neither method sets dirty.
		if (Math.abs(delta) > 6) delta = delta > 0 ? 6 : -6;
		viewY += delta;
	}
	public static void scrollX(int delta) {
		if (Math.abs(delta) > 6) delta = delta > 0 ? 6 : -6;
		viewX += delta;
	}

	/** 
	 * create tile cache
	 */
	private void createBuffer() {
		// 7x11 tiles of 32x16 pixels give a 224x176 buffer, 48 pixels wider and 16 taller than the
		// view.
		tilesWide = 7;
		tilesHigh = 11;
		bufferWidth = tilesWide * 32;
		bufferHeight = tilesHigh * 16;
		buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setColor(0);
		// sprites buffer
		sprites = new short[tilesWide * (tilesHigh + 3)][5];
		spriteTotal = 0;
	}
	
	/** 
	 * insert a sprite into the list
	 */
	private void insertSprite(int type, int x, int y, int id) {
		// The depth key is chosen per type: a floor uses y, a wall uses y+8, and an object adds
		// frame metrics to y. Any other type is ignored. The new entry goes before the first entry
		// with a strictly greater key, so equal keys keep insertion order. Example: depths
		// [10,20,20,30] with a new 20 give [10,20,20,20,30].
		int i, j;
		short[] spr;
		int inx;

		if (spriteTotal == sprites.length) return;

		// get y-position for sorting
		inx = 0;
		if (type == 0) 		inx = y;
		else if (type == 1)	inx = y + 8;
		else if (type == 2) {
			// Object depth is y plus frame field 6 or 4 (chosen by the third byte), plus field 1,
			// plus half of unsigned field 2.
			boolean behind = ((spriteData[id] >> 16)&0xff) != 0;
			int objt = (spriteData[id] >> 8)&0xff;
			int frame = spriteData[id] & 0x00ff;
			inx = y;
			inx += (behind ? ImageLoader.frames[objt][frame][6] : ImageLoader.frames[objt][frame][4]) + ImageLoader.frames[objt][frame][1];
			inx += (ImageLoader.frames[objt][frame][2]&0xff)/2;
		} else return;

		// add the new sprite
		spr = sprites[spriteTotal];
		spr[0] = (short)inx;     // inx
		spr[1] = (short)x;
		spr[2] = (short)y;
		spr[3] = (short)type;
		spr[4] = (short)id;

		// insert in list
		i = spriteTotal;
		for (j = 0; j < spriteTotal; j++) {
			if (sprites[j][0] > spr[0]) {
	 			i = j;
				break;
			}
		}
		// spr came from index spriteTotal, so shifting references right and storing spr at i
		// neither loses nor shares a row array.
		for (j = spriteTotal; j > i; j--) sprites[j] = sprites[j-1];
		sprites[i] = spr;
		spriteTotal++;
	}

	/**
	 * add a strip of tiles from direction [dir] to the drawing cache
	 */
	private void loadStrip(int dir) {
		// Fills the sprite list for the cache area, columns tileCol-1..tileCol+tilesWide and rows
		// tileRow..tileRow+tilesHigh+2. Direction 0 adds the left column, 4 the right column, 6
		// the top row, 2 the bottom row, and -1 rebuilds everything. Each directional case first
		// compacts away sprites beyond the opposite edge, then walks the new strip's cells. Lookup
		// values are 1-based and 0 means empty.
		int mx, my;
		int tid;
		int x, y, inx, rows;
		switch (dir) {
		case (0):
			// %***
			x = (tileCol - 1);
			y = tileRow;
			// For even mapHeight, mx - my = 2*col + 1 - mapHeight and mx + my = 2*row - 1. The
			// sprite pixel ((mapHeight+mx-my)*16, (mx+my)*8) is therefore (32*col + 16, 16*row -
			// 8). Each mx++/my-- step moves 32 pixels right on the same line.
			mx = x + y - mapHeight/2;
			my = mapHeight/2 + y - x - 1;
			// Stable compaction: kept sprites move to the front in their existing order, so the
			// depth order still holds. Sprites with x beyond (tileCol+tilesWide+1)*32 are dropped.
			for (x = inx = 0; inx < spriteTotal; inx++) {
				if (sprites[inx][1] <= ((tileCol + tilesWide + 1) * 32)) {
					if (x != inx) {
						short[] spr = sprites[inx];
						sprites[inx] = sprites[x];
						sprites[x] = spr;
					}				
					x++;
				}
			}
			spriteTotal = x;
			rows = tilesHigh + 3;
			// Visits one cell per iteration, 2*(tilesHigh+3) = 28 cells. The alternating bump nets
			// one step in my, then one in mx, zig-zagging down the column.
			for (tid = 0; tid < rows*2; tid++) {
				// add y-line of tiles from my to my + 2
				for (inx = 0; inx < 1; inx++) {
					// Cells outside the map are skipped, but mx/my still advance so the walk stays
					// aligned.
					if (mx >= 0 && mx < mapWidth && my >= 0 && my < mapHeight) {
						// floor
						x = lookupLayer(mx, my, true);
						if (x > 0)
							insertSprite(0, (mapHeight + mx - my)*16, (my + mx)*8, x - 1);
						x = lookupLayer(mx, my, false);
						if (x > 0)
							insertSprite(1, (mapHeight + mx - my)*16, (my + mx)*8, x - 1);
						// object
						x = lookupAttribute(mx, my);
						if (x > 0) insertSprite(2, (mapHeight + mx - my)*16, (my + mx)*8, x - 1);
					}	   
					mx++;
					my--;
				}
				// bump for next line
				my += 1 + (tid+1) % 2;
				mx -= 1 - (tid) % 2;
			}
			break;

		case (2):
			// *%**
			x = (tileCol - 1);
			// Starts on the last sprite row of the cache area, tileRow+tilesHigh+2.
			y = tileRow + tilesHigh + 3 - 1;
			mx = x + y - mapHeight/2;
			my = mapHeight/2 + y - x - 1;

			for (x = inx = 0; inx < spriteTotal; inx++) {
				// Drops sprites above (tileRow-1)*16.
				if (sprites[inx][2] >= ((tileRow - 1) * 16)) {
					if (x != inx) {
						short[] spr = sprites[inx];
						sprites[inx] = sprites[x];
						sprites[x] = spr;
					}				
					x++;
				}
			}
			spriteTotal = x;

			// Two staggered lines of tilesWide+1 and tilesWide+2 cells.
			for (tid = 0; tid < 2; tid++) {
				// add y-line of tiles from mx to mx + w
				for (inx = 0; inx < tilesWide + 2 - (tid+1) % 2; inx++) {
					if (mx >= 0 && mx < mapWidth && my >= 0 && my < mapHeight) {
						// floor
						x = lookupLayer(mx, my, true);
						if (x > 0)
							insertSprite(0, (mapHeight + mx - my)*16, (my + mx)*8, x - 1);
						x = lookupLayer(mx, my, false);
						if (x > 0)
							insertSprite(1, (mapHeight + mx - my)*16, (my + mx)*8, x - 1);
						// object
						x = lookupAttribute(mx, my); 
						if (x > 0) insertSprite(2, (mapHeight + mx - my)*16, (my + mx)*8, x - 1);
					}
					mx++;
					my--;
				}
				// bump for next line
				my += tilesWide + 2;
				mx -= tilesWide + 2 - 1;
			}
			break;
   
		case (4):
			// **%*
			x = (tileCol + tilesWide);
			y = tileRow;
			// mx starts one lower than in the left-column case. The bump terms below swap tid and
			// tid+1 compared with case 0, mirroring its zig-zag.
			mx = x + y - mapHeight/2 - 1;
			my = mapHeight/2 + y - x;
			for (x = inx = 0; inx < spriteTotal; inx++) {
				// Drops sprites left of (tileCol-1)*32.
				if (sprites[inx][1] >= ((tileCol - 1) * 32)) {
					if (x != inx) {
						short[] spr = sprites[inx];
						sprites[inx] = sprites[x];
						sprites[x] = spr;
					}				
					x++;
				}
			}
			spriteTotal = x;
			rows = tilesHigh + 3;
			for (tid = 0; tid < rows*2; tid++) {
				// add y-line of tiles from mx to mx + 2
		 		for (inx = 0; inx < 1; inx++) {
					if (mx >= 0 && mx < mapWidth && my >= 0 && my < mapHeight) {
						// floor
						x = lookupLayer(mx, my, true); 
						if (x > 0)
							insertSprite(0, (mapHeight + mx - my)*16, (my + mx)*8, x - 1);
						x = lookupLayer(mx, my, false); 
						if (x > 0)
							insertSprite(1, (mapHeight + mx - my)*16, (my + mx)*8, x - 1);
						// object
						x = lookupAttribute(mx, my);
						if (x > 0) insertSprite(2, (mapHeight + mx - my)*16, (my + mx)*8, x - 1);
					}	   
					mx++;
					my--;
				}
				// bump for next line
				my += 1 + (tid) % 2;
				mx -= 1 - (tid+1) % 2;
			}
			break;

		case (6):
			// ***%
			x = (tileCol - 1);
			y = tileRow;
			mx = x + y - mapHeight/2;
			my = mapHeight/2 + y - x - 1;

			for (x = inx = 0; inx < spriteTotal; inx++) {
				// Drops sprites below (tileRow+tilesHigh+3)*16.
				if (sprites[inx][2] <= ((tileRow + tilesHigh + 3) * 16)) {
					if (x != inx) {
						short[] spr = sprites[inx];
						sprites[inx] = sprites[x];
						sprites[x] = spr;
					}				
					x++;
				}
			}
			spriteTotal = x;

			for (tid = 0; tid < 2; tid++) {
				// add y-line of tiles from mx to mx + w
				for (inx = 0; inx < tilesWide + 2 - (tid+1) % 2; inx++) {
					if (mx >= 0 && mx < mapWidth && my >= 0 && my < mapHeight) {
						// floor
						x = lookupLayer(mx, my, true);
						if (x > 0)
							insertSprite(0, (mapHeight + mx - my)*16, (my + mx)*8, x - 1);
						x = lookupLayer(mx, my, false);
						if (x > 0)
							insertSprite(1, (mapHeight + mx - my)*16, (my + mx)*8, x - 1);
						// object
						x = lookupAttribute(mx, my);
						if (x > 0) insertSprite(2, (mapHeight + mx - my)*16, (my + mx)*8, x - 1);
					}
					mx++;
					my--;
				}
				// bump for next line
				my += tilesWide + 2;
				mx -= tilesWide + 2 - 1;
			}
   
			break;
   		
		case (-1):
			// reload view
			x = tileCol - 1;
			y = tileRow;
			mx = x + y - mapHeight/2;
			my = mapHeight/2 + y - x - 1;
			// Clears the list, then walks 28 lines that alternate 8 and 9 cells when tilesWide is
			// 7. Each line nets 8 pixels down and alternately 16 pixels left or right.
			spriteTotal = 0;
			rows = tilesHigh + 3;
			for (tid = 0; tid < rows*2; tid++) {
				// add y-line of tiles from mx to mx + w
				for (inx = 0; inx < tilesWide + 2 - (tid+1) % 2; inx++) {
					if (mx >= 0 && mx < mapWidth && my >= 0 && my < mapHeight) {
						// floor
						x = lookupLayer(mx, my, true);
						if (x > 0)
							insertSprite(0, (mapHeight + mx - my)*16, (my + mx)*8, x - 1);
						x = lookupLayer(mx, my, false);
						if (x > 0)
							insertSprite(1, (mapHeight + mx - my)*16, (my + mx)*8, x - 1);
						// object
						x = lookupAttribute(mx, my);
						if (x > 0) insertSprite(2, (mapHeight + mx - my)*16, (my + mx)*8, x - 1);
					}
					mx++;
					my--;
				}
				// bump for next line
				my += tilesWide + 2;
				mx -= tilesWide + 2 - 1;
			}
			break;
		}
	}

	/** 
	 * draw cached sprites from the sprite buffer and entities from the entity list
	 */
	private void drawSprites(Graphics g, int ofsx, int ofsy) {

		// Draws cached sprites and entities in one back-to-front pass by merging two depth-ordered
		// lists.
		int i, j;
		boolean full, eful;
		
		// In phases 1 and 3, only the player is drawn over the black fill from paint.
		if (phase == 3 || phase == 1) {
			GameEngine.player.draw(g, viewX, viewY);
			return;
		}

		i = j = 0;
		
		// Merges two depth-ordered lists, cached sprites and GameEngine.entities, so it expects entities
		// sorted by depth(). With fastMode set, cached sprites are skipped and only entities are
		// drawn.
		full = GameEngine.fastMode || 0 == spriteTotal;
		eful = 0 == GameEngine.entityCount;
		// On equal depth the entity is drawn first, so the cached sprite covers it.
		while (!(full || eful)) {
			if (sprites[i][0] < GameEngine.entities[j].getDepth()) {
				drawSprite(g, i, ofsx, ofsy);
				if (++i == spriteTotal) full = true;
			} else {
				GameEngine.entities[j].draw(g, viewX, viewY);
				if (++j == GameEngine.entityCount) eful = true;
			}
		} 
		// At most one list has entries left; the loop that applies drains it.
		if (!full) {
			while (!full) {
				drawSprite(g, i, ofsx, ofsy);
				if (++i == spriteTotal) full = true;
			}
		} else if (!eful) {
			while (!eful) {
				GameEngine.entities[j].draw(g, viewX, viewY);
				if (++j == GameEngine.entityCount) eful = true;
			}
		}
	}

	/**
	 * Adds the paint offsets (16 - viewX, -viewY) to the cached position. Masking with 0xffff
	 * turns the stored short back into an unsigned value, so positions up to 65535 survive the
	 * short cast in insertSprite. Type 2 passes GameCanvas.tick so object frames can animate.
	 */
	private void drawSprite(Graphics g, int k, int ofsx, int ofsy) {
		int x, y;
		if (sprites[k][3] == 0) {
			// floor
			x = (sprites[k][1]&0xffff) + (ofsx - 16);
			y = (sprites[k][2]&0xffff) + (ofsy - 8);
			if (!this.previewMode)
				ImageLoader.drawFrame(g, palette[sprites[k][4]]>>8&0xff, palette[sprites[k][4]]&0xff, x + 16, y + 8, 0);
			if (x + y*2 > 216+32) return;
			ImageLoader.drawFrame(g, palette[sprites[k][4]]>>8&0xff, palette[sprites[k][4]]&0xff, x + 16, y + 8, 0);
			
		} else if (sprites[k][3] == 1) {
			// wall
			x = (sprites[k][1]&0xffff) + ofsx;
			y = (sprites[k][2]&0xffff) + ofsy;
			if (!this.previewMode) {
				ImageLoader.drawFrame(g, palette[sprites[k][4]]>>8&0xff, palette[sprites[k][4]]&0xff, x - 16, y + 8, 8192);
				return;
			}
			if (x - y*2 < -72) return;
			ImageLoader.drawFrame(g, palette[sprites[k][4]]>>8&0xff, palette[sprites[k][4]]&0xff, x - 16, y + 8, 8192);

		} else if (sprites[k][3] == 2) {
			// object
			ImageLoader.drawFrameAt(g, 
				spriteData[sprites[k][4]]>>8&0xff, spriteData[sprites[k][4]]&0xff, GameCanvas.tick, 
				(sprites[k][1]&0xffff) + ofsx, (sprites[k][2]&0xffff) + ofsy,
				((spriteData[sprites[k][4]]>> 16)&0xff) == 0 ? 0 : 8192);
		}
	}

	/** 
	 * paint tiles onto a graphics context, updating position if any
	 */
	public final void paint(Graphics g, int cinema) {

		// Updates the buffer, then blits it, then draws sprites. In phase 4 or a negative phase,
		// the whole draw is shifted up by 0, 2 or 4 pixels from the tick, and the shift is undone
		// afterwards.
		int screenx, screeny;
		int x, y;

		// quake the map if warning
		if (phase == 4 || phase < 0) g.translate(0, -(GameCanvas.tick % 3)*2); 

		// A full rebuild places cache column tileCol at buffer pixel 0, then reloads all sprites.
		if (dirty) {
			if (buffer == null) createBuffer();
			// Integer division truncates toward zero, so negative views are moved down one tile.
			// Example: viewX = -10 gives 0, then -1.
			tileCol = viewX / 32;
			tileRow = viewY / 16;

			if( viewX < 0 )
				tileCol--;
			if( viewY < 0 )
				tileRow--;
			offsetX = offsetY = 0;

			// repaint entire buffer
			drawTiles(tileCol, tileRow, tilesWide, tilesHigh);
			dirty = false;
			loadStrip(-1);
		} else {			
			// At most one column and one row are updated per frame; the 6-pixel scroll clamp keeps
			// this enough.
			if (tileCol * 32 > viewX) {
				tileCol--;
				// Example: offsetX 0 with bufferWidth 224 becomes 192, where the new left column
				// is drawn.
				offsetX = (offsetX - 32 + bufferWidth)%bufferWidth;
				drawTiles(tileCol, tileRow, 1, tilesHigh);
				loadStrip(0);
				
			} else if ((tileCol + tilesWide) * 32 < viewX + 176) {
				drawTiles(tileCol + tilesWide, tileRow, 1, tilesHigh);
				tileCol++;
				offsetX = (offsetX + 32)%bufferWidth;
				loadStrip(4);
			}
	
			if (tileRow * 16 > viewY) {	
				tileRow--;
				offsetY = (offsetY - 16 + bufferHeight)%bufferHeight;
				drawTiles(tileCol, tileRow, tilesWide, 1);
				loadStrip(6);
			} else if ((tileRow + tilesHigh) * 16 < viewY + 160) {
				drawTiles(tileCol, tileRow + tilesHigh, tilesWide, 1);
				tileRow++;
				offsetY = (offsetY + 16)%bufferHeight;
				loadStrip(2);
			}

		}
	
		// x and y give the buffer pixel under the view's top-left corner. screenx and screeny give
		// how much of the view fits before the buffer wraps. Example: offsetX 192 and a 10-pixel
		// scroll give x = 202, so screenx = 22 and the other 154 columns come from the buffer
		// start.
		x = (viewX - tileCol * 32) + offsetX; 
		y = (viewY - tileRow * 16) + offsetY;
		screenx = Math.min(bufferWidth - x, 176);
		screeny = Math.min(bufferHeight - y, 160);

		// Up to four blits with clips cover the parts of the wrapped ring: main, bottom-right
		// corner, right strip and bottom strip.
		if (!(phase == 3 || phase == 1) && !GameEngine.fastMode) {
			// wrap if neccesary
			g.setClip(0, 0, screenx, screeny);
			g.drawImage(buffer, -x, -y, Graphics.TOP|Graphics.LEFT);
			if (screenx < 176 && screeny < 160) {
				g.setClip(screenx, screeny, 176 - screenx, 160 - screeny);
				g.drawImage(buffer, screenx, screeny, Graphics.TOP|Graphics.LEFT);
			}
	
			if (screenx < 176) {
				g.setClip(screenx, 0, 176 - screenx, screeny);
				g.drawImage(buffer, screenx, -y, Graphics.TOP|Graphics.LEFT);
			}

			if (screeny < 160) {
				g.setClip(0, screeny, screenx, 160 - screeny);
				g.drawImage(buffer, -x, screeny, Graphics.TOP|Graphics.LEFT);
			}
		} else {
			g.setClip(0, 0, 176, 160);
			g.setColor(0);
			g.fillRect(0, 0, 176, 160);
		}

		drawSprites(g, 16 - viewX, -viewY);

		// quake off
		if (phase == 4 || phase < 0) g.translate(0, +(GameCanvas.tick % 3)*2);

		// Phase advances once per painted frame.
		if (phase < 0 || (phase > 0 && phase < 3)) phase++;
		
		// Letterbox bars on the 176x208 screen. The top bar starts at y = -50, so cinema - 50 rows
		// of it are visible; the bottom bar covers the last cinema rows.
		if (cinema > 0) {
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, Math.max(-112, -50), 176, cinema); 
			g.fillRect(0, 208-cinema, 176, cinema);
		}
	}

	/** 
	 * draw visible tiles for the map to a graphics context
	 */
	private void drawTiles(int tx, int ty, int w, int h) {
		// Draws a w x h block of cache cells, starting at cache position (tx, ty), into the buffer
		// from offsetX/offsetY. It walks 2h+1 half-rows of diamonds: even half-rows hold w+1
		// diamonds shifted 16 pixels left, odd ones hold w. All positions wrap modulo the buffer
		// size.
		int tx2, ty2;
		int screenx, screeny;
		int tid;

		// map coordinates of the first tile
		tx2 = tx + ty - mapHeight/2 - 1;
		ty2 = mapHeight/2 + ty - tx;
		// Starting 8 pixels up leaves the first half-row half outside the block.
		screeny = offsetY - 8;

		for(ty = 0; ty < h * 2 + 1; ty++) {
			if(ty % 2 == 0) {
				// even row
				screenx = offsetX - 16;

				for( tx = 0; tx < w + 1; tx++ ) {
					int rw;	// clipping rect
					int rh;
					int runclip;
					int cunclip;

					// Edge diamonds are clipped to the half inside the block: the first row keeps
					// its lower 8 pixels, the last row its upper 8, the first column its right 16
					// and the last column its left 16.
					if(ty == 0) {
						// first row
						runclip = screeny + 8;
						rh = 8;
					} else if(ty == h * 2) {
						// last row
						rh = 8;
						runclip = screeny;
					} else {
						runclip = screeny;
						rh = 16;
					}

					if(tx == 0) {
						// first column
						cunclip = screenx + 16;
						rw = 16;
					} else if(tx == w) {
						cunclip = screenx;
						rw = 16;
					} else {
						cunclip = screenx;
						rw = 32;
					}

					if(tx2 >= 0 && tx2 < mapWidth && ty2 >= 0 && ty2 < mapHeight &&
						(tid = getTile(tx2, ty2)) > 0)
					{
						int tile = tileIds[tid - 1] & 0xffff;
						int frame = tile & 0x7f;
						int ti = tile >> 9;
						int fl = tile >> 7 & 3;
						int fg = ImageLoader.flipFlags(0 != (fl & 0x01), 0 != (fl & 0x02));
						// For single-column or single-row updates, a second clipped draw shifted
						// by the buffer size covers a diamond that crosses the buffer's bottom or
						// right edge.
						if(w == 1) {
							// single column
							ImageLoader.drawFrameClipped(bufferGraphics, ti, frame, screenx, screeny, fg, 
								cunclip, runclip, rw, rh);
							if(runclip + rh > bufferHeight) {
								ImageLoader.drawFrameClipped(bufferGraphics, ti, frame, screenx, screeny - bufferHeight, fg, 
									cunclip, runclip - bufferHeight, rw, rh);
							}
						} else if(h == 1) {
							// single row
							ImageLoader.drawFrameClipped(bufferGraphics, ti, frame, screenx, screeny, fg, 
								cunclip, runclip, rw, rh);
							if(cunclip + rw > bufferWidth) {
								ImageLoader.drawFrameClipped(bufferGraphics, ti, frame, screenx - bufferWidth, screeny, fg, 
									cunclip - bufferWidth, runclip, rw, rh);
							}
						} else {
							// Multi-row, multi-column blocks come only from the dirty rebuild, so
							// unclipped drawing is used.
							ImageLoader.drawFrame(bufferGraphics, ti, frame, screenx, screeny, fg);
						}
					} else {
						// An empty or off-map cell is filled with a diamond in the current colour,
						// set to 0 in createBuffer, using the same clipping rules.
						if(w == 1) {
							drawTileOutline(bufferGraphics, screenx, screeny, cunclip, runclip, rw, rh);
							if(runclip + rh > bufferHeight) {
								drawTileOutline(bufferGraphics, screenx, screeny - bufferHeight, 
									cunclip, runclip - bufferHeight, rw, rh);
							}
						} else if(h == 1) {
							drawTileOutline(bufferGraphics, screenx, screeny, cunclip, runclip, rw, rh);
							if(cunclip + rw > bufferWidth) {
								drawTileOutline(bufferGraphics, screenx - bufferWidth, screeny, 
									cunclip - bufferWidth, runclip, rw, rh);
							}
						} else {
							drawBlankTile(bufferGraphics, screenx, screeny);
						}
					}

					// Wraps horizontally so column updates at any offset land in the ring.
					screenx = (screenx + 32) % bufferWidth;
					tx2++;
					ty2--;
				}
			} else {
				// odd row
				screenx = offsetX;

				for(tx = 0; tx < w; tx++) {

					if(tx2 >= 0 && tx2 < mapWidth && ty2 >= 0 && ty2 < mapHeight &&
						(tid = getTile(tx2, ty2)) > 0)
					{
						int tile = tileIds[tid - 1] & 0xffff;
						int frame = tile & 0x7f;
						int ti = tile >> 9;
						int fl = tile >> 7 & 3;

						int f = ImageLoader.flipFlags(0 != (fl & 0x01), 0 != (fl & 0x02));

						ImageLoader.drawFrame(bufferGraphics, ti, frame, screenx, screeny, f);

					} else {
						drawBlankTile(bufferGraphics, screenx, screeny);
					}
					screenx = (screenx + 32) % bufferWidth;
					tx2++;
					ty2--;
				}
			}
			// bump for next line
			tx2 -= w;
			ty2 += w + 1;
			screeny = (screeny + 8) % bufferHeight;
		}
	}

	/** 
	 * return tile at current co-ordinate position
	 */
	private int getTile(int x, int y) {
		// Dense mode returns the unsigned byte at x + y*mapWidth. Record mode binary-searches
		// records sorted by a big-endian 16-bit key, so cell indices must fit in 0..65535.
		// Example: mapWidth 40 and cell (5,3) give key 125, bytes 0x00 0x7D.
		if ((flags&1) == 0)
			return tileData[x + y * mapWidth] & 0xff;
		else {
			// varlen map
			int low = 0;
			int high = (tileData.length / 3) - 1;
			int pos = x + y * mapWidth;
			int val;

			while (low <= high) {
				int n = (low + high) / 2;
				val = ((tileData[n*3] & 0xff) << 8) + (tileData[n*3 + 1] & 0xff);
				if (pos == val) 
 					return (tileData[n*3 + 2] & 0xff);
				else if (pos > val)
 					low = n + 1;
				else
 					high = n - 1;
			}
			return defaultTile;
		}
	}

	/**
	 * Get the map tile for the specified location
	 */
	public static int getNeighborTile(int x, int y, boolean bg) {
		// With bg set, x is checked before and after a decrement and then restored for the lookup.
		// Example with mapWidth 10: x = 10 gives -1, x = 0 gives 999, and x = 4 returns the floor
		// byte of column 4. Without bg, any x in 0..9 returns the wall byte.
		if (bg) {
			if (x == mapWidth) return -1; // off the map
			x--;
		}
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			return lookupLayer(x + (bg ? 1 : 0), y, bg);
		} else return 999;		// off the map
	}

	/**
	 * Floor is at the even index and wall at the odd one. Example: width 40, cell (5,3) gives
	 * floor index 250 and wall 251. In record form the doubled index is the key, so it must fit in
	 * 16 bits.
	 */
	private static int lookupLayer(int x, int y, boolean bg) {

		if ((flags&4) == 0) {
			return layerData[((x + y * mapWidth)*2) + (bg ? 0 : 1)] & 0xff;
		} else {
			// varlen map
			int low = 0;
			int high = (layerData.length / 3) - 1;
			int pos = ((x + y * mapWidth) * 2) + (bg ? 0 : 1);
			int val;

			while (low <= high) {
				int n = (low + high) / 2;
				val = ((layerData[n*3] & 0xff) << 8) + (layerData[n*3 + 1] & 0xff);
				if (pos == val) 
	 				return (layerData[n*3 + 2] & 0xff);
				else if (pos > val)
	 				low = n + 1;
				else
	 				high = n - 1;
			}
			return defaultLayer;
		}
	}
	/**
	 * Get the cached object id from the cache
	 */
	private int lookupAttribute(int x, int y) {
		// Uses the same record search as getTile. With attrCount 0, high is -1, the loop is
		// skipped and defaultAttr is returned.
		int low = 0;
		int high = (attrData.length / 3) - 1;
		int pos = (x + y * mapWidth);
		int val;
										
		while (low <= high) {
			int n = (low + high) / 2;
			val = ((attrData[n*3] & 0xff) << 8) + (attrData[n*3 + 1] & 0xff);
			if (pos == val) 
 				return (attrData[n*3 + 2] & 0xff);
			else if (pos > val)
 				low = n + 1;
			else
 				high = n - 1;
		}
		return defaultAttr;
	}

	/**
	 * Fills a diamond with line pairs, each 4 pixels wider and starting 2 pixels further left.
	 * Relative to (x, y) it spans rows 0..14: the top line covers x+14..x+17, and the widest line,
	 * 32 pixels from x to x+31, is at row 7 and drawn twice.
	 */
	private static void drawBlankTile(Graphics g, int x, int y) {
		g.setClip(x, y, 32, 16);
		x += 14;
		y--;
		int x2 = 4;
		for (int i = 0; i < 8; i++) {
			g.drawLine(x, y+1+i, x+x2-1, y+1+i);
			g.drawLine(x, y+16-1-i, x+x2-1, y+16-1-i);
			x2 += 4;
			x -= 2;
		}
	}

	/**
	 * Same diamond fill as drawBlankTile, clipped to the given rectangle instead of the 32x16 tile
	 * box.
	 */
	private static void drawTileOutline(Graphics g, int x, int y, int c, int r, int w, int h) {
		g.setClip(c, r, w, h);
		x += 14;
		y--;
		int x2 = 4;
		for (int j = 0; j < 8; j++) {
			g.drawLine(x, y+1+j, x+x2-1, y+1+j);
			g.drawLine(x, y+16-1-j, x+x2-1, y+16-1-j);
			x2 += 4;
			x -= 2;
		}
	}

	/**
	 * Drops map arrays and the buffer but leaves dirty unchanged, so setViewPosition must run
	 * before the next paint. The minimap arrays are left untouched.
	 */
	public final void reset() {
		TileMap.tileIds = null;
		tileData = null;
		palette = null;
		layerData = null;
		spriteData = null;
		attrData = null;
		buffer = null;
		bufferGraphics = null;
		sprites = null;

		spriteTotal = 0;
		phase = 0;
	}

	public final void loadMinimap(int area) {
		try {
			// Reads a count byte followed by one short per area. After reading this area's short,
			// it skips that value plus (totalMaps - area)*2 bytes to reach the area's record.
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/wm.dat"));
			int totalMaps = is.readByte();
			is.skip(area * 2); // skip first [area] entries
			area = is.readShort() + (totalMaps - area) * 2;
			is.skip(area);
			// read minimap data
			this.pixelWidth = (is.readShort() * 4)/2;
			this.pixelHeight = (is.readShort() * 2)/2;
			// read minimap entries
			area = is.readByte();
			minimapEntries = new byte[area * 7];
			is.readFully(minimapEntries);
			labels = new String[area + 1];
			// read minimap links
			minimapLinks = new byte[is.readByte() * 8];
			is.readFully(minimapLinks);
			// read minimap labels
			for (int i = 0; i < labels.length; i++) labels[i] = is.readUTF();
			is.close();
		} catch (Exception e) {}

		// Finds the entry whose id matches mapId. If its width byte is non-zero, it adds the
		// player's cell offset ((posX-16)/16, posY/8), then the block origin minus the height
		// byte. Example: pos (80,40), origin (30,20) and height 4 give (30, 25), shown as x = 60.
		for (int i = 0; i < minimapEntries.length; i += 7) {
			if (this.mapId == (minimapEntries[i] & 0xff)) {
				this.targetX = (minimapEntries[i + 5] != 0) ? ((GameEngine.player.posX - 16) / 16)
					: 0;
				this.targetY = (minimapEntries[i + 5] != 0) ? (GameEngine.player.posY / 8) : 0;
				this.targetX += ByteUtil.readShort(minimapEntries, i + 1)
 		 				- (minimapEntries[i + 6] & 0xff);
				this.targetY += ByteUtil.readShort(minimapEntries, i + 3);
				break;
			}
		}
		
		this.targetX *= 2;
		this.targetY *= 1;
		// If the map plus a 25-pixel margin on each side is wider than 176, it centres on the
		// target clamped to -25..pixelWidth-151; otherwise it centres the map. Example: pixelWidth
		// 300 and targetX 60 give max(-25, -28) = -25. cameraY uses the same rule against a height
		// of 208.
		this.cameraX = (this.pixelWidth + 50 > 176) ? Math.min(this.pixelWidth - 
			176 + 50 - 25, Math.max(-25, this.targetX - 176/2)) :
				(this.pixelWidth - 176)/2;
		this.cameraY = (this.pixelHeight + 50 > 208) ? Math.min(this.pixelHeight -
 			208 + 50 - 25, Math.max(-25, this.targetY - 208/2)) :
				(this.pixelHeight - 208)/2;
	}

	public final void unloadMinimap() {
		// drawMinimap reads these arrays, so loadMinimap must run again before drawing after this.
		labels = null;
		minimapEntries = null;
		minimapLinks = null;
	}

	public final void drawMinimap( Graphics g ) {
		// Clears the full 176x208 screen, then clips blocks, links and the marker to the inner
		// frame from (7,25) to (169,201).
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setClip(7, 25, 162, 176);
		for (int i = 0; i < minimapEntries.length; i += 7) {
			// draw block
			int id = minimapEntries[i] & 0xff;
			// precalculations
			int x0 = ByteUtil.readShort(minimapEntries, i + 1) * 2 - cameraX;
			int y0 = ByteUtil.readShort(minimapEntries, i + 3) * 1 - cameraY;
			int w = minimapEntries[i + 5] & 0xff;
			int h = minimapEntries[i + 6] & 0xff;
			// Each block is an isometric outline with corners at (x0,y0), (x0+2w, y0+w), (x0-2h,
			// y0+h) and (x0+2(w-h), y0+w+h), less small insets. It is drawn green when eventMask
			// contains its id, grey otherwise.
			if (isVisible(x0 - h*2, y0, (w+h)*2, (w+h)*1)) {
 		 		g.setColor(GameEngine.eventMask.contains(id) ? 0x0000ff00 : 0x00888888);
 		 		g.drawLine(x0, y0, x0 + w*2 - 2, y0 + w*1 - 1);
				g.drawLine(x0, y0, x0 - h*2 + 2, y0 + h*1 - 1);
				g.drawLine(x0 + w*2 - 2, y0 + w*1 - 1, x0 +
 			 		(w-h)*2, y0 + (w+h)*1 - 2);
				g.drawLine(x0 - h*2 + 2, y0 + h*1 - 1, x0 + 
	 		 		(w-h)*2, y0 + (w+h)*1 - 2);
			}
		}
		// draw links
		g.setColor(0x00000000);
		for (int i = 0; i < minimapLinks.length; i += 8) {
			int x0 = ByteUtil.readShort(minimapLinks, i) * 2 - cameraX;
			int y0 = ByteUtil.readShort(minimapLinks, i + 2) * 1 - cameraY;
			int x1 = ByteUtil.readShort(minimapLinks, i + 4) * 2 - cameraX;
			int y1 = ByteUtil.readShort(minimapLinks, i + 6) * 1 - cameraY;
			// Each link is a black rectangle spanning its two points, widened by 2 pixels on every
			// side.
			if (isVisible(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x0 - x1), Math.abs(y0 - y1))) {
				g.fillRect(Math.min(x0, x1) - 2, Math.min(y0, y1) - 2, Math.abs(x0 - x1) + 4, Math.abs(y0 - y1) + 4);
			}
		}
		// draw player
		if (GameCanvas.tick % 10 < 5 && isVisible(this.targetX - cameraX - 5, this.targetY - cameraY - 5, 10, 10)) {
			// Shown only when tick % 10 < 5, so it blinks. Six crossing lines form a thick X on
			// the target.
			g.setColor(0xff0000);
			g.drawLine(this.targetX - cameraX - 4, this.targetY - cameraY - 5, this.targetX - cameraX + 6, 
				this.targetY - cameraY + 5);
			g.drawLine(this.targetX - cameraX + 4, this.targetY - cameraY - 5, this.targetX - cameraX - 6, 
				this.targetY - cameraY + 5);
			g.drawLine(this.targetX - cameraX - 6, this.targetY - cameraY - 5, this.targetX - cameraX + 4, 
				this.targetY - cameraY + 5);
			g.drawLine(this.targetX - cameraX + 6, this.targetY - cameraY - 5, this.targetX - cameraX - 4, 
				this.targetY - cameraY + 5);
			g.drawLine(this.targetX - cameraX - 5, this.targetY - cameraY - 5, this.targetX - cameraX + 5, 
				this.targetY - cameraY + 5);
			g.drawLine(this.targetX - cameraX + 5, this.targetY - cameraY - 5, this.targetX - cameraX - 5, 
				this.targetY - cameraY + 5);
		}
		// draw arrows
		g.setColor(0x00ffff00);
		g.setClip(0 , 0, 176, 208);
		// Each arrow shows that the camera can still move that way, up to its clamp limit of 25
		// pixels beyond the map.
		if (this.cameraY > -25) {
			g.fillTriangle(88, 18, 88 - 5, 23, 88 + 5, 23);
		}
		if (this.cameraY < this.pixelHeight - 208 + 25) {
			g.fillTriangle(88, 208, 88 - 5, 203, 88 + 5, 203);
		}
		if (this.cameraX > -25) {
			g.fillTriangle(0, 104, 5, 104 - 5, 5, 104 + 5);
		}
		if (this.cameraX < this.pixelWidth - 176 + 25) {
			g.fillTriangle(176, 104, 176 - 5, 104 - 5, 176 - 5, 104 + 5);
		}
		// draw labels
		for (int i = 0; i < minimapEntries.length; i += 7) {
			// precalculations
			int x0 = ByteUtil.readShort(minimapEntries, i + 1) * 2 - cameraX;
			int y0 = ByteUtil.readShort(minimapEntries, i + 3) * 1 - cameraY;
			int w = minimapEntries[i + 5] & 0xff;
			int h = minimapEntries[i + 6] & 0xff;
			if (isVisible(x0 - h*2, y0, (w+h)*2, (w+h)*1)) {
 				g.setColor(0xffffff);
 				// labels[i/7] belongs to the same entry as the block, centred on it.
 				g.drawString(labels[i/7], x0 + (w-h)*1, y0 + ((w+h)*1/2) +
	 				GameCanvas.fontHeight/2, Graphics.HCENTER|Graphics.BOTTOM);
			}
		}
		// The extra final label is the title.
		g.drawString(this.labels[this.labels.length-1], 4, 4, Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * True when the rectangle overlaps the 176x208 screen; touching an edge counts as visible.
	 */
	private static boolean isVisible(int x0, int y0, int width0, int height0) {
		return !(x0 > 176 || y0 > 208 || x0 + width0 < 0 || y0 + height0 < 0);
	}

	/**
	 * Load a map
	 */
	public final void loadLevel(int area) {
		// Seeks this area's record in maps.dat, then reads in order: three header ints, tile ids,
		// palette and object presets, then tile, layer and attribute data. The read order must
		// match the file layout. dirty is not set here, so the view must be positioned afterwards.
		int x;
		// mapId is stored before reading, so the minimap lookup uses it even if reading fails.
		mapId = area;

		try {
			// seek to the map record
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/maps.dat"));
			ByteUtil.seekRecord(is, area);

			mapWidth  = ByteUtil.readInt(is);
			mapHeight = ByteUtil.readInt(is);
			flags = ByteUtil.readInt(is);

			// An empty map stops after the header, so no tables or cell data are read.
			if ((flags & 2) != 0) {
				// empty map
				is.close();
				return;
			}

			// read tiles
			tileCount = ByteUtil.readInt(is);
			tileIds = new short[tileCount];
			for (x = 0; x < tileCount; x++) tileIds[x] = ByteUtil.readShort(is);
			// read floor/wall frame references
			paletteCount = ByteUtil.readInt(is);
			palette = new int[paletteCount];
			for (x = 0; x < paletteCount; x++) palette[x] = ByteUtil.readInt(is);
			// read object presets
			spriteCount = ByteUtil.readInt(is);
			spriteData = new int[spriteCount];
			for (x = 0; x < spriteCount; x++) spriteData[x] = ByteUtil.readInt(is);

			// read map
			if ((flags & 1) != 0) {
				defaultTile = ByteUtil.readInt(is);
				dataWidth = ByteUtil.readShort(is);
				x = this.dataWidth*3;
			} else {
				defaultTile = ByteUtil.readInt(is);
				x = mapWidth*mapHeight;
			}
			
			tileData = new byte[x];
			is.readFully(tileData);
			// A default layer value is read only in record form; dense form has two bytes per
			// cell.
			if ((flags & 4) != 0) {
				// read var len cache
				defaultLayer = ByteUtil.readInt(is);
				layerWidth = ByteUtil.readShort(is);
				x = this.layerWidth*3;
			} else {
				x = mapWidth*mapHeight*2;
			}
			
			layerData = new byte[x];
			is.readFully(layerData);
			
			// Attributes are always stored as a default, a record count and 3-byte records.
			defaultAttr = ByteUtil.readInt(is);
			attrCount = ByteUtil.readShort(is);
			attrData = new byte[attrCount*3];
			is.readFully(attrData);
			is.close();   
		} catch (Exception e) {}
	}
}
