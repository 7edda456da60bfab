/**
 * Holds only public int and boolean fields and no methods, so every value starts at 0 or false and
 * other code reads and writes the fields directly.
 */
public final class GameStats
{

    public int dataJ;
    public int dataW;
    public int dataC;
    public int previousX;
    public int previousY;
    public int halfWidth;
    public int drawHeight;
    public int standingDrawHeight;
    public int crouchingDrawHeight;
    public int dataM;
    public int dataA;
    public int life;
    public int damage;
    public int dataBU;
    public int frame;
    public int frameCount;
    public int width;
    public int height;
    public int standingHeight;
    public int crouchingHeight;
    public int left;
    public int right;
    public int hitHeight;
    public int standingHitHeight;
    public int crouchingHitHeight;
    public int hurtTimer;
    public int frameDelay;
    public int dataY;
    public int dataF;
    public int dataD;
    public int ownerIndex;
    public boolean ignoresTiles;
    public boolean hidden;
}
