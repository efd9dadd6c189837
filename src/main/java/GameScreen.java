/*
 * Abstract base for a game screen that runs a five-state machine through tick, paint and
 * handleKey, with subclasses supplying content through the abstract hooks. A Menu overlay, when
 * active, takes input, updates and drawing ahead of the state. loadStep walks SCREEN_I and
 * SCREEN_III until their last step, and tick's return codes tell the caller which transition
 * happened. The save and settings records are read when an instance is built and written back by
 * persist. A single static instance, the sprite sets, the stage index and the elapsed counter are
 * shared state, and loadSprites must run before drawFrame or getFirstWidth.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen {
   public static final int SCREEN_I = 1;

   public static final int SCREEN_II = 2;

   public static final int SCREEN_III = 3;

   public static final int SCREEN_IV = 4;

   public static final int SCREEN_V = 5;

   public static final int PIE_ACTIVE_RATE = 1500;

   public static final int DIVISOR = 100;

   /**
    * drawPieChart colours slice i with entry i and draws the legend swatch for the highlighted
    * slice from the same array.
    */
   public static int[] paletteColors = new int[]{ 15773712, 5607491, 14183187, 14406684, 6990282, 11354692, 8816652, 7234229 };

   public int state = SCREEN_I;

   public static Random random = new Random();

   /**
    * Read when the screen is built and written back by persist; hasSaveData and openSaveStream
    * treat null as no save.
    */
   public byte[] saveData = Device.loadRecord( "GAME_SAVE" );

   public byte[] settingsData = Device.loadRecord( "GAME_SETS" );

   private static Sprite[] buttonFrames;

   private static Sprite[] borderFrames;

   /**
    * Static, so every screen shares it; in SCREEN_V it wraps modulo getCount when the primary key
    * is pressed.
    */
   public static int currentIndex;

   /**
    * Grows by each addScore amount; drawPieChart divides it by PIE_ACTIVE_RATE, so the highlighted
    * slice changes every 1500 units.
    */
   private static int elapsed;

   /**
    * The state held before enterStage was called with resetScroll true; tick restores it when the
    * stage view is left.
    */
   private static int savedState;

   private static Sprite dialogA;

   private static Sprite dialogB;

   /**
    * 0 means nothing pending, 1 is set by setPendingOk and 2 by setPendingCancel; tick reads it
    * only in SCREEN_II and SCREEN_IV and clears it there.
    */
   private int pendingAction;

   public Menu view;

   private static String title;

   /**
    * While true, tick, paint and handleKey all go to view and ignore state.
    */
   public boolean overlayActive;
   
   private static GameScreen instance;

   /**
    * Running totals from addAccumulated, drained by takeAccumulated.
    */
   private int pendingPrimary;

   private int pendingSecondary;

   private boolean pendingTap;

   /**
    * Lazily creates a MainMenuScreen on the first call; countOf reads instance directly, so this
    * must have run before countOf is used.
    */
   public static GameScreen getInstance()
   {
      if ( instance == null )
         instance = new MainMenuScreen();
      
      return instance;
   }

   
   public GameScreen()
   {
      initLabels();
   }

   /**
    * The save record is skipped while DCAmnesia.cancelRequested is set, but settings are always
    * written.
    */
   public final void persist()
   {
      if (!DCAmnesia.cancelRequested)
         Device.storeRecord( "GAME_SAVE", saveData );
      
      Device.storeRecord( "GAME_SETS", settingsData );
   }

   public abstract int getMenuSize();

   public abstract int getOptionCount();

   public abstract void selectOption( int ind );

   public abstract void applyIndex( int ind );

   public abstract int measureItem( int key );

   public abstract int measureOther( int key );

   public static void drawBackground( Graphics g )
   {
      Menu.drawPanel( g, 0, 0, Device.getWidth(), Device.getHeight(), 11890982, 9913351, 4 );
   }

   public abstract void drawOverlay( Graphics g1 );

   public abstract void drawContent( Graphics g1 );

   public abstract void onTouch( int type, int code );

   public abstract void onKeyEvent( int type, int code );

   public abstract void endGame();

   public abstract void attachView( Menu menu, int screenWidth );

   public void showScreen()
   {
      Device.setKeyHint( 9, 0 );
   }

   /**
    * Counts the steps loadStep expects in the two loading states, and returns 0 in every other
    * state.
    */
   public final int getLoadSteps()
   {
      if ( state == SCREEN_III )
         return getMenuSize();
      if ( state == SCREEN_I )
         return getOptionCount();
      return 0;
   }

   public void buildLayout()
   {
      // Builds a fresh overlay menu each call; attachView lets the subclass add its rows before
      // the options, sound toggle and final size are set.
      view = new Menu();
      view.setLayout( 0, 20, 0 );
      view.addHeader( Device.getText( 196 ), null, 1 );
      view.addRow( 0, 0, Device.getText( 188 ), MenuScreen.spriteCache[ 201 ], 100 );
      attachView( view, 7 );
      view.setOption( 0, 0 );
      view.setOption( 13, 1 );
      MenuScreen.setupSoundToggle( view );
      view.setSize( MenuScreen.screenWidth, MenuScreen.screenHeight );
   }

   public abstract int getTrophy();

   /**
    * Callers are expected to pass 0 up to getLoadSteps() - 1; the state advances only on the last
    * index, e.g. with getOptionCount() of 3 the call with ind 2 moves SCREEN_I to SCREEN_II.
    */
   public final void loadStep( int ind )
   {
      if ( state == SCREEN_I )
      {
         applyIndex( ind );
         if ( ind == getLoadSteps() - 1 )
            state = SCREEN_II;
      }
      else if ( state == SCREEN_III )
      {
         selectOption( ind );
         if ( ind == getLoadSteps() - 1 )
            state = SCREEN_IV;
      }
   }

   public abstract int getValue( int ind );

   public final boolean isWaiting()
   {
      if ( state == SCREEN_II )
         return true;
      return false;
   }

   /**
    * Returns 0 for no transition, 1 for leaving the overlay or confirming in SCREEN_II, 2 for
    * cancelling SCREEN_II into SCREEN_III, 3 and 4 for confirm and cancel in SCREEN_IV, and 5 for
    * leaving the stage view; otherwise dt goes to the state's subclass hook.
    */
   public final int tick( int dt )
   {
      if ( overlayActive )
      {
         GameMidlet.skipNextFrameTiming();
         int[] evt;
         if ( ( evt = view.update( dt ) ) != null )
         {
            // Event id 100 closes the overlay, 102 applies menu value 4 to sound and vibration,
            // and 1, or 13 from entry 0, returns to SCREEN_II; any other event goes to
            // handleResult.
            if ( evt[1] == 100 )
            {
               setOverlay( false );
            }
            else if ( evt[1] == 102 )
            {
               Device.setSoundMode( view.getValue( 4 ) );
               Device.setVibration( view.getValue( 4 ) );
               Device.playSound( 65595, 1 );
            }
            else if ( evt[1] == 1 || ( evt[0] == 0 && evt[1] == 13 ) )
            {
               overlayActive = false;
               state = SCREEN_II;
               return 1;
            }
            else
               handleResult( evt );
            
         }
      }
      else if ( state == SCREEN_II )
      {
         if ( pendingAction == 1 )
         {
            pendingAction = 0;
            state = SCREEN_II;
            return 1;
         }
         else if ( pendingAction == 2 )
         {
            pendingAction = 0;
            state = SCREEN_III;
            return 2;
         }
         else
            measureItem( dt );
      }
      else if ( state == SCREEN_IV )
      {
         if ( pendingAction == 1 )
         {
            pendingAction = 0;
            state = SCREEN_I;
            return 3;
         }
         else if ( pendingAction == 2 )
         {
            pendingAction = 0;
            state = SCREEN_II;
            return 4;
         }
         else
            measureOther( dt );
      }
      else if ( state == SCREEN_V )
      {
         // pendingTap is set by the secondary soft key in handleKey, so the state change is
         // deferred to the next tick.
         if ( pendingTap )
         {
            pendingTap = false;
            state = savedState;
            return 5;
         }
         else
            addScore( dt );
      }
      return 0;
   }

   public abstract void handleResult( int[] evt );

   public final void paint( Graphics g )
   {
      if ( overlayActive )
      {
         drawBackground( g );
         // Centres the overlay panel, e.g. a 240-wide screen with a 200-wide menu puts x at 20.
         int x = ( Device.getWidth() - MenuScreen.screenWidth ) >> 1;
         int y = ( Device.getHeight() - MenuScreen.screenHeight ) >> 1;
         Menu.drawPanel( g, x, y, MenuScreen.screenWidth, MenuScreen.screenHeight, 10397814, 12632627, 4 );
         drawFrame( g, x, y, MenuScreen.screenWidth, MenuScreen.screenHeight, 0 );
         view.paint( g, x, y );
      }
      else if ( state == SCREEN_II )
         drawContent( g );
      else if ( state == SCREEN_IV )
         drawOverlay( g );
      else if ( state == SCREEN_V )
         drawStage( g, currentIndex );
   }

   public final void handleKey( int type, int code )
   {
      int code2 = Device.getKeyCode( code );
      boolean primary = false, secondary = false;

      // Primary is a press (type 0) whose mapped code is 53, or soft key 0 when type is 3;
      // secondary is soft key 2 with type 3.
      primary |= ( type == 0 && code2 == 53 );

      if ( type == 3 )
      {
         int btn = Device.getSoftKey( code );
         primary |= btn == 0;
         secondary = btn == 2;
      }

      if ( overlayActive )
      {
         view.handleKey( code, type );
      }
      else if ( state == SCREEN_II )
      {
         onKeyEvent( type, code );
      }
      else if ( state == SCREEN_IV )
      {
         onTouch( type, code );
      }
      else if ( state == SCREEN_V )
      {
         // Cycles the stage entries, e.g. with three entries index 2 becomes 3 % 3 = 0;
         // resetScroll is false so savedState is kept.
         if ( primary && getCount() > 0 )
         {
            currentIndex++;
            currentIndex = currentIndex % getCount();
            enterStage( currentIndex, false );
         }
         else if ( secondary )
         {
            pendingTap = true;
         }
         else
         {
            onPick( type, code );
         }
      }
   }

   /**
    * Returns the chosen total and zeroes it, so each added amount is handed out once.
    */
   public final int takeAccumulated( boolean primary )
   {
      if ( primary )
      {
         int val = pendingPrimary;
         pendingPrimary = 0;
         return val;
      }

      int val = pendingSecondary;
      pendingSecondary = 0;
      return val;
   }

   public abstract int getCount();

   public abstract void drawStage( Graphics g1, int i );

   public static final int countOf( int ind )
   {
      return instance.getValue( ind );
   }

   public abstract void onPoints( int pts );

   public abstract void onPick( int type, int code );

   public abstract void resetGame();

   public void onIndex( int i )
   {
   }

   public final static int nextRandom()
   {
      // Masking to 28 bits keeps the result non-negative, in 0 to 268435455.
      return random.nextInt() & 0xFFFFFFF;
   }

   /**
    * With resetScroll true the current state is saved for the return and the dialog sprites are
    * loaded once; key hint 12 is shown only when there is more than one entry.
    */
   public final void enterStage( int idx, boolean resetScroll )
   {
      if ( resetScroll )
      {
         savedState = state;
         
         if ( dialogA == null )
            dialogA = new Sprite( Sprite.getResource( 65977 ), false );

         if ( dialogB == null )
            dialogB = new Sprite( Sprite.getResource( 65975 ), false );
      }
      state = SCREEN_V;
      currentIndex = idx;
      onIndex( currentIndex );
      Device.clearKeyHints();
      Device.setKeyHint( 10, 0 );
      if ( getCount() > 1 )
         Device.setKeyHint( 12, 0 );
   }

   public static void loadSprites()
   {
      // Loads both sprite sets only once; the null check on buttonFrames guards both arrays.
      if ( buttonFrames == null )
      {
         buttonFrames = new Sprite[ 10 ];
         borderFrames = new Sprite[ 8 ];
         buttonFrames[ 0 ] = new Sprite( Sprite.getResource( 66012 ), false );
         buttonFrames[ 1 ] = new Sprite( Sprite.getResource( 66010 ), false );
         buttonFrames[ 2 ] = new Sprite( Sprite.getResource( 66009 ), false );
         buttonFrames[ 3 ] = new Sprite( Sprite.getResource( 66007 ), false );
         buttonFrames[ 4 ] = new Sprite( Sprite.getResource( 66006 ), false );
         buttonFrames[ 5 ] = new Sprite( Sprite.getResource( 66004 ), false );
         buttonFrames[ 6 ] = new Sprite( Sprite.getResource( 66003 ), false );
         buttonFrames[ 7 ] = new Sprite( Sprite.getResource( 66002 ), false );
         buttonFrames[ 8 ] = new Sprite( Sprite.getResource( 66001 ), false );
         buttonFrames[ 9 ] = new Sprite( Sprite.getResource( 65999 ), false );
         borderFrames[ 0 ] = new Sprite( Sprite.getResource( 65998 ), false );
         borderFrames[ 1 ] = new Sprite( Sprite.getResource( 65996 ), false );
         borderFrames[ 2 ] = new Sprite( Sprite.getResource( 65995 ), false );
         borderFrames[ 3 ] = new Sprite( Sprite.getResource( 65993 ), false );
         borderFrames[ 4 ] = new Sprite( Sprite.getResource( 65992 ), false );
         borderFrames[ 5 ] = new Sprite( Sprite.getResource( 65990 ), false );
         borderFrames[ 6 ] = new Sprite( Sprite.getResource( 65989 ), false );
         borderFrames[ 7 ] = new Sprite( Sprite.getResource( 65988 ), false );
      }
   }

   /**
    * Diameter is min(w, h - 10) - 20 rounded up to even; e.g. w 120, h 110 gives 100 then 80. Any
    * exception is swallowed, leaving whatever was already drawn.
    */
   public final void drawPieChart( Graphics g, int x, int y, int w, int h, int[] values, String[] indLbls )
   {
      try
      {
         int d = w;
         h -= 10;
         if ( h < d )
            d = h;

         d -= 20;
         d += d % 2;

         if ( d < 0 )
            return;

         int centerX = x + ( w >> 1 );
         int centerY = y + ( h >> 1 );

         int sum = 0;
         for ( int i = 0; values != null && i < values.length; i++ )
            sum += values[ i ];
         // Scaling by DIVISOR matches the per-slice formula below; an empty, null or non-positive
         // total draws title instead of a chart.
         sum *= DIVISOR;

         if ( values == null || values.length <= 0 || sum <= 0 )
         {
            h += 10;
            g.setColor( 0 );
            MenuScreen.fontSmall.drawString( g, title, x + ( w >> 1 ), y + ( h >> 1 ) - MenuScreen.fontSmall.getHeight(), 17 );
            return;
         }

         g.setColor( 0x551E01 );
         g.fillArc( centerX - ( d >> 1 ), centerY - ( d >> 1 ), d, d, 0, 360 );

         // Picks the highlighted slice from elapsed, e.g. elapsed 4000 with three values gives
         // 4000 / 1500 = 2, so slice 2.
         int activeInd = ( elapsed / PIE_ACTIVE_RATE ) % values.length;
         int start = 0;
         // The dark disc keeps the full diameter, so the slices, drawn 4 smaller, leave it as an
         // outline.
         d -= 4;
         int[] activeSlice = new int[ 4 ];
         int lastNZInd = 0;

         for ( int i = 0; i < values.length; i++ )
            if ( values[ i ] > 0 )
               lastNZInd = i;
         
         for ( int i = 0; i < values.length; i++ )
         {
            int length = values[ i ] * DIVISOR * 360 / sum;

            // The last non-zero slice takes the rest of the circle so truncation never leaves a
            // gap; values {1, 2} give sum 300, slice 0 = 100 * 360 / 300 = 120, slice 1 = 360 -
            // 120 = 240.
            if ( i == lastNZInd )
               length = 360 - start;

            int dd;
            // The highlighted slice is 14 larger than the others and is saved to be drawn after
            // them, so it sits on top.
            if ( i == activeInd )
               dd = d + 14;
            else
               dd = d;

            int cc = paletteColors[ i ];

            if ( length > 0 && activeInd != i )
            {
               int r;
               // Each slice is filled as arcs shrinking by 3 in diameter, each ring keeping 98
               // percent of the last colour and mixing in white toward the centre.
               for ( r = dd; r > 0; r -= 3 )
               {
                  g.setColor( cc );
                  g.fillArc( centerX - ( r >> 1 ), centerY - ( r >> 1 ), r, r, start, length );
                  cc = blendColor( cc, 16777215, 98 );
               }
            }
            else if ( activeInd == i )
            {
               activeSlice[ 0 ] = dd;
               activeSlice[ 1 ] = start;
               activeSlice[ 2 ] = length;
               activeSlice[ 3 ] = cc;
            }

            start += length;
         }

         if ( activeSlice[ 2 ] > 0 )
         {
            int r;
            for ( r = activeSlice[ 0 ]; r > 0; r -= 3 )
            {
               g.setColor( activeSlice[ 3 ] );
               g.fillArc( centerX - ( r >> 1 ), centerY - ( r >> 1 ), r, r, activeSlice[ 1 ], activeSlice[ 2 ] );
               activeSlice[ 3 ] = blendColor( activeSlice[ 3 ], 16777215, 98 );
            }
            g.setColor( activeSlice[ 3 ] );
         }

         g.setColor( 0x551E01 );
         g.fillRect( x + 5, y + h - 5, 10, 10 );
         g.setColor( paletteColors[ activeInd ] );
         g.fillRect( x + 7, y + h - 3, 6, 6 );
         g.setColor( 0 );
         MenuScreen.fontSmall.drawString( g, indLbls[ activeInd ], x + 20, y + h - 5, 20 );
      }
      catch ( Exception ex )
      {
      }
   }

   // Mixes two RGB colours; blend is the percentage taken from c1.
   public static int blendColor( int c1, int c2, int blend )
   {
      // Scales the percentage to 0..256, e.g. 98 gives 250 and neg 6. Masking 0xff00ff lets red
      // and blue share one multiply without carrying into each other, and green is done
      // separately.
      int blend2 = ( blend << 8 ) / 100;
      int neg = 256 - blend2;

      int rb = ( c1 & 0xff00ff ) * blend2 + ( c2 & 0xff00ff ) * neg;

      return rb >> 8 & 0xff0000 | ( ( c1 & 0xff00 ) * blend2 + ( c2 & 0xff00 ) * neg ) >> 8 & 0xff00 | rb >> 8 & 0xff;
   }

   public static int getFirstWidth()
   {
      return borderFrames[ 0 ].getWidth();
   }

   public static void drawFrame( Graphics g, int x, int y, int w, int h, int message )
   {
      // A zero message uses the 8 border pieces and any other value uses the 10 button pieces;
      // only the button set has the pointer pieces 8 and 9 used below.
      Sprite[] s = message != 0 ? buttonFrames : borderFrames;
      // The given rectangle is the inner area; the frame grows outward by one edge piece on each
      // side.
      x -= s[ 0 ].getWidth();
      y -= s[ 2 ].getHeight();
      w += s[ 0 ].getWidth() << 1;
      h += s[ 2 ].getHeight() << 1;
    
      s[ 6 ].paint( g, x, y );
      s[ 7 ].paint( g, x + w, y );
      s[ 4 ].paint( g, x, y + h );
      s[ 5 ].paint( g, x + w, y + h );

      int x1 = x + s[ 6 ].getWidth();
      int x2 = x + w - s[ 7 ].getWidth();
      // Clipping keeps the last tiled edge piece from running into the right-hand corner.
      g.setClip( x1, y, x2 - x1, h );
      for ( int i = x1; i < x2; i += s[ 2 ].getWidth() )
      {
         s[ 2 ].paint( g, i, y );
         s[ 3 ].paint( g, i, y + h );
      }

      int y1 = y + s[ 6 ].getHeight();
      int y2 = y + h - s[ 4 ].getHeight();
      g.setClip( x, y1, w, y2 - y1 );
      for ( int i = y1; i < y2; i += s[ 1 ].getHeight() )
      {
         s[ 1 ].paint( g, x, i );
         s[ 0 ].paint( g, x + w, i );
      }

      // Resets the clip to the whole screen, discarding any clip the caller had set.
      g.setClip( 0, 0, Device.getWidth(), Device.getHeight() );

      // Bit 4 adds pointer piece 9 near the bottom-left and takes precedence over bit 8, which
      // adds piece 8 near the bottom-right.
      if ( ( message & 4 ) == 4 )
         s[ 9 ].paint( g, x1 + 20, y + h );
      else if ( ( message & 8 ) == 8 )
         s[ 8 ].paint( g, x2 - 20, y + h );
   }

   public final boolean hasSaveData()
   {
      if ( saveData != null )
         return true;

      return false;
   }

   /**
    * Each call returns a new stream at the start of the saved bytes, or null when no save record
    * was loaded.
    */
   public final DataInputStream openSaveStream()
   {
      if ( saveData != null )
      {
         ByteArrayInputStream bais = new ByteArrayInputStream( saveData );
         DataInputStream dis = new DataInputStream( bais );
         return dis;
      }
      return null;
   }

   public final DataInputStream openSettingsStream()
   {
      if ( settingsData != null )
      {
         ByteArrayInputStream bais = new ByteArrayInputStream( settingsData );
         DataInputStream dis = new DataInputStream( bais );
         return dis;
      }
      return null;
   }

   public final void addScore( int pts )
   {
      // elapsed must grow before onPoints runs, so the subclass sees the updated value during the
      // same frame.
      elapsed += pts;
      onPoints( pts );
   }
   
   public abstract void onTick();

   public static void initLabels()
   {
      title = Device.getText( 284 );
   }
   
   public final void setPendingOk()
   {
      pendingAction = 1;
   }

   public final void setPendingCancel()
   {
      pendingAction = 2;
   }

   public static final boolean isAmnesia() {
      return DCAmnesia.progress.isEnabled();
   }

   /**
    * ln true adds to the total that takeAccumulated(true) returns; false adds to the other.
    */
   public final void addAccumulated( int value, boolean ln )
   {
      if ( ln )
         pendingPrimary += value;
      else
         pendingSecondary += value;
   }

   public void setOverlay(final boolean b) {
	   // Only has an effect in SCREEN_IV; opening resets the menu, and closing restores the same
	   // key hint that showScreen sets.
	   if(state == SCREEN_IV) {
		   overlayActive = b;
		   if (overlayActive) {
			   view.reset();
		   } else {
			   Device.clearKeyHints();
			   Device.setKeyHint(9, 0);
		   }
	   }
   }
}
