/**
 * People, scripted actors, marked areas (kind 10) and monsters. A monster waits in the pool past
 * GameEngine.entityCount in kind 5 until a wave (spawnTimer) brings it near the hero as one of
 * the chapter's trigger rows.
 */
public final class MonsterEntity extends Entity {
   /**
    * A scripted walk for mode 2: pairs of direction and ticks.
    */
   public byte[] scriptData;
   private int walkPos;
   private int walkTicks;
   private int reach;
   private int rate;
   private int cooldown;
   private int dropRow;
   private int dropChance;

   public MonsterEntity(boolean fresh) {
      if (fresh) {
         this.kind = 5;
      }
   }

   @Override
   public boolean update() {
      if (this.kind == 7) {
         this.kind = 0;
      }

      if (this.kind == 10) {
         // A marked area runs its part of the script once, when the free hero walks into it.
         PlayerEntity p = GameEngine.player;
         if (GameEngine.mode == 1 && p.kind == 0 && ByteUtil.overlaps(this.posX, this.posY, this.size, p.posX, p.posY, p.size)) {
            GameEngine.scriptPos = this.scriptStart;
            GameEngine.setMode(0);
            this.kind = 5;
         }

         return false;
      }

      if (this.scriptData != null) {
         return GameEngine.mode == 2 && this.walk();
      }

      if (this.kind == 5) {
         if (this.scriptStart == 0 && GameEngine.spawnTimer > 0 && GameEngine.triggerTable != null && GameEngine.mode == 1) {
            this.spawn();
         }

         return false;
      }

      if (this.stats[1] > 0 && GameEngine.mode == 1) {
         this.fight();
      }

      return false;
   }

   private boolean walk() {
      int dir = this.scriptData[this.walkPos];
      this.direction = dir;
      this.sequence = dir * 8 + 1;
      this.posX += DX[dir];
      this.posY += DY[dir];
      if (++this.walkTicks < this.scriptData[this.walkPos + 1]) {
         return false;
      }

      this.walkTicks = 0;
      this.walkPos += 2;
      if (this.walkPos < this.scriptData.length) {
         return false;
      }

      this.walkPos = 0;
      this.scriptData = null;
      this.sequence = this.direction * 8;
      return true;
   }

   /**
    * Comes after a hero within 160 px and hits him when in reach, once every rate ticks.
    */
   private void fight() {
      PlayerEntity p = GameEngine.player;
      int dx = p.posX - this.posX;
      int dy = p.posY - this.posY;
      if (this.cooldown > 0) {
         this.cooldown--;
      }

      if (Math.abs(dx) + Math.abs(dy) > 160 || p.kind == 5) {
         this.sequence = this.direction * 8;
      } else if (ByteUtil.overlaps(this.posX, this.posY, this.size + this.reach, p.posX, p.posY, p.size)) {
         this.sequence = this.direction * 8 + 2;
         if (this.cooldown == 0) {
            this.cooldown = this.rate;
            p.changeHitPoints(-this.stats[2]);
         }
      } else {
         int dir = directionTo(dx, dy);
         this.direction = dir;
         this.sequence = dir * 8 + 1;
         int x = this.posX + DX[dir] * this.speed / 4;
         int y = this.posY + DY[dir] * this.speed / 4;
         if (!blocked(x, y)) {
            this.posX = x;
            this.posY = y;
         }
      }
   }

   /**
    * Comes back as a random trigger row of the chapter, about 100 px from the hero; a p.dat page
    * is [0] sprite set, [1..8] hit points, attack, defence and experience given as shorts, [9]
    * speed, [10] size, [11] reach, [12] ticks between hits. Trigger byte 0 is the dropTable row
    * left behind, byte 2 the chance of it in percent.
    */
   private void spawn() {
      PlayerEntity p = GameEngine.player;
      int dir = ByteUtil.random(0, 8);
      int x = p.posX + DX[dir] * 24;
      int y = p.posY + DY[dir] * 24;
      if (blocked(x, y)) {
         return;
      }

      int r = ByteUtil.random(0, GameEngine.triggerTable.length / 3) * 3;
      byte[] page = GameEngine.pageBuffer;
      int at = GameEngine.triggerTable[r + 1] * 26;
      this.setSpawn(x, y);
      this.setSprite(page[at] & 255, (dir + 4) % 8 * 8);
      this.stats[1] = this.stats[9] = ByteUtil.readShort(page, at + 1);
      this.stats[2] = ByteUtil.readShort(page, at + 3);
      this.stats[3] = ByteUtil.readShort(page, at + 5);
      this.stats[7] = ByteUtil.readShort(page, at + 7);
      this.speed = page[at + 9];
      this.size = page[at + 10];
      this.reach = page[at + 11];
      this.rate = page[at + 12];
      this.dropRow = GameEngine.triggerTable[r];
      this.dropChance = GameEngine.triggerTable[r + 2];
      this.kind = 7;
      GameEngine.spawnTimer--;
   }

   /**
    * Dies: gives its experience and may leave its loot through a free pooled drop.
    */
   @Override
   protected void onKilled(int damage) {
      this.kind = 5;
      GameEngine.player.modifyStat(14, this.stats[7]);
      if (ByteUtil.random(0, 100) >= this.dropChance) {
         return;
      }

      for (int i = GameEngine.entityCount; i < GameEngine.entities.length; i++) {
         if (GameEngine.entities[i] instanceof ItemDropEntity) {
            ItemDropEntity drop = (ItemDropEntity)GameEngine.entities[i];
            if (drop.kind == 5 && drop.timer == 0) {
               drop.dropIndex = this.dropRow;
               drop.posX = this.posX;
               drop.posY = this.posY;
               drop.timer = 300;
               return;
            }
         }
      }
   }

   @Override
   public int saveTo(byte[] buf, int i) {
      buf[i++] = 3;
      i = super.saveTo(buf, i);
      buf[i++] = (byte)this.reach;
      buf[i++] = (byte)this.rate;
      buf[i++] = (byte)this.dropRow;
      buf[i++] = (byte)this.dropChance;
      return i;
   }

   @Override
   public int loadFrom(byte[] buf, int i) {
      i = super.loadFrom(buf, i);
      this.reach = buf[i++];
      this.rate = buf[i++];
      this.dropRow = buf[i++];
      this.dropChance = buf[i++];
      return i;
   }

   @Override
   public int byteSize() {
      return 1 + super.byteSize() + 4;
   }
}
