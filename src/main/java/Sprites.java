/*
 * Loads the enemy and projectile sheets for a level and keeps the live enemies in one static
 * array. loadAll must run before spawnActor, since it creates the actor array and spawnActor hands
 * the loaded sheets to each new Enemy. TileMap.scrollTo calls spawnActor for each enemy marker it
 * meets and writes the returned byte back into the map. removeActor takes an enemy and its
 * projectile off the layer list and closes the gap in the array.
 */
import javax.microedition.lcdui.Image;

public final class Sprites
{
    private static Image            sheetFg;
    private static Image            sheetFb;
    private static Image            sheetGh;
    private static Image            sheetIc;
    private static Image            sheetPk;
    private static Image            sheetPp;
    private static Image            sheetSb;
    private static Image            sheetTw;
    private static Image            sheetYw;

    /**
     * Holds actorCount live enemies packed from index 0; the array has 15 slots and is not grown,
     * so at most 15 can exist at once.
     */
    public static Enemy[]              actors;
    public static int                  actorCount;


    public static final void loadAll(
            int level)
            throws Exception
    {
        // Every sheet is cleared and the actor list emptied before loading, so no sheet from
        // another level remains.
        sheetSb = null;
        sheetGh = null;
        sheetYw = null;
        sheetPk = null;
        sheetFg = null;
        sheetTw = null;
        sheetPp = null;
        sheetIc = null;
        sheetFb = null;
        actorCount = 0;
        actors = new Enemy[15];

        switch (level)
        {
            // Levels 2 and 3 get the sheets for kinds 55 and 59, level 1 those for kinds 53 and
            // 56. Any other level loads neither pair, so its maps must not contain those kinds.
            case 3 :
            case 2 :
                sheetSb = Image.createImage("/sb.o");
                sheetPp = Image.createImage("/pp.o");
                break;

            case 1 :
                sheetFg = Image.createImage("/fg.o");
                sheetYw = Image.createImage("/yw.o");
                break;

            default :
                break;
        }

        // These sheets are loaded for every level: kinds 52 and 54, the turrets, and both
        // projectile sheets.
        sheetGh = Image.createImage("/gh.o");
        sheetPk = Image.createImage("/pk.o");
        sheetTw = Image.createImage("/tw.o");
        sheetFb = Image.createImage("/fb.o");
        sheetIc = Image.createImage("/ic.o");
    }


    public static final void removeActor(
            int index)
    {
        // Precondition: index is below actorCount. Kinds without a projectile have a null
        // attachment, which is skipped.
        if (actors[index].attachment != null)
            GameScreen.layers.remove(
                    actors[index].attachment);

        GameScreen.layers.remove(
                actors[index]);
        // Later entries shift down one slot to keep the array packed. Example: with actorCount 4,
        // removing index 1 copies entries 2 and 3 into slots 1 and 2, then clears slot 3.
        System.arraycopy(
                actors,
                index + 1,
                actors,
                index,
                actorCount - index - 1);
        actors[--actorCount] = null;
    }


    public static final byte spawnActor(
            byte type,
            int tileX,
            int tileY,
            int scrollX,
            int scrollY)
    {
        Enemy actor = null;
        int result = 0;

        switch (type)
        {
            // Turrets: step 0 keeps them still, range 0 keeps triggerAttack from firing them, and
            // they shoot from the shooting flag setKind sets.
            case 57 :
            case 58 :
                actor = new Enemy(
                        sheetTw,
                        24,
                        24,
                        0,
                        100,
                        0,
                        1,
                        0);
                actor.attach(
                        sheetFb,
                        5,
                        5,
                        4);

                // Kind 58 faces left, and updateTransform mirrors it right away.
                if (type == 58)
                {
                    actor.facingRight = false;
                }

                actor.updateTransform();
                actor.configure(
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0);
                // The turret's map cell becomes tile 28 instead of being cleared, so the tile
                // layer keeps showing a tile there.
                result = 28;
                break;

            case 59 :
                // The arguments after the frame size are step, reach for maxDistance, range for
                // alertRange, hit points and points.
                actor = new Enemy(
                        sheetPp,
                        24,
                        24,
                        1,
                        20,
                        60,
                        3,
                        50);
                actor.attach(
                        sheetFb,
                        5,
                        5,
                        4);
                // Walker frames: 0 for idle and wind-up, 0 and 1 for the walk cycle, 2 for the
                // melee and shot frame, 3 for hurt.
                actor.configure(
                        0,
                        2,
                        2,
                        1,
                        2,
                        1,
                        3,
                        1,
                        2,
                        2);
                break;

            case 53 :
                actor = new Enemy(
                        sheetYw,
                        24,
                        24,
                        1,
                        20,
                        60,
                        1,
                        10);
                actor.attach(
                        sheetFb,
                        5,
                        5,
                        4);
                actor.configure(
                        0,
                        2,
                        2,
                        1,
                        2,
                        1,
                        3,
                        1,
                        2,
                        2);
                break;

            case 52 :
                actor = new Enemy(
                        sheetGh,
                        24,
                        24,
                        1,
                        20,
                        60,
                        1,
                        50);
                // Kind 52 gets the 19 by 12 projectile sheet; the other shooters use the 5 by 5
                // one.
                actor.attach(
                        sheetIc,
                        19,
                        12,
                        4);
                actor.configure(
                        0,
                        2,
                        2,
                        1,
                        2,
                        1,
                        3,
                        1,
                        2,
                        2);
                break;

            case 56 :
                actor = new Enemy(
                        sheetFg,
                        24,
                        24,
                        1,
                        18,
                        0,
                        3,
                        5);
                actor.configure(
                        0,
                        2,
                        2,
                        1,
                        2,
                        1,
                        3,
                        1,
                        2,
                        2);
                break;

            case 55 :
                actor = new Enemy(
                        sheetSb,
                        24,
                        24,
                        1,
                        18,
                        0,
                        3,
                        10);
                actor.configure(
                        0,
                        2,
                        2,
                        1,
                        2,
                        1,
                        3,
                        1,
                        2,
                        2);
                break;

            case 54 :
                actor = new Enemy(
                        sheetPk,
                        24,
                        24,
                        0,
                        18,
                        0,
                        1,
                        0);
                // animLen 3 is stored as frameCount, but update cycles kind 54 through frames 0 to
                // 2 with animateLoop.
                actor.configure(
                        0,
                        3,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0);
                break;

            default :
                break;
        }

        // An unknown type creates nothing and returns 0, which clears that map cell. A created
        // enemy gets its kind before placeAt and goes into the layer list at index 3, after any
        // projectile.
        if (actor != null)
        {
            actor.setKind(type);
            actor.placeAt(
                    tileX,
                    tileY,
                    scrollX,
                    scrollY);
            actors[actorCount++] = actor;
            GameScreen.layers.insert(
                    actor,
                    3);
        }

        return (byte) result;
    }

}
