package unnamed;

/**
 * Collision point of a unit or building; the hit and launch points come from subclasses.
 */
abstract class Hitbox {
   short centerX;
   short centerY;
    byte collisionType;
    public boolean disposed = false;

    Hitbox() {
    }

    abstract void takeDamage(int value);

    public abstract short getHitX();

    public abstract short getHitY();

    public abstract short getLaunchX();

    public abstract short getLaunchY();
}
