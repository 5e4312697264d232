/**
 * Sprite with a fixed slot, a dirty flag and a hit count.
 */
final class Marker extends Sprite
{
    final int slot;
    boolean dirty;
    int hits;

    Marker(Main game, int slot)
    {
        super.game = game;
        this.slot = slot;
    }
}
