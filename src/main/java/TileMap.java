/*
 * Loads a level's tile grid from a resource and shows it through a TiledLayer window 7 cells wide
 * and viewRows high, 24 pixels per cell. scrollTo refills the window whenever the scroll crosses a
 * cell border and turns marker cells into objects: values from 52 up go to Sprites.spawnActor, 51
 * to spawnObject. Each spawned marker is overwritten in the grid, so it spawns only once.
 * Construction parses the level, builds the layer and fills it at scroll 0, so Sprites.loadAll
 * must already have run for this level.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class TileMap
{
    public static final String[]        groupNames =
    {
        TextResources.getString(6),
        TextResources.getString(7),
        TextResources.getString(8)
    };

    public Hazard[]             objects;
    public byte[][]                     tileGrid;
    public int                          rows;
    public int                          columns;
    /**
     * Rows in the visible window; the constructor raises it to 7 when GameScreen.logoOffset is
     * above 5, and it must be settled before the TiledLayer is built.
     */
    public static int              viewRows = 6;
    public int                  objectCount;

    private Image                       objectSheet;
    private TiledLayer                  tileLayer;
    private byte                        levelId;
    private byte                        themeId;
    /**
     * Both start at -1 so the first scrollTo always fills the window.
     */
    private int                         lastCol = -1;
    private int                         lastRow = -1;


    public TileMap(
            byte level)
            throws Exception
    {
        if (GameScreen.logoOffset > 5)
        {
            viewRows = 7;
        }

        levelId = level;
        objectCount = 0;
        objects = new Hazard[5];
        // The theme picks the sheets: level 8, for example, gives theme 2 and loads /pf2.o here
        // and /bc2.o in loadLevel.
        themeId = tileGroup(levelId);
        objectSheet = Image.createImage("/pf" + themeId + ".o");
        loadLevel();
    }


    public final void scrollTo(
            int screenX,
            int screenY)
    {
        // Example: screenX 50 gives column 2, and the layer is then shifted left by 50 % 24 = 2
        // pixels.
        int col = toTileIndex(screenX);
        int row = toTileIndex(screenY);

        if ((lastCol != col) ||
            (lastRow != row))
        {
            lastCol = col;
            lastRow = row;

            for (int j = 0; j < viewRows; j++)
            {
                for (int k = 0; k < 7; k++)
                {
                    // The window is 7 columns by viewRows rows from the top-left tile. The grid
                    // must extend that far past any scroll position, or this throws.
                    byte tileIndex = tileGrid[lastRow + j][lastCol + k];

                    // Markers are placed at their cell position within the window, with the window
                    // origin as the scroll, so a spawned object's world position is its grid cell
                    // times 24.
                    if (tileIndex >= 51)
                    {
                        if (tileIndex >= 52)
                        {
                            tileIndex = Sprites.spawnActor(
                                    tileIndex,
                                    toPixel(k),
                                    toPixel(j),
                                    toPixel(lastCol),
                                    toPixel(lastRow));
                        }
                        else
                        {
                            spawnObject(
                                    tileIndex,
                                    toPixel(k),
                                    toPixel(j),
                                    toPixel(lastCol),
                                    toPixel(lastRow));
                            tileIndex = 0;
                        }

                        // Writing the replacement back stops the marker from spawning again when
                        // the window returns here. Hazards leave an empty cell, enemies the byte
                        // spawnActor returns.
                        tileGrid[lastRow + j][lastCol + k] = tileIndex;
                        tileLayer.setCell(
                                k,
                                j,
                                tileIndex);
                    }
                    else
                    {
                        tileLayer.setCell(
                                k,
                                j,
                                tileIndex);
                    }
                }
            }
        }

        tileLayer.setPosition(
                -(screenX % 24),
                -(screenY % 24));
    }


    public final int toTileIndex(
            int value)
    {
        // Divides by 24 as (value / 8) / 3; example: 50 >> 3 is 6, and 6 / 3 is 2.
        return (value >> 3) / 3;
    }


    public static final byte tileGroup(
            byte tileIndex)
    {
        int group = 0;

        // Any value outside 1 to 18 gives group 0.
        if ((tileIndex >= 1) &&
            (tileIndex <= 6))
        {
            group = 1;
        }
        else if ((tileIndex >= 7) &&
                 (tileIndex <= 12))
        {
            group = 2;
        }
        else if ((tileIndex >= 13) &&
                 (tileIndex <= 18))
        {
            group = 3;
        }

        return (byte) group;
    }


    public final TiledLayer getTileLayer()
    {
        return tileLayer;
    }


    private void parseLevel()
            throws Exception
    {
        tileGrid = null;
        int count = 0;
        int index = 0;
        int numCount = 0;
        int rowCount = 0;
        int colCount = 0;
        // The data holds a header with the grid size, then the cells as decimal fields. In the
        // cell section byte 40 opens the first row, 59 starts each further row, 44 separates
        // fields and 41 ends the grid.
        byte[] data = readResource("/m" + levelId + ".bin");
        boolean searching = true;

        // the header "[rows,columns]" gives the size of the grid
        while (searching)
        {
            if (data[index] == '[')
            {
                searching = false;

                for (boolean scanningDigits = true;
                     scanningDigits;
                     numCount = rowCount * 10)
                {
                    // Digits accumulate in base 10, with numCount holding the value so far times
                    // ten. Example: header digits 1 and 2 before the separator give 1, then 10 + 2
                    // = 12.
                    index++;

                    if (data[index] != ',')
                    {
                        rowCount = numCount + (data[index] - 48);
                    }
                    else
                    {
                        scanningDigits = false;
                    }
                }

                numCount = 0;

                for (boolean scanningDigits = true;
                     scanningDigits;
                     numCount = colCount * 10)
                {
                    index++;

                    if (data[index] != ']')
                    {
                        colCount = numCount + (data[index] - 48);
                    }
                    else
                    {
                        scanningDigits = false;
                    }
                }
            }
            else
            {
                index++;
            }
        }

        // index is left on the closing bracket; the cell scan resumes there and skips bytes until
        // it meets a separator.
        tileGrid = new byte[rowCount][colCount];
        rows = rowCount;
        columns = colCount;

        searching = true;
        int row = 0;
        int col = 0;

        // Each inner loop stops with index on the byte that ended the field, so the switch handles
        // that separator next. Row and column counts in the data must stay within the header's
        // size.
        while (searching)
        {
            switch (data[index])
            {
                case 59 :
                    row++;
                    col = 0;
                    int value = 0;
                    boolean done = true;
                    count = 0;

                    while (done)
                    {
                        int prev = data[index];

                        index++;
                        int curr = data[index];

                        if ((prev == 59) &&
                            (curr == 44))
                        {
                            // An empty field becomes -1, so it is stored as tile 0. Every
                            // stored value is shifted up by one.
                            value = -1;
                            done = false;
                        }
                        else if (curr != 44)
                        {
                            // Example: field digits 1 and 2 give 12, stored as 13; a field of 50
                            // is stored as 51, the hazard marker.
                            value = count + (curr - 48);
                            count = value * 10;
                        }
                        else
                        {
                            done = false;
                        }
                    }

                    tileGrid[row][0] = (byte) (value + 1);
                    break;

                case 41 :
                    searching = false;
                    break;

                case 44 :
                    col++;
                    value = 0;
                    done = true;
                    count = 0;

                    while (done)
                    {
                        int prev = data[index];

                        index++;
                        int curr = data[index];

                        if ((prev == 44) &&
                            ((curr == 44) || (curr == 59) || (curr == 41)))
                        {
                            value = -1;
                            done = false;
                        }
                        else if ((curr != 44) &&
                                 (curr != 59) &&
                                 (curr != 41))
                        {
                            value = count + (curr - 48);
                            count = value * 10;
                        }
                        else
                        {
                            done = false;
                        }
                    }

                    tileGrid[row][col] = (byte) (value + 1);
                    break;

                case 40 :
                    value = 0;
                    done = true;
                    count = 0;

                    while (done)
                    {
                        int prev = data[index];

                        index++;
                        int curr = data[index];

                        if ((prev == 40) &&
                            (curr == 44))
                        {
                            value = -1;
                            done = false;
                        }
                        else if (curr != 44)
                        {
                            value = count + (curr - 48);
                            count = value * 10;
                        }
                        else
                        {
                            done = false;
                        }
                    }

                    tileGrid[row][col] = (byte) (value + 1);
                    break;

                default :
                    index++;
            }
        }
    }


    public final int toPixel(
            int value)
    {
        // Multiplies by 24 as 16 plus 8 times the value; tile 3 gives 72.
        return (value << 4) + (value << 3);
    }


    private byte[] readResource(
            String path)
            throws Exception
    {
        // The whole resource is copied into memory 512 bytes at a time until read reports no more
        // data.
        InputStream stream = getClass().getResourceAsStream(path);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
        byte[] temp = new byte[512];

        int n;

        while ((n = stream.read(temp)) > 0)
        {
            buffer.write(temp, 0, n);
        }

        stream.close();

        return buffer.toByteArray();
    }


    private void loadLevel()
            throws Exception
    {
        parseLevel();
        // The TiledLayer uses grid values directly as tile indices, so 0 is an empty cell and
        // stored values must lie within the tile sheet's count.
        tileLayer = new TiledLayer(
                7,
                viewRows,
                Image.createImage("/bc" + themeId + ".o"),
                24,
                24);
        // The first fill runs here, so spawn markers in the top-left window appear during
        // construction.
        scrollTo(0, 0);
    }


    private void spawnObject(
            byte objectType,
            int tileX,
            int tileY,
            int scrollX,
            int scrollY)
    {
        Hazard object = null;

        switch (objectType)
        {
            // Only code 51 makes a hazard; scrollTo still clears the cell for any value that
            // reaches here.
            case 51 :
                object = new Hazard(
                        objectSheet,
                        24,
                        24,
                        2);
                break;

            default :
                break;
        }

        if (object != null)
        {
            object.place(
                    tileX,
                    tileY,
                    scrollX,
                    scrollY);
            // objects has 5 slots and is not grown, so a level can spawn at most five hazards;
            // they go into the layer list at index 2.
            objects[objectCount++] = object;
            GameScreen.layers.insert(
                    object,
                    2);
        }
    }

}
