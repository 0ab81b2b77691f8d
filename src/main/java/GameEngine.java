/*
 * Runs one game session on a MIDP device. It loads a level's data from bundled resource files,
 * executes the level's byte script, steps and depth-sorts entities each frame, routes key presses
 * through a numeric mode state machine, and paints the world, the HUD and the menus for stats,
 * items, equipment, quests, shops and saving. The field mode drives everything: update, handleKey
 * and paint each switch on it, and runScript keeps executing opcodes only while mode is 0, so a
 * script op that changes mode hands control to play or to a dialog. Most data is static and shared
 * with the entity classes, and releaseState and resetGame null it again. Saves go to a record
 * store named "vo" as four records per slot, which saveGame writes together and loadGame,
 * loadEntities and loadPatches read back separately.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameEngine {
    /**
     * ownedItems and pendingItems are id sets that the code moves ids between. Equipping a skill
     * removes its id from ownedItems when it is there and otherwise adds it to pendingItems, and
     * releasing a skill puts its id back into ownedItems. pendingItems also supplies the ids that
     * loadPortraits turns into images.
     */
    public static FlagSet ownedItems;
    public static FlagSet pendingItems;
    /**
     * Pages referenced by the level's triggers. loadLevelData builds it, loadPageData reads it,
     * and loadPageData nulls it only after a full pass over all 32 page records.
     */
    public static FlagSet pageMask;
    /**
     * Bit set saved as two 32-bit words. runScript adds sceneId to it whenever it places the
     * player, and loadGame replaces it from the save.
     */
    public static FlagSet eventMask = new FlagSet(2);
    
    /**
     * Labels drawn by drawMainMenu. Their order matches the cursor cases of mode 33: 0 opens the
     * save slots, 1 the minimap, 4 the quit prompt, and 2 and 3 switch to modes 63 and 34.
     */
    private final String[] menuLabels = {"保存进度", "游戏地图", "游戏设置", "游戏帮助", "回主菜单"};

    /**
     * Signed height of the black band drawn at the bottom of the screen. update adds 5 each frame
     * while it is nonzero and below 70, so 1 widens to 71 and -70 narrows to 0, and drawing always
     * uses its absolute value.
     */
    public static byte cinemaHeight = 0;
    
    /**
     * Three bytes per trigger from the level file. loadLevelData fills byte 1 with the dense index
     * of the trigger's page, which is also the index of that page's 26-byte block in pageBuffer.
     */
    public static byte[] triggerTable;
    /**
     * Three bytes per drop, indexed by ItemDropEntity.dropIndex. Byte 1 is 0 for gold and
     * otherwise an item count; byte 2 is the gold amount or an index into itemIds and itemNames.
     */
    public static byte[] dropTable;
    
    /**
     * Level item ids in file order. loadItemNames and the pickup code pair each one with the entry
     * of itemNames at the same index.
     */
    private byte[] itemIds;
    private String[] itemNames;
    
    /**
     * Five bytes per shop entry: the item id at 0, a two-byte price at 2 and 3, and the next byte
     * from the item file at 4. shopNames holds a name and a description per entry, at 2*i and
     * 2*i+1.
     */
    private byte[] shopData;
    private String[] shopNames;
    
    /**
     * 26 bytes per distinct trigger page. loadPageData fills it in ascending page order, which is
     * the order of the dense indexes stored in triggerTable.
     */
    public static byte[] pageBuffer;
    /**
     * Positive values count down once per paint while the message floats upward; negative values
     * count up while the message is drawn in a centered panel. message is cleared when the count
     * reaches 0.
     */
    public static int messageTimer;
    public static Entity[] entities;
    
    public static int entityCount;
    /**
     * Current state of the mode machine. 0 runs the script, 1 is normal play, 2 steps entities
     * with the camera on cameraTarget, and the other values are dialogs, menus and timed panels.
     */
    public static int mode;
    
    /**
     * Set by script op 35, saved with the slot, and passed to TileMap.loadMinimap when the map is
     * opened from the main menu.
     */
    private byte areaId;
    
    /**
     * Seven bytes, each packing four 2-bit quest states, so 28 states in all. Read and written
     * only through getQuestState and setQuestState, and cleared in place by resetGame.
     */
    private static byte[] questStates = new byte[7];
    /**
     * spawnTimer and spawnInterval are set together by script op 3 and saved with the slot. Play
     * mode refills spawnTimer from spawnInterval when the player moves out of the anchor area.
     */
    public static int spawnTimer;
    public static int spawnInterval;
    private TileMap mapView;
    /**
     * Read from the level file and passed to the TileMap constructor in createView.
     */
    private boolean mirrored;
    /**
     * Set from the level file or by script op 18. In demo mode shortcut skills cannot be cast,
     * shop prices stay unscaled, id 40 is not added to ownedItems, and entities are stepped
     * differently in update.
     */
    public boolean demoMode;
    /**
     * The level's opcode stream, run by runScript from scriptPos. codeBytes is a second byte
     * stream that saveGame scans for opcode 14 operands and that loadPatches writes those operands
     * back into.
     */
    private byte[] script;
    /**
     * Shared with other classes through readCodeShort; nulled by releaseState.
     */
    public static byte[] codeBytes;
    private String[] stringTable;
    /**
     * Wrapped text lines for dialogs and text panels, or, while the menu is open, quest titles and
     * descriptions in pairs. In mode 13, null means the menu data is not loaded yet.
     */
    public String[] dialogLines;
    
    private String[] messageLines;
    /**
     * Selects the portrait in dialogs (a negative value shows none), how a text panel in mode 64
     * closes, and the animation played in mode 65.
     */
    public int sceneKind;
    
    /**
     * A name and a description per itemDefs row, at 2*index and 2*index+1.
     */
    private String[] itemTexts;
    /**
     * One row per distinct item id in use, in ascending id order: [0] stat count, [1]
     * level-requirement count, [2] kind, [3..4] price, [5] icon, then three bytes per stat (stat
     * id, high, low) and two per requirement.
     */
    private byte[][] itemDefs;
    /**
     * Six entries, one per equipment slot, which takes items of kinds 3 to 8. Each holds 1 plus an
     * itemDefs index, or 0 for an empty slot.
     */
    private byte[] equippedSlots;
    /**
     * itemDefs index of each inventory entry, in inventory order.
     */
    private byte[] inventoryIndices;
    /**
     * Four shortcut slots: 0 to 2 fire from keys and 3 holds the skill of the equipped kind-3
     * item. Byte 0 is 0 for an item or 1 for a skill and byte 1 is 1 plus the inventory index.
     * Items keep their id at 2, icon at 5, stat count at 6 and stat triples from 7; skills keep 1
     * plus their skill row at 2, the item id at 3 and the icon at 6.
     */
    public static byte[][] slots;
    /**
     * itemDefs index of each slot's item, built by loadItemDefs.
     */
    private byte[] slotItemIndex;
    /**
     * Charge of each skill slot, raised by 1 per play frame up to 1000 and reset to 0 by a
     * successful cast. Saved as four 16-bit values.
     */
    private int[] slotCharges;
    /**
     * listSize and cursor are shared by many modes: list length and selected row in menus, line
     * position in dialogs, and the screen coordinates of the animation in mode 65.
     */
    public int listSize;
    public int cursor;
    /**
     * First visible row of the current list.
     */
    private int scrollOffset;
    /**
     * Selected option in option boxes, or the first shown line of the quest detail view in mode
     * 60.
     */
    private int subCursor;
    private int optionCount;
    private String[] optionLabels;
    private int selection;
    /**
     * listCount, listLabels, listBase and listMax describe the secondary list. In the quantity
     * menus listBase is the chosen count and listMax its upper bound; while buying, listMax is 1
     * plus the total price.
     */
    private int listCount;
    private String[] listLabels;
    private int listBase;
    private int listMax;
    /**
     * Read position in script, advanced by every operand read.
     */
    public static int scriptPos;
    
    /**
     * Used as a page counter while loadLevelData builds the trigger table, then overwritten with
     * the level's scene id, which createView passes to TileMap.loadLevel.
     */
    private int sceneId;
    /**
     * Chapter whose block loadLevelData reads from the level file. Script op 18 sets it and saves
     * keep it.
     */
    public static int chapter;
    /**
     * Spawn anchor position; anchorX 0 means no anchor is set.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Text of the floating message timed by messageTimer.
     */
    public static String message;
    /**
     * Text for the message boxes of modes 23, 29, 38, 46 and 62. saveGame, meetsLevel and the
     * equip checks set it.
     */
    private String statusText;
    public Image hudImage;
    /**
     * 78x25 image holding the three shortcut icons side by side, 26 pixels each, which drawWorld
     * copies into the HUD.
     */
    private Image slotIconStrip;
    public Image treasureIcon;
    /**
     * Icon id currently held in treasureIcon; -1 forces the next load.
     */
    private int lastIconId = -1;
    public Image digitFont;
    private Image[] uiImages;
    private Image[] portraits;
    /**
     * cameraTarget, player, playerSkill and container are shared entity references. saveGame
     * stores each as an index into entities and loadEntities restores them.
     */
    public static Entity cameraTarget;
    public static PlayerEntity player;
    public static Skill playerSkill;
    public static ItemDropEntity container;
    
    /**
     * Start time in milliseconds; saveGame stores the time elapsed since then in the slot summary.
     */
    public long sessionStart;
    /**
     * Saved with the slot and cleared by releaseState.
     */
    public static boolean fastMode = false;
    
    static {
        // Four shortcut slots, each null while empty.
        slots = new byte[4][];
    }
    
    /**
     * Restores the scalar state of a save slot from record slot*4+3, the second of the slot's four
     * records. Returns false when opening or reading the store throws or the slot has too few
     * records. Fields are read in exactly the order saveGame writes them, so a change to one side
     * must be mirrored on the other. Entities and code patches are restored by separate calls to
     * loadEntities and loadPatches.
     */
    public final boolean loadGame(int slot) {
        byte[] data;
        int offset;
        try {
            RecordStore rs = RecordStore.openRecordStore("vo", true);
            try {
                // A slot uses records up to id slot*4+5, so fewer than (slot+1)*4+1 records means
                // it was never written; slot 0, for example, needs at least five records.
                if (rs.getNumRecords() < (slot + 1) * 4 + 1) {
                    return false;
                }
                data = rs.getRecord(slot * 4 + 3);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
        offset = 0;
        // Layout: two timer bytes; per slot a length byte followed by that many bytes; the entity
        // count; the seven quest bytes; anchorX and anchorY as shorts; four charge shorts;
        // chapter; fastMode; areaId; and two mask ints.
        spawnTimer = data[offset++];
        spawnInterval = data[offset++];
        for (int i = 0; i < 4; i++) {
            slots[i] = null;
            byte len;
            // A length of 0 or less leaves the slot null, matching the 0 that saveGame writes for
            // an empty slot.
            if ((len = data[offset++]) > 0) {
                slots[i] = new byte[len];
                for (int j = 0; j < len; j++) {
                    slots[i][j] = data[offset++];
                }
            }
        }
        entityCount = data[offset++];
        for (int i = 0; i < 7; i++) {
            questStates[i] = data[offset++];
        }
        anchorX = ByteUtil.readShort(data, offset);
        offset += 2;
        anchorY = ByteUtil.readShort(data, offset);
        offset += 2;
        // The charge array is recreated here, so it exists even if initState was called without a
        // new game.
        slotCharges = new int[4];
        for (int i = 0; i < 4; i++) {
            slotCharges[i] = ByteUtil.readShort(data, offset);
            offset += 2;
        }
        chapter = ByteUtil.readShort(data, offset);
        offset += 2;
        fastMode = data[offset++] > 0;
        areaId = data[offset++];
        int[] mask = new int[2];
        for (int i = 0; i < 2; i++) {
            mask[i] = ByteUtil.readInt(data, offset);
            offset += 4;
        }
        // eventMask is replaced, not merged, so flags from the running session are dropped.
        eventMask = new FlagSet(mask);
        return true;
    }
    
    /**
     * Rebuilds the entities array from record slot*4+4: a count byte, then per entry a type byte
     * (0 for empty) followed by the data that the entity's loadFrom consumes, then four index
     * bytes for camera, player, playerSkill and container. When the store cannot be read, entities
     * and the references stay as they were.
     */
    public static void loadEntities(int slot) {
        byte[] data;
        try {
            RecordStore rs = RecordStore.openRecordStore("vo", true);
            try {
                data = rs.getRecord(slot * 4 + 4);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return;
        }
        int offset = 1;
        // The count byte is signed, so the array holds at most 127 entries.
        entities = new Entity[data[0]];
        for (int i = 0; i < entities.length; i++) {
            byte type;
            // Each loadFrom returns the offset after its own data, so entries must be read in the
            // order they were written.
            if ((type = data[offset++]) != 0) {
                // Type 1 is the player, 2 an item drop, 3 a monster and 4 a skill. Any other
                // nonzero type leaves the entry null and reads nothing more for it.
                if (type == 1) {
                    entities[i] = new PlayerEntity(false);
                } else if (type == 2) {
                    entities[i] = new ItemDropEntity(false);
                } else if (type == 3) {
                    entities[i] = new MonsterEntity(false);
                } else {
                    if (type != 4) {
                        continue;
                    }
                    entities[i] = new Skill();
                }
                offset = entities[i].loadFrom(data, offset);
            }
        }
        byte camIdx;
        // Negative indexes mean none; the -1 that saveGame writes reads back as a negative byte.
        if ((camIdx = data[offset++]) >= 0) {
            cameraTarget = entities[camIdx];
        }
        byte plrIdx;
        if ((plrIdx = data[offset++]) >= 0) {
            player = (PlayerEntity) entities[plrIdx];
            // When a player exists, the camera follows it whatever camera index was saved.
            if (cameraTarget != player) {
                cameraTarget = player;
            }
        }
        byte merchIdx;
        if ((merchIdx = data[offset++]) >= 0) {
            playerSkill = (Skill) entities[merchIdx];
        }
        byte compIdx;
        // The last index is read without advancing offset, since nothing follows it.
        if ((compIdx = data[offset]) >= 0) {
            container = (ItemDropEntity) entities[compIdx];
        }
    }
    
    /**
     * Replays saved operand bytes into codeBytes from record slot*4+5: a count byte, then per
     * patch the two-byte position of an opcode 14 and the operand byte that follows it. codeBytes
     * must already hold the level's code from loadLevelData. The value goes one past the stored
     * position because saveGame records the opcode's own position. Example: the entry 0, 0, 7
     * writes 7 into codeBytes[1].
     */
    public static void loadPatches(int slot) {
        byte[] data;
        try {
            RecordStore rs = RecordStore.openRecordStore("vo", true);
            try {
                data = rs.getRecord(slot * 4 + 5);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return;
        }
        int offset = 1;
        for (int i = 0; i < data[0]; i++) {
            int addr = ByteUtil.readShort(data, offset);
            codeBytes[addr + 1] = data[offset + 2];
            offset += 3;
        }
    }
    
    /**
     * Centers the view on cameraTarget's X and on its Y plus half its height, the same placement
     * that script op 7 uses.
     */
    public final void centerCamera() {
        mapView.setViewPosition(cameraTarget.getX(), 
            cameraTarget.getY() + cameraTarget.getHeight() / 2);
    }

    /**
     * Writes four records for a slot: a summary of level and play time, the scalar state, the
     * entities, and the opcode 14 operands found in codeBytes. statusText is set for the
     * save-result message, and false is returned only when the record store throws.
     */
    private boolean saveGame(int slot) {
        byte[][] records = new byte[4][];
        records[0] = new byte[9];
        int offset = 0;
        // Summary record: player stat 0, then the elapsed session time as eight bytes, most
        // significant first.
        records[0][offset++] = (byte) player.getStat(0);
        long elapsed = System.currentTimeMillis() - sessionStart;
        records[0][offset++] = (byte) (elapsed >> 56);
        records[0][offset++] = (byte) (elapsed >> 48);
        records[0][offset++] = (byte) (elapsed >> 40);
        records[0][offset++] = (byte) (elapsed >> 32);
        records[0][offset++] = (byte) (elapsed >> 24);
        records[0][offset++] = (byte) (elapsed >> 16);
        records[0][offset++] = (byte) (elapsed >> 8);
        records[0][offset++] = (byte) elapsed;
        // The summary goes to GameCanvas.parseSaveRecord with the slot before anything is stored.
        GameCanvas.parseSaveRecord(records[0], slot);
        
        // Sized from the fixed-width fields plus the bytes of each non-empty slot, so the record
        // grows with the shortcut contents.
        int size = 7 + questStates.length + 2 + 2 + 2 * slotCharges.length + 1 + 2 + 1 + 1 + 8;
        for (int i = 0; i < 4; i++) {
            if (slots[i] != null) size += slots[i].length;
        }
        records[1] = new byte[size];
        offset = 0;
        // Written in the order loadGame reads back; a new field needs the same position on both
        // sides and room in size.
        records[1][offset++] = (byte) spawnTimer;
        records[1][offset++] = (byte) spawnInterval;
        for (int i = 0; i < 4; i++) {
            if (slots[i] == null) {
                records[1][offset++] = 0;
            } else {
                // A slot's length is stored in one byte, which is what loadGame reads back.
                records[1][offset++] = (byte) slots[i].length;
                for (int j = 0; j < slots[i].length; j++) {
                    records[1][offset++] = slots[i][j];
                }
            }
        }
        records[1][offset++] = (byte) entityCount;
        for (int i = 0; i < questStates.length; i++) {
            records[1][offset++] = questStates[i];
        }
        // Shorts are written high byte first.
        records[1][offset++] = (byte) (anchorX >> 8);
        records[1][offset++] = (byte) anchorX;
        records[1][offset++] = (byte) (anchorY >> 8);
        records[1][offset++] = (byte) anchorY;
        for (int i = 0; i < slotCharges.length; i++) {
            records[1][offset++] = (byte) (slotCharges[i] >> 8);
            records[1][offset++] = (byte) slotCharges[i];
        }
        records[1][offset++] = (byte) (chapter >> 8);
        records[1][offset++] = (byte) chapter;
        records[1][offset++] = (byte) (fastMode ? 1 : 0);
        records[1][offset++] = areaId;
        // eventMask's two int words become eight bytes, most significant first: i=0 takes
        // bits[0]>>24, i=3 bits[0] itself, i=4 bits[1]>>24.
        for (int i = 0; i < 8; i++) {
            records[1][offset++] = (byte) (eventMask.bits[i / 4] >> (3 - i % 4) * 8);
        }
        
        // idx totals the entity record's bytes before the four trailing index bytes are added.
        int idx = 1;
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] == null) {
                idx++;
            } else {
                idx += entities[i].byteSize();
            }
        }
        // One count byte, then one byte per empty entity or byteSize() bytes per entity, plus four
        // trailing index bytes for camera, player, playerSkill and container.
        records[2] = new byte[idx + 4];
        offset = 0;
        int camIdx = -1;
        int plrIdx = -1;
        int merchIdx = -1;
        int compIdx = -1;
        // playerSkill and container are matched first, so an entity equal to either is never also
        // recorded as camera or player. An index of -1 means none, and loadEntities skips every
        // negative index.
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null) {
                if (merchIdx == -1 && entities[i] == playerSkill) {
                    merchIdx = i;
                } else if (compIdx == -1 && entities[i] == container) {
                    compIdx = i;
                } else {
                    if (camIdx == -1 && entities[i] == cameraTarget) {
                        camIdx = i;
                    }
                    if (plrIdx == -1 && entities[i] == player) {
                        plrIdx = i;
                    }
                }
            }
        }
        // The count is cast to a byte, the form loadEntities reads.
        records[2][offset++] = (byte) entities.length;
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] == null) {
                records[2][offset++] = 0;
            } else {
                offset = entities[i].saveTo(records[2], offset);
            }
        }
        // Each index is cast to a byte, and -1 stays in place for a role with no matching entity.
        records[2][offset++] = (byte) camIdx;
        records[2][offset++] = (byte) plrIdx;
        records[2][offset++] = (byte) merchIdx;
        records[2][offset] = (byte) compIdx;
        
        // The first pass counts the opcode 14 entries. Each opcode skips its operand bytes so
        // operand values are never read as opcodes: 0 has four operand bytes, the first listed
        // group one, the next group two, 11, 23 and 29 three, and any other opcode none. Both
        // switches must list the same sizes, or the count and the written entries disagree.
        int k = 0;
        for (int i = 0; i < codeBytes.length; i++) {
            switch (codeBytes[i]) {
                case 0:
                    i += 4;
                    break;
                case 1:
                case 9:
                case 19:
                case 20:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                    i += 1;
                    break;
                case 5:
                case 10:
                case 16:
                case 17:
                case 31:
                    i += 2;
                    break;
                case 11:
                case 23:
                case 29:
                    i += 3;
                    break;
                case 14:
                    // Example: for code bytes 14, 7, 5, 0, 3 the scan counts one entry at position
                    // 0, skips its operand 7, then skips the two operands of 5; the record becomes
                    // 1, 0, 0, 7.
                    k++;
                    i += 1;
                    break;
                default:
                    break;
            }
        }
        // The second pass repeats the same skips, writing for each opcode 14 its position as two
        // bytes and its one operand byte.
        records[3] = new byte[1 + k * 3];
        records[3][0] = (byte) k;
        int p = 1;
        for (int i = 0; i < codeBytes.length; i++) {
            switch (codeBytes[i]) {
                case 0:
                    i += 4;
                    break;
                case 1:
                case 9:
                case 19:
                case 20:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                    i += 1;
                    break;
                case 5:
                case 10:
                case 16:
                case 17:
                case 31:
                    i += 2;
                    break;
                case 11:
                case 23:
                case 29:
                    i += 3;
                    break;
                case 14:
                    records[3][p++] = (byte) (i >> 8);
                    records[3][p++] = (byte) i;
                    i += 1;
                    records[3][p++] = codeBytes[i];
                    break;
                default:
                    break;
            }
        }
        
        try {
            RecordStore rs = RecordStore.openRecordStore("vo", true);
            try {
                // With fewer than (slot+1)*4+1 records the four records are appended; otherwise
                // records slot*4+2 to slot*4+5 are overwritten in place.
                if (rs.getNumRecords() < (slot + 1) * records.length + 1) {
                    for (int i = 0; i < records.length; i++) {
                        rs.addRecord(records[i], 0, records[i].length);
                    }
                } else {
                    for (int i = 0; i < records.length; i++) {
                        rs.setRecord(slot * records.length + i + 2, records[i], 0, records[i].length);
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            statusText = "保存失败";
            return false;
        }
        statusText = "保存成功";
        return true;
    }
    
    /**
     * Prepares per-level state before loading: fresh ownedItems and pendingItems with id 38
     * already added, the HUD and digit images, and the slot icon strip. A new game also resets the
     * four charges and the chapter to 0, while a loaded game keeps the values loadGame read.
     */
    public final void initState(boolean newGame) {
        ownedItems = new FlagSet(3);
        pendingItems = new FlagSet(3);
        ownedItems.add(38);
        hudImage = ImageLoader.load(1, 0);
        digitFont = ImageLoader.load(3, 0);
        if (slotIconStrip == null) {
            // 78 pixels fit three 26-pixel icons. The strip is created once and kept until
            // resetGame drops it.
            slotIconStrip = Image.createImage(78, 25);
        }
        if (newGame) {
            slotCharges = new int[4];
            chapter = 0;
        }
    }
    
    /**
     * Each byte packs four 2-bit states, the lowest index in the low bits. Example: idx 5 reads
     * byte 1 shifted right by 2 and masked to 0..3. The unsigned shift and the mask keep a
     * negative byte from leaking sign bits into the result.
     */
    public static int getQuestState(int idx) {
        return questStates[idx / 4] >>> (idx % 4) * 2 & 0x3;
    }
    
    /**
     * Clears the two bits by setting them with OR and then subtracting them, and adds val in their
     * place. Example: byte 0b1100 with idx 1 and val 1: OR gives 0b1100, minus 0b1100 gives 0,
     * plus 1<<2 gives 0b0100. val must be 0..3, or it spills into the next state.
     */
    public static void setQuestState(int idx, int val) {
        questStates[idx / 4] = (byte) ((questStates[idx / 4] | 3 << (idx % 4) * 2) - (3 << (idx % 4) * 2) + (val << (idx % 4) * 2));
    }
    
    /**
     * Copies the 26-byte records of the pages in pageMask from /p.dat into pageBuffer in ascending
     * page order, so the block at d*26 belongs to the dense index d that loadLevelData stored in
     * triggerTable. The first byte of each copied page is added to ownedItems. Does nothing for a
     * level without triggers and must follow loadLevelData, which sizes pageBuffer and builds
     * pageMask.
     */
    public final void loadPageData() {
        if (triggerTable == null) return;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/p.dat"));
            int pos = 0;
            for (int i = 0; i < 32; i++) {
                if (pageMask.contains(i)) {
                    for (int j = 0; j < 26; j++) {
                        pageBuffer[pos] = in.readByte();
                        if (j == 0) {
                            ownedItems.add(pageBuffer[pos]);
                        }
                        pos++;
                    }
                    // Stops reading as soon as the buffer holds every distinct page, leaving
                    // pageMask set.
                    if (pos == pageBuffer.length) {
                        in.close();
                        return;
                    }
                } else {
                    // Pages not used by the level are stepped over 26 bytes at a time.
                    in.skip(26);
                }
            }
            in.close();
            pageMask = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the current chapter's block from /s.dat: owned and pending ids, triggers, item ids,
     * drops, scene id, music, flags, script, code and strings. It must follow initState, since it
     * adds to ownedItems and pendingItems, and precede loadPageData, loadItemNames, loadPortraits
     * and createView, which use what it builds. Exceptions are printed and leave the later fields
     * unset.
     */
    public final void loadLevelData() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/s.dat"));
            // The header lists each chapter's block size, so skipping the sizes of all earlier
            // chapters positions the stream at this chapter's block.
            int[] offsets = new int[ByteUtil.readCount(in)];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = ByteUtil.readShort(in);
            }
            for (int i = 0; i < chapter; i++) {
                in.skip(offsets[i]);
            }
            
            byte ownedCount = in.readByte();
            for (int i = 0; i < ownedCount; i++) {
                ownedItems.add(in.readByte());
            }
            byte pendingCount = in.readByte();
            for (int i = 0; i < pendingCount; i++) {
                pendingItems.add(in.readByte());
            }
            // One portrait per id in this level's pending list; loadPortraits fills them later.
            portraits = new Image[pendingCount];
            
            byte triggerCount;
            if ((triggerCount = in.readByte()) > 0) {
                // Each trigger gives three bytes. The middle one, its page, goes to byPage as a
                // (page, trigger index) pair, and its table byte is filled later with the page's
                // dense index. byPage has one spare pair at the end, used as swap space.
                triggerTable = new byte[triggerCount * 3];
                int[] byPage = new int[(triggerCount + 1) * 2];
                for (int i = 0; i < triggerCount; i++) {
                    triggerTable[i * 3] = in.readByte();
                    byPage[i * 2] = in.readByte();
                    byPage[i * 2 + 1] = i;
                    triggerTable[i * 3 + 2] = in.readByte();
                }
                // Bubble sort of the pairs by page, ascending.
                for (int i = 0; i < triggerCount; i++) {
                    for (int j = triggerCount - 1; j > i; j--) {
                        if (byPage[j * 2] < byPage[(j - 1) * 2]) {
                            byPage[triggerCount * 2] = byPage[j * 2];
                            byPage[triggerCount * 2 + 1] = byPage[j * 2 + 1];
                            byPage[j * 2] = byPage[(j - 1) * 2];
                            byPage[j * 2 + 1] = byPage[(j - 1) * 2 + 1];
                            byPage[(j - 1) * 2] = byPage[triggerCount * 2];
                            byPage[(j - 1) * 2 + 1] = byPage[triggerCount * 2 + 1];
                        }
                    }
                }
                // sceneId counts distinct pages here. Example: pages 5, 2, 5 sort to (2,1), (5,0),
                // (5,2); trigger 1 gets index 0, triggers 0 and 2 get 1, pageMask holds 2 and 5,
                // and pageBuffer gets 2*26 = 52 bytes.
                sceneId = 0;
                pageMask = new FlagSet(1);
                pageMask.add(byPage[0]);
                triggerTable[byPage[1] * 3 + 1] = (byte) sceneId;
                for (int i = 1; i < triggerCount; i++) {
                    if (byPage[i * 2] != byPage[(i - 1) * 2]) {
                        pageMask.add(byPage[i * 2]);
                        sceneId++;
                    }
                    triggerTable[byPage[i * 2 + 1] * 3 + 1] = (byte) sceneId;
                }
                pageBuffer = new byte[(sceneId + 1) * 26];
            }
            
            byte nameCount;
            if ((nameCount = in.readByte()) > 0) {
                // itemNames is sized here but filled later by loadItemNames.
                itemIds = new byte[nameCount];
                itemNames = new String[nameCount];
                for (int i = 0; i < nameCount; i++) {
                    itemIds[i] = in.readByte();
                }
            }
            byte dropCount;
            if ((dropCount = in.readByte()) > 0) {
                // Three bytes per drop, in the layout the pickup code in handleKey reads.
                dropTable = new byte[dropCount * 3];
                for (int i = 0; i < dropCount * 3; i++) {
                    dropTable[i] = in.readByte();
                }
            }
            // sceneId now takes the real scene id, read unsigned, replacing the page counter.
            sceneId = in.readByte() & 255;
            // The music file name is built from a signed byte: byte 3 gives /3.mid.
            GameCanvas.musicPath = "/" + in.readByte() + ".mid";
            mirrored = in.readBoolean();
            demoMode = in.readBoolean();
            // A level in demo mode resets an existing player's castState to 0.
            if (demoMode && player != null) {
                player.castState = 0;
            }
            in.readByte();
            // Script and code are each prefixed by an int length; the string table is an int count
            // followed by UTF strings.
            script = new byte[in.readInt()];
            in.read(script);
            codeBytes = new byte[in.readInt()];
            in.read(codeBytes);
            stringTable = new String[in.readInt()];
            for (int i = 0; i < stringTable.length; i++) {
                stringTable[i] = in.readUTF();
            }
            in.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside demo mode id 40 is added even when reading failed.
        if (!demoMode) {
            ownedItems.add(40);
        }
    }
    
    /**
     * Adds to ownedItems the id in column 10 of the 13-byte skill row of each skill slot; slot
     * byte 2 holds 1 plus the row, so byte 2 = 3 uses entry 2*13+10 = 36. Does nothing in demo
     * mode.
     */
    public final void unlockSlotItems() {
        if (demoMode) return;
        for (int i = 0; i < 4; i++) {
            if (slots[i] != null && slots[i][0] == 1) {
                ownedItems.add(Skill.skillTable[(slots[i][2] - 1) * 13 + 10]);
            }
        }
    }
    
    // Load item names
    public final void loadItemNames() {
        // Walks /gs.dat, whose records are three bytes, a UTF name and a UTF description, and
        // keeps the names of the ids in itemIds. Matching only moves forward, so itemIds must be
        // in ascending order, and any id missed leaves its name null. A UTF string is skipped by
        // reading its two-byte length and skipping that many bytes.
        if (itemIds == null) return;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/gs.dat"));
            int cnt = in.readByte() & 255;
            int idx = 0;
            for (int i = 0; i < cnt; i++) {
                in.skip(3);
                if (i == (itemIds[idx] & 255)) {
                    itemNames[idx] = in.readUTF();
                    in.skip(in.readShort());
                    if (++idx == itemNames.length) break;
                } else {
                    in.skip(in.readShort());
                    in.skip(in.readShort());
                }
            }
            in.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the TileMap from the mirrored flag and the scene id read by loadLevelData, so it must
     * follow that call.
     */
    public final void createView() {
        mapView = new TileMap(mirrored);
        mapView.loadLevel(sceneId);
    }
    
    /**
     * Must run after loadLevelData, which sizes portraits from the pending count.
     */
    public final void loadPortraits() {
        // pendingItems is rewound so that take starts at its first id, and one image is loaded per
        // portrait entry; commit is called once after the loop.
        pendingItems.rewind();
        for (int i = 0; i < portraits.length; i++) {
            int id = pendingItems.take();
            portraits[i] = ImageLoader.load(5, id);
        }
        ImageLoader.commit();
    }
    
    /**
     * Puts the engine back in mode 0 at the start of the script, so the next update runs it from
     * the first opcode.
     */
    public final void restartScript() {
        setMode(0);
        scriptPos = 0;
    }
    
    /**
     * Assigns mode unless it is unchanged; many cases in handleKey assign mode directly instead.
     */
    public static void setMode(int val) {
        if (val == mode) return;
        mode = val;
    }
    
    /**
     * Frees per-level data and images and resets timers and entity references, but keeps player,
     * slots, slotCharges, quest states, chapter and eventMask. The player is refreshed and its
     * target cleared before the reference is kept. mapView must exist, so this runs only after
     * createView.
     */
    public final void releaseState() {
        if (player != null) {
            player.refresh();
            player.target = -1;
        }
        fastMode = false;
        cinemaHeight = 0;
        hudImage = null;
        digitFont = null;
        portraits = null;
        ImageLoader.release();
        mapView.reset();
        mapView = null;
        script = null;
        codeBytes = null;
        stringTable = null;
        messageTimer = 0;
        message = null;
        statusText = null;
        anchorX = 0;
        spawnTimer = 0;
        ownedItems = null;
        pendingItems = null;
        entities = null;
        entityCount = 0;
        triggerTable = null;
        dropTable = null;
        itemIds = null;
        itemNames = null;
        shopData = null;
        shopNames = null;
        pageBuffer = null;
        cameraTarget = null;
        playerSkill = null;
        container = null;
        mode = 0;
    }
    
    /**
     * Full reset for a new or loaded game: releaseState plus the player, shortcut slots, charges,
     * icons and quest states. questStates is cleared in place and eventMask cleared, and initState
     * recreates the charge array for a new game.
     */
    public final void resetGame() {
        releaseState();
        player = null;
        slotIconStrip = null;
        treasureIcon = null;
        lastIconId = -1;
        for (int i = 0; i < questStates.length; i++) {
            questStates[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            slots[i] = null;
        }
        slotCharges = null;
        eventMask.clear();
    }
    
    /**
     * Positions the next pre-created entity and sets its sprite, then advances entityCount. The
     * entry at entityCount must already exist, created by an earlier script op; once every entry
     * is used, further calls are ignored.
     */
    private static void placeEntity(int x, int y, int set, int seq) {
        if (entityCount == entities.length) return;
        entities[entityCount].setSpawn(x, y);
        entities[entityCount++].setSprite(set, seq);
    }
    
    /**
     * Sets the sprite of the next entity without moving it.
     */
    private static void placeEntityAligned(int set, int seq) {
        if (entityCount == entities.length) return;
        if (seq >= 0) {
            // Snaps seq down to a multiple of 8 (for example, 77 becomes 72). A negative seq skips
            // the entity but still uses up its index.
            entities[entityCount++].setSprite(set, seq / 8 * 8);
        } else {
            entityCount++;
        }
    }
    
    /**
     * First moves every entity of kind 5 out of the first entityCount entries and shrinks the
     * count, keeping the others in order; then bubble-sorts the remaining ones by getDepth
     * ascending. Example: kinds 1, 5, 3 with count 3 become 1, 3, 5 with count 2.
     */
    private static void sortEntities() {
        int count = 0;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].kind != 5) {
                if (count != i) {
                    Entity tmp = entities[count];
                    entities[count] = entities[i];
                    entities[i] = tmp;
                }
                count++;
            }
        }
        entityCount = count;
        for (int i = 0; i < entityCount; i++) {
            for (int j = entityCount - 1; j > i; j--) {
                if (entities[j].getDepth() < entities[j - 1].getDepth()) {
                    Entity tmp = entities[j];
                    entities[j] = entities[j - 1];
                    entities[j - 1] = tmp;
                }
            }
        }
    }
    
    /**
     * Unequips the item in the equipment slot for item kind slot (3 to 8) and subtracts its stat
     * bonuses, each read as a 16-bit value from its stat triple. Returns true when nothing was
     * equipped or the removal happened, and false only for kind 3 while castState is nonzero.
     */
    private boolean applyItemBonus(int slot) {
        // The kind-3 slot cannot be emptied while castState is nonzero. Returning false tells
        // callers to show a message.
        if (slot == 3) {
            if (player.castState != 0) return false;
            slots[3] = null;
        }
        slot -= 3;
        int idx;
        // equippedSlots holds 1 plus the itemDefs index, so an empty slot gives -1 here.
        if ((idx = (equippedSlots[slot] & 255) - 1) < 0) {
            return true;
        }
        player.unequip(slot);
        for (int i = 0; i < itemDefs[idx][0]; i++) {
            player.modifyStat(itemDefs[idx][6 + i * 3], 
                -((itemDefs[idx][7 + i * 3] & 255) << 8) - (itemDefs[idx][8 + i * 3] & 255));
        }
        return true;
    }
    
    /**
     * Equips the inventory entry at cursor: removes the old item of the same kind, equips the new
     * one and adds its bonuses, and for kind 3 also rebuilds slot 3 as a skill slot. The old
     * skill's id returns to ownedItems unless a shortcut slot still uses it, and the new skill's
     * id is taken out of ownedItems or else added to pendingItems.
     */
    private void equipSelected() {
        int id = inventoryIndices[cursor] & 255;
        byte kind = itemDefs[id][2];
        // applyItemBonus empties slot 3, so the worn skill is read first for the release below.
        byte[] oldSlot = slots[3];
        // The result is not checked: mode 19 calls this for kind 3 only with castState 0, and the
        // other kinds always succeed.
        applyItemBonus(kind);
        player.setEquip(cursor, kind);
        for (int i = 0; i < itemDefs[id][0]; i++) {
            player.modifyStat(itemDefs[id][6 + i * 3], 
                ((itemDefs[id][7 + i * 3] & 255) << 8) + (itemDefs[id][8 + i * 3] & 255));
        }
        if (kind == 3) {
            if (oldSlot != null) {
                byte skillId = Skill.skillTable[(oldSlot[2] - 1) * 13 + 10];
                boolean found = false;
                // Slot 3 is left out of the search because it is the slot being replaced.
                for (int i = 0; i < 4; i++) {
                    if (i != 3 && slots[i] != null && slots[i][0] == 1 
                        && skillId == Skill.skillTable[(slots[i][2] - 1) * 13 + 10]) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    ownedItems.add(skillId);
                }
            }
            slotItemIndex[3] = inventoryIndices[cursor];
            slotCharges[3] = 0;
            slots[3] = new byte[7];
            slots[3][0] = 1;
            slots[3][1] = (byte) (cursor + 1);
            // The skill row is the first stat triple's 16-bit value, stored plus 1 to match the -1
            // every reader applies. Example: value 4 stores byte 5, which reads back as row 4.
            slots[3][2] = (byte) (((itemDefs[id][7] & 255) << 8) + (itemDefs[id][8] & 255) + 1);
            slots[3][3] = player.inventory[cursor * 2];
            slots[3][5] = 0;
            // The icon comes from byte 5 of the item's definition, which buildSlotImages and
            // updateSlotImages use for this slot.
            slots[3][6] = itemDefs[id][5];
            byte skillId2 = Skill.skillTable[(slots[3][2] - 1) * 13 + 10];
            if (ownedItems.contains(skillId2)) {
                ownedItems.remove(skillId2);
            } else {
                pendingItems.add(skillId2);
            }
        }
    }
    
    /**
     * Passes the count for the inventory entry at cursor to PlayerEntity.changeCount.
     */
    private void consumeItem(int count) {
        player.changeCount(cursor, count);
    }
    
    /**
     * Pays half the item's price per unit, computed after multiplying: 3 units at price 31 give
     * 3*31/2 = 46 gold.
     */
    private void sellItem(int count) {
        int id = inventoryIndices[cursor] & 255;
        player.gold += count * ByteUtil.readShort(itemDefs[id], 3) / 2;
        player.changeCount(cursor, count);
    }
    
    /**
     * Rebuilds the itemDefs tables after the inventory changed and moves to nextMode. With
     * refresh, the list size follows the new item count and the cursor is pulled back into range.
     * An item list left empty goes straight to the menu's item tab instead.
     */
    private void reloadItems(int nextMode, boolean refresh) {
        itemDefs = null;
        itemTexts = null;
        equippedSlots = null;
        inventoryIndices = null;
        slotItemIndex = null;
        loadItemDefs();
        if (refresh) {
            listSize = player.itemCount;
        }
        if (nextMode == 17 && listSize == 0) {
            mode = 13;
            cursor = 1;
            scrollOffset = 0;
            return;
        }
        setMode(nextMode);
        if (refresh) {
            if (cursor > listSize - 1) {
                cursor = listSize - 1;
            }
            if (cursor < scrollOffset) {
                // When the cursor ends above the window, the window scrolls back up to three rows,
                // not below 0.
                scrollOffset = Math.max(0, scrollOffset - 3);
            }
        }
    }
    
    /**
     * Quantity picker from 1 up to the count of the item at cursor. Modes 21 and 49 change
     * listBase within that range and treat row 1 as confirm and row 2 as back.
     */
    private void setupQuantityMenu() {
        listCount = 3;
        selection = 0;
        listLabels = new String[]{"数量", "确定", "返回"};
        listBase = 1;
        listMax = player.counts[cursor] & 255;
    }
    
    /**
     * Collects the inventory entries of item kind slot into the equipment pick list. Only the
     * first contiguous run of that kind is taken, so entries of one kind must sit together in the
     * inventory. When something is equipped, row 0 is an extra unequip entry and item rows shift
     * down by one, which mode 61 and paint both account for.
     */
    private void buildListMenu(int slot) {
        scrollOffset = 0;
        listCount = 0;
        listBase = -1;
        byte[] items = player.inventory;
        for (int i = 0; i < player.itemCount; i++) {
            if (player.getItemKind(items[i * 2] & 255) == slot) {
                if (listBase == -1) {
                    listBase = i;
                }
                listCount++;
            } else if (listBase != -1) {
                break;
            }
        }
        if ((equippedSlots[slot - 3] & 255) != 0) {
            listLabels = new String[listCount + 1];
            listLabels[0] = "卸下";
            for (int i = 1; i < listCount + 1; i++) {
                listLabels[i] = itemTexts[(inventoryIndices[listBase + i - 1] & 255) * 2];
            }
            listCount++;
        } else {
            listLabels = new String[listCount];
            for (int i = 0; i < listCount; i++) {
                listLabels[i] = itemTexts[(inventoryIndices[listBase + i] & 255) * 2];
            }
        }
        // Keeps the previous selection only while it still fits the new list.
        if (selection >= listCount) {
            selection = listCount - 1;
        }
    }
    
    /**
     * Fires shortcut slot idx, and does nothing while player.kind is 4 or 5. Item slots apply
     * their stored stat triples and then change the item's inventory count. Skill slots cast
     * playerSkill with the slot's charge and skill row: slot 3 casts without using an inventory
     * entry, other slots only when they point to one, whose count is then changed.
     */
    private void useSlot(int idx) {
        if (player.kind == 4 || player.kind == 5) return;
        if (slots[idx] != null) {
            byte type;
            if ((type = slots[idx][0]) == 0) {  // item
                int countIdx;
                // Byte 1 holds 1 plus the inventory index, so 0 means the slot is not tied to an
                // entry.
                if ((countIdx = (slots[idx][1] & 255) - 1) >= 0) {
                    // For each 3-byte stat entry: stat 2 goes to restoreHitPoints, stat 12 to
                    // restoreMana, and any other stat to modifyStat. Values are 16-bit big-endian.
                    for (int i = 0; i < slots[idx][6]; i++) {
                        byte stat;
                        if ((stat = slots[idx][7 + i * 3]) == 2) {
                            player.restoreHitPoints(((slots[idx][7 + i * 3 + 1] & 255) << 8) + (slots[idx][7 + i * 3 + 2] & 255));
                        } else if (stat == 12) {
                            player.restoreMana(((slots[idx][7 + i * 3 + 1] & 255) << 8) + (slots[idx][7 + i * 3 + 2] & 255));
                        } else {
                            player.modifyStat(stat, ((slots[idx][7 + i * 3 + 1] & 255) << 8) + (slots[idx][7 + i * 3 + 2] & 255));
                        }
                    }
                    player.changeCount(countIdx, 1);
                }
                return;
            }
            if (type == 1) {  // skill
                if (demoMode) return;
                if (idx == 3) {
                    // A cast that returns false keeps the charge, so the slot can be tried again.
                    if (playerSkill.cast(slotCharges[idx], slots[idx][2] - 1, player.getStat(0), 
                        player.posX, player.posY, player.getFacing())) {
                        slotCharges[idx] = 0;
                        player.setAction(-1);
                    }
                } else {
                    int countIdx;
                    if ((countIdx = (slots[idx][1] & 255) - 1) >= 0) {
                        if (playerSkill.cast(slotCharges[idx], slots[idx][2] - 1, player.getStat(0), 
                            player.posX, player.posY, player.getFacing())) {
                            // Every slot tied to the same inventory entry restarts from 0, so the
                            // shared skill cannot be fired again at once from another slot.
                            for (int i = 0; i < 4; i++) {
                                if (slots[i] != null && slots[i][0] == 1 && slots[i][1] == slots[idx][1]) {
                                    slotCharges[i] = 0;
                                }
                            }
                            player.setAction(-1);
                            player.changeCount(countIdx, 1);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Key code 9 opens the main menu from play mode and key code 10 the tabbed menu.
     */
    private static boolean isMenuKey(int key) {
        return key == 9;
    }
    
    private static boolean isBackKey(int key) {
        return key == 10;
    }
    
    /**
     * Routes a key code to the current mode and returns -1 when the key was consumed. The key
     * itself is returned when play mode, a non-paging dialog key or a minimap scroll falls
     * through, and 4 is returned after talkOnly in demo mode. In menus, keys 1 and 7 move up and
     * down, 3 and 5 left and right, and GameCanvas decides which keys confirm and cancel.
     */
    public final int handleKey(int key) {
        switch (mode) {
            case 1: {
                if (isMenuKey(key)) {
                    // Opening a menu is refused while the skill is busy for key 9 or running for
                    // key 10; opening stops the player.
                    if (playerSkill == null || !playerSkill.isBusy()) {
                        setMode(33);
                        cursor = 0;
                        player.setAction(-1);
                    }
                    return -1;
                }
                if (isBackKey(key)) {
                    if (playerSkill == null || !playerSkill.isRunning()) {
                        setMode(13);
                        cursor = 0;
                        player.setAction(-1);
                    }
                    return -1;
                }
                // Keys 0 to 8 map to player actions, except key 4, which picks up, talks or
                // attacks; keys 11 to 13 fire shortcut slots 1, 0 and 2.
                int action;
                switch (key) {
                    case 0:
                        action = 7;
                        break;
                    case 1:
                        action = 6;
                        break;
                    case 2:
                        action = 5;
                        break;
                    case 3:
                        action = 0;
                        break;
                    case 4:
                        if (!demoMode) {
                            if (playerSkill == null || !playerSkill.isBusy()) {
                                if (player.kind == 0) {
                                    // A pickup needs the player standing still in kind 0. An item
                                    // drop counts when the player's box overlaps a 24-pixel box
                                    // centered on the drop's middle height; its timer is zeroed
                                    // and dropTable byte 1 decides between gold and items.
                                    if (player.stepCounter == 0) {
                                        for (int i = 0; i < entityCount; i++) {
                                            if (entities[i] != player && (entities[i].kind == 15 || entities[i].kind == 16) 
                                                && ByteUtil.overlaps(player.posX, player.posY, 
                                                    player.size, entities[i].getX(), 
                                                    entities[i].getY() + entities[i].size / 2 - 12, 24)) {
                                                ((ItemDropEntity) entities[i]).timer = 0;
                                                int dropIdx = ((ItemDropEntity) entities[i]).dropIndex;
                                                if (dropTable[dropIdx * 3 + 1] == 0) {
                                                    // The gold amount is read unsigned, so it ranges
                                                    // from 0 to 255.
                                                    int gold = dropTable[dropIdx * 3 + 2] & 255;
                                                    player.gold += gold;
                                                    message = "得到" + gold + "文钱";
                                                } else {
                                                    byte cnt = dropTable[dropIdx * 3 + 1];
                                                    int nameIdx = dropTable[dropIdx * 3 + 2] & 255;
                                                    int id = itemIds[nameIdx] & 255;
                                                    // The message shows the count, the item name and the
                                                    // value returned by addItem.
                                                    message = "得到" + cnt + itemNames[nameIdx] + " 共" + player.addItem(id, cnt);
                                                }
                                                // A positive timer makes paint show the message
                                                // rising for 20 frames.
                                                messageTimer = 20;
                                                return -1;
                                            }
                                        }
                                    }
                                    player.talkOrAttack();
                                } else if (player.kind == 23 && player.treasureReady) {
                                    useSlot(3);
                                }
                            }
                            action = -1;
                            break;
                        }
                        // In demo mode key 4 only talks, and the key is returned as 4.
                        player.talkOnly();
                        return 4;
                    case 5:
                        action = 4;
                        break;
                    case 6:
                        action = 1;
                        break;
                    case 7:
                        action = 2;
                        break;
                    case 8:
                        action = 3;
                        break;
                    case 11:
                        useSlot(1);
                        return -1;
                    case 12:
                        useSlot(0);
                        return -1;
                    case 13:
                        useSlot(2);
                        return -1;
                    default:
                        action = -1;
                        break;
                }
                // While the player's skill is busy, movement input is dropped and the player stops.
                if (playerSkill != null && playerSkill.isBusy()) {
                    player.setAction(-1);
                    break;
                }
                player.setAction(action);
                break;
            }
            case 7:
                // Dialog pages show two lines; key 4 pages by two and, past the last page, returns
                // to play, resets player.kind and frees the lines.
                if (key == 4) {
                    if (cursor + 2 >= listSize) {
                        setMode(1);
                        dialogLines = null;
                        player.kind = 0;
                    } else {
                        cursor += 2;
                    }
                    return -1;
                }
                break;
            case 9:
                // Quest list. dialogLines pairs title and description, so the description of entry
                // cursor is at cursor*2+1, wrapped to 128 pixels with a leading '$'. Seven rows
                // are visible, matching drawQuestList.
                if (GameCanvas.isCancelKey(key)) {
                    mode = 13;
                    cursor = 2;
                    scrollOffset = 0;
                    subCursor = 0;
                    messageLines = null;
                } else {
                    if (GameCanvas.isConfirmKey(key)) {
                        // Confirm opens the detail view, mode 60, at its first line.
                        subCursor = 0;
                        mode = 60;
                        return -1;
                    }
                    if (key == 7) {
                        if (listSize <= 0) {
                            return -1;
                        }
                        cursor = Math.min(cursor + 1, listSize - 1);
                        if (cursor > scrollOffset + 6) {
                            scrollOffset++;
                        }
                        messageLines = GameCanvas.wrapColoredText(
                            "$" + dialogLines[cursor * 2 + 1], 128);
                        return -1;
                    }
                    if (key == 1) {
                        // Moving up from the first entry leaves for the menu's quest tab.
                        if (--cursor < 0) {
                            setMode(13);
                            cursor = 2;
                            messageLines = null;
                            return -1;
                        }
                        if (cursor < scrollOffset) {
                            scrollOffset--;
                        }
                        messageLines = GameCanvas.wrapColoredText(
                            "$" + dialogLines[cursor * 2 + 1], 128);
                        return -1;
                    }
                    return -1;
                }
                return -1;
            case 11:
                // Equipment slot picker over six slots; confirm builds the list for item kind
                // cursor+3 and opens mode 61.
                if (GameCanvas.isCancelKey(key)) {
                    scrollOffset = 0;
                    mode = 13;
                    cursor = 0;
                } else if (key == 1) {
                    if (--cursor < 0) {
                        scrollOffset = 0;
                        mode = 13;
                        cursor = 0;
                    }
                } else if (key == 7) {
                    cursor = Math.min(5, cursor + 1);
                } else if (GameCanvas.isConfirmKey(key)) {
                    selection = 0;
                    buildListMenu(cursor + 3);
                    mode = 61;
                }
                return -1;
            case 13:
                // Three menu tabs: 0 stats, 1 items, 2 quests. Left and right wrap, so left from 0
                // gives (0+2)%3 = 2. Key 7 or confirm enters a tab, except the item tab with an
                // empty inventory and the quest tab with no listed quest.
                if (key == 3) {
                    cursor = (cursor + 3 - 1) % 3;
                } else if (key == 5) {
                    cursor = (cursor + 1) % 3;
                } else if (key == 7 || GameCanvas.isConfirmKey(key)) {
                    if (cursor == 0) {
                        setMode(11);
                        cursor = 0;
                        listSize = 6;
                    } else if (cursor == 2 && dialogLines.length > 0) {
                        setMode(9);
                        cursor = 0;
                        listSize = dialogLines.length / 2;
                        messageLines = GameCanvas.wrapColoredText(
                            "$" + dialogLines[cursor * 2 + 1], 128);
                    } else if (cursor == 1 && player.itemCount > 0) {
                        setMode(17);
                        cursor = 0;
                        scrollOffset = 0;
                        listSize = player.itemCount;
                    }
                } else if (GameCanvas.isCancelKey(key)) {
                    setMode(1);
                    // Leaving the menu releases its data through closeMenu.
                    closeMenu();
                }
                return -1;
            case 17:
                // Item list with five visible rows. Confirm opens the options for the item's kind,
                // and kind 2 has none; the last option is always back.
                if (GameCanvas.isCancelKey(key)) {
                    mode = 13;
                    cursor = 1;
                    scrollOffset = 0;
                } else if (key == 7) {
                    cursor = Math.min(cursor + 1, listSize - 1);
                    if (cursor > scrollOffset + 5 - 1) {
                        scrollOffset++;
                    }
                } else if (key == 1) {
                    if (cursor == 0) {
                        mode = 13;
                        cursor = 1;
                        scrollOffset = 0;
                        return -1;
                    }
                    if (--cursor < scrollOffset) {
                        scrollOffset--;
                    }
                } else if (key != 3 && key != 5 && GameCanvas.isConfirmKey(key)) {
                    int id = inventoryIndices[cursor] & 255;
                    subCursor = 0;
                    switch (itemDefs[id][2]) {
                        case 0:
                            optionCount = 4;
                            optionLabels = new String[]{"使用", "设为快捷键", "丢弃", "返回"};
                            break;
                        case 1:
                            optionCount = 3;
                            optionLabels = new String[]{"设为快捷键", "丢弃", "返回"};
                            break;
                        case 2:
                            return -1;
                        case 3:
                            optionCount = 2;
                            optionLabels = new String[]{"使用", "返回"};
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:                                
                            optionCount = 3;
                            optionLabels = new String[]{"使用", "丢弃", "返回"};
                            break;
                        default:
                            break;
                    }
                    mode = 19;
                }
                return -1;
            case 19:
                // Options for the item at cursor, in the order set in mode 17 for its kind.
                if (key == 1) {
                    subCursor = (subCursor + optionCount - 1) % optionCount;
                } else if (key == 7) {
                    subCursor = (subCursor + 1) % optionCount;
                } else if (GameCanvas.isCancelKey(key)) {
                    mode = 17;
                    optionLabels = null;
                } else if (GameCanvas.isConfirmKey(key)) {
                    if (subCursor == optionCount - 1) {
                        mode = 17;
                        optionLabels = null;
                        return -1;
                    }
                    int id = inventoryIndices[cursor] & 255;
                    switch (itemDefs[id][2]) {
                        case 0:
                            if (subCursor == 0) {
                                // Using a kind-0 item applies each stat triple at once: stat 2
                                // restores hit points, 12 restores mana, and others change the
                                // stat. A failed level check shows the statusText set by
                                // meetsLevel in mode 23.
                                if (meetsLevel(id)) {
                                    for (int i = 0; i < itemDefs[id][0]; i++) {
                                        byte stat;
                                        if ((stat = itemDefs[id][6 + i * 3]) == 2) {
                                            player.restoreHitPoints(((itemDefs[id][7 + i * 3] & 255) << 8) + (itemDefs[id][8 + i * 3] & 255));
                                        } else if (stat == 12) {
                                            player.restoreMana(((itemDefs[id][7 + i * 3] & 255) << 8) + (itemDefs[id][8 + i * 3] & 255));
                                        } else {
                                            player.modifyStat(stat, ((itemDefs[id][7 + i * 3] & 255) << 8) + (itemDefs[id][8 + i * 3] & 255));
                                        }
                                    }
                                    consumeItem(1);
                                    reloadItems(17, true);
                                    return -1;
                                }
                                mode = 23;
                            } else if (subCursor == 1) {
                                if (meetsLevel(id)) {
                                    // Opens mode 25 to choose one of the three shortcut slots.
                                    listCount = 4;
                                    selection = 0;
                                    mode = 25;
                                } else {
                                    mode = 29;
                                }
                            } else {
                                // Discard opens the quantity menu in mode 21.
                                setupQuantityMenu();
                                mode = 21;
                            }
                            return -1;
                        case 1:
                            if (subCursor == 0) {
                                if (meetsLevel(id)) {
                                    listCount = 4;
                                    selection = 0;
                                    mode = 25;
                                } else {
                                    mode = 29;
                                }
                            } else {
                                setupQuantityMenu();
                                mode = 21;
                            }
                            return -1;
                        case 3:
                            // The kind-3 item can't be swapped while castState is nonzero.
                            if (player.castState == 0) {
                                if (meetsLevel(id)) {
                                    equipSelected();
                                    reloadItems(17, true);
                                    return -1;
                                }
                                mode = 23;
                            } else {
                                statusText = "招魂铃使用中，无法更换";
                                mode = 23;
                            }
                            return -1;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            if (subCursor == 0) {
                                if (meetsLevel(id)) {
                                    equipSelected();
                                    reloadItems(17, true);
                                    return -1;
                                }
                                mode = 23;
                            } else {
                                setupQuantityMenu();
                                mode = 21;
                            }
                            return -1;
                        default:
                            return -1;
                    }
                }
                return -1;
            case 21:
                // Discard quantity: up and down move between the three rows, left and right change
                // the count between 1 and listMax while row 0 is selected, and confirm on row 1
                // passes the count to consumeItem.
                if (key == 7) {
                    selection = (selection + 1) % listCount;
                } else if (key == 1) {
                    selection = (selection + listCount - 1) % listCount;
                } else if (key == 3) {
                    if (selection == 0 && listBase > 1) {
                        listBase--;
                    }
                } else if (key == 5) {
                    if (selection == 0 && listBase < listMax) {
                        listBase++;
                    }
                } else {
                    if (GameCanvas.isCancelKey(key) || GameCanvas.isConfirmKey(key) && selection == 2) {
                        mode = 19;
                        listLabels = null;
                        return -1;
                    }
                    if (!GameCanvas.isConfirmKey(key) || selection != 1) {
                        return -1;
                    }
                    consumeItem(listBase);
                    reloadItems(17, true);
                }
                return -1;
            case 23:
                // Any key but -1 closes the message.
                if (key != -1) {
                    mode = 19;
                    statusText = null;
                }
                return -1;
            case 25:
                // Chooses shortcut slot selection for the item at cursor. A skill previously in
                // that slot gives its id back to ownedItems unless another slot still uses it.
                // Kind 0 copies its stat triples into the slot; kind 1 builds a skill slot and
                // takes its id out of ownedItems or else adds it to pendingItems.
                if (GameCanvas.isCancelKey(key)) {
                    mode = 19;
                } else if (key == 3) {
                    selection = (selection + 3 - 1) % 3;
                } else if (key == 5) {
                    selection = (selection + 1) % 3;
                } else if (GameCanvas.isConfirmKey(key)) {
                    if (slots[selection] != null && slots[selection][0] != 0) {
                        byte skillId = Skill.skillTable[(slots[selection][2] - 1) * 13 + 10];
                        boolean found = false;
                        for (int i = 0; i < 4; i++) {
                            if (i != selection && slots[i] != null && slots[i][0] == 1 
                                && skillId == Skill.skillTable[(slots[i][2] - 1) * 13 + 10]) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ownedItems.add(skillId);
                        }
                    }
                    int id = inventoryIndices[cursor] & 255;
                    switch (itemDefs[id][2]) {
                        case 0: {
                            slotItemIndex[selection] = inventoryIndices[cursor];
                            byte stats;
                            // An item slot is seven header bytes plus three bytes per stat, which
                            // useSlot walks.
                            slots[selection] = new byte[7 + (stats = itemDefs[id][0]) * 3];
                            slots[selection][0] = 0;
                            slots[selection][1] = (byte) (cursor + 1);
                            slots[selection][2] = player.inventory[cursor * 2];
                            slots[selection][4] = 0;
                            slots[selection][5] = itemDefs[id][5];
                            slots[selection][6] = stats;
                            for (int i = 0; i < stats * 3; i++) {
                                slots[selection][7 + i] = itemDefs[id][6 + i];
                            }
                            break;
                        }
                        case 1: {
                            slotItemIndex[selection] = inventoryIndices[cursor];
                            // The loop stops at the first slot whose skill points to the same
                            // inventory entry and copies its charge; each non-matching slot
                            // checked before that sets the charge to 0.
                            for (int i = 0; i < 4; i++) {
                                if (slots[i] != null && slots[i][0] == 1 
                                    && slots[i][1] == (byte) (cursor + 1)) {
                                    slotCharges[selection] = slotCharges[i];
                                    break;
                                }
                                slotCharges[selection] = 0;
                            }
                            slots[selection] = new byte[7];
                            slots[selection][0] = 1;
                            slots[selection][1] = (byte) (cursor + 1);
                            slots[selection][2] = (byte) (((itemDefs[id][7] & 255) << 8) + (itemDefs[id][8] & 255) + 1);
                            slots[selection][3] = player.inventory[cursor * 2];
                            slots[selection][5] = 0;
                            slots[selection][6] = itemDefs[id][5];
                            byte sk = Skill.skillTable[(slots[selection][2] - 1) * 13 + 10];
                            if (ownedItems.contains(sk)) {
                                ownedItems.remove(sk);
                            } else {
                                pendingItems.add(sk);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                return -1;
            case 29:
                if (key != -1) {
                    mode = 19;
                    statusText = null;
                }
                return -1;
            case 33:
                // Main menu over the five menuLabels; up and down wrap.
                if (key == 1) {
                    cursor = (cursor + 5 - 1) % 5;
                } else if (key == 7) {
                    cursor = (cursor + 1) % 5;
                } else if (GameCanvas.isCancelKey(key)) {
                    mode = 1;
                } else {
                    if (!GameCanvas.isConfirmKey(key)) {
                        return -1;
                    }
                    switch (cursor) {
                        case 0:
                            selection = 0;
                            mode = 39;
                            break;
                        case 1:
                            mode = 59;
                            // The minimap for areaId is loaded here and unloaded when mode 59 is
                            // cancelled.
                            mapView.loadMinimap(areaId);
                            return -1;
                        case 2:
                            mode = 63;
                            break;
                        case 3:
                            mode = 34;
                            break;
                        case 4:
                            // The prompt text sits at index optionCount, which drawOptionBox draws
                            // as the title; subCursor 1 starts on the second answer.
                            optionLabels = new String[]{"是", "否", "退出游戏？"};
                            optionCount = 2;
                            subCursor = 1;
                            mode = 35;
                            break;
                        default:
                            return -1;
                    }
                }
                return -1;
            case 35:
                // Confirming option 0 sets mode 36; option 1 or cancel goes back to the main menu.
                if (key == 1) {
                    subCursor = (subCursor + optionCount - 1) % optionCount;
                } else if (key == 7) {
                    subCursor = (subCursor + 1) % optionCount;
                } else if (GameCanvas.isConfirmKey(key)) {
                    optionLabels = null;
                    if (subCursor != 1) {
                        mode = 36; // exit
                    } else {
                        mode = 33;
                    }
                } else if (GameCanvas.isCancelKey(key)) {
                    optionLabels = null;
                    mode = 33;
                }
                return -1;
            case 38:
                // Any key but -1 closes the save result.
                if (key != -1) {
                    mode = 33;
                    statusText = null;
                }
                return -1;
            case 39:
                // Two save slots; moving is possible only when at least one save exists. A slot
                // below GameCanvas.saveCount already holds a save and asks before it is
                // overwritten, and a later slot is written at once.
                if (key == 1 && GameCanvas.saveCount > 0) {
                    selection = (selection + 2 - 1) % 2;
                } else if (key == 7 && GameCanvas.saveCount > 0) {
                    selection = (selection + 1) % 2;
                } else if (GameCanvas.isConfirmKey(key)) {
                    if (selection < GameCanvas.saveCount) {
                        optionLabels = new String[]{"是", "否", "覆盖进度？"};
                        optionCount = 2;
                        subCursor = 1;
                        mode = 40;
                    } else {
                        saveGame(selection);
                        mode = 38;
                    }
                } else if (GameCanvas.isCancelKey(key)) {
                    mode = 33;
                }
                return -1;
            case 40:
                // Overwrite prompt: option 0 saves into selection, option 1 or cancel goes back to
                // the slot list.
                if (key == 1) {
                    subCursor = (subCursor + optionCount - 1) % optionCount;
                } else if (key == 7) {
                    subCursor = (subCursor + 1) % optionCount;
                } else if (GameCanvas.isConfirmKey(key)) {
                    optionLabels = null;
                    if (subCursor != 1) {
                        saveGame(selection);
                        mode = 38;
                    } else {
                        mode = 39;
                    }
                } else if (GameCanvas.isCancelKey(key)) {
                    optionLabels = null;
                    mode = 39;
                }
                return -1;
            case 41:
                // Like mode 7, but the last page returns to the script in mode 0 instead of play.
                if (key == 4) {
                    if (cursor + 2 >= listSize) {
                        setMode(0);
                        dialogLines = null;
                    } else {
                        cursor += 2;
                    }
                }
                return -1;
            case 42:
                // Shop root with buy, sell and leave. Sell loads itemDefs for the player's items
                // and opens mode 47. Leave or cancel drops the shop data and the UI images and
                // returns to play.
                if (key == 1) {
                    subCursor = (subCursor + optionCount - 1) % optionCount;
                } else if (key == 7) {
                    subCursor = (subCursor + 1) % optionCount;
                } else if (GameCanvas.isConfirmKey(key) || GameCanvas.isCancelKey(key)) {
                    if (!GameCanvas.isCancelKey(key)) {
                        if (subCursor == 0) {
                            mode = 43;
                            scrollOffset = 0;
                            selection = 0;
                            return -1;
                        }
                        if (subCursor == 1) {
                            loadItemDefs();
                            cursor = 0;
                            scrollOffset = 0;
                            listSize = player.itemCount;
                            mode = 47;
                            return -1;
                        }
                        if (subCursor != 2) {
                            return -1;
                        }
                    }
                    optionLabels = null;
                    shopData = null;
                    shopNames = null;
                    uiImages = null;
                    mode = 1;
                }
                return -1;
            case 43:
                // Shop list; shopNames holds two strings per entry, so there are
                // shopNames.length/2 entries, with five visible rows.
                if (key == 1) {
                    if (selection >= 1) {
                        selection--;
                        if (selection < scrollOffset) {
                            scrollOffset = selection;
                        }
                    }
                } else if (key == 7) {
                    if (selection < shopNames.length / 2 - 1) {
                        selection++;
                        if (selection > scrollOffset + 4) {
                            scrollOffset = selection - 4;
                        }
                    }
                } else if (GameCanvas.isConfirmKey(key)) {
                    // Buying starts at quantity 0 with listMax 1, and listMax then stays 1 plus
                    // the total price.
                    listBase = 0;
                    listMax = 1;
                    cursor = 0;
                    listSize = 3;
                    listLabels = new String[]{"数量", "确定", "返回"};
                    mode = 44;
                } else if (GameCanvas.isCancelKey(key)) {
                    mode = 42;
                }
                return -1;
            case 44:
                // Left and right change the quantity and subtract or add the unit price. Example:
                // unit price 45 and two steps right give listBase 2 and listMax 91, a total of 90
                // gold.
                if (key == 3) {
                    if (cursor == 0 && listBase > 0) {
                        listBase--;
                        listMax -= ByteUtil.readShort(shopData, selection * 5 + 2);
                    }
                } else if (cursor == 0 && key == 5) {
                    listBase++;
                    listMax += ByteUtil.readShort(shopData, selection * 5 + 2);
                } else if (key == 1) {
                    cursor = (cursor + listSize - 1) % listSize;
                } else if (key == 7) {
                    cursor = (cursor + 1) % listSize;
                } else if (GameCanvas.isCancelKey(key)) {
                    listLabels = null;
                    mode = 43;
                } else if (GameCanvas.isConfirmKey(key)) {
                    if (cursor == 1 && listBase > 0) {
                        // Buying needs a quantity above 0 and gold at least the total; otherwise
                        // mode 46 shows the message.
                        if (listMax - 1 > player.gold) {
                            statusText = "金钱不足！";
                            mode = 46;
                            return -1;
                        }
                        player.addItem(shopData[selection * 5], listBase);
                        player.gold -= listMax - 1;
                        listLabels = null;
                        mode = 43;
                    } else if (cursor == 2) {
                        listLabels = null;
                        mode = 43;
                    }
                }
                return -1;
            case 46:
                if (key != -1) {
                    mode = 44;
                    statusText = null;
                }
                return -1;
            case 47:
                // Sell list. Cancel frees the item tables before going back to the shop root.
                if (GameCanvas.isCancelKey(key)) {
                    itemDefs = null;
                    itemTexts = null;
                    equippedSlots = null;
                    inventoryIndices = null;
                    slotItemIndex = null;
                    mode = 42;
                } else if (key == 7) {
                    cursor = Math.min(cursor + 1, listSize - 1);
                    if (cursor > scrollOffset + 5 - 1) {
                        scrollOffset++;
                    }
                    return -1;
                } else if (key == 1) {
                    cursor = Math.max(0, cursor - 1);
                    if (cursor < scrollOffset) {
                        scrollOffset--;
                    }
                    return -1;
                } else {
                    if (!GameCanvas.isConfirmKey(key)) {
                        return -1;
                    }
                    int id = inventoryIndices[cursor] & 255;
                    // Kinds 2 and 3 cannot be sold, matching the note drawItemList shows for them.
                    switch (itemDefs[id][2]) {
                        case 0:
                        case 1:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            listCount = 2;
                            selection = 0;
                            listLabels = new String[]{"出售", "返回"};
                            break;
                        case 2:
                        case 3:
                            return -1;
                        default:
                            break;
                    }
                    mode = 48;
                }
                return -1;
            case 48:
                // Sell options; the last row is back and row 0 opens the quantity menu in mode 49.
                if (key == 1) {
                    selection = (selection + listCount - 1) % listCount;
                } else if (key == 7) {
                    selection = (selection + 1) % listCount;
                } else if (GameCanvas.isCancelKey(key)) {
                    mode = 47;
                    listLabels = null;
                } else if (GameCanvas.isConfirmKey(key)) {
                    if (selection == listCount - 1) {
                        mode = 47;
                        listLabels = null;
                        return -1;
                    }
                    int id = inventoryIndices[cursor] & 255;
                    switch (itemDefs[id][2]) {
                        case 0:
                        case 1:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            if (selection == 0) {
                                setupQuantityMenu();
                                mode = 49;
                            }
                            return -1;
                        case 2:
                        case 3:
                            return -1;
                        default:
                            break;
                    }
                }
                return -1;
            case 49:
                // Sell quantity, handled like mode 21 but confirm sells through sellItem and
                // returns to the sell list.
                if (key == 7) {
                    selection = (selection + 1) % listCount;
                } else if (key == 1) {
                    selection = (selection + listCount - 1) % listCount;
                } else if (key == 3) {
                    if (selection == 0 && listBase > 1) {
                        listBase--;
                    }
                } else if (key == 5) {
                    if (selection == 0 && listBase < listMax) {
                        listBase++;
                    }
                } else {
                    if (GameCanvas.isCancelKey(key) || GameCanvas.isConfirmKey(key) && selection == 2) {
                        mode = 47;
                        listLabels = null;
                        return -1;
                    }
                    if (!GameCanvas.isConfirmKey(key) || selection != 1) {
                        return -1;
                    }
                    sellItem(listBase);
                    reloadItems(47, true);
                }
                return -1;
            case 59:
                // Minimap scrolling. A map larger than the screen less a 25-pixel margin per side
                // scrolls 4 pixels vertically or 6 horizontally, clamped between -25 and the size
                // minus 183 or 151. Example: pixelHeight 300 clamps cameraY to -25..117. Scroll
                // keys break out, so the key is returned.
                if (GameCanvas.isCancelKey(key)) {
                    mapView.unloadMinimap();
                    mode = 33;
                    return -1;
                }
                if (mapView.pixelHeight + 50 > 208) {
                    if (key == 1) {
                        mapView.cameraY = Math.max(-25, mapView.cameraY - 4);
                        break;
                    }
                    if (key == 7) {
                        mapView.cameraY = Math.min(mapView.pixelHeight - 183, mapView.cameraY + 4);
                        break;
                    }
                }
                if (mapView.pixelWidth + 50 > 176) {
                    if (key == 3) {
                        mapView.cameraX = Math.max(-25, mapView.cameraX - 6);
                        break;
                    }
                    if (key == 5) {
                        mapView.cameraX = Math.min(mapView.pixelWidth - 151, mapView.cameraX + 6);
                        break;
                    }
                }
                if (key == 4) {
                    // Key 4 recenters on the map target, half a screen (88, 104) left of and above
                    // it, or centers a small map with a negative offset: width 100 gives
                    // (100-176)/2 = -38.
                    mapView.cameraX = mapView.pixelWidth + 50 > 176 
                        ? Math.min(mapView.pixelWidth - 151, 
                            Math.max(-25, mapView.targetX - 88)) 
                        : (mapView.pixelWidth - 176) / 2;
                    mapView.cameraY = mapView.pixelHeight + 50 > 208 
                        ? Math.min(mapView.pixelHeight - 183, 
                            Math.max(-25, mapView.targetY - 104)) 
                        : (mapView.pixelHeight - 208) / 2;
                    return -1;
                }
                break;
            case 60:
                // The detail text pages six lines at a time, the count paint shows. Cancel sets
                // mode 9, but the key checks below still run.
                if (GameCanvas.isCancelKey(key)) {
                    mode = 9;
                }
                if (key == 1) {
                    if (subCursor > 0) {
                        subCursor -= 6;
                        return -1;
                    }
                } else if (key == 7 && subCursor + 6 < messageLines.length) {
                    subCursor += 6;
                }
                return -1;
            case 61:
                // Pick list for equipment kind cursor+3, three rows visible, with scrollOffset
                // following selection.
                if (GameCanvas.isCancelKey(key)) {
                    listLabels = null;
                    mode = 11;
                } else {
                    if (key == 1) {
                        selection = Math.max(selection - 1, 0);
                        if (selection < scrollOffset) {
                            scrollOffset = selection;
                        }
                        return -1;
                    }
                    if (key == 7) {
                        selection = Math.min(selection + 1, listCount - 1);
                        if (selection > scrollOffset + 2) {
                            scrollOffset = selection - 2;
                        }
                        return -1;
                    }
                    if (!GameCanvas.isConfirmKey(key)) {
                        return -1;
                    }
                    // With an item equipped, row 0 unequips and applyItemBonus may refuse for kind
                    // 3.
                    if ((equippedSlots[cursor] & 255) > 0) {
                        if (selection == 0) {
                            if (applyItemBonus(cursor + 3)) {
                                reloadItems(61, false);
                                mode = 11;
                            } else {
                                statusText = "招魂铃使用中，无法卸下";
                                mode = 62;
                            }
                            return -1;
                        }
                        // With an item equipped, row 0 is unequip and the item rows are offset by
                        // one. Picking the item already worn only closes the list.
                        // applyItemBonus empties slot 3, so the worn skill is read first.
                        byte[] oldSlot = slots[3];
                        if ((equippedSlots[cursor] & 255) - 1 
                            == (inventoryIndices[listBase + selection - 1] & 255)) {
                            mode = 11;
                        } else if (!meetsLevel(inventoryIndices[listBase + selection - 1] & 255)) {
                            mode = 62;
                        } else if (applyItemBonus(cursor + 3)) {
                            player.setEquip(listBase + selection - 1, cursor + 3);
                            for (int i = 0; i < itemDefs[inventoryIndices[listBase + selection - 1] & 255][0]; i++) {
                                player.modifyStat(itemDefs[inventoryIndices[listBase + selection - 1] & 255][6 + i * 3], 
                                    ((itemDefs[inventoryIndices[listBase + selection - 1] & 255][7 + i * 3] & 255) << 8) 
                                    + (itemDefs[inventoryIndices[listBase + selection - 1] & 255][8 + i * 3] & 255));
                            }
                            if (cursor + 3 == 3) {
                                // skill update
                                if (oldSlot != null) {
                                    byte sk = Skill.skillTable[(oldSlot[2] - 1) * 13 + 10];
                                    boolean found = false;
                                    for (int i = 0; i < 4; i++) {
                                        if (i != 3 && slots[i] != null && slots[i][0] == 1 
                                            && sk == Skill.skillTable[(slots[i][2] - 1) * 13 + 10]) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        ownedItems.add(sk);
                                    }
                                }
                                int id = inventoryIndices[listBase + selection - 1] & 255;
                                slotItemIndex[3] = inventoryIndices[listBase + selection - 1];
                                slotCharges[3] = 0;
                                slots[3] = new byte[7];
                                slots[3][0] = 1;
                                slots[3][1] = (byte) (listBase + selection - 1 + 1);
                                slots[3][2] = (byte) (((itemDefs[id][7] & 255) << 8) + (itemDefs[id][8] & 255) + 1);
                                slots[3][3] = player.inventory[(listBase + selection - 1) * 2];
                                slots[3][5] = 0;
                                slots[3][6] = itemDefs[id][5];
                                byte sk2 = Skill.skillTable[(slots[3][2] - 1) * 13 + 10];
                                if (ownedItems.contains(sk2)) {
                                    ownedItems.remove(sk2);
                                } else {
                                    pendingItems.add(sk2);
                                }
                            }
                            reloadItems(61, false);
                            mode = 11;
                        } else {
                            statusText = "招魂铃使用中，无法更换";
                            mode = 62;
                        }
                        return -1;
                    }
                    // An empty list has nothing to equip.
                    if (listCount == 0) {
                        return -1;
                    }
                    // Nothing equipped, so rows map straight to inventory entries from listBase
                    // and no old bonuses need removing.
                    if (meetsLevel(inventoryIndices[listBase + selection] & 255)) {
                        player.setEquip(listBase + selection, cursor + 3);
                        for (int i = 0; i < itemDefs[inventoryIndices[listBase + selection] & 255][0]; i++) {
                            player.modifyStat(itemDefs[inventoryIndices[listBase + selection] & 255][6 + i * 3], 
                                ((itemDefs[inventoryIndices[listBase + selection] & 255][6 + i * 3 + 1] & 255) << 8) 
                                + (itemDefs[inventoryIndices[listBase + selection] & 255][6 + i * 3 + 2] & 255));
                        }
                        if (cursor + 3 == 3) {
                            // skill update
                            if (slots[3] != null) {
                                byte sk = Skill.skillTable[(slots[3][2] - 1) * 13 + 10];
                                boolean found = false;
                                for (int i = 0; i < 4; i++) {
                                    if (i != 3 && slots[i] != null && slots[i][0] == 1 
                                        && sk == Skill.skillTable[(slots[i][2] - 1) * 13 + 10]) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    ownedItems.add(sk);
                                }
                            }
                            int id = inventoryIndices[listBase + selection] & 255;
                            slotItemIndex[3] = inventoryIndices[listBase + selection];
                            slotCharges[3] = 0;
                            slots[3] = new byte[7];
                            slots[3][0] = 1;
                            slots[3][1] = (byte) (listBase + selection + 1);
                            slots[3][2] = (byte) (((itemDefs[id][7] & 255) << 8) + (itemDefs[id][8] & 255) + 1);
                            slots[3][3] = player.inventory[(listBase + selection) * 2];
                            slots[3][5] = 0;
                            slots[3][6] = itemDefs[id][5];
                            byte sk2 = Skill.skillTable[(slots[3][2] - 1) * 13 + 10];
                            if (ownedItems.contains(sk2)) {
                                ownedItems.remove(sk2);
                            } else {
                                pendingItems.add(sk2);
                            }
                        }
                        reloadItems(61, false);
                        mode = 11;
                    } else {
                        mode = 62;
                    }
                }
                return -1;
            case 62:
                // Any key but -1 closes the message and returns to the pick list.
                if (key != -1) {
                    mode = 61;
                    statusText = null;
                }
                return -1;
            case 64:
                // Text panel. sceneKind 0 shows four rows under a heading and only cancel closes
                // it, back to play; other kinds show five rows, and on key 4 kind 1 returns to the
                // script and kind 2 to play. Up and down scroll one line.
                if (key == 1) {
                    if (cursor > 0) {
                        cursor--;
                    }
                } else if (key == 7) {
                    if (cursor + (sceneKind == 0 ? 4 : 5) < listSize) {
                        cursor++;
                    }
                } else {
                    if (key == 4) {
                        if (sceneKind == 1) {
                            setMode(0);
                            dialogLines = null;
                            return -1;
                        }
                        if (sceneKind != 2) {
                            return -1;
                        }
                    } else if (!GameCanvas.isCancelKey(key) || sceneKind != 0) {
                        return -1;
                    }
                    setMode(1);
                    dialogLines = null;
                    player.kind = 0;
                }
                return -1;
            default:
                return -1;
        }
        return key;
    }
    
    /**
     * Executes script opcodes from scriptPos until an opcode leaves mode 0, so one update can run
     * many ops. Each opcode reads its own operands in order; operand bytes are signed unless
     * masked with 255, and shorts come from readScriptShort. Opcodes without a case read no
     * operands.
     */
    private void runScript() {
        while (mode == 0) {
            int op;
            switch (op = script[scriptPos++] & 255) {
                case 1:
                    if (player == null) {
                        player = new PlayerEntity(true);
                    }
                    // Ops 1 and 24 put the player at an entity index and record sceneId in
                    // eventMask; op 1 first creates the player if none exists.
                    entities[script[scriptPos++]] = player;
                    eventMask.add(sceneId);
                    break;
                case 2:
                    entities[script[scriptPos++]] = new ItemDropEntity(true);
                    break;
                case 3:
                    spawnTimer = spawnInterval = script[scriptPos++];
                    break;
                case 7:
                    cameraTarget = entities[script[scriptPos++]];
                    mapView.setViewPosition(cameraTarget.getX(), 
                        cameraTarget.getY() + cameraTarget.getHeight() / 2);
                    break;
                case 8:
                    // 68 shows a full 70-pixel band, 66 starts one that widens, 67 one that
                    // narrows to nothing, and 69 resets GameCanvas.tick. Any other value becomes
                    // the new mode, which ends the loop unless it is 0.
                    if (script[scriptPos] == 68) {
                        cinemaHeight = 70;
                    } else if (script[scriptPos] == 66) {
                        cinemaHeight = 1;
                    } else if (script[scriptPos] == 67) {
                        cinemaHeight = -70;
                    } else if (script[scriptPos] == 69) {
                        GameCanvas.tick = 0;
                    } else {
                        mode = script[scriptPos];
                    }
                    scriptPos++;
                    break;
                case 9:
                    // Java evaluates arguments left to right, so the script operands are read in
                    // the order x, y, set, seq.
                    placeEntity(readScriptShort(), 
                        readScriptShort(), script[scriptPos++], script[scriptPos++]);
                    break;
                case 12: {
                    byte idx;
                    if ((idx = script[scriptPos++]) >= 0) {
                        // A non-negative index sets that entity's script start. A negative one
                        // addresses monster -1-idx (so -3 means entity 2) and copies a
                        // length-prefixed byte block into its scriptData.
                        entities[idx].scriptStart = readScriptShort();
                    } else {
                        byte len = script[scriptPos++];
                        ((MonsterEntity) entities[-1 - idx]).scriptData = new byte[len];
                        for (int i = 0; i < len; i++) {
                            ((MonsterEntity) entities[-1 - idx]).scriptData[i] = script[scriptPos++];
                        }
                    }
                    break;
                }
                case 14:
                    entities[script[scriptPos++]] = new MonsterEntity(true);
                    break;
                case 16:
                    // Allocates the entity array; later ops fill it by index.
                    entities = new Entity[script[scriptPos++]];
                    break;
                case 18:
                    // Chapter switch: stores the next chapter, sets GameCanvas.state to 3, leaves
                    // mode 0 and sets demoMode.
                    chapter = script[scriptPos++] & 255;
                    GameCanvas.state = 3;
                    setMode(1);
                    demoMode = true;
                    break;
                case 19:
                    // Dialog from a string index and a portrait, wrapped to 152 pixels and shown
                    // in mode 7, which returns to play when done.
                    dialogLines = GameCanvas.wrapColoredText(
                        "$" + stringTable[script[scriptPos++] & 255], 152);
                    sceneKind = script[scriptPos++];
                    cursor = 0;
                    listSize = dialogLines.length;
                    setMode(7);
                    break;
                case 20: {
                    MonsterEntity mon = new MonsterEntity(true);
                    entities[script[scriptPos++]] = mon;
                    mon.posX = readScriptShort();
                    mon.posY = readScriptShort();
                    // The size operand is in 16-pixel units.
                    mon.size = script[scriptPos++] * 16;
                    mon.kind = 10;
                    break;
                }
                case 21:
                    setQuestState(script[scriptPos++], script[scriptPos++]);
                    break;
                case 22:
                    placeEntityAligned(script[scriptPos++], script[scriptPos++]);
                    break;
                case 23:
                    player.posX = readScriptShort();
                    player.posY = readScriptShort();
                    break;
                case 24:
                    entities[script[scriptPos++]] = player;
                    eventMask.add(sceneId);
                    break;
                case 25:
                    // A negative timer makes paint show the message in a centered panel for 20
                    // frames.
                    messageTimer = -20;
                    message = stringTable[script[scriptPos++]];
                    break;
                case 27: {
                    // Type 0 adds a 16-bit gold amount; any other type is the item count, and the
                    // short is an index into itemIds.
                    byte type = script[scriptPos++];
                    int val = readScriptShort();
                    if (type == 0) {
                        player.gold += val;
                    } else {
                        int id2 = itemIds[val] & 255;
                        player.addItem(id2, type);
                    }
                    break;
                }
                case 28: {
                    byte flag = script[scriptPos++];
                    int idx2 = script[scriptPos++] & 255;
                    // A negative flag sets flags 22 to 25, empties slot 3 and clears equipped[0];
                    // otherwise the flag value is set for the item at itemIds[idx2].
                    if (flag < 0) {
                        player.setFlag(22, 1);
                        player.setFlag(23, 1);
                        player.setFlag(24, 1);
                        player.setFlag(25, 1);
                        slots[3] = null;
                        player.equipped[0] = 0;
                    } else {
                        player.setFlag(itemIds[idx2] & 255, flag);
                    }
                    break;
                }
                case 29:
                    // Creates the player's skill entity, stores it as playerSkill and counts it in
                    // entityCount.
                    playerSkill = new Skill(true);
                    entities[script[scriptPos++]] = playerSkill;
                    entityCount++;
                    break;
                case 30:
                    // Like op 19, but shown in mode 41, which returns to the script, and the
                    // player is refreshed and stopped first.
                    dialogLines = GameCanvas.wrapColoredText(
                        "$" + stringTable[script[scriptPos++] & 255], 152);
                    sceneKind = script[scriptPos++];
                    cursor = 0;
                    listSize = dialogLines.length;
                    if (player != null) {
                        player.refresh();
                        player.setAction(-1);
                    }
                    setMode(41);
                    break;
                case 31: {
                    byte cnt = script[scriptPos++];
                    // Shop setup: reads cnt item ids, then fills price, the extra byte, name and
                    // description from /gs.dat. The file scan only moves forward, so the ids must
                    // be ascending. Outside demo mode prices are raised by half, so 30 becomes 45,
                    // while selling pays half of the unscaled price.
                    shopData = new byte[cnt * 5];
                    shopNames = new String[cnt * 2];
                    for (int i = 0; i < cnt; i++) {
                        shopData[i * 5] = script[scriptPos++];
                    }
                    player.kind = 0;
                    try {
                        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/gs.dat"));
                        int total = in.readByte() & 255;
                        int idx = 0;
                        for (int i = 0; i < total; i++) {
                            if (i != (shopData[idx * 5] & 255)) {
                                in.skip(3);
                                in.skip(in.readShort());
                                in.skip(in.readShort());
                                continue;
                            }
                            
                            shopData[idx * 5 + 2] = in.readByte();
                            shopData[idx * 5 + 3] = in.readByte();
                            if (!demoMode) {
                                int price = ByteUtil.readShort(shopData, idx * 5 + 2);
                                price = price * 3 / 2;
                                shopData[idx * 5 + 2] = (byte) (price >> 8);
                                shopData[idx * 5 + 3] = (byte) price;
                            }
                            shopData[idx * 5 + 4] = in.readByte();
                            shopNames[idx * 2] = in.readUTF();
                            shopNames[idx * 2 + 1] = in.readUTF();
                            if (++idx == shopNames.length / 2) {
                                break;
                            }
                        }
                        in.close();
                        System.gc();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Shop screens need only the dialog frame; the buy, sell and leave labels are
                    // ready for mode 42.
                    loadDialogFrame();
                    optionLabels = new String[]{"购买", "出售", "离开"};
                    optionCount = 3;
                    subCursor = 0;
                    break;
                }
                case 33:
                    // Creates the container drop with its drop index, frame and spawn point, and
                    // stores it in container for saving.
                    container = new ItemDropEntity(false);
                    entities[script[scriptPos++]] = container;
                    container.dropIndex = script[scriptPos++];
                    container.setFrame(0, readScriptShort());
                    container.setSpawn(readScriptShort(), readScriptShort());
                    container.kind = 20;
                    break;
                case 34:
                    entities[script[scriptPos++]] = new Skill(false);
                    entityCount++;
                    break;
                case 35:
                    areaId = script[scriptPos++];
                    break;
                case 36:
                    dialogLines = GameCanvas.wrapColoredText(
                        "$" + stringTable[script[scriptPos++] & 255], 128);
                    sceneKind = script[scriptPos++];
                    cursor = 0;
                    listSize = dialogLines.length;
                    GameCanvas.tick = 1000;
                    setMode(64);
                    break;
                case 37:
                    TileMap.phase = script[scriptPos++];
                    break;
                case 38:
                    // Animation in mode 65 at screen coordinates stored in cursor and listSize. An
                    // x of 0 uses the player's position, 33 pixels above its y, and skips the y
                    // operand it does not read.
                    sceneKind = script[scriptPos++];
                    cursor = readScriptShort();
                    if (cursor == 0) {
                        player.refresh();
                        cursor = player.posX - TileMap.viewX;
                        listSize = player.posY - 33 - TileMap.viewY;
                        scriptPos += 2;
                    } else {
                        cursor -= TileMap.viewX;
                        listSize = readScriptShort() - TileMap.viewY;
                    }
                    // update returns to the script once GameCanvas.tick passes 1019.
                    GameCanvas.tick = 1008;
                    mode = 65;
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Unsigned big-endian 16-bit read that advances scriptPos by two: bytes 1 and 44 give 300.
     */
    private int readScriptShort() {
        return ((script[scriptPos++] & 255) << 8) + (script[scriptPos++] & 255);
    }
    
    /**
     * Unsigned big-endian 16-bit read at pos; no shared position moves.
     */
    public static int readCodeShort(int pos) {
        return ((codeBytes[pos++] & 255) << 8) + (codeBytes[pos] & 255);
    }
    
    /**
     * Menu images: 0 the dialog frame, 1 the title strip that drawBackground reads in 11-pixel
     * rows, 2 the icon sheet of 26x25 cells.
     */
    private void loadMenuImages() {
        uiImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            uiImages[i] = ImageLoader.load(2, i);
        }
    }
    
    /**
     * Only image 0 is loaded, so menu drawing that uses images 1 and 2 must not run while this set
     * is active.
     */
    private void loadDialogFrame() {
        uiImages = new Image[3];
        uiImages[0] = ImageLoader.load(2, 0);
    }
    
    /**
     * Lists quests 0 to 24 whose state is 1 or 2. /t.dat holds two UTF strings per quest, title
     * and description, and the others are skipped. Example: only quests 3 and 7 active give
     * listSize 2 and four strings.
     */
    private void loadQuestTexts() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/t.dat"));
            FlagSet flags = new FlagSet(1);
            listSize = 0;
            for (int i = 0; i < 25; i++) {
                if (getQuestState(i) == 1 || getQuestState(i) == 2) {
                    listSize++;
                    flags.add(i);
                }
            }
            dialogLines = new String[listSize * 2];
            int idx = 0;
            for (int i = 0; i < 25; i++) {
                if (flags.contains(i)) {
                    dialogLines[idx * 2] = in.readUTF();
                    dialogLines[idx * 2 + 1] = in.readUTF();
                    idx++;
                } else {
                    in.skip(in.readShort());
                    in.skip(in.readShort());
                }
            }
            in.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads definitions only for items in the inventory, the equipment and the shortcut slots,
     * each id once. /g.dat and /gs.dat are walked in id order, so itemDefs ends up in ascending id
     * order; equippedSlots, inventoryIndices and slotItemIndex then map back into it by linear
     * search.
     */
    private void loadItemDefs() {
        byte[] owned = player.inventory;
        int cnt = player.itemCount;
        byte[] equip = player.equipped;
        FlagSet uniqueIds = new FlagSet(8);
        int defCount = 0;
        for (int i = 0; i < cnt; i++) {
            int id;
            if (!uniqueIds.contains(id = owned[i * 2] & 255)) {
                uniqueIds.add(id);
                defCount++;
            }
        }
        for (int i = 0; i < 6; i++) {
            int id;
            // Equipment stores 1 plus the item id, so 0 is skipped as empty.
            if ((id = (equip[i] & 255) - 1) >= 0 && !uniqueIds.contains(id)) {
                uniqueIds.add(id);
                defCount++;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (slots[i] != null) {
                int id;
                if (slots[i][0] == 0) {
                    id = slots[i][2] & 255;
                    if (uniqueIds.contains(id)) {
                        continue;
                    }
                } else if (slots[i][0] == 1) {
                    id = slots[i][3] & 255;
                    if (uniqueIds.contains(id)) {
                        continue;
                    }
                } else {
                    continue;
                }
                uniqueIds.add(id);
                defCount++;
            }
        }
        itemDefs = new byte[defCount][];
        itemTexts = new String[defCount * 2];
        byte[] defIds = new byte[defCount];
        
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/g.dat"));
            int total = in.readByte() & 255;
            int idx = 0;
            for (int i = 0; i < total; i++) {
                byte statCnt = in.readByte();
                byte reqCnt = in.readByte();
                if (uniqueIds.contains(i)) {
                    defIds[idx] = (byte) i;
                    // Row size: six header bytes plus the stat and requirement bytes; bytes 3 to 5
                    // are filled from /gs.dat in the second pass.
                    itemDefs[idx] = new byte[statCnt * 3 + reqCnt * 2 + 6];
                    itemDefs[idx][0] = statCnt;
                    itemDefs[idx][1] = reqCnt;
                    itemDefs[idx][2] = in.readByte();
                    for (int j = 0; j < statCnt * 3 + reqCnt * 2; j++) {
                        itemDefs[idx][6 + j] = in.readByte();
                    }
                    if (++idx == itemDefs.length) break;
                } else {
                    // Skips the kind byte and the stat and requirement bytes.
                    in.skip(statCnt * 3 + reqCnt * 2 + 1);
                }
            }
            in.close();
            System.gc();
            in = new DataInputStream(getClass().getResourceAsStream("/gs.dat"));
            // Skips the count byte; total from /g.dat is reused, so both files must list the items
            // in the same order.
            in.skip(1);
            idx = 0;
            for (int i = 0; i < total; i++) {
                if (uniqueIds.contains(i)) {
                    itemDefs[idx][3] = in.readByte();
                    itemDefs[idx][4] = in.readByte();
                    itemDefs[idx][5] = in.readByte();
                    itemTexts[idx * 2] = in.readUTF();
                    itemTexts[idx * 2 + 1] = in.readUTF();
                    if (++idx == itemDefs.length) break;
                } else {
                    in.skip(3);
                    in.skip(in.readShort());
                    in.skip(in.readShort());
                }
            }
            in.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        equippedSlots = new byte[6];
        for (int i = 0; i < 6; i++) {
            int id;
            if ((id = (equip[i] & 255) - 1) >= 0) {
                for (int j = 0; j < defIds.length; j++) {
                    if ((defIds[j] & 255) == id) {
                        // Stored as index plus 1 so that 0 can mean empty.
                        equippedSlots[i] = (byte) (j + 1);
                    }
                }
            }
        }
        inventoryIndices = new byte[cnt];
        for (int i = 0; i < cnt; i++) {
            int id = owned[i * 2] & 255;
            for (int j = 0; j < defIds.length; j++) {
                if ((defIds[j] & 255) == id) {
                    inventoryIndices[i] = (byte) j;
                }
            }
        }
        slotItemIndex = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (slots[i] != null) {
                if (slots[i][0] == 0) {
                    int id = slots[i][2] & 255;
                    for (int j = 0; j < defIds.length; j++) {
                        if ((defIds[j] & 255) == id) {
                            slotItemIndex[i] = (byte) j;
                        }
                    }
                } else if (slots[i][0] == 1) {
                    int id = slots[i][3] & 255;
                    for (int j = 0; j < defIds.length; j++) {
                        if ((defIds[j] & 255) == id) {
                            slotItemIndex[i] = (byte) j;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Drops the menu data on leaving. updateSlotImages runs before itemDefs and uiImages are
     * nulled, because it reads both to redraw the shortcut icons.
     */
    private void closeMenu() {
        dialogLines = null;
        messageLines = null;
        equippedSlots = null;
        inventoryIndices = null;
        updateSlotImages();
        itemDefs = null;
        itemTexts = null;
        uiImages = null;
        slotItemIndex = null;
        scrollOffset = 0;
        if (!demoMode) {
            ImageLoader.flush();
        }
    }
    
    /**
     * Advances one frame for the current mode: runs the script in mode 0, steps entities and the
     * spawn anchor in modes 1 and 2, loads menu data in mode 13, and ends timed panels in modes 64
     * and 65. Only modes 1 and 2 reach the camera scroll and the entity sort at the end.
     */
    public final void update() {
        if (cinemaHeight != 0) {
            if (cinemaHeight < 70) cinemaHeight += 5;
        }
        int camX, camY, camHeight;
        switch (mode) {
            case 0:
                runScript();
                return;
            case 1: {
                // Only skill slots charge, up to 1000.
                for (int i = 0; i < 4; i++) {
                    if (slots[i] != null && slots[i][0] == 1) {
                        slotCharges[i] = Math.min(1000, slotCharges[i] + 1);
                    }
                }
                for (int i = 0; i < entities.length; i++) {
                    if (entities[i] != null) {
                        // In demo mode, entities past entityCount get onStep with the result of
                        // update, and those below only update.
                        if (demoMode) {
                            if (i < entityCount) {
                                entities[i].update();
                            } else {
                                entities[i].onStep(entities[i].update());
                            }
                        } else {
                            entities[i].onStep(entities[i].update());
                            // An entity that turns kind 7 is swapped to position entityCount and
                            // counted, joining the live range.
                            if (entities[i].kind == 7) {
                                if (i != entityCount) {
                                    Entity tmp = entities[i];
                                    entities[i] = entities[entityCount];
                                    entities[entityCount] = tmp;
                                }
                                entityCount++;
                            }
                        }
                    }
                }
                int px = player.getX();
                int py = player.getY();
                if (!demoMode) {
                    // anchorX 0 means no anchor is set. Moving more than 176 pixels horizontally or
                    // 160 vertically from the anchor refills spawnTimer and clears the anchor. A
                    // new anchor is taken once spawnTimer reaches 0.
                    if (anchorX > 0 && (Math.abs(anchorX - px) > 176 || Math.abs(anchorY - py) > 160)) {
                        spawnTimer = spawnInterval;
                        anchorX = 0;
                    }
                    if (spawnTimer <= 0 && anchorX == 0) {
                        anchorX = px;
                        anchorY = py;
                    }
                }
                // camX and the vertical offset below are deltas from the current view: the
                // target's position less half the 176-pixel screen width and less the view origin.
                camX = px - 88 - TileMap.viewX;
                camY = py;
                camHeight = player.getHeight();
                break;
            }
            case 2: {
                for (int i = 0; i < entities.length; i++) {
                    if (entities[i] != null) {
                        entities[i].onStep(entities[i].update());
                    }
                }
                int cx = cameraTarget.getX();
                int cy = cameraTarget.getY();
                camX = cx - 88 - TileMap.viewX;
                camY = cy;
                camHeight = cameraTarget.getHeight();
                break;
            }
            case 13:
                // Loads the menu data once. dialogLines stays null until then, and closeMenu
                // nulls it again.
                if (dialogLines == null) {
                    cursor = 0;
                    scrollOffset = 0;
                    loadQuestTexts();
                    loadItemDefs();
                    loadMenuImages();
                    // Both id sets are emptied once the menu data has been loaded.
                    ownedItems.clear();
                    pendingItems.clear();
                }
                return;
            case 64:
                if (sceneKind == 4) {
                    // Text panels of kinds 3 and 4 close on their own after the tick passes 1010.
                    if (GameCanvas.tick > 1010) {
                        setMode(1);
                        dialogLines = null;
                        player.kind = 0;
                    }
                } else if (sceneKind == 3 && GameCanvas.tick > 1010) {
                    setMode(0);
                    dialogLines = null;
                }
                return;
            case 65:
                if (GameCanvas.tick > 1019) {
                    setMode(0);
                    return;
                }
                return;
            default:
                return;
        }
        // 80 is half of the 160-pixel world area above the HUD.
        int camOffY = camY + camHeight / 2 - 80 - TileMap.viewY;
        TileMap.scrollX(camX);
        TileMap.scrollY(camOffY);
        sortEntities();
    }
    
    /**
     * Clears the 176x208 screen and draws the menu frame; tab picks an 11-pixel row of the title
     * strip. Mode 13 also animates two arrow marks that move with GameCanvas.tick modulo 8.
     */
    private void drawBackground(Graphics g, int tab) {
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        if (mode == 13) {
            GameCanvas.drawDialogBox(g, uiImages[0], 176, 208, false);
            ImageLoader.drawRegion(g, uiImages[0], 79, 0, 9, 9, 0, 42 - GameCanvas.tick % 8, 16);
            ImageLoader.drawRegion(g, uiImages[0], 79, 0, 9, 9, 8192, 125 + GameCanvas.tick % 8, 16);
        } else {
            GameCanvas.drawDialogBox(g, uiImages[0], 176, 208, true);
        }
        ImageLoader.drawRegion(g, uiImages[1], 0, tab * 11, 48, 11, 0, 64, 14);
    }
    
    /**
     * Draws val clamped to 0..9999 with 6-pixel glyphs from digitFont, skipping leading zeros.
     * Example: 205 skips the thousands and draws 2, 0 and 5 at x, x+6 and x+12.
     */
    private void drawNumber(Graphics g, int val, int x, int y) {
        int place = 1000;
        if (val > 9999) {
            val = 9999;
        } else if (val < 0) {
            val = 0;
        }
        if (val == 0) {
            ImageLoader.drawRegion(g, digitFont, 0, 0, 6, 8, 0, x, y);
            return;
        }
        boolean zero = true;
        while (place > 0) {
            int digit;
            if ((digit = val / place) > 0) {
                zero = false;
                ImageLoader.drawRegion(g, digitFont, digit * 6, 0, 6, 8, 0, x, y);
                val -= digit * place;
                x += 6;
            } else if (!zero) {
                ImageLoader.drawRegion(g, digitFont, digit * 6, 0, 6, 8, 0, x, y);
                x += 6;
            }
            place /= 10;
        }
    }
    
    /**
     * Digit count of a value drawn by drawNumber; callers right-align numbers by clearing and
     * drawing from x minus 6 times this.
     */
    private static int countDigits(int val) {
        if (val > 999) return 4;
        if (val > 99) return 3;
        if (val > 9) return 2;
        return 1;
    }
    
    /**
     * Stats page. With select, the stat lines are skipped and the origin moves up five rows so the
     * six equipment rows start near the top, with a frame around row cursor; the translate is
     * undone at the end.
     */
    private void drawStats(Graphics g, boolean select) {
        g.setClip(4, 4, 168, 200);
        if (select) {
            g.translate(0, -(4 + GameCanvas.fontHeight) * 5);
        } else {
            // Level, Gold
            GameCanvas.drawOutlinedString(g, "等级 " + (player.getStat(0) + 1), 16, 32, 0xFFFF00, 0, 20);
            // Anchor 20 is TOP|LEFT and 24 TOP|RIGHT in MIDP Graphics, so below, item names start
            // at x 88 and the slot labels end there.
            GameCanvas.drawOutlinedString(g, "金钱 " + player.gold, 104, 32, 0xFFFF00, 0, 20);
            g.setColor(0xFFFFFF);
            g.drawString("经验 " + player.getStat(7) + " / " + player.getMaxExp(), 16, 36 + GameCanvas.fontHeight, 20);
            // HP, MP
            g.drawString("生命 " + player.getStat(9), 16, 40 + GameCanvas.fontHeight * 2, 20);
            g.drawString("法力 " + player.getStat(10), 104, 40 + GameCanvas.fontHeight * 2, 20);
            // ATK, DEF
            g.drawString("攻击 " + player.getStat(2), 16, 44 + GameCanvas.fontHeight * 3, 20);
            g.drawString("防御 " + player.getStat(3), 104, 44 + GameCanvas.fontHeight * 3, 20);
        }
        // equipment list
        g.setColor(6505533);
        g.fillRect(16, 48 + GameCanvas.fontHeight * 5, 144, (4 + GameCanvas.fontHeight) * 6 + 4);
        g.setColor(0xFFFFFF);
        int idx;
        g.drawString((idx = equippedSlots[0] & 255) > 0 ? 
            itemTexts[(idx - 1) * 2] : "无", 88, 52 + GameCanvas.fontHeight * 5, 20);
        g.drawString((idx = equippedSlots[1] & 255) > 0 ? 
            itemTexts[(idx - 1) * 2] : "无", 88, 56 + GameCanvas.fontHeight * 6, 20);
        g.drawString((idx = equippedSlots[2] & 255) > 0 ? 
            itemTexts[(idx - 1) * 2] : "无", 88, 60 + GameCanvas.fontHeight * 7, 20);
        g.drawString((idx = equippedSlots[3] & 255) > 0 ? 
            itemTexts[(idx - 1) * 2] : "无", 88, 64 + GameCanvas.fontHeight * 8, 20);
        g.drawString((idx = equippedSlots[4] & 255) > 0 ? 
            itemTexts[(idx - 1) * 2] : "无", 88, 68 + GameCanvas.fontHeight * 9, 20);
        g.drawString((idx = equippedSlots[5] & 255) > 0 ? 
            itemTexts[(idx - 1) * 2] : "无", 88, 72 + GameCanvas.fontHeight * 10, 20);
        g.setColor(0xFFFF00);
        g.drawString("法宝 ", 88, 52 + GameCanvas.fontHeight * 5, 24);
        g.drawString("武器 ", 88, 56 + GameCanvas.fontHeight * 6, 24);
        g.drawString("头巾 ", 88, 60 + GameCanvas.fontHeight * 7, 24);
        g.drawString("道袍 ", 88, 64 + GameCanvas.fontHeight * 8, 24);
        g.drawString("饰品 ", 88, 68 + GameCanvas.fontHeight * 9, 24);
        g.drawString("道靴 ", 88, 72 + GameCanvas.fontHeight * 10, 24);
        if (select) {
            g.setColor(0x00FF00);
            g.drawRect(16, 50 + GameCanvas.fontHeight * 5 + cursor * (4 + GameCanvas.fontHeight), 144, GameCanvas.fontHeight + 4);
            g.translate(0, (4 + GameCanvas.fontHeight) * 5);
        }
    }
    
    /**
     * Checks each level requirement of itemDefs row idx against player stat 0; the requirements
     * follow the stat triples. On failure, statusText shows req+1, since levels are displayed one
     * higher than stat 0.
     */
    private boolean meetsLevel(int idx) {
        for (int i = 0; i < itemDefs[idx][1]; i++) {
            int req = ((itemDefs[idx][6 + itemDefs[idx][0] * 3 + i * 2] & 255) << 8) 
                + (itemDefs[idx][6 + itemDefs[idx][0] * 3 + i * 2 + 1] & 255);
            if (player.getStat(0) < req) {
                statusText = "等级必须达到" + (req + 1);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Draws only the corners of a w x h rectangle, each arm a third of its side: w 30 gives
     * 10-pixel arms.
     */
    private static void drawCornerBrackets(Graphics g, int x, int y, int w, int h) {
        g.drawLine(x, y, x + w / 3, y);
        g.drawLine(x, y, x, y + h / 3);
        g.drawLine(x + w, y, x + w - w / 3, y);
        g.drawLine(x + w, y, x + w, y + h / 3);
        g.drawLine(x, y + h, x, y + h - h / 3);
        g.drawLine(x, y + h, x + w / 3, y + h);
        g.drawLine(x + w, y + h, x + w - w / 3, y + h);
        g.drawLine(x + w, y + h, x + w, y + h - h / 3);
    }
    
    /**
     * Inventory list with five rows from scrollOffset, each with name and count, plus triangles
     * when more rows lie above or below. With showSelection the selected row is highlighted and
     * its description is drawn below, split at '$' into two lines; showGold adds gold, level and
     * the sell price, half the stored price.
     */
    private void drawItemList(Graphics g, boolean showSelection, boolean showGold) {
        int end = Math.min(player.itemCount, scrollOffset + 5);
        g.setClip(0, 0, 176, 208);
        g.setColor(6505533);
        g.fillRect(10, 32 + (GameCanvas.fontHeight + 4) * 5, 156, 3 * (4 + GameCanvas.fontHeight) + 4);
        if (showGold) {
            g.setColor(0xFFFF00);
            g.drawString("金钱 " + player.gold, 160, 10, 24);
            g.drawString("等级 " + (player.getStat(0) + 1), 16, 10, 20);
        }
        g.setColor(0xFFFFFF);
        for (int i = scrollOffset; i < end; i++) {
            int idx = inventoryIndices[i] & 255;
            if (showSelection && i == cursor) {
                g.setColor(0xFFFF00);
            }
            g.drawString(itemTexts[idx * 2] + " X" + player.counts[i], 88, 32 + (GameCanvas.fontHeight + 4) * (i - scrollOffset), 17);
            if (showSelection && i == cursor) {
                g.setColor(0xFFFFFF);
            }
        }
        if (scrollOffset > 0) {
            GameCanvas.drawTriangleBar(g, 152, 36, 4);
        }
        if (end < player.itemCount) {
            GameCanvas.drawTriangleBar(g, 152, 32 + (GameCanvas.fontHeight + 4) * 5 - 8, -4);
        }
        if (showSelection) {
            int idx = inventoryIndices[cursor] & 255;
            if (showGold) {
                byte kind;
                g.drawString((kind = itemDefs[idx][2]) == 2 || kind == 3 ? "不能交易"
                    : "单价 " + ByteUtil.readShort(itemDefs[idx], 3) / 2, 16, 32 + (GameCanvas.fontHeight + 4) * 5 + 4, 20);
            } else {
                g.drawString(itemTexts[idx * 2], 16, 32 + (GameCanvas.fontHeight + 4) * 5 + 4, 20);
            }
            int sep;
            if ((sep = itemTexts[idx * 2 + 1].indexOf('$')) >= 0) {
                g.drawSubstring(itemTexts[idx * 2 + 1], 0, sep, 16, 32 + (GameCanvas.fontHeight + 4) * 6 + 4, 20);
                // The length after the '$' is length-1-sep, so the second line runs to the end of
                // the string.
                g.drawSubstring(itemTexts[idx * 2 + 1], sep + 1, itemTexts[idx * 2 + 1].length() - 1 - sep, 16, 32 + (GameCanvas.fontHeight + 4) * 7 + 4, 20);
            } else {
                g.drawString(itemTexts[idx * 2 + 1], 16, 32 + (GameCanvas.fontHeight + 4) * 6 + 4, 20);
            }
        }
    }
    
    /**
     * Shortcut-slot picker: three 26x25 icon cells 38 pixels apart with the key labels above them,
     * each occupied slot's count right-aligned, and corner brackets around slot selection.
     */
    private void drawSlots(Graphics g) {
        g.setColor(0);
        g.fillRect(31, 85, 114, 37);
        g.setColor(0xFFFFFF);
        g.drawRect(31, 85, 114, 37);
        g.setColor(0xFFFF00);
        g.drawString("*", 50, 91 + (25 - GameCanvas.cjkCharWidth) / 2, 17);
        g.drawString("0", 88, 91 + (25 - GameCanvas.cjkCharWidth) / 2, 17);
        g.drawString("#", 126, 91 + (25 - GameCanvas.cjkCharWidth) / 2, 17);
        g.setColor(0);
        for (int i = 0; i < 3; i++) {
            byte type;
            if (slots[i] != null && ((type = slots[i][0]) == 0 || type == 1)) {
                byte icon = itemDefs[slotItemIndex[i] & 255][5];
                ImageLoader.drawRegion(g, uiImages[2], 26 * icon, 0, 26, 25, 0, 37 + i * 38, 91);
                int cnt = 0;
                if ((slots[i][1] & 255) > 0) {
                    cnt = player.counts[(slots[i][1] & 255) - 1];
                }
                int w = countDigits(cnt) * 6;
                g.setClip(0, 0, 176, 208);
                g.fillRect(62 + i * 38 - w, 106, w + 1, 10);
                drawNumber(g, cnt, 63 + i * 38 - w, 107);
            }
        }
        g.setColor(0xFFFF00);
        g.setClip(0, 0, 176, 208);
        drawCornerBrackets(g, 35 + selection * 38, 89, 30, 29);
    }
    
    /**
     * Redraws the HUD icon strip from the menu's icon sheet and itemDefs, so it needs the menu
     * data loaded.
     */
    private void updateSlotImages() {
        Graphics g = slotIconStrip.getGraphics();
        for (int i = 0; i < 3; i++) {
            byte type;
            if (slots[i] != null && ((type = slots[i][0]) == 0 || type == 1)) {
                byte icon = itemDefs[slotItemIndex[i] & 255][5];
                ImageLoader.drawRegion(g, uiImages[2], 26 * icon, 0, 26, 25, 0, i * 26, 0);
            }
        }
        // treasureIcon reloads only when slot 3's byte 6 changes. lastIconId -1 forces the first
        // load.
        if (slots[3] != null && lastIconId != slots[3][6]) {
            treasureIcon = ImageLoader.load(6, slots[3][6]);
            lastIconId = slots[3][6];
        }
    }
    
    /**
     * Rebuilds the icon strip without menu data by reading each slot's own icon byte, 5 for items
     * and 6 for skills, and always reloads the slot 3 icon.
     */
    public final void buildSlotImages() {
        Graphics g = slotIconStrip.getGraphics();
        Image img = ImageLoader.load(2, 2);
        for (int i = 0; i < 3; i++) {
            if (slots[i] != null) {
                byte type;
                byte[] data;
                if ((type = slots[i][0]) == 0) {
                    data = slots[i];
                    type = 5;
                } else if (type == 1) {
                    data = slots[i];
                    type = 6;
                } else {
                    continue;
                }
                ImageLoader.drawRegion(g, img, 26 * data[type], 0, 26, 25, 0, i * 26, 0);
            }
        }
        if (slots[3] != null) {
            treasureIcon = ImageLoader.load(6, slots[3][6]);
            lastIconId = slots[3][6];
        }
    }
    
    /**
     * Shop list in the layout of drawItemList: five rows from scrollOffset, the unit price of
     * selection, and its description split at '$'.
     */
    private void drawShopList(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(6505533);
        g.fillRect(10, 32 + (GameCanvas.fontHeight + 4) * 5, 156, 3 * (4 + GameCanvas.fontHeight) + 4);
        g.setColor(0xFFFF00);
        g.drawString("金钱 " + player.gold, 160, 10, 24);
        g.drawString("等级 " + (player.getStat(0) + 1), 16, 10, 20);
        g.setColor(0x00FF00);
        g.drawString("单价 " + ByteUtil.readShort(shopData, selection * 5 + 2), 16, 32 + (GameCanvas.fontHeight + 4) * 5 + 4, 20);
        g.setColor(0xFFFFFF);
        int end = Math.min(scrollOffset + 5, shopNames.length / 2);
        for (int i = scrollOffset; i < end; i++) {
            if (i == selection) {
                g.setColor(0xFFFF00);
            }
            g.drawString(shopNames[i * 2], 88, 32 + (GameCanvas.fontHeight + 4) 
                    * (i - scrollOffset), 17);
            if (i == selection) {
                g.setColor(0xFFFFFF);
            }
        }
        if (scrollOffset > 0) {
            GameCanvas.drawTriangleBar(g, 152, 36, 4);
        }
        if (end < shopNames.length / 2) {
            GameCanvas.drawTriangleBar(g, 152, 32 + (GameCanvas.fontHeight + 4) * 5 - 8, -4);
        }
        int sep;
        if ((sep = shopNames[selection * 2 + 1].indexOf('$')) >= 0) {
            g.drawSubstring(shopNames[selection * 2 + 1], 0, sep, 16, 32 + (GameCanvas.fontHeight + 4) * 6 + 4, 20);
            g.drawSubstring(shopNames[selection * 2 + 1], sep + 1, shopNames[selection * 2 + 1].length() - 1 - sep, 16, 32 + (GameCanvas.fontHeight + 4) * 7 + 4, 20);
        } else {
            g.drawString(shopNames[selection * 2 + 1], 16, 32 + (GameCanvas.fontHeight + 4) * 6 + 4, 20);
        }
    }
    
    /**
     * Quest titles, seven rows from scrollOffset; with showSelection the cursor row is yellow and
     * a hint line is drawn below.
     */
    private void drawQuestList(Graphics g, boolean showSelection) {
        g.setClip(0, 0, 176, 208);
        g.setColor(6505533);
        g.fillRect(20, 32, 136, 140 - (8 + GameCanvas.fontHeight));
        g.fillRect(20, 176 - (8 + GameCanvas.fontHeight), 136, 8 + GameCanvas.fontHeight);
        g.setColor(0xFFFFFF);
        if (dialogLines.length > 0) {
            int end = Math.min(scrollOffset + 7, dialogLines.length / 2);
            if (scrollOffset > 0) {
                GameCanvas.drawTriangleBar(g, 152, 36, 4);
            }
            if (end < dialogLines.length / 2) {
                GameCanvas.drawTriangleBar(g, 152, 32 + (GameCanvas.fontHeight + 4) * 7 - 4, -4);
            }
            g.setClip(0, 0, 176, 208);
            for (int i = scrollOffset; i < end; i++) {
                if (showSelection) {
                    if (i == cursor) {
                        g.setColor(0xFFFF00);
                    }
                }
                g.drawString(dialogLines[i * 2], 24, 36 + (i - scrollOffset) * (4 + GameCanvas.fontHeight), 20);
                if (showSelection) {
                    if (i == cursor) {
                        g.setColor(0xFFFFFF);
                    }
                }
            }
            if (showSelection) {
                g.setColor(0x0000FF);
                g.drawString("按5键查看详情", 88, 172, 33);
            }
        }
    }
    
    /**
     * Box of count rows centered vertically; row selIdx is drawn in yellow.
     */
    private static void drawOptionMenu(Graphics g, int selIdx, int count, String[] items) {
        g.setColor(3744277);
        g.fillRect(6, (204 - count * (4 + GameCanvas.fontHeight)) / 2, 164, count * (4 + GameCanvas.fontHeight) + 4);
        g.setColor(0xFFFFFF);
        g.drawRect(6, (204 - count * (4 + GameCanvas.fontHeight)) / 2, 164, count * (4 + GameCanvas.fontHeight) + 4);
        for (int i = 0; i < count; i++) {
            if (i == selIdx) {
                g.setColor(0xFFFF00);
            }
            g.drawString(items[i], 88, (204 - count * (4 + GameCanvas.fontHeight)) / 2 + 4 + i * (4 + GameCanvas.fontHeight), 17);
            if (i == selIdx) {
                g.setColor(0xFFFFFF);
            }
        }
    }
    
    /**
     * Box sized five CJK characters wide and as high as all of optionLabels. With showTitle the
     * label at optionCount is the heading and the options move down a row; a green triangle marks
     * subCursor.
     */
    private void drawOptionBox(Graphics g, boolean showTitle) {
        g.setClip(0, 0, 176, 208);
        int w = 24 + GameCanvas.cjkCharWidth * 5;
        int h = 24 + (GameCanvas.fontHeight + 4) * optionLabels.length - 4;
        g.setColor(3744277);
        g.fillRect((176 - w) / 2, (208 - h) / 2, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect((176 - w) / 2, (208 - h) / 2, w, h);
        if (showTitle) {
            g.drawString(optionLabels[optionCount], 88, (208 - h) / 2 + 12, 17);
        }
        for (int i = 0; i < optionCount; i++) {
            g.drawString(optionLabels[i], 88, (208 - h) / 2 + 12 + (i + (showTitle ? 1 : 0)) * (GameCanvas.fontHeight + 4), 17);
        }
        g.setColor(0x00FF00);
        g.fillTriangle(88 - GameCanvas.cjkCharWidth, (208 - h) / 2 + 10 + (subCursor + (showTitle ? 1 : 0)) * (GameCanvas.fontHeight + 4) + GameCanvas.fontHeight / 2, 88 - GameCanvas.cjkCharWidth - 5, (208 - h) / 2 + 10 + (subCursor + (showTitle ? 1 : 0)) * (GameCanvas.fontHeight + 4) + GameCanvas.fontHeight / 2 - 5, 88 - GameCanvas.cjkCharWidth - 5, (208 - h) / 2 + 10 + (subCursor + (showTitle ? 1 : 0)) * (GameCanvas.fontHeight + 4) + GameCanvas.fontHeight / 2 + 5);
    }
    
    /**
     * Draws listLabels in a centered box with listBase as the number on row 0, a left triangle
     * while listBase is above 1 and a right triangle while it is below listMax.
     */
    private void drawQuantityMenu(Graphics g, int selIdx, int count, boolean showTitle) {
        g.setColor(3744277);
        g.fillRect(6, (204 - (count + (showTitle ? 1 : 0)) * (4 + GameCanvas.fontHeight)) / 2, 164, (count + (showTitle ? 1 : 0)) * (4 + GameCanvas.fontHeight) + 4);
        g.setColor(0xFFFFFF);
        g.drawRect(6, (204 - (count + (showTitle ? 1 : 0)) * (4 + GameCanvas.fontHeight)) / 2, 164, (count + (showTitle ? 1 : 0)) * (4 + GameCanvas.fontHeight) + 4);
        for (int i = 0; i < count; i++) {
            if (i == selIdx) {
                g.setColor(0xFFFF00);
            }
            g.drawString(listLabels[i], 88, (204 - (count + (showTitle ? 1 : 0)) * (4 + GameCanvas.fontHeight)) / 2 + 4 + (i + (showTitle ? 1 : 0)) * (4 + GameCanvas.fontHeight), 17);
            if (i == selIdx) {
                g.setColor(0xFFFFFF);
            }
        }
        g.drawString(String.valueOf(listBase), 125, (204 - (count + (showTitle ? 1 : 0)) * (4 + GameCanvas.fontHeight)) / 2 + 4 + (showTitle ? 1 : 0) * (4 + GameCanvas.fontHeight), 17);
        if (selIdx == 0) {
            if (listBase > 1) {
                g.fillTriangle(108, (204 - (count + (showTitle ? 1 : 0)) * (4 + GameCanvas.fontHeight)) / 2 + 4 + GameCanvas.fontHeight / 2 + (showTitle ? 1 : 0) * (4 + GameCanvas.fontHeight), 112, (204 - (count + (showTitle ? 1 : 0)) * (4 + GameCanvas.fontHeight)) / 2 + 4 + GameCanvas.fontHeight / 2 - 4 + (showTitle ? 1 : 0) * (4 + GameCanvas.fontHeight), 112, (204 - (count + (showTitle ? 1 : 0)) * (4 + GameCanvas.fontHeight)) / 2 + 4 + GameCanvas.fontHeight / 2 + 4 + (showTitle ? 1 : 0) * (4 + GameCanvas.fontHeight));
            }
            if (listBase < listMax) {
                g.fillTriangle(142, (204 - (count + (showTitle ? 1 : 0)) * (4 + GameCanvas.fontHeight)) / 2 + 4 + GameCanvas.fontHeight / 2 + (showTitle ? 1 : 0) * (4 + GameCanvas.fontHeight), 138, (204 - (count + (showTitle ? 1 : 0)) * (4 + GameCanvas.fontHeight)) / 2 + 4 + GameCanvas.fontHeight / 2 - 4 + (showTitle ? 1 : 0) * (4 + GameCanvas.fontHeight), 138, (204 - (count + (showTitle ? 1 : 0)) * (4 + GameCanvas.fontHeight)) / 2 + 4 + GameCanvas.fontHeight / 2 + 4 + (showTitle ? 1 : 0) * (4 + GameCanvas.fontHeight));
            }
        }
    }
    
    /**
     * Fixed box across the screen middle with the text in red.
     */
    private static void drawMessageBox(Graphics g, String text) {
        g.setColor(3744277);
        g.fillRect(10, 89, 156, 30);
        g.setColor(0xFFFFFF);
        g.drawRect(10, 89, 156, 30);
        g.setColor(0xFF0000);
        g.drawString(text, 88, 94, 17);
    }
    
    /**
     * Centered w x h panel with a white border.
     */
    private static void drawPanel(Graphics g, int w, int h) {
        g.setClip(0, 0, 176, 208);
        g.setColor(6302254);
        g.fillRect((176 - w) / 2, (208 - h) / 2, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect((176 - w) / 2, (208 - h) / 2, w, h);
    }
    
    /**
     * Five menuLabels in a centered panel; the cursor row is yellow.
     */
    private void drawMainMenu(Graphics g) {
        int w = 36 + GameCanvas.cjkCharWidth * 4;
        int h = 36 + (GameCanvas.fontHeight + 4) * 5 - 4;
        drawPanel(g, w, h);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 5; i++) {
            if (i == cursor) {
                g.setColor(0xFFFF00);
            }
            g.drawString(menuLabels[i], 88 - GameCanvas.cjkCharWidth * 2, (208 - h) / 2 + 6 + 12 + (GameCanvas.fontHeight + 4) * i, 20);
            if (i == cursor) {
                g.setColor(0xFFFFFF);
            }
        }
    }
    
    /**
     * Map, HUD and band. The HUD fills the bottom 48 pixels: the exp bar, up to 86 pixels wide as
     * stat 7 over getMaxExp, the shortcut icons and counts, the slot 3 charge bar, and hit-point
     * and mana gauges drawn by clipping parts of hudImage.
     */
    private void drawWorld(Graphics g) {
        mapView.paint(g, Math.abs(cinemaHeight));
        if (slots[3] != null) {
            g.setClip(0, 0, 176, 208);
            g.drawImage(treasureIcon, 172, 4, 24);
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 160, 176, 48);
        g.drawImage(hudImage, -23, 160, 20);
        int w;
        g.setColor(8587703);
        g.fillRect(63, 198, w = player.getStat(7) * 86 / player.getMaxExp(), 4);
        g.setColor(11799727);
        g.fillRect(63, 200, w, 1);
        if (slots[3] != null) {
            // The charge bar is scaled by column 1 of the skill row: charge 50 against 100 gives
            // 12 of 24 pixels.
            int charge = slotCharges[3] * 24 / (Skill.skillTable[(slots[3][2] - 1) * 13 + 1] & 255);
            g.setColor(8239099);
            g.fillRect(146, 26, Math.min(24, charge), 3);
        }
        short count;
        for (int i = 0; i < 3; i++) {
            if (slots[i] != null) {
                if (slots[i][0] == 0) {
                    int id;
                    count = (id = slots[i][1] & 255) > 0 ? player.counts[id - 1] : 0;
                    ImageLoader.drawRegion(g, slotIconStrip, i * 26, 0, 26, 25, 0, 60 + i * 35, 167);
                } else {
                    if (slots[i][0] != 1) continue;
                    int id;
                    count = (id = slots[i][1] & 255) > 0 ? player.counts[id - 1] : 0;
                    ImageLoader.drawRegion(g, slotIconStrip, i * 26, 0, 26, 25, 0, 60 + i * 35, 167);
                    int charge = slotCharges[i] * 26 / (Skill.skillTable[(slots[i][2] - 1) * 13 + 1] & 255);
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0x00FF00);
                    g.fillRect(60 + i * 35, 188, Math.min(26, charge), 4);
                    // Skill slots show their count only when fully charged; a partial bar skips
                    // it.
                    if (charge < 26) continue;
                }
                w = countDigits(count) * 6;
                g.setColor(0);
                g.setClip(0, 0, 176, 208);
                g.fillRect(85 + i * 35 - w, 182, w + 1, 10);
                drawNumber(g, count, 86 + i * 35 - w, 183);
            }
        }
        // Hit-point gauge: a clip of height 32*stat 1/stat 9 reveals that much of the gauge from
        // the bottom, so 30 of 60 gives 16 pixels.
        g.setClip(10, 198 - (w = 32 * player.getStat(1) / player.getStat(9)), 176, w);
        g.drawImage(hudImage, -189, 205, 36);
        // Mana adds manaFrac as thousandths of stat 6: 50 and 500 against a maximum of 100 give
        // 50500*32/100/1000 = 16 pixels, at most 32.
        int mana = (player.getStat(6) * 1000 + player.manaFrac) * 32 / player.getStat(10) / 1000;
        g.setClip(20, 199 - (w = Math.min(mana, 32)), 23, w);
        g.drawImage(hudImage, 20, 206, 36);
        // A black band as tall as |cinemaHeight| covers the bottom of the screen.
        if (Math.abs(cinemaHeight) > 0) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 208 - Math.abs(cinemaHeight), 176, Math.abs(cinemaHeight));
        }
    }
    
    /**
     * For kind 3 shows the item's name and description. For kinds 4 to 8 sums the change each
     * shown stat would get from swapping the equipped item for idx, where idx -1 means removing
     * it. Stat ids are halved before matching, so two ids feed each column; equipped +5 and new +8
     * on stat id 4 give +3 in the third column.
     */
    private void drawItemCompare(Graphics g, int slot, int idx, int y) {
        if (slot == 3) {
            if (idx >= 0) {
                g.drawString(itemTexts[idx * 2], 16, y, 20);
                int sep = itemTexts[idx * 2 + 1].indexOf('$');
                if (sep >= 0) {
                    g.drawSubstring(itemTexts[idx * 2 + 1], 0, sep, 16, y + 4 + GameCanvas.fontHeight, 20);
                    g.drawSubstring(itemTexts[idx * 2 + 1], sep + 1, itemTexts[idx * 2 + 1].length() - 1 - sep, 16, y + (4 + GameCanvas.fontHeight) * 2, 20);
                } else {
                    g.drawString(itemTexts[idx * 2 + 1], 16, y + 4 + GameCanvas.fontHeight, 20);
                }
            }
            return;
        }
        slot -= 3;
        int id = (equippedSlots[slot] & 255) - 1;
        int[] diff = new int[4];
        int stat;
        int n;
        if (id >= 0) {
            for (int i = 0; i < itemDefs[id][0]; i++) {
                if ((stat = itemDefs[id][6 + i * 3] / 2) == 9) {
                    n = 0;
                } else if (stat == 10) {
                    n = 1;
                } else if (stat == 2) {
                    n = 2;
                } else if (stat == 3) {
                    n = 3;
                } else {
                    continue;
                }
                diff[n] += (-((itemDefs[id][7 + i * 3] & 255) << 8) - (itemDefs[id][8 + i * 3] & 255));
            }
        }
        if (idx >= 0) {
            for (int i = 0; i < itemDefs[idx][0]; i++) {
                if ((stat = itemDefs[idx][6 + i * 3] / 2) == 9) {
                    n = 0;
                } else if (stat == 10) {
                    n = 1;
                } else if (stat == 2) {
                    n = 2;
                } else if (stat == 3) {
                    n = 3;
                } else {
                    continue;
                }
                diff[n] += (((itemDefs[idx][7 + i * 3] & 255) << 8) + (itemDefs[idx][8 + i * 3] & 255));
            }
        }
        g.drawString("与当前值比较：", 16, y, 20);
        g.drawString("生命 " + (diff[0] >= 0 ? "+" : "") + diff[0], 16, y + 4 + GameCanvas.fontHeight, 20);
        g.drawString("法力 " + (diff[1] >= 0 ? "+" : "") + diff[1], 92, y + 4 + GameCanvas.fontHeight, 20);
        g.drawString("攻击 " + (diff[2] >= 0 ? "+" : "") + diff[2], 16, y + (4 + GameCanvas.fontHeight) * 2, 20);
        g.drawString("防御 " + (diff[3] >= 0 ? "+" : "") + diff[3], 92, y + (4 + GameCanvas.fontHeight) * 2, 20);
    }
    
    /**
     * Draws two 14x12 cells of GameCanvas.commandImage in the bottom corners.
     */
    private static void drawArrows(Graphics g) {
        ImageLoader.drawRegion(g, GameCanvas.commandImage, 0, 0, 14, 12, 0, 160, 194);
        ImageLoader.drawRegion(g, GameCanvas.commandImage, 14, 0, 14, 12, 0, 2, 194);
    }
    
    /**
     * Draws the screen for the current mode, then, for modes up to 7, the timed message over the
     * world area.
     */
    public final void paint(Graphics g) {
        int id;
        switch (mode) {
            case 1:
                drawWorld(g);
                drawArrows(g);
                break;
            case 2:
                drawWorld(g);
                break;
            case 7:
            case 41: {
                mapView.paint(g, Math.abs(cinemaHeight));
                g.setClip(0, 0, 176, 208);
                int boxHeight = 16 + GameCanvas.fontHeight * 2;
                g.setColor(3744277);
                g.fillRect(0, 208 - boxHeight, 176, boxHeight);
                g.setColor(11237241);
                g.drawRect(0, 208 - boxHeight - 1, 175, boxHeight);
                g.setColor(0xFFFFFF);
                // Two lines from cursor, with the portrait for sceneKind when it is not negative.
                int end = Math.min(cursor + 2, listSize);
                for (int i = cursor; i < end; i++) {
                    GameCanvas.drawColoredText(dialogLines[i], 12, 218 - boxHeight + (i - cursor) * GameCanvas.fontHeight, 16, g);
                }
                if (sceneKind >= 0) {
                    g.drawImage(portraits[sceneKind], 0, 208 - boxHeight, 36);
                }
                break;
            }
            case 9:
                drawBackground(g, 4);
                drawQuestList(g, true);
                GameCanvas.drawSoftKeys(g, false, true);
                break;
            case 11:
                drawBackground(g, 0);
                drawStats(g, true);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 13:
                if (cursor == 0) {
                    drawBackground(g, 0);
                    drawStats(g, false);
                } else if (cursor == 2) {
                    drawBackground(g, 4);
                    drawQuestList(g, false);
                } else if (cursor == 1) {
                    drawBackground(g, 1);
                    drawItemList(g, false, false);
                }
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 17:
                drawBackground(g, 1);
                drawItemList(g, true, false);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 19:
                drawBackground(g, 1);
                drawItemList(g, true, false);
                // The option box is lifted two rows so the description area below stays visible.
                g.translate(0, -(2 * (4 + GameCanvas.fontHeight) - 4));
                drawOptionMenu(g, subCursor, optionCount, optionLabels);
                g.translate(0, 2 * (4 + GameCanvas.fontHeight) - 4);
                if (subCursor == 0) {
                    byte kind;
                    id = inventoryIndices[cursor] & 255;
                    switch (kind = itemDefs[id][2]) {
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            g.setColor(6505533);
                            g.fillRect(10, 32 + (GameCanvas.fontHeight + 4) * 5, 156, 3 * (4 + GameCanvas.fontHeight) + 4);
                            g.setColor(0xFFFFFF);
                            drawItemCompare(g, kind, id, 32 + (GameCanvas.fontHeight + 4) * 5 + 4);
                            break;
                        default:
                            break;
                    }
                }
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 21:
                drawBackground(g, 1);
                drawItemList(g, true, false);
                drawQuantityMenu(g, selection, listCount, false);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 23:
                drawBackground(g, 1);
                drawItemList(g, true, false);
                g.translate(0, -(2 * (4 + GameCanvas.fontHeight) - 4));
                drawOptionMenu(g, subCursor, optionCount, optionLabels);
                drawMessageBox(g, statusText);
                g.translate(0, 2 * (4 + GameCanvas.fontHeight) - 4);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 25:
                drawBackground(g, 1);
                drawItemList(g, true, false);
                drawOptionMenu(g, subCursor, optionCount, optionLabels);
                drawSlots(g);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 29:
                drawBackground(g, 1);
                drawItemList(g, true, false);
                drawOptionMenu(g, subCursor, optionCount, optionLabels);
                drawMessageBox(g, statusText);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 33:
                drawWorld(g);
                drawMainMenu(g);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 35:
            case 40:
                drawWorld(g);
                drawOptionBox(g, true);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 38:
                drawWorld(g);
                g.setClip(0, 0, 176, 208);
                drawMessageBox(g, statusText);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 39:
                drawWorld(g);
                GameCanvas.drawSaveSlots(g, selection);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 42:
                drawWorld(g);
                drawOptionBox(g, false);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 43:
                GameCanvas.drawDialogBox(g, uiImages[0], 176, 208, false);
                drawShopList(g);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 44:
                GameCanvas.drawDialogBox(g, uiImages[0], 176, 208, false);
                drawShopList(g);
                drawQuantityMenu(g, cursor, listSize, true);
                // The total line sits in the title row and turns red when gold is short.
                g.setColor(listMax - 1 > player.gold ? 0xFF0000 : 0x00FF00);
                g.drawString("总价", 88, (204 - (listSize + 1) * (4 + GameCanvas.fontHeight)) / 2 + 4, 17);
                g.drawString(" " + (listMax - 1), 88 + GameCanvas.cjkCharWidth, (204 - (listSize + 1) * (4 + GameCanvas.fontHeight)) / 2 + 4, 20);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 46:
                GameCanvas.drawDialogBox(g, uiImages[0], 176, 208, false);
                drawShopList(g);
                drawMessageBox(g, statusText);
                GameCanvas.drawSoftKeys(g, false, true);
                break;
            case 47:
                GameCanvas.drawDialogBox(g, uiImages[0], 176, 208, false);
                drawItemList(g, true, true);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 48:
                GameCanvas.drawDialogBox(g, uiImages[0], 176, 208, false);
                drawItemList(g, true, true);
                drawOptionMenu(g, selection, listCount, listLabels);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 49:
                GameCanvas.drawDialogBox(g, uiImages[0], 176, 208, false);
                drawItemList(g, true, true);
                drawQuantityMenu(g, selection, listCount, false);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 59:
                mapView.drawMinimap(g);
                GameCanvas.drawSoftKeys(g, false, true);
                break;
            case 60: {
                drawBackground(g, 4);
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(20, 35, 134, 146);
                g.setColor(0xFFFFFF);
                g.drawRect(19, 34, 136, 148);
                // Six lines of detail text, 24 pixels apart.
                int end = Math.min(subCursor + 6, messageLines.length);
                for (int i = subCursor; i < end; i++) {
                    GameCanvas.drawColoredText(messageLines[i], 
                        24, 59 + (i - subCursor) * 24, 32, g);
                }
                GameCanvas.drawSoftKeys(g, false, true);
                break;
            }
            case 61: {
                drawBackground(g, 0);
                drawStats(g, true);
                // Shifted up so the pick list covers part of the stats page; the translate is
                // undone in both branches.
                g.translate(0, -16 - GameCanvas.fontHeight * 7 / 2);
                g.setColor(6302254);
                g.fillRect(6, 48 + GameCanvas.fontHeight * 4, 164, (4 + GameCanvas.fontHeight) * 6 + 4);
                g.setColor(6505533);
                g.fillRect(10, 32 + (GameCanvas.fontHeight + 4) * 7, 156, 3 * (4 + GameCanvas.fontHeight) + 4);
                g.setColor(0xFFFFFF);
                g.drawRect(6, 48 + GameCanvas.fontHeight * 4, 164, (4 + GameCanvas.fontHeight) * 6 + 4);
                int end = Math.min(scrollOffset + 3, listCount);
                if (listCount == 0) {
                    g.drawString("<空>", 88, 52 + GameCanvas.fontHeight * 4, 17);
                    g.translate(0, 16 + GameCanvas.fontHeight * 7 / 2);
                    GameCanvas.drawSoftKeys(g, false, true);
                } else {
                    for (int i = scrollOffset; i < end; i++) {
                        if (i == selection) {
                            g.setColor(0xFFFF00);
                        }
                        g.drawString(listLabels[i], 88, 52 + GameCanvas.fontHeight * 4 + (i - scrollOffset) * (4 + GameCanvas.fontHeight), 17);
                        if (i == selection) {
                            g.setColor(0xFFFFFF);
                        }
                    }
                    // Row 0 of a list with an equipped item is unequip, compared as idx -1.
                    drawItemCompare(g, cursor + 3, 
                        ((equippedSlots[cursor] & 255) > 0 ? (selection == 0 ? -1 : 
                            inventoryIndices[listBase + selection - 1] & 255) : 
                            inventoryIndices[listBase + selection] & 255), 
                        32 + (GameCanvas.fontHeight + 4) * 7 + 4);
                    g.setColor(0x00FF00);
                    if (scrollOffset > 0) {
                        GameCanvas.drawTriangleBar(g, 152, 52 + GameCanvas.fontHeight * 4, 4);
                    }
                    if (end < listCount) {
                        GameCanvas.drawTriangleBar(g, 152, 56 + GameCanvas.fontHeight * 7, -4);
                    }
                    g.translate(0, 16 + GameCanvas.fontHeight * 7 / 2);
                    GameCanvas.drawSoftKeys(g, true, true);
                }
                break;
            }
            case 62:
                drawMessageBox(g, statusText);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            case 64: {
                drawWorld(g);
                int h, lines, rows;
                // sceneKind 0 reserves a heading and shows four lines; other kinds size the panel
                // for up to five lines.
                if (sceneKind == 0) {
                    h = 44;
                    lines = GameCanvas.fontHeight;
                    rows = 5;
                } else {
                    rows = Math.min(5, dialogLines.length);
                    h = 4 * (rows - 1) + 12 + 16;
                    lines = GameCanvas.fontHeight;
                }
                h += lines * rows;
                drawPanel(g, 152, h);
                int start;
                if (sceneKind == 0) {
                    start = (208 - h) / 2 + 6;
                    g.setColor(0xFFFF00);
                    g.drawString("新任务", 88, start, 17);
                    start += 4 + GameCanvas.fontHeight + 6;
                    lines = cursor;
                    rows = 4;
                } else {
                    start = (208 - h) / 2 + 12;
                    lines = cursor;
                    rows = 5;
                }
                int end = Math.min(lines + rows, listSize);
                g.setColor(16777215);
                for (int i = cursor; i < end; i++) {
                    GameCanvas.drawColoredText(dialogLines[i], 
                            24, start + (i - cursor) * (GameCanvas.fontHeight + 4), 16, g);
                }
                g.setColor(65280);
                if (cursor > 0) {
                    GameCanvas.drawTriangleBar(g, 88, start - 6, 4);
                }
                if (end < listSize) {
                    GameCanvas.drawTriangleBar(g, 88, start + 2 + (4 + GameCanvas.fontHeight) * 
                        (sceneKind == 0 ? 4 : 5), -4);
                }
                if (sceneKind == 0) {
                    GameCanvas.drawSoftKeys(g, false, true);
                }
                break;
            }
            case 65:
                drawWorld(g);
                ImageLoader.drawAnimation(g, 48, sceneKind, GameCanvas.tick, cursor, listSize, 0);
                break;
            default:
                break;
        }
        // Only the script, play, camera and dialog modes show the timed message.
        if (mode > 7) return;
        // With a positive timer the message rises, drawn at y 80 plus the remaining count: 20
        // draws at 99 first and moves up one pixel per paint.
        if (messageTimer > 0) {
            messageTimer--;
            g.setClip(0, 0, 176, 160);
            GameCanvas.drawOutlinedString(g, message, 88, 80 + messageTimer, 16776960, 0, 33);
            if (messageTimer != 0) return;
        } else {
            if (messageTimer >= 0) return;
            messageTimer++;
            drawPanel(g, 88, 8 + GameCanvas.fontHeight);
            g.setClip(0, 0, 176, 160);
            GameCanvas.drawOutlinedString(g, message, 88, (208 - GameCanvas.fontHeight) / 2, 
                16776960, 0, 17);
            if (messageTimer != 0) return;
        }
        message = null;
    }
}
