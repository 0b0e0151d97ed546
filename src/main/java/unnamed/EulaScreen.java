/*
 * Shows a license prompt screen: a title bar, a 10-pixel separator band, a scrollable list of the
 * wrapped prompt lines, and an optional icon centred in the space left below the list. The screen
 * is the data source for its own list and the listener for its own pop-up menu. enter must lay out
 * before showing, because onSizeChanged creates the list that paint and onKeyPressed use. Menu
 * choices 5 and 7 and the exit command become listener actions 501, 510 and 503.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EulaScreen extends BaseScreen implements ScreenListener,ListDataSource{
    private ScreenListener listener;
    private String title;
    private Font font;
    private TitleBar titleBar;
    private String prompt;
    private Image icon;
    private int iconWidth;
    private int iconHeight;
    /**
     * Rebuilt on every onSizeChanged call, so it stays null until enter or a size change has run.
     */
    private ScrollableList list;
    /**
     * Wrapped prompt text; list row i shows element i.
     */
    private Vector lines;
    private PopUpMenu menu;

    public EulaScreen(ScreenListener listener){
        this.listener=listener;
        this.title=Strings.get("TITLE_EULA");
        this.titleBar=new TitleBar(this.manager);
        this.font=this.manager.mediumFont;
        this.prompt=Strings.get("EULA_PROMPT");
        this.icon=ImageCache.loadImage(Strings.get("ICON_EULA_SCREEN"));
        // The ids 5 and 7 given here are the values handleChoice switches on.
        this.menu=new PopUpMenu(this).addItem(Strings.get("FN_ACCEPT"),5,null).addItem(Strings.get("FN_READ_LICENSE"),7,null);
    }

    public final String toString(){return "EulaScreen";}

    public final void enter(){
        onSizeChanged(this.manager.getWidth(),this.manager.getHeight());
        this.manager.show(this);
    }

    public final void paint(final Graphics graphics){
        int x=0;
        int y=0;
        final int width=this.manager.getWidth();
        final int height=this.manager.getHeight();
        graphics.setColor(Theme.backgroundColor);
        graphics.fillRect(x,y,width,height);
        this.titleBar.overrideTitle=this.title;
        this.titleBar.paint(graphics,x,y);
        y+=this.titleBar.height;
        graphics.setColor(Theme.separatorColor);
        // onSizeChanged reserves the same 10 pixels, so the two values must change together.
        graphics.fillRect(x,y,width,10);
        y+=10;
        this.list.paint(graphics,x,y);
        y+=this.list.height+6;
        // Centres the icon between the list bottom and the screen bottom: with y=100, height=300
        // and iconHeight=40, the top is (100+300-40)/2=180, spanning 180 to 220.
        if(this.icon!=null)graphics.drawImage(this.icon,(x+width-this.iconWidth)/2,(y+height-this.iconHeight)/2,Graphics.TOP|Graphics.LEFT);
    }

    public final void onCommand(final Command command){
        if(command==Commands.optionsCommand){
            this.menu.show();
        }else if(command==Commands.exitCommand){
            this.listener.onAction(503,null);
        }
    }

    public final void onHide(){
        this.manager.removeCommand(Commands.optionsCommand);
        this.manager.removeCommand(Commands.exitCommand);
    }

    public final void onShow(){
        this.manager.addCommand(Commands.optionsCommand);
        this.manager.addCommand(Commands.exitCommand);
    }

    public final void onSizeChanged(final int width,final int height){
        int y=0;
        this.titleBar.setSize(width,height);
        y+=this.titleBar.height;
        y+=10;
        y+=6;
        final int fontHeight=this.manager.getTextHeight(this.font);
        this.iconWidth=0;
        this.iconHeight=0;
        if(this.icon!=null){
            this.iconWidth=this.icon.getWidth();
            this.iconHeight=this.icon.getHeight();
            // keeps room for four lines of prompt text below the title
            final int reservedHeight=12+(fontHeight<<2);
            if(this.iconWidth>width)this.iconWidth=width;
            // Only the laid-out size is clamped; drawImage still draws the image at full size.
            if(this.iconHeight>height-y-reservedHeight)this.iconHeight=height-y-reservedHeight;
        }
        int contentWidth=width-14;
        // On screens narrower than 14 pixels, wrapping falls back to the full width.
        if(contentWidth<0)contentWidth=width;
        this.lines=TextLayout.wrapLines(this.prompt,contentWidth,this.font);
        int listHeight=height-y-6-this.iconHeight;
        final int promptHeight=fontHeight*this.lines.size()+6;
        // The list shrinks to fit the prompt when it fits: fontHeight 16 and 3 lines give
        // 16*3+6=54 pixels; otherwise it keeps all the free height and scrolls.
        if(promptHeight<=listHeight)listHeight=promptHeight;
        // A new list on each resize also restarts the scroll position at the top.
        this.list=new ScrollableList(this,this.lines.size(),width,listHeight,this.font,fontHeight,Theme.textColor,Theme.backColor,Theme.scrollColor,Theme.highlightColor);
        this.list.selectColorEnabled=false;
    }

    public final void onKeyPressed(final int keyCode){
        // Only UP and DOWN scroll. All other keys are ignored.
        switch(this.manager.getGameAction(keyCode)){
            case UiEngine.UP:
                this.list.scrollUp();
                break;
            case UiEngine.DOWN:
                this.list.scrollDown();
                break;
        }
    }

    public final void onListChanged(final ScrollableList list,final int y1,final int height1,final int y2,final int height2){
        this.manager.repaint();
    }

    public final String getItemText(final ScrollableList list,final int itemIndex){
        return(String)this.lines.elementAt(itemIndex);
    }

    public final Image getItemIcon(final ScrollableList list,final int itemIndex){
        return null;
    }

    public final void onAction(final int action,final Object data){
        // Callbacks from the pop-up menu arrive here; any other action re-runs enter, which lays
        // out and shows this screen again.
        if(action==501&&data==Commands.selectCommand){
            handleChoice(this.menu.getSelectedId());
        }else{
            enter();
        }
    }

    private void handleChoice(int choiceId){
        // Ids other than 5 and 7 do nothing.
        switch(choiceId){
            case 5:this.listener.onAction(501,null);break;
            case 7:this.listener.onAction(510,null);break;
        }
    }
}
