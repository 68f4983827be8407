/*
 * Runs the game's menu screens on a MIDP canvas. run() shows the first-run splash images and
 * starts a level behind the menu. It then builds a menu from MazeCanvas.texts with setMenu() and
 * loops, feeding the key stored by queueKey()/releaseKey() through tick() into update() and asking
 * the canvas to repaint or step. update() moves the selection, switches menus, toggles sound and
 * talk, starts or continues a game, or opens help, credits or intro text that paintHelp() draws as
 * a scrolling page. Static fields and GameStore carry state, and initResources() must run before
 * any painting because every draw uses the renderer and font it creates.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen
{
  //<editor-fold defaultstate="collapsed" desc="static members">
  static int screenWidth = 128; // screen width, pixels

  static int screenHeight = 128; // screen height, pixels

  static int quarterScreenHeight = screenHeight / 4;

  static int halfScreenWidth = screenWidth / 2;

  static int halfScreenHeight = screenHeight / 2;
  static MazeCanvas mainCanvas; // canvas reference
  static TextRenderer textRenderer; // font drawer
  static Font menuFont;
  /**
   * setMenu() loads row MENU_TEXTS + id of MazeCanvas.texts, so SETTINGS (2) reads row 12 and
   * START_MENU (-1) reads row 9. LEVEL_SELECT builds its items from row LEVEL_NAME instead.
   */
  static final int
          MAIN_MENU = 0, // menu ids
          START_MENU = -1,
          SETTINGS = 2,
          SOUND_PROMPT = 3,
          LEVEL_PICK = 4,
          LEVEL_SELECT = 5,
          MENU_TEXTS = 10, // string table row of menu id 0
          LEVEL_NAME = 14;
  /**
   * When set before run(), the credits text (helpIndex 1) opens as soon as the menu is ready, and
   * the flag is then cleared.
   */
  static boolean
          pendingHelpOpen;

  static boolean splashDone = true;

  /**
   * Cleared at the end of the first run() setup. The first run shows the splash images and starts
   * on SOUND_PROMPT, and later runs start on MAIN_MENU.
   */
  static boolean firstRun = true;

  static int
          textColor = 0x0000; // text color

  /**
   * When true, "new game" opens LEVEL_PICK and the level list offers all MazeCanvas.levelCount
   * levels instead of GameStore.unlockedLevels. Typing '#' then '2' on the credits screen sets it.
   */
  static boolean levelMode;

  static boolean resumeAllowed;

  static boolean gameCompleted;
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="instance state">
  int
          menuType;
  /**
   * selectedRow is the on-screen row of the selection as found by the last paint: -1 if not drawn,
   * or nextRowHidden. scrolledRows counts rows scrolled off the top. savedMenuType and
   * savedMenuIndex hold the menu that the back key returns to; each setMenu() call overwrites
   * them, so they remember one level only.
   */
  int
          selectedRow,
          currentKey,
          menuIndex,
          savedMenuType = SOUND_PROMPT,
          savedMenuIndex,
          scrolledRows,
          itemWidth = 10;
  /**
   * Indexed by helpIndex in loadHelpText(). Main menu items 4 and 5 select entries 0 and 1, and
   * openMenu() selects entry 2.
   */
  private String[]
          helpKeys = {"HELP", "CREDITS", "INTRO", ""};
  String[]
          menuItems,
          helpLines;
  /**
   * While helpMode is true, update() sends keys to handleHelpKey() and paint() draws the text page
   * instead of the menu.
   */
  boolean
          helpMode = false,
          savedPlaying,
          scrolling = false,
          menuReady = false;
  /**
   * keyHandled and releasePending stop a quick tap from being lost. If the key is released before
   * update() has seen it, releaseKey() only sets releasePending, and tick() clears the key after
   * handling it once. paintHelp() sets helpAtEnd when the last text line fits on the page.
   */
  boolean
          needsRedraw = true,
          needsLayout = true,
          running = false,
          keyHandled = false,
          releasePending = false,
          newPress = false,
          helpAtEnd = false;
  final int
          scrollBarMargin = 10,
          scrollBarWidth = 2,
          horizontalPadding = 4,
          headerLine = 1;
  int
          helpIndex = 0,
          helpTopLine = headerLine,
          visibleHeight = screenHeight,
          scrollBarWidthPx = 4,
          scrollBarOffset = 1,
          helpSlideOffset = 0;
  /**
   * Marker stored in selectedRow by paint() and compared in update(); a real row number equal to
   * it would also trigger a scroll.
   */
  int
          nextRowHidden = 100;

  Image
          splashImage,
          helpLogo,
          helpImage;
  /**
   * contentHeight is the y just below the last menu row, set by the layout pass. A backgroundColor
   * of -1 means paint() does not clear the screen first.
   */
  int
          helpImageHeight = 0,
          contentHeight,
          backgroundColor = -1,
          savedBackgroundColor;

  /**
   * scrollMargin is the left inset of help text and part of the wrap width. paintHelp() recomputes
   * the scroll track sizes on every call.
   */
  int
          scrollMargin = horizontalPadding,
          scrollTrackHeight = 100,
          scrollTrackLength = 100,
          minThumbHeight = 2;

  /**
   * repeatDelay counts 3 ms sleeps in run(). With holdDelay 70, a held key repeats first after at
   * least about 210 ms, then every 60 ms or so with repeatInterval 20.
   */
  long holdDelay = 70,
          repeatInterval = 20,
          repeatDelay = 7;

  /**
   * Set by the '#'+digit sequences on the credits screen. They are copied to MazeCanvas only when
   * run() ends; awaitingOption records that '#' was the last key.
   */
  boolean
          flyCheatChosen = false,
          noDamageCheatChosen = false,
          extraCheatChosen = false,
          awaitingOption = false;
  //</editor-fold>

  public MenuScreen(MazeCanvas canvas)
  {
    // Stored in a static field so that static helpers such as resetGame() can reach the canvas.
    mainCanvas = canvas;
    readScreenSize();
    MazeCanvas.soundReady = false;
    MazeCanvas.autoRespawn = false;
  }

  /**
   * Clearing running ends the loop in run(), which then calls leaveMenu(). With menuItems null,
   * update() ignores further keys.
   */
  final void resetInputState()
  {
    running = false;
    GameStore.load();
    menuItems = null;
  }

  public static final void initResources()
  {
    // drawSplash() and paint() both draw with these, so this must run before either is used.
    textRenderer = TextRenderer.create(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  //<editor-fold desc="Key processing" defaultstate="collapsed">
  protected final void queueKey(int key)
  {
    // The run loop uses newPress to cut the current wait short and then apply holdDelay.
    currentKey = key;
    // keyHandled is cleared so that a release arriving before the loop handles this key is
    // deferred, and repeatDelay is cleared so the loop does not wait.
    keyHandled = false;
    repeatDelay = 0;
    newPress = true;
  }

  protected final void releaseKey(int gameKey)
  {
    // The key is cleared at once only if update() has already processed it. Otherwise tick()
    // clears it after handling it once.
    if (keyHandled)
      currentKey = 0;
    else
      releasePending = true;
    repeatDelay = 0;
    newPress = false;
  }

  // Processing of the current key, called again while the key is held
  public final void update()
  {
    // Marks the key as seen, so a later releaseKey() clears it right away.
    keyHandled = true;
    if (helpMode)
    {
      handleHelpKey();
      return;
    }
    // menuItems is null after resetInputState() or before any setMenu() succeeds, and keys do
    // nothing then.
    if (menuItems == null)
      return;
    switch (currentKey)
    {
      // Back keys return to the saved parent menu, or end both loops when already on the main
      // menu.
      case -7:
      case Canvas.KEY_POUND:
        if (menuType != MAIN_MENU)
        {
          // setMenu() saves the submenu's index, so the parent's is read first.
          int parentIndex = savedMenuIndex;
          setMenu(savedMenuType);
          menuIndex = parentIndex;
        }
        else
        {
          running = false;
          mainCanvas.running = false;
        }
        break;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
        switch (menuType)
        {
          // Any choice here resets the saved game and falls into item 1 of the main menu, which
          // ends the menu loop. resetGame() puts the level at 1 unless levelMode keeps the chosen
          // level.
          case START_MENU:
          case LEVEL_PICK:
            resetGame();
            menuIndex = 1;
          // continues with the main menu handling of item 1
          case MAIN_MENU:
            switch (menuIndex)
            {
              case 0: // new game
                if (levelMode)
                {
                  setMenu(LEVEL_PICK);
                  if (GameStore.level < 1)
                    GameStore.level = 1;
                }
                else
                  setMenu(START_MENU);
                break;
              case 1: // continue
                resetInputState();
                break;
              case 2: // level list
                setMenu(LEVEL_SELECT);
                break;
              case 3: // settings
                setMenu(SETTINGS);
                break;
              case 4: // help text
              case 5: // credits text
                // Items 4 and 5 map to helpKeys index 0 and 1. helpIndex 1 also turns on the
                // hidden-option keys in handleHelpKey().
                helpIndex = menuIndex - 4;
                loadHelpText();
                break;
              case 6: // quit
                running = false;
                mainCanvas.running = false;
                break;

            }
            break;
          case LEVEL_SELECT:
            // Item i selects level i+1. levelMode is forced on during resetGame() so the chosen
            // level is kept rather than set to 1, then restored.
            GameStore.level = menuIndex + 1;
            boolean tempMode = levelMode;
            levelMode = true;
            resetGame();
            levelMode = tempMode;
            resetInputState();
            break;
          case SETTINGS:
            switch (menuIndex)
            {
              case 0:
                // restoreSettings() saves the new flag before sound is started or stopped.
                GameStore.soundOn = !GameStore.soundOn;
                restoreSettings();
                if (GameStore.soundOn) applySound();
                else MazeCanvas.stopSound();
                break;
              case 1:
                GameStore.talkOn = !GameStore.talkOn;
                restoreSettings();
                break;
              // The last settings item acts like the back key.
              case 2:
                int parentIndex = savedMenuIndex;
                setMenu(savedMenuType);
                menuIndex = parentIndex;
                break;
            }
            break;
          case SOUND_PROMPT:
            switch (menuIndex)
            {
              case 0:
                // Either answer records the sound choice and moves on to the main menu with the
                // intro text.
                GameStore.soundOn = true;
                applySound();
                openMenu();
                break;
              case 1:
                GameStore.soundOn = false;
                MazeCanvas.stopSound();
                openMenu();
                break;
            }
            break;
        }
        break;
      case -4:
      case -2:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM8:
        // Down keys wrap from the last item to item 0.
        if (menuIndex < menuItems.length - 1)
        {
          menuIndex++;
          // selectedRow equals nextRowHidden when the selection sat on the last visible row and
          // the next row is off screen, so the list scrolls down one row.
          if (selectedRow == nextRowHidden)
            scrolledRows++;
        }
        else
        {
          menuIndex = 0;
        }

        // Skips the greyed "continue" item, so moving down from item 0 lands on item 2 when there
        // is nothing to continue.
        if (menuIndex == 1 && menuType == MAIN_MENU && !canContinue())
          menuIndex++;

        // In LEVEL_PICK the up and down keys also change the level number shown next to the item,
        // from 1 to levelCount.
        if (menuType == LEVEL_PICK)
          if (GameStore.level < MazeCanvas.levelCount)
            GameStore.level++;

        break;
      case -3:
      case -1:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM4:
        // selectedRow 0 means the selection was on the top visible row, so the list scrolls back
        // one row.
        if (menuIndex > 0)
        {
          menuIndex--;
          if (selectedRow == 0)
            scrolledRows--;
        }
        else
        {
          menuIndex = menuItems.length - 1;
        }
        // Moving up from item 2 over a disabled "continue" lands on item 0.
        if (menuIndex == 1 && menuType == MAIN_MENU && !canContinue())
          menuIndex--;

        if (menuType == LEVEL_PICK)
          if (GameStore.level > 1)
            GameStore.level--;
        break;
    }
  }

  // Key processing; selection keys are handled only once
  private final void tick()
  {
    // Calls update() once per key step. Selection and back keys are then cleared so holding them
    // does not repeat, while direction keys stay set and repeat.
    update();
    switch (currentKey)
    {
      case -7:
      case -6:
      case -5:
      case Canvas.KEY_POUND:
      case Canvas.KEY_NUM5:
        currentKey = 0;
        break;
    }
    // The key was released before it was processed. It has now run once, so it is cleared.
    if (releasePending)
    {
      currentKey = 0;
      releasePending = false;
      repeatDelay = 0;
    }
  }

  private final void handleHelpKey()
  {
    // on the credits screen '#' followed by a digit switches on a hidden option
    if (helpIndex == 1 && currentKey != 0)
    {
      switch (currentKey)
      {
        case Canvas.KEY_POUND:
          awaitingOption = true;
          break;
        case Canvas.KEY_NUM2:
          if (awaitingOption) levelMode = true;
          awaitingOption = false;
          break;
        case Canvas.KEY_NUM7:
          if (awaitingOption) flyCheatChosen = true;
          awaitingOption = false;
          break;
        case Canvas.KEY_NUM8:
          if (awaitingOption) noDamageCheatChosen = true;
          awaitingOption = false;
          break;
        case Canvas.KEY_NUM9:
          if (awaitingOption) extraCheatChosen = true;
          awaitingOption = false;
          break;
        default:
          awaitingOption = false;
          break;
      }
    }
    // On the credits screen '#' starts an option sequence instead of closing. Everywhere else it
    // falls through and closes the text like the other selection keys.
    switch (currentKey)
    {
      case Canvas.KEY_POUND:
        if (helpIndex == 1) break;
      case -7:
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
        closeHelp();
        break;
      case -2:
      case Canvas.KEY_NUM8:
        // helpAtEnd comes from the last paintHelp(), so scrolling stops once the final line is
        // visible. The upward limit of 1 keeps the title line out of the body.
        if (!helpAtEnd) helpTopLine++;
        break;
      case -1:
      case Canvas.KEY_NUM2:
        if (helpTopLine > 1) helpTopLine--;
        break;
    }
  }
  //</editor-fold>

  private final void openMenu()
  {
    // restoreSettings() saves the sound choice first. The intro text then opens over the new main
    // menu, and the cursor goes to "continue" when canContinue() allows it.
    restoreSettings();
    setMenu(MAIN_MENU);
    // helpIndex 2 loads the intro text with its logo right after the main menu is set up.
    helpIndex = 2;
    loadHelpText();
    menuIndex = 0;

    if (canContinue())
      menuIndex = 1;

    // setMenu() stored the previous menu, the sound prompt, as the parent, so the main menu
    // becomes its own parent here.
    savedMenuType = menuType;
    savedMenuIndex = menuIndex;
  }

  //<editor-fold defaultstate="collapsed" desc="UI">
  private final void setMenu(int id)
  {
    // The parent fields are written before any check, so they change even when the new menu is not
    // applied.
    MazeCanvas.demoOffsetY = 0;
    String menuStrings[] = null;
    int idx = 0;
    savedMenuType = menuType;
    savedMenuIndex = menuIndex;
    try
    {
      if (id == LEVEL_SELECT)
      {
        // When no level is set, for example 0 after the first run, the saved level is read from
        // the store and the current value is put back. The cursor starts on the saved level.
        int level = GameStore.level;
        if (level < 1)
        {
          int temp = GameStore.level;
          GameStore.load();
          level = GameStore.level;
          GameStore.level = temp;
        }
        if (level < 1) level = 1;
        // Each item is the LEVEL_NAME prefix plus its number, so the third item ends in "3". A
        // limit below 1 leaves the current menu unchanged.
        int limit = GameStore.unlockedLevels;
        if (levelMode) limit = MazeCanvas.levelCount;
        if (limit < 1)
        {
          return;
        }
        menuStrings = new String[limit];
        for (int i = 0; i < limit; i++)
          menuStrings[i] = MazeCanvas.texts[LEVEL_NAME][0] + String.valueOf(i + 1);
        idx = level - 1;
      }
      else
        menuStrings = MazeCanvas.texts[MENU_TEXTS + id];
      // A missing or empty string row also leaves the current menu unchanged.
      if (menuStrings == null)
        return;
      if (menuStrings.length < 1)
        return;
      menuItems = menuStrings;
      menuType = id;
      menuIndex = idx;
      scrolledRows = 0;
      needsLayout = true;
      // The picture is loaded for the sound prompt only. If loading it throws, the new menu has
      // already been applied.
      if (menuType == SOUND_PROMPT)
        helpImage = Image.createImage("/nl.png");
      else
        helpImage = null;
    }
    catch (Exception e)
    {
    }
  }

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Splash logo screen">
  public static final void drawSplash(Graphics g, String levelName, boolean isTitle)
  {
    // Draws a black screen with a centred logo and up to two text lines, using 10 px line spacing
    // on screens under 81 px tall and 15 px otherwise.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0xFFFF00);
    int step;
    if (screenHeight < 81)
    {
      step = 10;
    }
    else
    {
      step = 15;
    }
    int textY = 2;

    try
    {
      Image img = null;
      try
      {
        // The second image is tried only when the first cannot be loaded.
        img = Image.createImage("/li.png");
      }
      catch (Exception e)
      {
      }
      if (img == null)
        img = Image.createImage("/or_f.png");
      g.drawImage(img, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }
    catch (Exception e)
    {
    }
    g.setFont(menuFont);
    int steps = 2;
    for (int i = 0; i < steps; i++)
    {
      if (i == 1)
      {
        textY += step;
        levelName = MazeCanvas.texts[1][1] + String.valueOf(GameStore.level);
      }
      if (isTitle || i < 1)
        textRenderer.drawString(g, levelName, 2, textY, Graphics.LEFT | Graphics.TOP);
    } // for i
  } // drawSplash()

  public static final void drawTitle(Graphics g)
  {
    drawSplash(g, MazeCanvas.texts[1][0], true);
  }

  //</editor-fold>

  //__________________________________________________________

  static final void applySound()
  {
    // The player is created on first use and then plays MazeCanvas.tuneSound.
    if (GameStore.soundOn)
    {
      if (Sound.player == null) Sound.init(AppMidlet.engine);
      Sound.play(MazeCanvas.tuneSound);
    }
  }

  /**
   * Reloads the store but keeps the current level, which is then forced to 1 unless levelMode
   * holds a level of 1 or more. Progress and every value from index 10 upward are cleared before
   * saving, while the first ten values are kept.
   */
  static final void resetGame()
  {
    mainCanvas.playing = false;
    int temp = GameStore.level;
    GameStore.load();
    GameStore.level = temp;
    if (!levelMode || GameStore.level < 1) GameStore.level = 1;
    GameStore.savedState = 0;
    GameStore.progress = 0;
    MazeCanvas.levelCounter = 0;
    for (int k = 10; k < GameStore.valueCount; k++)
      GameStore.values[k] = 0;

    GameStore.save();
  }

  //<editor-fold defaultstate="collapsed" desc="Painting">
  public void paint(Graphics g)
  {
    try
    {
      g.setClip(0, 0, screenWidth, screenHeight);
      // Clears the screen only when a background colour is set; -1 leaves the previous frame
      // underneath.
      if (backgroundColor >= 0)
      {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
      }
      // During the run() intro only the splash image is drawn.
      if (splashImage != null)
      {
        g.drawImage(splashImage, halfScreenWidth, halfScreenHeight,
                Graphics.HCENTER | Graphics.VCENTER);
        return;
      }
      // Nothing is drawn until run() has finished setting up the menu.
      if (!menuReady)
        return;
      g.setFont(menuFont);
      if (helpMode)
      {
        paintHelp(g);
        paintFade(g);
        return;
      }
      if (menuItems == null)
        return;
      // Rows are the line height plus 6 px tall and start 5 px apart, beginning at y 7 minus one
      // step per scrolled row. With a 12 px font a row is 18 px, a step is 23 px, and two scrolled
      // rows put startY at -39.
      int verticalPadding = 3,
              horizontalPadding = 3,
              rowHeight = textRenderer.getLineHeight() + 2 * verticalPadding,
              itemSpacing = 5,
              startY = 7 - scrolledRows * (rowHeight + itemSpacing);
      String[] onOffText = null;
      // Each settings row except the last gets texts[8][0] when its flag is on and texts[8][1]
      // when it is off.
      if (menuType == SETTINGS)
      {
        onOffText = new String[2];
        int tempIdx = 1;
        if (GameStore.soundOn) tempIdx = 0;
        onOffText[0] = MazeCanvas.texts[8][tempIdx];
        tempIdx = 1;
        if (GameStore.talkOn) tempIdx = 0;
        onOffText[1] = MazeCanvas.texts[8][tempIdx];
      }

      //---------- Calculation of the minimum width of menu items
      if (needsLayout)
      {
        int maxItemWidth = 1, currentY = startY;
        for (int i = 0; i < menuItems.length; i++)
        {
          String menuItem = menuItems[i];

          if (menuType == SETTINGS && i < menuItems.length - 1)
            menuItem += onOffText[i];
          if (menuType == LEVEL_PICK)
            menuItem += GameStore.level;
          int cellWidth = textRenderer.stringWidth(menuItem) + 2 * horizontalPadding;
          if (menuType == SETTINGS)
          {
            int onOffTextWidth = textRenderer.stringWidth("Ы");
            cellWidth += onOffTextWidth;
          }
          if (maxItemWidth < cellWidth) maxItemWidth = cellWidth;
          currentY += rowHeight + itemSpacing;
        }
        contentHeight = currentY;
        itemWidth = maxItemWidth;
        needsLayout = false;
      }
      // sound prompt: frame below the menu with its picture
      if (menuType == SOUND_PROMPT)
        if (contentHeight < screenHeight)
        {
          int oldBottomSpace = MazeCanvas.demoOffsetY;
          int panelHeight = textRenderer.getLineHeight() + 1 + 2;
          int bottomY = screenHeight - panelHeight - 2;
          int maxBottomY = bottomY;
          int topY = contentHeight;
          if (topY < quarterScreenHeight)
            contentHeight = quarterScreenHeight;
          int minGap = 80;
          if (bottomY > screenHeight - quarterScreenHeight)
            bottomY = screenHeight - quarterScreenHeight;
          if ((bottomY - topY) < minGap)
            bottomY = topY + minGap;
          if (bottomY > maxBottomY)
          {
            topY -= bottomY - maxBottomY;
            bottomY = maxBottomY;
          }
          if (topY < contentHeight)
            topY = contentHeight;
          MazeCanvas.demoOffsetY = screenHeight - bottomY;
          if ((bottomY - topY) < minGap)
            MazeCanvas.demoOffsetY -= minGap - (bottomY - contentHeight);
          if (MazeCanvas.demoOffsetY < 0)
            MazeCanvas.demoOffsetY = 0;
          // The panel area is blacked out only when the offset changed since the last frame.
          if (MazeCanvas.demoOffsetY != oldBottomSpace)
          {
            g.setColor(0);
            g.fillRect(0, topY, screenWidth, bottomY - topY);
          }
          paintBars(g, topY + 2, bottomY - 3);
          // The picture is drawn only when at least a quarter of the screen lies below the panel.
          if (screenHeight - bottomY >= quarterScreenHeight)
            if (helpImage != null)
            {
              int offset = quarterScreenHeight >> 1;
              g.drawImage(helpImage, halfScreenWidth, screenHeight - quarterScreenHeight + offset, Graphics.HCENTER | Graphics.VCENTER);
            }
          g.setColor(0);
        }

      // selectedRow is recomputed on every paint, and update() reads it on the next key to decide
      // whether to scroll.
      int currentRow = 0;
      selectedRow = -1;
      int rectangleWidth = itemWidth;
      int rectangleX = halfScreenWidth - (rectangleWidth >> 1);
      int currentY = startY;
      // Rendering the menu
      for (int i = 0; i < menuItems.length; i++)
      {
        String menuItem = menuItems[i];

        if (menuType == SETTINGS && i < menuItems.length - 1)
          menuItem += onOffText[i];
        if (menuType == LEVEL_PICK)
          menuItem += GameStore.level;

        // A row is drawn only when it fits completely between the top of the screen and the soft
        // key bar.
        if (currentY >= 0 && currentY < screenHeight - rowHeight)
        {
          g.setColor(0xE4FF);
          if (i == 1 && menuType == MAIN_MENU && !canContinue())
            g.setColor(0xE4E4E4); // grey color for disabled (Continue)

          if (i == menuIndex)
          {
            g.setColor(0xFF6363);
            selectedRow = currentRow;
          }
          g.fillRect(rectangleX, currentY, rectangleWidth, rowHeight);
          g.setColor(0x0FA1);
          if (i == menuIndex) g.setColor(0x5E0000);
          g.drawRect(rectangleX, currentY, rectangleWidth - 1, rowHeight - 1);

          g.setColor(textColor);
          textRenderer.drawString(g, menuItem, halfScreenWidth,
                  currentY + verticalPadding, Graphics.HCENTER | Graphics.TOP);
          currentRow++;
        }
        else
        {
          // If the last drawn row was selected and the next one is hidden, selectedRow is set to
          // nextRowHidden so the next down key scrolls.
          if (currentRow > 0)
            if (selectedRow == currentRow - 1)
              selectedRow = nextRowHidden;
          // If the selection is off screen, scrolledRows moves the list toward it. The change shows
          // on the next paint.
          if (i == menuIndex)
          {
            if (currentY <= 0)
              scrolledRows--;
            else
              scrolledRows++;
          }
        }
        currentY += rowHeight + itemSpacing;
      }
      // Rendering of the bottom menu
      int bottomPanelHeight = textRenderer.getLineHeight() + 1 + 2;
      int bottomTextY = screenHeight - bottomPanelHeight + 1;

      g.setColor(0xE37B00);
      boolean hasRightSoft = menuType != SOUND_PROMPT;
      g.fillRect(0, screenHeight - bottomPanelHeight,
              textRenderer.stringWidth(MazeCanvas.texts[11][0]) + horizontalPadding, bottomPanelHeight);
      String bottomRightText = MazeCanvas.texts[11][1];
      if (menuType == MAIN_MENU) bottomRightText = MazeCanvas.texts[11][5];
      int rightSoftWidth = textRenderer.stringWidth(bottomRightText) + horizontalPadding;
      if (hasRightSoft)
        g.fillRect(screenWidth - rightSoftWidth,
                screenHeight - bottomPanelHeight,
                rightSoftWidth, bottomPanelHeight);
      g.setColor(0x542D00);
      g.drawRect(0, screenHeight - bottomPanelHeight,
              textRenderer.stringWidth(MazeCanvas.texts[11][0]) + horizontalPadding - 1, bottomPanelHeight - 1);
      if (hasRightSoft)
        g.drawRect(screenWidth - rightSoftWidth, screenHeight - bottomPanelHeight, rightSoftWidth - 1, bottomPanelHeight - 1);
      g.setColor(textColor);
      textRenderer.drawString(g, MazeCanvas.texts[11][0], 2, bottomTextY, Graphics.LEFT | Graphics.TOP);
      if (hasRightSoft)
        textRenderer.drawString(g, bottomRightText, screenWidth - 1, bottomTextY, Graphics.RIGHT | Graphics.TOP);
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * The logo is redrawn only when needsRedraw is set. The origin then moves below it, so the rest
   * of this method draws from y 0 under the logo.
   */
  private final void paintHelp(Graphics g)
  {
    if (helpLogo != null)
    {
      helpImageHeight = helpLogo.getHeight();
      if (needsRedraw)
      {
        if (helpLogo.getWidth() < screenWidth)
        {
          g.setColor(0x65FF62);
          g.fillRect(0, 0, screenWidth, helpImageHeight);
        }
        g.drawImage(helpLogo, halfScreenWidth, 0, Graphics.HCENTER | Graphics.TOP);
      }
      needsRedraw = false;
    }
    g.translate(-g.getTranslateX(), helpImageHeight - g.getTranslateY());

    try
    {
      // visibleHeight is half the screen when the intro logo failed to load.
      int dialogHeight = screenHeight - helpImageHeight;
      if (dialogHeight > visibleHeight)
        dialogHeight = visibleHeight;

      int textLineHeight = textRenderer.getLineHeight() + 1,
              panelHeight = textLineHeight + 2,
              yOffset = panelHeight + 2,
              textBottom = dialogHeight - yOffset;

      // Assumed true, and cleared below if a line does not fit.
      helpAtEnd = true;
      int linesPerPage = 0,
              totalItems = helpLines.length - 1;
      int trackTop = panelHeight + 1;
      scrollTrackHeight = dialogHeight - trackTop - trackTop;
      scrollTrackLength = scrollTrackHeight;
      if (g != null)
      {
        g.setColor(0x65FF62);
        g.fillRect(0, 0, screenWidth, dialogHeight);
        g.setColor(0x01AC07);
        g.fillRect(0, 0, screenWidth, panelHeight);
        g.fillRect(0, dialogHeight - panelHeight, screenWidth, panelHeight);
        g.setColor(0, 30, 0);
        g.drawLine(0, panelHeight - 1, screenWidth - 1, panelHeight - 1);
        g.drawLine(0, dialogHeight - panelHeight, screenWidth - 1, dialogHeight - panelHeight);
        g.setColor(textColor);
        // The title is centred in the top bar. The right soft label is texts[11][3], or
        // texts[11][4] for the intro text.
        int textOffset = (panelHeight - textRenderer.getLineHeight()) >> 1;
        textRenderer.drawString(g, helpLines[0], halfScreenWidth, textOffset,
                Graphics.HCENTER | Graphics.TOP);
        int indexOffset = 3;
        if (helpIndex == 2) indexOffset++;
        int softKeyY = dialogHeight - panelHeight + textOffset + 1;
        textRenderer.drawString(g, MazeCanvas.texts[11][2], 1,
                softKeyY, Graphics.LEFT | Graphics.TOP);
        textRenderer.drawString(g, MazeCanvas.texts[11][indexOffset], screenWidth - 1,
                softKeyY, Graphics.RIGHT | Graphics.TOP);
      }
      // A line starting with '/' is right-aligned and one starting with '|' is centred, and
      // drawClipped() skips that marker character. An empty line makes charAt throw, so ch stays 0
      // and the line is drawn plain.
      for (int i = helpTopLine; i < helpLines.length; i++)
      {
        int xOffset = scrollMargin;
        if (g != null)
        {
          char ch = 0;
          try
          {
            ch = helpLines[i].charAt(0);
          }
          catch (Exception ex)
          {
          }
          int textAnchor = Graphics.LEFT;
          boolean plain = true;
          switch (ch)
          {
            case '/': // right-aligned line
              textAnchor = Graphics.RIGHT;
              xOffset = screenWidth - 1;
              plain = false;
              break;
            case '|': // centred line
              textAnchor = Graphics.HCENTER;
              xOffset = ((screenWidth - scrollMargin) >> 1) + scrollMargin;
              plain = false;
              break;
          }
          if (plain)
            textRenderer.drawString(g, helpLines[i], xOffset, yOffset, Graphics.LEFT | Graphics.TOP);
          else
            textRenderer.drawClipped(g, helpLines[i], 1,
                    helpLines[i].length() - 1, xOffset, yOffset, textAnchor | Graphics.TOP);
        }
        linesPerPage++;
        yOffset += textLineHeight;
        // Stops once the next line would pass the bottom bar. helpAtEnd then stays false, which
        // lets the down key scroll.
        if (yOffset > textBottom - textLineHeight)
        {
          helpAtEnd = false;
          break;
        }
      }
      if (yOffset <= textBottom - textLineHeight) linesPerPage++;
      // The thumb size is the share of lines visible, and its position is the scroll offset over
      // the lines left to scroll. Example: an 80 px track with 6 lines per page and 20 body lines
      // gives a 24 px thumb, and at helpTopLine 8 it sits at 56*7/14 = 28 px. When everything
      // fits, the thumb fills the track.
      int scrollPosition = helpTopLine - 1;
      boolean fullViewMode = false;
      if (totalItems <= 0)
      {
        totalItems = 1;
        fullViewMode = true;
      }
      int thumbHeight = scrollTrackHeight * linesPerPage / totalItems;
      if (thumbHeight < minThumbHeight)
      {
        thumbHeight = minThumbHeight;
      }
      if (thumbHeight > scrollTrackHeight)
      {
        thumbHeight = scrollTrackHeight;
      }
      int scrollHeightEffective = totalItems - linesPerPage;
      if (scrollHeightEffective <= 0)
      {
        scrollHeightEffective = 1;
        fullViewMode = true;
      }
      int scrollableTrackHeight = scrollTrackLength - thumbHeight;
      int thumbPosition = scrollableTrackHeight * scrollPosition / scrollHeightEffective;
      if (fullViewMode)
      {
        thumbHeight = scrollTrackHeight;
        thumbPosition = 0;
      }
      if (thumbPosition < 0) thumbPosition = 0;
      if (thumbPosition > scrollableTrackHeight)
      {
        thumbPosition = scrollableTrackHeight;
      }
      g.setColor(0x8000);
      g.fillRect(screenWidth - scrollBarWidthPx - scrollBarOffset,
              trackTop + thumbPosition + 1,
              scrollBarWidthPx, thumbHeight - 2);
      g.setColor(0x4000);
      g.drawRect(screenWidth - scrollBarWidthPx - scrollBarOffset,
              trackTop, scrollBarWidthPx - 1, scrollTrackHeight - 1);
    }
    catch (Exception ex)
    {
    }
    // Resets the translation so later drawing uses screen coordinates.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
  }
  //</editor-fold>

  final void loadHelpText()
  {
    // A missing or empty text, or a load error, leaves the current screen unchanged.
    boolean error = false;
    String txt = null;
    try
    {
      txt = GameStore.resources.loadText(helpKeys[helpIndex]);
      if (txt == null)
        error = true;
      else if (txt.length() < 1)
        error = true;
    }
    catch (Exception e)
    {
      error = true;
    }
    if (error) return;

    needsRedraw = true;

    // Wraps to the screen width minus both margins, the scrollbar and its offset, and one pixel:
    // 114 px on a 128 px screen.
    helpLines = GameStore.resources.wrapText(txt, textRenderer,
            screenWidth - 2 * scrollMargin - scrollBarWidthPx - scrollBarOffset - 1,
            true);
    helpTopLine = headerLine;
    helpMode = true;
    currentKey = 0;
    // The playing flag and background are saved for closeHelp(). Playing is cleared so refresh()
    // repaints the text instead of stepping the game.
    savedPlaying = mainCanvas.playing;
    savedBackgroundColor = backgroundColor;
    mainCanvas.playing = false;
    backgroundColor = -1;

    helpImageHeight = 0;
    visibleHeight = screenHeight;
    helpLogo = null;
    // Only the intro text has a logo. If the logo fails, playing is restored and the text area is
    // limited to half the screen.
    if (helpIndex == 2)
    {
      helpImageHeight = screenHeight >> 1;
      try
      {
        helpLogo = Image.createImage("/il.png");
        helpImageHeight = helpLogo.getHeight();
      }
      catch (Exception e)
      {
        mainCanvas.playing = savedPlaying;
        helpImageHeight = 0;
        visibleHeight = screenHeight >> 1;
      }
    }
    // Starts the closing bars in paintFade() at the middle of the screen.
    helpSlideOffset = halfScreenHeight;
  }

  /**
   * Restores the playing flag and background saved by loadHelpText().
   */
  final void closeHelp()
  {
    helpLogo = null;
    helpLines = null;
    helpMode = false;
    currentKey = 0;
    mainCanvas.playing = savedPlaying;
    backgroundColor = savedBackgroundColor;
  }

  /**
   * Draws black bars that open from the middle by 16 px per frame. On a 128 px screen the offsets
   * 64, 48, 32 and 16 give four frames, and needsRedraw makes the logo draw again each time.
   */
  private final void paintFade(Graphics g)
  {
    if (helpSlideOffset <= 0) return;
    if (helpSlideOffset > halfScreenHeight) helpSlideOffset = halfScreenHeight;

    paintBars(g, helpSlideOffset, screenHeight - helpSlideOffset);
    helpSlideOffset -= 0x10;

    needsRedraw = true;
  }

  /**
   * Blacks out everything above top and below bottom. When the gap is open, three-line borders sit
   * 4 px outside it.
   */
  private final void paintBars(Graphics g, int top, int bottom)
  {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, top);
    g.fillRect(0, bottom, screenWidth, screenHeight - bottom);

    if (top < bottom)
    {
      g.setColor(0xA77F00);
      g.drawLine(0, top - 4, screenWidth - 1, top - 4);
      g.drawLine(0, top + 2 - 4, screenWidth - 1, top + 2 - 4);
      g.drawLine(0, bottom - 1 + 4, screenWidth - 1, bottom - 1 + 4);
      g.drawLine(0, bottom - 3 + 4, screenWidth - 1, bottom - 3 + 4);
      g.setColor(0xFFC200);
      g.drawLine(0, top + 1 - 4, screenWidth - 1, top + 1 - 4); // upper middle line
      g.drawLine(0, bottom - 2 + 4, screenWidth - 1, bottom - 2 + 4); // lower middle line
    }
  }

  /**
   * When the game is not playing, the canvas repaints and waits for the paint. Otherwise it
   * advances one step. Any error is ignored.
   */
  private final void refresh()
  {
    if (mainCanvas != null)
      try
      {
        if (!mainCanvas.playing)
        {
          mainCanvas.repaint();
          mainCanvas.serviceRepaints();
        }
        else
          mainCanvas.step();
      }
      catch (Exception e)
      {
      }
  }

  //<editor-fold defaultstate="collapsed" desc="run and other">
  public final void run()
  {
    menuReady = false;
    // firstRun is cleared below, so this copy decides the starting menu.
    boolean wasFirstRun = firstRun;
    if (firstRun)
    {
      mainCanvas.playing = false;
      try
      {
        backgroundColor = 0;
        splashImage = Image.createImage("/lp.png");
        refresh();
        Thread.sleep(1500);
      }
      catch (Exception e)
      {
      }
      // image stored in the "lz" resource after a 3-byte header
      try
      {
        splashImage = null;
        // Any failure loading this image ends the menu loop and shuts the application down.
        // Failures of the other two splash images are ignored.
        byte[] header = GameStore.resources.readBytes("lz", 3);
        int offset = MazeCanvas.toUnsignedShort(header[0], header[1]);
        int length = header[2] - 3;
        byte[] data = GameStore.resources.readRange("lz", 3 + offset, length);
        splashImage = Image.createImage(data, 3, data.length - 3);
        backgroundColor = 0xFFFFFF;
        refresh();
        Thread.sleep(2500);
      }
      catch (Exception e)
      {
        running = false;
        mainCanvas.running = false;
        AppMidlet.shutdown();
        return;
      }
      try
      {
        splashImage = null;
        backgroundColor = 0;
        splashImage = Image.createImage("/or.png");
        refresh();
        Thread.sleep(1500);
      }
      catch (Exception e)
      {
      }
      mainCanvas.playing = false;
      // Level 0 and sound off stay in place until the sound prompt is answered.
      GameStore.level = 0;
      GameStore.soundOn = false;
    }
    else
      applySound();
    backgroundColor = -1;
    splashImage = null;
    firstRun = false;
    // Loads a level and sets playing, so refresh() steps the game behind the menu. The store is
    // loaded first unless MazeCanvas.skipIntro is set.
    if (!mainCanvas.playing)
    {
      if (!MazeCanvas.skipIntro)
        GameStore.load();
      mainCanvas.playing = true;
      mainCanvas.selectedIndex = -1;
      mainCanvas.fullRedraw = true;
      mainCanvas.loadLevel();
    }
    int action = MAIN_MENU;
    if (wasFirstRun) action = SOUND_PROMPT;
    setMenu(action);
    savedMenuType = action;

    // On later runs the cursor starts on the second item, "continue", when there is progress.
    if (!wasFirstRun && canContinue()) menuIndex = 1;
    currentKey = 0;
    running = true;
    menuReady = true;
    if (pendingHelpOpen)
    {
      helpIndex = 1;
      loadHelpText();
      pendingHelpOpen = false;
    }
    // A new press skips the wait and is handled at once, then waits holdDelay. Each repeat after
    // that waits repeatInterval.
    long lastKeyTime = 0;
    while (running)
    {
      try
      {
        if (currentKey != 0)
        {
          long dt = System.currentTimeMillis() - lastKeyTime;

          // Waits are counted in 3 ms units, less the time since the last handled key: repeatDelay
          // 20 (60 ms) with 30 ms already passed leaves 10 sleeps.
          if (dt >= 3 * repeatDelay) repeatDelay = 0;
          else
            repeatDelay = (3 * repeatDelay - dt) / 3;

          for (int i = 0; i < repeatDelay; i++)
          {
            try
            {
              Thread.sleep(3);
            }
            catch (Exception e)
            {
            }
            // A release or a new press cuts the wait short.
            if (currentKey == 0 || newPress)
              break;
          }
          // Processing the pressed key
          if (currentKey != 0) tick();
          repeatDelay = repeatInterval;
          if (newPress)
          {
            newPress = false;
            repeatDelay = holdDelay;
          }
          lastKeyTime = System.currentTimeMillis();
        }

        // Repaints or steps the canvas about every 3 ms, whether or not a key is down.
        refresh();
        Thread.sleep(3);
      }
      catch (Exception ex)
      {
      }
    }
    // Options picked on the credits screen take effect only after the menu closes.
    if (flyCheatChosen) MazeCanvas.flyCheat = true;
    if (noDamageCheatChosen) MazeCanvas.noDamageCheat = true;
    if (extraCheatChosen) MazeCanvas.extraCheat = true;
    // Reset the menu
    helpLines = null;
    menuItems = null;
    splashImage = null;
    helpImage = null;
    mainCanvas.leaveMenu();
  }

  //</editor-fold>

  //-------------------------------------------------------
  static final void restoreSettings()
  {
    // Keeps the in-memory sound, talk and third option flags while everything else is reloaded,
    // then saves. The level is restored only after saving, so the stored level stays the one
    // already saved.
    boolean
            sound = GameStore.soundOn,
            talk = GameStore.talkOn,
            thirdOption = GameStore.thirdOptionOn;
    int level = GameStore.level;
    GameStore.load();
    GameStore.soundOn = sound;
    GameStore.talkOn = talk;
    GameStore.thirdOptionOn = thirdOption;
    GameStore.save();
    GameStore.level = level;
  } //  restoreSettings()

  final void onShow()
  {
  }

  /**
   * The quarter height is half of the half height, so a 128 px screen gives 32.
   */
  final void readScreenSize()
  {
    screenWidth = mainCanvas.getWidth();
    screenHeight = mainCanvas.getHeight();
    halfScreenWidth = screenWidth >> 1;
    halfScreenHeight = screenHeight >> 1;
    quarterScreenHeight = halfScreenHeight >> 1;
  }

  private final boolean canContinue()
  {
    // Continue is possible once past level 1 or with progress saved.
    return GameStore.level > 1 || GameStore.savedState != 0;
  }

}
