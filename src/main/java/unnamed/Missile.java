package unnamed;

/**
 * Fixed pool of 10 projectiles reused by slot; active 0 means free and 2 means already at its
 * target.
 */
final class Missile
{
    static Missile[] pool;
    byte              kind;
    byte             active;
    long             startTime;
    short            startX, startY, currentX, currentY;
    short            targetX, targetY;
    byte             stepX, stepY;
    byte             speed, deceleration;
    byte             damage;
    short  remaining;
    byte             ticks;
    Hitbox          target;
    short[]          pathX, pathY;
    byte             pathIndex;

    public static void initPool()
    {
        pool = new Missile[10];

        for( int slot = 0; slot < 10; slot++ )
        {
            pool[slot] = new Missile();
            pool[slot].active = 0;
        }
    }

    /**
     * Takes the first free slot. If all 10 are busy, nothing is spawned.
     */
    public static void spawn( byte _kind, byte _damage, long _now, Hitbox _source, Hitbox _target, byte _atkBonus )
    {
        for( int slot = 0; slot < 10; slot++ )
        {
            if( pool[slot].active == 0 )
            {
                pool[slot].active = 1;
                pool[slot].target = _target;
                pool[slot].kind = _kind;
                pool[slot].damage = _damage;

                switch( _kind )
                {
                    case 1:
                        pool[slot].speed = 127;
                        pool[slot].deceleration = 5;
                        break;
                    case 2:
                        pool[slot].speed = 48;
                        pool[slot].deceleration = 3;
                        break;
                    case 3:
                        pool[slot].speed = 64;
                        pool[slot].deceleration = 5;
                        break;
                }

                // Adds _atkBonus percent: for example, damage 20 with bonus 50 becomes 20 +
                // 1000/100 = 30. The result is cast to byte, so values above 127 wrap.
                pool[slot].damage = ( byte )( pool[slot].damage + ( pool[slot].damage * _atkBonus / 100 ) );
                pool[slot].ticks = 0;
                pool[slot].startTime = _now;

                if( pool[slot].kind == 2 || pool[slot].kind == 3 )
                {
                    pool[slot].pathX = new short[8];
                    pool[slot].pathY = new short[8];
                    pool[slot].pathIndex = 0;
                }

                pool[slot].startX = _source.getLaunchX();
                pool[slot].startY = _source.getLaunchY();
                pool[slot].currentX = pool[slot].startX;
                pool[slot].currentY = pool[slot].startY;
                pool[slot].targetX = _target.getHitX();
                pool[slot].targetY = _target.getHitY();

                int dx = pool[slot].targetX - pool[slot].startX;
                int dy = pool[slot].targetY - pool[slot].startY;
                int dist = Game.approxDistance( dx, dy );

                // A launch point on the target's hit point would make dist 0. The projectile is
                // marked as arrived at once, which avoids dividing by zero below.
                if( dx == 0 && dy == 0 )
                {
                    pool[slot].active = 2;

                    return;
                }

                if( pool[slot].targetX == pool[slot].startX )
                {
                    pool[slot].stepX = 0;

                    int dir = 1;

                    if( pool[slot].targetY < pool[slot].startY )
                    {
                        dir = -1;
                    }

                    pool[slot].stepY = ( byte )( pool[slot].speed * dir );
                }
                else if( pool[slot].targetY == pool[slot].startY )
                {
                    pool[slot].stepY = 0;

                    int dir = 1;

                    if( pool[slot].targetX < pool[slot].startX )
                    {
                        dir = -1;
                    }

                    pool[slot].stepX = ( byte )( pool[slot].speed * dir );
                }
                else
                {
                    // Each axis gets speed times the cosine or sine of the heading. For example,
                    // speed 64 with dx 30, dy 40 and dist 50 gives steps 38 and 51.
                    pool[slot].stepX = ( byte )( pool[slot].speed * dx / dist );// split speed along the direction
                    pool[slot].stepY = ( byte )( pool[slot].speed * dy / dist );
                }

                // Distance left before arrival, reduced by the deceleration margin.
                pool[slot].remaining = ( short )( dist - pool[slot].deceleration );

                return;
            }
        }
    }

    /**
     * Collision type 0 hits squads from the first group plus all buildings; type 1 hits squads
     * from the second group, stored from index 2.
     */
    final void damageInRadius( int radius, int _x, int _y )
    {
        if( target.collisionType == 0 )
        {
            for( int b = 0; b < Game.squadCounts[0]; b++ )
            {
                Squad _squad = Game.squads[b];

                for( int s = 0; s < _squad.count; s++ )
                {
                    damageTarget( _squad.units[s], radius, _x, _y );
                }
            }

            for( int i = 0; i < Game.cells.length; i++ )
            {
                Building b;

                if( ( b = Game.cells[i] ) != null )
                {
                    damageTarget( b, radius, _x, _y );
                }
            }
        }
        else if( target.collisionType == 1 )
        {
            for( int a = 0; a < Game.squadCounts[1]; a++ )
            {
                Squad _squad = Game.squads[a + 2];

                for( int u = 0; u < _squad.count; u++ )
                {
                    damageTarget( _squad.units[u], radius, _x, _y );
                }
            }
        }
    }

    private void damageTarget( Hitbox target, int radius, int x, int y )
    {
        // Only targets not already marked disposed within the radius from their centre are
        // hit.
        if( Game.approxDistance( target.centerX - x, target.centerY - y ) <= radius && !target.disposed )
        {
            target.takeDamage( damage );
        }
    }
}
