/*
 * A screen for entering a registration code. Key presses edit a digit buffer and repaint. paint
 * shows the server text wrapped across the screen, with the buffer below it. Commands pass their
 * results to the listener. The send and back commands are added in onShow and removed in onHide,
 * so they exist only while the screen is shown.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the registration text from the server and the code typed on the keypad. Send reports the
 * code as action 512, back reports 502; the clear key removes the last digit.
 */
public final class RegisterScreen extends BaseScreen {
    private final ScreenListener listener;
    private final TitleBar header;
    private final StringBuffer code = new StringBuffer();

    public RegisterScreen(ScreenListener listener) {
        this.listener = listener;
        this.header = new TitleBar(manager);
        header.overrideTitle = Strings.get("REGISTER");
    }

    public final String toString() {
        return "RegisterScreen";
    }

    public final void show() {
        manager.show(this);
    }

    public final void onShow() {
        manager.addCommand(Commands.sendCommand);
        manager.addCommand(Commands.backCommand);
    }

    public final void onHide() {
        manager.removeCommand(Commands.sendCommand);
        manager.removeCommand(Commands.backCommand);
    }

    public final void onCommand(Command c) {
        if (c == Commands.sendCommand) {
            // The code is sent as a string, which is empty if no digit was typed.
            listener.onAction(512, code.toString());
        } else if (c == Commands.backCommand) {
            listener.onAction(502, c);
        }
    }

    public final void onKeyPressed(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            code.append((char) keyCode);
        } else if (keyCode == -8 && code.length() > 0) {
            code.setLength(code.length() - 1);
        }
        manager.repaint();
    }

    public final void paint(Graphics g) {
        final int width = manager.getWidth();
        g.setColor(Theme.backgroundColor);
        g.fillRect(0, 0, width, manager.getHeight());
        header.paint(g, 0, 0);
        int top = header.height + 6;
        g.setColor(Theme.textColor);
        g.setFont(manager.mediumFont);
        // The text is read on every paint, so a later value appears on the next repaint; null
        // paints as no lines.
        final String text = ShopController.instance.registrationString;
        // Lines wrap at width minus 10 to leave the 5-pixel margin on both sides.
        final Vector lines = TextLayout.wrapLines(text != null ? text : "", width - 10, manager.mediumFont);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 5, top, Graphics.TOP | Graphics.LEFT);
            top += manager.getTextHeight(manager.mediumFont);
        }
        g.setFont(manager.largeFont);
        // The underscore marks where the next digit goes.
        g.drawString(code.toString() + "_", 5, top + 6, Graphics.TOP | Graphics.LEFT);
    }
}
