import javax.microedition.lcdui.Graphics;

/**
 * Base of everything placed in GameEngine.entities. Positions are world pixels, the same as the
 * tile map's; posY is the feet, which is also the draw order. The sequence is direction * 8 +
 * action.
 */
public abstract class Entity {
   public int posX;
   public int posY;
   /**
    * Side of the square box, centred on (posX, posY), that hits and pickups test.
    */
   public int size = 16;
   public int kind;
   public int frame;
   public boolean done;
   public int direction;
   public int speed;
   public int spriteSet;
   public int sequence;
   public int fadeTimer;
   /**
    * The script position that talking to this entity or walking into it runs; 0 for none.
    */
   public int scriptStart;
   /**
    * Indices as in PlayerEntity: 0 level, 1 hit points, 2 attack, 3 defence, 6 mana, 7
    * experience, 9 most hit points, 10 most mana.
    */
   protected int[] stats = new int[11];
   /**
    * Steps along each direction, 0 left to 7 up-left.
    */
   protected static final int[] DX = {-4, -4, 0, 4, 4, 4, 0, -4};
   protected static final int[] DY = {0, 2, 3, 2, 0, -2, -3, -2};
   /**
    * The direction by the signs of (dx, dy), (sy + 1) * 3 + sx + 1; -1 for none.
    */
   private static final int[] TOWARD = {7, 6, 5, 0, -1, 4, 1, 2, 3};

   public int getX() {
      return this.posX;
   }

   public int getY() {
      return this.posY;
   }

   public int getSize() {
      return this.size;
   }

   public int getHeight() {
      return this.size;
   }

   public int getDepth() {
      return this.posY;
   }

   public int getStat(int i) {
      return this.stats[i];
   }

   public boolean isAlly() {
      return false;
   }

   /**
    * Runs one tick; true on the tick the entity finishes what it was doing (a scripted walk).
    */
   public abstract boolean update();

   public void draw(Graphics g, int viewX, int viewY) {
      // A fading entity flickers.
      if (this.fadeTimer % 2 == 0) {
         ImageLoader.drawAnimation(g, this.spriteSet, this.sequence, GameCanvas.tick, this.posX - viewX, this.posY - viewY, 0);
      }
   }

   /**
    * Takes update's result: a finished camera target hands the script back its turn.
    */
   public void onStep(boolean finished) {
      if (finished) {
         this.done = true;
         if (GameEngine.mode == 2 && GameEngine.cameraTarget == this) {
            GameEngine.setMode(0);
         }
      }

      if (this.fadeTimer > 0 && --this.fadeTimer == 0) {
         this.onFadeEnd();
      }
   }

   /**
    * A negative value is damage, lessened by the defence; a positive one heals up to the most hit
    * points. Something without hit points takes neither.
    */
   public void changeHitPoints(int delta) {
      if (this.stats[1] <= 0) {
         return;
      }

      if (delta < 0) {
         this.stats[1] -= this.reduceDamage(-delta, this.getStat(3));
         if (this.stats[1] <= 0) {
            this.stats[1] = 0;
            this.onKilled(delta);
         }
      } else {
         this.stats[1] = Math.min(this.stats[1] + delta, this.stats[9]);
      }
   }

   public void setSpawn(int x, int y) {
      this.posX = x;
      this.posY = y;
      this.kind = 0;
   }

   /**
    * Sets the sprite set and the sequence, and with it the direction.
    */
   public void setSprite(int set, int seq) {
      this.spriteSet = set;
      this.sequence = seq;
      this.onTurn(seq >> 3);
      this.direction = seq >> 3;
   }

   /**
    * Damage left after the defence.
    */
   protected int reduceDamage(int damage, int defence) {
      return Math.max(1, damage - defence);
   }

   /**
    * Hit points have run out.
    */
   protected void onKilled(int damage) {
      this.kind = 5;
   }

   /**
    * The fade has run out.
    */
   protected void onFadeEnd() {
   }

   /**
    * The direction is about to become newDirection.
    */
   protected void onTurn(int newDirection) {
   }

   /**
    * The direction, 0 left to 7 up-left, that points most nearly along (dx, dy); -1 for none.
    */
   protected static int directionTo(int dx, int dy) {
      int sx = Math.abs(dx) > 4 ? Integer.signum(dx) : 0;
      int sy = Math.abs(dy) > 2 ? Integer.signum(dy) : 0;
      return TOWARD[(sy + 1) * 3 + sx + 1];
   }

   /**
    * True when the map cell under world pixel (x, y) has a wall or lies off the map.
    */
   protected static boolean blocked(int x, int y) {
      int mx = Math.floorDiv(x + 2 * y - 16 * TileMap.mapHeight, 32);
      int my = Math.floorDiv(2 * y - x + 16 * TileMap.mapHeight, 32);
      return TileMap.getNeighborTile(mx, my, false) != 0;
   }

   public int saveTo(byte[] buf, int i) {
      i = putShort(buf, i, this.posX);
      i = putShort(buf, i, this.posY);
      i = putShort(buf, i, this.size);
      i = putShort(buf, i, this.frame);
      i = putShort(buf, i, this.scriptStart);
      buf[i++] = (byte)this.kind;
      buf[i++] = (byte)(this.done ? 1 : 0);
      buf[i++] = (byte)this.direction;
      buf[i++] = (byte)this.speed;
      buf[i++] = (byte)this.spriteSet;
      buf[i++] = (byte)this.sequence;
      buf[i++] = (byte)this.fadeTimer;

      for (int k = 0; k < this.stats.length; k++) {
         i = putShort(buf, i, this.stats[k]);
      }

      return i;
   }

   public int loadFrom(byte[] buf, int i) {
      this.posX = ByteUtil.readShort(buf, i);
      this.posY = ByteUtil.readShort(buf, i + 2);
      this.size = ByteUtil.readShort(buf, i + 4);
      this.frame = ByteUtil.readShort(buf, i + 6);
      this.scriptStart = ByteUtil.readShort(buf, i + 8);
      i += 10;
      this.kind = buf[i++];
      this.done = buf[i++] != 0;
      this.direction = buf[i++];
      this.speed = buf[i++];
      this.spriteSet = buf[i++];
      this.sequence = buf[i++];
      this.fadeTimer = buf[i++];

      for (int k = 0; k < this.stats.length; k++) {
         this.stats[k] = ByteUtil.readShort(buf, i);
         i += 2;
      }

      return i;
   }

   public int byteSize() {
      return 10 + 7 + this.stats.length * 2;
   }

   protected static int putShort(byte[] buf, int i, int v) {
      buf[i++] = (byte)(v >> 8);
      buf[i++] = (byte)v;
      return i;
   }
}
