package unnamed;

/**
 * Collision rectangle whose edges come from subclasses.
 */
abstract class Hitbox {
   short left;
   short top;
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
