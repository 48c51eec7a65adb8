package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Unit extends Hitbox 
{
    private short recoverTimer = 0;

    private byte hitCount; // attacks made by an enemy unit; some types retreat after several

    //upgrade
    byte level = 0;
    short kills = 0;

    //morale
    public byte baseMorale = 100;

    private boolean hurt = false;
    public static boolean globalAlarm = false;
    private byte morale = 0;
    private boolean retreating = false;
    private byte moraleChecked = 0;

    public short range = 37;
    /**
     * Must equal range * range; it is recomputed in the constructor.
     */
    private short rangeSquared = 37 * 37;

    private Squad army = null;

    //LIVING VALUES, CHANGE DURING GAME
    public short health = 0, maxHealth;

    //constant values
    private byte offsetX, offsetY;

    //pathing
    public byte formationSlot; //position within its squad/formation
    private byte[] pathX = new byte[34];
    private byte[] pathY = new byte[34];
    byte pathLength;
    private byte pathIndex;

    byte stepTime; // time needed per movement step
    private int moveProgress;
    private byte buffTimer = -1;

    private boolean engaged;
    private short attackCooldown;

    /**
     * 0 idle, 1 moving, 2 retreating, 3 recovering.
     */
    private byte state; // 0 idle, 1 moving, 2 retreating, 3 recovering


    public byte type;

    //graphics
    SpriteSheet sprite, overlaySprite;//pointer to the sprite sheet used!

    private byte animation = 0;
    private byte animStep = 0, frame = 0;
    private long frameTime = 0;
    private byte targetAnim = 0;
    private byte desiredAnim = 0;

    byte palette = 0;

    byte overlayPalette;

    private byte overlayAnim;

    Building target = null;
    private boolean chasing;

    byte attackDamage;
    byte armor;

    private byte orderIndex;
    private byte orderStep;
    private boolean autoFight;

    Unit(final Squad army, final byte type) 
    {
        new StringBuffer().append("type: ").append(type).toString();
        this.type = type;
        this.orderIndex = -1;
        this.orderStep = -1;
        this.autoFight = false;
        this.palette = 0;
        this.overlayPalette = 0;
        Game.configureUnit(this);

        this.targetAnim = this.desiredAnim = 4;
        this.animation = 4;
        this.frame = 0;
        this.frameTime = 0L;
        this.animStep = 1;

        // overlaySprite, if any, is set by Game.configureUnit.
        if (overlaySprite != null) {
            overlayAnim = 4;
        }

        this.army = army;

        // Team 1 gets collisionType 1, which turns on the enemy AI in update().
        this.collisionType = army.team;

        this.state = 0;
        this.engaged = false;
        this.retreating = false;

        this.level = 0;
        this.kills = 0;

        // Computed after Game.configureUnit so it uses the configured range.
        this.rangeSquared = (short)(range * range);

        this.moraleChecked = 0;
    }

    /*
    * setSlot
    * Sets unit's formation offset, position and resets it's movement.
    * @param	byte	slot	refers to a  number in Squad.offsets
    */
    final void setSlot(final byte slot) {
        this.formationSlot = slot;

        //set unit to it's position
        centerX = (short) (army.centerX + Squad.offsets[slot][0]);
        centerY = (short) (army.centerY + Squad.offsets[slot][1]);

        //calculate offset within it's own tile
        offsetX = (byte) ((Squad.offsets[slot][0] + 5) % 10);
        offsetY = (byte) ((Squad.offsets[slot][1] + 5) % 10);
        if (offsetX < 0) {
            offsetX += 10;
        }
        if (offsetY < 0) {
            offsetY += 10;
        }

        pathLength = 0;
        state = 0;
    }

    /*
	paint
	Paints the unit with its overlay, health bar and upgrade marks.
	@param	Graphics	g
    */

    final void paint(final Graphics g) {

        int x,y;
        x = centerX-Game.viewX;
        y = centerY-Game.viewY;

        sprite.currentBitmap = palette;
        // Each frame takes 5 entries in animFrames: part index, x offset, y offset, and two more
        // not read here.
        sprite.drawParts(sprite.animFrames[animation][frame*5], g, x + sprite.animFrames[animation][1+frame*5], y + sprite.animFrames[animation][2+frame*5]);

        if (overlaySprite != null) {
            overlaySprite.currentBitmap = overlayPalette;
            overlaySprite.drawParts(overlayAnim, g, x, y);
        }

        //health bar
        if (health < maxHealth) {
            g.setColor(0x00ff00);
            // Bar width is health scaled to 15 px. Example: 20 of 60 health draws 5 px. The
            // outline colour shows the team.
            g.fillRect(x - 7, y - 10, (health * 15) / maxHealth, 2);
            if (army.team == 0) {
                g.setColor(0x0000ff);
            } else {
                g.setColor(0xff0000);
            }
            g.drawRect(x - 7, y - 10, 15, 2);
        }
        //draw upgrade status
        switch (level) {
            // No break: level 2 draws its two marks and then falls through to the level 1 mark.
            case 2:
                g.setColor(0xff7733);
                g.drawLine(x + 10, y - 10 + 2, x + 10 + 3, y - 10 + 2 + 3);
                g.drawLine(x + 10 + 3, y - 10 + 2 + 3, x + 10 + 6, y - 10 + 2);
                g.setColor(0xffff00);
                g.drawLine(x + 10, y - 10 + 3, x + 10 + 3, y - 10 + 3 + 3);
                g.drawLine(x + 10 + 3, y - 10 + 3 + 3, x + 10 + 6, y - 10 + 3);

            case 1:
                g.setColor(0xffff00);
                g.drawLine(x + 10, y - 10, x + 10 + 3, y - 10 + 3);
                g.drawLine(x + 10 + 3, y - 10 + 3, x + 10 + 6, y - 10);
        }
    }

    /**
     * update
     * updates: movement, animation, pathfinding and the fighting AI
     * @param time	current time, passed on to missiles
     * @param timePassed	time passed from last frame
     */
    final void update(final long time, final int timePassed, final boolean grehl) {

        // A dead unit is taken out of its squad before anything else runs.
        if (health <= 0) {
            army.removeUnit(this);
            return;
        }

        boolean rotates = false;
        if (buffTimer >= 0) buffTimer--;

        this.frameTime += timePassed;

        switch (type) {
            case 9:
            case 10:
            case 22:
            case 23:

                rotates = true;
        }

        // Types 9, 10, 22 and 23 step the turn animation (8) every 60 ms; everything else steps
        // every 1000 ms. The % keeps the leftover time.
        if (rotates && animation == 8 && frameTime > 60) {

            frame += animStep;

            frameTime %= 60;
        } else if (frameTime > 1000) {

            frame += animStep;

            frameTime %= 1000;
        }

        // animStep may be -1, so the frame wraps at both ends of animLength.
        if (frame < 0) {
            frame = (byte) (sprite.animLength[animation] - 1);
        }
        if (frame == sprite.animLength[animation]) {
            frame = 0;
        }

        //AI
        enemyAi:
        if (collisionType == 1) {


            byte moraleNum = (byte) (ScriptVm.registers[15] + ScriptVm.registers[31]);

            if (autoFight && (ScriptVm.registers[2] < 5 || ScriptVm.registers[0] == 0)) {
                autoFight = false;
            }

            if (buffTimer == 0) {
                // buffTimer counts updates; at 0 it undoes the /3 applied on retreat. Integer
                // division loses the remainder: 10 / 3 = 3, times 3 gives 9.
                stepTime *= 3;
            }

            //handle recovering after a retreat; nothing else is done until it ends
            if (state == 3) {
                recoverTimer -= timePassed;
                if (recoverTimer < 0) {
                    state = 0; //backto normal
                    engaged = false;
                    pathLength = 0;
                    pathIndex = 0;
                    morale = 100;
                    if (buffTimer > 0) stepTime *= 3;
                    if (moraleChecked == 0) {
                        // Heals 20% of maxHealth, capped at maxHealth. Example: maxHealth 50 adds
                        // 10.
                        health += maxHealth * 20 / 100;
                        if (health > maxHealth) {
                            health = maxHealth;
                        }
                    }
                    if (!army.locked) {
                        planRoute(army.targetX, army.targetY);
                    }
                } else {
                    // While recovering, the rest of the enemy AI is skipped, but movement and
                    // shooting below still run.
                    break enemyAi;
                }
            }

            //morale checks
            //this part decides if soldier will run to safety.
            if (moraleChecked == 0 && !retreating && (hurt || globalAlarm) && this.type != 21) {
                moraleChecked++;
                // Morale scales with healthLeft relative to healthTotal, minus 10 per point of
                // moraleNum. At 25 or below the unit flees. Because moraleChecked is only ever
                // raised, this runs at most once per unit.
                morale = (byte) ((baseMorale * army.healthLeft) / army.healthTotal);
                morale -= 10 * moraleNum;
                if (morale <= 25) {

                    retreatToBase();

                    retreating = true;
                    stepTime /= 3;
                    buffTimer = 20;
                    
                }
                hurt = false;
            }

            // follow the scripted orders, or look for a cell to go to
            if (pathLength == 0) {
                if (orderIndex != -1) {
                    // orderStep starts at -1 (see order()), so the first increment selects step 0.
                    // Going past routeLengths ends the orders and locks the squad.
                    this.orderStep++;
                    //check if END OF LINE OF ORDERS.
                    if (orderStep > Game.routeLengths[orderIndex]) {

                        army.locked = true;

                        orderIndex = -1;
                        orderStep = -1;

                    }
                    //this was last order

                    else if (orderStep == Game.routeLengths[orderIndex]) {

                        if (!autoFight) {
                            army.locked = true;
                            orderIndex = -1;
                            orderStep = -1;
                        } else {
                            // With autoFight the order list loops back to its first point instead
                            // of ending.
                            orderStep = 0;
                            planRoute(Game.routeX[orderIndex][orderStep], Game.routeY[orderIndex][orderStep]);
                        }

                    } else {
                        planRoute(Game.routeX[orderIndex][orderStep], Game.routeY[orderIndex][orderStep]);
                    }


                }
                else if (army.locked && !engaged) {

                    //try to find nearest enemy claim
                    int cell = 0;
                    switch (type) {
                        case 21 :
                            cell = Game.findNearestCell(centerX, centerY, 6, false, this);
                            if (cell == -1) {//try to claim something
                                cell = Game.findNearestCell(centerX, centerY, 0, true, this);

                            }

                            break;
                        case 22 :
                            cell = Game.findNearestCell(centerX, centerY, 0, true, this);
                            break;
                        default :
                            cell = Game.findNearestCell(centerX, centerY, -1, true, this);

                    }
                    if (cell != -1) {
                        // findNearestCell packs x into the high 16 bits and y into the low 16
                        // bits, with -1 for none. Example: (5 << 16) | 7 routes to 5, 7.
                        planRoute((short) (cell >> 16), (short)cell);
                    }
                }
            }


        }//end of enemy AI





        if (pathLength != 0 || chasing) {
            moveProgress += timePassed;
        }

        int directionX = 0, directionY = 0;

        if (chasing) {
            boolean targetKilled = false;

            // A chaser whose target is already gone explodes at once.
            if (target == null) {
                targetKilled = true;
            } else {
                if (target.health <= 0) {
                    target = null;
                    chasing = false;
                    engaged = false;

                } else if (moveProgress > stepTime) {
                    if (target.centerX > centerX) {
                        directionX = 1;
                    } else if (target.centerX < centerX) {
                        directionX = -1;
                    }
                    if (target.centerY > centerY) {
                        directionY = 1;
                    } else if (target.centerY < centerY) {
                        directionY = -1;
                    }
                    desiredAnim = Game.lookupDirection(directionX, directionY, desiredAnim);
                    targetAnim = desiredAnim;
                    centerX += directionX;
                    centerY += directionY;
                    moveProgress -= stepTime;
                    //close enough to the target: blow up
                    if (Game.approxDistance(target.centerX - centerX, target.centerY - centerY) < 10) {
                        targetKilled = true;
                    }
                }
            }




            if (targetKilled) {
                // The detonation deals the unit's remaining health as damage to squads
                // 0..squadCounts[0]-1 and to every building within 32. It then deals the same to
                // itself, which drops health to 0, so the next update removes it.
                int blastRadius = 32;
                for (int i = 0; i < Game.squadCounts[0]; i++) {

                    final Squad squad = Game.squads[i];
                    for (int j = 0; j < squad.count; j++) {
                        final Unit unit = squad.units[j];
                        final int dist = Game.approxDistance(unit.centerX - centerX, unit.centerY - centerY);

                        if (dist <= blastRadius) {
                            unit.takeDamage(health);
                        }
                    }
                }
                //set target dead too
                for (int i = 0; i < Game.cells.length; i++) {
                    Building n = Game.cells[i];
                    if (n == null) continue;
                    if (Game.approxDistance(n.centerX - centerX, n.centerY - centerY) <= blastRadius) {
                        n.takeDamage(health);
                    }

                }
                takeDamage(health);

               }
        } else if (pathIndex < pathLength - 1) {
            // stepTime is the milliseconds spent per one-pixel step; leftover time carries over
            // in moveProgress.
            if (moveProgress > stepTime) {
                directionX = pathX[pathIndex + 1] - pathX[pathIndex];
                directionY = pathY[pathIndex + 1] - pathY[pathIndex];
                centerX += directionX;
                centerY += directionY;

                moveProgress -= stepTime;
                // Pixel position of the next tile: tile * 10 plus the in-tile offset, e.g. tile 4
                // with offset 8 is x = 48. The unit is snapped there on overshoot, and pathIndex
                // only advances on that snap.
                final short x = (short)(pathX[pathIndex + 1] * 10 + offsetX);
                final short y = (short)(pathY[pathIndex + 1] * 10 + offsetY);
                if (directionX > 0 && this.centerX > x) {
                    this.centerX = x;
                    pathIndex++;
                } else if (directionX < 0 && this.centerX < x) {
                    this.centerX = x;
                    pathIndex++;
                } else if (directionY < 0 && this.centerY < y) {
                    this.centerY = y;
                    pathIndex++;
                } else if (directionY > 0 && this.centerY > y) {
                    this.centerY = y;
                    pathIndex++;
                }
            }
        } else if (pathLength != 0) {
            //END of path.
            pathLength = 0;

            if (type == 21 && target != null) {
                chasing = true;
                engaged = true;
                state = 1;
            } else {
                if (state == 2) {
                    // After a retreat the unit waits 3000 ms in state 3. The early return skips
                    // fighting for this update.
                    recoverTimer = 3000;
                    state = 3;
                    targetAnim = desiredAnim;
                    if (animation != targetAnim) {
                        animation = targetAnim;
                        frame = 0;
                        animStep = 1;
                        frameTime = 0L;
                    }
                    return;
                } else {
                    state = 0;
                }
            }



        }


        findUnit:
        if (attackCooldown <= 0 && type!=21) {
            int start, stop;
            // Team 0 looks for targets in squads from index 2 on; team 1 looks in squads from
            // index 0.
            if (army.team == 0) {
                start = 2;
                stop = 2 + Game.squadCounts[1];
            } else {
                start = 0;
                stop = Game.squadCounts[0];
                
            }

            //FIGHTING
            for (int i = start; i < stop; i++) {
                final Squad squad = Game.squads[i];

                final Unit[] units = squad.units;
                for (int j = 0, length = squad.count; j < length; j++) {
                    final Unit unit = units[j];

                    final int bigDistX = unit.centerX - centerX;
                    final int bigDistY = unit.centerY - centerY;
                    // Squared distances avoid a square root. Example: range 37 gives 1369.
                    if (bigDistX * bigDistX + bigDistY * bigDistY <= rangeSquared) {
                        //angle

                        switch (type) {

                            // Types 9 and 23 never turn to aim; types 22 and 10 turn only the
                            // overlay.
                            case 9 :
                            case 23 :
                                break;
                            case 22 :
                            case 10 :

                                overlayAnim = Game.lookupDirection(bigDistX, bigDistY, overlayAnim);
                                break;
                            default :
                                desiredAnim = Game.lookupDirection(bigDistX, bigDistY, desiredAnim);
                                targetAnim = desiredAnim;
                        }

                        int attacktype = 0;

                        if (type == 8) {
                            attackCooldown = 1500;
                            attacktype = 2;
                        } else {
                            attackCooldown = 500;
                            attacktype = 1;
                        }
                        
                            // Cooldown shrinks by levelConfigs[level][0] percent. Example: 500
                            // with 20 gives 400.
                            attackCooldown = (short)(attackCooldown - (attackCooldown * Game.levelConfigs[level][0]) / 100);

                        byte power = (byte)Game.levelConfigs[level][1];
                        // The missile damage is the shooter's attackDamage minus the target's
                        // armor.
                        Missile.spawn((byte) attacktype, (byte) (attackDamage - unit.armor), time, this, unit, power);





                        if (army.team == 0&& level < 2) {
                            kills++;

                            // Each shot counts as a kill; the unit upgrades once kills exceed the
                            // threshold of the next level.
                            if (kills > Game.levelThresholds[level + 1]) {
                                upgrade();
                            }
                        } else if (army.team == 1) {
                            hitCount++;
                            if ((type == 23 || type == 22) && hitCount > 5) {
                                retreating = false;
                                retreatToBase();
                                hitCount = 0;
                            }
                        }

                        engaged = true;

                        // Only one shot per cooldown. Leaving by break skips the reset of engaged
                        // below.
                        break findUnit;
                    }
                }
            }
            engaged = false;
        }


        findCell:
        if (army.team != 0&& attackCooldown <= 0 && type != 21) {


            final Building[] cells = Game.cells;

            for (int i = 0; i < cells.length; i++) {
                // Buildings with a negative type are skipped.
                if (cells[i].type < 0) {
                    continue;
                }
                final Hitbox object = cells[i];


                final int differX = object.centerX - centerX;
                final int differY = object.centerY - centerY;
                if (differX * differX + differY * differY <= rangeSquared) {
                    //angle

                    switch (type) {

                        case 9 :
                        case 23 :
                            break;
                        case 22 :
                        case 10 :

                            overlayAnim = Game.lookupDirection(differX, differY, overlayAnim);
                            break;
                        default :
                            desiredAnim = Game.lookupDirection(differX, differY, desiredAnim);
                            targetAnim = desiredAnim;
                    }
                    int attacktype = 0;
                    switch (type) {

                        case 23 :
                            attackCooldown = 1500;
                            attacktype = 2;
                            break;


                        case 22 :
                        case 10 :
                            attacktype = 3;
                            attackCooldown = 2000;
                            break;

                        default :
                            attacktype = 1;
                            attackCooldown = 500;
                    }




                    attackCooldown = (short)(attackCooldown - (attackCooldown * Game.levelConfigs[level][0]) / 100);
                    byte power = (byte)Game.levelConfigs[level][1];
                    Missile.spawn((byte) attacktype, attackDamage, time, this, object, power);

                    if (army.team == 0&& level < 2) {
                        kills++;

                        if (kills > Game.levelThresholds[level + 1]) {
                            upgrade();
                        }
                    } else if (army.team == 1) {
                        hitCount++;
                        if ((type == 23 || type == 22) && hitCount > 5) {
                            retreating = false;
                            retreatToBase();
                            hitCount = 0;
                        }
                    }


                    engaged = true;
                    break findCell;
                }

            }

            engaged = false;

        }

        switch (state) {
            case 0:

                if (animation != 8&&animation != this.targetAnim) {
                    animation = targetAnim;
                    frame = 0;
                    animStep = 1;
                    frameTime = 0L;
                } else if (animation == 8 &&frame == targetAnim) {
                    animation = targetAnim;
                    frame = 0;
                    animStep = 1;
                    frameTime = 0L;
                }
                break;

            case 1:
            case 2:
                switch (type) {
                    case 9:
                    case 10:
                    case 22:
                    case 23:

                        if (animation == 8) {
                            // During animation 8 the current frame doubles as the facing, so the
                            // turn ends once the frame index reaches desiredAnim.
                            targetAnim = frame;
                            if (targetAnim == desiredAnim) {
                                animation = targetAnim;
                                frame = 0;
                                animStep = 1;
                                frameTime = 0L;
                            }
                        } else {
                            desiredAnim = Game.lookupDirection(directionX, directionY, targetAnim);

                            if (targetAnim != desiredAnim && animation != 8) {
                                final int diff = targetAnim - desiredAnim;
                                final int step = diff < 0 ? -1 : 1;


                                animStep = 1;//move forward
                                if (diff > -4 && step == -1) {
                                    animStep = 1;
                                }
                                if (diff < -4 && step == -1) {
                                    animStep = -1;
                                }
                                if (diff < 4 && step == 1) {
                                    // Rotation picks a frame direction: forward when desiredAnim
                                    // is 1 to 3 ahead of targetAnim or more than 4 behind,
                                    // backward when 1 to 3 behind or more than 4 ahead. A gap of
                                    // exactly 4 keeps the forward step set above.
                                    animStep = -1;
                                }//move backwards
                                if (diff > 4 && step == 1) {
                                    animStep = 1;
                                }

                                animation = 8;
                                frame = targetAnim;
                                frameTime = 0L;

                            }
                        }
                    break;
                default :
                    if (!engaged) {
                        desiredAnim = Game.lookupDirection(directionX, directionY, desiredAnim);
                        targetAnim = desiredAnim;

                    }
                    // Walking animations sit 8 above the facing direction.
                    if (animation != targetAnim+8) {
                        animation = (byte) (targetAnim+8);
                        frame = 0;
                        animStep = 1;
                        frameTime = 0L;
                    }

                }
        }
        // The cooldown may go below zero; any value of 0 or less allows a shot.
        if (attackCooldown > 0) {
            attackCooldown -= timePassed;
        }
    }

    /**
     * upgrade unit
     */
    final void upgrade() {
        // Level never goes above 2.
        if (level >= 2) {
            return;
        }
        level++;
        // maxHealth and stepTime grow by the percentages for the new level, then health is
        // refilled. Example: maxHealth 40 at 25% becomes 50.
        maxHealth += (maxHealth * Game.levelConfigs[level][2]) / 100;
        stepTime += (stepTime * Game.levelConfigs[level][3]) / 100;
        health = maxHealth;
        }

    /*
    * planRoute
    * Calculates path to target from current position, using micro pathfinding.
    * Find cell collision at path and sets new target slightly differently if
    * contact would be made.
    * @param	short	destX	target
    * @param	short	destY	as above
    */
    final void planRoute(short destX, short destY) {
        int x = destX + Squad.offsets[formationSlot][0];
        int y = destY + Squad.offsets[formationSlot][1];

        //micro pathfinding takes place here
        if (Game.isBlocked(x, y)) {

            destX = (short) (destX + offsetX);
            destY = (short) (destY + offsetY);

            // step back towards the unit until the tile is passable
            while (PathFinder.costMap[(destY / 10)][destX / 10] > 1) {
                int diffX = (centerX - destX) / 2;
                int diffY = (centerY - destY) / 2;
                if (diffX == 0 && diffY == 0) {
                    //stuck
                    break;
                }
                destX += diffX;
                destY += diffY;
            }

            x = destX;
            y = destY;

            }


        int curx = centerX / 10;
        int cury = centerY  / 10;

        int goalX;
        int goalY;

        // If the slot target lies in the unit's own tile, fall back to the unshifted destination
        // tile.
        if (x / 10 == curx && y / 10 == cury) {
            goalX = destX / 10;
            goalY = destY / 10;
        } else {
            goalX = x / 10;
            goalY = y / 10;
            }



        // An impassable destination leaves the current path and state untouched.
        if (PathFinder.costMap[goalY][goalX] > 1) {
            return;
        }

        int length;
        if ((length = PathFinder.findPath(curx, cury, goalX, goalY)) > 0) {
            pathLength = (byte) (length - 1);
            pathIndex = 0;

            // PathFinder's arrays are read back to front and entry 0 is skipped. That is why
            // pathLength is one less than the returned length, and pathX[0] is the first tile to
            // walk from.
            for (int i = pathLength; i > 0; i--) {

                pathX[pathLength - i] = PathFinder.pathX[i];
                pathY[pathLength - i] = PathFinder.pathY[i];

            }



            state = 1;



        }

    }

    /**
     * takeDamage
     * takes damage, sets whether unit has been hurt or not.
     *
     */

    public final void takeDamage(int damage) {
        // Every hit deals at least 1. The squad's healthLeft loses only the damage actually taken:
        // health 5 hit for 8 removes 8, then adds back 3.
        if (damage <= 0) {
            damage = 1;
        }
        health -= damage;
        army.healthLeft -= damage;
        if (health < 0) {
            army.healthLeft -= health;
            health = 0;
        }
        // Marks the unit for the one-time morale check in update().
        hurt = true;
    }

    /**
     * Sends the unit towards a safe point, if there is one.
     */
    private void retreatToBase() {
        int id = Game.pickSafePoint();
        // Without a safe point the unit keeps its current route and state.
        if (id == -1) {
            return;
        }

        planRoute(Game.hotspots[id][0], Game.hotspots[id][1]);
        new StringBuffer().append("id ").append(id).toString();
        // Set after planRoute, which sets state 1 on success, so the retreat state wins. It is set
        // even when no route was found.
        state = 2;
    }

    public final short getHitX() {
        return centerX;
    }

    public final short getHitY() {
        return centerY;
    }

    public final short getLaunchX() {
        return centerX;
    }

    public final short getLaunchY() {
        return centerY;
    }

    public final void order(final byte orderID, final boolean aggressive) {
        orderIndex = orderID;
        orderStep = -1;
        autoFight = aggressive;
        army.locked = false;
        // Clearing the path makes the next update pick up the first order step.
        pathLength = 0;
    }

    /*
	* dispose
	* Takes the unit off the game, dereferencing every used element.
	*/
    public final void dispose() {
        sprite = null;
        overlaySprite = null;
        pathX = null;
        pathY = null;
        if (target != null) {
            target.disable();
            target = null;
        }
        army = null;
        System.gc();
        disposed = true;
    }

}
