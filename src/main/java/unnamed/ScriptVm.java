package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Interprets a bytecode script as a set of cooperative programs, each advanced by one instruction
 * per runAll call.
 */
public final class ScriptVm {

    // Each program is {int[] state, byte[] conditions, long[] timer};
    // state holds {id, start pc, pc, length of the condition buffer}.
    private static Vector programs;
    private static Vector doneFlags;
    private static Hashtable indexById;

    public static short[] outputBuffer;
    public static byte[] code;
    public static byte[] registers;
    public static byte outputLength = 0;
    public static Random random = new Random();

    /**
     * Runs one instruction for every program not marked done; returns false only when no programs
     * exist (never initialised, or ended by opcode 5).
     */
    public static boolean runAll() {
        if (programs == null) {
            return false;
        }
        byte opcode;
        programs.size();
        outputLength = 0;
        // The programs null check is repeated each pass because opcode 5 sets programs to null
        // mid-loop.
        for (int idx = 0; programs != null && idx < programs.size(); ++idx) {
            if (((Integer) doneFlags.elementAt(idx)).intValue() == 1) {
                continue;
            }
            Object[] current = (Object[]) programs.elementAt(idx);
            int[] state = (int[]) current[0];
            // A program whose pc reaches the end of code gets opcode 15, which no case handles, so
            // it idles in place.
            if (state[2] + 1 < code.length) {
                opcode = code[++state[2]];
                current[0] = state;
                programs.setElementAt(current, idx);
            } else {
                opcode = 15;
            }
            switch (opcode) {
                case 1:
                    // The condition buffer is evaluated and then cleared, so conditions staged by
                    // 119-125 apply only to the next branch.
                    if (evalConditions(idx)) {
                        jumpRelative(idx);
                    } else {
                        // On a false branch both offset bytes are consumed, so the next pass runs
                        // the following opcode.
                        readShort(idx);
                    }
                    resetCode(idx);
                    break;
                case 2:
                    Object[] spawner = (Object[]) programs.elementAt(idx);
                    int[] spawnerState = (int[]) spawner[0];
                    // The spawn offset is relative to the pc of this opcode; subtracting 1 offsets
                    // the pre-increment done on the first step of the new program.
                    int start = spawnerState[2];
                    short offset = readShort(idx);
                    byte newId = readByte(idx);
                    spawnProgram(newId, offset + start - 1);
                    break;
                case 3:
                    byte targetId = readByte(idx);
                    for (int j = 0; j < programs.size(); ++j) {
                        Object[] other = (Object[]) programs.elementAt(j);
                        int[] otherState = (int[]) other[0];
                        if (otherState[0] == targetId) {
                            // Stops every program with the id, including the current one, without
                            // removing it, so list indices stay stable.
                            doneFlags.setElementAt(new Integer(1), j);
                        }
                    }
                    break;
                case 5:
                    programs.removeAllElements();
                    programs = null;
                    outputBuffer[outputLength++] = -1;
                    break;
                case 65:
                    // The timer starts on the first call and returns false, so the rewind of 3
                    // (opcode plus two operands) repeats this instruction until the time has
                    // passed.
                    if (!checkTimer(idx, readByte(idx), readByte(idx))) {
                        rewind(idx, 3);
                    }
                    break;
                case 71:
                    byte subTarget = readByte(idx);
                    byte subAmount = readByte(idx);
                    registers[subTarget] = (byte) (registers[subTarget] - subAmount);
                    break;
                case 78:
                    byte minutesReg = readByte(idx);
                    byte secondsReg = readByte(idx);
                    if (!checkTimer(idx, registers[minutesReg], registers[secondsReg])) {
                        rewind(idx, 3);
                    }
                    break;
                case 81:
                    readShort(idx);
                    byte chance = readByte(idx);
                    // nextLong() % 100 ranges over -99 to 99, so chance is compared against a
                    // signed value, not a 0-99 percentage.
                    byte hit = (byte) (((byte) (random.nextLong() % 100L)) > chance ? 0 : 1);
                    if (hit != 0) {
                        // Rewinds over the chance byte and both offset bytes so jumpRelative
                        // rereads the skipped short as the jump offset.
                        rewind(idx, 3);
                        jumpRelative(idx);
                    }
                    break;
                case 89:
                    byte randomTarget = readByte(idx);
                    byte low = readByte(idx);
                    byte high = readByte(idx);
                    // Yields a value in [low, high] inclusive, e.g. low 2, high 5 gives 2 +
                    // (0..3); high below low gives a zero or negative divisor.
                    registers[randomTarget] = (byte) (Math.abs(random.nextInt()) % (high - low + 1) + low);
                    break;
                case 90:
                    byte addTarget = readByte(idx);
                    byte addAmount = readByte(idx);
                    registers[addTarget] = (byte) (registers[addTarget] + addAmount);
                    break;
                case 91:
                    byte setTarget = readByte(idx);
                    byte setValue = readByte(idx);
                    registers[setTarget] = setValue;
                    break;
                case 119:
                case 120:
                case 121:
                case 122:
                case 124:
                case 125:
                    // Append the condition and its two operands to the program's condition buffer
                    Object[] condProg = (Object[]) programs.elementAt(idx);
                    int[] condState = (int[]) condProg[0];
                    byte[] conditions = (byte[]) condProg[1];
                    // The position is kept as a byte, so the 32-byte condition buffer holds at
                    // most ten triples before an index error.
                    byte writePos = (byte) condState[3];
                    byte nextPos = (byte) (writePos + 1);
                    conditions[writePos] = opcode;
                    switch (opcode) {
                        case 119:
                        case 120:
                        case 121:
                        case 122:
                        case 124:
                        case 125:
                            byte secondPos = (byte) (nextPos + 1);
                            conditions[nextPos] = readByte(idx);
                            conditions[secondPos] = readByte(idx);
                            condState[3] = (byte) (secondPos + 1);
                            condProg[0] = condState;
                            condProg[1] = conditions;
                            programs.setElementAt(condProg, idx);
                        default:
                            break;
                    }
                    break;
                case 123:
                    // Emits opcode, argument count, one byte, then argCount shorts; the 40-entry
                    // buffer is not bounds checked.
                    outputBuffer[outputLength++] = opcode;
                    byte argCount = readByte(idx);
                    outputBuffer[outputLength++] = argCount;
                    outputBuffer[outputLength++] = readByte(idx);
                    for (int k = 0; k < argCount; ++k) {
                        outputBuffer[outputLength++] = readShort(idx);
                    }
                    break;
                case 126:
                    if (!evalConditions(idx)) {
                        // Rewinding by one re-executes this opcode next pass, so the program
                        // blocks here until the staged conditions hold.
                        rewind(idx, 1);
                    }
                    break;
                case 127:
                    resetCode(idx);
            }
        }
        return true;
    }
    /**
     * Registers a new program with its own 32-byte condition buffer and no timer; indexById keeps
     * the last index for a reused id.
     */
    private static void spawnProgram(int id, int pc) {
        int[] state = new int[]{id, pc, pc, 0};
        byte[] conditions = new byte[32];
        Object[] newProg = new Object[]{state, conditions, null};
        programs.addElement(newProg);
        doneFlags.addElement(new Integer(0));
        indexById.put(new Integer(id), new Integer(programs.size() - 1));
    }
    /**
     * Moves the pc back so the opcode at pc + 1 after rewinding is rerun on the next pass.
     */
    private static void rewind(int index, int steps) {
        Object[] prog = (Object[]) programs.elementAt(index);
        int[] state = (int[]) prog[0];
        int pc = state[2];
        pc -= steps;
        state[2] = pc;
        prog[0] = state;
        programs.setElementAt(prog, index);
    }
    private static void jumpRelative(int index) {
        Object[] prog = (Object[]) programs.elementAt(index);
        int[] state = (int[]) prog[0];
        // The offset counts from the opcode byte; subtracting 3 accounts for the opcode and two
        // offset bytes already read. A jump of 3 lands on the following opcode.
        short offset = (short) (readShort(index) - 3);
        state[2] = state[2] + offset;
        prog[0] = state;
        programs.setElementAt(prog, index);
    }
    private static void resetCode(int index) {
        Object[] prog = (Object[]) programs.elementAt(index);
        int[] state = (int[]) prog[0];
        state[3] = 0;
        prog[0] = state;
        programs.setElementAt(prog, index);
    }
    private static byte readByte(int index) {
        Object[] prog = (Object[]) programs.elementAt(index);
        int[] state = (int[]) prog[0];
        return code[++state[2]];
    }
    private static short readShort(int index) {
        byte high = readByte(index);
        byte low = readByte(index);
        // Big-endian; the low byte is masked so its sign does not borrow from the high byte.
        return (short) ((high << 8) + (low & 255));
    }
    /**
     * Returns true once elapsed time exceeds minutes*60+seconds seconds, then clears the timer so
     * the next wait starts afresh; the durations given on later calls replace the stored ones.
     */
    private static boolean checkTimer(int index, byte minutes, byte seconds) {
        boolean expired = false;
        Object[] prog = (Object[]) programs.elementAt(index);
        long[] timer = (long[]) prog[2];
        if (timer == null) {
            timer = new long[3];
            timer[0] = minutes;
            timer[1] = seconds;
            timer[2] = System.currentTimeMillis();
            prog[2] = timer;
            programs.setElementAt(prog, index);
            return false;
        }
        long start = timer[2];
        if (System.currentTimeMillis() - start > 1000 * (minutes * 60 + seconds)) {
            expired = true;
            prog[2] = null;
            programs.setElementAt(prog, index);
        }
        return expired;
    }
    /**
     * All staged conditions are ANDed; an empty buffer gives true. Operands are read left to
     * right, as Java evaluation order guarantees.
     */
    private static boolean evalConditions(int index) {
        boolean result = true;
        Object[] prog = (Object[]) programs.elementAt(index);
        int[] state = (int[]) prog[0];
        byte[] conditions = (byte[]) prog[1];
        byte length = (byte) state[3];
        byte pos = 0;
        while (pos < length) {
            byte opcode = conditions[pos++];
            switch (opcode) {
                case 119:
                    result &= registers[conditions[pos++]] == conditions[pos++];
                    break;
                case 120:
                    result &= registers[conditions[pos++]] == registers[conditions[pos++]];
                    break;
                case 121:
                    result &= registers[conditions[pos++]] < conditions[pos++];
                    break;
                case 122:
                    result &= registers[conditions[pos++]] > conditions[pos++];
                    break;
                case 124:
                    result &= registers[conditions[pos++]] < registers[conditions[pos++]];
                    break;
                case 125:
                    result &= registers[conditions[pos++]] > registers[conditions[pos++]];
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    public static void startMainProgram() {
        // Id -1 and pc -1 make the first fetched opcode come from index 0.
        spawnProgram(-1, -1);
    }

    public static void init(int resourceId) {
        programs = new Vector();
        doneFlags = new Vector();
        indexById = new Hashtable();
        outputBuffer = new short[20 * 2];
        // Registers are indexed by script bytes; Squad also uses indices 14, 15, 31 and each
        // squad's slot.
        registers = new byte[28 + 4 + 4];
        outputLength = 0;
        code = PackedResourceStream.loadBytes(resourceId);
    }

    public static void release() {
        programs = null;
        doneFlags = null;
        indexById = null;
        outputBuffer = null;
        code = null;
        registers = null;
        System.gc();
    }
}
