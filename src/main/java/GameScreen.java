/*
 * Runs one play session: it loads a stage's data from bundled resource files, runs the stage's
 * byte-coded script, advances the game objects each tick, turns key codes into actions and menu
 * moves, and paints the scene, the HUD and every menu overlay. Everything hangs off the integer
 * state: update, handleKey and paint each switch on it, and runScript keeps decoding opcodes only
 * while it stays 0. Progress lives in static fields (two-bit counters, single-bit flags, stage and
 * the saved preview position), which saveSlot writes to the "vgm" record store as four records per
 * slot and loadSaveSlot, loadObjects and loadEventTable read back. Loading has an order:
 * loadResources creates requiredResources, loadLevelData fills the tables that loadTileData and
 * loadGroupData read, and startHud creates the map before loadImages or any drawing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen {
    /**
     * Ids gathered while loading: the stage's resource list, the first byte of each copied entry
     * block, and fixed extras outside towns. Entering menu state 13 calls loadAll on it.
     */
    public static FlagSet requiredResources;
    public static FlagSet entrySet;
    /**
     * Three bytes per spawn from the stage section. Bytes 0 and 2 are copied from the file as
     * read, and loadLevelData overwrites byte 1 with the index of that spawn's 28-byte block in
     * entryData.
     */
    public static byte[] spawnTable;
    /**
     * Four bytes per event; runEvent reads only bytes 2 and 3.
     */
    public static byte[] eventTable;
    /**
     * Record numbers into /gs.dat for this stage, matched in one ascending pass by loadGroupData.
     * runEvent treats values of 128 and up as heal or energy effects instead of items.
     */
    public static byte[] groupIds;
    /**
     * Selected list tab, 0 to 7; categoryForTab turns it into an item category for the range
     * searches.
     */
    private int category;
    /**
     * Half-open run [rangeStart, rangeEnd) of inventory or shop rows for the current tab; both are
     * -1 when nothing matches.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * Names parallel to groupIds, filled by loadGroupData and used in pickup messages.
     */
    private static byte[][] groupNames;
    /**
     * Three bytes per shop entry (record number, then a two-byte price) when built by opcode 31;
     * opcode 52 refills it as a plain byte list.
     */
    public static byte[] shopItems;
    private byte[][] shopTexts;
    /**
     * 28 bytes per distinct entry id, in ascending id order, copied by loadTileData from /p.dat.
     */
    public static byte[] entryData;
    /**
     * Slots below activeCount hold the live objects that compactObjects keeps sorted. Slots from
     * activeCount on hold parked objects that the spawn helpers reactivate in place.
     */
    public static GameObject[] objects;
    /**
     * Saved in the progress record and restored by loadSaveSlot together with the object array.
     */
    public static int activeCount;
    /**
     * Screen state shared by update, handleKey and paint. setState marks Ui.dirty, but the many
     * direct assignments do not.
     */
    public static int state;
    /**
     * Saved with the slot; map.loadWorldMarkers receives it when the menu loads or when opcode 52 runs.
     */
    private byte mapMode;
    // two bits per quest entry
    private static byte[] questStates = new byte[7];
    // one bit per flag
    private static byte[] bitFlags = new byte[3];
    private TileMap map;
    private boolean townMode;
    /**
     * Start tile read from the stage data. enterPreview copies it into savedTileX/Y, and
     * exitPreview multiplies those by 16 to place the player.
     */
    private static byte startTileX;
    private static byte startTileY;
    /**
     * Stage, name and tile remembered by enterPreview and restored by exitPreview. They are part
     * of the save record, so a preview survives a reload.
     */
    private static byte savedStage;
    private static byte[] savedStageName;
    private static byte savedTileX;
    private static byte savedTileY;
    /**
     * Opcode stream for runScript, indexed by scriptPos.
     */
    private byte[] script;
    /**
     * Stage opcode stream. saveSlot walks its layout, and loadEventTable patches saved operand
     * bytes back into it.
     */
    public static byte[] triggerData;
    /**
     * Stage text table in two-byte units. Entry 0 is written into the slot header and becomes
     * savedStageName during a preview.
     */
    public static byte[][] texts;
    /**
     * Wrapped rows for dialogs, or title/detail pairs for the quest page. In state 13 a null value
     * makes update load the menu data.
     */
    public byte[][] lines;
    private byte[][] detailLines;
    /**
     * Chooses how dialogs in state 64 close and lay out. Opcodes 19 and 30 read it as two bytes,
     * low byte then high byte.
     */
    public int dialogType;
    private byte[][] itemTexts;
    /**
     * Per-definition byte tables built by buildItemTables; see the layout described there.
     */
    private byte[][] itemDefs;
    /**
     * Five entries, one per equipment slot: the itemDefs index plus one, or 0 for an empty slot.
     */
    private byte[] equipSlots;
    /**
     * For each inventory position, the itemDefs index of its item.
     */
    private byte[] inventoryItems;
    /**
     * Per-skill counters. update raises each by one per play tick up to 1000, castSkill resets it
     * to 0, and drawHud scales it against Skills.cooldown.
     */
    private int[] skillCooldowns;
    /**
     * Row count of the current text or quest list; opcode 38 reuses it, together with cursor, as a
     * screen position.
     */
    public int listSize;
    public int cursor;
    private int scroll;
    /**
     * Answer to a two-choice dialog of type 5 or 7: 0 for key 9, 1 for key 10.
     */
    public static byte choice;
    /**
     * Text index of an area label painted in state 1; -1 hides it, and each play tick resets it to
     * -1.
     */
    public static int areaNameIndex = -1;
    /**
     * confirmLabels may hold one entry more than confirmCount, which is the title drawn by
     * drawConfirmBox.
     */
    private int confirmCursor;
    private int confirmCount;
    private byte[][] confirmLabels;
    private int optionCursor;
    private int optionCount;
    private byte[][] optionLabels;
    /**
     * Quantity in the use, sell and buy boxes. buildItemMenu also uses it for the inventory
     * position where the slot's item run starts.
     */
    private int amount;
    /**
     * Upper bound for amount in the use and sell boxes; in the buy box it holds the total cost
     * plus one.
     */
    private int amountLimit;
    public static int scriptPos;
    /**
     * Reused: loadLevelData first counts distinct entries in it while building spawnTable, then
     * overwrites it with the map number read later in the same section, which startHud loads.
     */
    private int mapId;
    public static int stage;
    // ring buffer of queued messages (7 slots)
    private static int messageHead;
    /**
     * Next free slot. head == tail means empty, and one slot always stays unused, so a full queue
     * holds six messages.
     */
    private static int messageTail;
    public static byte[][] messages;
    /**
     * A positive value counts down the frames for the sliding banner; a negative value counts up
     * the frames for the centred panel. See drawMessage.
     */
    private static byte messageTimer = 12;
    /**
     * Text for the message box in states 23, 38 and 62, set by saveSlot, hasRequirements and the
     * travel-item stage check.
     */
    public byte[] notice;
    public static Image hudImage;
    public static Image[] iconImages;
    public static Image[] faceImages;
    public static Image tinyDigits;
    public static Image smallDigits;
    public static Image largeDigits;
    public static Image panelImage;
    public static Image frameImage;
    public static Image markerImage;
    /**
     * Object the map centres on; loadObjects switches it to the player whenever a player is saved.
     */
    public static GameObject cameraTarget;
    public static Player player;
    /**
     * First creature created by opcode 33. drawHud shows its health bar, compactObjects keeps it
     * active in any state, and saveSlot stores its index.
     */
    public static Creature boss;
    /**
     * Set by the save menu so that a successful saveSlot calls XConnection.instance.sync once.
     */
    public boolean notifyOnSave = false;
    /**
     * Set by map scrolling so drawMapPage repaints only the overview.
     */
    private boolean mapDirty;
    /**
     * Frame counter passed to the scrolling text calls; reset when the menu tab changes.
     */
    public static int scrollTick = 0;

    /**
     * Applies event eventIndex from eventTable and queues a message. If byte 2 is zero, byte 3 is
     * a gold amount from 0 to 255. Otherwise byte 2 is a quantity and byte 3 indexes groupIds,
     * whose value selects energy restore (130 and up), healing (128 or 129) or adding that many
     * items of that type. Example: bytes 2 and 3 of 5 and 1, with groupIds[1] equal to 12, add
     * five of item 12.
     */
    public static void runEvent(int eventIndex) {
        if (eventTable[eventIndex * 4 + 2] == 0) {
            // Masked so amounts from 128 to 255 stay positive.
            int amount = eventTable[eventIndex * 4 + 3] & 0xFF;
            player.gold += amount;
            byte[] amtBytes = TextUtil.numberText(amount);
            enqueueMessage(TextUtil.concat(
                TextUtil.concat(Ui.strings[19], amtBytes, 0, amtBytes.length), Ui.strings[20], 0, 4));
            return;
        }
        
        int quantity = eventTable[eventIndex * 4 + 2] & 0xFF;
        int group = eventTable[eventIndex * 4 + 3] & 0xFF;
        int itemType;
        
        // The checks run from the highest range down, so 130 and above never reach the heal test;
        // itemType is kept for the item branch.
        if ((itemType = groupIds[group] & 0xFF) >= 130) {
            player.restoreEnergy(quantity);
            player.showRestore(quantity);
            return;
        }
        if (itemType >= 128) {
            player.heal(quantity);
            player.showHeal(quantity);
            return;
        }
        // The message combines Ui.strings[19] and [21], the granted quantity, the group name and
        // the count returned by addItem.
        byte[] countBytes = TextUtil.numberText(player.addItem(itemType, quantity));
        byte[] msg = TextUtil.concat(Ui.strings[21], countBytes, 0, countBytes.length);
        byte[] named = TextUtil.concat(groupNames[group], msg, 0, msg.length);
        byte[] counted = TextUtil.concat(TextUtil.numberText(quantity), named, 0, named.length);
        enqueueMessage(TextUtil.concat(Ui.strings[19], counted, 0, counted.length));
    }
    
    /**
     * Appends to the seven-slot ring. When tail + 1 would reach head the queue is full and the new
     * message is dropped silently; for example head 2 and tail 1 means full, because (1 + 1) % 7
     * == 2. messages must already hold seven slots, since releaseResources leaves it null.
     */
    public static void enqueueMessage(byte[] msg) {
        if (messageHead != (messageTail + 1) % 7) {
            messages[messageTail] = msg;
            messageTail = (messageTail + 1) % 7;
        }
    }
    
    /**
     * Draws and ages the message at head, once per call. A positive timer draws a bottom banner
     * whose offset slides it up as the timer falls from 16 to 12 (17, 13, 8, 4 and then 0 px), and
     * it stays until the timer reaches 0. A negative timer draws a centred panel and counts up
     * toward 0. At 0 the slot is freed, head advances and the timer resets to 16 for the next
     * message.
     */
    private static void drawMessage(Graphics g) {
        if (messageHead != messageTail) {
            if (messageTimer > 0) {
                // Zero for timers of 12 or less, so the very first message, which starts at 12,
                // appears without sliding.
                int offset = Math.max(0, (messageTimer - 12) * 22 / 5);
                g.setClip(0, 149 + offset, 208, 22 - offset);
                Ui.fillBox(g, 0, 149 + offset, 208, 22, 5787514);
                // Messages that begin with Ui.strings[22] use Ui.highlightFont; all others are
                // drawn in the set colour with the default font.
                if (TextUtil.startsWith(messages[messageHead], Ui.strings[22])) {
                    TextUtil.drawAligned(g, messages[messageHead], 104, 155 + offset, Ui.highlightFont, 2);
                } else {
                    g.setColor(16777215);
                    TextUtil.drawAligned(g, messages[messageHead], 104, 155 + offset, null, 2);
                }
            } else {
                g.setClip(0, 0, 208, 171);
                // The panel is at least 68 px wide; text width is measured over half the byte
                // length, matching text stored in two-byte units.
                int msgW = Math.max(68, 12 + TextUtil.textWidth(messages[messageHead], 0,
                        messages[messageHead].length >> 1));
                Ui.drawPanel(g, (208 - msgW) / 2, 70, msgW, 31, 5787514);
                g.setClip(0, 0, 208, 171);
                TextUtil.drawAligned(g, messages[messageHead], 104, 80, Ui.highlightFont, 2);
            }
            // Moves the timer one step toward 0 from either side.
            messageTimer += messageTimer > 0 ? -1 : 1;
            if (messageTimer == 0) {
                messages[messageHead] = null;
                messageHead = (messageHead + 1) % 7;
                messageTimer = 16;
            }
        }
    }
    
    /**
     * Reads record 2 + slotIndex * 4, the progress record saveSlot writes second for the slot, and
     * unpacks it in the same order: flags, activeCount, quest counters, three cooldown shorts,
     * stage, mapMode, saved tile, saved stage and an optional name. Returns false when the store
     * has too few records or any record store call throws. Objects and trigger state come from the
     * next two records, through loadObjects and loadEventTable.
     */
    public final boolean loadSaveSlot(int slotIndex) {
        byte[] buf;
        try {
            RecordStore rs = RecordStore.openRecordStore("vgm", true);
            // Each slot owns four records, so slot 1 needs at least 8.
            if (rs.getNumRecords() < (slotIndex + 1) * 4) {
                rs.closeRecordStore();
                return false;
            }
            buf = rs.getRecord(2 + slotIndex * 4);
            rs.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        int pos = 0;
        for (int i = 0; i < 3; i++) {
            bitFlags[i] = buf[pos++];
        }
        // Skips the activeCount byte, which the next line reads by its absolute position, buf[3].
        pos++;
        activeCount = buf[3];
        for (int i = 0; i < 7; i++) {
            questStates[i] = buf[pos++];
        }
        skillCooldowns = new int[3];
        for (int i = 0; i < 3; i++) {
            // Each counter is the two-byte pair saveSlot writes high byte first.
            skillCooldowns[i] = ByteUtil.getShort(buf, pos);
            pos += 2;
        }
        stage = ByteUtil.getShort(buf, pos);
        pos += 2;
        mapMode = buf[pos++];
        savedTileX = buf[pos++];
        savedTileY = buf[pos++];
        savedStage = buf[pos++];
        byte tlen;
        // A zero length, written when no preview name exists, leaves savedStageName as it was.
        if ((tlen = buf[pos++]) > 0) {
            savedStageName = new byte[tlen];
            System.arraycopy(buf, pos, savedStageName, 0, tlen);
        }
        return true;
    }
    
    /**
     * Rebuilds the objects array from record 3 + slotIndex * 4. The record holds a count byte,
     * then one type byte per slot (0 empty, 1 Player, 2 Creature, 3 Prop) followed by whatever
     * that object's load reads; load returns the next read position. Three index bytes follow for
     * camera target, player and boss, with -1 meaning none, and Skills.load reads the rest. A
     * record store error returns with every field unchanged.
     */
    public static void loadObjects(int slotIndex) {
        byte[] record;
        try {
            RecordStore rs = RecordStore.openRecordStore("vgm", true);
            record = rs.getRecord(3 + slotIndex * 4);
            rs.closeRecordStore();
        } catch (Exception e) {
            return;
        }
        int pos = 1;
        objects = new GameObject[record[0]];
        for (int i = 0; i < objects.length; i++) {
            byte type = record[pos++];
            // Empty slots stay null and use only their type byte.
            if (type == 0) continue;
            if (type == 1) {
                objects[i] = new Player(false);
                // Objects rebuilt from a save are constructed with false, while the script's
                // opcodes construct them with true.
                pos = objects[i].load(record, pos);
            } else if (type == 2) {
                objects[i] = new Creature(false);
                pos = objects[i].load(record, pos);
            } else if (type == 3) {
                objects[i] = new Prop(false);
                pos = objects[i].load(record, pos);
            }
        }
        byte camIdx = record[pos++];
        if (camIdx >= 0) cameraTarget = objects[camIdx];
        byte plIdx = record[pos++];
        if (plIdx >= 0) {
            player = (Player) objects[plIdx];
            // Whenever a player is stored, it replaces the saved camera target.
            if (cameraTarget != player) cameraTarget = player;
        }
        byte tgtIdx = record[pos++];
        if (tgtIdx >= 0) boss = (Creature) objects[tgtIdx];
        // Skills.load starts just past the three index bytes.
        Skills.load(pos, record);
    }
    
    /**
     * Reads record 4 + slotIndex * 4: a count byte, then triples of a two-byte position and a byte
     * that is written just after that position in triggerData. This restores the operand of every
     * opcode 14 that saveSlot recorded, so triggerData must already be loaded by loadLevelData.
     * Example: the triple 0x01 0x2C 0x03 sets triggerData[301] to 3.
     */
    public static void loadEventTable(int slotIndex) {
        byte[] eventData;
        try {
            RecordStore rs = RecordStore.openRecordStore("vgm", true);
            eventData = rs.getRecord(4 + slotIndex * 4);
            rs.closeRecordStore();
        } catch (Exception e) {
            return;
        }
        int pos = 1;
        for (int i = 0; i < eventData[0]; i++) {
            triggerData[ByteUtil.getShort(eventData, pos) + 1] = eventData[pos + 2];
            pos += 3;
        }
    }
    
    /**
     * Needs both map and cameraTarget; the map centres on the target's current position.
     */
    public final void centerCamera() {
        map.centerOn(cameraTarget.x, cameraTarget.y);
    }
    
    /**
     * Writes four records per slot in this order: a header (player stat 0 and texts[0]), the
     * progress record, the object record and the trigger-state record, matching the readers above.
     * Existing records slotIndex * 4 + 1 to + 4 are overwritten. If the store holds fewer than
     * (slotIndex + 1) * 4 records, the four are appended instead, which puts them in place only
     * when exactly slotIndex * 4 already exist. Sets notice to a result text and returns the
     * outcome.
     */
    private boolean saveSlot(int slotIndex) {
        byte[][] saveData = new byte[4][];
        
        // Header layout: stat 0 as one byte, the name length, then the bytes of texts[0].
        saveData[0] = new byte[2 + texts[0].length];
        saveData[0][0] = (byte) player.stat(0);
        saveData[0][1] = (byte) texts[0].length;
        System.arraycopy(texts[0], 0, saveData[0], 2,
                         texts[0].length);
        GameCanvas.saveSlotInfo(saveData[0][0], texts[0], slotIndex);
        
        // Seven fixed bytes (activeCount, the stage short, mapMode, two tile bytes, savedStage)
        // plus the arrays, plus a length byte and the name. Example with no name: 7 + 7 + 6 + 3 +
        // 1 = 24 bytes.
        saveData[1] = new byte[7 + questStates.length + 2 * skillCooldowns.length + bitFlags.length
                                   + (savedStageName == null ? 1 : savedStageName.length + 1)];
        int pos1 = 0;
        for (int i = 0; i < bitFlags.length; i++) {
            saveData[1][pos1++] = bitFlags[i];
        }
        saveData[1][pos1++] = (byte) activeCount;
        for (int i = 0; i < questStates.length; i++) {
            saveData[1][pos1++] = questStates[i];
        }
        for (int i = 0; i < skillCooldowns.length; i++) {
            saveData[1][pos1++] = (byte) (skillCooldowns[i] >> 8);
            saveData[1][pos1++] = (byte) skillCooldowns[i];
        }
        saveData[1][pos1++] = (byte) (stage >> 8);
        saveData[1][pos1++] = (byte) stage;
        saveData[1][pos1++] = mapMode;
        saveData[1][pos1++] = savedTileX;
        saveData[1][pos1++] = savedTileY;
        saveData[1][pos1++] = savedStage;
        if (savedStageName != null) {
            saveData[1][pos1++] = (byte) savedStageName.length;
            System.arraycopy(savedStageName, 0, saveData[1], pos1, savedStageName.length);
        } else {
            // Without a name, a lone zero length byte ends the record.
            saveData[1][pos1] = 0;
        }
        
        // Each null slot costs one type byte; every other object reports its size through
        // saveSize.
        int objSize = 1;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) objSize++;
            else objSize += objects[i].saveSize();
        }
        // Three index bytes and the Skills data follow the objects.
        saveData[2] = new byte[objSize + 3 + Skills.saveSize()];
        int pos2 = 0;
        int camIdx = -1, plIdx = -1, tgtIdx = -1;
        // Finds the indices that loadObjects restores. The boss test comes first with an else, so
        // an object that is the boss is never also recorded as camera target or player.
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) continue;
            if (tgtIdx == -1 && objects[i] == boss) {
                tgtIdx = i;
            } else {
                if (camIdx == -1 && objects[i] == cameraTarget) camIdx = i;
                if (plIdx == -1 && objects[i] == player) plIdx = i;
            }
        }
        saveData[2][pos2++] = (byte) objects.length;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                saveData[2][pos2++] = 0;
                continue;
            }
            // save writes the object at pos2 and returns the next free position.
            pos2 = objects[i].save(saveData[2], pos2);
        }
        saveData[2][pos2++] = (byte) camIdx;
        saveData[2][pos2++] = (byte) plIdx;
        saveData[2][pos2++] = (byte) tgtIdx;
        Skills.save(pos2, saveData[2]);
        
        // Walk the trigger opcodes, skipping operands; opcode 14 carries a state byte to save
        int triggerCount = 0;
        // Operand sizes: opcode 0 takes 4 bytes, the first group 1, the next group 2, opcodes 11
        // and 23 take 3, and any other value is treated as having none. The second walk below must
        // use the same table, or the recorded positions would point at the wrong bytes.
        for (int i = 0; i < triggerData.length; i++) {
            switch (triggerData[i]) {
            case 0:  i += 4; break;
            case 1:
            case 9:
            case 19:
            case 20:
            case 24:
            case 32: i++; break;
            case 2:
            case 5:
            case 10:
            case 16:
            case 17:
            case 31: i += 2; break;
            case 11:
            case 23: i += 3; break;
            case 14: triggerCount++; i++; break;
            default: break;
            }
        }
        // Three bytes per opcode 14: its position high byte, low byte, then its operand, the
        // format loadEventTable reads back.
        saveData[3] = new byte[1 + triggerCount * 3];
        saveData[3][0] = (byte) triggerCount;
        int pos4 = 1;
        for (int i = 0; i < triggerData.length; i++) {
            switch (triggerData[i]) {
            case 0:  i += 4; break;
            case 1:  case 9: case 19:
            case 20: case 24: case 32: i++; break;
            case 2:  case 5: case 10:
            case 16: case 17: case 31: i += 2; break;
            case 11: case 23: i += 3; break;
            case 14: {
                // i is the opcode's position; ++i then steps onto its operand so the loop resumes
                // after it.
                saveData[3][pos4++] = (byte) (i >> 8);
                saveData[3][pos4++] = (byte) i;
                saveData[3][pos4++] = triggerData[++i];
                break;
            }
            default: break;
            }
        }
        
        try {
            RecordStore rs = RecordStore.openRecordStore("vgm", true);
            try {
                // saveData.length is the four records per slot; record ids start at 1.
                if (rs.getNumRecords() < (slotIndex + 1) * saveData.length) {
                    for (int i = 0; i < saveData.length; i++) {
                        rs.addRecord(saveData[i], 0, saveData[i].length);
                    }
                } else {
                    for (int i = 0; i < saveData.length; i++) {
                        rs.setRecord(slotIndex * saveData.length + i + 1,
                                     saveData[i], 0, saveData[i].length);
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            notice = Ui.strings[23];
            return false;
        }
        // The sync runs only when requested and only after a successful write, and the request is
        // cleared first.
        if (notifyOnSave) {
            notifyOnSave = false;
            XConnection.instance.sync();
        }
        notice = Ui.strings[24];
        return true;
    }
    
    /**
     * Starts a load: creates requiredResources, which loadLevelData and loadTileData add to, and
     * loads the HUD, seven icon and four face images plus the tiny digit strip. With fullInit it
     * also resets the skill counters and the stage to 0; otherwise they keep the values from
     * loadSaveSlot.
     */
    public final void loadResources(boolean fullInit) {
        requiredResources = new FlagSet(128);
        hudImage = Images.load(1, 0);
        iconImages = new Image[7];
        for (int i = 0; i < 7; i++) {
            iconImages[i] = Images.load(10, i);
        }
        faceImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            faceImages[i] = Images.load(11, i);
        }
        tinyDigits = Images.load(3, 0);
        if (fullInit) {
            skillCooldowns = new int[3];
            stage = 0;
        }
    }
    
    /**
     * Reads a two-bit counter with a value from 0 to 3. Four counters share each byte, so 7 bytes
     * hold 28. Example: questIdx 5 reads byte 1, shifted right by 5 % 4 * 2 = 2 and masked to two
     * bits.
     */
    public static int getQuestCounter(int questIdx) {
        return questStates[questIdx / 4] >>> questIdx % 4 * 2 & 3;
    }
    
    /**
     * ORing 3 sets both bits of the field, subtracting 3 then clears exactly those bits without
     * borrowing, and adding value writes the new count. value must be 0 to 3, since larger values
     * would spill into the next field. Example: byte 0b11100100, questIdx 1, value 2 goes to
     * 0b11101100, then 0b11100000, then 0b11101000.
     */
    private static void setQuestCounter(int questIdx, int value) {
        questStates[questIdx / 4] =
            (byte) ((questStates[questIdx / 4] | 3 << questIdx % 4 * 2)
            - (3 << questIdx % 4 * 2) + (value << questIdx % 4 * 2));
    }
    
    /**
     * Three bytes hold 24 flags; flag 10, for example, is bit 2 of byte 1.
     */
    public static int getBitFlag(int flagIdx) {
        return bitFlags[flagIdx / 8] >>> flagIdx % 8 & 1;
    }
    
    /**
     * Any value other than 1, including negative script operands, clears the bit.
     */
    private static void setBitFlag(int flagIdx, int value) {
        if (value == 1) {
            bitFlags[flagIdx / 8] |= 1 << flagIdx % 8;
            return;
        }
        bitFlags[flagIdx / 8] &= ~(1 << flagIdx % 8);
    }
    
    /**
     * Fills entryData from /p.dat, which holds 32 fixed 28-byte blocks indexed by entry id. Blocks
     * whose id is in entrySet are copied in ascending id order, which matches the compact indices
     * loadLevelData stored in spawnTable, and the first byte of each copied block is added to
     * requiredResources. Does nothing when the stage had no spawns and spawnTable is null.
     */
    public final void loadTileData() {
        if (spawnTable == null) return;
        try {
            DataInputStream dis =
                new DataInputStream(getClass().getResourceAsStream("/p.dat"));
            int idx = 0;
            for (int i = 0; i < 32; i++) {
                if (entrySet.contains(i)) {
                    for (int j = 0; j < 28; j++) {
                        entryData[idx] = dis.readByte();
                        if (j == 0) {
                            requiredResources.add(entryData[idx]);
                        }
                        idx++;
                    }
                    // Stops as soon as every needed block is copied, without reading the rest of
                    // the file.
                    if (idx == entryData.length) {
                        break;
                    }
                } else {
                    dis.skip(28L);
                }
            }
            dis.close();
            entrySet = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the current stage's section of /s.dat: resource ids, spawns, group ids, events, map
     * number, town flag, start tile, the script and trigger streams, and the text table. Counts
     * read as signed bytes allocate only when positive, so a zero count keeps the previous array
     * (null after releaseResources). requiredResources must already exist. Any exception ends
     * reading silently, and the resource additions after the try still run.
     */
    public final void loadLevelData() {
        try {
            DataInputStream dis =
                new DataInputStream(getClass().getResourceAsStream("/s.dat"));
            
            // Read section byte counts
            int totalBlocks = ByteUtil.readSize(dis);
            // Section sizes come first, so the sections of earlier stages can be skipped without
            // parsing them.
            int[] blockBytes = new int[totalBlocks];
            for (int i = 0; i < totalBlocks; i++) {
                blockBytes[i] = ByteUtil.readLength(dis);
            }
            // Skip sections before our stage
            for (int i = 0; i < stage; i++) {
                // stage must be below totalBlocks; after the skips the stream sits at the first
                // byte of this stage's section.
                dis.skip(blockBytes[i]);
            }
            
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                requiredResources.add(dis.readByte());
            }
            
            byte spawnCount;
            if ((spawnCount = dis.readByte()) > 0) {
                spawnTable = new byte[spawnCount * 3];
                // pairs of (entry id, spawn index); the last pair is swap space
                int[] entryPairs = new int[(spawnCount + 1) * 2];
                // Spawn byte 1 is the entry id. It goes into entryPairs paired with the spawn
                // number, so sorting keeps track of which spawn each id came from.
                for (int i = 0; i < spawnCount; i++) {
                    spawnTable[i * 3]     = dis.readByte();
                    entryPairs[i * 2] = dis.readByte();
                    entryPairs[i * 2 + 1] = i;
                    spawnTable[i * 3 + 2] = dis.readByte();
                }
                // Sort entryPairs
                for (int i = 0; i < spawnCount; i++) {
                    // Bubble sort by entry id that moves pairs through the spare last pair as a
                    // temporary. The comparison is strict, so equal ids keep their order.
                    for (int j = spawnCount - 1; j > i; j--) {
                        if (entryPairs[j * 2] < entryPairs[(j - 1) * 2]) {
                            entryPairs[spawnCount * 2]     = entryPairs[j * 2];
                            entryPairs[spawnCount * 2 + 1] = entryPairs[j * 2 + 1];
                            entryPairs[j * 2]     = entryPairs[(j - 1) * 2];
                            entryPairs[j * 2 + 1] = entryPairs[(j - 1) * 2 + 1];
                            entryPairs[(j - 1) * 2] = entryPairs[spawnCount * 2];
                            entryPairs[(j - 1) * 2 + 1] = entryPairs[spawnCount * 2 + 1];
                        }
                    }
                }
                // Numbers the distinct entry ids 0, 1, 2 in ascending order and stores each
                // spawn's number in its byte 1. Example: ids 5, 2, 5 for spawns 0, 1, 2 sort to
                // (2,1), (5,0), (5,2), giving spawn 1 index 0 and spawns 0 and 2 index 1; entrySet
                // holds 2 and 5, and entryData gets 2 * 28 bytes.
                mapId = 0;
                entrySet = new FlagSet(32);
                entrySet.add(entryPairs[0]);
                spawnTable[entryPairs[1] * 3 + 1] = (byte) mapId;
                for (int i = 1; i < spawnCount; i++) {
                    if (entryPairs[i * 2] != entryPairs[(i - 1) * 2]) {
                        entrySet.add(entryPairs[i * 2]);
                        mapId++;
                    }
                    spawnTable[entryPairs[i * 2 + 1] * 3 + 1] = (byte) mapId;
                }
                entryData = new byte[(mapId + 1) * 28];
            }
            
            // Read group indices
            byte groupCount;
            if ((groupCount = dis.readByte()) > 0) {
                groupIds = new byte[groupCount];
                // Names are only allocated here; loadGroupData fills them.
                groupNames = new byte[groupCount][];
                for (int i = 0; i < groupCount; i++) {
                    groupIds[i] = dis.readByte();
                }
            }
            
            byte eventCount;
            if ((eventCount = dis.readByte()) > 0) {
                eventTable = new byte[eventCount * 4];
                for (int i = 0; i < eventCount * 4; i++) {
                    eventTable[i] = dis.readByte();
                }
            }
            
            // mapId now takes the map number that startHud loads; the byte after it is read and
            // discarded.
            mapId = dis.readByte() & 0xFF;
            dis.readByte();
            
            GameCanvas.musicFile = "/0.mid";
            townMode = dis.readBoolean();
            startTileX = dis.readByte();
            startTileY = dis.readByte();
            
            // Read bytecode
            script = new byte[dis.readInt()];
            // Script and trigger lengths are four-byte ints, unlike the byte counts above.
            dis.readFully(script);
            
            triggerData = new byte[dis.readInt()];
            dis.readFully(triggerData);
            
            int textCount;
            texts = new byte[textCount = ByteUtil.readSize(dis)][];
            for (int i = 0; i < textCount; i++) {
                // Text lengths are in two-byte units, so a length of 6 allocates 12 bytes.
                texts[i] = new byte[dis.readShort() * 2];
                dis.readFully(texts[i]);
            }
            
            dis.close();
            System.gc();
        } catch (Exception ignored) {}
        
        // These ids are added after the try, so they are required even when reading failed.
        if (stage == 26) requiredResources.add(50);
        if (!townMode) {
            requiredResources.add(48);
            requiredResources.add(51);
            requiredResources.add(53);
            requiredResources.add(52);
            requiredResources.add(89);
        }
    }
    
    /**
     * Fills groupNames from /gs.dat, where each record is a two-byte value, a name and a
     * description, each text preceded by its length in two-byte units. Records are walked in file
     * order and matched against groupIds one after another, so groupIds must be ascending; an id
     * that is passed over is never matched, and its name and all later names stay null. Stops once
     * every name is read.
     */
    public final void loadGroupData() {
        if (groupIds == null) return;
        try {
            DataInputStream dis =
                new DataInputStream(getClass().getResourceAsStream("/gs.dat"));
                
            int total = dis.readByte() & 0xFF;
            
            int groupIdx = 0;
            for (int i = 0; i < total; i++) {
                dis.skip(2L);
                // The name is kept and the description skipped.
                if (i == (groupIds[groupIdx] & 0xFF)) {
                    groupNames[groupIdx] = new byte[dis.readShort() * 2];
                    dis.readFully(groupNames[groupIdx]);
                    dis.skip(dis.readShort() * 2);
                    groupIdx++;
                    if (groupIdx == groupNames.length) break;
                } else {
                    dis.skip(dis.readShort() * 2);
                    dis.skip(dis.readShort() * 2);
                }
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Creates the map once and reuses it across stages; map.loadMap takes the map number set by
     * loadLevelData, and buildVisibility adds the sprite regions the map uses to requiredResources.
     */
    public final void startHud() {
        if (map == null) map = new TileMap();
        map.loadMap(mapId);
        map.buildVisibility();
    }
    
    public final void tickHud() { }
    
    /**
     * Outside towns three more image strips are loaded; in towns those fields are left as they
     * are. map.initBuffers needs the map created by startHud.
     */
    public final void loadImages() {
        if (!townMode) {
            smallDigits = Images.load(3, 1);
            largeDigits = Images.load(3, 2);
            markerImage = Images.load(3, 5);
        }
        panelImage = Images.load(3, 3);
        frameImage = Images.load(3, 4);
        map.initBuffers();
    }
    
    /**
     * State 0 with scriptPos rewound makes the next update run the script from its first opcode.
     */
    public final void resetToMenu() {
        setState(0);
        scriptPos = 0;
    }
    
    /**
     * Marks Ui.dirty only on a real change, so repeating the current state costs nothing.
     */
    private static void setState(int newState) {
        if (newState == state) return;
        state = newState;
        Ui.dirty = true;
    }
    
    /**
     * Drops everything tied to the current stage (images, script, tables, objects, message queue)
     * but keeps the player and saved progress; the player is stopped and its target, variant and
     * phase reset. map must exist for map.release. Afterwards enqueueMessage cannot be used until
     * messages is allocated again.
     */
    public final void releaseResources() {
        if (player != null) {
            player.stop();
            player.target = -1;
            player.variant = 0;
            player.phase = 0;
        }
        Skills.reset();
        areaNameIndex = -1;
        hudImage = null;
        iconImages = null;
        faceImages = null;
        tinyDigits = null;
        smallDigits = null;
        largeDigits = null;
        panelImage = null;
        frameImage = null;
        markerImage = null;
        Images.release();
        map.release();
        script = null;
        triggerData = null;
        texts = null;
        // The queue restarts empty with the timer at 12, so the next first message shows without
        // sliding.
        messageTimer = 12;
        messageHead = 0;
        messageTail = 0;
        messages = null;
        notice = null;
        requiredResources = null;
        objects = null;
        activeCount = 0;
        spawnTable = null;
        eventTable = null;
        groupIds = null;
        groupNames = null;
        shopItems = null;
        shopTexts = null;
        entryData = null;
        cameraTarget = null;
        boss = null;
        state = 0;
    }
    
    /**
     * Also forgets the player, the preview name, the quest counters, the flags and the skill
     * counters. savedStage and the saved tile bytes keep their values.
     */
    public final void clearProgress() {
        releaseResources();
        player = null;
        savedStageName = null;
        for (int i = 0; i < questStates.length; i++) questStates[i] = 0;
        for (int i = 0; i < bitFlags.length; i++) bitFlags[i] = 0;
        skillCooldowns = null;
    }
    
    /**
     * Reactivates the next parked object: objects[activeCount] must already exist, because it is
     * moved and configured in place rather than created. Does nothing once every slot is active.
     * moveTo gets the first two values and configure the last two.
     */
    private static void spawnObject(
        final int x, final int y, final int spawn, final int frame) {
        if (activeCount == objects.length) return;
        objects[activeCount].moveTo(x, y);
        objects[activeCount++].configure(spawn, frame);
    }
    
    /**
     * As spawnObject, except that frame is raised by one when bit flag flagIdx is set, so saved
     * progress selects the variant.
     */
    private static void spawnObjectFlagged(
        final int x, final int y, final int spawn,
        int frame, final int flagIdx) {
        if (activeCount == objects.length) return;
        objects[activeCount].moveTo(x, y);
        if (getBitFlag(flagIdx) == 1) frame++;
        objects[activeCount++].configure(spawn, frame);
    }
    
    /**
     * Configures the next parked object with frame snapped down to a multiple of 13 (30 becomes
     * 26). A negative frame still counts the slot as active but leaves the object unconfigured.
     */
    private static void spawnAt(int spawn, int frame) {
        if (activeCount == objects.length) return;
        if (frame >= 0) {
            objects[activeCount++].configure(spawn, frame / 13 * 13);
            return;
        }
        activeCount++;
    }
    
    /**
     * Moves to the front, in order, every active object that is not in state 5, plus the boss and
     * the player whatever their state. Objects that drop out are swapped past activeCount rather
     * than lost, so later spawns can reuse them, and nulls in the active range are moved out too.
     * The survivors are then bubble-sorted by depth ascending; only strictly smaller depths swap,
     * so ties keep their order.
     */
    private static void compactObjects() {
        int write = 0;
        for (int i = 0; i < activeCount; i++) {
            if (objects[i] != null
                    && (objects[i] == boss
                    || objects[i] == player
                    || objects[i].state != 5)) {
                if (write != i) {
                    final GameObject tmp = objects[write];
                    objects[write] = objects[i];
                    objects[i]     = tmp;
                }
                write++;
            }
        }
        activeCount = write;
        
        // Sort the active objects by depth
        for (int i = 0; i < activeCount; i++) {
            for (int j = activeCount - 1; j > i; j--) {
                if (objects[j].depth() < objects[j - 1].depth()) {
                    final GameObject tmp  = objects[j];
                    objects[j]     = objects[j - 1];
                    objects[j - 1] = tmp;
                }
            }
        }
    }
    
    /**
     * Takes an equipment slot numbered 4 to 8 and undoes whatever is equipped in slot - 4: it
     * unequips the item and subtracts every stat triple of its definition. Each triple is a stat
     * id followed by a big-endian 16-bit amount, so the triple 18, 0x01, 0x2C subtracts 300 from
     * stat 18. An empty slot stores 0, which gives -1 and an immediate return.
     */
    private void unequipSlot(int slotIndex) {
        slotIndex -= 4;
        final int item = (equipSlots[slotIndex] & 0xFF) - 1;
        if (item < 0) return;
        player.unequip(slotIndex);
        for (int i = 0; i < itemDefs[item][0]; i++) {
            player.addStat(itemDefs[item][5 + i * 3],
                    -((itemDefs[item][6 + i * 3] & 0xFF) << 8)
                    - (itemDefs[item][7 + i * 3] & 0xFF));
        }
    }
    
    /**
     * Equips the item under the cursor into the slot named by its type byte (4 to 8). The old
     * item's stats are removed before the new ones are added, so the totals never count both.
     */
    private void equipItem() {
        final int idx = inventoryItems[cursor] & 0xFF;
        final byte slot = itemDefs[idx][2];
        unequipSlot(slot);
        player.equip(cursor, slot);
        for (int i = 0; i < itemDefs[idx][0]; i++) {
            player.addStat(itemDefs[idx][5 + i * 3],
                    ((itemDefs[idx][6 + i * 3] & 0xFF) << 8)
                    + (itemDefs[idx][7 + i * 3] & 0xFF));
        }
    }
    
    /**
     * Uses up amount of the item at the cursor through player.consume; callers pass 1 or the
     * chosen quantity.
     */
    private void useItem(final int amount) {
        player.consume(cursor, amount);
    }
    
    /**
     * Sells amount of the item under the cursor at a quarter of its stored value, rounded down,
     * then removes them. Example: a value of 110 pays 27 each, so three pay 81.
     */
    private void sellItem(final int amount) {
        final int idx = inventoryItems[cursor] & 0xFF;
        player.gold += amount * (ByteUtil.getShort(itemDefs[idx], 3) / 4);
        player.consume(cursor, amount);
    }
    
    /**
     * Rebuilds the item tables from the current inventory, so it must follow any change to the
     * inventory. With resetMenu the category range is recomputed and scroll and cursor are pulled
     * back inside it. Example: range 2 to 4 with scroll 3 gives 4 - 3 = 1 < 3, so cursor steps
     * back, scroll becomes max(2, 1) = 2, and cursor is then clamped between scroll and 3.
     */
    public final void rebuildItems(int newState, boolean resetMenu) {
        itemDefs = null;
        itemTexts = null;
        equipSlots = null;
        inventoryItems = null;
        buildItemTables();
        if (resetMenu) {
            findItemRange();
            if (rangeEnd > 0) {
                if (rangeEnd - 3 < scroll) {
                    if (scroll > rangeStart) cursor--;
                    scroll = Math.max(rangeStart, rangeEnd - 3);
                }
                cursor = ByteUtil.clamp(cursor, scroll, rangeEnd - 1);
            }
        }
        setState(newState);
    }
    
    /**
     * Three-row quantity box: row 0 adjusts amount between 1 and amountLimit, row 1 confirms and
     * row 2 cancels. The limit is the low byte of the quantity held at the cursor.
     */
    private void setupSubMenu() {
        optionCount = 3;
        optionCursor = 0;
        optionLabels = new byte[][]{Ui.strings[25],
                                    Ui.strings[26],
                                    Ui.strings[0]};
        amount = 1;
        amountLimit = player.quantities[cursor] & 0xFF;
    }
    
    /**
     * Lists the inventory items whose category equals targetIdx, an equipment slot from 4 to 8.
     * The matches must form one contiguous run, because the scan stops at the first non-match
     * after the run starts; amount holds the run's first position, or -1 when there is none. An
     * occupied slot gets Ui.strings[27] as row 0, which state 61 treats as unequip, so item rows
     * then shift down by one.
     */
    private void buildItemMenu(final int targetIdx) {
        scroll = 0;
        optionCount = 0;
        amount = -1;
        final byte[] inventory = player.inventory;
        for (int i = 0; i < player.itemCount(); i++) {
            if (player.category(inventory[i * 2] & 0xFF) == targetIdx) {
                if (amount == -1) amount = i;
                optionCount++;
            } else if (amount != -1) {
                break;
            }
        }
        
        if ((equipSlots[targetIdx - 4] & 0xFF) != 0) {
            optionLabels = new byte[optionCount + 1][];
            optionLabels[0] = Ui.strings[27];
            for (int j = 1; j < optionCount + 1; j++) {
                optionLabels[j] = itemTexts[(inventoryItems[amount + j - 1] & 0xFF) * 2];
            }
            optionCount++;
        } else {
            optionLabels = new byte[optionCount][];
            for (int i = 0; i < optionCount; i++) {
                optionLabels[i] = itemTexts[(inventoryItems[amount + i] & 0xFF) * 2];
            }
        }
        // Keeps the cursor on the list; with no rows it becomes -1.
        if (optionCursor >= optionCount) optionCursor = optionCount - 1;
    }
    
    private static boolean isLeftSoft(final int x) {
        if (x == 9) return true;
        return false;
    }
    
    private static boolean isRightSoft(final int x) {
        if (x == 10) return true;
        return false;
    }
    
    /**
     * Input logic for the current state. A return of -1 means the key was used here; any other
     * return passes the key on, as happens for movement in state 1, for keys other than 4 in state
     * 7, for scrolling in states 59 and 82, and for key 4 in towns. States without a case ignore
     * the key. In lists keys 1 and 7 move back and forward, and keys 3 and 5 move sideways.
     */
    public final int handleKey(int key) {
        switch (state) {
        // Play: keys 9 and 10 open the pause menu (33) or the tabbed menu (13) and stop the
        // player. Other keys act, or set a direction (1 gives 3, 3 gives 0, 5 gives 2, 7 gives 1,
        // and anything else -1 to stop).
        case 1: {
            if (isLeftSoft(key)) {
                setState(33);
                cursor = 0;
                player.setDirection(-1);
                return -1;
            }
            if (isRightSoft(key)) {
                setState(13);
                cursor = 0;
                player.setDirection(-1);
                return -1;
            }
            int direction;
            switch (key) {
            case 0:
                player.useAction(1);
                return -1;
            case 1:
                direction = 3;
                break;
            case 2:
                player.useAction(0);
                return -1;
            case 3:
                direction = 0;
                break;
            case 4:
                // Outside towns key 4 attacks only when the player is idle, and movement stops
                // either way; in towns it talks and is returned to the caller.
                if (!townMode) {
                    if (player.state == 0) {
                        player.attack();
                    }
                    direction = -1;
                    break;
                }
                player.talk();
                return 4;
            case 5:
                direction = 2;
                break;
            case 6:
                // Opens the confirm box only when the player is idle with at least one of stock 2,
                // outside stages 1 and 32, and on stage 8 not while counter 0 is 3 unless bit 0 of
                // XConnection flag 13 is set. State 19 applies the same stage rule to type-2
                // items.
                if (player.state == 0 && stage != 1 && stage != 32
                        && (stage != 8 || getQuestCounter(0) != 3 || (XConnection.instance.flags[13] & 1) != 0)
                        && player.itemStock(2) > 0) {
                    // The third label is the title drawConfirmBox shows; two rows are selectable
                    // and row 1 starts selected.
                    confirmLabels = new byte[][]{Ui.strings[12], Ui.strings[13], Ui.strings[83]};
                    confirmCount = 2;
                    confirmCursor = 1;
                    setState(77);
                }
                return -1;
            case 7:
                direction = 1;
                break;
            case 8:
                if (!townMode) {
                    player.useAction(3);
                }
                return -1;
            case 11:
                castSkill(1);
                return -1;
            case 12:
                castSkill(0);
                return -1;
            case 13:
                castSkill(2);
                return -1;
            default:
                direction = -1;
                break;
            }
            player.setDirection(direction);
            break;
        }
        // Dialog page: key 4 shows the next two rows or, past the end, returns to play and frees
        // the text.
        case 7:
            if (key == 4) {
                if (cursor + 2 >= listSize) {
                    setState(1);
                    lines = null;
                    player.state = 0;
                } else {
                    cursor += 2;
                    Ui.dirty = true;
                }
                return -1;
            }
            break;
        // Quest list: each move rewraps the selected detail to width 132 and keeps the selection
        // inside a three-row window. Moving up from the first row, or pressing back, returns to
        // menu tab 3.
        case 9:
            if (GameCanvas.isBackKey(key)) {
                setState(13);
                cursor = 3;
                scroll = 0;
                confirmCursor = 0;
                detailLines = null;
            } else {
                if (key == 7) {
                    if (listSize <= 0) return -1;
                    cursor = Math.min(cursor + 1, listSize - 1);
                    if (cursor > scroll + 2) scroll++;
                    detailLines = TextUtil.wrap(
                            TextUtil.concat(Ui.strings[36], lines[cursor * 2 + 1], 0, lines[cursor * 2 + 1].length),
                            132);
                } else {
                    if (key != 1) return -1;
                    cursor--;
                    if (cursor < 0) {
                        setState(13);
                        cursor = 3;
                        detailLines = null;
                    } else {
                        if (cursor < scroll) scroll--;
                        detailLines = TextUtil.wrap(
                                TextUtil.concat(Ui.strings[36], lines[cursor * 2 + 1], 0, lines[cursor * 2 + 1].length),
                                132);
                    }
                }
                Ui.dirty = true;
            }
            return -1;
        // Equipment slots: cursor 0 to 4 picks slot cursor + 4 and rebuilds the candidate list on
        // each move. Moving up past the top, or pressing back, returns to menu tab 1.
        case 11:
            if (GameCanvas.isBackKey(key)) {
                scroll = 0;
                setState(13);
                cursor = 1;
                optionLabels = null;
            } else if (key == 1) {
                cursor--;
                if (cursor < 0) {
                    scroll = 0;
                    setState(13);
                    cursor = 1;
                } else {
                    buildItemMenu(cursor + 4);
                    Ui.dirty = true;
                }
            } else if (key == 7) {
                if (cursor < 4) {
                    cursor++;
                    buildItemMenu(cursor + 4);
                    Ui.dirty = true;
                }
            } else if (key == 5 || GameCanvas.isSelectKey(key)) {
                optionCursor = 0;
                // The choice list opens only when it has rows.
                if (optionCount > 0) setState(61);
            }
            return -1;
        // Tabbed menu with six tabs. Keys 3 and 5 cycle the tabs; landing on tab 2 resets it to
        // category 0, and landing on tab 5 resets helpCursor. Key 7 or select opens the current
        // tab: tab 0 has no branch, and tab 3 opens only when there are quest entries.
        case 13:
            if (key == 3) {
                // Adding 6 - 1 instead of subtracting 1 keeps the result non-negative, so from tab
                // 0 key 3 gives 5.
                cursor = (cursor + 6 - 1) % 6;
                if (cursor == 2) {
                    category = 0;
                    findItemRange();
                } else if (cursor == 5) {
                    GameCanvas.helpCursor = 0;
                }
                scrollTick = 0;
                Ui.dirty = true;
            } else if (key == 5) {
                cursor = (cursor + 1) % 6;
                if (cursor == 2) {
                    category = 0;
                    findItemRange();
                } else if (cursor == 5) {
                    GameCanvas.helpCursor = 0;
                }
                scrollTick = 0;
                Ui.dirty = true;
            } else if (key != 7 && !GameCanvas.isSelectKey(key)) {
                if (GameCanvas.isBackKey(key)) {
                    setState(1);
                    // closeMenu sets lines to null, so the next entry into state 13 reloads the
                    // menu data in update.
                    closeMenu();
                }
            } else if (cursor == 1) {
                setState(11);
                cursor = 0;
                listSize = 5;
                buildItemMenu(4);
            } else if (cursor == 3 && lines.length > 0) {
                setState(9);
                cursor = 0;
                listSize = lines.length / 2;
                detailLines = TextUtil.wrap(
                        TextUtil.concat(Ui.strings[36], lines[cursor * 2 + 1], 0, lines[cursor * 2 + 1].length),
                        132);
            } else if (cursor == 2) {
                cursor = rangeStart;
                scroll = rangeStart;
                setState(76);
            } else if (cursor == 4) {
                setState(59);
            } else if (cursor == 5) {
                GameCanvas.helpCursor = 0;
                Ui.dirty = true;
                GameCanvas.command = 32;
            }
            return -1;
        // Item list for one category: the cursor stays inside [rangeStart, rangeEnd) and scroll
        // follows a three-row window. Select builds the action box from the item's type byte:
        // types 0, 2 and 4 to 8 get three rows, type 1 gets two, and type 3 gets none.
        case 17:
            if (key != 3 && !GameCanvas.isBackKey(key)) {
                if (rangeEnd > 0 && key == 7) {
                    cursor = Math.min(cursor + 1, rangeEnd - 1);
                    if (cursor > scroll + 3 - 1) scroll++;
                    Ui.dirty = true;
                } else if (rangeEnd > 0 && key == 1) {
                    cursor = Math.max(cursor - 1, rangeStart);
                    if (cursor < scroll) scroll--;
                    Ui.dirty = true;
                } else if (rangeEnd > 0 && GameCanvas.isSelectKey(key)) {
                    final int idx = inventoryItems[cursor] & 0xFF;
                    confirmCursor = 0;
                    switch (itemDefs[idx][2]) {
                    case 0:
                    case 2:
                        confirmCount = 3;
                        confirmLabels = new byte[][]{
                                           Ui.strings[31],
                                           Ui.strings[32],
                                           Ui.strings[0]};
                        break;
                    case 1:
                        confirmCount = 2;
                        confirmLabels = new byte[][]{
                                           Ui.strings[32],
                                           Ui.strings[0]};
                        break;
                    case 3:
                        // Type 3 items have no actions, so the box stays closed.
                        return -1;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        confirmCount = 3;
                        confirmLabels = new byte[][]{
                                           Ui.strings[31],
                                           Ui.strings[32],
                                           Ui.strings[0]};
                        break;
                    default:
                        break;
                    }
                    setState(19);
                }
            } else {
                setState(76);
            }
            return -1;
        // Action box: the last row cancels. Row 0 uses the item according to its type, and any
        // other row opens the quantity box in state 21.
        case 19:
            if (key == 1) {
                confirmCursor = (confirmCursor + confirmCount - 1) % confirmCount;
            } else if (key == 7) {
                confirmCursor = (confirmCursor + 1) % confirmCount;
            } else if (GameCanvas.isBackKey(key)) {
                setState(17);
                confirmLabels = null;
            } else if (GameCanvas.isSelectKey(key)) {
                if (confirmCursor == confirmCount - 1) {
                    setState(17);
                    confirmLabels = null;
                } else {
                    final int idx = inventoryItems[cursor] & 0xFF;
                    switch (itemDefs[idx][2]) {
                    case 0:
                        if (confirmCursor == 0) {
                            // Type 0: after the requirement check each triple is applied. Stat id
                            // 2 heals and id 12 restores energy, each with its on-screen effect;
                            // other ids raise the stat directly. One item is then consumed and the
                            // list rebuilt. On failure hasRequirements has already set notice,
                            // which state 23 shows.
                            if (hasRequirements(idx)) {
                                for (int i = 0; i < itemDefs[idx][0]; i++) {
                                    final byte n = itemDefs[idx][5 + i * 3];
                                    if (n == 2) {
                                        final int v = ((itemDefs[idx][6 + i * 3] & 0xFF) << 8)
                                                       + (itemDefs[idx][7 + i * 3] & 0xFF);
                                        player.heal(v);
                                        player.showHeal(v);
                                    } else if (n == 12) {
                                        final int v = ((itemDefs[idx][6 + i * 3] & 0xFF) << 8)
                                                       + (itemDefs[idx][7 + i * 3] & 0xFF);
                                        player.restoreEnergy(v);
                                        player.showRestore(v);
                                    } else {
                                        player.addStat(n,
                                               ((itemDefs[idx][6 + i * 3] & 0xFF) << 8)
                                               + (itemDefs[idx][7 + i * 3] & 0xFF));
                                    }
                                }
                                useItem(1);
                                rebuildItems(17, true);
                                break;
                            }
                            state = 23;
                            break;
                        }
                        setupSubMenu();
                        state = 21;
                        break;
                    case 1:
                        setupSubMenu();
                        state = 21;
                        break;
                    case 2:
                        if (confirmCursor == 0) {
                            // Type 2 follows the same stage rule as key 6 in play. When allowed,
                            // one item is consumed, the menu closed and enterPreview starts the
                            // stage switch; otherwise Ui.strings[33] is shown.
                            if (stage != 1 && stage != 32
                                    && (stage != 8
                                        || getQuestCounter(0) != 3
                                        || (XConnection.instance.flags[13] & 1) != 0)) {
                                useItem(1);
                                closeMenu();
                                enterPreview();
                                setState(1);
                                break;
                            }
                            notice = Ui.strings[33];
                            state = 23;
                            break;
                        }
                        setupSubMenu();
                        state = 21;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // Types 4 to 8 are equipped directly once requirements pass.
                        if (confirmCursor == 0) {
                            if (hasRequirements(idx)) {
                                equipItem();
                                rebuildItems(17, true);
                                break;
                            }
                            state = 23;
                            break;
                        }
                        setupSubMenu();
                        state = 21;
                        break;
                    default:
                        break;
                    }
                }
            }
            return -1;
        // Quantity box for using items: row 0 changes amount between 1 and amountLimit, row 1
        // consumes that many, and row 2 or back returns to the action box.
        case 21:
            if (key == 7) {
                optionCursor = (optionCursor + 1) % optionCount;
            } else if (key == 1) {
                optionCursor = (optionCursor + optionCount - 1) % optionCount;
            } else if (key == 3) {
                if (optionCursor == 0 && amount > 1) amount--;
            } else if (key == 5) {
                if (optionCursor == 0 && amount < amountLimit) amount++;
            } else if (GameCanvas.isBackKey(key)) {
                setState(19);
                optionLabels = null;
            } else if (GameCanvas.isSelectKey(key)) {
                if (optionCursor == 1) {
                    useItem(amount);
                    rebuildItems(17, true);
                } else if (optionCursor == 2) {
                    setState(19);
                    optionLabels = null;
                }
            }
            return -1;
        // Notice box: any real key (not -1) dismisses it and returns to the action box.
        case 23:
            if (key != -1) {
                setState(19);
                notice = null;
            }
            return -1;
        // Pause menu with five wrapping rows. Row 0 opens the save slots and row 4 a two-row
        // confirm with row 1 preselected. Rows 1 to 3 jump straight to states 56, 63 and 34, which
        // this method does not handle.
        case 33:
            if (key == 1) {
                cursor = (cursor + 5 - 1) % 5;
                Ui.dirty = true;
            } else if (key == 7) {
                cursor = (cursor + 1) % 5;
                Ui.dirty = true;
            } else if (GameCanvas.isBackKey(key)) {
                state = 1;
            } else if (GameCanvas.isSelectKey(key)) {
                switch (cursor) {
                case 0:
                    optionCursor = 0;
                    state = 39;
                    break;
                case 1:
                    state = 56;
                    break;
                case 2:
                    state = 63;
                    break;
                case 3:
                    state = 34;
                    break;
                case 4:
                    confirmLabels = new byte[][]{
                                       Ui.strings[12],
                                       Ui.strings[13],
                                       Ui.strings[30]};
                    confirmCount = 2;
                    confirmCursor = 1;
                    state = 35;
                    break;
                default:
                    break;
                }
            }
            return -1;
        // Confirm: row 1 returns to the pause menu and row 0 moves to state 36.
        case 35:
            if (key == 1) {
                confirmCursor = (confirmCursor + confirmCount - 1) % confirmCount;
            } else if (key == 7) {
                confirmCursor = (confirmCursor + 1) % confirmCount;
            } else if (GameCanvas.isSelectKey(key)) {
                confirmLabels = null;
                if (confirmCursor == 1) {
                    setState(33);
                } else {
                    state = 36;
                }
            } else if (GameCanvas.isBackKey(key)) {
                confirmLabels = null;
                setState(33);
            }
            return -1;
        case 38:
            if (key != -1) {
                setState(33);
                notice = null;
            }
            return -1;
        // Save slot picker with two rows. Moving is allowed only once at least one save exists, so
        // with none only slot 0 can be chosen. An existing slot (index below saveCount) asks
        // before overwriting, while an unused one is saved at once; either way the result text is
        // shown in state 38.
        case 39:
            if (key == 1 && GameCanvas.saveCount > 0) {
                optionCursor = (optionCursor + 2 - 1) % 2;
            } else if (key == 7 && GameCanvas.saveCount > 0) {
                optionCursor = (optionCursor + 1) % 2;
            } else if (GameCanvas.isSelectKey(key)) {
                if (optionCursor < GameCanvas.saveCount) {
                    confirmLabels = new byte[][]{
                                       Ui.strings[12],
                                       Ui.strings[13],
                                       Ui.strings[29]};
                    confirmCount = 2;
                    confirmCursor = 1;
                    state = 40;
                } else {
                    notifyOnSave = true;
                    saveSlot(optionCursor);
                    state = 38;
                }
            } else if (GameCanvas.isBackKey(key)) {
                setState(33);
            }
            return -1;
        // Overwrite confirm: row 1 returns to the slot list, and row 0 saves to the slot still
        // held in optionCursor.
        case 40:
            if (key == 1) {
                confirmCursor = (confirmCursor + confirmCount - 1) % confirmCount;
            } else if (key == 7) {
                confirmCursor = (confirmCursor + 1) % confirmCount;
            } else if (GameCanvas.isSelectKey(key)) {
                confirmLabels = null;
                if (confirmCursor == 1) {
                    state = 39;
                } else {
                    notifyOnSave = true;
                    saveSlot(optionCursor);
                    state = 38;
                }
            } else if (GameCanvas.isBackKey(key)) {
                confirmLabels = null;
                state = 39;
            }
            return -1;
        // Like state 7, but finishing returns to state 0 so the script carries on.
        case 41:
            if (key == 4) {
                if (cursor + 2 >= listSize) {
                    setState(0);
                    lines = null;
                } else {
                    cursor += 2;
                    Ui.dirty = true;
                }
            }
            return -1;
        // Shop root set up by opcode 31: row 0 buys, row 1 sells after building the item tables
        // for the inventory, and row 2 or back leaves and frees the shop lists.
        case 42:
            if (key == 1) {
                confirmCursor = (confirmCursor + confirmCount - 1) % confirmCount;
            } else if (key == 7) {
                confirmCursor = (confirmCursor + 1) % confirmCount;
            } else if (GameCanvas.isBackKey(key)) {
                confirmLabels = null;
                shopItems = null;
                shopTexts = null;
                state = 1;
            } else if (GameCanvas.isSelectKey(key)) {
                if (confirmCursor == 0) {
                    category = 0;
                    findShopRange();
                    scroll = rangeStart;
                    optionCursor = rangeStart;
                    setState(74);
                } else if (confirmCursor == 1) {
                    buildItemTables();
                    category = 0;
                    findItemRange();
                    cursor = rangeStart;
                    scroll = rangeStart;
                    setState(75);
                } else if (confirmCursor == 2) {
                    confirmLabels = null;
                    shopItems = null;
                    shopTexts = null;
                    state = 1;
                }
            }
            return -1;
        // Shop list: optionCursor walks [rangeStart, rangeEnd) with a three-row window. Select
        // opens the buy box with amount 0 and amountLimit 1, where amountLimit holds the total
        // cost plus one.
        case 43:
            if (key == 1) {
                if (optionCursor > rangeStart) {
                    optionCursor--;
                    if (optionCursor < scroll) scroll = optionCursor;
                    Ui.dirty = true;
                }
            } else if (key == 7) {
                if (optionCursor < rangeEnd - 1) {
                    optionCursor++;
                    if (optionCursor > scroll + 2) scroll = optionCursor - 2;
                    Ui.dirty = true;
                }
            } else if (GameCanvas.isSelectKey(key)) {
                amount = 0;
                amountLimit = 1;
                cursor = 0;
                listSize = 3;
                optionLabels = new byte[][]{
                                   Ui.strings[25],
                                   Ui.strings[26],
                                   Ui.strings[0]};
                setState(44);
            } else if (key == 3 || GameCanvas.isBackKey(key)) {
                setState(74);
            }
            return -1;
        // Buy box: each step on row 0 adds or removes one item's price. Example: price 30 and
        // amount 3 give amountLimit 91, so the cost is 90. Row 1 buys when the cost is at most
        // player.gold and otherwise shows the shortage box (46); row 2 cancels.
        case 44:
            if (key == 3) {
                if (cursor == 0 && amount > 0) {
                    amount--;
                    amountLimit -= ByteUtil.getShort(shopItems, optionCursor * 3 + 1);
                }
            } else if (cursor == 0 && key == 5) {
                amount++;
                amountLimit += ByteUtil.getShort(shopItems, optionCursor * 3 + 1);
            } else if (key == 1) {
                cursor = (cursor + listSize - 1) % listSize;
            } else if (key == 7) {
                cursor = (cursor + 1) % listSize;
            } else if (GameCanvas.isBackKey(key)) {
                optionLabels = null;
                setState(43);
            } else if (GameCanvas.isSelectKey(key)) {
                if (cursor == 1 && amount > 0) {
                    if (amountLimit - 1 > player.gold) {
                        setState(46);
                    } else {
                        player.addItem(shopItems[optionCursor * 3], amount);
                        player.gold -= amountLimit - 1;
                        optionLabels = null;
                        setState(43);
                    }
                } else if (cursor == 2) {
                    optionLabels = null;
                    setState(43);
                }
            }
            return -1;
        // Shortage box: key 10 returns to the buy box and key 9 moves to state 71.
        case 46:
            if (key == 10) {
                setState(44);
            } else if (key == 9) {
                state = 71;
            }
            return -1;
        // Sell list: works like state 17, but nothing can be sold on tab 7, which maps to category
        // 3.
        case 47:
            if (key != 3 && !GameCanvas.isBackKey(key)) {
                if (rangeEnd > 0 && key == 7) {
                    cursor = Math.min(cursor + 1, rangeEnd - 1);
                    if (cursor > scroll + 3 - 1) scroll++;
                    Ui.dirty = true;
                } else if (rangeEnd > 0 && key == 1) {
                    cursor = Math.max(rangeStart, cursor - 1);
                    if (cursor < scroll) scroll--;
                    Ui.dirty = true;
                } else if (GameCanvas.isSelectKey(key) && rangeEnd > 0 && category != 7) {
                    optionCount = 2;
                    optionCursor = 0;
                    optionLabels = new byte[][]{
                                        Ui.strings[28],
                                        Ui.strings[0]};
                    state = 48;
                }
            } else {
                setState(75);
            }
            return -1;
        // Sell action box: row 0 opens the quantity box and the last row cancels.
        case 48:
            if (key == 1) {
                optionCursor = (optionCursor + optionCount - 1) % optionCount;
            } else if (key == 7) {
                optionCursor = (optionCursor + 1) % optionCount;
            } else if (GameCanvas.isBackKey(key)) {
                setState(47);
                optionLabels = null;
            } else if (GameCanvas.isSelectKey(key)) {
                if (optionCursor == optionCount - 1) {
                    setState(47);
                    optionLabels = null;
                } else if (optionCursor == 0) {
                    setupSubMenu();
                    state = 49;
                }
            }
            return -1;
        // Sell quantity box: row 1 sells through sellItem and rebuilds the list in state 47.
        case 49:
            if (key == 7) {
                optionCursor = (optionCursor + 1) % optionCount;
            } else if (key == 1) {
                optionCursor = (optionCursor + optionCount - 1) % optionCount;
            } else if (key == 3) {
                if (optionCursor == 0 && amount > 1) amount--;
            } else if (key == 5) {
                if (optionCursor == 0 && amount < amountLimit) amount++;
            } else if (GameCanvas.isBackKey(key)) {
                setState(47);
                optionLabels = null;
            } else if (GameCanvas.isSelectKey(key)) {
                if (optionCursor == 1) {
                    sellItem(amount);
                    rebuildItems(47, true);
                } else if (optionCursor == 2) {
                    setState(47);
                    optionLabels = null;
                }
            }
            return -1;
        // Map view: each key moves the view by 4, but only along an axis where the map plus a 50
        // px margin is wider than 208. The view is kept between -25 and worldHeight - 107 vertically
        // and between -25 and worldWidth - 125 horizontally. Select recentres it, and scroll keys
        // break out, so the key is also returned.
        case 59:
            if (GameCanvas.isBackKey(key)) {
                map.centerWorld();
                setState(13);
                return -1;
            }
            if (map.worldHeight + 50 > 208) {
                if (key == 1) {
                    mapDirty = true;
                    map.offsetY = Math.max(-25, map.offsetY - 4);
                    break;
                }
                if (key == 7) {
                    mapDirty = true;
                    map.offsetY = Math.min(map.worldHeight - 107, map.offsetY + 4);
                    break;
                }
            }
            if (map.worldWidth + 50 > 208) {
                if (key == 3) {
                    mapDirty = true;
                    map.offsetX = Math.max(-25, map.offsetX - 4);
                    break;
                }
                if (key == 5) {
                    mapDirty = true;
                    map.offsetX = Math.min(map.worldWidth - 125, map.offsetX + 4);
                    break;
                }
            }
            if (GameCanvas.isSelectKey(key)) {
                mapDirty = true;
                map.centerWorld();
                return -1;
            }
            break;
        // Equipment choice for slot cursor + 4. With a filled slot, row 0 unequips and other rows
        // are offset by one into the run that starts at amount, and choosing the already equipped
        // item just returns. With an empty slot, rows map straight onto the run. Equipping checks
        // requirements, removes the old stats, equips and adds the new ones, then rebuilds the
        // tables and the list; failure shows notice in state 62.
        case 61:
            if (key != 3 && !GameCanvas.isBackKey(key)) {
                if (key == 1) {
                    optionCursor = Math.max(optionCursor - 1, 0);
                    if (optionCursor < scroll) scroll = optionCursor;
                    Ui.dirty = true;
                } else if (key == 7) {
                    optionCursor = Math.min(optionCursor + 1, optionCount - 1);
                    if (optionCursor > scroll + 2) scroll = optionCursor - 2;
                    Ui.dirty = true;
                } else if (GameCanvas.isSelectKey(key)) {
                    if ((equipSlots[cursor] & 0xFF) > 0) {
                        if (optionCursor == 0) {
                            unequipSlot(cursor + 4);
                            // rebuildItems rebuilds equipSlots and inventoryItems for the changed
                            // inventory. Its setState(61) is a no-op here, and state 11 is set
                            // afterwards.
                            rebuildItems(61, false);
                            setState(11);
                            buildItemMenu(cursor + 4);
                        } else if ((equipSlots[cursor] & 0xFF) - 1
                                    != (inventoryItems[amount + optionCursor - 1] & 0xFF)) {
                            final int item = inventoryItems[amount + optionCursor - 1] & 0xFF;
                            if (hasRequirements(item)) {
                                unequipSlot(cursor + 4);
                                player.equip(amount + optionCursor - 1, cursor + 4);
                                for (int i = 0; i < itemDefs[item][0]; i++) {
                                    player.addStat(itemDefs[item][5 + i * 3],
                                            ((itemDefs[item][6 + i * 3] & 0xFF) << 8)
                                            + (itemDefs[item][7 + i * 3] & 0xFF));
                                }
                                rebuildItems(61, false);
                                setState(11);
                                buildItemMenu(cursor + 4);
                            } else {
                                state = 62;
                            }
                        } else {
                            setState(11);
                        }
                    } else if (hasRequirements(inventoryItems[amount + optionCursor] & 0xFF)) {
                        final int item = inventoryItems[amount + optionCursor] & 0xFF;
                        player.equip(amount + optionCursor, cursor + 4);
                        for (int i = 0; i < itemDefs[item][0]; i++) {
                            player.addStat(itemDefs[item][5 + i * 3],
                                    ((itemDefs[item][5 + i * 3 + 1] & 0xFF) << 8)
                                    + (itemDefs[item][5 + i * 3 + 2] & 0xFF));
                        }
                        rebuildItems(61, false);
                        setState(11);
                        buildItemMenu(cursor + 4);
                    } else {
                        state = 62;
                    }
                    Ui.dirty = true;
                }
            } else {
                setState(11);
            }
            return -1;
        case 62:
            if (key != -1) {
                setState(61);
                notice = null;
            }
            return -1;
        // Panel dialog: key 7 scrolls while rows remain below the window, which shows five rows,
        // or four for types 0, 5, 6 and 7. Key 4 closes types 0, 1, 2 and 6 once GameCanvas.timer
        // reaches 1020, and opcodes set it to 1000 when they open the dialog. Keys 9 and 10 answer
        // types 5 and 7 by storing 0 or 1 in choice.
        case 64:
            if (key == 1) {
                if (cursor > 0) {
                    cursor--;
                    Ui.dirty = true;
                }
            } else if (key == 7) {
                if (cursor + (dialogType != 0 && dialogType != 6 && dialogType != 5 && dialogType != 7 ? 5 : 4)
                        < listSize) {
                    cursor++;
                    Ui.dirty = true;
                }
            } else if (key == 4) {
                if (GameCanvas.timer < 1020) {
                    return -1;
                }
                if (dialogType == 1) {
                    setState(0);
                    lines = null;
                } else if (dialogType == 2) {
                    setState(1);
                    lines = null;
                    player.state = 0;
                } else if (dialogType == 0) {
                    setState(1);
                    lines = null;
                    player.state = 0;
                } else if (dialogType == 6) {
                    setState(0);
                    lines = null;
                    player.state = 0;
                }
            } else if (key == 9) {
                if (dialogType == 7) {
                    setState(1);
                    lines = null;
                    choice = 0;
                } else if (dialogType == 5) {
                    setState(0);
                    lines = null;
                    choice = 0;
                }
            } else if (key == 10) {
                if (dialogType == 7) {
                    setState(1);
                    lines = null;
                    choice = 1;
                } else if (dialogType == 5) {
                    setState(0);
                    lines = null;
                    choice = 1;
                }
            }
            return -1;
        // Shop category tabs: keys 1 and 7 wrap through eight tabs and reset the range. Key 5 or
        // select enters a non-empty list, and back returns to the shop root.
        case 74:
            if (key == 1) {
                category = (category + 7) % 8;
                findShopRange();
                scroll = rangeStart;
                optionCursor = rangeStart;
                Ui.dirty = true;
            } else if (key == 7) {
                category = (category + 1) % 8;
                findShopRange();
                scroll = rangeStart;
                optionCursor = rangeStart;
                Ui.dirty = true;
            } else if (key != 5 && !GameCanvas.isSelectKey(key)) {
                if (GameCanvas.isBackKey(key)) {
                    state = 42;
                }
            } else if (rangeEnd > 0) {
                setState(43);
            }
            return -1;
        // Sell category tabs, as in state 74 but over the inventory; back also frees the item
        // tables.
        case 75:
            if (key == 1) {
                category = (category + 7) % 8;
                findItemRange();
                scroll = rangeStart;
                cursor = rangeStart;
                Ui.dirty = true;
            } else if (key == 7) {
                category = (category + 1) % 8;
                findItemRange();
                scroll = rangeStart;
                cursor = rangeStart;
                Ui.dirty = true;
            } else if (key != 5 && !GameCanvas.isSelectKey(key)) {
                if (GameCanvas.isBackKey(key)) {
                    itemDefs = null;
                    itemTexts = null;
                    equipSlots = null;
                    inventoryItems = null;
                    state = 42;
                }
            } else if (rangeEnd > 0) {
                setState(47);
            }
            return -1;
        // Item tabs inside the menu do not wrap; key 1 on tab 0, or back, returns to menu tab 2.
        case 76:
            if (key == 1) {
                if (category == 0) {
                    setState(13);
                    cursor = 2;
                    scroll = 0;
                    findItemRange();
                } else {
                    category--;
                    findItemRange();
                    scroll = rangeStart;
                    cursor = rangeStart;
                    Ui.dirty = true;
                }
            } else if (key == 7) {
                if (category < 7) {
                    category++;
                    findItemRange();
                    scroll = rangeStart;
                    cursor = rangeStart;
                    Ui.dirty = true;
                }
            } else if (key != 5 && !GameCanvas.isSelectKey(key)) {
                if (GameCanvas.isBackKey(key)) {
                    setState(13);
                    cursor = 2;
                    scroll = 0;
                    category = 0;
                    findItemRange();
                }
            } else if (rangeEnd > 0) {
                setState(17);
            }
            return -1;
        // Confirm for key 6 in play: row 0 uses action 2, and row 1 or back returns to play.
        case 77:
            if (key == 1) {
                confirmCursor = (confirmCursor + confirmCount - 1) % confirmCount;
            } else if (key == 7) {
                confirmCursor = (confirmCursor + 1) % confirmCount;
            } else if (GameCanvas.isSelectKey(key)) {
                confirmLabels = null;
                if (confirmCursor == 1) state = 1;
                else player.useAction(2);
            } else if (GameCanvas.isBackKey(key)) {
                confirmLabels = null;
                state = 1;
            }
            return -1;
        // Back skips ahead to the point where the fade starts, timer 180.
        case 80:
            if (GameCanvas.timer < 180 && GameCanvas.isBackKey(key)) {
                GameCanvas.timer = 180;
            }
            return -1;
        // Map view opened by opcode 52, with the same scrolling as state 59; back frees shopItems
        // and resumes the script.
        case 82:
            if (GameCanvas.isBackKey(key)) {
                shopItems = null;
                setState(0);
                return -1;
            }
            if (map.worldHeight + 50 > 208) {
                if (key == 1) {
                    mapDirty = true;
                    map.offsetY = Math.max(-25, map.offsetY - 4);
                    break;
                }
                if (key == 7) {
                    mapDirty = true;
                    map.offsetY = Math.min(map.worldHeight - 107, map.offsetY + 4);
                    break;
                }
            }
            if (map.worldWidth + 50 > 208) {
                if (key == 3) {
                    mapDirty = true;
                    map.offsetX = Math.max(-25, map.offsetX - 4);
                    break;
                }
                if (key == 5) {
                    mapDirty = true;
                    map.offsetX = Math.min(map.worldWidth - 125, map.offsetX + 4);
                    break;
                }
            }
            if (GameCanvas.isSelectKey(key)) {
                mapDirty = true;
                map.centerWorld();
                return -1;
            }
            break;
        default:
            return -1;
        }
        return key;
    }
    
    /**
     * Switches to a separate stage while remembering the way back. It sets flag 0, stores the
     * current stage, its name (texts[0]) and the stage's start tile, places the player at fixed
     * coordinates, and picks stage 30 when counter 1 is 1, otherwise stage 1. GameCanvas.command 3
     * requests the stage change, and exitPreview (opcode 44) undoes the switch.
     */
    public static void enterPreview() {
        setBitFlag(0, 1);
        boolean grand = getQuestCounter(1) == 1;
        if (grand) {
            player.x = 320;
            player.y = 272;
        } else {
            player.x = 240;
            player.y = 320;
        }
        savedStage = (byte) stage;
        savedStageName = texts[0];
        savedTileX = startTileX;
        savedTileY = startTileY;
        stage = grand ? 30 : 1;
        GameCanvas.command = 3;
    }
    
    /**
     * Acts only while flag 0 is set. The player returns to the saved start tile, not to where the
     * preview began: tile (5, 7) gives position (80, 112).
     */
    private void exitPreview() {
        if (getBitFlag(0) != 0) {
            setBitFlag(0, 0);
            player.x = savedTileX * 16;
            player.y = savedTileY * 16;
            stage = savedStage;
            savedStageName = null;
            GameCanvas.command = 3;
            setState(1);
        }
    }
    
    /**
     * Interpreter loop: each opcode reads its operands from script at scriptPos, and the loop ends
     * as soon as an opcode leaves the state non-zero. Unknown opcodes consume only their own byte.
     * Java evaluates arguments left to right, so calls such as spawnObject(readShort(),
     * readShort(), ...) read their operands in the written order.
     */
    private void runScript() {
        // Run script until an instruction leaves state 0
        while (state == 0) {
            switch (script[scriptPos++] & 0xFF) {
            case 1:
                // Register player reference
                if (player == null) player = new Player(true);
                // One byte operand, the slot index in objects.
                objects[script[scriptPos++]] = player;
                continue;
                
            case 2:
                objects[script[scriptPos++]] = new Creature(true);
                continue;
                
            case 7:
                // Set camera/view target
                cameraTarget = objects[script[scriptPos++]];
                map.centerOn(cameraTarget.x, cameraTarget.y);
                GameCanvas.setTransition(2);
                continue;
                
            case 8:
                // A non-zero value ends the loop; 0 keeps it running.
                state = script[scriptPos++];
                continue;
                
            case 9:
                // Operands: two shorts, then two bytes.
                spawnObject(readShort(),
                            readShort(),
                            script[scriptPos++],
                            script[scriptPos++]);
                continue;
                
            case 12: {
                byte target;
                // A non-negative index is followed by a short target. A negative index -1 - n
                // names object n, a Prop, and is followed by a length byte and that many text
                // bytes; -3, for example, targets object 2.
                if ((target = script[scriptPos++]) >= 0) {
                    objects[target].target = readShort();
                    continue;
                }
                // Negative index: store text data
                byte len = script[scriptPos++];
                ((Prop) objects[-1 - target]).text = new byte[len];
                for (int j = 0; j < len; j++) {
                    ((Prop) objects[-1 - target]).text[j] = script[scriptPos++];
                }
                continue;
            }
                
            case 14: {
                Prop spr = new Prop(true);
                objects[script[scriptPos++]] = spr;
                spr.size = script[scriptPos++];
                spr.kind = script[scriptPos++];
                continue;
            }
                
            case 16:
                // Replaces the whole array; later index operands refer to the new one.
                objects = new GameObject[script[scriptPos++]];
                continue;
                
            case 18:
                // Change stage
                stage = script[scriptPos++] & 0xFF;
                GameCanvas.command = 3;
                setState(1);
                continue;
                
            case 19: {
                // Operands: a text index, then two bytes forming dialogType. The text is wrapped
                // to width 184 and shown in state 7, which returns to play when finished.
                byte[] dlg = texts[script[scriptPos++] & 0xFF];
                lines = TextUtil.wrap(
                    TextUtil.concat(Ui.strings[36], dlg, 0, dlg.length), 184);
                dialogType = script[scriptPos++] & 0xFF;
                dialogType |= script[scriptPos++] << 8;
                cursor = 0;
                listSize = lines.length;
                setState(7);
                continue;
            }
                
            case 20: {
                // Create static effect sprite
                Prop eff = new Prop(true);
                objects[script[scriptPos++]] = eff;
                eff.x = ByteUtil.getShort(script, scriptPos);
                scriptPos += 2;
                eff.y = ByteUtil.getShort(script, scriptPos);
                scriptPos += 2;
                // The size operand is in units of 8.
                eff.size = script[scriptPos++] * 8;
                eff.kind = -1;
                eff.state = 10;
                continue;
            }
                
            case 21:
                // Operands: the counter index, then a value from 0 to 3.
                setQuestCounter(script[scriptPos++], script[scriptPos++]);
                continue;
                
            case 22:
                spawnAt(script[scriptPos++], script[scriptPos++]);
                continue;
                
            case 23:
                player.x = readShort();
                player.y = readShort();
                continue;
                
            case 24:
                objects[script[scriptPos++]] = player;
                continue;
                
            case 25:
                // The negative timer applies to the message at the head of the queue, which is
                // this one only when the queue was empty. That message then shows as the centred
                // panel for 30 frames.
                messageTimer = -30;
                enqueueMessage(texts[script[scriptPos++]]);
                continue;
                
            case 26:
                setBitFlag(script[scriptPos++] & 0xFF, script[scriptPos++]);
                continue;
                
            case 27: {
                // Grant items or gold
                byte count = script[scriptPos++];
                // Operands: a count byte and a short. A count of 0 means the short is a gold
                // amount; otherwise the short indexes groupIds and that many items of the type are
                // added.
                int grp = readShort();
                if (count == 0) {
                    player.gold += grp;
                    continue;
                }
                int itemType = groupIds[grp] & 0xFF;
                player.addItem(itemType, count);
                continue;
            }
                
            case 28: {
                // Take items or gold
                byte count = script[scriptPos++];
                // Operands: a count byte and a group index byte. A count of -2 instead takes
                // groupIdx * 1000 gold, so 3 takes 3000.
                int groupIdx = script[scriptPos++] & 0xFF;
                if (count == -2) {
                    player.gold -= groupIdx * 1000;
                    continue;
                }
                player.removeItem(groupIds[groupIdx] & 0xFF, count);
                continue;
            }
                
            case 29:
                Skills.selectEffect(script[scriptPos++]);
                continue;
                
            case 30: {
                // Like opcode 19, but shown in state 41, which resumes the script when it closes.
                byte[] dlg = texts[script[scriptPos++] & 0xFF];
                lines = TextUtil.wrap(
                    TextUtil.concat(Ui.strings[36], dlg, 0, dlg.length), 184);
                dialogType = script[scriptPos++] & 0xFF;
                dialogType |= script[scriptPos++] << 8;
                cursor = 0;
                listSize = lines.length;
                if (player != null) player.stop();
                setState(41);
                continue;
            }
                
            case 31: {
                // Build shop list from group IDs
                byte count;
                // Operands: a count, then that many /gs.dat record numbers, which must be
                // ascending for the single pass below to find them all.
                shopItems = new byte[(count = script[scriptPos++]) * 3];
                shopTexts = new byte[count * 2][];
                for (int j = 0; j < count; j++) {
                    shopItems[j * 3] = script[scriptPos++];
                }
                player.state = 0;
                try {
                    DataInputStream dis =
                        new DataInputStream(
                            getClass().getResourceAsStream("/gs.dat"));
                    int total = dis.readByte() & 0xFF;
                    int lookIdx = 0;
                    for (int j = 0; j < total; j++) {
                        if (j == (shopItems[lookIdx * 3] & 0xFF)) {
                            shopItems[lookIdx * 3 + 1] = dis.readByte();
                            shopItems[lookIdx * 3 + 2] = dis.readByte();
                            if (!townMode) {
                                // Prices are raised outside towns
                                int price = ByteUtil.getShort(shopItems, lookIdx * 3 + 1) * 3 / 2;
                                // Example: a stored 40 becomes 40 * 3 / 2 = 60, written back high
                                // byte first.
                                shopItems[lookIdx * 3 + 1] = (byte) (price >> 8);
                                shopItems[lookIdx * 3 + 2] = (byte) price;
                            }
                            shopTexts[lookIdx * 2]
                                = new byte[dis.readShort() * 2];
                            dis.readFully(shopTexts[lookIdx * 2]);
                            shopTexts[lookIdx * 2 + 1]
                                = new byte[dis.readShort() * 2];
                            dis.readFully(shopTexts[lookIdx * 2 + 1]);
                            lookIdx++;
                            if (lookIdx == shopTexts.length / 2) break;
                        } else {
                            dis.skip(2L);
                            dis.skip(dis.readShort() * 2);
                            dis.skip(dis.readShort() * 2);
                        }
                    }
                    dis.close();
                    System.gc();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Prepares the shop root labels for state 42 but leaves the state unchanged, so
                // the loop carries on.
                confirmLabels = new byte[][]{
                                   Ui.strings[37],
                                   Ui.strings[28],
                                   Ui.strings[0]};
                confirmCount = 3;
                confirmCursor = 0;
                scroll = 0;
                continue;
            }
                
            case 33: {
                // Operands: slot, variant, a short for stat 0, then two shorts for moveTo. The
                // first creature created this way becomes boss.
                Creature obj = new Creature(false);
                objects[script[scriptPos++]] = obj;
                obj.variant = script[scriptPos++];
                obj.setStat(0, readShort());
                obj.moveTo(readShort(), readShort());
                obj.state = 20;
                if (boss == null) boss = obj;
                continue;
            }
                
            case 35:
                mapMode = script[scriptPos++];
                continue;
                
            case 36: {
                byte[] dlg = texts[script[scriptPos++] & 0xFF];
                lines = TextUtil.wrap(
                    TextUtil.concat(Ui.strings[36], dlg, 0, dlg.length), 160);
                // A single-byte dialogType. Setting the timer to 1000 starts the delay that state
                // 64 waits out before key 4 can close the dialog.
                dialogType = script[scriptPos++];
                cursor = 0;
                listSize = lines.length;
                GameCanvas.timer = 1000;
                player.stop();
                setState(64);
                continue;
            }
                
            case 37:
                TileMap.viewState = script[scriptPos++];
                continue;
                
            case 38:
                dialogType = script[scriptPos++];
                // Operands: a type byte and two shorts. An x of 0 means the player's position is
                // used, made relative to the map origin, and the y short is skipped. cursor and
                // listSize carry the resulting screen position to Images.drawEffect in paint.
                cursor = readShort();
                if (cursor == 0) {
                    player.stop();
                    cursor = player.x - TileMap.cameraX;
                    // Frames 52 and 54 move the point a further 33 px up.
                    listSize = player.y - (TileMap.cameraY + 33)
                            - (player.frameId != 52 && player.frameId != 54 ? 0 : 33);
                    scriptPos += 2;
                } else {
                    cursor -= TileMap.cameraX;
                    listSize = readShort() - TileMap.cameraY;
                }
                // update returns to state 0 once the timer passes 1019.
                GameCanvas.timer = 1008;
                state = 65;
                continue;
                
            case 39:
                player.moveMode = script[scriptPos++];
                player.pathX = readShort();
                player.pathY = readShort();
                continue;
                
            case 40:
                // Same operands as opcode 9, plus a flag index byte.
                spawnObjectFlagged(
                    readShort(),
                    readShort(),
                    script[scriptPos++],
                    script[scriptPos++],
                    script[scriptPos++] & 0xFF);
                continue;
                
            case 44:
                exitPreview();
                continue;
                
            case 45:
                // Builds a type-7 prompt from the name saved by enterPreview, so savedStageName
                // must be set.
                lines = TextUtil.wrap(TextUtil.concat(
                        TextUtil.concat(Ui.strings[34], savedStageName, 0, savedStageName.length),
                        Ui.strings[35], 0, 6), 160);
                dialogType = 7;
                cursor = 0;
                listSize = lines.length;
                GameCanvas.timer = 1000;
                player.stop();
                setState(64);
                continue;
                
            case 46:
                // From rank 6 on, the amount is ignored but its byte is still consumed.
                if (player.rank < 6) {
                    player.morale += script[scriptPos++];
                    continue;
                }
                scriptPos++;
                continue;
                
            case 47:
                player.rank = script[scriptPos++];
                continue;
                
            case 48:
                // The operand is in hundreds, so 5 grants 500.
                player.addExperience(script[scriptPos++] * 100);
                continue;
                
            case 49:
                Skills.startEffect();
                continue;
                
            case 50:
                // Operand 0 attacks, 1 uses skill 0 and any other value skill 2, all without
                // cooldown checks. State 2 then runs the objects, and handleKey has no case for
                // it, so keys are ignored.
                switch (script[scriptPos++]) {
                case 0:
                    player.attack();
                    break;
                case 1:
                    castFreeSkill(0);
                    break;
                default:
                    castFreeSkill(2);
                    break;
                }
                setState(2);
                continue;
                
            case 51:
                // Shown in state 80, which fades the text and moves to state 2 once the timer
                // passes 200.
                lines = TextUtil.splitLines(texts[script[scriptPos++] & 0xFF], 184);
                setState(80);
                continue;
                
            case 52: {
                byte count;
                // Reuses shopItems to hold count raw bytes; back in state 82 frees it.
                shopItems = new byte[count = script[scriptPos++]];
                for (int j = 0; j < count; j++) {
                    shopItems[j] = script[scriptPos++];
                }
                map.loadWorldMarkers(mapMode);
                Ui.dirty = true;
                continue;
            }
                
            default:
                continue;
            }
        }
    }
    
    /**
     * Works only outside towns with the player idle. Skills.cast receives the skill's counter,
     * power and range and the player position, and decides whether the skill fires. On success the
     * counter restarts from 0 and movement stops.
     */
    private void castSkill(int skill) {
        if (!townMode && player.state == 0
                && Skills.cast(skillCooldowns[skill], player.skillPower(skill), player.skillRange(skill),
                        player.x, player.y)) {
            player.useSkill(skill);
            skillCooldowns[skill] = 0;
            player.setDirection(-1);
        }
    }
    
    /**
     * Scripted cast: passes 1000, the counter's cap, instead of the real counter, and ignores the
     * result.
     */
    private static void castFreeSkill(int skill) {
        Skills.cast(1000, player.skillPower(skill), player.skillRange(skill), player.x, player.y);
        player.setDirection(-1);
    }
    
    /**
     * Big-endian unsigned 16-bit operand (0 to 65535); advances scriptPos by 2.
     */
    private int readShort() {
        return ((script[scriptPos++] & 0xFF) << 8)
                + (script[scriptPos++] & 0xFF);
    }
    
    /**
     * Same encoding read from triggerData at pos, without moving any cursor.
     */
    public static int readKeyWord(int pos) {
        return ((triggerData[pos++] & 0xFF) << 8)
                + (triggerData[pos] & 0xFF);
    }
    
    /**
     * Builds the quest page list. /t.dat holds 28 title/detail records, one per two-bit counter,
     * and only records whose counter is 1 or 2 are kept, as pairs in lines, with listSize set to
     * their number. Records are read in counter order, so lines follows that order.
     */
    private void loadTextTable() {
        try {
            DataInputStream dis =
                new DataInputStream(getClass().getResourceAsStream("/t.dat"));
                
            FlagSet ids = new FlagSet(28);
            listSize = 0;
            for (int i = 0; i < 28; i++) {
                if (getQuestCounter(i) == 1 || getQuestCounter(i) == 2) {
                    listSize++;
                    ids.add(i);
                }
            }
            lines = new byte[listSize * 2][];
            
            int idx = 0;
            for (int i = 0; i < 28; i++) {
                if (ids.contains(i)) {
                    lines[idx * 2]   = new byte[dis.readShort() * 2];
                    dis.readFully(lines[idx * 2]);
                    lines[idx * 2 + 1] = new byte[dis.readShort() * 2];
                    dis.readFully(lines[idx * 2 + 1]);
                    idx++;
                } else {
                    dis.skip(dis.readShort() * 2);
                    dis.skip(dis.readShort() * 2);
                }
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds compact tables for every item type held or equipped. itemDefs[k] holds: [0] the
     * number of stat triples, [1] the number of requirement pairs, [2] the type byte, [3..4] the
     * two-byte value from /gs.dat, then the triples (stat id, high, low) and the pairs (high,
     * low). itemTexts holds the name and description at 2k and 2k + 1. Types are read in ascending
     * file order, so k follows type order, not inventory order.
     */
    private void buildItemTables() {
        byte[] inventory = player.inventory;
        int inventorySize = player.itemCount();
        byte[] equipped = player.equipment;
        
        // Collect every item type held or equipped
        FlagSet typeIds = new FlagSet(256);
        int typeCount = 0;
        for (int i = 0; i < inventorySize; i++) {
            int u = inventory[i * 2] & 0xFF;
            if (!typeIds.contains(u)) {
                typeIds.add(u);
                typeCount++;
            }
        }
        // Equipment bytes store the type plus one, so 0 can mean empty.
        for (int i = 0; i < 5; i++) {
            int u = (equipped[i] & 0xFF) - 1;
            if (u >= 0 && !typeIds.contains(u)) {
                typeIds.add(u);
                typeCount++;
            }
        }
        
        itemDefs = new byte[typeCount][];
        itemTexts = new byte[typeCount * 2][];
        byte[] types = new byte[typeCount];
        
        try {
            DataInputStream dis =
                new DataInputStream(getClass().getResourceAsStream("/g.dat"));
            int total = dis.readByte() & 0xFF;
            int index = 0;
            for (int i = 0; i < total; i++) {
                // Each record has the triple and pair counts, a type byte, then 3 bytes per triple
                // and 2 per pair; the skip covers that data plus the type byte.
                byte statCount = dis.readByte();
                byte needCount = dis.readByte();
                if (typeIds.contains(i)) {
                    types[index] = (byte) i;
                    itemDefs[index] = new byte[statCount * 3 + needCount * 2 + 5];
                    itemDefs[index][0] = statCount;
                    itemDefs[index][1] = needCount;
                    itemDefs[index][2] = dis.readByte();
                    for (int j = 0; j < statCount * 3 + needCount * 2; j++) {
                        itemDefs[index][5 + j] = dis.readByte();
                    }
                    index++;
                    if (index == itemDefs.length) break;
                } else {
                    dis.skip(statCount * 3 + needCount * 2 + 1);
                }
            }
            dis.close();
            System.gc();
            
            // Load prices and display names
            DataInputStream dis2 =
                new DataInputStream(getClass().getResourceAsStream("/gs.dat"));
            // /gs.dat has one leading count byte and its records in the same order, so this second
            // pass adds the values and texts at the same k.
            dis2.skip(1L);
            int loaded = 0;
            for (int i = 0; i < total; i++) {
                if (typeIds.contains(i)) {
                    itemDefs[loaded][3] = dis2.readByte();
                    itemDefs[loaded][4] = dis2.readByte();
                    itemTexts[loaded * 2]
                        = new byte[dis2.readShort() * 2];
                    dis2.readFully(itemTexts[loaded * 2]);
                    itemTexts[loaded * 2 + 1]
                        = new byte[dis2.readShort() * 2];
                    dis2.readFully(itemTexts[loaded * 2 + 1]);
                    loaded++;
                    if (loaded == itemDefs.length) break;
                } else {
                    dis2.skip(2L);
                    dis2.skip(dis2.readShort() * 2);
                    dis2.skip(dis2.readShort() * 2);
                }
            }
            dis2.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Build equipped-type mapping
        equipSlots = new byte[5];
        // equipSlots[i] becomes k + 1, which keeps item 0 distinct from an empty slot.
        for (int i = 0; i < 5; i++) {
            int u;
            if ((u = (equipped[i] & 0xFF) - 1) >= 0) {
                for (int j = 0; j < types.length; j++) {
                    if ((types[j] & 0xFF) == u) {
                        equipSlots[i] = (byte) (j + 1);
                    }
                }
            }
        }
        
        // Build inventory-slot-to-definition mapping
        inventoryItems = new byte[inventorySize];
        // inventoryItems[i] becomes the k for inventory position i.
        for (int i = 0; i < inventorySize; i++) {
            int u = inventory[i * 2] & 0xFF;
            for (int j = 0; j < types.length; j++) {
                if ((types[j] & 0xFF) == u) {
                    inventoryItems[i] = (byte) j;
                }
            }
        }
    }
    
    /**
     * Leaves the menu: restores the map and frees the menu tables. Because lines becomes null, the
     * next visit to state 13 reloads them.
     */
    private void closeMenu() {
        map.unloadWorld();
        lines = null;
        detailLines = null;
        equipSlots = null;
        inventoryItems = null;
        itemDefs = null;
        itemTexts = null;
        scroll = 0;
    }
    
    public final void update() {
        switch (state) {
        // The script runs until an opcode leaves state 0.
        case 0:
            runScript();
            return;
        case 1:
            areaNameIndex = -1;
            // Play: each skill counter counts up to 1000.
            for (int i = 0; i < 3; i++) {
                skillCooldowns[i] = Math.min(1000, skillCooldowns[i] + 1);
            }
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null) {
                    // In towns, objects below activeCount only think and the rest also advance.
                    // Elsewhere every object advances, and any that enters state 7 is swapped into
                    // slot activeCount and counted as active.
                    if (townMode) {
                        if (i < activeCount) {
                            objects[i].think();
                        } else {
                            objects[i].advance(objects[i].think());
                        }
                    } else {
                        objects[i].advance(objects[i].think());
                        if (objects[i].state == 7) {
                            if (i != activeCount) {
                                GameObject tmp = objects[i];
                                objects[i] = objects[activeCount];
                                objects[activeCount] = tmp;
                            }
                            activeCount++;
                        }
                    }
                }
            }
            // Skills, camera follow and compaction run after every object has moved, so compaction
            // sees this tick's states.
            Skills.update();
            TileMap.followTarget(player.x, player.y);
            compactObjects();
            return;
        // Scripted play: works like play outside towns, but the camera scrolls to cameraTarget.
        case 2:
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null) {
                    objects[i].advance(objects[i].think());
                    if (objects[i].state == 7) {
                        if (i != activeCount) {
                            final GameObject tmp = objects[i];
                            objects[i] = objects[activeCount];
                            objects[activeCount] = tmp;
                        }
                        activeCount++;
                    }
                }
            }
            Skills.update();
            TileMap.easeCamera(cameraTarget.x, cameraTarget.y);
            compactObjects();
            break;
        case 13:
            // Loads the menu data once per entry; lines being null is the only marker for that.
            if (lines == null) {
                cursor = 0;
                scroll = 0;
                loadTextTable();
                buildItemTables();
                map.loadWorldMarkers(mapMode);
                requiredResources.loadAll();
                return;
            }
            break;
        case 64:
            // Type 4 returns to play and type 3 to the script on their own once the timer passes
            // 1020.
            if (dialogType == 4) {
                if (GameCanvas.timer > 1020) {
                    setState(1);
                    lines = null;
                    player.state = 0;
                    return;
                }
                break;
            }
            if (dialogType == 3 && GameCanvas.timer > 1020) {
                setState(0);
                lines = null;
                return;
            }
            break;
        case 65:
            if (GameCanvas.timer > 1019) {
                setState(0);
                return;
            }
            break;
        case 78:
            // Level-up step: with no pending level it returns to play; otherwise it heals by 9999
            // and waits in state 79.
            if (!player.canLevelUp()) {
                state = 1;
                return;
            }
            player.heal(9999);
            state = 79;
            return;
        case 79:
            // After the timer passes 34, the player is promoted, 1000 gold is granted and
            // Ui.strings[92 + rank] is shown as a dialog in state 7.
            if (GameCanvas.timer > 34) {
                player.promote();
                player.gold += 1000;
                lines = TextUtil.wrap(Ui.strings[92 + player.rank], 192);
                dialogType = -1;
                cursor = 0;
                listSize = lines.length;
                setState(7);
                return;
            }
            break;
        case 80:
            if (GameCanvas.timer > 200) {
                state = 2;
                lines = null;
                return;
            }
            break;
        case 81:
            // advance(false) moves the objects without calling think.
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null) {
                    objects[i].advance(false);
                }
            }
            return;
        default:
            break;
        }
    }
    
    /**
     * Draws the tab bar with tab i raised. tabX holds the left edges of six tabs plus a closing
     * edge, so tab i spans tabX[i] to tabX[i + 1]; tab 2, for example, is drawn 28 px wide at x
     * 84.
     */
    private static void drawBackgroundFrame(
        Graphics g, int i) {
        g.setClip(0, 0, 208, 208);
        final int[] tabX = { 2, 35, 68, 94, 122, 145, 172 };
        Ui.drawTabBar(g);
        Ui.drawTab(g, 16 + tabX[i], 5,
                   tabX[i + 1] - tabX[i] + 2);
        g.setClip(0, 0, 208, 208);
        for (int j = 0; j < 6; j++) {
            TextUtil.drawText(g,
                              Ui.strings[58 + j],
                              19 + tabX[j], 9, Ui.highlightFont);
        }
    }
    
    /**
     * Redraws tab i's label over a filled box, with its y alternating between 9 and 8 every four
     * timer ticks (timer % 8 / 4 is 0 or 1). Draws nothing when hasCategory is false.
     */
    private static void drawHighlightBar(Graphics g,
        int i, boolean hasCategory) {
        if (hasCategory) {
            g.setColor(5984134);
            final int[] tabX = { 2, 35, 68, 94, 122, 145, 172 };
            g.fillRect(16 + tabX[i] + 3, 8, tabX[i + 1]
                                            - tabX[i] - 3, 13);
            TextUtil.drawText(g,
                              Ui.strings[58 + i],
                              16 + tabX[i] + 3,
                              9 - GameCanvas.timer % 8 / 4, Ui.highlightFont);
        }
    }
    
    /**
     * Clamps v to 0..type, where type (99 or 999) doubles as the maximum, and shifts short numbers
     * right. Flags 20 set none of the alignment bits drawDigits tests, so x is the left edge.
     * Example: type 999 and v 7 draw one digit at x + 4.
     */
    private static void drawNumber(Graphics g, int v, int x,
        int y, int type) {
            
        if (v > type) {
            v = type;
        } else if (v  < 0) {
            v  = 0;
        }
        if (type == 99) {
            if (v < 10) x += 4;
        } else if (type == 999) {
            if (v < 10) {
                x += 4;
            } else if (v < 100) {
                x += 2;
            }
        }
        drawDigits(g, v, x,
                   y, 4, 5,
                   tinyDigits,
                   0, 20);
    }
    
    /**
     * Draws v with glyphs cut from numberImg, each digWidth by digHeight: digits 0 to 9 first,
     * then a sign glyph at column 10. v is capped at 99999, and leading zeros are skipped, though
     * 0 still draws its last digit. Flag 0x08 right-aligns and 0x01 centres on x, and 0x20 makes y
     * the bottom edge. Example: v 305, width 4, flag 0x01: with a digit count of 3, w is 12 and
     * drawing starts at x - 6 with 3, 0, 5.
     */
    public static void drawDigits(Graphics g, int v, int x, int y,
        final int digWidth, final int digHeight, final Image numberImg,
        final int glyphType, final int flags) {
            
        int w = 0;
        if (v > 99999) v = 99999;
        w += ByteUtil.digitCount(v)
                * digWidth;
                
        // Leaves room for the sign glyph.
        if (glyphType != 0) w += digWidth;
        
        if ((flags & 0x08) != 0) {
            x   -= w;
        } else if ((flags & 0x01) != 0) {
            x   -= w  / 2;
        }
        
        if ((flags & 0x20) != 0) {
            y -= digHeight;
        }
        
        // Sign glyph follows the ten digit glyphs
        if (glyphType == 1) {
            Images.drawRegion(g, numberImg, digWidth  * 10, 0,
                              digWidth, digHeight, 0, x,
                              y);
            x  += digWidth;
        } else if (glyphType == 2) {
            Images.drawRegion(g, numberImg, digWidth  * 10, 0,
                              digWidth, digHeight, 0,
                              x, y);
            x += digWidth;
        }
        
        // Set while only leading zeros have been seen
        int leading = 1;
        int place = 10000;
        
        while (place > 0) {
            int digit;
            if ((digit = v / place)
                    > 0) {
                leading   = 0;
                Images.drawRegion(g, numberImg, digit  * digWidth,
                                  0, digWidth, digHeight, 0,
                                  x, y);
                v -= digit * place;
                x += digWidth;
            } else {
                if (leading == 0 || place == 1) {
                    Images.drawRegion(g, numberImg,
                                      digit * digWidth, 0,
                                      digWidth, digHeight,
                                      0, x, y);
                    x += digWidth;
                }
            }
            place /= 10;
        }
    }
    
    /**
     * Passes -v with sign glyph type 1 and flags 17, which include 0x01, so the number is centred
     * on x. bordered selects the 16 x 19 large strip, otherwise the 9 x 12 small one.
     */
    public static void drawCounter(Graphics g, int v, int x, int y,
        boolean bordered) {
            
        drawDigits(g, -v, x, y,
                   bordered ? 16 : 9, bordered ? 19 : 12,
                   bordered ? largeDigits : smallDigits, 1, 17);
    }
    
    /**
     * Menu tab 1. When Ui.dirty is false, only the tab label is redrawn. The left side shows five
     * slot boxes, the selected one wider when active, each with its icon and the item name or
     * Ui.strings[41]. The right side shows three candidate rows from optionLabels, then a stat
     * preview while choosing, or otherwise the equipped item's name and description.
     */
    private void drawEquipPage(Graphics graphics, boolean active, boolean choosing) {
        if (!Ui.dirty) {
            drawHighlightBar(graphics, 1, !active);
            return;
        }
        drawScene(graphics);
        drawBackgroundFrame(graphics, 1);
        drawHighlightBar(graphics, 1, !active);
        for (int i = 0; i < 3; i++) {
            graphics.setClip(0, 0, 208, 208);
            // The highlighted row inside the three-row window is optionCursor - scroll.
            if (choosing && i == optionCursor - scroll) {
                Ui.drawRow(graphics, 101, 36 + i * 17, 82, 20, 6502009);
            } else {
                Ui.drawRow(graphics, 101, 36 + i * 17, 82, 20, 3942742);
            }
        }
        graphics.setClip(0, 0, 208, 208);
        Ui.drawScrollBar(graphics, 177, 36, 54, choosing ? optionCursor : 0, active ? optionCount : 0);
        graphics.setClip(0, 0, 208, 208);
        Ui.drawInset(graphics, 101, 103, 81, 80);
        graphics.setClip(0, 0, 208, 208);
        for (int i = 0; i < 5; i++) {
            if (!active || i != cursor) {
                Ui.drawSlot(graphics, 24, 36 + i * 32, 71, 28, 3875674);
            }
        }
        if (active) {
            Ui.drawSlot(graphics, 22, 36 + cursor * 32, 75, 28, choosing ? 3875674 : 6502009);
        }
        for (int i = 0; i < 5; i++) {
            Images.drawRegion(graphics, iconImages[6], i * 17, 0, 17, 17, 0, 25, 42 + i * 32);
        }
        graphics.setClip(0, 0, 208, 208);
        if (active) {
            graphics.setColor(7773925);
            if (optionCount == 0) {
                TextUtil.drawText(graphics, Ui.strings[48], 110, 40, null);
            } else {
                int visible = Math.min(optionCount, 3);
                for (int i = 0; i < visible; i++) {
                    if (choosing && i == optionCursor - scroll) {
                        graphics.setColor(16777215);
                    }
                    TextUtil.drawScrolling(graphics, optionLabels[(choosing ? scroll : 0) + i], 110, 40 + i * 17,
                            65, 14, null, 4, scrollTick);
                    if (choosing && i == optionCursor - scroll) {
                        graphics.setColor(7773925);
                    }
                }
            }
            int equipped = equipSlots[cursor] & 0xFF;
            if (choosing) {
                if (equipped > 0) {
                    if (optionCursor == 0) {
                        // Row 0 of a filled slot is unequip, so the preview only removes the
                        // current item.
                        drawStatDiff(graphics, cursor + 4, -1);
                    } else {
                        drawStatDiff(graphics, cursor + 4, inventoryItems[amount + optionCursor - 1] & 0xFF);
                    }
                } else {
                    drawStatDiff(graphics, cursor + 4, inventoryItems[amount + optionCursor] & 0xFF);
                }
            } else if (equipped > 0) {
                // itemTexts[(equipped - 1) * 2] is the name, and itemTexts[equipped * 2 - 1] the
                // description of the same definition.
                int lineCount = TextUtil.drawWrapped(graphics, itemTexts[(equipped - 1) * 2], 105, 107, 72, 14,
                        Ui.highlightFont, 12);
                int start = 0;
                int offsetY = 0;
                graphics.setColor(16777215);
                int end;
                // Description lines are separated by code 4
                while ((end = TextUtil.indexOf(itemTexts[equipped * 2 - 1], 4, start)) >= 0) {
                    TextUtil.drawRange(graphics, itemTexts[equipped * 2 - 1], 107, 107 + 14 * lineCount + offsetY,
                            null, start, end);
                    start = end + 1;
                    offsetY += 14;
                }
                // The last piece runs to the end, given as half the byte length.
                TextUtil.drawRange(graphics, itemTexts[equipped * 2 - 1], 107, 107 + 14 * lineCount + offsetY, null,
                        start, itemTexts[equipped * 2 - 1].length / 2);
            }
        }
        for (int i = 0; i < 5; i++) {
            int slotItem;
            if ((slotItem = equipSlots[i] & 0xFF) > 0) {
                TextUtil.drawScrollingBox(graphics, itemTexts[(slotItem - 1) * 2], 69, 38 + i * 32, 50, 12, 2,
                        Ui.highlightFont, 2, scrollTick);
            } else {
                TextUtil.drawText(graphics, Ui.strings[41], 52, 44 + i * 32, Ui.highlightFont);
            }
        }
        if (active && optionCount <= 0) {
            GameCanvas.drawSoftKeys(graphics, false, true);
        } else {
            GameCanvas.drawSoftKeys(graphics, true, true);
        }
        scrollTick++;
    }
    
    /**
     * Menu tab 0: stat 0 plus one, the rank text, morale and energy bars, stats 1/9 and 6/10 as
     * pairs, stats 3 and 2, and three skill rows with triple bars. Values are scaled to bar
     * widths; morale 40, for example, fills 57 * 40 / 100 = 22 px, and skill values out of 100
     * fill up to 110 px.
     */
    private void drawStatusPage(Graphics graphics, boolean active) {
        if (!Ui.dirty) {
            drawHighlightBar(graphics, 0, !active);
            return;
        }
        drawScene(graphics);
        drawBackgroundFrame(graphics, 0);
        drawHighlightBar(graphics, 0, !active);
        graphics.setClip(0, 0, 208, 208);
        Ui.drawInset(graphics, 28, 36, 152, 46);
        graphics.setClip(0, 0, 208, 208);
        Ui.drawInset(graphics, 28, 111, 152, 87);
        graphics.setClip(0, 0, 208, 208);
        Ui.drawLabelFrame(graphics, 91, 38, 90);
        graphics.setClip(0, 0, 208, 208);
        TextUtil.drawText(graphics, Ui.strings[17], 32, 69, Ui.highlightFont);
        TextUtil.drawText(graphics, TextUtil.numberText(player.stat(0) + 1), 56, 69, Ui.valueFont);
        Ui.drawBarFrame(graphics, 115, 60, 57);
        Ui.drawBarFrame(graphics, 115, 74, 57);
        for (int i = 0; i < 3; i++) {
            Ui.drawBarFrame(graphics, 56, 131 + i * 28, 110);
        }
        graphics.setClip(0, 0, 208, 208);
        TextUtil.drawAligned(graphics, Ui.strings[84 + player.rank], 136, 41, Ui.valueFont, 2);
        for (int i = 0; i < 3; i++) {
            TextUtil.drawText(graphics, Ui.strings[64 + i], 32 + 50 * (i / 2), 41 + i * 14, Ui.highlightFont);
        }
        Ui.drawBar(graphics, 115, 60, 57, 57 * player.morale / 100, Ui.percentBarStyle);
        Ui.drawBar(graphics, 115, 74, 57, player.stat(7) * 57 / player.maxEnergy(), Ui.energyBarStyle);
        TextUtil.drawText(graphics, Ui.strings[5], 32, 85, Ui.highlightFont);
        byte[] maxHpText = TextUtil.numberText(player.stat(9));
        TextUtil.drawText(graphics, TextUtil.concat(TextUtil.concat(TextUtil.numberText(player.stat(1)),
                Ui.strings[6], 0, 6), maxHpText, 0, maxHpText.length), 60, 85, Ui.valueFont);
        TextUtil.drawText(graphics, Ui.strings[40], 120, 85, Ui.highlightFont);
        TextUtil.drawText(graphics, TextUtil.numberText(player.stat(3)), 148, 85, Ui.valueFont);
        TextUtil.drawText(graphics, Ui.strings[4], 32, 98, Ui.highlightFont);
        byte[] maxExpText = TextUtil.numberText(player.stat(10));
        TextUtil.drawText(graphics, TextUtil.concat(TextUtil.concat(TextUtil.numberText(player.stat(6)),
                Ui.strings[6], 0, 6), maxExpText, 0, maxExpText.length), 60, 98, Ui.valueFont);
        TextUtil.drawText(graphics, Ui.strings[39], 120, 98, Ui.highlightFont);
        TextUtil.drawText(graphics, TextUtil.numberText(player.stat(2)), 148, 98, Ui.valueFont);
        graphics.setColor(13950461);
        for (int i = 0; i < 3; i++) {
            graphics.drawImage(iconImages[i + 3], 31, 119 + i * 28, 20);
            TextUtil.drawScrolling(graphics, Ui.strings[67 + i], 52, 118 + i * 28, 116, 14, null, 4, scrollTick);
        }
        for (int i = 0; i < 3; i++) {
            Ui.drawTripleBar(graphics, 56, 131 + i * 28, 110, player.skillLevels[i] * 110 / 100,
                    player.skillStats[i][1] * 110 / 100, player.skillStats[i][3] * 110 / 100);
        }
        GameCanvas.drawSoftKeys(graphics, false, true);
        scrollTick++;
    }
    
    /**
     * Reads each requirement pair after the stat triples, at offset 5 + triples * 3, as a 16-bit
     * level and compares it with player.stat(0). While player.effectLevel(16) is positive every
     * check passes. On failure notice gets Ui.strings[42] with level + 1, the same plus one the
     * status page adds to stat 0. Example: level 4 against stat 0 of 2 fails and reports 5.
     */
    private boolean hasRequirements(int idx) {
        for (int i = 0; i < itemDefs[idx][1]; i++) {
            int level = ((itemDefs[idx][5 + itemDefs[idx][0] * 3 + i * 2] & 0xFF) << 8)
                    + (itemDefs[idx][5 + itemDefs[idx][0] * 3 + i * 2 + 1] & 0xFF);
            if (player.effectLevel(16) <= 0 && player.stat(0) < level) {
                byte[] levelText = TextUtil.numberText(level + 1);
                notice = TextUtil.concat(Ui.strings[42], levelText, 0, levelText.length);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Menu tab 2 and the item list states. A negative tab means the tabs are being browsed, so no
     * row is active and rangeStart is passed as the selection.
     */
    private void drawItemPage(Graphics graphics, boolean active, int tab) {
        if (!Ui.dirty) {
            drawHighlightBar(graphics, 2, tab < 0);
            return;
        }
        drawScene(graphics);
        drawBackgroundFrame(graphics, 2);
        drawItemList(graphics, tab < 0 ? rangeStart : cursor, rangeStart, rangeEnd, itemTexts, -1,
                player.quantities, inventoryItems, active, tab);
        drawHighlightBar(graphics, 2, tab < 0);
        scrollTick++;
    }
    
    /**
     * Shared list view for items, the shop and selling: eight category slots on the left, three
     * rows from scroll with counts when counts is given, and for the active row its description
     * and a price. A price of -1 shows nothing, -2 shows Ui.strings[44], and 0 or more shows
     * Ui.strings[45] and the number. With indices, rows go through the inventory-to-definition
     * map; otherwise names is indexed by row.
     */
    private void drawItemList(Graphics graphics, int selected, int first, int end, byte[][] names, int price,
            short[] counts, byte[] indices, boolean active, int tab) {
        graphics.setClip(0, 0, 208, 208);
        Ui.drawInset(graphics, 26, 175, 156, 19);
        int visibleEnd = Math.min(scroll + 3, end);
        for (int i = 0; i < 3; i++) {
            graphics.setClip(0, 0, 208, 208);
            if (active && i == selected - scroll) {
                Ui.drawRow(graphics, 83, 39 + i * 17, 95, 20, 6502009);
            } else {
                Ui.drawRow(graphics, 85, 39 + i * 17, 93, 20, 3942742);
            }
        }
        for (int i = 0; i < 8; i++) {
            graphics.setClip(0, 0, 208, 208);
            Ui.drawSlot(graphics, 26, 39 + i * 16, !active && i == tab ? 53 : 51, 14,
                    !active && i == tab ? 6502009 : 3942742);
        }
        graphics.setClip(0, 0, 208, 208);
        for (int i = 0; i < 8; i++) {
            TextUtil.drawText(graphics, Ui.strings[70 + i], 16 + (!active && i == tab ? 19 : 18), 41 + i * 16,
                    Ui.highlightFont);
        }
        graphics.setClip(0, 0, 208, 208);
        Ui.drawScrollBar(graphics, 177, 39, 54, scroll - first, end - first - 2);
        graphics.setClip(0, 0, 208, 208);
        Ui.drawInset(graphics, 85, 103, 97, 62);
        graphics.setClip(0, 0, 208, 208);
        // Rows start in the normal colour; the selected row switches colour only around its own
        // drawing.
        if (!active || scroll != selected) {
            graphics.setColor(7773925);
        }
        for (int row = scroll; row < visibleEnd; row++) {
            if (active && row == selected) {
                graphics.setColor(16777215);
            }
            if (indices != null) {
                TextUtil.drawScrolling(graphics, names[(indices[row] & 0xFF) * 2], 98, 43 + (row - scroll) * 17,
                        48, 14, null, 4, scrollTick);
            } else {
                TextUtil.drawScrolling(graphics, names[row * 2], 98, 43 + (row - scroll) * 17, 76, 14, null, 4,
                        scrollTick);
            }
            if (counts != null) {
                TextUtil.drawText(graphics, Ui.strings[43], 149, 43 + (row - scroll) * 17, null);
                TextUtil.drawText(graphics, TextUtil.numberText(counts[row]), 158, 43 + (row - scroll) * 17, null);
            }
            if (active && row == selected) {
                graphics.setColor(7773925);
            }
        }
        if (active && visibleEnd > scroll) {
            graphics.setColor(14999037);
            byte[] description;
            if (indices != null) {
                description = names[(indices[selected] & 0xFF) * 2 + 1];
            } else {
                description = names[selected * 2 + 1];
            }
            TextUtil.drawScrollingBox(graphics, description, 87, 107, 96, 14, 3, null, 12, scrollTick);
            if (price >= 0) {
                TextUtil.drawText(graphics, Ui.strings[45], 87, 149, Ui.valueFont);
                TextUtil.drawText(graphics, TextUtil.numberText(price), 135, 149, Ui.valueFont);
            } else if (price == -2) {
                TextUtil.drawText(graphics, Ui.strings[44], 87, 149, Ui.valueFont);
            }
        }
        TextUtil.drawText(graphics, Ui.strings[17], 39, 179, Ui.highlightFont);
        TextUtil.drawText(graphics, TextUtil.numberText(player.stat(0) + 1), 67, 179, Ui.valueFont);
        TextUtil.drawText(graphics, Ui.strings[38], 120, 179, Ui.highlightFont);
        TextUtil.drawText(graphics, TextUtil.numberText(player.gold), 148, 179, Ui.valueFont);
    }
    
    /**
     * Sell list. The price shown is a quarter of the stored value, the same amount sellItem
     * pays; tab 7 shows Ui.strings[44] instead, matching that it cannot be sold.
     */
    private void drawSellPage(Graphics graphics, boolean active) {
        if (!Ui.dirty) {
            return;
        }
        drawScene(graphics);
        graphics.setClip(0, 0, 208, 208);
        Ui.drawTitleBar(graphics);
        Ui.drawTitleFrame(graphics, 27, 5);
        TextUtil.drawText(graphics, Ui.strings[28], 31, 9, Ui.highlightFont);
        if (rangeEnd > 0) {
            if (category == 7) {
                drawItemList(graphics, cursor, rangeStart, rangeEnd, itemTexts, active ? -2 : -1,
                        player.quantities, inventoryItems, active, active ? -1 : category);
            } else {
                drawItemList(graphics, cursor, rangeStart, rangeEnd, itemTexts,
                        active ? ByteUtil.getShort(itemDefs[inventoryItems[cursor] & 0xFF], 3) / 4 : -1,
                        player.quantities, inventoryItems, active, active ? -1 : category);
            }
        } else {
            drawItemList(graphics, cursor, rangeStart, rangeEnd, itemTexts, -1, player.quantities, inventoryItems,
                    active, category);
        }
        scrollTick++;
    }
    
    /**
     * Finds the first inventory position whose category belongs to the current tab, then the end
     * of its run. Tab 1 covers two categories, 1 and 2. rangeStart stays -1 when nothing matches.
     */
    private void findItemRange() {
        int first = categoryForTab(category);
        rangeStart = -1;
        int span = 1;
        if (first == 1) {
            span = 2;
        }
        search:
        for (int i = 0; i < player.itemCount(); i++) {
            for (int j = 0; j < span; j++) {
                if (player.category(player.inventory[i * 2] & 0xFF) == first + j) {
                    rangeStart = i;
                    break search;
                }
            }
        }
        findItemRangeEnd(first);
    }
    
    /**
     * The run ends at the first later item with a higher category, so the inventory must be sorted
     * by category. Tab 1's run ends after category 2; categories 0, 1, 1, 2, 4, for example, give
     * the range 1 to 4.
     */
    private void findItemRangeEnd(int first) {
        if (rangeStart == -1) {
            rangeEnd = -1;
            return;
        }
        if (first == 1) {
            first = 2;
        }
        for (int i = rangeStart; i < player.itemCount(); i++) {
            if (player.category(player.inventory[i * 2] & 0xFF) > first) {
                rangeEnd = i;
                return;
            }
        }
        rangeEnd = player.itemCount();
    }
    
    /**
     * Same search over the shop entries, using the category of each record number.
     */
    private void findShopRange() {
        int first = categoryForTab(category);
        rangeStart = -1;
        int span = 1;
        if (first == 1) {
            span = 2;
        }
        search:
        for (int i = 0; i < shopTexts.length / 2; i++) {
            int itemCategory = player.category(shopItems[i * 3] & 0xFF);
            for (int j = 0; j < span; j++) {
                if (itemCategory == first + j) {
                    rangeStart = i;
                    break search;
                }
            }
        }
        findShopRangeEnd(first);
    }
    
    // Maps a menu tab to the first item category it lists
    private static int categoryForTab(int tab) {
        // Tabs 0 and 1 stay as they are, tabs 2 to 6 become 4 to 8, and tab 7 becomes 3.
        if (tab == 7) {
            tab = 3;
        } else if (tab > 1) {
            tab += 2;
        }
        return tab;
    }
    
    private void findShopRangeEnd(int first) {
        if (rangeStart == -1) {
            rangeEnd = -1;
            return;
        }
        if (first == 1) {
            first = 2;
        }
        for (int i = rangeStart; i < shopTexts.length / 2; i++) {
            if (player.category(shopItems[i * 3] & 0xFF) > first) {
                rangeEnd = i;
                return;
            }
        }
        rangeEnd = shopTexts.length / 2;
    }
    
    /**
     * Shop list: no counts and no index map, so rows index shopTexts directly, and the active row
     * shows its price from shopItems.
     */
    private void drawShopPage(Graphics graphics, boolean active) {
        if (!Ui.dirty) {
            return;
        }
        drawScene(graphics);
        graphics.setClip(0, 0, 208, 208);
        Ui.drawTitleBar(graphics);
        Ui.drawTitleFrame(graphics, 27, 5);
        TextUtil.drawText(graphics, Ui.strings[37], 31, 9, Ui.highlightFont);
        drawItemList(graphics, optionCursor, rangeStart, rangeEnd, shopTexts,
                active ? ByteUtil.getShort(shopItems, optionCursor * 3 + 1) : -1, null, null, active, category);
        scrollTick++;
    }
    
    /**
     * Menu tab 3: three title rows from the pairs in lines, the selected one scrolling in the
     * highlight font, and while active the wrapped detail of the selection below them.
     */
    private void drawQuestPage(Graphics graphics, boolean active) {
        if (!Ui.dirty) {
            drawHighlightBar(graphics, 3, !active);
            return;
        }
        drawScene(graphics);
        drawBackgroundFrame(graphics, 3);
        drawHighlightBar(graphics, 3, !active);
        graphics.setClip(0, 0, 208, 208);
        Ui.drawInset(graphics, 28, 102, 152, 88);
        for (int i = 0; i < 3; i++) {
            graphics.setClip(0, 0, 208, 208);
            if (active && i == cursor - scroll) {
                Ui.drawRow(graphics, 26, 39 + i * 16, 151, 19, 6502009);
            } else {
                Ui.drawRow(graphics, 28, 39 + i * 16, 149, 19, 3942742);
            }
        }
        graphics.setClip(0, 0, 208, 208);
        Ui.drawScrollBar(graphics, 177, 39, 51, scroll, lines.length / 2 - 4);
        graphics.setClip(0, 0, 208, 208);
        if (lines.length / 2 > 0) {
            graphics.setClip(0, 0, 208, 208);
            int visibleEnd = Math.min(scroll + 3, lines.length / 2);
            for (int row = scroll; row < visibleEnd; row++) {
                if (active && row == cursor) {
                    TextUtil.drawScrolling(graphics, lines[row * 2], 42, 43 + (row - scroll) * 16, 135, 14,
                            Ui.highlightFont, 4, scrollTick);
                } else {
                    graphics.setColor(7773925);
                    TextUtil.drawScrolling(graphics, lines[row * 2], 42, 43 + (row - scroll) * 16, 135, 14, null, 4,
                            scrollTick);
                }
            }
            if (active) {
                graphics.setColor(16777215);
                for (int i = 0; i < detailLines.length; i++) {
                    TextUtil.drawRaw(graphics, detailLines[i], 38, 107 + i * 14);
                }
            }
        }
        scrollTick++;
    }
    
    /**
     * Vertically centred panel with rows 18 px apart; three rows, for example, give a top of (211
     * - 54) / 2 = 78.
     */
    private static void drawOptionBox(Graphics graphics, int selected, int count, byte[][] labels) {
        graphics.setClip(0, 0, 208, 208);
        Ui.drawPanel(graphics, 60, (211 - count * 18) / 2, 88, count * 18 + 33, 5787514);
        graphics.setClip(0, 0, 208, 208);
        Ui.drawInset(graphics, 75, (211 - count * 18) / 2 + 18 + selected * 18, 58, 14);
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(16777215);
        for (int i = 0; i < count; i++) {
            TextUtil.drawText(graphics, labels[i], 92, (211 - count * 18) / 2 + 20 + i * 18, null);
        }
    }
    
    /**
     * With withTitle, confirmLabels holds confirmCount rows followed by the title, and the rows
     * move down one line. The height counts every label: three labels give 33 + 54 = 87 and a top
     * of 60.
     */
    private void drawConfirmBox(Graphics graphics, boolean withTitle) {
        int height = 33 + 18 * confirmLabels.length;
        graphics.setClip(0, 0, 208, 208);
        Ui.drawPanel(graphics, 54, (208 - height) / 2, 100, height, 5787514);
        graphics.setClip(0, 0, 208, 208);
        Ui.drawInset(graphics, 64, (208 - height) / 2 + 18 + (confirmCursor + (withTitle ? 1 : 0)) * 18, 80, 14);
        graphics.setClip(0, 0, 208, 208);
        // The title is stored after the selectable labels
        if (withTitle) {
            TextUtil.drawAligned(graphics, confirmLabels[confirmCount], 104, (208 - height) / 2 + 20,
                    Ui.highlightFont, 2);
        }
        graphics.setColor(16777215);
        for (int i = 0; i < confirmCount; i++) {
            TextUtil.drawAligned(graphics, confirmLabels[i], 104,
                    (208 - height) / 2 + 20 + (i + (withTitle ? 1 : 0)) * 18, null, 2);
        }
    }
    
    private void drawQuantityBox(Graphics graphics, int selected, int count) {
        graphics.setClip(0, 0, 208, 208);
        Ui.drawPanel(graphics, 60, (211 - count * 18) / 2, 88, count * 18 + 33, 5787514);
        drawQuantityOptions(graphics, selected, count);
    }
    
    /**
     * Row 0 shows amount at x 123, with arrows only where it can still change (above 1, below
     * amountLimit). The highlight is wider on row 0, where the number sits.
     */
    private void drawQuantityOptions(Graphics graphics, int selected, int count) {
        graphics.setClip(0, 0, 208, 208);
        Ui.drawInset(graphics, (208 - (selected == 0 ? 78 : 58)) / 2, (247 - count * 18) / 2 + selected * 18,
                selected == 0 ? 77 : 57, 14);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 208, 208);
        for (int i = 0; i < count; i++) {
            TextUtil.drawText(graphics, optionLabels[i], 104 - (i == 0 ? 24 : 12), (251 - count * 18) / 2 + i * 18,
                    null);
        }
        TextUtil.drawAligned(graphics, TextUtil.numberText(amount), 123, (251 - count * 18) / 2, null, 2);
        if (selected == 0) {
            if (amount > 1) {
                graphics.fillTriangle(108, (263 - count * 18) / 2, 112, (255 - count * 18) / 2, 112,
                        (271 - count * 18) / 2);
            }
            if (amount < amountLimit) {
                graphics.fillTriangle(138, (263 - count * 18) / 2, 134, (255 - count * 18) / 2, 134,
                        (271 - count * 18) / 2);
            }
        }
    }
    
    /**
     * Fixed panel across the middle, with the text centred on x 104.
     */
    private static void drawMessageBox(Graphics graphics, byte[] text) {
        graphics.setClip(0, 0, 208, 208);
        Ui.drawPanel(graphics, 21, 89, 165, 28, 3942742);
        graphics.setColor(16711680);
        graphics.setClip(0, 0, 208, 208);
        TextUtil.drawAligned(graphics, text, 104, 98, null, 2);
    }
    
    /**
     * Draws the five pause rows; row 1 is drawn separately with Ui.strings[79] in the highlight
     * font. Clearing Ui.dirty means the menu is drawn once per change.
     */
    private void drawPauseMenu(Graphics graphics) {
        if (!Ui.dirty) {
            return;
        }
        drawScene(graphics);
        graphics.setClip(0, 0, 208, 208);
        Ui.drawPanel(graphics, 54, 42, 100, 123, 5787514);
        graphics.setClip(0, 0, 208, 208);
        Ui.drawInset(graphics, 69, 60 + cursor * 18, 70, 14);
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(16777215);
        for (int i = 0; i < 5; i++) {
            if (i != 1) {
                TextUtil.drawAligned(graphics, Ui.strings[78 + i], 104, 62 + i * 18, null, 2);
            }
        }
        TextUtil.drawAligned(graphics, Ui.strings[79], 104, 80, Ui.highlightFont, 2);
        Ui.dirty = false;
    }
    
    /**
     * Map first, then the HUD on top; every page starts with this.
     */
    public final void drawScene(Graphics graphics) {
        map.paint(graphics);
        drawHud(graphics);
    }
    
    /**
     * The face image depends on the player's state and on skill activity. The boss bar appears
     * only while the boss has stat 1 above 0 and is not in state 7 or 10, filled to 147 * stat(1)
     * / stat(9). The experience bar adds expRemainder in thousandths before scaling to 40 px.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.drawImage(hudImage, 0, 171, 20);
        graphics.drawImage(faceImages[0], 0, 0, 20);
        if (player.state == 1 && player.animFrame % 3 == 2 || player.state == 18 || Skills.isActive()) {
            graphics.drawImage(faceImages[2], 10, 8, 20);
        } else if (player.state == 2 || player.state == 4) {
            graphics.drawImage(faceImages[1], 10, 8, 20);
        }
        if (boss != null && boss.state != 10 && boss.state != 7 && boss.stat(1) > 0) {
            graphics.setColor(0);
            graphics.fillRect(11, 159, 33, 10);
            graphics.drawRect(43, 161, 148, 4);
            graphics.drawRect(43, 161, 148, 5);
            graphics.setColor(4473666);
            graphics.fillRect(44, 162, 147, 3);
            graphics.setColor(14297622);
            TextUtil.drawText(graphics, Ui.strings[98], 12, 158, null);
            graphics.fillRect(44, 162, 147 * boss.stat(1) / boss.stat(9), 3);
        }
        // The energy line spans 166 px at full energy.
        int energyWidth = player.stat(7) * 166 / player.maxEnergy();
        graphics.setColor(3726361);
        graphics.drawLine(21, 173, 21 + energyWidth, 173);
        graphics.setColor(1942016);
        graphics.drawLine(21, 174, 21 + energyWidth, 174);
        Ui.drawBar(graphics, 33, 6, 65, 65 * player.stat(1) / player.stat(9), Ui.hpBarStyle);
        Ui.drawBar(graphics, 33, 13, 40,
                Math.min((player.stat(6) * 1000 + player.expRemainder) * 40 / player.stat(10) / 1000, 40),
                Ui.expBarStyle);
        drawNumber(graphics, player.stat(0) + 1, 25, 23, 999);
        for (int i = 0; i < 2; i++) {
            // Two stock counters sit left of the skill icons (x 35 and 58) and two right of them
            // (x 150 and 173).
            drawNumber(graphics, player.itemStock(i), 35 + i * 23, 178, 99);
        }
        for (int i = 2; i < 4; i++) {
            drawNumber(graphics, player.itemStock(i), 104 + i * 23, 178, 99);
        }
        // Skill icons are revealed as their cooldown runs out
        for (int i = 0; i < 3; i++) {
            int cover;
            // Example: with Skills.cooldown(i) at 300 and a counter of 150, cover is 18 - 9 = 9,
            // so the left 9 px of the icon are drawn.
            if ((cover = 18 - skillCooldowns[i] * 18 / Skills.cooldown(i)) > 0) {
                Images.drawRegion(graphics, iconImages[i], 0, 0, cover, 18, 0, 72 + i * 23, 186);
            }
        }
    }
    
    /**
     * Previews equipping candidate in slot 4 to 8: the current item's values are subtracted and
     * the candidate's added, and a candidate of -1 only subtracts. Stat ids are halved to pick a
     * row, so ids 18 and 19 both land in the first row, and only halves 9, 10, 2 and 3 are shown.
     * Totals of 0 or more get Ui.strings[47] in front.
     */
    private void drawStatDiff(Graphics graphics, int slot, int candidate) {
        slot -= 4;
        int current = (equipSlots[slot] & 0xFF) - 1;
        int[] diff = new int[4];
        if (current >= 0) {
            for (int i = 0; i < itemDefs[current][0]; i++) {
                int statType;
                if ((statType = itemDefs[current][5 + i * 3] / 2) == 9) {
                    diff[0] += -((itemDefs[current][6 + i * 3] & 0xFF) << 8) - (itemDefs[current][7 + i * 3] & 0xFF);
                } else if (statType == 10) {
                    diff[1] += -((itemDefs[current][6 + i * 3] & 0xFF) << 8) - (itemDefs[current][7 + i * 3] & 0xFF);
                } else if (statType == 2) {
                    diff[2] += -((itemDefs[current][6 + i * 3] & 0xFF) << 8) - (itemDefs[current][7 + i * 3] & 0xFF);
                } else if (statType == 3) {
                    diff[3] += -((itemDefs[current][6 + i * 3] & 0xFF) << 8) - (itemDefs[current][7 + i * 3] & 0xFF);
                }
            }
        }
        if (candidate >= 0) {
            for (int i = 0; i < itemDefs[candidate][0]; i++) {
                int statType;
                if ((statType = itemDefs[candidate][5 + i * 3] / 2) == 9) {
                    diff[0] += ((itemDefs[candidate][6 + i * 3] & 0xFF) << 8) + (itemDefs[candidate][7 + i * 3] & 0xFF);
                } else if (statType == 10) {
                    diff[1] += ((itemDefs[candidate][6 + i * 3] & 0xFF) << 8) + (itemDefs[candidate][7 + i * 3] & 0xFF);
                } else if (statType == 2) {
                    diff[2] += ((itemDefs[candidate][6 + i * 3] & 0xFF) << 8) + (itemDefs[candidate][7 + i * 3] & 0xFF);
                } else if (statType == 3) {
                    diff[3] += ((itemDefs[candidate][6 + i * 3] & 0xFF) << 8) + (itemDefs[candidate][7 + i * 3] & 0xFF);
                }
            }
        }
        TextUtil.drawText(graphics, Ui.strings[46], 105, 106, Ui.highlightFont);
        graphics.setColor(16777215);
        TextUtil.drawText(graphics, Ui.strings[5], 127, 123, Ui.highlightFont);
        TextUtil.drawText(graphics, Ui.strings[4], 127, 137, Ui.highlightFont);
        TextUtil.drawText(graphics, Ui.strings[39], 127, 151, Ui.highlightFont);
        TextUtil.drawText(graphics, Ui.strings[40], 127, 165, Ui.highlightFont);
        for (int i = 0; i < 4; i++) {
            if (diff[i] >= 0) {
                TextUtil.drawText(graphics, Ui.strings[47], 155, 123 + i * 14, Ui.valueFont);
                TextUtil.drawText(graphics, TextUtil.numberText(diff[i]), 161, 123 + i * 14, Ui.valueFont);
            } else {
                TextUtil.drawText(graphics, TextUtil.numberText(diff[i]), 155, 123 + i * 14, Ui.valueFont);
            }
        }
    }
    
    /**
     * Nine help rows taken from every second string from Ui.strings[134] on. withTabs draws the
     * menu tab bar, otherwise a title bar.
     */
    public final void drawHelpPage(Graphics graphics, boolean active, boolean withTabs) {
        if (!Ui.dirty) {
            drawHighlightBar(graphics, 5, !active);
            return;
        }
        drawScene(graphics);
        if (withTabs) {
            drawBackgroundFrame(graphics, 5);
            drawHighlightBar(graphics, 5, !active);
        } else {
            graphics.setClip(0, 0, 208, 208);
            Ui.drawTitleBar(graphics);
            TextUtil.drawAligned(graphics, Ui.strings[79], 104, 9, Ui.highlightFont, 2);
        }
        for (int i = 0; i < 9; i++) {
            graphics.setClip(0, 0, 208, 208);
            if (active && i == GameCanvas.helpCursor) {
                Ui.drawRow(graphics, 26, 39 + i * 16, 151, 19, 6502009);
            } else {
                Ui.drawRow(graphics, 28, 39 + i * 16, 149, 19, 3942742);
            }
        }
        graphics.setClip(0, 0, 208, 208);
        Ui.drawScrollBar(graphics, 177, 39, 147, GameCanvas.helpCursor, 9);
        graphics.setClip(0, 0, 208, 208);
        for (int i = 0; i < 9; i++) {
            graphics.setColor(16777215);
            TextUtil.drawText(graphics, Ui.strings[134 + i * 2], 46, 43 + i * 16,
                    active && i == GameCanvas.helpCursor ? Ui.highlightFont : null);
        }
        Ui.dirty = false;
    }
    
    /**
     * When Ui.dirty is false, only the tab label is refreshed, plus the overview when a scroll set
     * mapDirty, so scrolling does not repaint the whole scene.
     */
    private void drawMapPage(Graphics graphics, boolean active) {
        if (!Ui.dirty) {
            drawHighlightBar(graphics, 4, !active);
            if (mapDirty) {
                map.paintMinimap(graphics, active);
                mapDirty = false;
            }
            return;
        }
        drawScene(graphics);
        drawBackgroundFrame(graphics, 4);
        map.paintMinimap(graphics, active);
        GameCanvas.drawSoftKeys(graphics, true, true);
        scrollTick++;
        drawHighlightBar(graphics, 4, !active);
    }
    
    /**
     * Draws the current state; most menu states draw their page first and then a box over it.
     * After the switch, the message banner is drawn in states up to 7 and in 79.
     */
    public final void paint(Graphics g) {
        switch (state) {
        case 1:
            drawScene(g);
            if (areaNameIndex >= 0) {
                // The label is 3 px per text byte plus 28 wide and right-aligned at x 204; 20
                // bytes, for example, give 88 px starting at 116.
                int width = texts[areaNameIndex].length * 3 + 28;
                Ui.drawLabelFrame(g, 204 - width, 4, width);
                g.setClip(0, 0, 208, 208);
                TextUtil.drawText(g, texts[areaNameIndex], 218 - width, 8, Ui.highlightFont);
            }
            GameCanvas.drawGameKeys(g, true, true);
            break;
        case 2:
            drawScene(g);
            break;
        case 7:
        // Two rows at a time from cursor, drawn over the map only; without a player, black bands
        // cover the top and bottom 52 px.
        case 41: {
            if (!Ui.dirty) return;
            map.paint(g);
            g.setClip(0, 0, 208, 208);
            if (player == null) {
                g.setColor(0);
                g.fillRect(0, 0, 208, 52);
                g.fillRect(0, 156, 208, 52);
            }
            Ui.drawPanel(g, 0, 160, 208, 48, 5787514);
            g.setClip(0, 0, 208, 208);
            final int endRow = Math.min(cursor + 2, listSize);
            g.setColor(16777215);
            for (int idx = cursor; idx < endRow; idx++) {
                TextUtil.drawString(g, lines[idx], 14, 170 + (idx - cursor) * 17);
            }
            Ui.dirty = false;
            break;
        }
        case 9:
            drawQuestPage(g, true);
            GameCanvas.drawSoftKeys(g, false, true);
            break;
        case 11:
            drawEquipPage(g, true, false);
            break;
        case 13:
            if (cursor == 0) {
                drawStatusPage(g, false);
                break;
            }
            if (cursor == 1) {
                drawEquipPage(g, false, false);
                break;
            }
            if (cursor == 3) {
                drawQuestPage(g, false);
                if (lines.length > 0) {
                    GameCanvas.drawSoftKeys(g, true, true);
                    break;
                }
                GameCanvas.drawSoftKeys(g, false, true);
                break;
            }
            if (cursor == 2) {
                drawItemPage(g, false, -1);
                GameCanvas.drawSoftKeys(g, true, true);
                break;
            }
            if (cursor == 4) {
                drawMapPage(g, false);
                break;
            }
            if (cursor == 5) {
                drawHelpPage(g, false, true);
                GameCanvas.drawSoftKeys(g, true, true);
            }
            break;
        case 17:
            drawItemPage(g, true, category);
            GameCanvas.drawSoftKeys(g, rangeEnd > 0 && category != 7, true);
            break;
        case 19:
            drawItemPage(g, true, category);
            drawOptionBox(g, confirmCursor, confirmCount, confirmLabels);
            GameCanvas.drawSoftKeys(g, true, true);
            break;
        case 21:
            drawItemPage(g, true, category);
            drawQuantityBox(g, optionCursor, optionCount);
            GameCanvas.drawSoftKeys(g, true, true);
            break;
        case 23:
            drawItemPage(g, true, category);
            drawOptionBox(g, confirmCursor, confirmCount, confirmLabels);
            drawMessageBox(g, notice);
            GameCanvas.drawSoftKeys(g, true, true);
            break;
        case 33:
            drawPauseMenu(g);
            GameCanvas.drawMenuKeys(g, true, true);
            break;
        case 35:
        case 40:
            drawScene(g);
            drawConfirmBox(g, true);
            GameCanvas.drawMenuKeys(g, true, true);
            break;
        case 38:
            drawScene(g);
            g.setClip(0, 0, 208, 208);
            drawMessageBox(g, notice);
            break;
        case 39:
            drawScene(g);
            GameCanvas.drawSaveSlots(g, optionCursor);
            GameCanvas.drawMenuKeys(g, true, true);
            break;
        case 42:
            drawScene(g);
            drawConfirmBox(g, false);
            GameCanvas.drawMenuKeys(g, true, true);
            break;
        case 43:
            drawShopPage(g, true);
            GameCanvas.drawSoftKeys(g, true, true);
            break;
        case 44:
            drawShopPage(g, true);
            // The buy box reuses the quantity drawing with listSize 3. The top panel shows the
            // cost, amountLimit - 1, in a different colour when it exceeds gold.
            Ui.fillBox(g, 60, (211 - listSize * 18) / 2, 87, listSize * 18 + 33, 5787514);
            drawQuantityOptions(g, cursor, listSize);
            Ui.drawPanel(g, 60, 55, 88, 23, 5787514);
            g.setClip(0, 0, 208, 208);
            if (amountLimit - 1 > player.gold) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }
            TextUtil.drawText(g, TextUtil.numberText(amountLimit - 1), 108, 61, null);
            TextUtil.drawText(g, Ui.strings[50], 80, 61, Ui.highlightFont);
            GameCanvas.drawSoftKeys(g, true, true);
            break;
        case 46:
            drawShopPage(g, true);
            g.setClip(0, 0, 208, 208);
            Ui.drawPanel(g, 26, 51, 156, 105, 3942742);
            g.setClip(0, 0, 208, 208);
            TextUtil.drawText(g, Ui.strings[12], 38, 137, Ui.highlightFont);
            TextUtil.drawText(g, Ui.strings[13], 158, 137, Ui.highlightFont);
            g.setColor(16777215);
            TextUtil.drawAligned(g, Ui.strings[132], 104, 71, null, 2);
            TextUtil.drawAligned(g, Ui.strings[133], 104, 89, null, 2);
            break;
        case 47:
            drawSellPage(g, true);
            GameCanvas.drawSoftKeys(g, rangeEnd > 0 && category != 7, true);
            break;
        case 48:
            drawSellPage(g, true);
            drawOptionBox(g, optionCursor, optionCount, optionLabels);
            GameCanvas.drawSoftKeys(g, true, true);
            break;
        case 49:
            drawSellPage(g, true);
            drawQuantityBox(g, optionCursor, optionCount);
            GameCanvas.drawSoftKeys(g, true, true);
            break;
        case 59:
        case 82:
            drawMapPage(g, true);
            break;
        case 61:
            drawEquipPage(g, true, true);
            break;
        case 62:
            drawMessageBox(g, notice);
            GameCanvas.drawSoftKeys(g, true, true);
            break;
        case 64:
            if (Ui.dirty) {
                drawScene(g);
                int totalH;
                // Panel height: types other than 0, 5, 6 and 7 fit up to five 13 px rows, so three
                // rows give 3 * 13 - 2 + 20 = 57; those four types use a fixed 87.
                if (dialogType != 0 && dialogType != 6 && dialogType != 5 && dialogType != 7) {
                    totalH = Math.min(5, lines.length) * 13 - 2 + 20;
                } else {
                    totalH = 87;
                }
                g.setClip(0, 0, 208, 208);
                Ui.drawPanel(g, 12, (208 - totalH) / 2, 184, totalH, 3942742);
                g.setClip(0, 0, 208, 208);
                int sy;
                int endRow;
                // Types 0 and 6 put Ui.strings[51] above the text, while types 5 and 7 draw
                // Ui.strings[12] and [13] near the bottom corners for the key 9 and key 10
                // answers.
                if (dialogType != 0 && dialogType != 6) {
                    if (dialogType != 5 && dialogType != 7) {
                        sy = (208 - totalH) / 2 + 10;
                        endRow = Math.min(cursor + 5, listSize);
                    } else {
                        g.setColor(16777215);
                        TextUtil.drawText(g, Ui.strings[12], 30, (208 + totalH) / 2 - 22, null);
                        TextUtil.drawText(g, Ui.strings[13], 166, (208 + totalH) / 2 - 22, null);
                        sy = (208 - totalH) / 2 + 10;
                        endRow = Math.min(cursor + 4, listSize);
                    }
                } else {
                    sy = (208 - totalH) / 2 + 8;
                    TextUtil.drawAligned(g, Ui.strings[51], 104, sy, Ui.highlightFont, 2);
                    sy += 15;
                    endRow = Math.min(cursor + 4, listSize);
                }
                g.setColor(16777215);
                for (int idx = cursor; idx < endRow; idx++) {
                    if (dialogType == 7) {
                        TextUtil.drawCentered(g, lines[idx], 104, sy + (idx - cursor) * 13);
                    } else {
                        TextUtil.drawString(g, lines[idx], 26, sy + (idx - cursor) * 13);
                    }
                }
                Ui.dirty = false;
            }
            break;
        case 65:
            drawScene(g);
            // cursor and listSize hold the screen position set by opcode 38.
            Images.drawEffect(g, 49, dialogType, GameCanvas.timer, cursor, listSize, 0);
            break;
        case 74:
            drawShopPage(g, false);
            GameCanvas.drawSoftKeys(g, rangeEnd > 0, true);
            break;
        case 75:
            drawSellPage(g, false);
            GameCanvas.drawSoftKeys(g, rangeEnd > 0, true);
            break;
        case 76:
            drawItemPage(g, false, category);
            GameCanvas.drawSoftKeys(g, rangeEnd > 0, true);
            break;
        case 77:
            drawScene(g);
            drawConfirmBox(g, true);
            GameCanvas.drawMenuKeys(g, true, true);
            break;
        case 78:
        case 79:
            drawScene(g);
            break;
        case 80:
            if (lines != null) {
                Ui.clear(g, 0);
                // Fade the text out once the timer passes 180
                g.setColor(16777215 - Math.max(0, (GameCanvas.timer - 180) * 460551));
                for (int i = 0; i < lines.length; i++) {
                    TextUtil.drawWithFont(g, lines[i], 14, (208 - lines.length * 12) / 2 + i * 12, null);
                }
                GameCanvas.drawMenuKeys(g, false, true);
            }
            break;
        default:
            break;
        }
        // Menus and overlays (any state above 7 except 79) hide the message banner.
        if (state > 7 && state != 79) {
            return;
        }
        drawMessage(g);
    }
}
