package unnamed;

/**
 * Collision rectangle whose edges come from subclasses.
 */
abstract class Hitbox {
   short left;
   short top;
    byte collisionType;
    public boolean active = false;

    Hitbox() {
    }

    abstract void setCollision(int value);

    public abstract short getLeft();

    public abstract short getTop();

    public abstract short getRight();

    public abstract short getBottom();
}
