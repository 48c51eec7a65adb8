/*
 * Builds many kinds of game object from one class: every constructor path begins with
 * GameCanvas.initEntity, given a kind code and several numbers, and then fills the public short
 * fields and the untyped slots array with kind-specific data. The int constructor picks its setup
 * by variant, and one branch loads or creates a record in the RMS store named by
 * GameEngine.recordStoreName. The other constructors set per-type numbers through SDKMIDlet.a,
 * GameEngine.setValue and GameEngine tables, and link entities to each other through slots.
 * toString yields text only when the low byte of tag is 16.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameEntity {

	public short baseValue;

	public short maxValue;

	public short currentValue;

	public short savedValue;

	public short targetValue;

	public short type;

	public short state;

	public short slot;

	public short kind;

	public short timer;

	public short length;

	public short tag;

	/**
	 * Holds mixed per-kind data (arrays, other entities, records), so each reader must cast to the
	 * type its kind stored at that index.
	 */
	public Object[] slots;

	/**
	 * Variants 6, 10 and 13 share kind code 10, variants 2 and 12 share code 12, and any variant
	 * not listed falls to the default branch, which uses code 16.
	 */
	public GameEntity(int variant) {
		try {
			switch (variant) {
				case 0: // '\0'
					GameCanvas.initEntity((short) 0, 0, 0, -1, 0, -1, 0, -1, this);
					return;

				case 1: // '\001'
					GameCanvas.initEntity((short) 1, 0, 0, -1, 0, -1, 0, -1, this);
					return;

				case 3: // '\003'
					GameCanvas.initEntity((short) 3, 5, 5, 0, 0, -1, 1, 1, this);
					return;

				case 15: // '\017'
					// The slots indexed below rely on initEntity having allocated the array, since
					// slots is null until then.
					GameCanvas.initEntity((short) 15, 23, 11, 0, 7, 1, 3, 2, this);

					byte pair[] = new byte[2];
					pair[0] = 3;
					pair[1] = 4;
					slots[3] = pair;
					timer = 0;
					// The private constructor stores this entity in the child's slots[22], so
					// parent and child reference each other through slots 19 and 22.
					GameEntity child = new GameEntity(this);
					slots[19] = child;
					savedValue = -1;
					(((long[]) slots[2])[0]) = 0L;
					targetValue = 0;
					slots[20] = null;
					slots[22] = null;
					length = 0;
					SDKMIDlet.a(9, (short) 0, this);
					SDKMIDlet.a(6, (short) 0, this);
					SDKMIDlet.a(7, (short) 0, this);
					SDKMIDlet.a(8, (short) 0, this);
					SDKMIDlet.a(10, (short) 0, this);
					SDKMIDlet.a(5, (short) 0, this);
					GameCanvas.setInt(3, 0, this);
					baseValue = 0;
					maxValue = 0;
					currentValue = 0;
					SDKMIDlet.a(0, (short) 0, this);
					SDKMIDlet.a(1, (short) 0, this);
					SDKMIDlet.a(2, (short) 0, this);
					SDKMIDlet.a(3, (short) 0, this);
					SDKMIDlet.a(4, (short) 0, this);
					kind = 0;
					type = 8;
					GameCanvas.setInt(1, 10, this);
					GameCanvas.setInt(0, 10, this);
					byte sequence[] = new byte[6];
					sequence[0] = 1;
					sequence[1] = 2;
					sequence[2] = 3;
					sequence[3] = 4;
					sequence[4] = 5;
					sequence[5] = 6;
					slots[4] = sequence;
					return;

				case 8: // '\b'
					GameCanvas.initEntity((short) 8, 0, 0, -1, 0, -1, 0, -1, this);
					return;

				case 9: // '\t'
					GameCanvas.initEntity((short) 9, 0, 0, -1, 0, -1, 0, -1, this);
					return;

				case 6: // '\006'
				case 10: // '\n'
				case 13: // '\r'
					GameCanvas.initEntity((short) 10, 0, 0, -1, 0, -1, 0, -1, this);
					timer = 0;
					return;

				case 11: // '\013'
					GameCanvas.initEntity((short) 11, 1, 0, -1, 0, -1, 0, -1, this);
					RecordStore store = null;
					try {
						RecordStore opened;
						// The true flag creates the store if it is absent, so on first run the
						// record count is zero and the else path adds a fresh record.
						store = opened = RecordStore.openRecordStore(GameEngine.recordStoreName, true);
						if(opened.getNumRecords() >= 1) {
							// RMS record IDs start at 1, so this reads the first record ever
							// added.
							byte record[] = opened.getRecord(1);
							slots[0] = record;
							return;
						}
						// A new record is 10 bytes with only the first byte set to 1 and the rest
						// left at zero.
						slots[0] = new byte[10];
						(((byte[]) slots[0])[0]) = 1;
						opened.addRecord((byte[]) slots[0], 0, ((byte[]) slots[0]).length);
						return;
					}
					catch (RecordStoreException ex) {
						ex.printStackTrace();
					}
					finally {
						if(store != null)
							try {
								store.closeRecordStore();
							}
							catch (Throwable e) {
								e.printStackTrace();
							}
					}
					return;

				default:
					GameCanvas.initEntity((short) 16, 2, 0, -1, 1, 0, 0, -1, this);
					return;

				case 12: // '\f'
				case 2: // '\002'
					GameCanvas.initEntity((short) 12, 22, 0, -1, 14, 0, 0, -1, this);
					GameEngine.initSlots(this);
					return;

				case 7: // '\007'
					GameCanvas.initEntity((short) 7, 16, 0, -1, 5, 0, 0, -1, this);
					return;
			}
		}
		catch (Throwable throwable) {
			throw throwable;
		}
	}

	/**
	 * Allocates two int arrays and two byte arrays of 9 elements each into slots 1 to 4;
	 * setValue(0, 0) is applied both before and after the arrays are set.
	 */
	public GameEntity(int value, int extra) {
		GameCanvas.initEntity((short) 4, 5, 0, -1, 3, 0, 0, -1, this);
		GameEngine.setValue(0, 0, this);
		GameEngine.setValue(2, value, this);
		GameEngine.setValue(1, 0, this);
		slots[3] = new int[9];
		slots[2] = new byte[9];
		slots[4] = new int[9];
		slots[1] = new byte[9];
		GameEngine.setValue(0, 0, this);
	}

	public GameEntity(int value, Object data, GameEntity owner, Object source, int limit, int size) {
		GameCanvas.initEntity((short) 5, 5, 0, -1, 5, 0, 0, -1, this);
		GameEngine.setValue(2, value, this);
		slots[2] = data;
		GameEngine.setValue(4, limit, this);
		GameEngine.setValue(1, size, this);
		slots[3] = source;
		// Clearing slots[4] first means fillShortArray is always handed null as its array argument
		// here.
		slots[4] = null;
		SDKMIDlet.a(slots[3]);
		short points[] = GameCanvas.fillShortArray(owner, (short[]) slots[4], GameEngine.getValue(4, this), (short) 124);
		slots[4] = points;
		slots[1] = owner;
		// Reading element 0 needs fillShortArray to return a non-empty array; a first element of
		// zero or less sets value 3 to 0 instead of the derived quotient.
		if(((short[]) slots[4])[0] > 0)
			GameEngine.setValue(3, (GameEngine.getValue(1, this) - 8) / SDKMIDlet.a(), this);
		else
			GameEngine.setValue(3, 0, this);
		GameEngine.setValue(0, 0, this);
	}

	/**
	 * Used only by the int constructor's variant 15 to create its linked child.
	 */
	private GameEntity(GameEntity parent) {
		GameCanvas.initEntity((short) 2, 23, 0, -1, 14, 0, 0, -1, this);
		GameEngine.initSlots(this);
		slots[22] = parent;
	}

	public GameEntity(GameEntity owner, byte entityType) {
		GameCanvas.initEntity((short) 6, 8, 32, 0, 1, 1, 0, -1, this);
		timer = 0;
		SDKMIDlet.a(31, (short) 0, this);
		SDKMIDlet.a(23, (short) 0, this);
		SDKMIDlet.a(26, (short) 0, this);
		SDKMIDlet.a(9, (short) 100, this);
		slot = 0;
		SDKMIDlet.a(10, (short) 0, this);
		baseValue = 0;
		SDKMIDlet.a(16, (short) 0, this);
		SDKMIDlet.a(29, (short) 37, this);
		// 1369 is 37 squared, matching the 37 passed for index 29 just before.
		SDKMIDlet.a(30, (short) 1369, this);
		slots[2] = new byte[32];
		slots[3] = new byte[32];
		SDKMIDlet.a(8, (short) -1, this);
		slots[6] = null;

		StringBuffer sb = new StringBuffer();
		sb.append("type: ").append(entityType);
		SDKMIDlet.a(22, (short) entityType, this);
		SDKMIDlet.a(24, (short) -1, this);
		SDKMIDlet.a(6, (short) -1, this);
		targetValue = 0;
		SDKMIDlet.a(13, (short) 0, this);

		SDKMIDlet.a(21, (short) 0, this);

		// Only the listed types change the stats; any other type keeps the defaults set above.
		// Types 10 and 22 are the only branches here that assign slots[5].
		switch ((byte) GameCanvas.getProperty(22, this)) {

			case 7: // '\007'
				SDKMIDlet.a(18, (short) 100, this);
				SDKMIDlet.a(28, (short) 100, this);
				SDKMIDlet.a(27, (short) 100, this);
				slots[4] = GameEngine.dmgTargets[0];
				SDKMIDlet.a(9, (short) 60, this);
				SDKMIDlet.a(7, (short) 10, this);
				maxValue = 1;

				SDKMIDlet.a(29, (short) 35, this);
				break;

			case 8: // '\b'
				SDKMIDlet.a(18, (short) 100, this);
				SDKMIDlet.a(28, (short) 100, this);
				SDKMIDlet.a(27, (short) 100, this);
				slots[4] = GameEngine.dmgTargets[0];
				SDKMIDlet.a(9, (short) 60, this);
				SDKMIDlet.a(7, (short) 10, this);
				maxValue = 6;

				SDKMIDlet.a(29, (short) 35, this);
				break;

			case 10: // '\n'
				SDKMIDlet.a(18, (short) 125, this);
				SDKMIDlet.a(28, (short) 700, this);
				SDKMIDlet.a(27, (short) 700, this);
				slots[4] = GameEngine.dmgTargets[2];
				slots[5] = GameEngine.dmgTargets[3];
				SDKMIDlet.a(7, (short) 20, this);
				maxValue = 12;

				SDKMIDlet.a(29, (short) 30, this);
				break;

			case 20: // '\024'
				SDKMIDlet.a(18, (short) 100, this);
				SDKMIDlet.a(28, (short) 100, this);
				SDKMIDlet.a(27, (short) 100, this);
				slots[4] = GameEngine.dmgTargets[0];
				SDKMIDlet.a(9, (short) 60, this);
				SDKMIDlet.a(7, (short) 10, this);
				maxValue = 0;

				SDKMIDlet.a(29, (short) 35, this);
				SDKMIDlet.a(13, (short) 1, this);
				break;

			case 9: // '\t'
				SDKMIDlet.a(18, (short) 71, this);
				SDKMIDlet.a(28, (short) 300, this);
				SDKMIDlet.a(27, (short) 300, this);
				slots[4] = GameEngine.dmgTargets[1];
				SDKMIDlet.a(7, (short) 12, this);
				maxValue = 8;

				SDKMIDlet.a(29, (short) 42, this);
				break;

			case 22: // '\026'
				SDKMIDlet.a(18, (short) 71, this);
				SDKMIDlet.a(28, (short) 500, this);
				SDKMIDlet.a(27, (short) 500, this);
				slots[4] = GameEngine.dmgTargets[2];
				slots[5] = GameEngine.dmgTargets[3];
				SDKMIDlet.a(7, (short) 16, this);
				maxValue = 10;

				SDKMIDlet.a(29, (short) 35, this);
				SDKMIDlet.a(13, (short) 1, this);
				SDKMIDlet.a(21, (short) 1, this);
				break;
				
			
			case 21: // '\025'
				SDKMIDlet.a(18, (short) 100, this);
				SDKMIDlet.a(28, (short) 100, this);
				SDKMIDlet.a(27, (short) 100, this);
				slots[4] = GameEngine.dmgTargets[0];
				SDKMIDlet.a(9, (short) 60, this);
				SDKMIDlet.a(7, (short) 15, this);
				maxValue = 0;

				SDKMIDlet.a(29, (short) 45, this);
				SDKMIDlet.a(13, (short) 2, this);
				break;

			case 23: // '\027'
				SDKMIDlet.a(18, (short) 71, this);
				SDKMIDlet.a(28, (short) 200, this);
				SDKMIDlet.a(27, (short) 200, this);
				slots[4] = GameEngine.dmgTargets[1];
				SDKMIDlet.a(7, (short) 13, this);
				maxValue = 8;

				SDKMIDlet.a(29, (short) 42, this);
				SDKMIDlet.a(13, (short) 1, this);
				break;

		}
		SDKMIDlet.a(5, (short) 4, this);
		SDKMIDlet.a(12, (short) 4, this);
		SDKMIDlet.a(1, (short) 4, this);
		SDKMIDlet.a(3, (short) 0, this);
		SDKMIDlet.a(4, (short) 0, this);
		SDKMIDlet.a(2, (short) 1, this);
		// Takes the extra call only when slots[5] holds an entity, which in the switch comes from
		// the 10 and 22 branches.
		if((GameEntity) slots[5] != null)
			SDKMIDlet.a(20, (short) 4, this);
		slots[7] = owner;
		// The cast keeps only the low 8 bits of the owner's type, so values outside -128 to 127
		// wrap.
		length = (byte) owner.type;

		SDKMIDlet.a(19, (short) 0, this);
		state = 0;
		baseValue = 0;
		SDKMIDlet.a(23, (short) 0, this);
		SDKMIDlet.a(26, (short) 0, this);
		// Squares property 29; for example 35 gives 1225 and 45 gives 2025, both within short
		// range.
		SDKMIDlet.a(30, (short) (GameCanvas.getProperty(29, this) * GameCanvas.getProperty(29, this)), this);
		SDKMIDlet.a(16, (short) 0, this);

	}

	/**
	 * row selects a row of GameEngine.initialValues: column 0 becomes base, current and saved
	 * value, column 1 becomes max and target value.
	 */
	public GameEntity(byte entityType, byte kindValue, byte slotIndex, short row, int extra) {
		GameCanvas.initEntity((short) 14, 3, 3, 0, 0, -1, 0, -1, this);
		// All five flags start false, the same as Java's default for a new boolean array.
		boolean flags[] = new boolean[5];
		flags[0] = false;
		flags[1] = false;
		flags[2] = false;
		flags[3] = false;
		flags[4] = false;
		slots[1] = flags;
		SDKMIDlet.a(1, (short) 0, this);
		SDKMIDlet.a(2, (short) 0, this);
		// start values come from the row of the shared table
		baseValue = GameEngine.initialValues[row][0];
		maxValue = GameEngine.initialValues[row][1];
		currentValue = baseValue;
		SDKMIDlet.a(0, maxValue, this);
		savedValue = baseValue;
		targetValue = maxValue;
		type = entityType;
		// The five entity references start null.
		slots[2] = new GameEntity[5];
		state = 0;
		kind = kindValue;
		slot = slotIndex;
		length = 0;
		timer = 0;
	}

	public GameEntity(byte slotIndex, byte lengthValue, byte col, byte row, boolean preset) {
		GameCanvas.initEntity((short) 13, 0, 0, -1, 0, -1, 0, -1, this);
		timer = 0;
		slot = -1;
		baseValue = 1500;
		maxValue = 1500;
		state = 0;
		length = lengthValue;
		slot = slotIndex;
		// A negative slotIndex leaves state 0 with both values at 1500 and skips the bit marking,
		// delay lookup and cell write.
		if(slot >= 0) {

			state = 1;
			// Sets bit number slot in both masks; for slot 3 that is 1 << 3 = 8. Java uses only
			// the low 5 bits of an int shift count, so slot 33 would set the same bit as slot 1.
			GameEngine.hitCount |= 1 << slot;
			GameEngine.multiplier |= 1 << slot;
			SDKMIDlet.a(col, row, (byte) 80, this);
			baseValue = GameEngine.delays[slot];
			maxValue = baseValue;
			// A preset entry goes straight to state 3 with target value 2000; otherwise it stays
			// in state 1 and SDKMIDlet.d is applied.
			if(preset) {
				state = 3;
				targetValue = 2000;
			} else {
				SDKMIDlet.d(this);
			}
			GameCanvas.setCell(col, row, GameEngine.wallCell);

		}
		// kind and type are not assigned in this constructor, so the spawn position copies
		// whatever initEntity left in them.
		if(slotIndex == 0) {
			GameEngine.spawnX = kind;
			GameEngine.spawnY = type;
			GameEngine.cursorCol = col;
			GameEngine.scrollY = row;
		}
		SDKMIDlet.a(this, 1);
	}

	public final String toString() {
		// Builds the string one char per position from 0 to length minus 1, so a length of zero or
		// less gives an empty string.
		if((byte) tag == 16) {
			StringBuffer stringbuffer = new StringBuffer();
			for(int i = 0; i < length; i++)
				stringbuffer.append((char) GameEngine.charAt(i, this));

			return stringbuffer.toString();
		} else {
			return super.toString();
		}
	}

}
