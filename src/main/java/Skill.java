/*
 * A spell effect that belongs to one side and hurts entities of the other side. cast reads one
 * 13-byte row of skillTable into the fields, charging the player's stat 6 when the skill is
 * allied, and sets remaining. After that, update applies damage while draw plays the sprite
 * animation and sets done when it ends. remaining is the shared state: 0 means idle and parked off
 * the map, a positive value counts ticks down, and -1 keeps the effect alive until draw reports
 * done. saveTo, loadFrom and byteSize must keep the same field order.
 */
import javax.microedition.lcdui.Graphics;

public final class Skill extends Entity
{

    /**
     * ally picks the side, because every damage loop skips entities whose isAlly equals it.
     */
    public Skill(boolean ally)
    {
        this.ally = ally;
    }

    public Skill()
    {
    }

    /**
     * Stores drawFrame's result in done, which update waits for, and advances frame only while
     * GameEngine.mode is 3 or less, so in other modes the animation holds still.
     */
    public final void draw(Graphics g, int viewX, int viewY)
    {
        if(remaining == 0)
            return;
        if(kind == 6) // Strikes every enemy at once
        {
            for(int k = 0; k < GameEngine.entityCount; k++)
            {
                if(GameEngine.entities[k].isAlly() == ally || GameEngine.entities[k].getStat(1) <= 0)
                    continue;
                // On frames 0, 4, 8 and so on, each living enemy gets changeHitPoints(1) while the
                // sweep plays. The full power hit comes later, in update.
                if(frame % 4 == 0)
                    GameEngine.entities[k].changeHitPoints(1);
                // Adding k offsets each target's animation by its index, and the sprite is drawn
                // size/2 + 1 below the target's posY.
                ImageLoader.drawFrame(g, spriteSet, sequence, frame + k, GameEngine.entities[k].posX - viewX, (GameEngine.entities[k].posY + (GameEngine.entities[k].size / 2 + 1)) - viewY, 0);
            }

            // This kind ends by frame count rather than by drawFrame's result: at frame 20 done
            // lets update deal the final damage, and fast mode is switched off.
            if(frame == 20)
            {
                GameEngine.fastMode = false;
                done = true;
            }
        } else
        if(kind == 9)
            done = ImageLoader.drawFrame(g, spriteSet, sequence, frame, 2999, 2999, 0);
        else
        if(kind == 10)
            done = ImageLoader.drawFrame(g, spriteSet, sequence, frame, 2999, 2999, 0);
        else
            done = ImageLoader.drawFrame(g, spriteSet, sequence, frame, posX - viewX, posY - viewY, 0);
        if(GameEngine.mode <= 3)
            frame++;
    }

    /**
     * Returns false and changes nothing when the skill is still running, or, for allied skills
     * only, when the charge is below the row's least charge or stat 6 is below the cost. Otherwise
     * it loads the row and returns true.
     */
    public final boolean cast(int charge, int row, int level, int x, int y, int facing)
    {
        if(ally)
        {
            // Each skill has a 13-byte row starting at row*13. Offset 1 is the least charge, offset
            // 2 is the cost checked against stat 6, and offset 3 onward holds kind, duration,
            // speed, base power, power step, span, size, spriteSet, sequence and extra.
            if(remaining != 0 || charge < (skillTable[row * 13 + 1] & 0xff))
                return false;
            // The cost byte is compared signed, while the least charge is masked with 0xff, so a
            // byte of -56 counts as 200 there.
            if(skillTable[row * 13 + 2] > GameEngine.player.getStat(6))
            {
                GameEngine.message = "法力不足";
                GameEngine.messageTimer = 20;
                return false;
            }
            GameEngine.player.casting = true;
            // Stat 6 is paid only after both checks pass, and refresh follows the change.
            GameEngine.player.adjustStat(6, -skillTable[row * 13 + 2]);
            GameEngine.player.refresh();
        } else
        if(remaining != 0)
            return false;
        TileMap.phase = -10;
        int i2 = row * 13 + 3;
        kind = skillTable[i2++];
        // Kinds 8 and 9 only start a timer on the player. Kind 8 keeps remaining at -1 so its
        // animation plays, while kind 9 sets 0, so draw shows nothing.
        if(kind == 8)
        {
            remaining = -1;
            GameEngine.player.healTimer = skillTable[i2] & 0xff;
        } else
        if(kind == 9)
        {
            remaining = 0;
            GameEngine.player.manaTimer = skillTable[i2] & 0xff;
        } else
        if(kind == 10)
        {
            remaining = 0;
            // Counts every living enemy except GameEngine.container and restarts its fade and
            // animation. The count sits in remaining until the reward below is decided.
            for(int l1 = 0; l1 < GameEngine.entityCount; l1++)
                if(GameEngine.entities[l1].isAlly() != ally && GameEngine.entities[l1] != GameEngine.container && GameEngine.entities[l1].getStat(1) > 0)
                {
                    GameEngine.entities[l1].fadeTimer = 25;
                    GameEngine.entities[l1].done = false;
                    GameEngine.entities[l1].frame = 0;
                    remaining++;
                }

            if(remaining > 0)
                if(GameEngine.chapter == 28)
                {
                    // In chapter 28 the reward is item 19, and remaining is zeroed so the item 15
                    // message below is skipped.
                    remaining = GameEngine.player.addItem(19, 1);
                    GameEngine.message = "收到1厉鬼 共" + remaining;
                    GameEngine.messageTimer = 20;
                    remaining = 0;
                } else
                {
                    // A roll below 125 gives at most 3, below 875 at most 2, below 2325 one, and
                    // otherwise none. For example, a roll of 500 with 5 targets gives min(5, 2) =
                    // 2.
                    int k1 = ByteUtil.random(0, 10000);
                    if(k1 < 125)
                        remaining = Math.min(remaining, 3);
                    else
                    if(k1 < 875)
                        remaining = Math.min(remaining, 2);
                    else
                    if(k1 < 2325)
                        remaining = 1;
                    else
                        remaining = 0;
                }
            if(remaining > 0)
            {
                GameEngine.message = "收到" + remaining + "魂魄 共" + GameEngine.player.addItem(15, remaining);
                GameEngine.messageTimer = 20;
            }
            // Only after the reward does remaining become the row's duration, which update then
            // counts down.
            remaining = skillTable[i2] & 0xff;
        } else
        if(kind == 2)
            remaining = -1;
        else
            remaining = skillTable[i2] & 0xff;
        // Skips the duration byte, which every kind passes over whether it used it or not.
        i2++;
        speed = skillTable[i2++];
        // Power grows linearly with level. For row 0 the base is 60 and the step is 12, so level 3
        // gives 60 + 3*12 = 96.
        power = (skillTable[i2] & 0xff) + level * (skillTable[i2 + 1] & 0xff);
        i2 += 2;
        span = skillTable[i2++];
        size = skillTable[i2++];
        spriteSet = skillTable[i2++];
        sequence = skillTable[i2++];
        extra = skillTable[i2];
        posX = x;
        posY = y;
        direction = facing;
        // Any facing other than 2 or 6 halves speed by integer division, so 5 becomes 2 and 1
        // becomes 0.
        if(direction != 6 && direction != 2)
            speed /= 2;
        frame = 0;
        done = false;
        return true;
    }

    public final boolean isAlly()
    {
        return ally;
    }

    /**
     * Always returns false; the effect works only through the fields and entities it changes.
     */
    public final boolean update()
    {
        if(remaining == 0)
        {
            // An idle skill is parked far off the map so that overlap tests miss it.
            posX = 9999;
            posY = 9999;
        }
        if(kind == 10)
        {
            if(remaining > 0)
                remaining--;
            return false;
        }
        if(kind == 6)
        {
            // The first tick after cast turns the countdown into the -1 wait. frame restarts at 0
            // so draw can count to 20, and fast mode stays on until draw ends it.
            if(remaining > 0)
            {
                posY = 9999;
                remaining = -1;
                done = false;
                frame = 0;
                GameEngine.fastMode = true;
                direction = -1;
            } else
            if(remaining == -1 && done)
            {
                // Once draw has set done, every living enemy takes power once and the skill goes
                // idle.
                remaining = 0;
                for(int i1 = 0; i1 < GameEngine.entityCount; i1++)
                    if(GameEngine.entities[i1].isAlly() != ally && GameEngine.entities[i1].getStat(1) > 0)
                        GameEngine.entities[i1].changeHitPoints(-power);

            }
            return false;
        }
        if(remaining > 0)
        {
            for(int j1 = 0; j1 < GameEngine.entityCount; j1++)
            {
                if(GameEngine.entities[j1].isAlly() == ally || GameEngine.entities[j1].getStat(1) <= 0)
                    continue;
                // The box has side size and is centred on posY. Only kind 7 deals damage here,
                // once per tick for each overlapping living enemy, so a duration of 10 can hit one
                // target 10 times.
                if(ByteUtil.overlaps(posX, posY - size / 2, size, GameEngine.entities[j1].getX(), GameEngine.entities[j1].getY(), GameEngine.entities[j1].getSize()))
                    if(kind == 7)
                        GameEngine.entities[j1].changeHitPoints(-power);
            }

            remaining--;
        } else
        if(remaining == -1)
        {
            if(power > 0)
            {
                // Unlike the tick case, this test uses span and does not skip dead entities.
                for(int k1 = 0; k1 < GameEngine.entityCount; k1++)
                    if(GameEngine.entities[k1].isAlly() != ally && ByteUtil.overlaps(posX, posY + (size - span) / 2, span, GameEngine.entities[k1].getX(), GameEngine.entities[k1].getY(), GameEngine.entities[k1].getSize()))
                        GameEngine.entities[k1].changeHitPoints(-power);

                // Zeroing power makes this a single hit, even though remaining stays -1 until the
                // animation ends.
                power = 0;
            }
            if(done)
                remaining = 0;
        }
        return false;
    }

    public final boolean isBusy()
    {
        // Kind 7 never counts as busy, even while it runs.
        return remaining != 0 && kind != 7;
    }

    public final boolean isRunning()
    {
        return remaining != 0;
    }


    /**
     * Writes tag 4 and the Entity fields, then extra and kind as one byte each, and power, span
     * and remaining as two bytes with the high byte first.
     */
    public final int saveTo(byte baseBuf[], int i)
    {
        baseBuf[i++] = 4;
        i = super.saveTo(baseBuf, i);
        baseBuf[i++] = (byte)extra;
        baseBuf[i++] = (byte)(power >> 8);
        baseBuf[i++] = (byte)power;
        baseBuf[i++] = (byte)(span >> 8);
        baseBuf[i++] = (byte)span;
        baseBuf[i++] = (byte)(remaining >> 8);
        baseBuf[i++] = (byte)remaining;
        baseBuf[i++] = (byte)(ally ? 1 : 0);
        baseBuf[i++] = (byte)kind;
        return i;
    }

    public final int loadFrom(byte baseBuf[], int i)
    {
        // Starts at the Entity fields, so the caller must already have consumed the tag byte that
        // saveTo writes.
        i = super.loadFrom(baseBuf, i);
        extra = baseBuf[i++];
        power = ByteUtil.readShort(baseBuf, i);
        i += 2;
        span = ByteUtil.readShort(baseBuf, i);
        i += 2;
        remaining = ByteUtil.readShort(baseBuf, i);
        i += 2;
        ally = baseBuf[i++] != 0;
        kind = baseBuf[i++];
        return i;
    }

    public final int byteSize()
    {
        // The leading 1 counts the tag byte, and the rest matches the nine bytes saveTo writes
        // after Entity.
        return 1 + super.byteSize() + 1 + 2 + 2 + 2 + 1 + 1;
    }

    protected final void onTurn(int newDirection)
    {
        // Turning to another facing ends the skill at once.
        if(newDirection != direction)
            remaining = 0;
    }

    protected final void onKilled(int damage)
    {
        remaining = 0;
    }

    protected final void onFadeEnd()
    {
    }

    /**
     * Does nothing, so a skill cannot be damaged.
     */
    public final void changeHitPoints(int delta)
    {
    }

    protected final int reduceDamage(int damage, int defence)
    {
        // Defence is ignored and the damage passes through unchanged.
        return damage;
    }

    public static byte skillTable[] = {
        21, -56, 7, 2, -1, 2, 60, 12, 72, 0, 
        43, 0, 0, 21, 20, 3, 2, -1, 2, 30, 
        5, 72, 0, 42, 0, 0, 21, -1, 10, 8, 
        120, 0, 0, 0, 0, 32, 49, 0, 0, 21, 
        -1, 40, 9, -56, 0, 0, 0, 0, 32, 50, 
        0, 0, 21, -1, 20, 10, 16, 0, 0, 0, 
        0, 32, 51, 0, 0, 21, 100, 40, 6, 20, 
        8, -56, 10, -40, 0, 89, 0, 0, 21, 20, 
        7, 6, 20, 8, 50, 7, -40, 0, 
        44, 0, 0, 21, 10, 5, 2, -1, 5, 50, 
        10, 72, 0, 41, 0, 0, 21, 60, 10, 7, 
        96, 2, 5, 0, 0, 40, 45, 0, 0
    };
    /**
     * 0 means idle, a positive value is a tick countdown, and -1 means running until draw sets
     * done.
     */
    private int remaining;
    public int kind;
    /**
     * Set by cast from the row and level, and zeroed after a -1 skill's single hit.
     */
    private int power;
    private int span;
    private int extra;
    private boolean ally;
}
