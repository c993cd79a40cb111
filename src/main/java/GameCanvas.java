/*
 * A full-screen canvas that draws into an off-screen image the size of the screen; callers paint
 * through getBackGraphics, and flush repaints and waits, so paint copies the finished image in one
 * draw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract
class GameCanvas
extends Canvas
{
    private Image                   backBuffer;

    public GameCanvas(
            boolean suppressKeyEvents)
    {
        setFullScreenMode(true);
        backBuffer = Image.createImage(
                getWidth(),
                getHeight());
    }


    final void flush()
    {
        repaint();
        serviceRepaints();
    }


    final Graphics getBackGraphics()
    {
        return backBuffer.getGraphics();
    }


    public final void paint(
            Graphics g)
    {
        g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

}
