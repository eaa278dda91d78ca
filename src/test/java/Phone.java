import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.ui.CommandUI;

/**
 * The player's hands and eyes on MicroEmulator's headless phone: starts the MIDlet Main, picks
 * menu items and commands, holds keys, and reads the display, the screen and the record store.
 */
class Phone
{
   private static final long TIMEOUT = 30000; // milliseconds

   private static final int COLOR_BORDER = 0x3e6b8a;

   /**
    * Fill colour of a cell by value: empty field, the seven piece types, then the top-out grey.
    */
   private static final int[] FILLS = {
      0xffffff, 0x66ccff, 0x0000ff, 0xff6600, 0xffff00, 0x00ff00, 0xcc00ff, 0xff0000, 0x999999
   };

   static final int GREY = 8;

   private static boolean emulatorStarted;

   /**
    * Starts the MIDlet anew, as the emulator does, with this record alone in the store "TileDrop"
    * (none when null), and waits for its menu.
    */
   static void start( final byte[] record ) throws Exception
   {
      if( !emulatorStarted ) {
         Headless.main( new String[] {
            "--rms", "memory", "--appclassloader", "system", "Main" } );
         emulatorStarted = true;
      }
      MIDletBridge.getRecordStoreManager().deleteStores();
      if( record != null ) {
         final RecordStore rs = RecordStore.openRecordStore( "TileDrop", true );
         rs.addRecord( record, 0, record.length );
         rs.closeRecordStore();
      }
      final MIDlet before = MIDletBridge.getCurrentMIDlet();
      ( (Common) MIDletBridge.getMicroEmulator() ).initMIDlet( true );
      waitUntil( "the new MIDlet's menu on screen", () ->
         MIDletBridge.getCurrentMIDlet() != before && current() instanceof List
         && field() == null );
   }

   static Displayable current()
   {
      return display().getCurrent();
   }

   static String[] menu() throws Exception
   {
      waitUntil( "a menu", () -> current() instanceof List );
      final List list = (List) current();
      final String[] items = new String[ list.size() ];
      for( int i = 0; i < items.length; i++ ) {
         items[ i ] = list.getString( i );
      }
      return items;
   }

   static void pick( final String item ) throws Exception
   {
      final String[] items = menu();
      final List list = (List) current();
      for( int i = 0; i < items.length; i++ ) {
         if( items[ i ].equals( item ) ) {
            list.setSelectedIndex( i, true );
            display().commandAction( List.SELECT_COMMAND, list );
            return;
         }
      }
      throw new AssertionError( "no " + item + " in the menu" );
   }

   /** Picks the command with this label on whatever is shown, once it is there. */
   static void command( final String label ) throws Exception
   {
      final Command[] found = new Command[ 1 ];
      waitUntil( "the command " + label, () -> {
         for( final Object ui : display().getCurrentUI().getCommandsUI() ) {
            final Command command = ( (CommandUI) ui ).getCommand();
            if( command.getLabel().equals( label ) ) {
               found[ 0 ] = command;
               return true;
            }
         }
         return false;
      } );
      display().commandAction( found[ 0 ], current() );
   }

   static void press( final int key )
   {
      display().keyPressed( key );
   }

   static void release( final int key )
   {
      display().keyReleased( key );
   }

   /** Polls until the condition holds, failing after a generous limit. */
   static void waitUntil( final String what, final Callable<Boolean> condition )
      throws Exception
   {
      final long end = System.currentTimeMillis() + TIMEOUT;
      while( !condition.call() ) {
         if( System.currentTimeMillis() > end ) {
            throw new AssertionError( "timed out waiting for " + what );
         }
         Thread.sleep( 5 );
      }
   }

   /**
    * The field as the screen shows it, [column][row] like Game's cells: 0 empty, 1 to 7 a piece
    * type, GREY a topped-out block, -1 anything else; row 0 is hidden and stays 0. Null when the
    * screen shows no field.
    */
   static int[][] field()
   {
      final int[] screen = screen();
      final int[] border = border( screen );
      if( border == null ) {
         return null;
      }
      // The border runs one pixel outside the field, whose ten cells share their edges.
      final int width = screenWidth();
      final int cell = ( border[ 1 ] - border[ 0 ] - 2 ) / 10 + 1;
      final int left = border[ 0 ] % width + 1;
      final int top  = border[ 0 ] / width + 1;
      final int[][] field = new int[ 10 ][ 19 ];
      for( int column = 0; column < 10; column++ ) {
         for( int row = 1; row < 19; row++ ) {
            final int x = left + column * ( cell - 1 ) + cell / 2;
            final int y = top + ( row - 1 ) * ( cell - 1 ) + cell / 2;
            field[ column ][ row ] = cellValue( screen[ y * width + x ] );
         }
      }
      return field;
   }

   /** The type of the next piece, shown right of the field; 0 when there is none. */
   static int next()
   {
      final int[] screen = screen();
      final int[] border = border( screen );
      final int width = screenWidth();
      for( int i = border == null ? screen.length : border[ 1 ] + 1; i < screen.length; i++ ) {
         final int value = cellValue( screen[ i ] );
         if( i % width > border[ 1 ] % width && value > 0 && value < GREY ) {
            return value;
         }
      }
      return 0;
   }

   /** The record that Exit wrote to the store "TileDrop". */
   static byte[] saved() throws Exception
   {
      final RecordStore rs = RecordStore.openRecordStore( "TileDrop", false );
      final byte[] record = rs.getRecord( 1 );
      rs.closeRecordStore();
      return record;
   }

   private static DisplayAccess display()
   {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** The screen's pixels, read until two reads agree so that no half-drawn frame is used. */
   private static int[] screen()
   {
      int[] last = null;
      int[] screen = grab();
      while( !Arrays.equals( screen, last ) ) {
         last = screen;
         screen = grab();
      }
      return screen;
   }

   private static int[] grab()
   {
      final BufferedImage image = image();
      return image.getRGB( 0, 0, image.getWidth(), image.getHeight(),
                           null, 0, image.getWidth() );
   }

   private static int screenWidth()
   {
      return image().getWidth();
   }

   private static BufferedImage image()
   {
      return (BufferedImage) ( (J2SEMutableImage) DeviceImpl.getEmulatorContext()
         .getDisplayComponent().getDisplayImage() ).getImage();
   }

   /**
    * The first and the last pixel of the field's top border, the first line of its colour on the
    * screen; null when there is none.
    */
   private static int[] border( final int[] screen )
   {
      int first = 0;
      while( first < screen.length && ( screen[ first ] & 0xffffff ) != COLOR_BORDER ) {
         first++;
      }
      if( first == screen.length ) {
         return null;
      }
      int last = first;
      while( ( screen[ last + 1 ] & 0xffffff ) == COLOR_BORDER ) {
         last++;
      }
      return new int[] { first, last };
   }

   private static int cellValue( final int pixel )
   {
      for( int value = 0; value < FILLS.length; value++ ) {
         if( ( pixel & 0xffffff ) == FILLS[ value ] ) {
            return value;
         }
      }
      return -1;
   }

   /**
    * The record in the layout that Game.save() writes and Game.load() reads.
    */
   static class Record
   {
      int hiScore;
      boolean gameOver;
      int score;
      int lines;
      int level = 1;
      int piece;
      int next;
      int frame;
      int column;  // block 0 of the piece
      int row;
      boolean falling = true;
      int[][] cells = new int[ 10 ][ 19 ];
      int[] history = { 1, 1, 1, 1 };

      static Record read( final byte[] data ) throws IOException
      {
         final DataInputStream in
            = new DataInputStream( new ByteArrayInputStream( data ) );
         final Record record = new Record();
         record.hiScore  = in.readInt();
         record.gameOver = in.readBoolean();
         if( !record.gameOver ) {
            record.score  = in.readInt();
            record.lines  = in.readInt();
            record.level  = in.readInt();
            record.piece  = in.readInt();
            record.next   = in.readInt();
            record.frame  = in.readInt();
            record.column = in.readInt();
            record.row    = in.readInt();
            record.falling = in.readBoolean();
            for( int i = 0; i < 10; i++ ) {
               for( int j = 0; j < 19; j++ ) {
                  record.cells[ i ][ j ] = in.readInt();
               }
            }
            for( int i = 0; i < 4; i++ ) {
               record.history[ i ] = in.readInt();
            }
         }
         return record;
      }

      byte[] bytes() throws IOException
      {
         final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         final DataOutputStream out = new DataOutputStream( bytes );
         out.writeInt( hiScore );
         out.writeBoolean( gameOver );
         if( !gameOver ) {
            out.writeInt( score );
            out.writeInt( lines );
            out.writeInt( level );
            out.writeInt( piece );
            out.writeInt( next );
            out.writeInt( frame );
            out.writeInt( column );
            out.writeInt( row );
            out.writeBoolean( falling );
            for( int i = 0; i < 10; i++ ) {
               for( int j = 0; j < 19; j++ ) {
                  out.writeInt( cells[ i ][ j ] );
               }
            }
            for( int i = 0; i < 4; i++ ) {
               out.writeInt( history[ i ] );
            }
         }
         return bytes.toByteArray();
      }
   }
}
