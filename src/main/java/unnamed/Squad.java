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
    short healthTotal = 0;
    Unit[] units;
    byte count;
    byte team;
    short healthLeft = 0;
    short startX;
    short startY;
    short targetX;
    short targetY;
    short centerX;
    short centerY;

    byte id;
    byte slot;
    boolean locked;
    public boolean[] occupied = new boolean[]{false, false, false, false, false};
    boolean hasUnits;

    Squad(byte team, byte id, byte slot, short spawnIndex) {
        centerX = Game.hotspots[spawnIndex][0];
        centerY = Game.hotspots[spawnIndex][1];
        targetX = centerX;
        targetY = centerY;
        startX = centerX;
        startY = centerY;
        this.team = team;
        units = new Unit[5];
        count = 0;
        this.id = id;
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

            ++ScriptVm.registers[slot];

            // Takes the lowest free formation place; if none is free the unit gets place 0.
            byte place = 0;
            for (byte idx = 0; idx < 5; ++idx) {
                if (!occupied[idx]) {
                    place = idx;
                    occupied[idx] = true;
                    break;
                }
            }
            unit.setSlot(place);

            ++count;
            hasUnits = true;
            if (team == 0) {
                ++Game.unitsRecruited;
                recenter();
            }
            healthLeft = (short) (healthLeft + unit.maxHealth);
            healthTotal = (short) (healthTotal + unit.maxHealth);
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
            int markerX = units[idx].centerX - 3 - Game.viewX;
            int markerY = units[idx].centerY - 16 - Game.viewY;
            int color = Game.activeSquad == 0 ? 13565745 : 1684718;
            Bootstrap.fillTriangle(markerX, markerY, markerX + 3, markerY + 4, markerX + 6, markerY, color);
        }
    }

    final void updateAll(long time, int timePassed, boolean flag) {
        for (int idx = 0; idx < count; ++idx) {
            units[idx].update(time, timePassed, true);
        }
        recenter();
    }

    final void paint(Graphics g) {
        for (int idx = 0; idx < count; ++idx) {
            units[idx].paint(g);
        }
    }

    public final void removeAt(int idx) {
        removeUnit(units[idx]);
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
                    // Enemy unit types start at 20, which indexes unitBonuses.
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
                    Game.addEffect(unit.centerX, unit.centerY, 0xFFFF00);
                    if (Game.vibrationOn) {
                        SoundPlayer.vibrate(700);
                    }
                    break;
                default:
                    Game.addEffect(unit.centerX, unit.centerY, 0xFF0000);
            }
            // Subtracts the remaining value, not the full value, so healthTotal tracks what is
            // still alive.
            healthTotal = (short) (healthTotal - unit.health);
            units[idx].dispose();
            units[idx] = null;
            // Shifts later units down to keep the array packed in [0, count).
            for (int i = idx; i < count - 1; ++i) {
                units[i] = units[i + 1];
            }
            --count;
            units[count] = null;
            --ScriptVm.registers[slot];
            // Clamped at zero, since units placed with replaceUnit are not counted and the
            // register may already be low.
            if (ScriptVm.registers[slot] < 0) {
                ScriptVm.registers[slot] = 0;
            }
            if (count <= 0) {
                if (team == 0) {
                    hasUnits = false;
                    // When the player's last unit dies, selection moves to the first other squad
                    // still holding units.
                    for (byte other = 0; other < Game.squadCounts[0]; ++other) {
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
            if (units[idx].centerX > farX) {
                farX = units[idx].centerX;
            }
            if (units[idx].centerY > farY) {
                farY = units[idx].centerY;
            }
            if (units[idx].centerX < nearX) {
                nearX = units[idx].centerX;
            }
            if (units[idx].centerY < nearY) {
                nearY = units[idx].centerY;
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
