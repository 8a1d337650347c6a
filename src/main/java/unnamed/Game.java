/*
 * Runs the whole game as one state machine: a splash sequence (states 60, 61 and 62), a title
 * screen (0), the main menu (1), a credits screen (3) and help (99), plus three stage kinds
 * reached through stageOrder, which are side-scrolling play (10), typed story text (11) and
 * scripted scenes (12). keyPressed, update and paint each switch on state, and setState, initState
 * and advanceStage move between states. initState does the heavy loading for 10, 11 and 12 while
 * transitionTimer holds update off. Stage changes go through a wipe driven by fadeState and
 * fadeTimer: advanceStage releases the old stage and starts the wipe, and update enters the next
 * stage's state when the wipe completes. During play, updatePlay moves the player from the shared
 * key buffer, runs the four enemy slots, resolves hits and item drops, scrolls the camera and
 * spawns waves from the level data.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Game {
   private TileSheet hudImage;
   public static byte playerSide = 60;
   public static byte laneBase = 48;
   public static byte laneOffset = 64;
   /**
    * The largest y depth for the player and actors: the back sheet's height.
    */
   public static byte maxDepth = 50;
   /**
    * Current screen. It is -1 until initState has loaded the shared resources, and setState moves
    * it after that.
    */
   public int state;
   /**
    * Per-state tick counter that setState clears. The title and menu mask it to 0..7 for blinking,
    * and the splash states count it up to their time limits.
    */
   public int stateTimer;
   /**
    * Second counter that setState clears. It is the slide phase in state 61 and the tick count in
    * state 62.
    */
   public int substate;
   /**
    * setState sets this to 0 for states 10, 11 and 12, which makes update do nothing until
    * initState has loaded the stage and left it at -100 or -99.
    */
   public int transitionTimer;
   /**
    * Per-slot move code buffer handed to Actor.tryMove, laid out like the player's
    * GameCanvas.keyBuffer: the low nibble is the newest code and the next nibble is the previous
    * one.
    */
   private int[] actorState;
   private FrameSet weaponSprite;
   private FrameSet playerBodySprite;
   private DataTable playerAnim;
   private Animation level;
   private StringTable storyText;
   public Scroller storyPlayer;

   private int lives;
   private int score;
   /**
    * One entry per stage. The low nibble is the state to enter and the high nibble numbers the
    * resource files for /t, /mt and the Animation or Scroller data. An entry of 0x2C, for example,
    * would enter state 12 with files numbered 2.
    */
   private byte[] stageOrder;
   /**
    * Holds -1 before the first stage. advanceStage increments it, and once it reaches
    * stageOrder.length update returns to the menu.
    */
   private byte stageIndex;
   /**
    * The current weapon, 1 to 3. It is set only through selectWeapon.
    */
   private int weapon;
   /**
    * Bit w - 1 is set when weapon w may be cycled to. Bit 0 is set from the start and is reset to
    * only bit 0 on each new life.
    */
   private byte unlockedFlags;

   /**
    * Screen x where followCamera wants the player. It is a quarter of the width from the left when
    * facing is 0 and from the right otherwise.
    */
   private int cameraOffset;
   private Actor player;
   /**
    * Four enemy slots. A slot counts as present only while its linked flag is set, so slots are
    * reused within a level rather than reallocated.
    */
   private Actor[] actors;
   public static Random random = new Random(System.currentTimeMillis());

   /**
    * Typing position for drawStoryText. storyRow is the on-screen column counted from the right,
    * storyCol is the character within the current string, and storyCharIndex is the string being
    * typed.
    */
   private int storyRow;
   private int storyCol;
   private int storyRowsMax;
   private int storyColsMax;
   private int storyCharIndex;
   private int storyFrameTick;
   /**
    * Set once every string has been typed. keyPressed accepts the continue key only after that.
    */
   private boolean storyDone;

   /**
    * Caption panel animation. A cutsceneDir of 1 opens, 0 closes and -1 means no panel.
    * cutsceneTimer counts the 5 animation steps and cutsceneDelay counts the frames the open panel
    * stays up.
    */
   private byte cutsceneDir;
   private byte cutsceneTimer;
   private byte cutsceneDelay;

   /**
    * Four-point scratch arrays shared by fillQuad and the speech-bubble tail in drawPanel.
    */
   private int[] polyX;
   private int[] polyY;
   /**
    * Count per enemy kind. A slot whose count is 0 gets no sprites from loadEnemySprites, and a
    * nonzero count also picks the palette that is loaded.
    */
   public static byte[] spriteCounts;
   /**
    * Indexed by kind - 1. These are reloaded for each level and scene and released by
    * releaseStage.
    */
   private FrameSet[] spriteSets;
   private DataTable[] animSets;

   public Font font;
   /**
    * One character per name. spawnEnemies picks nameIndex with randomRange(0, 31), so at least 32
    * characters are needed.
    */
   private String enemyNames;
   /**
    * Actor kind whose data health is not scaled. It does not hold back the next wave, is not
    * knocked back on a new life, gets no health bar, and drops its item at once when hit.
    */
   private byte propKind;
   /**
    * Kind whose bar is drawn at x 45 with bossName. When slot 0 holds this kind, drawGame shows
    * slot 0's bar every frame.
    */
   private byte bossKind;
   private String bossName;
   // 4-bit item kind dropped for each hit type
   private long hitMasks;
   /**
    * Three characters per stage, picked by stageIndex * 3 on the wipe screen.
    */
   private String chapterTitles;
   /**
    * Item slots, where kind 0 means empty. A ground item holds its level position. An item still
    * carried by an actor holds that actor's index in itemX and -100 in itemY.
    */
   private int[] itemX;
   private int[] itemY;
   private byte[] itemKind;
   private byte itemCount;
   private FrameSet titleSprite;
   private TileSheet background;
   private FrameSet itemSprites;
   /**
    * Selected entry, 0 to 3, shared by the main menu and the in-game option menu.
    */
   private byte menuIndex;
   /**
    * 1 is the game-over box and 2 is the quit confirmation. 0 or -1 means no dialog, since callers
    * test for a value above 0.
    */
   private byte dialogState;
   private byte fadeTimer;
   /**
    * Counts play frames. drawGame blinks the go marker from its low three bits.
    */
   private byte frameTick;
   /**
    * Slot whose health bar is shown, or -1 for none. checkHits sets it to the last enemy the
    * player struck.
    */
   private byte activeActorIndex;

   private StringTable helpText;
   /**
    * Help paging. initState computes pageCount as textLineCount divided by linesPerPage, rounded
    * up.
    */
   private int pageIndex;
   private int pageCount;
   private int linesPerPage;
   private int textLineCount;

   private SoundPlayer titleSound;
   private SoundPlayer menuSound;
   private SoundPlayer hitSoundA;
   private SoundPlayer hitSoundB;
   private SoundPlayer hitSoundC;

   public boolean running;
   public GameLoop loop;

   /**
    * 1 while the screen wipes to black before a stage change, -1 while the new state is uncovered,
    * and 0 otherwise. fadeTimer counts each phase down from 16.
    */
   private byte fadeState;
   /**
    * Indexed by an actor's previous move code. Larger values make updateActors more likely to
    * repeat that code.
    */
   private static byte[] enemySpeedTable = new byte[]{
      0, 0, 6, 0, 0, 3, 6, 0, 6, 0
   };
   public byte spareCounter;

   /**
    * Character count of each of the eight credit lines in order. drawCredits takes these from
    * creditsText one after another.
    */
   private byte[] charWidths = new byte[]{7, 1, 7, 7, 10, 1, 15, 16};
   private String creditsText;

   /**
    * Obtained on the first paint call from that frame's Graphics. fillQuad and drawPanel use it
    * for polygon fills.
    */
   private DirectGraphics directGraphics;
   private boolean menuOpen;
   private String gameMenuText;
   private String mainMenuText;

   /**
    * Sets starting values only. Resources are loaded by initState while state is still -1.
    */
   public Game() {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      polyX = new int[4];
      polyY = new int[4];
      lives = 3;
      score = 0;
      weapon = 1;
      unlockedFlags = 1;
      stageIndex = -1;
      stageOrder = new byte[]{27, 28, 26, 76, 58, 44, 26, 60, 42, 43};
      linesPerPage = 8;
      bossName = "\u9646\u865e\u4faf";
      enemyNames = "\u8d75\u94b1\u5b59\u71d5\u5468\u5434\u90d1\u738b\u51af\u9648\u8bf8\u536b\u71d5\u6c88\u97e9\u6768\u6731\u79e6\u5c24\u71d5\u4f55\u5415\u65bd\u5f20\u5b54\u66f9\u4e25\u534e\u91d1\u71d5\u9676\u59dc";
      chapterTitles = "   \u7b2c\u4e00\u5e55   \u7b2c\u4e8c\u5e55   \u7b2c\u4e09\u5e55   \u6700\u7ec8\u5e55         ";
      propKind = 3;
      bossKind = 4;
      activeActorIndex = -1;
      hitMasks = 28258859568345616L;
      itemCount = 4;
      storyRowsMax = 9;
      storyColsMax = 8;
      spareCounter = 0;
      creditsText = "\u6c34\u6d52\u2014\u82f1\u96c4\u672c\u8272 \u7248\u672c\uff1aV1.0\u4e2d\u56fd\u5927\u9646\u5730\u533a\u7531\u793a\u4f8b\u8f6f\u4ef6\u516c\u53f8\u72ec\u5bb6\u53d1\u884c (C) ACMECO 2004Power by EXAMPLE";
      menuOpen = false;
      gameMenuText = "\u7ee7\u7eed\u6e38\u620f\u97f3\u6548 \u5f00\u9707\u52a8 \u5f00\u9000\u51fa\u6e38\u620f\u97f3\u6548 \u5173\u9707\u52a8 \u5173";
      mainMenuText = "\u5f00\u59cb\u6e38\u620f\u6e38\u620f\u8bf4\u660e\u5173  \u4e8e\u9000\u51fa\u6e38\u620f";
      GameCanvas.pulseLights();
      // A state of -1 makes the first initState call load the session-wide resources.
      state = -1;
   }

   public void setLoop(GameLoop loop) {
      this.loop = loop;
   }

   /**
    * Returns a value in min..max inclusive. randomRange(-4, 1), for example, takes a remainder by
    * 6 and adds -4.
    */
   public static int randomRange(int min, int max) {
      return min == max ? min : Math.abs(random.nextInt()) % (max - min + 1) + min;
   }

   public void onKeyReleased(int keyCode) {
      switch (keyCode) {
         default:
      }
   }

   public void onHide() {
   }

   /**
    * Does the loading a state needs before its first update. For states 10, 11 and 12 this is what
    * lets update resume, since setState left transitionTimer at 0 and each branch here leaves it
    * negative.
    */
   public void initState() {
      this.running = true;
      switch (this.state) {
         // Loads everything kept for the whole session, then starts the splash at state 60. The
         // -100 lets update run the splash.
         case -1: {
            this.titleSprite = new FrameSet("/pl");
            short[] palette = new short[32];
            TileSheet.loadPalette("/p", palette, 5);
            this.titleSprite.setPalette(palette);
            this.spriteSets = new FrameSet[4];
            spriteCounts = new byte[4];
            this.animSets = new DataTable[4];
            this.actorState = new int[4];
            this.actors = new Actor[4];
            this.hudImage = TileSheet.load("/hd");
            this.helpText = new StringTable("/h");
            this.textLineCount = this.helpText.count;
            // Page count rounded up. For example, 20 lines at 8 per page give 2 with remainder 4,
            // so 3 pages.
            this.pageCount = this.textLineCount / this.linesPerPage;
            if(this.textLineCount % this.linesPerPage != 0) {
               ++this.pageCount;
            }

            this.titleSound = new SoundPlayer(SoundPlayer.titleSound);
            this.menuSound = new SoundPlayer(SoundPlayer.menuSound);
            this.hitSoundA = new SoundPlayer(3);
            this.hitSoundB = new SoundPlayer(4);
            this.hitSoundC = new SoundPlayer(5);
            this.setState(60);
            this.transitionTimer = -100;
            break;
         }
         // startLevel sets transitionTimer to -100, so the increment leaves -99, which is still
         // negative.
         case 10:
            this.startLevel();
            ++this.transitionTimer;
            break;
         case 11:
            this.loadStoryText();
            break;
         case 12:
            this.startScene();
            ++this.transitionTimer;
            break;
         default:
            break;
      }

   }

   /**
    * Spawns the next wave from the level's spawn records, which are read in order through
    * level.loopCount. It waits while level.nextIndex is positive. Once every record has been used,
    * it grants a life and ends the stage. Otherwise it steps the level frame until it reaches the
    * section that the next wave belongs to.
    */
   public void spawnEnemies() {
      if(this.level.nextIndex > 0) {
         return;
      }

      if(this.level.loopCount >= this.level.dataSize) {
         ++this.lives;
         this.advanceStage();
         return;
      }

      // Wave numbers follow on from the last one spawned, and the records for one wave are
      // consecutive.
      int wave = this.level.lastIndex + 1;
      // The level frame must first reach this wave's section. nextFrame moves one step per call,
      // and updateCamera calls this method each frame while no non-prop enemy remains.
      if(this.level.spawnSection[this.level.loopCount] != this.level.frame) {
         this.level.nextFrame();
         return;
      }

      int slot = 0;
      int firstIndex = this.level.loopCount;
      // Consumes every consecutive record that carries this wave number. The dataSize check stops
      // it at the end of the table.
      while(this.level.spawnWave[this.level.loopCount] == wave) {
         // find the next free actor slot
         for(; this.actors[slot].linked; ++slot) {
         }

         byte kind = this.level.spawnKind[this.level.loopCount];
         if(kind == this.propKind) {
            this.actors[slot].health = this.level.spawnHealth[this.level.loopCount];
         } else {
            // Only props take their health as given. Every other kind is multiplied
            // by level.unitCount.
            this.actors[slot].health = this.level.spawnHealth[this.level.loopCount] * this.level.unitCount;
         }

         this.actors[slot].nameIndex = (byte)randomRange(0, 31);
         this.actors[slot].kind = kind;
         // kind is 1-based, so it must be 1 to 4 and its sprite slot must have
         // been loaded by loadEnemySprites.
         this.actors[slot].setFrameSet(this.spriteSets[kind - 1]);
         this.actors[slot].setActionData(this.animSets[kind - 1]);
         this.actors[slot].linked = true;
         // Spawn x is relative to the level's left bound prevTick, plus 64.
         this.actors[slot].x = this.level.prevTick + this.level.spawnX[this.level.loopCount] + 64;
         this.actors[slot].y = this.level.spawnY[this.level.loopCount];
         this.actors[slot].yOffset = 0;
         this.actors[slot].setAction(1, 0);
         this.actors[slot].facing = this.level.spawnFacing[this.level.loopCount];
         // Clears the slot's move buffer so a code left from the slot's previous occupant is not
         // replayed.
         this.actorState[slot] = 0;
         ++slot;
         ++this.level.loopCount;
         if(this.level.loopCount >= this.level.dataSize) {
            break;
         }
      }

      this.level.lastIndex = wave;
      // Jumps the level frame to the section of the wave's first record.
      this.level.setFrame(this.level.spawnSection[firstIndex]);
   }

   /**
    * Leaves the current stage. It starts a 16-step wipe unless one is already running, frees the
    * title art and the stage's resources, and moves stageIndex on. update picks the next state
    * when the wipe ends.
    */
   private void advanceStage() {
      if(this.fadeState == 0) {
         this.fadeTimer = 16;
         this.fadeState = 1;
      }

      // The title background is dropped here. setState(1) loads it again if the menu is reached.
      if(this.background != null) {
         this.background.release();
         this.background = null;
      }

      this.releaseStage();
      ++this.stageIndex;
   }

   /**
    * Frees everything a stage loaded and nulls each field, so a second call finds nothing to
    * release. startLevel and startScene create fresh actors afterwards.
    */
   public void releaseStage() {
      if(this.storyPlayer != null) {
         this.storyPlayer.release();
         this.storyPlayer = null;
      }

      if(this.level != null) {
         this.level.release();
         this.level = null;
      }

      if(this.storyText != null) {
         this.storyText.release();
         this.storyText = null;
      }

      int i;
      for(i = 0; i < 4; ++i) {
         if(this.actors[i] != null) {
            this.actors[i].release();
            this.actors[i] = null;
         }
      }

      for(i = 0; i < 4; ++i) {
         if(this.animSets[i] != null) {
            this.animSets[i].release();
            this.animSets[i] = null;
         }

         if(this.spriteSets[i] != null) {
            this.spriteSets[i].release();
            this.spriteSets[i] = null;
         }
      }

   }

   /**
    * Handles keys while the in-game option menu is open. The key buffer is cleared first so the
    * key does not also move the player. 53 is the Canvas code for key 5.
    */
   public void handleOptionKey(int keyCode) {
      GameCanvas.keyBuffer = 0;
      switch (keyCode) {
         case -7:
            this.menuOpen = false;
            break;
         case -6:
         case 53:
            switch (this.menuIndex) {
               case 0:
                  this.menuOpen = false;
                  break;
               case 1:
                  // Toggles between mute and SoundPlayer.maxVolume.
                  SoundPlayer.volume = SoundPlayer.volume != 0 ? 0 : SoundPlayer.maxVolume;
                  break;
               case 2:
                  GameCanvas.vibrateEnabled = !GameCanvas.vibrateEnabled;
                  if(GameCanvas.vibrateEnabled) {
                     // Test buzz when vibration has just been turned on.
                     GameCanvas.vibrate(50, 120);
                  }
                  break;
               case 3:
                  // Opens the quit confirmation. keyPressed routes keys to handleDialogKey from
                  // then on.
                  this.dialogState = 2;
                  break;
               default:
                  break;
            }
            break;
         case -4:
         case 54:
            // Moves right and stops at 3 instead of wrapping. The left key below likewise stops at
            // 0.
            ++this.menuIndex;
            this.stateTimer = 0;
            if(this.menuIndex > 3) {
               this.menuIndex = 3;
            }
            break;
         case -3:
         case 52:
            --this.menuIndex;
            this.stateTimer = 0;
            if(this.menuIndex < 0) {
               this.menuIndex = 0;
            }
            break;
         default:
            break;
      }

   }

   /**
    * Main menu keys. Entry 0 starts a new game, 1 opens help, 2 opens the credits screen and 3
    * stops the game loop. Left and right keys move the selection within 0..3 and restart the menu
    * sound.
    */
   public void handleMenuKey(int keyCode) {
      switch (keyCode) {
         case -6:
         case 53:
            switch (this.menuIndex) {
               case 0:
                  // stageIndex is set to -1 so that advanceStage's increment starts at stage 0.
                  // Lives and score are reset for the new run.
                  this.stageIndex = -1;
                  this.lives = 2;
                  this.score = 0;
                  this.advanceStage();
                  return;
               case 1:
                  this.setState(99);
                  this.pageIndex = 0;
                  return;
               case 2:
                  this.setState(3);
                  return;
               case 3:
                  this.loop.stop();
                  return;
               default:
                  return;
            }
         case -4:
         case 54:
            ++this.menuIndex;
            this.stateTimer = 0;
            if(this.menuIndex > 3) {
               this.menuIndex = 3;
            }

            this.menuSound.restart();
            return;
         case -3:
         case 52:
            --this.menuIndex;
            this.stateTimer = 0;
            if(this.menuIndex < 0) {
               this.menuIndex = 0;
            }

            this.menuSound.restart();
            return;
         default:
      }
   }

   /**
    * Play keys: -6 opens the option menu, 0 cycles weapons, and 5 picks up an item under the
    * player.
    */
   private void handleGameKey(int keyCode) {
      switch (keyCode) {
         case -6:
            this.menuOpen = true;
            this.menuIndex = 0;
            break;
         case 48: {
            // cycle to the next unlocked weapon
            int next = this.weapon % 3;
            // next is the 0-based index after the current weapon, so weapon 3 gives 0. From weapon
            // 1 with weapons 1 and 3 unlocked (flags 5), index 1 fails and index 2 passes, so
            // selectWeapon(3) runs. If the loop comes back round to the current weapon, that
            // weapon stays selected.
            do {
               if((1 << next & this.unlockedFlags) > 0) {
                  this.selectWeapon(next + 1);
                  break;
               }

               ++next;
               next %= 3;
            } while(next + 1 != this.weapon);
            break;
         }
         case 53:
            for(int item = 0; item < this.itemCount; ++item) {
               // Items still held by an actor have y -100, so the 5-unit depth check excludes
               // them, because player.y stays in 0..maxDepth.
               if(this.itemKind[item] > 0 && Math.abs(this.itemY[item] - this.player.y) <= 5) {
                  // Pick-up range is half the item sprite's width on either side of the item's x.
                  int halfWidth = this.itemSprites.frames[this.itemKind[item]].width >> 1;
                  if(this.player.x < this.itemX[item] + halfWidth && this.player.x > this.itemX[item] - halfWidth) {
                     this.applyPickup(item);
                     // Only one item is taken per press. The key buffer is cleared so the press
                     // does not carry into movement.
                     this.player.setAction(12, 0);
                     GameCanvas.keyBuffer = 0;
                     break;
                  }
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * -6 confirms either box and returns to the menu. -7 dismisses only the quit confirmation.
    */
   private void handleDialogKey(int keyCode) {
      switch (this.dialogState) {
         case 1:
            switch (keyCode) {
               case -6:
                  this.dialogState = -1;
                  this.menuOpen = false;
                  this.setState(1);
                  return;
               default:
                  return;
            }
         case 2:
            switch (keyCode) {
               case -7:
                  this.dialogState = -1;
                  return;
               case -6:
                  this.dialogState = -1;
                  this.menuOpen = false;
                  this.setState(1);
                  return;
               default:
                  return;
            }
         default:
      }
   }

   /**
    * Routes a key by state. States 11 and 12 break out of the switch to the shared check at the
    * end, where -7 skips the story or scene while no wipe is running.
    */
   public void keyPressed(int keyCode) {
      switch (this.state) {
         case 0:
            if(keyCode != 268435455) {
               this.setState(1);
            }

            return;
         case 1:
            this.handleMenuKey(keyCode);
            return;
         case 3:
            if(keyCode == -7) {
               this.setState(1);
            }

            return;
         case 10:
            // During play, a dialog takes priority over the option menu, and both take priority
            // over game keys.
            if(this.dialogState > 0) {
               this.handleDialogKey(keyCode);
               return;
            } else if(this.menuOpen) {
               this.handleOptionKey(keyCode);
               return;
            } else {
               this.handleGameKey(keyCode);
               return;
            }
         case 11:
            // The continue key works only after all the text is typed and while no wipe runs.
            // advanceStage sets fadeState to 1, so the -7 check below cannot advance a second time
            // on the same key.
            if(this.storyDone && this.fadeState == 0) {
               switch (keyCode) {
                  case -6:
                  case 53:
                     this.advanceStage();
                     break;
                  default:
                     break;
               }
            }
            break;
         case 12:
            break;
         case 99:
            this.handleHelpKey(keyCode);
            return;
         default:
            return;
      }

      if(this.fadeState == 0 && keyCode == -7) {
         this.advanceStage();
      }
   }

   /**
    * Per-tick logic. A running wipe is advanced first and blocks everything else. While
    * transitionTimer is zero or more, the stage is still loading and nothing runs.
    */
   public void update() {
      if(this.fadeState == -1) {
         --this.fadeTimer;
         if(this.fadeTimer == 0) {
            this.fadeState = 0;
         }

      } else if(this.fadeState == 1) {
         // When the wipe-out ends, the 16-step reveal starts and the next stage's state is
         // entered. Once stageIndex has passed the last entry, the menu is entered instead.
         --this.fadeTimer;
         if(this.fadeTimer == 0) {
            this.fadeState = -1;
            this.fadeTimer = 16;
            if(this.stageIndex >= this.stageOrder.length) {
               this.setState(1);
            } else {
               // The low nibble of the entry is the state, so an entry of 0x2C would give 12.
               this.setState(this.stageOrder[this.stageIndex] & 15);
            }

         }
      } else if(this.transitionTimer >= 0) {
         return;
      } else {
         switch (this.state) {
            case 0:
            case 1:
               // Cycles through 0..7. paint shows the title prompt while it is below 4, which
               // makes the prompt blink.
               ++this.stateTimer;
               this.stateTimer &= 7;
               return;
            case 10:
               this.updatePlay();
               return;
            case 60:
               // The splash logo is held for 21 ticks.
               ++this.stateTimer;
               if(this.stateTimer > 20) {
                  this.setState(61);
               }

               return;
            case 61:
               // Substate 0 slides the second logo in over 6 ticks, and substate 1 holds it for 6
               // more.
               if(this.substate == 0) {
                  ++this.stateTimer;
                  if(this.stateTimer > 5) {
                     this.substate = 1;
                     this.stateTimer = 0;
                  }

                  return;
               }

               ++this.stateTimer;
               if(this.stateTimer > 5) {
                  this.setState(62);
               }

               return;
            case 62:
               // After 20 ticks the title screen is entered.
               ++this.substate;
               if(this.substate == 20) {
                  this.setState(0);
               }

               return;
            default:
               return;
         }
      }
   }

   /**
    * Runs the enemy AI for each linked slot, then handles death, scoring and clamping. A move code
    * is chosen and fed through Actor.tryMove like player input, and the buffer is shifted when
    * tryMove accepts it.
    */
   public void updateActors() {
      for(int i = 0; i < 4; ++i) {
         if(this.actors[i].linked) {
            // Masks the buffer with GameCanvas.keyMask. A pending code is then pushed up one
            // nibble so the low nibble is free for the new choice.
            this.actorState[i] &= GameCanvas.keyMask;
            if((this.actorState[i] & 15) != 0) {
               this.actorState[i] <<= 4;
            }

            int lastMove = this.actorState[i] >> 4 & 15;
            int move;
            // An actor more than 20 units left of the player with facing 1, or more than 20 units
            // right of the player with facing 0, gets the fixed code 4.
            if(this.actors[i].x + 20 < this.player.x && this.actors[i].facing == 1 || this.actors[i].x - 20 > this.player.x && this.actors[i].facing == 0) {
               move = 4;
            } else {
               // Otherwise the draw is random from -(table << 3) to 9, and a negative draw repeats
               // the previous code. With a table value of 6 the range is -48..9, so 48 of 58 draws
               // repeat. With 0 the range is 0..9 and a fresh code is always taken.
               move = randomRange(-(enemySpeedTable[lastMove] << 3), 9);
            }

            if(move < 0) {
               this.actorState[i] += lastMove;
            } else {
               this.actorState[i] += move;
            }

            // An accepted move is shifted so it becomes the previous code. If tryMove rejects it,
            // the current animation steps instead.
            if(this.actors[i].tryMove(this.actorState[i])) {
               this.actorState[i] <<= 4;
            } else {
               this.actors[i].advanceFrame();
            }

            // Action 0 marks a finished death. The score gains kind * 100, any item the actor
            // carried is placed at its position, and the slot is freed.
            if(this.actors[i].action == 0) {
               this.score += this.actors[i].kind * 100;

               for(int item = 0; item < this.itemCount; ++item) {
                  // A held item has itemX set to the actor index and itemY set to -100 (see
                  // dropItem). When that actor finishes dying, the item becomes a visible drop
                  // at its position.
                  if(this.itemX[item] == i) {
                     this.itemX[item] = this.actors[i].x;
                     this.itemY[item] = this.actors[i].y;
                     break;
                  }
               }

               this.actors[i].linked = false;
               continue;
            }

            // Health used up while in action 1 starts action 2.
            if(this.actors[i].action == 1 && this.actors[i].health <= 0) {
               this.actors[i].setAction(2, 0);
            }

            // Each clamp also clears the move buffer, so the blocked move is not retried.
            if(this.actors[i].y < 0) {
               this.actorState[i] = 0;
               this.actors[i].y = 0;
            }

            if(this.actors[i].y > maxDepth) {
               this.actorState[i] = 0;
               this.actors[i].y = maxDepth;
            }

            // x is held between the level's left bound prevTick and its right bound tick.
            if(this.actors[i].x < this.level.prevTick) {
               this.actorState[i] = 0;
               this.actors[i].x = this.level.prevTick;
            }

            if(this.actors[i].x > this.level.tick) {
               this.actorState[i] = 0;
               this.actors[i].x = this.level.tick;
            }
         }
      }

   }

   /**
    * Resolves attacks both ways for each linked slot. tryAttack returns a negative value for no
    * hit. Any other value is a hit, and a positive value also carries the bits that dropItem
    * decodes.
    */
   private void checkHits() {
      for(int i = 0; i < 4; ++i) {
         if(this.actors[i].linked) {
            int hit = this.player.tryAttack(this.actors[i]);
            if(hit >= 0) {
               // The score gains the actor's damage counter as it stands before the weapon bonus
               // below is added.
               this.score += this.actors[i].damage;
               // Weapon 2 adds 20 extra damage against kinds 1 and 4, and weapon 3 against kinds
               // 2 and 4.
               switch (this.weapon) {
                  case 2:
                     switch (this.actors[i].kind) {
                        case 1:
                           this.actors[i].damage += 20;
                           break;
                        case 4:
                           this.actors[i].damage += 20;
                           break;
                        default:
                           break;
                     }
                     break;
                  case 3:
                     switch (this.actors[i].kind) {
                        case 2:
                           this.actors[i].damage += 20;
                           break;
                        case 4:
                           this.actors[i].damage += 20;
                           break;
                        default:
                           break;
                     }
                     break;
                  default:
                     break;
               }

               // The struck actor's health bar is shown from now on, and its move buffer is
               // cleared.
               this.activeActorIndex = (byte)i;
               this.actorState[i] = 0;
               if(hit > 0) {
                  // This packs the actor index into bits 24 and up, which dropItem reads back
                  // with hitInfo >> 24. It relies on hit staying below 1 << 24. For example, actor
                  // 2 with hit 0x130005 gives 0x02130005.
                  this.dropItem(hit + (i << 24));
               }
            }

            if(this.actors[i].tryAttack(this.player) >= 0) {
               // Vibrates only when the player is in action 4 after the hit.
               if(this.player.action == 4) {
                  GameCanvas.vibrate(50, 120);
               }

               // Clearing the buffer drops input queued before the hit.
               GameCanvas.keyBuffer = 0;
            }
         }
      }

   }

   /**
    * Called once the player's action reaches 0. With lives below zero it opens the game-over box.
    * Otherwise the player re-enters near the left of the view with full health and weapon 1.
    */
   public void loseLife() {
      --this.lives;
      if(this.lives < 0) {
         this.dialogState = 1;
      } else {
         // A new life resets weapons to the first one only, and enemies other than props are
         // knocked back.
         this.unlockedFlags = 1;
         GameCanvas.keyBuffer = 0;
         this.player.health = 400;
         // Places the player 30 units right of the view's left edge.
         this.player.x = this.level.scrollX + 30;
         this.player.y = 20;
         this.player.yOffset = 60;
         this.player.facing = 0;
         // Matches facing 0, as updatePlay sets it each frame.
         GameCanvas.numpadLayout = false;
         this.player.setAction(13, 0);

         for(int i = 0; i < 4; ++i) {
            if(this.actors[i].linked && this.actors[i].kind != this.propKind) {
               this.actors[i].setAction(4, 0);
               this.actors[i].yOffset = 15;
            }
         }

         this.selectWeapon(1);
      }
   }

   /**
    * One play frame, skipped while a menu or dialog is up. The player moves first, then the
    * enemies, then clamping, hits and camera, with spawning last through updateCamera, so new
    * actors are not moved or hit until the next frame.
    */
   public void updatePlay() {
      if(this.menuOpen) {
         return;
      }

      if(this.dialogState > 0) {
         return;
      }

      if(this.player.action == 0) {
         this.loseLife();
         return;
      }

      ++this.frameTick;
      boolean moved = this.player.tryMove(GameCanvas.keyBuffer);
      // The attack actions 7 to 10 restart their sound only while actionParam is 0.
      if(this.player.actionParam == 0) {
         switch (this.player.action) {
            case 7:
               this.hitSoundA.restart();
               break;
            case 8:
               this.hitSoundA.restart();
               break;
            case 9:
               this.hitSoundC.restart();
               break;
            case 10:
               this.hitSoundB.restart();
               break;
            default:
               break;
         }
      }

      // A consumed key is shifted out of the low nibble. Without a move, the animation steps
      // instead.
      if(!moved) {
         this.player.advanceFrame();
      } else {
         GameCanvas.keyBuffer <<= 4;
      }

      // GameCanvas.numpadLayout follows facing and is false for facing 0.
      GameCanvas.numpadLayout = this.player.facing != 0;
      if(this.player.action == 1 && this.player.health <= 0) {
         this.player.setAction(2, 0);
      }

      this.updateActors();
      if(this.player.y < 0) {
         this.player.y = 0;
      }

      if(this.player.y > maxDepth) {
         this.player.y = maxDepth;
      }

      if(this.player.x < this.level.prevTick) {
         this.player.x = this.level.prevTick;
      }

      if(this.player.x > this.level.tick) {
         this.player.x = this.level.tick;
      }

      this.checkHits();
      this.followCamera();
      this.updateCamera();
   }

   /**
    * Runs only while level.nextIndex is positive. Once scrollX is within durations[nextIndex] of
    * tick, prevTick moves up to the view and actors and ground items left behind are dropped.
    * Until then, the level frame is set to nextIndex. Afterwards, if no non-prop actor remains,
    * spawnEnemies runs.
    */
   private void updateCamera() {
      if(this.level.nextIndex > 0) {
         if(this.level.scrollX <= this.level.tick - this.level.durations[this.level.nextIndex]) {
            this.level.prevTick = this.level.scrollX;

            for(int i = 0; i < 4; ++i) {
               if(this.actors[i].linked && this.actors[i].x < this.level.scrollX) {
                  this.actors[i].linked = false;
               }
            }

            for(int item = 0; item < this.itemCount; ++item) {
               // Only ground items (itemY >= 0) are dropped. Carried items stay with their actor.
               if(this.itemKind[item] > 0 && this.itemY[item] >= 0 && this.itemX[item] < this.level.scrollX) {
                  this.itemKind[item] = 0;
               }
            }
         } else {
            this.level.setFrame(this.level.nextIndex);
         }
      }

      boolean allDefeated = true;

      for(int i = 0; i < 4; ++i) {
         if(this.actors[i].linked && this.actors[i].kind != this.propKind) {
            allDefeated = false;
            break;
         }
      }

      // Props do not hold back the next wave.
      if(allDefeated) {
         this.spawnEnemies();
      }

   }

   /**
    * Eases scrollX toward putting the player at cameraOffset, moving 5 units per frame and
    * snapping once within 5. On a 128-wide screen the target is x 32 with facing 0 and x 96
    * otherwise. The result is clamped so the view stays inside prevTick..tick.
    */
   private void followCamera() {
      if(this.player.facing == 0) {
         this.cameraOffset = GameLoop.screenWidth >> 2;
      } else {
         this.cameraOffset = GameLoop.screenWidth - (GameLoop.screenWidth >> 2);
      }

      int offset = this.player.x - this.level.scrollX;
      if(Math.abs(offset - this.cameraOffset) < 5) {
         this.level.scrollX = this.player.x - this.cameraOffset;
      } else {
         if(offset > this.cameraOffset) {
            this.level.scrollX += 5;
         }

         if(offset < this.cameraOffset) {
            this.level.scrollX -= 5;
         }
      }

      if(this.level.scrollX < this.level.prevTick) {
         this.level.scrollX = this.level.prevTick;
      }

      if(this.level.scrollX + GameLoop.screenWidth > this.level.tick) {
         this.level.scrollX = this.level.tick - GameLoop.screenWidth;
      }

   }

   /**
    * Blacks out count * 8 pixels. With wipeFromRight false it covers from the left edge; otherwise
    * it covers everything right of x count * 8. fadeTimer 16 gives a count of 1, and fadeTimer 1
    * gives 16, which is 128 pixels.
    */
   private void drawWipe(Graphics g, int count, boolean wipeFromRight) {
      g.setColor(0);
      g.fillRect(wipeFromRight ? count << 3 : 0, 0, wipeFromRight ? GameLoop.screenWidth - (count << 3) : count << 3, GameLoop.screenHeight);
   }

   /**
    * Loads the text for the current stage's resource number and resets typing. Setting
    * transitionTimer to -100 lets update run again.
    */
   private void loadStoryText() {
      this.storyText = null;
      this.storyText = new StringTable("/t" + (this.stageOrder[this.stageIndex] >> 4));
      this.storyRow = 0;
      this.storyCol = 0;
      this.storyCharIndex = 0;
      this.storyDone = false;
      this.transitionTimer = -100;
   }

   /**
    * Loads the animation data, palette and frames for kind spriteIndex + 1. Slots whose count is 0
    * stay null, so spawn and scene records must not name those kinds.
    */
   private void loadEnemySprites(int spriteIndex) {
      if(spriteCounts[spriteIndex] > 0) {
         this.animSets[spriteIndex] = new DataTable("/a" + (spriteIndex + 1));
         short[] palette = new short[32];
         TileSheet.loadPalette("/p", palette, spriteCounts[spriteIndex]);
         this.spriteSets[spriteIndex] = new FrameSet("/p" + (spriteIndex + 1));
         this.spriteSets[spriteIndex].setPalette(palette);
      }
   }

   /**
    * Prepares a scripted scene: the Scroller, the caption strings, the enemy sprites, and one
    * Actor in slot 0 that drawStory reuses for every non-player figure.
    */
   private void startScene() {
      this.storyPlayer = new Scroller(this.stageOrder[this.stageIndex] >> 4);
      this.cutsceneDir = -1;
      this.cutsceneDelay = 0;
      this.cutsceneTimer = 0;
      this.player.health = 400;
      this.storyText = new StringTable("/mt" + (this.stageOrder[this.stageIndex] >> 4));
      this.actors[0] = new Actor();
      this.actors[0].setOverlaySet(this.weaponSprite);

      for(int i = 0; i < 4; ++i) {
         this.loadEnemySprites(i);
      }

      this.transitionTimer = -100;
   }

   /**
    * Creates the level from the stage's resource number, resets the player, makes four fresh
    * actors, clears all items and spawns the first wave. It needs the player made in state 62 and
    * the item arrays made in state 0.
    */
   private void startLevel() {
      this.level = new Animation(this.stageOrder[this.stageIndex] >> 4);
      this.player.health = 400;
      this.player.x = 20;
      this.player.y = 20;
      this.player.yOffset = 0;
      this.player.facing = 0;
      this.player.setAction(1, 0);
      this.dialogState = -1;

      int i;
      for(i = 0; i < 4; ++i) {
         this.actors[i] = new Actor();
      }

      for(i = 0; i < 4; ++i) {
         this.actors[i].setOverlaySet(this.weaponSprite);
      }

      for(i = 0; i < 4; ++i) {
         this.loadEnemySprites(i);
      }

      for(i = 0; i < this.itemCount; ++i) {
         this.itemKind[i] = 0;
      }

      // The first wave is spawned here instead of waiting for updateCamera.
      this.spawnEnemies();
      this.transitionTimer = -100;
   }

   /**
    * Enters a state, clearing stateTimer and substate, and does the per-state setup that must run
    * before that state's first update or paint.
    */
   public void setState(int newState) {
      this.state = newState;
      this.stateTimer = 0;
      this.substate = 0;
      switch (this.state) {
         case 0: {
            // The title screen releases the splash art and creates the item sprites and item
            // arrays used in play.
            this.background = TileSheet.load("/c");
            this.titleSprite.release();
            this.titleSprite = null;
            this.itemSprites = new FrameSet("/pi");
            short[] palette = new short[32];
            TileSheet.loadPalette("/p", palette, 0);
            this.itemSprites.setPalette(palette);
            this.itemX = new int[this.itemCount];
            this.itemY = new int[this.itemCount];
            this.itemKind = new byte[this.itemCount];
            this.titleSound.play();
            GameCanvas.blinkLights(50L);
            break;
         }
         case 1:
            this.titleSound.pause();
            this.menuIndex = 0;
            // Any stage in progress is freed when the menu is reached, and any wipe is cancelled.
            this.releaseStage();
            if(this.background == null) {
               this.background = TileSheet.load("/c");
            }

            this.fadeState = 0;
            this.fadeTimer = 0;
            GameCanvas.pulseLights();
            break;
         case 10:
         case 11:
         case 12:
            // Holds update off until initState has loaded the stage.
            this.transitionTimer = 0;
            break;
         case 60:
            this.weaponSprite = new FrameSet("/pa");
            break;
         case 62: {
            // weaponSprite must exist from state 60 before its palette is set here.
            this.selectWeapon(1);
            short[] palette = new short[32];
            TileSheet.loadPalette("/p", palette, 1);
            this.playerBodySprite = new FrameSet("/pz");
            this.playerBodySprite.setPalette(palette);
            this.playerAnim = new DataTable("/az");
            this.player = new Actor(this.playerBodySprite, this.playerAnim);
            this.player.health = 400;
            this.player.setOverlaySet(this.weaponSprite);
            this.player.kind = 0;
            break;
         }
         default:
            break;
      }

   }

   /**
    * Fills an axis-aligned rectangle through DirectGraphics.fillPolygon. That call takes an ARGB
    * colour, so the fill can be translucent, as drawStoryText uses it.
    */
   private void fillQuad(int x, int y, int width, int height, int color) {
      this.polyX[0] = x;
      this.polyX[1] = x + width;
      this.polyX[2] = x + width;
      this.polyX[3] = x;
      this.polyY[0] = y;
      this.polyY[1] = y;
      this.polyY[2] = y + height;
      this.polyY[3] = y + height;
      this.directGraphics.fillPolygon(this.polyX, 0, this.polyY, 0, 4, color);
   }

   /**
    * Cuts the credit text into eight lines using charWidths. offset advances by each width, so the
    * widths must add up to no more than the text length.
    */
   private void drawCredits(Graphics g) {
      g.setColor(8912896);
      g.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
      g.setColor(0);
      g.drawRect(2, 2, GameLoop.screenWidth - 5, GameLoop.screenHeight - 5);
      g.setColor(15628066);
      g.drawRect(0, 0, GameLoop.screenWidth - 1, GameLoop.screenHeight - 1);
      g.setColor(8912896);
      g.drawRect(1, 1, GameLoop.screenWidth - 3, GameLoop.screenHeight - 3);
      g.setColor(16763904);
      int lineY = 10;
      int offset = 0;

      for(int line = 0; line < 8; ++line) {
         g.drawSubstring(this.creditsText, offset, this.charWidths[line], 5, lineY, 20);
         lineY += 13;
         offset += this.charWidths[line];
      }

      this.drawRightLabel(g, "\u8fd4\u56de", 16777215);
   }

   /**
    * Draws by fade phase first. During the wipe-out it draws only the growing black strip, plus
    * the chapter title at the last step. During the reveal it draws the stage under a shrinking
    * strip. Otherwise it draws the current state and swallows any exception thrown while drawing.
    */
   public void paint(Graphics g) {
      if(this.directGraphics == null) {
         this.directGraphics = DirectUtils.getDirectGraphics(g);
      }

      g.setFont(this.font);
      if(this.fadeState == 1) {
         this.drawWipe(g, 17 - this.fadeTimer, false);
         if(this.fadeTimer > 1) {
            return;
         }

         g.setColor(16777215);
         // stageIndex already points at the incoming stage. Anchor 17 is HCENTER | TOP.
         g.drawSubstring(this.chapterTitles, this.stageIndex * 3, 3, GameLoop.screenWidth >> 1, 40, 17);
         return;
      } else {
         if(this.fadeState == -1) {
            switch (this.state) {
               case 10:
                  if(this.level != null) {
                     this.level.draw(g, GameLoop.screenWidth);
                     this.drawWipe(g, 17 - this.fadeTimer, true);
                     this.drawHud(g);
                  }
                  break;
               case 11:
                  this.drawWipe(g, 17 - this.fadeTimer, true);
                  break;
               case 12:
                  if(this.storyPlayer != null) {
                     this.storyPlayer.draw(g, GameLoop.screenWidth);
                     this.drawWipe(g, 17 - this.fadeTimer, true);
                     this.drawHud(g);
                  }
                  break;
               default:
                  break;
            }

            return;
         }

         try {
            switch (this.state) {
               case 0:
                  this.background.draw(g, 0, 0, 0);
                  // Black copies offset by one pixel in four directions, with white drawn on top,
                  // give an outlined prompt. It shows while stateTimer is 0 to 3.
                  if(this.stateTimer < 4) {
                     g.setColor(0);
                     g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", (GameLoop.screenWidth >> 1) - 1, 80, 17);
                     g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", (GameLoop.screenWidth >> 1) + 1, 80, 17);
                     g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", GameLoop.screenWidth >> 1, 81, 17);
                     g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", GameLoop.screenWidth >> 1, 79, 17);
                     g.setColor(16777215);
                     g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", GameLoop.screenWidth >> 1, 80, 17);
                  }

                  g.setColor(0);
                  g.drawString("\u793a\u4f8b\u7f51", (GameLoop.screenWidth >> 1) + 1, 103, 17);
                  g.drawString("www.mobile.example", (GameLoop.screenWidth >> 1) + 1, 117, 17);
                  g.setColor(16777215);
                  g.drawString("\u793a\u4f8b\u7f51", GameLoop.screenWidth >> 1, 102, 17);
                  g.drawString("www.mobile.example", GameLoop.screenWidth >> 1, 116, 17);
                  break;
               case 1:
                  this.background.draw(g, 0, 0, 0);
                  this.drawMainMenu(g);
                  break;
               case 3:
                  this.drawCredits(g);
                  break;
               case 10:
                  this.drawGame(g);
                  if(this.dialogState > 0) {
                     this.drawQuitDialog(g);
                     return;
                  }

                  if(this.menuOpen) {
                     this.drawOptionMenu(g);
                  }
                  break;
               case 11:
                  this.drawStoryText(g);
                  break;
               case 12:
                  this.drawStory(g);
                  break;
               case 60:
                  g.setColor(16777215);
                  g.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                  this.titleSprite.frames[0].draw(g, 5, 5, 0);
                  break;
               case 61:
                  g.setColor(16777215);
                  g.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                  this.titleSprite.frames[0].draw(g, 5, 5, 0);
                  if(this.substate == 0) {
                     // Slides in from the left at 26 pixels per tick.
                     this.titleSprite.frames[1].draw(g, this.stateTimer * 26 - this.titleSprite.frames[1].width, 78, 0);
                     break;
                  }

                  this.titleSprite.frames[1].draw(g, 130 - this.titleSprite.frames[1].width - this.stateTimer, 78, 0);
                  break;
               case 62:
                  g.setColor(16777215);
                  g.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                  this.titleSprite.frames[0].draw(g, 5, 5, 0);
                  this.titleSprite.frames[1].draw(g, 130 - this.titleSprite.frames[1].width - 5, 78, 0);
                  break;
               case 99:
                  this.drawHelp(g);
                  break;
               default:
                  break;
            }

         } catch (Exception e) {
         }
      }
   }

   /**
    * Draws ground items only, each sprite centred on x and standing on y. Carried items have a
    * negative itemY and are skipped.
    */
   private void drawItems(Graphics g) {
      for(int item = 0; item < this.itemCount; ++item) {
         if(this.itemKind[item] > 0 && this.itemY[item] >= 0) {
            int drawX = -this.level.scrollX + this.itemX[item] - (this.itemSprites.frames[this.itemKind[item]].width >> 1);
            int drawY = this.level.screenY + this.itemY[item] - this.itemSprites.frames[this.itemKind[item]].height;
            this.itemSprites.frames[this.itemKind[item]].draw(g, drawX, drawY, 0);
         }
      }

   }

   /**
    * Draws the bottom panel with lives, score, the current weapon icon on a coloured disc, and the
    * health bar.
    */
   private void drawHud(Graphics g) {
      g.setColor(8912896);
      g.fillRect(0, GameLoop.screenHeight - 32, GameLoop.screenWidth, 32);
      g.setColor(16763904);
      g.drawRect(1, GameLoop.screenHeight - 31, GameLoop.screenWidth - 3, 29);
      g.setColor(16777215);
      g.drawString("\u00d7" + this.lives, 85, 116, 20);
      g.drawString(this.score + "", 44, 105, 20);
      this.hudImage.draw(g, 2, 88, 0);
      g.setColor(16777215);
      g.drawRect(100, 100, 24, 24);
      g.setColor(0);
      g.fillRect(101, 101, 23, 23);
      switch (this.weapon) {
         case 1:
            g.setColor(0);
            break;
         case 2:
            g.setColor(3098622);
            break;
         case 3:
            g.setColor(14692400);
            break;
         default:
            break;
      }

      g.fillArc(104, 104, 17, 17, 0, 360);
      this.itemSprites.frames[this.weapon].draw(g, 101, 101, 0);
      int healthX = 32;
      int healthY = 121;
      g.setColor(0);
      g.drawRect(healthX - 1, healthY - 1, 51, 4);
      g.setColor(16776960);
      // Health 400 maps to 50 pixels (400 >> 3), inside the 51-wide outline.
      g.fillRect(healthX, healthY, this.player.health >> 3, 3);
      if(this.player.damage > 0) {
         // recent damage shrinks by one each frame
         g.setColor(8912896);
         g.fillRect(healthX + (this.player.health >> 3), healthY, this.player.damage >> 3, 3);
         --this.player.damage;
      }
   }

   /**
    * Draws a top health bar for the given slot. It returns the slot to keep the bar shown, or -1
    * when there is nothing to show (no slot, a prop, or a freed slot). drawGame stores the result
    * back into activeActorIndex.
    */
   private int drawActorBar(Graphics g, int actorIndex) {
      if (actorIndex < 0) {
         return -1;
      } else if (this.actors[actorIndex].kind == this.propKind) {
         return -1;
      } else {
         int barX = 20;
         if (this.actors[actorIndex].kind == this.bossKind) {
            barX = 45;
         }

         if (this.actors[actorIndex].linked) {
            g.setColor(0);
            // A black shadow one pixel lower covers health plus pending damage.
            g.fillRect(barX, 3, this.actors[actorIndex].health + this.actors[actorIndex].damage >> 3, 4);
            g.setColor(16776960);
            g.fillRect(barX, 2, this.actors[actorIndex].health >> 3, 4);
            if (this.actors[actorIndex].damage > 0) {
               g.setColor(8912896);
               g.fillRect(barX + (this.actors[actorIndex].health >> 3), 2, this.actors[actorIndex].damage >> 3, 4);
               --this.actors[actorIndex].damage;
            }

            if (this.actors[actorIndex].kind != this.bossKind) {
               g.setColor(0);
               g.drawSubstring(this.enemyNames, this.actors[actorIndex].nameIndex, 1, 3, 2, 20);
               g.setColor(16776960);
               g.drawSubstring(this.enemyNames, this.actors[actorIndex].nameIndex, 1, 2, 1, 20);
            } else {
               g.setColor(0);
               g.drawString(this.bossName, 3, 2, 20);
               g.setColor(16776960);
               g.drawString(this.bossName, 2, 1, 20);
            }

            // A red cross is drawn over the name once health is used up.
            if (this.actors[actorIndex].health <= 0) {
               g.setColor(16711680);
               g.drawLine(1, 2, 13, 14);
               g.drawLine(13, 2, 1, 14);
            }

            return actorIndex;
         } else {
            return -1;
         }
      }
   }

   /**
    * Draws the caption panel and the letterbox bars. animOffset 0 is fully open and 5 is closed:
    * the width shrinks by 25 and the height by 6 per step, so at 5 the height is 0. When doAnimate
    * is 0, the panel also slides down as it shrinks, and the bubble tail is drawn once the panel
    * is fully open.
    */
   private void drawPanel(Graphics g, int doAnimate) {
      int animOffset = 0;
      switch(this.cutsceneDir) {
         case 0:
            animOffset = 5 - this.cutsceneTimer;
            break;
         case 1:
            animOffset = this.cutsceneTimer;
            break;
         default:
            break;
      }

      g.setColor(0);
      g.fillRoundRect(2, 50 + (doAnimate == 0 ? animOffset * 6 : 0), GameLoop.screenWidth - 2 - animOffset * 25, 30 - animOffset * 6, 4, 4);
      g.setColor(16777215);
      g.fillRoundRect(0, 48 + (doAnimate == 0 ? animOffset * 6 : 0), GameLoop.screenWidth - 2 - animOffset * 25, 30 - animOffset * 6, 3, 3);
      g.setColor(0);
      g.fillRect(0, 0, GameLoop.screenWidth, 12);
      g.fillRect(0, GameLoop.screenHeight - 44, GameLoop.screenWidth, 12);
      if(this.cutsceneTimer > 0) {
         return;
      }

      if(doAnimate != 0) {
         return;
      }

      // speech bubble tail with its shadow
      this.polyX[0] = 27;
      this.polyX[1] = 34;
      this.polyX[2] = 22;
      this.polyX[3] = 21;
      this.polyY[0] = 79;
      this.polyY[1] = 79;
      this.polyY[2] = 85;
      this.polyY[3] = 85;
      // -16777216 is opaque black in DirectGraphics' ARGB. The copy moved 2 left and 1 up is then
      // filled with -1, which is opaque white.
      this.directGraphics.fillPolygon(this.polyX, 0, this.polyY, 0, 4, -16777216);
      this.polyX[0] -= 2;
      this.polyX[1] -= 2;
      this.polyX[2] -= 2;
      this.polyX[3] -= 2;
      --this.polyY[0];
      --this.polyY[1];
      --this.polyY[2];
      --this.polyY[3];
      this.directGraphics.fillPolygon(this.polyX, 0, this.polyY, 0, 4, -1);
   }

   /**
    * Steps the caption panel on each frame it is drawn. Opening takes 5 steps, then cutsceneDelay
    * starts at 15. The first 3 frames show no text, the next 12 show the caption, and at 0 a
    * 5-step close begins. When the close ends, cutsceneDir returns to -1 so drawStory resumes the
    * Scroller.
    */
   private void drawCutscene(Graphics g) {
      this.drawPanel(g, this.storyPlayer.frameHeader[2]);
      if(this.cutsceneTimer > 0) {
         --this.cutsceneTimer;
         if(this.cutsceneTimer == 0) {
            this.cutsceneDelay = 15;
            if(this.cutsceneDir == 0) {
               this.cutsceneDir = -1;
               return;
            }
         }
      }

      if(this.cutsceneTimer > 0) {
         return;
      }

      --this.cutsceneDelay;
      if(this.cutsceneDelay > 12) {
         return;
      }

      if(this.cutsceneDelay == 0) {
         this.cutsceneDir = 0;
         this.cutsceneTimer = 5;
         return;
      }

      // Bit 0 asks for a second line and the rest is the string index. A value of 7, for example,
      // gives strings 3 and 4.
      byte textInfo = this.storyPlayer.frameHeader[1];
      int textIndex = textInfo >> 1;
      int twoLines = textInfo & 1;
      g.setColor(0);
      g.drawString(this.storyText.getString(textIndex), 7, 51, 20);
      if(twoLines > 0) {
         g.drawString(this.storyText.getString(textIndex + 1), 7, 65, 20);
      }
   }

   /**
    * Advances and draws a scene. The Scroller pauses while a caption is up, because advance runs
    * only when cutsceneDir is -1. Each frame record is drawn either by the shared slot-0 Actor or
    * by the player. The stage ends once the Scroller reports done.
    */
   public void drawStory(Graphics g) {
      if(this.storyPlayer.isDone()) {
         this.advanceStage();
         return;
      }

      if(this.cutsceneDir < 0) {
         this.storyPlayer.advance();
      }

      byte actorCount = this.storyPlayer.lastOp;
      // A non-negative caption header opens the panel.
      if(this.storyPlayer.frameHeader[1] >= 0 && this.cutsceneDir < 0) {
         this.cutsceneDir = 1;
         this.cutsceneTimer = 5;
      }

      this.storyPlayer.draw(g, GameLoop.screenWidth);

      for(int frameIndex = 0; frameIndex < actorCount; ++frameIndex) {
         this.storyPlayer.loadFrame(frameIndex);
         // Record field 0 is a 1-based sprite slot, where 0 means the player. Fields 1 to 5 give
         // x, y, action, action parameter and facing.
         if(this.storyPlayer.currentFrame[0] > 0) {
            this.actors[0].setActionData(this.animSets[this.storyPlayer.currentFrame[0] - 1]);
            this.actors[0].setFrameSet(this.spriteSets[this.storyPlayer.currentFrame[0] - 1]);
            this.actors[0].x = this.storyPlayer.currentFrame[1] + 64;
            this.actors[0].y = this.storyPlayer.currentFrame[2];
            this.actors[0].yOffset = 0;
            this.actors[0].setAction(this.storyPlayer.currentFrame[3], this.storyPlayer.currentFrame[4]);
            this.actors[0].facing = this.storyPlayer.currentFrame[5];
            this.actors[0].draw(g, -this.storyPlayer.scrollPos, this.storyPlayer.lowerY);
         } else {
            this.player.x = this.storyPlayer.currentFrame[1] + 64;
            this.player.y = this.storyPlayer.currentFrame[2];
            this.player.yOffset = 0;
            this.player.setAction(this.storyPlayer.currentFrame[3], this.storyPlayer.currentFrame[4]);
            this.player.facing = this.storyPlayer.currentFrame[5];
            this.player.draw(g, -this.storyPlayer.scrollPos, this.storyPlayer.lowerY);
         }
      }

      if(this.cutsceneDir >= 0) {
         this.drawCutscene(g);
      }

      this.drawHud(g);
   }

   /**
    * Types the stage text in vertical columns. Before the first character, each call draws a
    * translucent fill and every eighth call adds a solid flash. After that, one character is drawn
    * on every second call. Nothing is cleared between calls, so the text builds up on screen.
    */
   public void drawStoryText(Graphics g) {
      g.setColor(8912896);
      g.fillRect(0, 0, GameLoop.screenWidth, 6);
      g.fillRect(0, GameLoop.screenHeight - 6, GameLoop.screenWidth, 6);
      ++this.storyFrameTick;
      if(this.storyRow == 0 && this.storyCol == 0) {
         this.storyFrameTick &= 7;
         this.fillQuad(0, 6, GameLoop.screenWidth, GameLoop.screenHeight - 12, -2131855582);
         if(this.storyFrameTick == 0) {
            g.setColor(15628066);
            g.fillRect(0, 6, GameLoop.screenWidth, GameLoop.screenHeight - 12);
         }
      } else {
         this.storyFrameTick &= 1;
      }

      if(this.storyDone) {
         this.drawLeftLabel(g, "\u7ee7\u7eed", 0);
         return;
      }

      if(this.storyFrameTick > 0) {
         return;
      }

      // text is written one character at a time in vertical columns, right to left
      g.setColor(12303291);
      // Each string is one column: x steps left 13 pixels per storyRow and y steps down 13 per
      // character, with a shadow one pixel right and down. After 8 characters the next string
      // starts a new column, and after 9 columns typing returns to the right edge.
      g.drawSubstring(this.storyText.getString(this.storyCharIndex), this.storyCol, 1, GameLoop.screenHeight - 16 - this.storyRow * 13, 10 + this.storyCol * 13, 20);
      g.setColor(15658734);
      g.drawSubstring(this.storyText.getString(this.storyCharIndex), this.storyCol, 1, GameLoop.screenHeight - 17 - this.storyRow * 13, 9 + this.storyCol * 13, 20);
      ++this.storyCol;
      if(this.storyCol >= this.storyColsMax) {
         this.storyCol = 0;
         ++this.storyRow;
         ++this.storyCharIndex;
      }

      if(this.storyRow >= this.storyRowsMax) {
         this.storyCol = 0;
         this.storyRow = 0;
      }

      if(this.storyCharIndex >= this.storyText.count) {
         this.storyCharIndex = 0;
         this.storyDone = true;
      }
   }

   public void drawGame(Graphics g) {
      this.level.draw(g, GameLoop.screenWidth);
      this.drawItems(g);

      // draw back to front by depth
      for(int playerDepth = 0; playerDepth <= maxDepth; playerDepth += 5) {
         // Depths are visited from 0 up to maxDepth in steps of 5, and the player is drawn before
         // enemies at the same depth.
         if(this.player.y == playerDepth) {
            this.player.draw(g, -this.level.scrollX, this.level.screenY);
         }

         for(int i = 0; i < 4; ++i) {
            if(this.actors[i].linked && this.actors[i].y == playerDepth) {
               this.actors[i].draw(g, -this.level.scrollX, this.level.screenY);
            }
         }
      }

      this.drawHud(g);
      // With the boss in slot 0, its bar is shown every frame. Otherwise the bar follows
      // activeActorIndex until drawActorBar returns -1.
      if(this.actors[0].kind != this.bossKind) {
         this.activeActorIndex = (byte)this.drawActorBar(g, this.activeActorIndex);
      } else {
         this.drawActorBar(g, 0);
      }

      // The marker blinks four frames on and four off while level.nextIndex is positive.
      if(this.level.nextIndex > 0 && (this.frameTick & 7) > 3) {
         this.itemSprites.frames[9].draw(g, 90, 50, 0);
      }

   }

   public boolean isOpaque() {
      return false;
   }

   /**
    * Held direction keys 2, 4, 6 and 8 are fed back to GameCanvas as fresh presses.
    */
   public void onKeyHeld(int keyCode, int frames) {
      switch (keyCode) {
         case 50:
         case 52:
         case 54:
         case 56:
            GameCanvas.pressKey(keyCode);
            return;
         default:
      }
   }

   private void drawLeftLabel(Graphics g, String label, int color) {
      g.setColor(color);
      g.drawString(label, 6, GameLoop.screenHeight - 14, 20);
   }

   /**
    * Anchor 8 + 16 is RIGHT | TOP, so the label ends 6 pixels from the right edge.
    */
   private void drawRightLabel(Graphics g, String label, int color) {
      g.setColor(color);
      g.drawString(label, GameLoop.screenWidth - 6, GameLoop.screenHeight - 14, 8 + 16);
   }

   private void drawButton(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
      g.setColor(16763904);
      g.drawLine(x, y + 2, x + width - 1, y + 2);
      g.drawLine(x, y + 4, x + width - 1, y + 4);
      g.drawLine(x, y + height - 3, x + width - 1, y + height - 3);
      g.drawLine(x, y + height - 5, x + width - 1, y + height - 5);
   }

   /**
    * Draws six 15-pixel columns 17 apart, starting at x 14. The outer two columns hold the arrows,
    * so entry n highlights column n + 1. menuIndex 0, for example, lights the column at x 31.
    */
   private void drawMenuBar(Graphics g, int y) {
      g.setColor(15783441);

      for(int column = 0; column < 6; ++column) {
         this.drawButton(g, 14 + 17 * column, y, 15, 68, column == this.menuIndex + 1 ? 15628066 : 8912896);
      }

      g.setColor(16763904);
      g.drawString("<", 16, y + 29, 20);
      g.drawString(">", 105, y + 29, 20);
      g.drawString("<", 18, y + 29, 20);
      g.drawString(">", 103, y + 29, 20);
      g.setColor(15628066);
      g.drawString("<", 17, y + 29, 20);
      g.drawString(">", 104, y + 29, 20);
   }

   private void drawOptionMenu(Graphics g) {
      int top = 17;
      this.drawMenuBar(g, top);
      g.setColor(16763904);
      int columnX = 33;

      for(int item = 0; item < 4; ++item) {
         int rowY = top + 8;
         // switch to the "off" wording for disabled options
         if(SoundPlayer.volume == 0 && item == 1) {
            item = 4;
         }

         if(!GameCanvas.vibrateEnabled && item == 2) {
            item = 5;
         }

         for(int ch = 0; ch < 4; ++ch) {
            // The menu strings are 4-character entries, one column each, drawn top to bottom 14
            // pixels apart. gameMenuText holds 6 entries and mainMenuText 4.
            g.drawSubstring(this.gameMenuText, (item << 2) + ch, 1, columnX, rowY, 20);
            rowY += 14;
         }

         // Puts the loop counter back so the next column is item + 1. With sound off, item 1 draws
         // entry 4 (characters 16 to 19) and then returns to 1.
         if(SoundPlayer.volume == 0 && item == 4) {
            item = 1;
         }

         if(!GameCanvas.vibrateEnabled && item == 5) {
            item = 2;
         }

         columnX += 17;
      }

   }

   /**
    * Uses the same layout as drawOptionMenu, 40 pixels lower and without the on/off swaps.
    */
   private void drawMainMenu(Graphics g) {
      int top = 57;
      this.drawMenuBar(g, top);
      g.setColor(16763904);
      int columnX = 33;

      for(int item = 0; item < 4; ++item) {
         int rowY = top + 8;

         for(int ch = 0; ch < 4; ++ch) {
            g.drawSubstring(this.mainMenuText, (item << 2) + ch, 1, columnX, rowY, 20);
            rowY += 14;
         }

         columnX += 17;
      }

   }

   /**
    * Draws the box for dialogState 1 with a single left label, or for 2 with left and right
    * labels. These match the -6 and -7 keys in handleDialogKey.
    */
   private void drawQuitDialog(Graphics g) {
      g.setColor(15783441);
      g.fillRect(14, 50, 100, 20);
      g.fillRect(0, GameLoop.screenHeight - 18, GameLoop.screenWidth, 18);
      g.setColor(0);
      g.drawLine(16, 50, 16, 69);
      g.drawLine(18, 50, 18, 69);
      g.drawLine(111, 50, 111, 69);
      g.drawLine(109, 50, 109, 69);
      switch (this.dialogState) {
         case 1:
            g.drawString("\u6e38\u620f\u7ed3\u675f", GameLoop.screenWidth >> 1, 53, 17);
            this.drawLeftLabel(g, "\u786e\u5b9a", 0);
            break;
         case 2:
            g.drawString("\u9000\u51fa\u6e38\u620f\uff1f", GameLoop.screenWidth >> 1, 53, 17);
            this.drawLeftLabel(g, "\u662f", 0);
            this.drawRightLabel(g, "\u5426", 0);
            break;
         default:
            break;
      }

   }

   /**
    * Shows linesPerPage lines of helpText starting at pageIndex * linesPerPage. Arrows appear only
    * where another page exists, and a page counter such as (2/3) is shown.
    */
   public void drawHelp(Graphics g) {
      g.setColor(8912896);
      g.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
      g.setColor(0);
      g.drawRect(2, 2, GameLoop.screenWidth - 5, GameLoop.screenHeight - 5);
      g.setColor(15628066);
      g.drawRect(0, 0, GameLoop.screenWidth - 1, GameLoop.screenHeight - 1);
      g.setColor(8912896);
      g.drawRect(1, 1, GameLoop.screenWidth - 3, GameLoop.screenHeight - 3);
      if(this.pageIndex > 0) {
         g.setColor(16763904);
         g.drawString("<", 2, 60, 20);
         g.drawString("<", 4, 60, 20);
         g.setColor(15628066);
         g.drawString("<", 3, 60, 20);
      }

      if(this.pageIndex < this.pageCount - 1) {
         g.setColor(16763904);
         g.drawString(">", 120, 60, 20);
         g.drawString(">", 118, 60, 20);
         g.setColor(15628066);
         g.drawString(">", 119, 60, 20);
      }

      int lineY = 13;
      g.setColor(16763904);
      int line = this.pageIndex * this.linesPerPage;

      for(int row = 0; row < this.linesPerPage && line < this.textLineCount; ++row, ++line) {
         g.drawString(this.helpText.getString(line), 10, lineY, 20);
         lineY += 12;
      }

      g.drawString("(" + (this.pageIndex + 1) + "/" + this.pageCount + ")", GameLoop.screenWidth >> 1, GameLoop.screenHeight - 14, 17);
      this.drawRightLabel(g, "\u8fd4\u56de", 16777215);
   }

   /**
    * Pages are clamped to 0..pageCount - 1, and -7 returns to the menu.
    */
   public void handleHelpKey(int keyCode) {
      switch (keyCode) {
         case -7:
            this.setState(1);
            return;
         case -4:
         case 54:
            ++this.pageIndex;
            if(this.pageIndex >= this.pageCount) {
               this.pageIndex = this.pageCount - 1;
            }
            break;
         case -3:
         case 52:
            --this.pageIndex;
            if(this.pageIndex < 0) {
               this.pageIndex = 0;
            }
            break;
         default:
            return;
      }

   }

   /**
    * The low 4 bits of hitInfo select a nibble of hitMasks as the item kind, so hit type 5 reads
    * bits 20 to 23. Kind 0 means no drop.
    */
   private void dropItem(int hitInfo) {
      int kind = (int)(hitMasks >> ((hitInfo & 15) << 2) & 15L);
      if(kind == 0) {
         return;
      }

      // Bits 16 to 19 hold the struck actor's kind. Hits on props drop the item at
      // once. When every slot is full, slot 0 is overwritten.
      if((hitInfo >> 16 & 15) == this.propKind) {
         for(int slot = 0; slot < this.itemCount; ++slot) {
            if(this.itemKind[slot] == 0) {
               this.itemKind[slot] = (byte)kind;
               this.itemX[slot] = this.actors[hitInfo >> 24].x;
               this.itemY[slot] = this.actors[hitInfo >> 24].y;
               return;
            }
         }

         this.itemKind[0] = (byte)kind;
         this.itemX[0] = this.actors[hitInfo >> 24].x;
         this.itemY[0] = this.actors[hitInfo >> 24].y;
         return;
      }

      // Hits on actors other than props drop only kinds 4 and above.
      if(kind < 4) {
         return;
      }

      // randomRange(-kind, 1) is positive only when it returns 1, so the drop chance is 1 /
      // (kind + 2). Kind 4 drops one time in 6 and kind 8 one time in 10.
      if(randomRange(-kind, 1) <= 0) {
         return;
      }

      // If no slot is free, nothing is dropped.
      for(int slot = 0; slot < this.itemCount; ++slot) {
         if(this.itemKind[slot] == 0) {
            // holds the actor index until that actor dies and drops it
            this.itemKind[slot] = (byte)kind;
            this.itemX[slot] = hitInfo >> 24;
            this.itemY[slot] = -100;
            return;
         }
      }
   }

   private void selectWeapon(int weapon) {
      this.weapon = weapon;
      short[] palette = new short[32];
      // selectWeapon sets the current weapon. Weapon w uses palette w + 1 on the shared
      // overlay sprite.
      TileSheet.loadPalette("/p", palette, 2 + weapon - 1);
      this.weaponSprite.setPalette(palette);
   }

   /**
    * Applies an item kind. Kinds 2 and 3 switch to and unlock weapons 2 and 3, kinds 4 and 5 add
    * score, and kinds 6 to 8 restore health. The slot is freed afterwards.
    */
   private void applyPickup(int item) {
      switch (this.itemKind[item]) {
         case 2:
            this.selectWeapon(2);
            this.unlockedFlags = (byte)(this.unlockedFlags | 2);
            this.score += 2000;
            break;
         case 3:
            this.selectWeapon(3);
            this.unlockedFlags = (byte)(this.unlockedFlags | 4);
            this.score += 2000;
            break;
         case 4:
            this.score += 1000;
            break;
         case 5:
            this.score += 2000;
            break;
         case 6:
            this.player.health += 80;
            break;
         case 7:
            this.player.health += 200;
            break;
         case 8:
            this.player.health = 400;
            break;
         default:
            break;
      }

      this.itemKind[item] = 0;
      // Health above 400 converts to score at 10 points per unit. For example, 380 + 80 gives 460,
      // which yields 600 points and leaves health at 400.
      if(this.player.health > 400) {
         this.score += (this.player.health - 400) * 10;
         this.player.health = 400;
      }

   }
}
