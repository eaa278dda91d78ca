/*
 * Runs a falling-block puzzle game on a MIDP phone as a Canvas that drives its own frame loop on a
 * separate thread, reads one held key, advances a grid model and paints through an off-screen
 * image. The constructor sizes the field from the screen, loads any saved state from a record
 * store, shows a menu List and then starts run(). Each unpaused frame calls processInput and then
 * update, and both dispatch on state; MENU does nothing there, because the List handles the menu.
 * The grid stores a piece type code per cell, with 0 for empty and row 0 hidden above the visible
 * field. frameNextEvent and frameKeyEvent schedule gravity, the line-clear flashing and key repeat
 * against the frame counter.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Game
extends Canvas
implements Runnable, CommandListener
{
   private static final String TITLE = "TileDrop";

   private static final Command COMMAND_MENU
      = new Command( "Menu", Command.OK, 0 );
   private static final Command COMMAND_OK
      = new Command( "OK", Command.OK, 1 );

   private static final int NUMBER_COLUMNS = 10;
   /**
    * Row 0 is a hidden spawn row, so 18 rows (1 to 18) are visible and counted for completion.
    */
   private static final int NUMBER_ROWS    = 19;
   private static final int MAX_SCORE      = 9999;
   private static final int MAX_LINES      = 999;
   private static final int MAX_LEVEL      = 99;

   /**
    * The run loop sleeps away whatever is left of this budget, so frames are never shorter than 16
    * ms but can be longer.
    */
   private static final int INTERVAL_FRAME = 16; // milliseconds
   /**
    * Frames between flash steps of completed rows; the same number also bounds the count of flash
    * steps in updatePlay.
    */
   private static final int FRAMES_CLEAR   = 5;
   /**
    * Initial delay before a held shift key repeats, about 192 ms, after which it repeats every 2
    * frames.
    */
   private static final int FRAMES_SHIFT   = 12;

   /**
    * Indexed by level - 1 in getFramesPerRow; each value is the number of frames per one-row fall.
    */
   private static final int[] FRAMES_PER_ROW
      = { 48, 32, 24, 16, 12, 10, 9, 8, 7, 6 };

   private static final int TOP_LEFT
      = Graphics.TOP | Graphics.LEFT;
   private static final int TOP_RIGHT
      = Graphics.TOP | Graphics.RIGHT;

   private static final Font FONT
      = Font.getFont( Font.FACE_SYSTEM,
                      Font.STYLE_PLAIN,
                      Font.SIZE_SMALL );

   private static final int FONT_HEIGHT = FONT.getHeight();

   // The phone's screen resolution
   private final int WIDTH  = getWidth();
   private final int HEIGHT = getHeight();

   // Each block is a square of this many pixels per side
   private final int CELL_WIDTH  = getCellSize();
   /**
    * fieldPositionY and paintNextPiece step vertically by CELL_WIDTH, so both sizes must stay
    * equal.
    */
   private final int CELL_HEIGHT = getCellSize();

   // The bitmap game field
   private final int FIELD_WIDTH  = getFieldWidth( CELL_WIDTH );
   private final int FIELD_HEIGHT = getFieldHeight( CELL_HEIGHT );

   // Locate the game field within the phone's screen
   private final int FIELD_CENTER = WIDTH / 2;
   /**
    * Centres the field vertically; columns are placed from FIELD_LEFT, which sits 7 cells left of
    * centre to leave room for the preview and score on the right.
    */
   private final int FIELD_TOP    = HEIGHT / 2 - FIELD_HEIGHT / 2;
   private final int FIELD_LEFT   = WIDTH / 2 - CELL_WIDTH * 7;

   private final int NEXTPIECE_TOP  = FIELD_TOP;
   /**
    * The preview begins one cell to the right of the field's right edge.
    */
   private final int NEXTPIECE_LEFT = FIELD_LEFT + FIELD_WIDTH + CELL_WIDTH;

   // Predefined colors
   private static final int COLOR_BACKGROUND = 0xefefff;
   private static final int COLOR_BORDER     = 0x3e6b8a;
   private static final int COLOR_FIELD      = 0xffffff;

   /**
    * Game-action key codes; processPlayInput accepts either these or the numeric keypad codes for
    * each action.
    */
   private final int KEY_UP    = getKeyCode( UP );
   private final int KEY_DOWN  = getKeyCode( DOWN );
   private final int KEY_LEFT  = getKeyCode( LEFT );
   private final int KEY_RIGHT = getKeyCode( RIGHT );
   private final int KEY_FIRE  = getKeyCode( FIRE );

   /**
    * Instance initializers run in textual order, so these images are built after CELL_WIDTH is
    * known. The index is the piece type code stored in cells; entry 0 is null because 0 marks an
    * empty cell and is never drawn.
    */
   private final Image[] IMAGE_BLOCKS = {
      null,
      getBlockImage( 0x66ccff, 0x3399cc, 0x80ffff ), // cyan
      getBlockImage( 0x0000ff, 0x0000cc, 0x6666ff ), // blue
      getBlockImage( 0xff6600, 0xcc6600, 0xff9933 ), // orange
      getBlockImage( 0xffff00, 0xffcc00, 0xffff99 ), // yellow
      getBlockImage( 0x00ff00, 0x00cc00, 0x66ff66 ), // green
      getBlockImage( 0xcc00ff, 0x9900cc, 0xcc66ff ), // purple
      getBlockImage( 0xff0000, 0xcc0000, 0xff6666 )  // red
   };

   private final Image IMAGE_BLOCK_GREY
      = getBlockImage( 0x999999, 0x666666, 0xaaaaaa );

   /**
    * Drawn over a completed row during the flash animation to blank it.
    */
   private final Image IMAGE_BLOCK_WHITE
      = getBlockImage( 0x00ffffff, 0x00ffffff, 0x00ffffff );

   // Application fields
   private MIDlet midlet;
   private Display display;
   private List menu;
   private Form records;
   private Form help;

   // Display fields
   private Image    bufferImage;
   private Graphics bufferGraphics;

   // Model fields
   private int[][] cells;
   /**
    * next is set to null on game over so paintPlay skips the preview.
    */
   private Piece piece;
   private Piece next;
   private int score;
   private int lines;
   private int level;
   private int hiScore;

   /**
    * falling is false from the moment a piece locks until the next piece spawns, which blocks
    * movement during the clear animation.
    */
   private boolean falling;
   private boolean paused;
   /**
    * Also true before any game is played, so the menu offers no Resume until a game starts or a
    * saved game is loaded.
    */
   private boolean gameOver;

   /**
    * The four most recently dealt types, newest at index 0.
    */
   private int[] dealHistory;

   // Control fields
   private int state;
   /**
    * Advances only while unpaused, and is reset to 0 when a game starts and again at game over to
    * time the top-out animation.
    */
   private int frame;
   private int frameNextEvent;
   /**
    * 0 marks a fresh key press with no repeat yet; any other value is the frame from which a held
    * shift or drop may act again.
    */
   private int frameKeyEvent;
   private int animation;
   /**
    * Code of the one key currently held, or 0; the rotation actions clear it so each press rotates
    * once.
    */
   private int keyPushed;

   /**
    * paintRequired asks the loop for a repaint; paintAllRequired makes the next paintPlay redraw
    * the whole buffer instead of only the piece.
    */
   private boolean paintRequired;
   private boolean paintAllRequired;


   /**
    * Screens under 96 by 95 pixels end the MIDlet at once. The three flags start true so that,
    * with no saved record, gameOver stays true and the menu shows no Resume; load overwrites them
    * when a game was saved.
    */
   public Game( final MIDlet midlet )
   {
      if( WIDTH < 96 || HEIGHT < 95 )
      {
         midlet.notifyDestroyed();
         return;
      }

      this.midlet  = midlet;
      this.display = Display.getDisplay( this.midlet );
      setCommandListener( this );
      addCommand( COMMAND_MENU );

      bufferImage    = Image.createImage( WIDTH, HEIGHT );
      bufferGraphics = bufferImage.getGraphics();

      falling  = true;
      paused   = true;
      gameOver = true;

      // load runs before menu so the menu can show Resume for a saved game in progress.
      load();
      menu();

      new Thread( this ).start();
   }

   /**
    * Only one key is tracked: a new press replaces the held one, and frameKeyEvent = 0 lets a
    * shift act on this frame and then wait FRAMES_SHIFT before repeating.
    */
   public void keyPressed( final int key )
   {
      keyReleased( keyPushed );
      frameKeyEvent = 0;
      keyPushed     = key;
   }

   /**
    * Releasing a key other than the held one is ignored, so letting go of an earlier key does not
    * cancel a newer press.
    */
   public void keyReleased( final int key )
   {
      if( key == keyPushed )
      {
         keyPushed = 0;
      }
   }

   public void paint( final Graphics graphics )
   {
      switch( state )
      {
      case State.GAME: paintPlay( graphics ); break;
      case State.OVER: paintOver( graphics ); break;
      }
   }

   /**
    * The loop never exits. While paused, frame stops advancing, so scheduled events keep their
    * distance from the current frame. serviceRepaints waits for paint to finish, so the model is
    * not changed during painting. For example, 5 ms of work leads to an 11 ms sleep; work over 16
    * ms means no sleep.
    */
   public void run()
   {
      long runtime;

      frame = 0;
      while( true )
      {
         runtime = System.currentTimeMillis();
         if( !paused ) {
            processInput();
            update();
            if( paintRequired ) {
               paintRequired = false;
               repaint();
               serviceRepaints();
            }
            frame++;
         }
         runtime = System.currentTimeMillis() - runtime;
         if( runtime <= INTERVAL_FRAME ) {
            try {
               Thread.sleep( INTERVAL_FRAME - runtime );
            } catch( InterruptedException e ) {}
         }
      }
   }

   /**
    * Called when the canvas leaves the screen; setting MENU makes showNotify bring the menu back
    * instead of resuming play straight away.
    */
   public void hideNotify()
   {
      paused = true;
      state = State.MENU;
   }

   /**
    * resume and start set state to GAME before showing the canvas, so only a return from an
    * interruption reaches menu() here.
    */
   public void showNotify()
   {
      paused = false;
      if( state == State.MENU ) {
         menu();
      }
   }

   /**
    * The menu is an IMPLICIT List, so choosing an item fires a command with the List as source.
    * Items are matched by their text, which must equal the strings appended in menu(). COMMAND_OK
    * from the hi score and help forms returns to the existing List without rebuilding it.
    */
   public void commandAction( final Command command,
                              final Displayable displayable )
   {
      if( displayable == menu ) {
         final int selection = menu.getSelectedIndex();
         final String itemName = menu.getString( selection );
         if( "Resume".equals( itemName ) ) {
            resume();
         }
         if( "New Game".equals( itemName ) ) {
            start();
         }
         if( "Hi Score".equals( itemName ) ) {
            records();
         }
         if( "Help".equals( itemName ) ) {
            help();
         }
         if( "Exit".equals( itemName ) ) {
            exit();
         }
      }
      if( command == COMMAND_MENU ) {
         menu();
      }
      if( command == COMMAND_OK ) {
         display.setCurrent( menu );
      }
   }

   private void update()
   {
      switch( state )
      {
      case State.GAME: updatePlay(); break;
      case State.OVER: updateOver(); break;
      }
   }

   /**
    * Has three phases. While a piece falls, each due event either moves it down or locks it. After
    * locking, if rows are complete, the event repeats every FRAMES_CLEAR frames while animation
    * goes 0 to 4, giving 5 flash steps. The next event then deletes the rows, spawns next as the
    * new piece and deals a fresh preview, or switches to OVER if the spawn overlaps blocks.
    */
   private void updatePlay()
   {
      if( frame >= frameNextEvent )
      {
         paintRequired = true;
         if( falling ) {
            if( pieceLanded( piece ) ) {
               lockPiece();
            }
            else {
               dropPiece();
            }
         }
         else if( numberCompletedRows() > 0 && animation < FRAMES_CLEAR ) {
            frameNextEvent = frame + FRAMES_CLEAR;
            animation++;
         }
         else {
            deleteCompletedRows();
            createPiece( next.getType() );
            paintAllRequired = true;
            if( gameOver ) {
               state = State.OVER;
               // frame restarts at 0 because paintOver and paintTopOut time the top-out animation
               // from it.
               frame = 0;
               frameNextEvent = 0;
               next = null;
            }
            else {
               next = deal();
            }
         }
      }
   }

   private void updateOver()
   {
      // 40 frames cover the top-out animation, which greys one row per 2 frames over the 18
      // visible rows, plus a short margin.
      final int frames = NUMBER_ROWS * 2 + 2;
      if( frame <= frames ) {
         paintRequired = true;
      }
   }

   private void processInput()
   {
      switch( state )
      {
      case State.GAME: processPlayInput(); break;
      case State.OVER: processOverInput(); break;
      }
   }

   /**
    * Rotation is checked every frame but clears keyPushed, so it fires once per press. Shifts and
    * drop are gated by frameKeyEvent to give key repeat.
    */
   private void processPlayInput()
   {
      if( keyPushed == KEY_FIRE || keyPushed == Canvas.KEY_NUM5 ) {
         actionFire();
      }
      if( keyPushed == KEY_UP || keyPushed == Canvas.KEY_NUM2 ) {
         actionUp();
      }
      if( frame >= frameKeyEvent ) {
         if( keyPushed == KEY_LEFT || keyPushed == Canvas.KEY_NUM4 ) {
            actionLeft();
         }
         if( keyPushed == KEY_RIGHT || keyPushed == Canvas.KEY_NUM6 ) {
            actionRight();
         }
         if( keyPushed == KEY_DOWN || keyPushed == Canvas.KEY_NUM8 ) {
            actionDown();
         }
      }
   }

   private void processOverInput()
   {
      final int frames = NUMBER_ROWS * 2 + 2;
      // Keys are ignored until the top-out animation frames have passed, then any held key returns
      // to the menu.
      if( frame > frames && keyPushed != 0 ) {
         menu();
      }
   }

   /**
    * For example, a left press at frame 100 shifts at once and sets the next repeat to 112;
    * holding then shifts at 112, 114, 116 and so on.
    */
   private void updateKeyInterval()
   {
      // Longer delay before a held key starts repeating
      if( frameKeyEvent == 0 ) {
         frameKeyEvent = frame + FRAMES_SHIFT;
      }
      else {
         frameKeyEvent = frame + 2;
      }
   }

   private void actionLeft()
   {
      updateKeyInterval();
      // The shifted piece is built even when not falling, but it is applied only while falling and
      // only if every block lands on a free cell.
      final Piece piece = this.piece.shiftedLeft();
      if( falling && pieceValid( piece ) ) {
         setPiece( piece );
      }
   }

   private void actionRight()
   {
      updateKeyInterval();
      final Piece piece = this.piece.shiftedRight();
      if( falling && pieceValid( piece ) ) {
         setPiece( piece );
      }
   }

   private void actionFire()
   {
      if( pieceRotatable( piece ) && falling ) {
         tryRotation( piece.rotatedClockwise() );
         keyPushed = 0;
      }
   }

   private void actionUp()
   {
      if( pieceRotatable( piece ) && falling ) {
         tryRotation( piece.rotatedCounter() );
         keyPushed = 0;
      }
   }

   /**
    * Setting frameNextEvent to the current frame makes updatePlay, which runs after input on the
    * same frame, apply gravity now. The drop bypasses updateKeyInterval, so it repeats every 2
    * frames from the first press.
    */
   private void actionDown()
   {
      if( falling ) {
         frameNextEvent = frame;
         frameKeyEvent = frame + 2;
      }
   }

   /**
    * If the rotated piece does not fit, non-I pieces try one column right and then one column
    * left; if neither fits, the rotation is dropped.
    */
   private void tryRotation( final Piece piece )
   {
      if( pieceValid( piece ) )
      {
         setPiece( piece );
      }
      else if( piece.getType() != Piece.TYPE_I ) // the I is not shifted sideways
      {
         final Piece left = piece.shiftedLeft();
         final Piece right = piece.shiftedRight();

         if( pieceValid( right ) )
         {
            setPiece( right );
         }
         else if( pieceValid( left ) )
         {
            setPiece( left );
         }
      }
   }

   private void resume()
   {
      // state must be GAME before the canvas is shown, since showNotify reopens the menu while
      // state is MENU.
      state = State.GAME;
      keyPushed = 0;
      paintRequired = true;
      paintAllRequired = true;
      // Gives 32 frames, about half a second, before gravity acts again; frame continues from its
      // paused value.
      frameNextEvent = frame + 32;
      frameKeyEvent = 0;
      display.setCurrent( this );
   }

   private void start()
   {
      // dealHistory needs to be set before deal() is invoked
      state = State.GAME;
      cells = new int[ NUMBER_COLUMNS ][ NUMBER_ROWS ];
      score = 0;
      lines = 0;
      level = 1;
      keyPushed = 0;

      falling  = true;
      gameOver = false;

      // Seeding with the Z steers the first deals away from it.
      dealHistory = new int[ 4 ];
      for( int i = 0; i < dealHistory.length; i++ ) {
         dealHistory[ i ] = Piece.TYPE_Z;
      }

      // Starting at the Z forces at least one deal; both pieces are redealt until the current one
      // is none of the Z, S and O, and every try also enters the history.
      int type = Piece.TYPE_Z;
      while( type == Piece.TYPE_Z || type == Piece.TYPE_S || type == Piece.TYPE_O ) {
         this.piece = deal();
         this.next  = deal();
         type = this.piece.getType();
      }

      frame = 0;
      // At level 1 the first fall happens after 48 frames.
      frameNextEvent = frame + getFramesPerRow();
      frameKeyEvent = 0;

      paintRequired = true;
      paintAllRequired = true;
      display.setCurrent( this );
   }

   /**
    * The List is rebuilt on each call so Resume appears or disappears with gameOver. Setting MENU
    * stops the loop from updating or painting the game.
    */
   private void menu()
   {
      state = State.MENU;
      menu = new List( TITLE, List.IMPLICIT );
      if( !gameOver ) {
         menu.append( "Resume", null );
      }
      menu.append( "New Game", null );
      menu.append( "Hi Score", null );
      menu.append( "Help", null );
      menu.append( "Exit", null );
      menu.setCommandListener( this );
      display.setCurrent( menu );
   }

   private void records()
   {
      records = new Form( "Hi Score" );
      records.append( new StringItem( hiScore + " ", "pts" ) );
      records.setCommandListener( this );
      records.addCommand( COMMAND_OK );
      display.setCurrent( records );
   }

   private void help()
   {
      help = new Form( "Help" );
      help.append( "Rotate: 2,5\n" );
      help.append( "Left: 4\n" );
      help.append( "Right: 6\n" );
      help.append( "Drop: 8\n" );
      help.setCommandListener( this );
      help.addCommand( COMMAND_OK );
      display.setCurrent( help );
   }

   private void exit()
   {
      // Saving before destroying keeps the hi score and any game in progress for the next launch.
      save();
      midlet.notifyDestroyed();
   }

   private void setPiece( final Piece piece )
   {
      this.piece = piece;
      paintRequired = true;
   }

   private void dropPiece()
   {
      // Schedules the next gravity step from the current frame before moving the piece one row
      // down.
      frameNextEvent = frame + getFramesPerRow();
      setPiece( piece.shiftedDown( 1 ) );
   }

   /**
    * The piece is written into cells and scored as soon as it lands. The next event comes after
    * FRAMES_CLEAR frames when rows were completed, or on the next frame otherwise.
    */
   private void lockPiece()
   {
      falling = false;
      writeToField( piece );
      updateScoring();
      frameNextEvent = numberCompletedRows() > 0 ? frame + FRAMES_CLEAR
                                                 : frame + 1;
      animation = 0;
   }

   private void createPiece( final int type )
   {
      this.piece = new Piece( type );
      // A spawn that overlaps filled cells ends the game; the piece is still written into the
      // field so the top-out shows it.
      gameOver   = !pieceValid( this.piece );
      if( !gameOver ) {
         frameNextEvent = frame + getFramesPerRow();
         falling        = true;
      }
      else {
         writeToField( this.piece );
      }
   }

   /**
    * For example, at level 2 clearing 4 rows adds 8 * 2 = 16 points; level is then recomputed from
    * lines, so 25 lines gives level 3. hiScore follows score here, so it is current whenever save
    * runs.
    */
   private void updateScoring()
   {
      final int rows = numberCompletedRows();

      score += points( rows ) * level;
      lines += rows;
      level = lines / 10 + 1;

      if( score > MAX_SCORE ) {
         score = MAX_SCORE;
      }
      if( lines > MAX_LINES ) {
         lines = MAX_LINES;
      }
      if( level > MAX_LEVEL ) {
         level = MAX_LEVEL;
      }
      if( score > hiScore ) {
         hiScore = score;
      }
   }

   /**
    * Every block must lie inside the field, since the type code is written straight into cells.
    */
   private void writeToField( final Piece piece )
   {
      for( int i = 0; i < Piece.NUMBER_BLOCKS; i++ ) {
         final Block block = piece.getBlock( i );
         cells[ block.column ][ block.row ] = piece.getType();
      }
   }

   /**
    * Rows are scanned top to bottom. Deleting a row moves only the rows above it, so rows not yet
    * checked keep their indexes and several completed rows are all removed.
    */
   private void deleteCompletedRows()
   {
      for( int row = 1; row < NUMBER_ROWS; row++ )
      {
         if( completedRow( row ) ) { // row: field coordinates
            deleteRow( row );
         }
      }
   }

   /**
    * Copies each row from the one above it, from the given row up to row 1, so everything above
    * the deleted row moves down by one.
    */
   private void deleteRow( int row )
   {
      while( row > 0 )
      {
         for( int column = 0;
              column < NUMBER_COLUMNS;
              column++ )
         {
            cells[ column ][ row ]
               = cells[ column ][ row - 1 ];
         }
         row--;
      }
   }

   // Display methods --------------------------------------------------------

   private void paintPlay( final Graphics graphics )
   {
      // A full redraw happens only when flagged. Otherwise only the piece is drawn over the
      // buffer, which still holds the field from earlier frames.
      if( paintAllRequired ) {
         paintBackground();
         paintField();
         paintFieldContents();
         paintScore();
         if( next != null ) {
            paintNextPiece();
         }
         paintAllRequired = false;
      }
      paintPiece();
      if( !falling && numberCompletedRows() > 0 ) {
         paintCompletedRows();
      }
      swapBuffers( graphics );
      // After the frame is shown, the piece's cells are wiped from the buffer so that the next
      // frame can draw it in its new position without leftovers.
      if( falling ) {
         paintErasedPiece(); // clear the buffer for the piece's next position
      }
   }

   private void paintOver( final Graphics graphics )
   {
      // The full scene is drawn only on the first OVER frame; later frames add grey rows over that
      // buffer one at a time.
      if( frame == 0 )
      {
         paintBackground();
         paintField();
         paintFieldContents();
         paintScore();
      }

      final int frames = NUMBER_ROWS * 2 + 2;
      if( frame <= frames )
      {
         paintTopOut();
      }

      swapBuffers( graphics );
   }

   private void paintTopOut()
   {
      final Graphics graphics = bufferGraphics;
      // Frames 0 and 1 give row 1, and frames 34 and 35 give row 18; from frame 36 the row is out
      // of range and nothing is drawn.
      final int row = 1 + frame / 2;
      if( row > 0 && row < NUMBER_ROWS )
      {
         final int y = fieldPositionY( row );
         for( int column = 0; column < NUMBER_COLUMNS; column++ )
         {
            final int x = fieldPositionX( column );
            final int block = cells[ column ][ row ];
            if( row > 0 && block > 0 )
            {
               graphics.drawImage( IMAGE_BLOCK_GREY, x, y, TOP_LEFT );
            }
         }
      }
   }

   private void paintBackground()
   {
      final Graphics graphics = bufferGraphics;
      graphics.setColor( COLOR_BACKGROUND );
      graphics.fillRect( 0, 0, WIDTH, HEIGHT );
   }

   private void paintField()
   {
      final Graphics graphics = bufferGraphics;

      graphics.setColor( COLOR_FIELD );
      graphics.fillRect( FIELD_LEFT, FIELD_TOP, FIELD_WIDTH, FIELD_HEIGHT );
      graphics.setColor( COLOR_BORDER );
      graphics.drawRect( FIELD_LEFT - 1, FIELD_TOP - 1,
                         FIELD_WIDTH + 1, FIELD_HEIGHT + 1 );
   }

   private void paintFieldContents()
   {
      for( int column = 0; column < NUMBER_COLUMNS; column++ )
      {
         for( int row = 1; row < NUMBER_ROWS; row++ )
         {
            paintFieldCell( column, row );
         }
      }
   }

   private void paintFieldCell( final int column, final int row )
   {
      final Graphics graphics = bufferGraphics;
      final int block = cells[ column ][ row ];

      if( block > 0 )
      {
         final int x = fieldPositionX( column );
         final int y = fieldPositionY( row );
         graphics.drawImage( IMAGE_BLOCKS[ block ], x, y, TOP_LEFT );
      }
   }

   private void paintPiece()
   {
      final Graphics graphics = bufferGraphics;
      final int type = piece.getType();
      for( int i = 0; i < Piece.NUMBER_BLOCKS; i++ )
      {
         final Block block = piece.getBlock( i );
         final int column  = block.column; // field coordinates
         final int row     = block.row;
         if( row > 0 ) // row 0 is not displayed
         {
            final int x = fieldPositionX( column );
            final int y = fieldPositionY( row ); // screen coordinates
            graphics.drawImage( IMAGE_BLOCKS[ type ], x, y, TOP_LEFT );
         }
      }
   }

   /**
    * Adjacent cells overlap by one pixel, so blanking a cell also erases the shared outline pixel
    * of a filled neighbour. Each side next to a filled cell or the field edge gets its dark
    * outline line redrawn in the block outline colour.
    */
   private void paintErasedPiece()
   {
      final Graphics graphics = bufferGraphics;
      for( int i = 0; i < Piece.NUMBER_BLOCKS; i++ )
      {
         final Block block = piece.getBlock( i );
         final int column  = block.column;
         final int row     = block.row;
         if( row > 0 ) // row 0 is not displayed
         {
            final int x = fieldPositionX( column );
            final int y = fieldPositionY( row );
            graphics.setColor( COLOR_FIELD );
            graphics.fillRect( x, y, CELL_WIDTH, CELL_HEIGHT );
            graphics.setColor( 0x333333 );
            if( column > 0 && !cellValid( column - 1, row ) ) {
               graphics.drawLine( x, y, x, y + CELL_HEIGHT - 1 );
            }
            if( column < NUMBER_COLUMNS - 1 && !cellValid( column + 1, row ) ) {
               graphics.drawLine( x + CELL_WIDTH - 1, y,
                                  x + CELL_WIDTH - 1, y + CELL_HEIGHT - 1 );
            }
            if( row > 1 && !cellValid( column, row - 1 ) ) {
               graphics.drawLine( x, y, x + CELL_WIDTH - 1, y );
            }
            if( row < NUMBER_ROWS - 1 && !cellValid( column, row + 1 ) ) {
               graphics.drawLine( x, y + CELL_HEIGHT - 1,
                                  x + CELL_WIDTH - 1, y + CELL_HEIGHT - 1 );
            }
         }
      }
   }

   /**
    * Only called for completed rows, whose cells are all non-zero, so every index into
    * IMAGE_BLOCKS names a real image.
    */
   private void paintRow( final int row )
   {
      final Graphics graphics = bufferGraphics;
      for( int column = 0; column < NUMBER_COLUMNS; column++ )
      {
         final int x = fieldPositionX( column );
         final int y = fieldPositionY( row );
         final int type = cells[ column ][ row ];
         graphics.drawImage( IMAGE_BLOCKS[ type ], x, y, TOP_LEFT );
      }
   }

   private void paintErasedRow( final int row )
   {
      final Graphics graphics = bufferGraphics;
      for( int column = 0; column < NUMBER_COLUMNS; column++ )
      {
         final int x = fieldPositionX( column );
         final int y = fieldPositionY( row );
         graphics.drawImage( IMAGE_BLOCK_WHITE, x, y, TOP_LEFT );
      }
   }

   private void paintNextPiece()
   {
      final Graphics graphics = bufferGraphics;
      final int type = next.getType();
      for( int i = 0; i < Piece.NUMBER_BLOCKS; i++ )
      {
         final Block block = next.getBlock( i );
         // Preview blocks reuse the one-pixel overlap of field cells; the vertical position is
         // shifted one pixel further down than the horizontal rule would give.
         int xShift = block.column - 3; // cell offsets within the
         int yShift = block.row - 1;    // ... preview area
         if( type == Piece.TYPE_I ) {   // drawn one cell lower
            yShift++;
         }
         final int x = NEXTPIECE_LEFT
                       + xShift * CELL_WIDTH
                       - xShift; // adjust for cell-size-to-pixel difference
         final int y = NEXTPIECE_TOP
                       + yShift * CELL_WIDTH
                       - ( yShift - 1 ); // adjust as above
         graphics.drawImage( IMAGE_BLOCKS[ type ], x, y, TOP_LEFT );
      }
   }

   /**
    * Only rows holding a block of the just-locked piece are checked, since only those can have
    * just been completed. Even animation steps blank a row and odd steps redraw it, so steps 0 to
    * 4 give blank, shown, blank, shown, blank before deletion.
    */
   private void paintCompletedRows()
   {
      for( int i = 0; i < Piece.NUMBER_BLOCKS; i++ )
      {
         final int row = piece.getBlock( i ).row;
         if( completedRow( row ) )
         {
            if( animation % 2 == 0 )
            {
               paintErasedRow( row );
            }
            else
            {
               paintRow( row );
            }
         }
      }
   }

   /**
    * Text is right-aligned at 14 cells past FIELD_LEFT and drawn upward from the field's bottom
    * edge: score, then lines, then level, each value below its label.
    */
   private void paintScore()
   {
      int x, y;
      final Graphics graphics = bufferGraphics;
      graphics.setFont( FONT );
      graphics.setColor( COLOR_BORDER );
      x = FIELD_LEFT + CELL_WIDTH * 14;
      y = FIELD_TOP + FIELD_HEIGHT - FONT_HEIGHT;
      graphics.drawString( score + "", x, y, TOP_RIGHT );
      y -= FONT_HEIGHT;
      graphics.drawString( "Score", x, y, TOP_RIGHT );
      y -= CELL_HEIGHT * 2;
      graphics.drawString( lines + "", x, y, TOP_RIGHT );
      y -= FONT_HEIGHT;
      graphics.drawString( "Lines", x, y, TOP_RIGHT );
      y -= CELL_HEIGHT * 2;
      graphics.drawString( level + "", x, y, TOP_RIGHT );
      y -= FONT_HEIGHT;
      graphics.drawString( "Level", x, y, TOP_RIGHT );
   }

   // Display helper methods -------------------------------------------------

   private void swapBuffers( final Graphics graphics )
   {
      graphics.drawImage( bufferImage, 0, 0, TOP_LEFT );
   }

   /**
    * Builds one cell image with a dark outline and a bevel whose width is (CELL_WIDTH - 2) / 4
    * lines. For example, a 12-pixel cell gets 2 bevel rings: shadow on the left and bottom,
    * highlight on the right and top.
    */
   private Image getBlockImage( final int color, final int shadow,
                                final int highlight )
   {
      final Image image = Image.createImage( CELL_WIDTH, CELL_HEIGHT );
      final Graphics graphics = image.getGraphics();

      graphics.setColor( color );
      graphics.fillRect( 0, 0, CELL_WIDTH, CELL_HEIGHT );

      graphics.setColor( 0x333333 );
      graphics.drawRect( 0, 0, CELL_WIDTH - 1, CELL_HEIGHT - 1 );

      for( int i = 0; i < (CELL_WIDTH - 2) / 4; i++ ) // 3D bevel grows with
      {                                               // the cell size
         graphics.setColor( shadow );
         graphics.drawLine( 1 + i, 2 + i,
                            1 + i, CELL_HEIGHT - (2 + i) );               //L
         graphics.drawLine( 1 + i, CELL_HEIGHT - (2 + i),
                            CELL_WIDTH - (2 + i), CELL_HEIGHT - (2 + i) );//B
         graphics.setColor( highlight );
         graphics.drawLine( CELL_WIDTH - (2 + i), 1 + i,
                            CELL_WIDTH - (2 + i), CELL_HEIGHT - (2 + i) );//R
         graphics.drawLine( 1 + i, 1 + i,
                            CELL_WIDTH - (2 + i), 1 + i );                //T
      }

      return image;
   }

   // Model helper methods ---------------------------------------------------

   private int numberCompletedRows()
   {
      // Row 0 is skipped, so blocks in the hidden spawn row never complete a line.
      int count = 0;
      for( int row = 1; row < NUMBER_ROWS; row++ ) // row 0 is not counted
      {
         if( completedRow( row ) )
         {
            count++;
         }
      }
      return count;
   }

   /**
    * Columns overlap by one pixel so neighbouring outlines merge; for example, with 12-pixel cells
    * column 2 starts at FIELD_LEFT + 22.
    */
   private int fieldPositionX( final int column ) // in pixels
   {
      return FIELD_LEFT
             + column * CELL_WIDTH
             - column; // adjust for cell-size-to-pixel difference
   }

   /**
    * Row 1 is drawn at FIELD_TOP, because row 0 is hidden.
    */
   private int fieldPositionY( final int row ) // in pixels (like fieldPositionX)
   {
      return FIELD_TOP
             + (row - 1) * CELL_WIDTH
             - (row - 1);
   }

   private int getFramesPerRow()
   {
      // Level 1 falls one row per 48 frames, about 768 ms; levels 1 to 9 take entries 0 to 8 and
      // every level from 10 takes the last, 6 frames or 96 ms. level must be at least 1.
      return level < 10 ? FRAMES_PER_ROW[ level - 1 ]
                        : FRAMES_PER_ROW[ 9 ];
   }

   private int landDistance()
   {
      int distance = NUMBER_ROWS;
      for( int i = 0; i < Piece.NUMBER_BLOCKS; i++ )
      {
         final Block block = piece.getBlock( i );
         final int column  = block.column;
         final int row     = block.row + 1;

         int shift = 0;
         while( cellValid( column, row + shift ) )
         {
            shift++;
         }
         if( shift < distance )
         {
            distance = shift;
         }
      }
      return distance;
   }

   /**
    * Anything outside the field counts as blocked, which is how the walls and the floor stop
    * pieces.
    */
   private boolean cellValid( final int column, final int row )
   {
      if( !insideField( column, row ) )
      {
         return false;
      }
      if( cells[ column ][ row ] > 0 )
      {
         return false;
      }
      return true;
   }

   private boolean pieceValid( final Piece piece )
   {
      for( int i = 0; i < Piece.NUMBER_BLOCKS; i++ )
      {
         final Block block = piece.getBlock( i );
         if( !cellValid( block.column, block.row ) )
         {
            return false;
         }
      }
      return true;
   }

   /**
    * A piece has landed when moving it one row down would hit a filled cell or the floor.
    */
   private boolean pieceLanded( final Piece piece )
   {
      return !pieceValid( piece.shiftedDown( 1 ) );
   }

   private boolean pieceRotatable( final Piece piece )
   {
      // Vetoes rotation for the L, J and T in frames 0 and 2 when certain cells next to a block
      // of the piece are filled; everything else passes here and is left to pieceValid in
      // tryRotation.
      final int type  = piece.getType();
      final int frame = piece.getFrame();
      int column, row;

      if( type == Piece.TYPE_L )
      {
         if( frame == 0 )
         {
            column = piece.getBlock( 1 ).column;
            row    = piece.getBlock( 1 ).row;
            if( cells[ column ][ row + 1 ] > 0
                && cells[ column - 1 ][ row - 1 ] == 0 ) {
               return false;
            }
            if( cells[ column ][ row - 1 ] > 0 ) {
               return false;
            }
         }
         if( frame == 2 )
         {
            column = piece.getBlock( 1 ).column;
            row    = piece.getBlock( 3 ).row;
            if( cells[ column ][ row ] > 0
                || cells[ column ][ row - 1 ] > 0 ) {
               return false;
            }
         }
      }

      if( type == Piece.TYPE_J )
      {
         if( frame == 0 )
         {
            column = piece.getBlock( 1 ).column;
            row    = piece.getBlock( 1 ).row;
            if( cells[ column ][ row + 1 ] > 0
                && cells[ column + 1 ][ row - 1 ] == 0 ) {
               return false;
            }
            if( cells[ column ][ row - 1 ] > 0 ) {
               return false;
            }
         }
         if( frame == 2 )
         {
            column = piece.getBlock( 2 ).column;
            row    = piece.getBlock( 0 ).row;
            if( cells[ column ][ row ] > 0
                || cells[ column ][ row - 1 ] > 0 ) {
               return false;
            }
         }
      }

      if( type == Piece.TYPE_T )
      {
         if( frame == 0 )
         {
            column = piece.getBlock( 1 ).column;
            row    = piece.getBlock( 1 ).row;
            if( cells[ column ][ row - 1 ] > 0 ) {
               return false;
            }
         }
         if( frame == 2 )
         {
            column = piece.getBlock( 0 ).column;
            row    = piece.getBlock( 0 ).row;
            if( cells[ column ][ row - 1 ] > 0 ) {
               return false;
            }
         }
      }

      return true;
   }

   private boolean insideField( final int column, final int row )
   {
      return column >= 0 && column < NUMBER_COLUMNS
             && row >= 0 && row < NUMBER_ROWS;
   }

   /**
    * A row is complete only when all 10 columns are non-zero.
    */
   private boolean completedRow( final int row )
   {
      for( int column = 0; column < NUMBER_COLUMNS; column++ ) {
         if( cells[ column ][ row ] == 0 ) {
            return false;
         }
      }
      return true;
   }

   /**
    * Draws at most 5 types in total and stops at the first one not in the history; if all draws
    * are recent, the last one is kept. The history then shifts, dropping its oldest entry.
    */
   private Piece deal()
   {
      // Retry up to 4 times to avoid recently dealt pieces
      int type = Util.getRandomInt( 1, 8 );
      for( int i = 0;
           i < 4 && inDealHistory( type );
           i++ ) {
         type = Util.getRandomInt( 1, 8 );
      }
      for( int i = dealHistory.length - 1; i > 0; i-- ) {
         dealHistory[ i ] = dealHistory[ i - 1 ];
      }
      dealHistory[ 0 ] = type;

      return new Piece( type );
   }

   private boolean inDealHistory( final int type )
   {
      for( int i = 0; i < dealHistory.length; i++ ) {
         if( dealHistory[ i ] == type ) {
            return true;
         }
      }
      return false;
   }

   private int getFieldWidth( final int cellSize )
   {
      // Cell interior boundaries are hidden to produce a seamless playfield
      // Ten cells sharing edges: 10 * (cellSize - 1) + 1, e.g. 111 pixels for 12-pixel cells.
      return NUMBER_COLUMNS * cellSize - NUMBER_COLUMNS + 1;
   }

   /**
    * Counts the 18 visible rows sharing edges: 18 * (cellSize - 1) + 1, for example 199 pixels for
    * 12-pixel cells.
    */
   private int getFieldHeight( final int cellSize )
   {
      // Cell interior boundaries are hidden to produce a seamless playfield
      final int rows = NUMBER_ROWS - 1;
      return rows * cellSize - NUMBER_ROWS + 2;
   }

   /**
    * Picks the largest size from 25 down that leaves the field plus 4 pixels within the screen
    * height; width is not checked. For example, a 208-pixel-high screen gives 12, since 13 would
    * need 221 pixels. It runs during field initialization and relies on HEIGHT being set above it.
    */
   private int getCellSize()
   {
      int cellSize = 25;
      while( getFieldHeight( cellSize ) + 4 > HEIGHT ) {
         cellSize--;
      }

      return cellSize;
   }

   /**
    * Any row count other than 1 to 4, including 0, scores nothing.
    */
   private int points( final int lines )
   {
      int points = 0;
      switch( lines )
      {
      case 1: points = 1; break;
      case 2: points = 3; break;
      case 3: points = 5; break;
      case 4: points = 8; break;
      }
      return points;
   }

   // RMS methods ------------------------------------------------------------

   private void save()
   {
      // Record layout: hi score and game-over flag, then, for a game in progress: score, lines,
      // level, current and next types, the rotation frame, block 0's column and row, the falling
      // flag, the cells column by column, and the 4 history entries. load must read them in this
      // exact order. Every exception is swallowed, so a failed save leaves the earlier record as
      // it was.
      try {
         final ByteArrayOutputStream byteStream
            = new ByteArrayOutputStream();
         final DataOutputStream dataStream
            = new DataOutputStream( byteStream );
         dataStream.writeInt( hiScore );
         dataStream.writeBoolean( gameOver );
         if( !gameOver ) {
            dataStream.writeInt( score );
            dataStream.writeInt( lines );
            dataStream.writeInt( level );
            dataStream.writeInt( piece.getType() );
            dataStream.writeInt( next.getType() );
            dataStream.writeInt( piece.getFrame() );
            dataStream.writeInt( piece.getBlock( 0 ).column );
            dataStream.writeInt( piece.getBlock( 0 ).row );
            dataStream.writeBoolean( falling );
            for( int i = 0; i < NUMBER_COLUMNS; i++ ) {
               for( int j = 0; j < NUMBER_ROWS; j++ ) {
                  dataStream.writeInt( cells[ i ][ j ] );
               }
            }
            for( int i = 0; i < 4; i++ ) {
               dataStream.writeInt( dealHistory[ i ] );
            }
         }
         dataStream.flush();
         final byte[] data = byteStream.toByteArray();
         final RecordStore rs
            = RecordStore.openRecordStore( TITLE, true );
         // The store keeps one record, id 1, which is added on the first save and overwritten
         // after that.
         if( rs.getNumRecords() == 0 ) {
            rs.addRecord( data, 0, data.length );
         } else {
            rs.setRecord( 1, data, 0, data.length );
         }
         rs.closeRecordStore();
         byteStream.close();
         dataStream.close();
      } catch( Exception e ) {}
   }

   private void load()
   {
      try {
         // A missing store makes openRecordStore throw, which is swallowed, leaving the
         // constructor's defaults with gameOver true.
         final RecordStore rs
            = RecordStore.openRecordStore( TITLE, false );
         final byte[] data = rs.getRecord( 1 );
         rs.closeRecordStore();
         final ByteArrayInputStream byteStream
            = new ByteArrayInputStream( data );
         final DataInputStream dataStream
            = new DataInputStream( byteStream );
         hiScore  = dataStream.readInt();
         gameOver = dataStream.readBoolean();
         if( !gameOver ) {
            score = dataStream.readInt();
            lines = dataStream.readInt();
            level = dataStream.readInt();
            this.piece = new Piece( dataStream.readInt() );
            this.next  = new Piece( dataStream.readInt() );
            final int  frame = dataStream.readInt();
            // The piece is rebuilt from a fresh piece of the saved type, rotated until its frame
            // matches and then shifted until block 0 reaches the saved column and row. Rows are
            // only moved downward, so the saved row is expected to be at or below the spawn row.
            while( this.piece.getFrame() != frame ) {
               this.piece = this.piece.rotatedClockwise();
            }
            final int column = dataStream.readInt();
            final int row    = dataStream.readInt();
            while( this.piece.getBlock( 0 ).column > column ) {
               this.piece = this.piece.shiftedLeft();
            }
            while( this.piece.getBlock( 0 ).column < column ) {
               this.piece = this.piece.shiftedRight();
            }
            while( this.piece.getBlock( 0 ).row < row ) {
               this.piece = this.piece.shiftedDown( 1 );
            }
            falling = dataStream.readBoolean();
            cells = new int[ NUMBER_COLUMNS ][ NUMBER_ROWS ];
            for( int i = 0; i < NUMBER_COLUMNS; i++ ) {
               for( int j = 0; j < NUMBER_ROWS; j++ ) {
                  cells[ i ][ j ] = dataStream.readInt();
               }
            }
            dealHistory = new int[ 4 ];
            for( int i = 0; i < 4; i++ ) {
               dealHistory[ i ] = dataStream.readInt();
            }
         }
         byteStream.close();
         dataStream.close();
      }
      catch( Exception e ) {}
   }
}
