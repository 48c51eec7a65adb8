/*
 * Keeps a fixed pool of twenty projectiles that fly from a firing unit toward a target unit, deal
 * damage on arrival, then play an impact animation. launch claims the first free slot and sets
 * speed, direction and stopping distance. updateAll then moves each live slot through flight,
 * impact and explosion back to free, using the time since the slot's start. drawAll renders each
 * slot by state and kind, offset by the shared Game.view scroll. initPool must run first, since
 * all three index pool directly.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Shot {
    /**
     * Twenty reusable slots; state 0 marks a slot that launch may take, and every static method
     * walks indices 0 to 19 with no null checks.
     */
    static Shot[] pool;
    /**
     * Frame 0 is overwritten on each draw of an in-flight shot with normalImage or specialImage,
     * chosen by the target's side.
     */
    public static SpriteSheet launcherSheet;
    public static Image specialImage;
    public static Image normalImage;
    /**
     * Impact animation for kinds 2 and 3, shown at the target point one frame per 200 ms for seven
     * frames.
     */
    public static SpriteSheet effectSheet;
    public static Image trailImage;
    private int kind;
    // 0 = free slot, 1 = in flight, 2 = impact, 3 = exploding
    private int state;
    /**
     * Launch time while in flight; reset to the impact time so the effect frames count from zero.
     */
    private long startTime;
    private int originX;
    private int originY;
    private int curX;
    private int curY;
    /**
     * Arc height for kind 2, drawn as a lift of arcVelY/5 pixels; flight ends when it falls to
     * zero or below, and other kinds hold it at 0.
     */
    private int arcVelY;
    private int targetX;
    private int targetY;
    /**
     * Velocity in pixels per second on each axis, scaled so its length is about speed.
     */
    private int dirX;
    private int dirY;
    /**
     * Amount added to arcVelY per update, itself changed by gravity; only kind 2 sets these.
     */
    private int arcVelStep;
    private int gravity;
    private int speed;
    /**
     * Distance short of the target at which the shot stops, also the length of the drawn streak.
     */
    private int stopOffset;
    private int damage;
    /**
     * Travel distance after which kinds 1 and 3 reach impact.
     */
    private int maxRange;
    /**
     * Counts updates while in flight; during the effect it holds the current animation frame.
     */
    private int ticks;
    private Unit target;
    /**
     * Last five positions for kinds 2 and 3, oldest at index 0; trailVy keeps each point's arc
     * height.
     */
    private int[] trailX;
    private int[] trailY;
    private int[] trailVy;
    private int trailCount;


    /**
     * Must run before launch, updateAll or drawAll; replaces any shots already in the pool.
     */
    static void initPool() {
        pool = new Shot[20];
        for (int slot = 0; slot < 20; slot++) {
            pool[slot] = new Shot();
            pool[slot].state = 0;
        }
    }


    static void drawAll( Graphics graphics ) {
        for ( int slot = 0; slot < 20; slot++ ) {
            Shot shot;
            if ( ( shot = pool[ slot ] ).state != 0 ) {
                // Turns world coordinates into screen ones; each shape is skipped unless its point
                // lies within view.left..176 by view.top..208.
                final int offsetX = Game.view.left - Game.view.scrollX;
                final int offsetY = Game.view.top - Game.view.scrollY;
                switch ( shot.state ) {
                case 1:
                    // Aim angle from origin toward target, used to pick the launcher frame.
                    final int angle = MathUtil.angle( -( shot.originX - shot.targetX ), -( shot.originY - shot.targetY ), 0 );
                    if ( shot.target.side == 0 ) {
                        launcherSheet.frames[ 0 ] = normalImage;
                    } else {
                        launcherSheet.frames[ 0 ] = specialImage;
                    }
                    // Streak vector of length about stopOffset along the path: with dx 30, dy 40
                    // and a distance of 50, kind 1 gets dirX 93 and dirY 124, so stepX is
                    // 20*93/156 = 11 and stepY is 20*124/156 = 15.
                    final int stepX = shot.stopOffset * shot.dirX / shot.speed;
                    final int stepY = shot.stopOffset * shot.dirY / shot.speed;
                    switch ( shot.kind ) {
                    case 2:
                    case 3:
                        // smoke trail: older points get fewer and smaller puffs
                        int arm = 50;
                        for ( int idx = shot.trailCount - 1; idx >= 0; idx-- ) {
                            // The newest point gets the most puffs: with five points, idx 4 gives
                            // 4 puffs and idx 0 gives none.
                            final int puffs = idx * 5 / shot.trailCount;
                            final int tx = shot.trailX[ idx ] + offsetX;
                            final int ty = shot.trailY[ idx ] + offsetY - shot.trailVy[ idx ] / 5;
                            if ( tx >= Game.view.left && tx <= 176 && ty >= Game.view.top && ty <= 208 ) {
                                for ( int n = 0; n < puffs; n++ ) {
                                    final int gray = ( Game.random.nextInt() & 0x3F ) + 192;
                                    graphics.setColor( gray, gray, gray );
                                    // Half-length of each puff cross, e.g. arm 50 and 4 puffs give
                                    // 2 px; arm drops by 5 for each visible point.
                                    final int half = arm * puffs / 100;
                                    // nextInt() % 8 can be negative, so puffs scatter from -7 to 7
                                    // pixels around the point.
                                    final int px = tx + Game.random.nextInt() % 8;
                                    final int py = ty + Game.random.nextInt() % 8;
                                    graphics.drawLine( px - half, py - half, px + half, py + half );
                                    graphics.drawLine( px - half, py + half, px + half, py - half );
                                }
                                if ( arm > 0 ) {
                                    arm -= 5;
                                }
                            }
                        }
                        break;
                    }
                    // Colour shared by the kind 1 streak and the kind 3 body; kind 2 sets its own.
                    graphics.setColor( 16777215 );
                    switch ( shot.kind ) {
                    case 1:
                        // Kind 1 is culled on the streak's midpoint and drawn as a line one step
                        // ahead of the current point.
                        if ( shot.curX + offsetX + stepX / 2 >= Game.view.left && shot.curX + offsetX + stepX / 2 <= 176 && shot.curY + offsetY + stepY / 2 >= Game.view.top && shot.curY + offsetY + stepY / 2 <= 208 ) {
                            graphics.drawLine( shot.curX + offsetX, shot.curY + offsetY, shot.curX + stepX + offsetX, shot.curY + stepY + offsetY );
                            break;
                        }
                        break;
                    case 2:
                        // Kind 2 is lifted by arcVelY/5 pixels, the same lift its trail points
                        // use.
                        if ( shot.curX + offsetX >= Game.view.left && shot.curX + offsetX <= 176 && shot.curY + offsetY - shot.arcVelY / 5 >= Game.view.top && shot.curY + offsetY - shot.arcVelY / 5 <= 208 ) {
                            graphics.setColor( 3381555 );
                            graphics.fillArc( shot.curX + offsetX - 1, shot.curY + offsetY - 1 - shot.arcVelY / 5, 2, 2, 0, 360 );
                            break;
                        }
                        break;
                    case 3:
                        if ( shot.curX + offsetX >= Game.view.left && shot.curX + offsetX <= 176 && shot.curY + offsetY >= Game.view.top && shot.curY + offsetY <= 208 ) {
                            graphics.fillRect( shot.curX - 2 + offsetX, shot.curY - 2 + offsetY, 4, 4 );
                            // Line from one step behind to two steps ahead of the body.
                            graphics.drawLine( shot.curX - stepX + offsetX, shot.curY - stepY + offsetY, shot.curX + ( stepX << 1 ) + offsetX, shot.curY + ( stepY << 1 ) + offsetY );
                            break;
                        }
                        break;
                    }
                    // The launcher shows only before the first flight update, since updateAll
                    // increments ticks on each pass.
                    if ( shot.ticks < 1 ) {
                        launcherSheet.drawAngled( angle, graphics, shot.originX + offsetX, shot.originY + offsetY );
                        launcherSheet.setFrame( angle, 1 );
                        break;
                    }
                    break;
                case 2:
                case 3:
                    // Kind 1 has no effect animation; kinds 2 and 3 show frame ticks at the target
                    // point until frame 7.
                    if ( shot.kind != 1 && shot.ticks < 7 ) {
                        effectSheet.drawFrame( shot.ticks, graphics, shot.targetX + offsetX, shot.targetY + offsetY );
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Advances every live slot with now as the current time in milliseconds; positions come from
     * total time since startTime, so fewer updates do not change where a shot is.
     */
    static void updateAll( final long now ) {
        for ( int slot = 0; slot < 20; slot++ ) {
            Shot shot;
            if ( ( shot = pool[ slot ] ).state != 0 ) {
                switch ( shot.state ) {
                case 1:
                    final int elapsed = ( int )( now - shot.startTime );
                    // Kinds 1 and 3 stop once speed times elapsed seconds reaches maxRange; with
                    // speed 64 and maxRange 95 this trips at 1485 ms, since 1484*64/1000 is 94.
                    if ( shot.kind != 2 && elapsed * shot.speed / 1000 >= shot.maxRange ) {
                        shot.state = 2;
                        shot.ticks = 0;
                        shot.startTime = now;
                        break;
                    }
                    // Kind 2 ignores range and ends only when its arc height falls back to zero.
                    if ( shot.kind == 2 && shot.arcVelY <= 0 ) {
                        shot.state = 2;
                        shot.ticks = 0;
                        shot.startTime = now;
                        break;
                    }
                    shot.curX = shot.originX + shot.dirX * elapsed / 1000;
                    shot.curY = shot.originY + shot.dirY * elapsed / 1000;
                    if ( shot.kind == 2 && shot.arcVelY > 0 ) {
                        // Both grow by total elapsed time, not time since the last update, so the
                        // arc depends on update rate: with updates at 100 and 200 ms, arcVelY goes
                        // 1 to 5 while the step stays 40 (-7*100/1000 truncates to 0), then gains
                        // 8 to reach 13 as the step drops to 39.
                        shot.arcVelY += shot.arcVelStep * elapsed / 1000;
                        shot.arcVelStep += shot.gravity * elapsed / 1000;
                    } else {
                        shot.arcVelY = 0;
                    }
                    if ( shot.kind == 2 || shot.kind == 3 ) {
                        // When all five slots are used, the oldest point is shifted out so the
                        // newest is always last.
                        if ( shot.trailCount >= shot.trailX.length ) {
                            for ( int idx = 0; idx < shot.trailCount - 1; idx++ ) {
                                shot.trailX[ idx ] = shot.trailX[ idx + 1 ];
                                shot.trailY[ idx ] = shot.trailY[ idx + 1 ];
                                shot.trailVy[ idx ] = shot.trailVy[ idx + 1 ];
                            }
                            shot.trailCount--;
                        }
                        shot.trailX[ shot.trailCount ] = shot.curX;
                        shot.trailY[ shot.trailCount ] = shot.curY;
                        shot.trailVy[ shot.trailCount ] = shot.arcVelY;
                        shot.trailCount++;
                    }
                    shot.ticks++;
                    break;
                case 2:
                    switch ( shot.kind ) {
                    case 1:
                        // ticks is 0 on entry to state 2, so the hit lands once.
                        if ( shot.ticks == 0 ) {
                            shot.target.takeDamage( shot.damage );
                            break;
                        }
                        break;
                    case 2:
                        // The area is centred on the target point captured at launch, not on the
                        // unit's current position.
                        if ( shot.ticks == 0 ) {
                            shot.strikeArea( 16, shot.targetX, shot.targetY );
                        }
                        shot.state = 3;
                        break;
                    case 3:
                        if ( shot.ticks == 0 ) {
                            shot.strikeArea( 32, shot.targetX, shot.targetY );
                        }
                        shot.state = 3;
                        break;
                    }
                    // falls through: the slot is released once the effect frames have played
                case 3:
                    // Kind 1 frees its slot in the same update as its hit.
                    if ( shot.kind == 1 ) {
                        shot.state = 0;
                        break;
                    }
                    // The effect frame advances every 200 ms from impact; frame 7, reached at 1400
                    // ms, frees the slot.
                    shot.ticks = ( int )( now - shot.startTime ) / 200;
                    if ( shot.ticks >= 7 ) {
                        shot.state = 0;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Claims the first free slot; if all twenty are busy, no shot is made. bonus is a percentage
     * added to damage, so 40 with bonus 25 becomes 50.
     */
    public static void launch( final int kind, final int damage, final long startTime, final Unit origin, final Unit target, final int bonus ) {
        for ( int slot = 0; slot < 20; slot++ ) {
            if ( pool[ slot ].state == 0 ) {
                pool[ slot ].state = 1;
                pool[ slot ].target = target;
                pool[ slot ].kind = kind;
                pool[ slot ].damage = damage;
                switch ( kind ) {
                case 1:
                    pool[ slot ].speed = 156;
                    pool[ slot ].stopOffset = 20;
                    break;
                case 2:
                    pool[ slot ].speed = 48;
                    pool[ slot ].stopOffset = 3;
                    break;
                case 3:
                    pool[ slot ].speed = 64;
                    pool[ slot ].stopOffset = 5;
                    break;
                }
                pool[ slot ].damage += pool[ slot ].damage * bonus / 100;
                pool[ slot ].ticks = 0;
                pool[ slot ].startTime = startTime;
                if ( pool[ slot ].kind == 2 || pool[ slot ].kind == 3 ) {
                    // New trail buffers on each launch, so no points carry over from the slot's
                    // last use.
                    pool[ slot ].trailX = new int[ 5 ];
                    pool[ slot ].trailY = new int[ 5 ];
                    pool[ slot ].trailVy = new int[ 5 ];
                    pool[ slot ].trailCount = 0;
                }
                pool[ slot ].originX = origin.getFireX();
                pool[ slot ].originY = origin.getFireY();
                pool[ slot ].curX = pool[ slot ].originX;
                pool[ slot ].curY = pool[ slot ].originY;
                pool[ slot ].targetX = target.getHitX();
                pool[ slot ].targetY = target.getHitY();
                final int dx = pool[ slot ].targetX - pool[ slot ].originX;
                final int dy = pool[ slot ].targetY - pool[ slot ].originY;
                final int dist = MathUtil.distance( dx, dy );
                // Origin on the target: the shot goes straight to impact without direction or
                // range being set.
                if ( dx == 0 && dy == 0 ) {
                    pool[ slot ].state = 2;
                    return;
                }
                // Axis-aligned shots put the full speed on one axis with the matching sign.
                if ( pool[ slot ].targetX == pool[ slot ].originX ) {
                    pool[ slot ].dirX = 0;
                    int sign = 1;
                    if ( pool[ slot ].targetY < pool[ slot ].originY ) {
                        sign = -1;
                    }
                    pool[ slot ].dirY = pool[ slot ].speed * sign;
                } else if ( pool[ slot ].targetY == pool[ slot ].originY ) {
                    pool[ slot ].dirY = 0;
                    int sign = 1;
                    if ( pool[ slot ].targetX < pool[ slot ].originX ) {
                        sign = -1;
                    }
                    pool[ slot ].dirX = pool[ slot ].speed * sign;
                } else {
                    pool[ slot ].dirX = pool[ slot ].speed * dx / dist;
                    pool[ slot ].dirY = pool[ slot ].speed * dy / dist;
                }
                // Only kind 2 gets an arc; it starts at height 1 so the first update sees it above
                // zero.
                if ( pool[ slot ].kind == 2 ) {
                    pool[ slot ].arcVelY = 1;
                    pool[ slot ].arcVelStep = 40;
                    pool[ slot ].gravity = -7;
                }
                // The shot stops stopOffset short of the target's hit point.
                pool[ slot ].maxRange = dist - pool[ slot ].stopOffset;
                return;
            }
        }
    }

    /**
     * Damages units near (x, y) by the target's side: side 0 checks each unit of every side 0
     * group and every tower, side 1 checks side 1 groups only, and any other side hits only the
     * target, whatever its distance.
     */
    private void strikeArea(final int radius, final int x, final int y) {
        if (this.target.side == 0) {
            for (int idx = 0; idx < Game.groupCounts[0]; ++idx) {
                final Group group = Game.groups[0][idx];
                for (int j = 0; j < group.count; ++j) {
                    this.strikeUnit(group.units[j], radius, x, y);
                }
            }
            for (int idx = 0; idx < Game.towers.length; ++idx) {
                final Tower tower;
                if ((tower = Game.towers[idx]) != null) {
                    this.strikeUnit(tower, radius, x, y);
                }
            }
        }
        else if (this.target.side == 1) {
            for (int idx = 0; idx < Game.groupCounts[1]; ++idx) {
                final Group group = Game.groups[1][idx];
                for (int j = 0; j < group.count; ++j) {
                    this.strikeUnit(group.units[j], radius, x, y);
                }
            }
        }
        else {
            this.target.takeDamage(this.damage);
        }
    }

    /**
     * Damages the unit when MathUtil.distance from its position to (x, y) is at most radius, so a
     * unit exactly radius away is hit.
     */
    private void strikeUnit(final Unit unit, final int radius, final int x, final int y) {
        if (MathUtil.distance(unit.x - x, unit.y - y) <= radius) {
            unit.takeDamage(this.damage);
        }
    }

}
