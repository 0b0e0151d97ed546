package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends BaseScreen implements ListDataSource{
    private ScreenListener listener;
    private SelectionState selection;
    private Catalog catalog;
    private NodeStack browseMenu;
    private ScrollableList mainList;
    private TabBar tabs;
    private int albumTab;
    private int artistTab;
    private int songTab;
    private TitleBar titleBar;
    private ScrollableList activeList;
    private NodeStack searchMenu;
    private ScrollableList searchList;
    private MenuItem initialQuery;
    private char[] pendingKeys;
    private String query;
    private MenuItem albumQuery;
    private String selectedName;
    private MenuItem songQuery;
    private String selectedSong;
    private String savedTitle;

    public ShopScreen(ScreenListener listener){
        this.listener=listener;
        this.browseMenu=new NodeStack();
        this.searchMenu=new NodeStack();
        int y=0;
        final Font font=this.manager.mediumFont;
        final int fontHeight=this.manager.getTextHeight(font);

        this.titleBar=new TitleBar(this.manager);
        y+=this.titleBar.height;

        final TabBar.Config tabConfig=TabBar.createConfig();
        tabConfig.font=font;
        tabConfig.fontHeight=fontHeight;
        tabConfig.activeTabColor=Theme.activeTabColor;
        tabConfig.inactiveTabColor=Theme.inactiveTabColor;
        tabConfig.tabBorderColor=Theme.tabBorderColor;
        tabConfig.tabBackColor=Theme.tabBackColor;
        tabConfig.tabTextColor=Theme.tabTextColor;
        this.tabs=new TabBar(this.manager,tabConfig);
        this.albumTab=this.tabs.addTab(Strings.get("ALBUM"));
        this.artistTab=this.tabs.addTab(Strings.get("ARTIST"));
        this.songTab=this.tabs.addTab(Strings.get("SONG"));
        y+=this.tabs.getHeight();
        final int width=this.manager.getWidth();
        final int height=this.manager.getHeight();
        this.mainList=new ScrollableList(this,0,width,height-y,font,fontHeight,Theme.textColor,Theme.backColor,Theme.scrollColor,Theme.highlightColor);
        this.searchList=new ScrollableList(this,0,width,height-y,font,fontHeight,Theme.textColor,Theme.backColor,Theme.scrollColor,Theme.highlightColor);
    }

    public final String toString(){return "ShopScreen";}

    /**
     * Clears transient query state so the next start call can rebuild menus.
     */
    public final void reset(){
        this.catalog=null;
        this.initialQuery=null;
        this.albumQuery=null;
        this.songQuery=null;
    }

    public final void start(final Catalog catalog,final SelectionState selectionState,final String query){startWith(catalog,selectionState,query,true);}

    /**
     * Rebuilds the screen for a query; the flag decides whether the query item is recreated.
     */
    public final void startWith(final Catalog catalog,final SelectionState selectionState,final String query,final boolean useQuery){
        System.out.println(new StringBuffer().append("ShopScreen.initialize: ").append(query).toString());

        reset();
        onSizeChanged(this.manager.getWidth(),this.manager.getHeight());
        this.catalog=catalog;
        this.selection=selectionState;
        this.query=query;
        if(useQuery)this.initialQuery=MenuItem.create(2,this.query,catalog);
        this.searchList.reset();
        this.pendingKeys=null;
        showMenu(TypeConstants.ARTISTS,this.initialQuery,this.searchList,this.searchMenu);
        if(selectionState.tab==this.songTab||selectionState.tab==this.albumTab){
            this.tabs.selectTab(selectionState.tab);
            activate(this.artistTab,selectionState.artistName);
        }else{
            this.tabs.selectTab(this.artistTab);
            this.activeList=this.searchList;
            this.titleBar.overrideTitle=this.query;
        }
    }

    public final void show(){
        this.manager.show(this);
    }

    public final void onHide(){
        this.manager.removeCommand(Commands.selectCommand);
        this.manager.removeCommand(Commands.backCommand);
    }

    public final void onShow(){
        this.manager.addCommand(Commands.backCommand);
        updateCommands();
    }

    public final void onCommand(final Command command){
        if(command==Commands.selectCommand){
            select(this.tabs.activeIndex);
        }else if(command==Commands.backCommand){
            if(this.catalog.getQueryLength()>0){
                onKeyPressed(-8);
            }else{
                this.listener.onAction(502,null);
            }
        }
    }

    public final void onKeyPressed(final int keyCode){
        final boolean empty=this.catalog.getCount()==0;

        switch(keyCode){
            case -8:
                this.catalog.clearQuery();
                applyKey();
                return;
            case UiEngine.KEY_POUND:if(!empty){this.catalog.feedKey('\f',0);applyKey();return;}break;
            case UiEngine.KEY_STAR:if(!empty){this.catalog.feedKey('\u000b',0);applyKey();return;}break;
            case UiEngine.KEY_NUM0:if(!empty){this.catalog.feedKey('\n',0);applyKey();return;}break;
            case UiEngine.KEY_NUM1:
            case UiEngine.KEY_NUM2:
            case UiEngine.KEY_NUM3:
            case UiEngine.KEY_NUM4:
            case UiEngine.KEY_NUM5:
            case UiEngine.KEY_NUM6:
            case UiEngine.KEY_NUM7:
            case UiEngine.KEY_NUM8:
            case UiEngine.KEY_NUM9:
                if(!empty){
                    this.catalog.feedKey((char)(keyCode-UiEngine.KEY_NUM0),0);
                    applyKey();
                    return;
                }
                break;
            default:
                int action=this.manager.getGameAction(keyCode);
                int tab=this.tabs.activeIndex;
                switch(action){
                    case UiEngine.UP:this.activeList.movePrevious(false);break;
                    case UiEngine.DOWN:this.activeList.moveNext(false);break;
                    case UiEngine.LEFT:if(this.tabs.movePrevious(false))openTab(tab);break;
                    case UiEngine.RIGHT:if(this.tabs.moveNext(false))openTab(tab);break;
                    case UiEngine.FIRE:select(tab);break;
                }
                break;
        }
    }

    public final void paint(final Graphics graphics){
        int x=0;
        int y=0;
        this.titleBar.paint(graphics,x,y);
        y+=this.titleBar.height;
        this.activeList.paint(graphics,x,y+this.tabs.getHeight());
        this.tabs.paint(graphics,x,y);
    }

    public final void onListChanged(final ScrollableList list,final int y1,final int height1,final int y2,final int height2){
        this.manager.repaint();
    }

    public final String getItemText(final ScrollableList list,final int itemIndex){
        return this.catalog.getNameAt(itemIndex);
    }

    public final Image getItemIcon(final ScrollableList list,final int itemIndex){
        return null;
    }

    public final void onSizeChanged(final int width,final int height){
        int y=0;
        this.titleBar.setSize(width,height);
        y+=this.titleBar.height;
        this.tabs.setSize(width,height-y);
        y+=this.tabs.getHeight();
        this.searchList.setSize(width,height-y);
        this.mainList.setSize(width,height-y);
    }

    private void openTab(final int previousTab){
        activate(previousTab,null);
    }

    private void activate(final int id,final String preferred){
        final int oldId=this.tabs.activeIndex;
        long selectedKey=0;
        ListItem item;
        if(this.activeList!=null&&(item=selectedResult())!=null)selectedKey=(item.key&0xffffffffL);
        if(oldId==this.albumTab){
            this.mainList.reset();
            if(id==this.songTab){
                showMenu(TypeConstants.ALBUMS,this.albumQuery,null,this.mainList,this.browseMenu);
            }else if(id==this.artistTab){
                this.albumQuery=null;
                if(this.pendingKeys==null)this.pendingKeys=this.catalog.getKeys();
                String name=preferred;
                if(name==null)name=selectedText(this.searchList);
                if(name!=null){
                    this.selectedName=name;
                    this.albumQuery=MenuItem.create(3,this.selectedName,catalog);
                }
                showMenu(TypeConstants.ALBUMS,this.albumQuery,selectedKey==0xfe000000L?this.initialQuery:null,this.mainList,this.browseMenu);
            }
            this.activeList=this.mainList;
            this.titleBar.overrideTitle=this.selectedName;
        }else if(oldId==this.songTab){
            if(id==this.artistTab){
                this.albumQuery=null;
                if(this.pendingKeys==null)this.pendingKeys=this.catalog.getKeys();
                String name=preferred;
                if(name==null)name=selectedText(this.searchList);
                if(name!=null){
                    this.selectedName=name;
                    this.albumQuery=MenuItem.create(3,this.selectedName,catalog);
                }
                this.titleBar.overrideTitle=this.selectedName;
                this.mainList.reset();
                showMenu(TypeConstants.SONGS,this.albumQuery,selectedKey==0xfe000000L?this.initialQuery:null,this.mainList,this.browseMenu);
            }else if(id==this.albumTab){
                this.songQuery=null;
                String name=preferred;
                if(name==null)name=selectedText(this.mainList);
                if(name!=null){
                    this.selectedSong=name;
                    this.songQuery=MenuItem.create(4,this.selectedSong,catalog);
                }
                this.titleBar.overrideTitle=this.selectedSong;
                this.mainList.reset();
                showMenu(TypeConstants.SONGS,this.albumQuery,this.songQuery,selectedKey==0xff000000L?this.initialQuery:null,this.mainList,this.browseMenu);
            }
            this.activeList=this.mainList;
        }else if(oldId==this.artistTab){
            feedKeys(this.searchMenu,this.pendingKeys);
            this.activeList=this.searchList;
            this.titleBar.overrideTitle=this.query;
            if(this.pendingKeys!=null){
                refresh(false);
                this.pendingKeys=null;
            }
        }

        updateCommands();
        this.manager.repaint();
    }

    private String selectedText(final ScrollableList targetList){
        final int sourceIndex=targetList.getActiveIndex();
        if(sourceIndex>=0)return this.catalog.getNameAt(sourceIndex);
        return null;
    }

    private void showMenu(final MenuItem first,final MenuItem second,final ScrollableList targetList,final NodeStack targetNodes){
        showMenu(first,second,null,null,targetList,targetNodes);
    }

    private void showMenu(final MenuItem first,final MenuItem second,final MenuItem third,final ScrollableList targetList,final NodeStack targetNodes){
        showMenu(first,second,third,null,targetList,targetNodes);
    }

    /**
     * Rebuilds the synthetic catalog menu hierarchy for the requested page.
     */
    private void showMenu(final MenuItem first,final MenuItem second,final MenuItem third,final MenuItem fourth,final ScrollableList targetList,final NodeStack targetNodes){
        int count=0;
        if(first!=null){
            targetNodes.removeAllElements();
            targetNodes.pushNode(first);
            if(second!=null){
                targetNodes.pushNode(second);
                targetNodes.pushNode(TypeConstants.AND);
                if(third!=null){
                    targetNodes.pushNode(third);
                    targetNodes.pushNode(TypeConstants.AND);
                    if(fourth!=null){
                        targetNodes.pushNode(fourth);
                        targetNodes.pushNode(TypeConstants.AND);
                    }
                }
            }
            this.catalog.setNodes(targetNodes);
            this.catalog.setActive(true);
            count=this.catalog.getCount();
        }
        targetList.reset();
        targetList.setItemCount(count);
    }

    private void feedKeys(final NodeStack targetNodes,final char[] keys){
        this.catalog.setNodes(targetNodes);
        this.catalog.setActive(true);
        if(keys!=null)for(int i=0;i<keys.length;i++)this.catalog.feedKey(keys[i],0);
    }

    private ListItem selectedResult(){
        int index=this.activeList.getActiveIndex();
        if(index>=0)return this.catalog.getItem(index);
        return null;
    }

    private void applyKey(){
        refresh(true);
    }

    private void refresh(final boolean updateResults){
        if(updateResults){
            this.activeList.reset();
            this.activeList.setItemCount(this.catalog.getCount());
        }

        int queryLength=this.catalog.getQueryLength();
        if(queryLength>0&&this.savedTitle==null)this.savedTitle=this.titleBar.overrideTitle;
        if(queryLength>0){
            final ListItem item;
            if((item=selectedResult())!=null&&item.matches!=null&&item.matches.size()>0){
                final Match match=(Match)item.matches.elementAt(0);
                final StringBuffer buffer=new StringBuffer();
                buffer.append(item.name.substring(match.start,match.start+match.length));
                buffer.append("_");
                this.titleBar.overrideTitle=buffer.toString();
            }else{
                this.titleBar.overrideTitle=Strings.get("NO_MATCH");
            }
        }else if(this.savedTitle!=null){
            this.titleBar.overrideTitle=this.savedTitle;
            this.savedTitle=null;
        }
        updateCommands();
        this.manager.repaint();
    }

    private void select(final int fallbackPageId){
        final ListItem item=selectedResult();
        if(item==null)return;
        final long key=item.key&0xffffffffL;
        final boolean directPlayable=key>=0xfc000020L&&key<=0xfcffffffL;
        if(fallbackPageId!=this.songTab&&!(fallbackPageId==this.albumTab&&directPlayable)){
            this.tabs.selectTab(this.songTab);
            activate(fallbackPageId,null);
            return;
        }
        this.selection.setItem(item);
        if(key>=0xfc000020L){
            this.selection.artistName=this.selectedName;
        }else{
            this.selection.artistName=(String)item.entries.elementAt(0);
        }
        this.selection.tab=this.tabs.activeIndex;
        this.listener.onAction(505,null);
    }

    /**
     * Enables or disables the select command according to list selection.
     */
    private void updateCommands(){
        if(this.activeList.getActiveIndex()>=0)this.manager.addCommand(Commands.selectCommand);else this.manager.removeCommand(Commands.selectCommand);
    }
}
