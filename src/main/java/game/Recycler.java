/*
 * One-slot entity pool: exchange returns the stored entity if there is one, otherwise a new
 * instance from the given template, and copies the template's state into it either way.
 */
package game;

public final class Recycler
{
    private Entity stored;

    public final Entity exchange(Entity replacement)
    {
        Entity result = this.stored;
        if (result != null)
        {
            this.stored = null;
        }
        else
        {
            result = replacement.newInstance();
        }
        replacement.copyTo(result);
        return result;
    }
}
