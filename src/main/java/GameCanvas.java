/*
 * Full-screen canvas that passes input, painting and lifecycle events on to the static GameScreen
 * state. Touches in fixed screen regions become synthetic key presses, and every key code is
 * translated into an internal value before GameScreen receives it as flags. Pointer position and
 * drag coordinates are shared with GameScreen through static fields, with -1 meaning no touch. The
 * touchConsumed flag blocks further pointer handling from the moment a touch is turned into a soft
 * key until the pointer is released.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
   public static boolean altLabels;
   /**
    * Set when a touch was converted into a soft-key press; drags and presses are ignored until
    * pointerReleased clears it.
    */
   public boolean touchConsumed = false;

   public GameCanvas() {
      this.setFullScreenMode(true);
   }

   /**
    * Pausing and resuming are skipped while GameScreen.ignoreNotify is set, so visibility changes
    * caused by the game itself do not pause it.
    */
   public final void hideNotify() {
      if(!GameScreen.ignoreNotify) {
         GameScreen.pauseGame();
      }

   }

   public final void showNotify() {
      if(!GameScreen.ignoreNotify) {
         GameScreen.resumeGame();
      }

   }

   /**
    * Each drag event overwrites dragStartX/Y with the current position, so these fields follow the
    * finger rather than keeping the first point.
    */
   public final void pointerDragged(int x, int y) {
      if(!this.touchConsumed) {
         GameScreen.dragStartX = x;
         GameScreen.dragStartY = y;
      }
   }

   public final void pointerReleased(int x, int y) {
      this.touchConsumed = false;
      // Resetting all four coordinates to -1 marks that no pointer is down, and clearing
      // touchConsumed re-enables touch handling for the next press.
      GameScreen.dragStartX = -1;
      GameScreen.pointerX = -1;
      GameScreen.dragStartY = -1;
      GameScreen.pointerY = -1;
   }

   public final void pointerPressed(int x, int y) {
      if(!this.touchConsumed) {
         // Bottom strip acts as left/right soft keys
         if(y > this.getHeight() - 50 && (GameScreen.gameMode != 2 || GameScreen.currentScreen != 0)) {
            if(x < this.getWidth() >> 1) {
               this.touchConsumed = true;
               this.keyPressed(GameScreen.leftKeyCode);
               this.keyReleased(GameScreen.leftKeyCode);
               return;
            }

            // With a width of 240 this means x > 120, so a touch at exactly x == 120 matches
            // neither half and drops through to the normal pointer handling.
            if(x > this.getWidth() - (this.getWidth() >> 1)) {
               this.touchConsumed = true;
               this.keyPressed(GameScreen.rightKeyCode);
               this.keyReleased(GameScreen.rightKeyCode);
               return;
            }
         } else if(y > this.getHeight() - 25 && x > this.getWidth() - (this.getWidth() >> 2)) {
            this.touchConsumed = true;
            this.keyPressed(GameScreen.rightKeyCode);
            this.keyReleased(GameScreen.rightKeyCode);
            return;
         }

         GameScreen.pointerX = x;
         GameScreen.pointerY = y;
         if(GameScreen.gameMode == 2 && GameScreen.currentScreen != 7) {
            int queueX = GameScreen.queueSlots[0][0];
            int queueY = GameScreen.queueSlots[0][1];
            int slot = x - queueX;
            // The short-circuit ensures the division runs only for touches right of the tray
            // start; for example queueX 10, x 75 and trayWidth 30 give slot 65 / 30 = 2, which is
            // used only if fewer than... that many entries exist, i.e. activeList.size() > 2.
            if(y >= queueY && slot > 0 && (slot /= Bubble.trayWidth) < GameScreen.activeList.size()) {
               if(GameScreen.selectedIndex != slot) {
                  GameScreen.selectedIndex = slot;
                  GameScreen.menuOpen = false;
               }

               this.keyPressed(-5);
            }

            if(GameScreen.arcadeMode && GameScreen.actionsLeft > 0) {
               // The message box is centred horizontally and sits on the bottom edge; a touch
               // inside it confirms and zeroes the pointer so the same touch is not used again.
               int boxLeft = (GameScreen.screenWidth >> 1) - (GameScreen.messageBox.width >> 1);
               int boxTop = GameScreen.screenHeight - GameScreen.messageBox.height;
               int boxRight = (GameScreen.screenWidth >> 1) + (GameScreen.messageBox.width >> 1);
               if(y > boxTop && x > boxLeft && x < boxRight) {
                  this.keyPressed(-5);
                  GameScreen.pointerX = 0;
                  GameScreen.pointerY = 0;
                  return;
               }
            }

            // Touches near scene anchor points are mapped to number keys
            int anchorX = GameScreen.anchorPoints[0][0];
            int anchorY = GameScreen.anchorPoints[0][1];
            if(x >= anchorX - 20 && x <= anchorX + 20 && y >= anchorY - 40 && y <= anchorY) {
               this.keyPressed('1');
               return;
            }

            anchorX = GameScreen.anchorPoints[6][0];
            anchorY = GameScreen.anchorPoints[6][1];
            if(x >= anchorX - 40 && x <= anchorX && y >= anchorY - 50 && y <= anchorY - 10) {
               // Before sending '3', this region sets lastHeldKey and heldTime as though the key
               // had already been held, unlike the region at anchor 7, which sends a plain '3'.
               GameScreen.lastHeldKey = 131072;
               GameScreen.heldTime = 10;
               this.keyPressed('3');
               return;
            }

            anchorX = GameScreen.anchorPoints[7][0];
            anchorY = GameScreen.anchorPoints[7][1];
            if(x >= anchorX && x <= anchorX + 40 && y >= anchorY - 40 && y <= anchorY) {
               this.keyPressed('3');
               return;
            }

            // If no anchor matches, the loop leaves slot at 14, which the switch below ignores;
            // indices 1, 5, 6 and 7 are skipped here because they get their own tests.
            for(slot = 1; slot < 14; ++slot) {
               if(slot != 1 && slot != 6 && slot != 7 && slot != 5) {
                  anchorX = GameScreen.anchorPoints[slot][0];
                  anchorY = GameScreen.anchorPoints[slot][1];
                  if(x >= anchorX - 20 && x <= anchorX + 20 && y >= anchorY && y <= anchorY + 40) {
                     break;
                  }
               }
            }

            anchorX = GameScreen.anchorPoints[5][0];
            anchorY = GameScreen.anchorPoints[5][1];
            // The column above anchor 5 overrides any match from the loop.
            if(x >= anchorX - 20 && x <= anchorX + 20 && y < anchorY) {
               slot = 5;
            }

            // Narrow 15-pixel columns above anchors 1 to 4 take priority over both earlier tests
            // and choose the slot through cursorIndices.
            for(int i = 0; i < 4; ++i) {
               anchorX = GameScreen.anchorPoints[i + 1][0];
               anchorY = GameScreen.anchorPoints[i + 1][1];
               if(x >= anchorX - 7 && x <= anchorX + 7 && y < anchorY) {
                  slot = GameScreen.cursorIndices[i];
                  break;
               }
            }

            // Only slots 5 and 8 to 13 produce a key; the method does not return after the switch,
            // so the same touch can also trigger the '0', '*' or '#' regions below.
            switch(slot) {
            case 5:
               this.keyPressed('2');
               break;
            case 8:
               this.keyPressed('4');
               break;
            case 9:
               this.keyPressed('5');
               break;
            case 10:
               this.keyPressed('6');
               break;
            case 11:
               this.keyPressed('7');
               break;
            case 12:
               this.keyPressed('8');
               break;
            case 13:
               this.keyPressed('9');
            }

            anchorX = GameScreen.anchorPoints[14][0];
            anchorY = GameScreen.anchorPoints[14][1];
            if(x >= anchorX - 14 && x <= anchorX + 14 && y >= anchorY - 31 && y <= anchorY) {
               this.keyPressed('0');
               return;
            }

            anchorX = GameScreen.anchorPoints[15][0];
            anchorY = GameScreen.anchorPoints[15][1];
            if(x >= anchorX && x <= anchorX + 18 && y >= anchorY - 25 && y <= anchorY) {
               this.keyPressed('*');
               return;
            }

            anchorX = GameScreen.anchorPoints[16][0];
            anchorY = GameScreen.anchorPoints[16][1];
            if(x >= anchorX && x <= anchorX + 18 && y >= anchorY - 8 && y <= anchorY + 19) {
               this.keyPressed('#');
               return;
            }
         }

      }
   }

   public final void keyPressed(int keyCode) {
      // Soft keys handled by GameScreen stop here; any other key is translated once and then added
      // through both addEventFlag and addFlag.
      if(!GameScreen.handleSoftKey(keyCode)) {
         keyCode = this.mapKeyCode(keyCode);
         GameScreen.addEventFlag(keyCode);
         GameScreen.addFlag(keyCode);
      }
   }

   public final void keyReleased(int keyCode) {
      this.mapKeyCode(keyCode);
      // The event flags are cleared whichever key is released.
      GameScreen.clearEventFlags();
   }

   private int mapKeyCode(int keyCode) {
      // The back key is tested before the keypad codes, so it keeps its own value even if it
      // shares a code with a standard key.
      if(keyCode == GameScreen.backKeyCode) {
         return 35651584;
      } else {
         switch(keyCode) {
         case Canvas.KEY_POUND:
            return 1024;
         case Canvas.KEY_STAR:
            return 512;
         case Canvas.KEY_NUM0:
            return 1048576;
         case Canvas.KEY_NUM1:
            return 524288;
         case Canvas.KEY_NUM2:
            return 262400;
         case Canvas.KEY_NUM3:
            return 131072;
         case Canvas.KEY_NUM4:
            return 65536;
         case Canvas.KEY_NUM5:
            return 32768;
         case Canvas.KEY_NUM6:
            return 16384;
         case Canvas.KEY_NUM7:
            return 8192;
         case Canvas.KEY_NUM8:
            return 4224;
         case Canvas.KEY_NUM9:
            return 2048;
         default:
            int action = 0;

            // getGameAction can throw for a code that is not a valid key; the exception leaves
            // action at 0, so such keys map to 0 like any other unlisted key.
            try {
               action = this.getGameAction(keyCode);
            } catch (Exception e) {
            }

            switch(action) {
            case Canvas.UP:
               return 256;
            case Canvas.LEFT:
               return 64;
            case Canvas.RIGHT:
               return 32;
            case Canvas.DOWN:
               return 128;
            case Canvas.FIRE:
               return 16;
            default:
               return 0;
            }
         }
      }
   }

   public static void setAltLabels(boolean value) {
      altLabels = value;
   }

   /**
    * A failed platformRequest is ignored, and the MIDlet is told it has been destroyed in either
    * case.
    */
   public static void requestUrl(MIDlet midlet, String url) {
      try {
         midlet.platformRequest(url);
      } catch (Exception e) {
      }

      midlet.notifyDestroyed();
   }

   public final void run() {
      GameScreen.runLoop();
   }

   public final void paint(Graphics g) {
      // Exceptions raised while drawing are printed and not passed on, so one failed frame does
      // not escape paint.
      try {
         GameScreen.paint(g);
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      GameScreen.handleCommand(command);
   }

   /**
    * Fixed dimensions replace the device size, so all touch regions above are laid out for
    * 240x400.
    */
   public final int getWidth() {
      return 240;
   }

   public final int getHeight() {
      return 400;
   }
}
