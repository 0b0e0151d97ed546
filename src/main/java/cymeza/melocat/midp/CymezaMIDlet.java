/*
 * Connects the MIDlet lifecycle to a ShopController. The first startApp builds it with a
 * MidletContext wrapping this MIDlet and starts it, and later startApp calls resume it. pauseApp
 * pauses it, and destroyApp asks it to save its state.
 */
package cymeza.melocat.midp;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import unnamed.MidletContext;
import unnamed.ShopController;

public final class CymezaMIDlet extends MIDlet
{
    private ShopController engine;
    
    public final void startApp()
    {
        if (engine == null)
        {
            try
            {
                engine = new ShopController(new MidletContext(this));
                engine.start();
            }
            catch (IOException ioe)
            {
                // startApp may throw only unchecked exceptions, so the IOException reaches the
                // platform wrapped with its message text.
                throw new RuntimeException(ioe.toString());
            }
        }
        else
        {
            engine.resume();
        }
    }
    
    public final void pauseApp()
    {
        engine.pause();
    }

    public final void destroyApp(boolean unconditional)
    {
        // A failed startApp leaves no engine and nothing to save.
        if (engine != null)
        {
            engine.saveState();
        }
    }
    
}
