package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A group of up to five units whose unit count is mirrored in script register slot.
 */
public final class Squad {
    public static final byte[][] offsets = new byte[][]{
        {3, -2},
        {-10, 10},
        {-10, -10},
        {10, -10},
        {10, 10}
    };
    short currentValue = 0;
    Unit[] units;
    byte count;
    byte team;
    short totalValue = 0;
    short startX;
    short startY;
    short targetX;
    short targetY;
    short centerX;
    short centerY;

    byte cost;
    byte slot;
    boolean locked;
    public boolean[] occupied = new boolean[]{false, false, false, false, false};
    boolean hasUnits;

    Squad(byte team, byte cost, byte slot, short spawnIndex) {
        centerX = Game.hotspots[spawnIndex][0];
        centerY = Game.hotspots[spawnIndex][1];
        targetX = centerX;
        targetY = centerY;
        startX = centerX;
        startY = centerY;
        this.team = team;
        units = new Unit[5];
        count = 0;
        this.cost = cost;
        this.slot = slot;
        locked = false;
        hasUnits = false;
    }

    /**
     * Returns the new count, or -1 when all five places are full.
     */
    public final int addUnit(Unit unit) {
        int result;
        if (count == 5) {
            result = -1;
        } else {
            units[count] = unit;
            Squad.adjustCounter(unit.type, team, 1);

            byte[] rg = ScriptVm.registers;
            byte sl = slot;
            ++rg[sl];

            // Takes the lowest free formation place; if none is free the unit gets place 0.
            sl = (byte) 0;
            for (byte idx = (byte) 0; idx < 5; ++idx) {
                if (!occupied[idx]) {
                    sl = idx;
                    occupied[idx] = true;
                    break;
                }
            }
            unit.setSlot(sl);

            ++count;
            hasUnits = true;
            if (team == 0) {
                ++Game.unitsRecruited;
                recenter();
            }
            totalValue = (short) (totalValue + unit.maxHealth);
            currentValue = (short) (currentValue + unit.maxHealth);
            Unit.globalAlarm = true;
            result = count;
        }
        return result;
    }

    /**
     * Keeps the type counters in step but leaves count, values and register slot unchanged since
     * the unit count does not change.
     */
    public final int replaceUnit(Unit unit, int idx) {
        Squad.adjustCounter(units[idx].type, team, -1);
        Squad.adjustCounter(unit.type, team, 1);
        units[idx] = unit;
        unit.setSlot((byte) idx);
        if (team == 0) {
            recenter();
            ++Game.unitsRecruited;
        }
        return count;
    }

    final void drawMarkers() {
        for (int idx = 0; idx < count; ++idx) {
            int unitX = units[idx].left;
            int shiftedX = unitX - 6;
            int temp = shiftedX + 3;
            int markerX = temp - Game.viewX;
            int coord = units[idx].top;
            temp = coord - 16;
            int markerY = temp - Game.viewY;
            temp = markerX + 3;
            coord = markerX + 6;
            int playerColor = 13565745;
            int color = Game.activeSquad == 0 ? playerColor : 1684718;
            Bootstrap.fillTriangle(markerX, markerY, temp, markerY + 4, coord, markerY, color);
        }
    }

    final void updateAll(long time, int frame, boolean flag) {
        for (int idx = 0; idx < count; ++idx) {
            units[idx].update(time, frame, true);
        }
        recenter();
    }

    final void paint(Graphics g) {
        for (int idx = 0; idx < count; ++idx) {
            units[idx].paint(g);
        }
    }

    public final void removeAt(int idx) {
        Squad.this.removeUnit(units[idx]);
    }

    final void removeUnit(Unit unit) {
        int idx;
        // Stops at the match or at count; idx equal to count means the unit is not in this squad.
        for (idx = 0; idx < count && units[idx] != unit; ++idx) {
        }
        if (idx != count && units[idx] != null) {
            Squad.adjustCounter(unit.type, team, -1);
            if (team == 1) {
                ++Game.enemiesKilled;
                if (Game.skirmish) {
                    // Enemy unit types start at 20, which indexes unitScores.
                    Game.coins += Game.unitBonuses[unit.type - 20] * 10;
                    Game.points += Game.unitBonuses[unit.type - 20] * 10;
                }
            } else {
                ++Game.unitsLost;
            }
            occupied[units[idx].formationSlot] = false;
            switch (unit.type) {
                case 9:
                case 10:
                case 21:
                case 22:
                case 23:
                    Game.addEffect(unit.left, unit.top, 0xFFFF00);
                    if (Game.vibrationOn) {
                        SoundPlayer.vibrate(700);
                    }
                    break;
                default:
                    Game.addEffect(unit.left, unit.top, 0xFF0000);
            }
            // Subtracts the remaining value, not the full value, so currentValue tracks what is
            // still alive.
            currentValue = (short) (currentValue - unit.health);
            units[idx].dispose();
            units[idx] = null;
            // Shifts later units down to keep the array packed in [0, count).
            for (int i = idx; i < count - 1; ++i) {
                units[i] = units[i + 1];
            }
            --count;
            units[count] = null;
            byte[] regs = ScriptVm.registers;
            byte regIndex = slot;
            --regs[regIndex];
            // Clamped at zero, since units placed with replaceUnit are not counted and the
            // register may already be low.
            if (ScriptVm.registers[slot] < 0) {
                ScriptVm.registers[slot] = (byte) 0;
            }
            if (count <= 0) {
                if (team == 0) {
                    hasUnits = false;
                    // When the player's last unit dies, selection moves to the first other squad
                    // still holding units.
                    for (byte other = (byte) 0; other < Game.squadCounts[0]; ++other) {
                        if (other == Game.activeSquad || !Game.squads[other].hasUnits) continue;
                        Game.activeSquad = other;
                        Game.focusOn(Game.squads[Game.activeSquad].centerX, Game.squads[Game.activeSquad].centerY, true);
                        break;
                    }
                    --Game.playerSquadsLeft;
                } else {
                    Game.removeSquad(this);
                }
            }
            Unit.globalAlarm = true;
            new StringBuffer().append("!! !! SDKScript.regCX[").append(slot).append("]: ").append(ScriptVm.registers[slot]).toString();
        }
    }

    private void recenter() {
        if (count == 0) {
            return;
        }
        short farX = -10000;
        short farY = -10000;
        short nearX = 10000;
        short nearY = 10000;
        for (int idx = 0; idx < count; ++idx) {
            if (units[idx].left > farX) {
                farX = units[idx].left;
            }
            if (units[idx].top > farY) {
                farY = units[idx].top;
            }
            if (units[idx].left < nearX) {
                nearX = units[idx].left;
            }
            if (units[idx].top < nearY) {
                nearY = units[idx].top;
            }
        }
        // Midpoint of the bounding box, e.g. x 10 and 30 give 20.
        centerX = (short) ((farX - nearX) / 2 + nearX);
        centerY = (short) ((farY - nearY) / 2 + nearY);
    }

    // Keeps the script registers that count the player's units of certain types in step
    private static void adjustCounter(int unitType, int team, int delta) {
        if (team == 0) {
            switch (unitType) {
                case 7:
                    ScriptVm.registers[14] += delta;
                    return;
                case 9:
                    ScriptVm.registers[15] += delta;
                    return;
                case 10:
                    ScriptVm.registers[31] += delta;
                    break;
                default:
                    break;
            }
            return;
        }
    }

    public final void clearUnits() {
        // occupied is set to null, so addUnit or removeUnit afterwards would fail.
        occupied = null;
        for (int idx = 0; idx < units.length; ++idx) {
            if (units[idx] == null) continue;
            units[idx].dispose();
            units[idx] = null;
        }
    }
}
