/*
 * Runs a side-scrolling platform game and its menus on a canvas, driven by one thread that repeats
 * a frame about every 50 ms. Key callbacks only set held flags, which the loop reads. In play
 * state 0 it calls updatePlayer and then drawWorld. Every other state goes through render, a state
 * machine in which each screen draws itself and picks the next state. World positions are screen
 * positions plus scrollX and scrollY, and tile probes index level.tileGrid with them. Setup must
 * happen in order: initAssets runs one step per frame under the loading bar, then loadLevel runs
 * one step per frame in state 6 before nextState. SettingsStorage carries stage, lives, shots,
 * energy and score from one stage load to the next.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameScreen extends GameCanvas implements CommandListener, Runnable { 
  /**
   * Key flags are set in keyPressed and cleared in keyReleased, except runHeld, which only
   * updatePlayer clears. fireLatched turns the held fire key into a single press until the key is
   * released.
   */
  private boolean downHeld, fireHeld, leftHeld, rightHeld, runHeld, shootHeld, upHeld, upLeftHeld, upRightHeld, fireLatched;
  /**
   * Both counts come from the screen width in initAssets. A 128-pixel width gives 16 snow streaks
   * 8 pixels apart and 8 stars 16 pixels apart.
   */
  private static int snowCount, starCount;
  /**
   * Lets a menu cursor move one row per press. render clears it on any frame where neither up nor
   * down is held.
   */
  private boolean cursorMoved;
  /**
   * state selects the screen in render, and 0 is live play. nextState is where the level-load
   * screen (6) goes when loading ends. prevState is the state at the start of the current render
   * call and decides whether the next frame may skip its flush.
   */
  private byte state, nextState, prevState;
  /**
   * Set when a side key is released and read by updateDiagonals, which may turn a following up
   * press into a diagonal jump.
   */
  private boolean leftReleased, rightReleased;
  private Image background, hudImage, coinIcon;
  /**
   * Next loadLevel step, from 1 to 6, with 0 meaning the map is fully loaded. The constructor and
   * the level-load screen reset it to 1.
   */
  private int loadStep;
  private Image enemyIcon;
  private byte levelType;
  /**
   * level owns the tile values used for collision. map is its tiled layer on screen. A consumed
   * tile must be written to both, or the picture and the collisions stop matching.
   */
  private TileMap level;
  private Thread gameThread = null;
  private Image livesIcon;
  private HighScores scores;
  private byte stage;
  private Sprite hitFlash;
  private boolean hudDirty;
  private Image keyIcon;
  public static LayerManager layers;
  private TiledLayer map;
  /**
   * Pixel offset of the view into the world. A world coordinate is a screen coordinate plus this
   * offset, which is how every probe builds its tile lookup.
   */
  private int scrollX, scrollY;
  private Image logo;
  /**
   * Logo animation state: a red rectangle at flashX, flashY of size flashW by flashH shrinks
   * toward the logo. flashStep counts the line-drawing frames after that, and flashDone marks the
   * switch to the logo hold phase.
   */
  private int flashStep, flashDone, flashW, flashH, flashX, flashY;
  private Midlet midlet;
  /**
   * velX is walking speed and velY is vertical speed in pixels per frame, positive downward. moveX
   * is velX plus any platform push. The help screen reuses velY as its scroll offset and zeroes it
   * when it closes.
   */
  private int velX, moveX, velY;
  private Image playerSheet;
  /**
   * Green part of the energy bar colour: 0 draws red and 100 draws orange while turbo is on.
   */
  private byte hudFlash;
  private Image digits;
  /**
   * Largest scroll offsets, set in the last loadLevel step. canScrollX and canScrollY keep the
   * view inside them.
   */
  private int maxScrollY, maxScrollX;
  private Player player;
  /**
   * Points value of the floating score effect, or 0 when none is shown. A value of 30 picks the
   * second 10-pixel frame of the effect image.
   */
  private int effectType;
  private boolean snowOn;
  private int[] snowX, snowY;
  private Random rng;
  private Image effectImage;
  /**
   * cursorChar is the letter index during name entry. coinCount holds pickup points waiting to be
   * counted into the score on the tally screen.
   */
  private int cursorChar, coinCount;
  private boolean levelClear;
  /**
   * effectTimer counts frames left for the score effect. enemyPoints holds points from defeated
   * actors waiting for the tally. nameSlot is the letter being edited (0 to 2), and 3 means the
   * name is finished.
   */
  private int effectTimer, enemyPoints, nameSlot;
  private String playerName;
  private int score, effectX, effectY;
  /**
   * logoOffset is the screen height minus 128. Layouts add half or a quarter of it so screens stay
   * centred on taller displays: a 160-pixel screen gives 32, so half adds 16.
   */
  public static int screenH, logoOffset;
  private int centerY, centerX;
  public static int screenW;
  private SettingsStorage config;
  /**
   * One sprite does two jobs: it is the menu pointer on menu screens and the player's thrown shot
   * during play.
   */
  private Projectile cursor;
  private boolean starsOn;
  private int[] starX, starY;
  private Image titleImage, finalImage;
  /**
   * initStep counts initAssets steps from 0 to 5, and the loading bar is drawn from it. inputTicks
   * counts frames since a side key was released, for diagonal detection.
   */
  private int initStep, inputTicks;

  /**
   * Only the logo is loaded here, and the first state is the logo animation. Everything else waits
   * for initAssets, which the loading screen drives one step per frame.
   */
  public GameScreen(Midlet midlet) throws Exception {
     super(true);
      this.midlet = midlet;
      logo = Image.createImage("/logo.png");
    // Computed here instead of in initAssets because the logo screen already uses it for its
    // layout.
    logoOffset = getHeight() - 128;
    state = 15;
    loadStep = 1;
    initStep = 0;
    flashX = 0;
    flashY = 0;
    flashDone = 0;
    flashStep = 0;
    // The red rectangle starts as the whole screen and shrinks from there.
    flashW = getWidth();
    flashH = getHeight();
   }

  /**
   * Gives the offset of a screen row inside its 24-pixel band in world space. Example: row 50 with
   * scrollY 0 gives 2. It is used to snap the player onto band boundaries.
   */
  private int wrapRow(int row)
  {
    return ((row + scrollY) % (24));
  }
  
  /**
   * Checks the pixel just above probeY at world columns 4 and 20 of the player. It is true if
   * either one is solid, so a head half under a ceiling is still stopped.
   */
  private boolean hitsCeiling(int probeY)
  { 
   int probeW =  player.getX() + scrollX;
   probeY -= 1;
   probeY += scrollY;

    if (!isSolid(probeW+4, probeY) && !isSolid(probeW+20, probeY))
      return false;
    else
      return true;
  }
  
  /**
   * Ground probe for the feet: empty cells and tiles 18 to 27 do not hold the player, and tiles
   * from 28 up do. Tiles 1 to 17 never count as ground, but tile 1 can bounce the player. The tile
   * value is written back unchanged to both the layer and the grid.
   */
  private boolean landsOn(int probeW, int probeY)
  {
    byte tileV;

    if ((tileV = level.tileGrid[level.toTileIndex(probeY)][level.toTileIndex(probeW)]) == 0)
      return false;
    if (tileV >= 28)
      return true;
    if (tileV >= 18)
      return false;
    
    int indX = level.toTileIndex(probeW);
    // Turned into screen coordinates here, so subtracting the layer's position below gives the
    // layer cell. indX and indY keep the world cell for the grid.
    probeW -= scrollX;
    int indY = level.toTileIndex(probeY);
    probeY -= scrollY;
    
    switch (tileV) {
      case 1: // bounces the player back up when landing deep enough
       if (velY > 0)
        if (wrapRow(player.getY() + velY) > 16)
          {velY = -16;}
        break;
    }
    
    // The layer cell index is taken from the screen position minus the layer's own position, which
    // level.scrollTo moves as the view scrolls.
    map.setCell(level.toTileIndex(probeW - map.getX()), level.toTileIndex(probeY - map.getY()), tileV);
      
    level.tileGrid[indY][indX] = tileV;
    return false;
  }
  
  /**
   * Handles the tile at a body probe and reports whether it blocks sideways movement. Only solid
   * tiles (28 and up) and tile 11 without the key return true. Pickups set tileV to 0 so the cell
   * is cleared in both places. Stage-end, harmful and climbable tiles keep their value because
   * didChange is false.
   */
  private boolean useTile(int probeW, int probeY)
  {
    byte tileV;

    if ((tileV = level.tileGrid[level.toTileIndex(probeY)][level.toTileIndex(probeW)]) == 0)
      return false;
    // The checks run in order: empty, solid, then 18 to 27 pass through. Only tiles 1 to 17 reach
    // the switch.
    if (tileV >= 28)
      return true;
    if (tileV >= 18)
      return false;
    
    // Bounce tiles are handled only on landing, in landsOn.
    if (tileV == 1)
      return false;
    
    int indX = level.toTileIndex(probeW);
    probeW -= scrollX;
    int indY = level.toTileIndex(probeY);
    probeY -= scrollY;
    
    boolean collides = false;
    // A tile that falls through the switch is written back unchanged. Only cases that set
    // didChange to false skip the write.
    boolean didChange = true;
    
    switch (tileV) {
      case 5: // bonus worth 10
        // The effect position is in screen coordinates because probeW and probeY were shifted by
        // the scroll above.
        triggerEffect(10, true, probeW, probeY);
        tileV = 0;
      break;
     
      case 10:	// refills energy
        player.energy = SettingsStorage.fullEnergy;
        hudDirty = true;
        tileV = 0;
        break;

      case 7: // bonus worth 30
        triggerEffect(30, true, probeW, probeY);
        tileV = 0;
        break;

      // Tile 11 checks hasKey, and the HUD draws the key icon while it is set.
      case 8:	 // key, shown in the HUD
        player.hasKey = true;
        hudDirty = true;
        tileV = 0;
        break;
        
      case 9:	 // ends the stage
      case 17:
  	    player.hasKey = false;
        // Switches to the tally screen on the next frame. The tile stays, and the lost key is not
        // shown until the HUD is next redrawn.
        state = 4;
        didChange = false;
        break;

        
      case 3: // harmful tile
        // takeHit's result decides between a flash and a lost life in handleHit. Adding 3 to velY
        // pushes the player downward.
        handleHit(player.takeHit(player.facingRight));
        velY += 3;
        didChange = false;
        break;
      
      case 2: // adds 3, at most 9
         // Capped so the single HUD digit stays valid. Example: 8 shots plus 3 gives 11, which is
         // cut to 9.
         player.shots += 3;
         if (player.shots > 9) player.shots = 9;
         hudDirty = true;
         tileV = 0;
        break;

      case 14: // harmful tiles that throw the player up
      case 15:
      case 16:
      case 4:
        handleHit(player.takeHit(player.facingRight));
       velY = -8;
        didChange = false;
        break;

      case 11: // opens only with the key
        // The key stays set after opening, so one key opens any number of these tiles.
        if (player.hasKey) {
          tileV = 0;
          }
        else
          collides = true;
        break;

      case 12: // climbable tile
       // Climbing: up climbs at 4 per frame. Otherwise, when off the ground, down sinks at
       // 2 and no input drifts up at 1.
       player.wantsClimb = true;
       if(player.wantsJump)
         velY = -4;
       else
         if(!player.onGround)
           if(player.wantsDuck)
             velY = 2;
           else
          velY = -1;
        // Climbable tiles never block. They only set the climbing intent and vertical speed.
        collides = false;
        didChange = false;
       break;
    }
    
    if (didChange) {
      map.setCell(level.toTileIndex(probeW - map.getX()), level.toTileIndex(probeY - map.getY()), tileV);
      
      level.tileGrid[indY][indX] = tileV;
    }
    return collides;
  }
  
  /**
   * col and row are world pixel coordinates, and each is turned into a tile index. A tile is solid
   * when its value is 28 or more.
   */
  private boolean isSolid(int col, int row)
  {
    return (level.tileGrid[level.toTileIndex(row)][level.toTileIndex(col)] >= 28);
  }
  
  /**
   * Steps every actor from last to first and moves it into view coordinates. On-screen actors then
   * run lane combat, projectile hits and one movement choice: a hurt actor walks back, a dead one
   * is marked and scores, and a free one may turn at an edge or wall. Attachments are handled for
   * every actor, whether it is on screen or not.
   */
  private void updateEnemies()
  {
    // Only one index is kept per frame, and removal waits until after the loop so the array does
    // not shift under it.
    int removeIdx = -1;
    Enemy sprite = null;
    int w, w2;
    boolean lower;
    for (int idx = Sprites.actorCount - 1; idx >= 0; idx--) {
        sprite = Sprites.actors[idx];
        sprite.moveTo(scrollX, scrollY);
         if (sprite.onScreen)
         {    
          // Combat runs only when the actor shares the player's vertical band. Facing is updated
          // first so playerOnRight is current for the hit.
          if (sprite.isInLane(player.getY(), player.getHeight()))  {
            sprite.faceTowardsPlayer(player.getCenterX(), scrollX);
            // If the actor lands a blow, the player takes damage from the side it came from. If
            // not, the actor starts an attack instead.
            if(sprite.strikesPlayer(player.onGround)) {
           handleHit(player.takeHit(sprite.playerOnRight));  
            }
            else
             sprite.triggerAttack();
            // The player's own attack reaches only within the hit window and deals power 1. The
            // flash appears only when applyHit accepts the hit.
            if (player.isInHitWindow(sprite.distanceToPlayer) && sprite.applyHit(player.facingRight, 1)) {
                sprite.hurt = true;
                hitFlash.setPosition(sprite.getX(), sprite.getY());
                hitFlash.setVisible(true);
            }
          }
           
          // A thrown shot deals power 3 and disappears on contact even if applyHit refuses the
          // hit.
          if (cursor.hitsSprite(sprite)) {
                  if (sprite.applyHit(player.facingRight, 3)) {
                      sprite.hurt = true;
                      hitFlash.setPosition(sprite.getX(), sprite.getY());
                      hitFlash.setVisible(true);
                     }
                     cursor.setVisible(false);
                }
          
          // A hurt actor probes just behind itself, against its facing, at its feet. One row
          // below tells whether ground continues there, and one row above whether a wall blocks.
          if (sprite.hurt) {
                      w = sprite.worldX;
                      // Example: facing right at worldX 100 with stepSize 2, the probe is at 98.
                      // Facing left with width 24, it is at 126.
                      w += sprite.facingRight ? -sprite.stepSize : sprite.width + sprite.stepSize;
                      w2 = (sprite.worldY + sprite.height);
                      // lower is true when no ground continues under the probe column. The second
                      // argument tells walk whether the row above the feet is blocked.
                      lower = !isSolid(w, w2 + 1);
                      sprite.walk(isSolid(w, w2 - 1), lower);
                  }
                else if (sprite.health <= 0) {
                    removeIdx = idx;
                    triggerEffect(sprite.points, false, sprite.getCenterX(), sprite.getCenterY());
                }
                else if (sprite.canAct()) {
            // A free actor probes at its leading edge instead: worldX plus width when facing
            // right, worldX itself when facing left. That is where turnAround decides on a drop or
            // a wall.
            w = sprite.worldX;
            w += sprite.facingRight ? sprite.width : 0;
            w2 = sprite.worldY + sprite.height;
            lower = !isSolid(w, w2 + 1);
            sprite.turnAround(isSolid(w, w2 - 1), lower, w);
            }
                
          // Runs for every on-screen actor, whichever branch above was taken.
          sprite.update();
          sprite.updateVisible();
          }
       
      if (sprite.isAttachmentVisible()) {
          sprite.attachment.moveTo(scrollX, scrollY);
          // The wall probe sits at the attachment's leading edge, chosen by the sign of its speed.
          if (sprite.attachment.speed > 0)
           sprite.attachment.advance(isSolid(sprite.attachment.worldX + sprite.attachment.width, sprite.attachment.worldY));
          else
           sprite.attachment.advance(isSolid(sprite.attachment.worldX, sprite.attachment.worldY));
          // A hit on the player uses the owner's side for the knockback, and the attachment is
          // spent.
          if (sprite.attachment.hitsPlayer(player)) {
            handleHit(player.takeHit(sprite.playerOnRight));
            sprite.attachment.deactivate();
          }
      }
        
    }
  
    if (removeIdx >= 0)
      Sprites.removeActor(removeIdx);
  }
  
  /**
   * A non-zero platformSpeed means the player rides a hazard, which counts as ground. Otherwise
   * it probes the feet row 24 pixels down at the same two columns as hitsCeiling.
   */
  private boolean hitsGroundBelow(int probeY)
  {
    // When the player rides a hazard, the tile probe is skipped, so a ground tile under the hazard
    // cannot bounce or snap the player.
    if(player.platformSpeed != 0)
   	 return true;
    int probeW =  player.getX() + scrollX;
    probeY += 24;
    probeY += scrollY;

    // Because of the &&, the second column is probed only when the first does not hold the player.
    // Its tile effects then run as well.
    if (!landsOn(probeW+4, probeY) && !landsOn(probeW+20, probeY))
      return false;
    else
      return true;
  }
  
  private void updateHazards()
  {
   Hazard hazard;
   int offX, probeX;
   offX = 0;
   // platformSpeed is rebuilt every frame. Only the first hazard reporting a collision sets it,
   // and later hazards are not asked.
   player.platformSpeed = 0;
  
   for (int i = level.objectCount - 1; i >= 0; i--) {
        hazard = level.objects[i];
        // Every hazard is moved into view coordinates, but only on-screen ones advance, carry the
        // player or update visibility.
        hazard.moveTo(scrollX, scrollY);
        if (hazard.onScreen)  {
        // A hazard probes ahead of its leading edge at half height. A positive speed is taken as
        // moving right, so the probe is offset past its width.
        if (hazard.speed > 0)
    	 offX = hazard.width + hazard.speed;
        else
         offX = hazard.speed;
        probeX = hazard.worldX + offX;
        // advance is told whether the probe point is solid, which lets the hazard turn or stop at
        // walls.
        hazard.advance(isSolid(probeX, hazard.worldY + hazard.halfHeight));
        if(player.platformSpeed == 0)
         player.platformSpeed = hazard.carrySpeed(player.getCenterX(), player.getY(), velY);
        hazard.updateVisibility();
        }
    }
  }

  /**
   * Draws one frame of any non-play screen and reads its input, so a new state takes effect from
   * the next frame. It can throw because some screens load images lazily and the level-load screen
   * sleeps.
   */
  private void render(Graphics grp) throws Exception {
     int w, h, py, py2, cy, ch, lastNum, upper;
     String str;
     // Recorded before any state change, so the flush decision at the end follows the screen that
     // was actually drawn.
     prevState = state;
     if(!upHeld && !downHeld)
      cursorMoved = false;
        switch (state) {
            case 15: /* animated logo */
             // Fire skips the animation at any point.
             if ( fireJustPressed() ) {
               state = 9;
               break;
             }
             if (flashDone == 1) {
               // Hold phase: after the line frames flashH is not 0, so one dark frame resets the
               // counters. Then the logo shows on white while flashW counts down from 80, giving
               // 81 frames before loading starts.
               if (flashH == 0) {
                     grp.setColor(0xffffff);
                     grp.fillRect(0, 0, getWidth(), getHeight());
                     grp.drawImage( logo, 14, 44 + (logoOffset >> 1), Graphics.TOP|Graphics.LEFT );
                     if (flashW-- == 0) state = 9;
                 }
               else {
                   flashH = 0;
                   flashW = 80;
                   grp.setColor(0x231f20);
                   grp.fillRect(0, 0, getWidth(), getHeight());
                 }
               break;
              }
             grp.setColor(0xffffff);
             grp.fillRect(0, 0, getWidth(), getHeight());
             grp.setColor(0xEE2027);
             // Each frame moves the rectangle 2 pixels right and down and shrinks it 4, so it
             // stays centred. It is clamped at x 83 and at a minimum size of 7 by 5.
             flashX += 2;
             flashY += 2;
             flashW -= 4;
             flashH -= 4;
             if (flashX > 83) flashX = 83;
             if (flashY > 44 + (logoOffset >> 1)) flashY = 44 + (logoOffset >> 1);
             if (flashW < 7) flashW = 7;
             if (flashH < 5) flashH = 5;
             grp.fillRect(flashX,flashY,flashW,flashH);
             // Once x reaches 83, one frame is skipped. Then three frames draw two white lines one
             // pixel longer each, and the fourth sets flashDone.
             if (flashX == 83) {
                 if (flashStep == 0) {
                   flashStep = 1;
                   break;
                 }
                 if (flashStep < 4) {
                     grp.setColor(0xffffff);
                     grp.drawLine(83, 44 + (logoOffset >> 1), 83, 44 + (logoOffset >> 1) + flashStep);
                     grp.drawLine(89, 46 + (logoOffset >> 1), 89, 46 + (logoOffset >> 1) + flashStep);
                     if (flashStep++ == 3) flashDone = 1;
                 }
               }
             break;

            case 9: /* loading screen with progress bar */
             grp.setColor(0xffffff);
             grp.fillRect(0, 0, getWidth(), getHeight());
             grp.setColor(0x231f20);
             grp.drawRect(15, 58 + (logoOffset >> 1), 95, 16);
             // The bar grows 18 pixels per init step, up to 90 of the box's 95 after step 5.
             grp.fillRect(18, 60 + (logoOffset >> 1), initStep * 18, 13);
             grp.setColor(0);
             Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
             grp.setFont(font);
             // Two credit lines are centred by measuring them in the small system font.
             grp.drawString("Vantora \u00A9 2005", getWidth()/2 - font.stringWidth("Vantora \u00A9 2005")/2, getHeight() - 34, 0);
             grp.drawString("http://www.vantora.example", getWidth()/2 - font.stringWidth("http://www.vantora.example")/2, getHeight() - 19, 0);
             // Flushed here so the bar is on screen before initAssets, which may be slow to load
             // images.
             flush();
             if (initStep < 5) 
              initAssets();
             else
              state = 1;
        break;
           
            case 1: // title screen
             if ( fireJustPressed() )  {
                  // The cursor is placed on the first main-menu row, which is that menu's top row
                  // minus 2.
                  cursor.setVisible(true);
                  cursor.setPosition(15, 10 + (logoOffset >> 1));
                  state = 2;
                  titleImage = null;
                  break;
               }
           	// Runs on every title frame, so a level left over from play is released while the
           	// title is shown.
           	releaseLevel();
           	grp.setColor(0x441110);
            grp.fillRect(0, 0, screenW, screenH);
            if (titleImage == null) {
              // Loaded on the title frame and dropped again when leaving, so it holds memory only
              // while this screen is up.
              titleImage = Image.createImage("/tt.o");
            }
            grp.drawImage( titleImage, 3, logoOffset >> 1, Graphics.TOP|Graphics.LEFT );
            str = TextResources.getString(0);
            TextRenderer.draw(grp,  str,  20+TextRenderer.centerX(str), 94 + logoOffset);
            TextRenderer.draw(grp,  "vantora # 2005", screenW-73, screenH-10);
            break;
      
            case 10: // stage select
              int colOff = 23;
    	      // Rows are 22 pixels apart and the cursor sits 2 above a row. With logoOffset 0 the
    	      // rows are at 22, 44, 66 and 88, and fire reads cursor Y 20, 42, 64 or 86.
    	      py = 20 + (logoOffset >> 1) + 2;
    	      py2 = py + 22;
    	      ch = py + 66;
    	      cy = py;
    	      String group2Name = "--- LOCKED ---";
    	      String group3Name = group2Name;
    	      // The unlock level decides the labels: 0 shows only the first group, 1 adds the
    	      // second, and 2 shows all three.
    	      lastNum = config.getUnlocked();
    	      if(lastNum == 2) {
    	          group2Name = TileMap.groupNames[1];
    	          group3Name = TileMap.groupNames[2];
    	      }
    	      else if(lastNum == 1) {
    	        group2Name = TileMap.groupNames[1];
    	      }
 	          grp.setColor(0x441110);
 	          grp.fillRect(0, 0, screenW, screenH);
              TextRenderer.draw(grp,  "vantora # 2005", screenW-73, screenH-10);
    	      TextRenderer.draw(grp,  TileMap.groupNames[0], colOff, py);
    	      TextRenderer.draw(grp,  group2Name, colOff, py2);
    	      TextRenderer.draw(grp,  group3Name, colOff, py2+22);
    	      TextRenderer.draw(grp,  TextResources.getString(9), 7+TextRenderer.centerX(TextResources.getString(9)), py2+44);
        
    	      if (downHeld && !cursorMoved) {
                  cursor.move(0, 22);
                  cursorMoved = true;
                  }
                if (upHeld && !cursorMoved) {
                  cursor.move(0, -22);
                  cursorMoved = true;
                }
          	        
                // Moving past either end wraps the cursor to the other end of the four rows.
                if (cursor.getY() < cy - 2)
                  cursor.setPosition(7, ch - 2);
                if (cursor.getY() > ch - 2)
                  cursor.setPosition(7, cy - 2);
        
              cursor.paint(grp);
        
                if ( fireJustPressed() ) {
                  if (cursor.getY() == cy - 2)
                    {
                     // Choosing the first group starts a new game from the first stage through the
                     // stage intro (nextState 3). The other groups start at stages 7 and 13 and go
                     // straight to play.
                     config.updateSettings(SettingsStorage.firstStage, SettingsStorage.defaultLives, SettingsStorage.defaultShots, SettingsStorage.fullEnergy, SettingsStorage.defaultScore, config.getUnlocked());
                     state = 6;
                     nextState = 3;
                     break;
                    }
                  if (cursor.getY() == cy - 2 + 22) {
                     // Locked rows ignore fire, and the break keeps the cursor where it is.
                     if(lastNum >= 1) {
                       	config.updateSettings(7, SettingsStorage.defaultLives, SettingsStorage.defaultShots, SettingsStorage.fullEnergy, SettingsStorage.defaultScore, config.getUnlocked());
                      	state = 6;
                       nextState = 0;
                      }
                     break;
                  }
                  if (cursor.getY() == cy - 2 + 44) {
                        if(lastNum == 2) {
                         config.updateSettings(13, SettingsStorage.defaultLives, SettingsStorage.defaultShots, SettingsStorage.fullEnergy, SettingsStorage.defaultScore, config.getUnlocked());
                        	state = 6;
                    nextState = 0;
                        }
                     break;
                  }
                  if (cursor.getY() == cy - 2 + 66) {
                     state = 2;
                     // The cursor returns to the second main-menu row, the one that opened this
                     // screen.
                     cursor.setPosition(15, 32 + (logoOffset >> 1));
                         }
                }
              break;
      
            case 2: // main menu
                    // There are five rows: continue from saved settings, stage select, options,
                    // high scores and exit. Fire compares the cursor Y with each row's Y minus 2.
                    py = 10 + (logoOffset >> 1) + 2;
                    ch = py + 88;
                    cy = py;
                    grp.setColor(0x441110);
                    grp.fillRect(0, 0, screenW, screenH);
                    if (logoOffset > 5)
                    TextRenderer.draw(grp,  "vantora # 2005", screenW-73, screenH-10);
                    TextRenderer.draw(grp,  TextResources.getString(1),  TextRenderer.centerX(TextResources.getString(1)), py);
                    TextRenderer.draw(grp,  TextResources.getString(2),  TextRenderer.centerX(TextResources.getString(2)), py+22);
                    TextRenderer.draw(grp,  TextResources.getString(3),  TextRenderer.centerX(TextResources.getString(3)), py+44);
                    TextRenderer.draw(grp,  TextResources.getString(4),  TextRenderer.centerX(TextResources.getString(4)), py+66);
                    TextRenderer.draw(grp,  TextResources.getString(5),  TextRenderer.centerX(TextResources.getString(5)), py+88);
                      if (downHeld && !cursorMoved)   {
                        cursor.move(0, 22);
                        cursorMoved = true;
                       }
                      if (upHeld && !cursorMoved) {
                        cursor.move(0, -22);
                        cursorMoved = true;
                      }
                if (cursor.getY() < cy - 2)  cursor.setPosition(15, ch - 2);
                if (cursor.getY() > ch - 2 )  cursor.setPosition(15, cy - 2);
                // the first entry is skipped while on the first stage
                if (config.getStage() == 1 && cursor.getY() == cy - 2)
                  cursor.move(0, 22);
                cursor.paint(grp);
                if ( fireJustPressed() ) {
                        if (cursor.getY() == cy - 2) {
                          // Continues with whatever SettingsStorage holds. It goes through the
                          // level-load screen straight into play.
                          state = 6;
                          nextState = 0;
                          break;
                         }
                        if (cursor.getY() == cy - 2 + 22) {
                          // Places the cursor on the first stage-select row before switching.
                          cursor.setPosition(7, 20 + (logoOffset >> 1));
                          state = 10;
                          break;
                        }
                        if (cursor.getY() == cy - 2 + 44) {
                          cursor.setPosition(15, 33 + (logoOffset >> 1));
                          state = 11;
                          break;
                        }
                        if (cursor.getY() == cy - 2 + 66) {
                          state = 14;
                          break;
                        }
                        if (cursor.getY() == cy - 2 + 88) {
                         state = 8;
                        }
                }
                break;
            case 11: //menu
            	// Three rows: controls help, info, and back to the main menu.
            	py = 33 + (logoOffset >> 1) + 2;
            	ch = py + 44;
            	cy = py;
            	grp.setColor(0x441110);
            	grp.fillRect(0, 0, screenW, screenH);
                TextRenderer.draw(grp,  "vantora # 2005", screenW-73, screenH-10);
            	TextRenderer.draw(grp,  TextResources.getString(13),  TextRenderer.centerX(TextResources.getString(13)), py);
            	TextRenderer.draw(grp,  TextResources.getString(14),  TextRenderer.centerX(TextResources.getString(14)), py+22);
            	TextRenderer.draw(grp,  TextResources.getString(9),  TextRenderer.centerX(TextResources.getString(9)), py+44);
         
            	  if (downHeld && !cursorMoved)   {
            	    cursor.move(0, 22);
            	    cursorMoved = true;
            	  }
            	  if (upHeld && !cursorMoved) {
            	    cursor.move(0, -22);
            	    cursorMoved = true;
            	  }
            	        
            	  if (cursor.getY() < cy - 2)  cursor.setPosition(15, ch - 2);
            	  if (cursor.getY() > ch - 2 )  cursor.setPosition(15, cy - 2);
            	  cursor.paint(grp);
      
            	  if ( fireJustPressed() ) {
                    if (cursor.getY() == cy - 2) {
                	  state = 12;
                  break;
                 }
                    if (cursor.getY() == cy - 2 + 22) {
                	  state = 13;
                  break;
                 }
                    if (cursor.getY() == cy - 2 + 44) {
                      state = 2;
                      // Returns the cursor to the second main-menu row, the one that opened this
                      // submenu.
                      cursor.setPosition(15, 32 + (logoOffset >> 1));
                    } 
                }
            	
              break;
            case 12: // controls help, scrollable
              // lastNum is the number of 24-pixel frames in one row of the player sheet, used to
              // find each picture's cell below.
              lastNum = playerSheet.getWidth()/24;            
              grp.setColor(0x441110);
              grp.fillRect(0,0,screenW,screenH);
              // velY is the scroll offset of the list here: holding down moves the content up 6
              // pixels per frame, and holding up moves it down.
              if(downHeld)
                velY -= 6;
              else
                if(upHeld)
                 velY += 6;
              
              int[] liste = {6, 0, 14, 8, 10, 12, 3};
              
              // The list is 7 rows of 24 plus 6, or 174 pixels. It stays at 0 when it fits, and
              // otherwise it is held between screenH - 174 and 0. Example: screenH 128 allows
              // offsets down to -46.
              if((velY >= 0) || (screenH > (liste.length*24)+6))
                 velY = 0;  
              else
                 if(velY < (screenH - ((liste.length*24)+6)))
                 velY = screenH - ((liste.length*24)+6);
              
              for(int i=0;i<liste.length; i++) {
                // The clip is saved before each picture, because clipRect only narrows it and it
                // must be restored for the next one.
                int ow = grp.getClipX();
				int oh = grp.getClipY();
                int op = grp.getClipHeight();			
                w = grp.getClipWidth();
                grp.clipRect(2, 6 + velY + i*24, 24, 24);
                // Frame f of the sheet is in column f % n and row f / n. Example: n 4 and frame 6
                // give column 2 and row 1, so the sheet is drawn 48 pixels left and 24 up and only
                // that cell shows in the clip.
                h = 2 - (liste[i] % lastNum)*24;
                py = 6 + velY + i*24 - (liste[i] / lastNum)*24;
                grp.drawImage(playerSheet, h, py, Graphics.LEFT|Graphics.TOP);
                grp.setClip(ow, oh, w, op);
              }
                TextRenderer.draw(grp, TextResources.getString(15)+" - 1, 2, 3",32,16+velY);
                TextRenderer.draw(grp, TextResources.getString(16)+" - 4, 6",32,16+velY+24);
                TextRenderer.draw(grp, TextResources.getString(17)+" - 8",32,16+velY+48);
                TextRenderer.draw(grp, TextResources.getString(18)+" - 5",32,16+velY+72);
                TextRenderer.draw(grp, TextResources.getString(19)+" - 5",32,16+velY+96);
                TextRenderer.draw(grp, TextResources.getString(21)+" - 7",32,16+velY+120);
                TextRenderer.draw(grp, TextResources.getString(22)+" - 9",32,16+velY+144);
                
                // Two small red triangles mark that the list can scroll, one at the bottom right
                // and one at the top right.
                grp.setColor(0xE92F00);
                w = screenW-10;
                h = screenH-8;
                grp.drawLine( w, h, w+5, h);
                grp.drawLine( w+1, h+1,w+4, h+1);
                grp.drawLine( w+2, h+2, w+3, h+2);
                w = screenW-10;
                grp.drawLine( w+2, 8, w+3 ,8 );
                grp.drawLine( w+1, 9, w+4, 9);
                grp.drawLine( w, 10, w+5, 10);
                  
                if ( fireJustPressed() ) {
               state = 11;
               // The offset is cleared because gameplay uses velY as vertical speed.
               velY = 0;
                }
                break;
              case 13: // info
                grp.setColor(0x441110);
                grp.fillRect(0, 0, screenW, screenH);
                // The fourth line is drawn only on screens taller than 133 pixels.
                py = 15 + (logoOffset >> 2);
                TextRenderer.draw(grp,  "- " + TextResources.getString(28), 1, py);
                TextRenderer.draw(grp,  "- " + TextResources.getString(30) + 1000 + TextResources.getString(31), 1, py+30);
                TextRenderer.draw(grp,  "- " + TextResources.getString(32), 1, py+60);
                if (logoOffset > 5)
                TextRenderer.draw(grp,  "- " + TextResources.getString(33), 1, py+90);
                if ( fireJustPressed() ) {
             state = 11;
           }
                break;
              case 14: // highscores
                py = 26 + (logoOffset >> 1) + (logoOffset >> 2);
                grp.setColor(0x441110);
                grp.fillRect(0, 0, screenW, screenH);
                grp.setColor(0xE92F00);
                // Rows are 10 pixels apart in small text. Each shows the rank, the name, a
                // separator line at x 70 and the score.
                int len = scores.names.length;
                TextRenderer.setSmallText(true);
                if (logoOffset > 5)
                grp.drawLine(0, 13, screenW, 13);
                String st = "TOP 10";
                TextRenderer.draw(grp,  st, TextRenderer.centerX(st), 7 + (logoOffset >> 1));
                grp.drawLine(0, 20 + (logoOffset >> 1), screenW, 20 + (logoOffset >> 1));
                for (int i = 0; i < len; i++){
                    TextRenderer.draw(grp,  (i + 1) + ". ", 0, i*10+py);
                    TextRenderer.draw(grp,  scores.names[i], 32, i*10+py);
                    grp.drawLine(70, i*10+py, 70, i*10+py+4);
                    TextRenderer.draw(grp,  scores.scores[i] + "", 88, i*10+py);
                    }
                TextRenderer.setSmallText(false);
                    if ( fireJustPressed() ) {
                cursor.setVisible(true);
              // Back on the main menu, the cursor returns to its first row.
              cursor.setPosition(15, 10 + (logoOffset >> 1));
              state = 2;
            }
                break;
		case 3: // stage intro
           if ( fireJustPressed() ) {
            state = 0;
           }
               else {
              grp.setColor(0x441110);
              grp.fillRect(0,0,screenW,screenH);
            // The intro always names the first group, because only a new game from the
            // stage-select first row reaches it.
            TextRenderer.draw(grp,  TileMap.groupNames[0], 
               TextRenderer.centerX(TileMap.groupNames[0]), 8);
            str = TextResources.getString(23) + " " + stage;
               TextRenderer.draw(grp,  str, TextRenderer.centerX(str), 18);
            TextRenderer.draw(grp,  TextResources.getString(24), 5, 32 + (logoOffset >> 2));
               TextRenderer.draw(grp,  TextResources.getString(0), 
               TextRenderer.centerX(TextResources.getString(0)), 119 + (logoOffset >> 1));
           }
               break;
        case 7: // paused game
            // Nothing is cleared, so the soft-key labels are drawn over the last play frame.
            // softKeyPressed handles leaving this state.
            TextRenderer.draw(grp,  TextResources.getString(35), 0, screenH - 10);
            TextRenderer.draw(grp,  TextResources.getString(36), TextRenderer.rightX(TextResources.getString(36)), screenH - 10);
            break;
        case 4: // stage complete, score tally
            // Fire is ignored until both counts have drained.
            if ( fireJustPressed() && levelClear) {
             if(stage < 18) {
               // The stored unlock level becomes the finished stage's group index minus one, but
               // never falls below its current value.
               lastNum = TileMap.tileGroup(stage) - 1;
               if(lastNum < config.getUnlocked()) lastNum = config.getUnlocked();
               config.updateSettings(stage + 1, player.lives, player.shots, player.energy, score, lastNum);
               state = 6;
               nextState = 0;
           }
           else
             state = 17;
           
           // Icons are dropped on either exit and reloaded lazily the next time a tally is shown.
           livesIcon = null;
           enemyIcon = null;
           coinIcon = null;
           break;
         }
         grp.setColor(0x441110);
         grp.fillRect(0, 0, screenW, screenH);
         
         if(livesIcon == null)
          livesIcon = Image.createImage("/hh.o");
         if(enemyIcon == null)
          enemyIcon = Image.createImage("/eh.o");
         if(coinIcon == null)
          coinIcon = Image.createImage("/cn.o");
           
         String result = TileMap.groupNames[TileMap.tileGroup(stage) - 1];
         TextRenderer.draw(grp,  result, TextRenderer.centerX(result), 8);
         str = TextResources.getString(23) + " " + stage;
         TextRenderer.draw(grp,  str, TextRenderer.centerX(str), 20);  
         
         // Counts drain 5 per frame into the score, coins first, then enemies. levelClear is set
         // on the first frame with both counts empty.
         if(coinCount > 0) {
          coinCount -= 5;
          score += 5;
        } else if(enemyPoints > 0) {
          enemyPoints -= 5;
          score += 5;
        } else
          levelClear = true;
         
        // Score rises 5 per frame, so from a multiple of 5 it hits each exact thousand once.
        // Example: 995 to 1000 gives a life, up to 9 lives. The levelClear check stops a life on
        // the drained frame, when the score did not change, such as a stage ended at exactly 2000
        // with nothing to count.
        if(score > 0 && scoreRemainder() == 0 && !levelClear) {
          // one more life at every full thousand
          if(player.lives < 9)
            player.lives += 1;
        }
        
        int offset = 32 + (logoOffset >> 2);
        TextRenderer.setSmallText(true);
        grp.drawImage(coinIcon, 43, offset + 4, Graphics.LEFT|Graphics.TOP);
        TextRenderer.draw(grp,  "X " + coinCount, 62, offset + 10);
        
        offset += 15;
        grp.drawImage(enemyIcon, 42, offset + 4, Graphics.LEFT|Graphics.TOP);
        TextRenderer.draw(grp,  "X " + enemyPoints, 62, offset + 10);
        
        offset += 30;
        TextRenderer.draw(grp,  "SCORE " + score, 28, offset); 
        
        grp.drawImage(livesIcon, 43, offset + 15, Graphics.LEFT|Graphics.TOP);
        TextRenderer.draw(grp,  "X " + player.lives, 62, offset + 21);
        TextRenderer.setSmallText(false);
        
        if(levelClear)
          TextRenderer.draw(grp,  TextResources.getString(0), TextRenderer.centerX(TextResources.getString(0)), 115 + logoOffset - (logoOffset >> 2));
         
        break;
        case 5: // life lost
         // The screen waits for the player's death cycle. Then it saves the state with shots
         // and energy reset, and restarts the stage. A negative life count means game over,
         // and uncounted pickups go straight into the score.
         if(player.isCycleDone()) {
           config.updateSettings(stage, player.lives, SettingsStorage.defaultShots, SettingsStorage.fullEnergy, score, config.getUnlocked());
           if(player.lives < 0) {
             score += (coinCount + enemyPoints);
             state = 16;
	 } else {
    state = 6;
    nextState = 0;
           }
           break;
         }
        
        // Until the death cycle ends, the world is drawn frozen with a message, because
        // updatePlayer does not run outside state 0.
        hitFlash.setVisible(false);
        drawWorld(grp);
        lastNum = TextRenderer.centerX(TextResources.getString(34));
        TextRenderer.draw(grp,  TextResources.getString(34), lastNum, 65 + (logoOffset >> 1));
     
        // Cleared after the first life-lost frame, once the stun has been drawn.
        if(player.stunned) 
          player.stunned = false;
        break;
        case 8: // exit
        	// Clearing the thread reference ends the run loop after this frame.
        	stopGame();
        	midlet.destroyApp(false);
        	break;
         case 16: // game over, name entry for a high score
           grp.setColor(0x441110);
           grp.fillRect(0, 0, screenW, screenH);
           final char[] charCodes = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
           //finds highscore
           int number = 0, newHighScore = 0;
           // number is the first rank the score beats, where it would be inserted. newHighScore
           // becomes 1 only if such a rank exists.
           while(newHighScore == 0 && number<scores.scores.length) {
             // Scores are compared from the first rank down. Example: with 500, 300 and 100
             // stored, a score of 350 gives rank 1.
             if (score > scores.scores[number])
                  newHighScore = 1;
             else
                  number++;
          }
          
          TextRenderer.setSmallText(true);
          str = "GAME OVER !";
          TextRenderer.draw(grp,  str, TextRenderer.centerX(str), 9 + (logoOffset >> 1));
          str = "SCORE " + score;
          TextRenderer.draw(grp,  str, 8, 34 + (logoOffset >> 1));
          TextRenderer.setSmallText(false);
          
          if (newHighScore != 0) {
            str = TextResources.getString(25);
            TextRenderer.draw(grp,  str, TextRenderer.centerX(str), 78 + (logoOffset >> 1));
       
            // Held keys step the letter every frame, wrapping between A and Z, because there is no
            // cursorMoved guard here.
            if (upHeld || rightHeld) {
             cursorChar++;
             if (cursorChar >= charCodes.length)
              cursorChar = 0;
            }
            else
             if (downHeld || leftHeld) {
              cursorChar--;
              if (cursorChar < 0)
               cursorChar = charCodes.length - 1;
             }
            // The three letters are centred as a block at 10 pixels each, and the slot being
            // edited shows the current choice.
            lastNum = TextRenderer.centerX(playerName);
            upper = 102+(logoOffset >> 1);
             switch (nameSlot) {
               case 0:
                 TextRenderer.draw(grp,  charCodes[cursorChar]+"", lastNum, upper);
                 TextRenderer.draw(grp,  playerName.charAt(1)+"", lastNum+10, upper);
                 TextRenderer.draw(grp,  playerName.charAt(2)+"", lastNum+20, upper);
                 break;
               case 1:
                 TextRenderer.draw(grp,  playerName.charAt(0)+"", lastNum, upper);
                 TextRenderer.draw(grp,  charCodes[cursorChar]+"", lastNum+10, upper);
                 TextRenderer.draw(grp,  playerName.charAt(2)+"", lastNum+20, upper);
                 break;
               case 2:
                 TextRenderer.draw(grp,  playerName.charAt(0)+"", lastNum, upper);
                 TextRenderer.draw(grp,  playerName.charAt(1)+"", lastNum+10, upper);
                 TextRenderer.draw(grp,  charCodes[cursorChar]+"", lastNum+20, upper);
                 break;
                 case 3:
                 TextRenderer.draw(grp,  playerName.charAt(0)+"", lastNum, upper);
                 TextRenderer.draw(grp,  playerName.charAt(1)+"", lastNum+10, upper);
                 TextRenderer.draw(grp,  playerName.charAt(2)+"", lastNum+20, upper);
                 break;
                }
          }
          else {
              str = TextResources.getString(26);
              TextRenderer.draw(grp,  str, TextRenderer.centerX(str), 68 + (logoOffset >> 1));
              // With no new high score the name counts as finished, so the first fire goes on to
              // the high-score table.
              nameSlot = 3;
          }
          if ( fireJustPressed() ) {
           if (nameSlot > 2) {
            if (newHighScore != 0) {
              // The score is inserted at the rank found above, and settings are reset so the next
              // continue starts a new game.
              scores.insertScore(playerName, score, number);
              
            }
            config.updateSettings(SettingsStorage.firstStage, SettingsStorage.defaultLives, SettingsStorage.defaultShots, SettingsStorage.fullEnergy, SettingsStorage.defaultScore, config.getUnlocked());
            
            state = 14;
           }
            else {
             switch (nameSlot) {
              case 0:
               // The chosen letter replaces one character of the three-letter name, and the letter
               // choice resets to A for the next slot.
               playerName = 
                    (String.valueOf(charCodes[cursorChar]))
                  + (String.valueOf(playerName.charAt(1)))
                  + (String.valueOf(playerName.charAt(2)));
                 break;
               case 1:
               playerName = 
                   (String.valueOf(playerName.charAt(0)))
                 + (String.valueOf(charCodes[cursorChar]))
                 + (String.valueOf(playerName.charAt(2)));
                 break;
               case 2:
               playerName = 
                   (String.valueOf(playerName.charAt(0)))
                 + (String.valueOf(playerName.charAt(1)))
                 + (String.valueOf(charCodes[cursorChar]));
               break;
             }
             cursorChar = 0;
          }
          // Runs after every fire on this screen, moving to the next slot or past the finished
          // name.
          nameSlot++;
         }
         break;
        case 6: // loading level
            // Memory is reclaimed and a short pause is taken before each load step, since each
            // step may allocate images or layers.
            System.gc();
            Thread.sleep(50);

           grp.setColor(0x441110);
           grp.fillRect(0, 0, screenW, screenH);
           grp.setColor(0xFF0000);
           // The bar shows the step number, with 0 shown as 6. Width is 13 pixels per step and the
           // label is step × 17 - 2, so step 1 reads 15% and step 6 reads 100%.
           lastNum = (loadStep == 0) ? 6 : loadStep;
           grp.fillRect(10, 64 + (logoOffset >> 1), lastNum*13, 7);
           TextRenderer.draw(grp,  (lastNum*17-2) + "%", 12 + (lastNum*13), 64 + (logoOffset >> 1));
           
            // Step 6 sets loadStep to 0, so the following frame still shows 100%, resets the step
            // for the next load and enters nextState.
            if (loadStep == 0) {
                loadStep = 1;
                state = nextState;
                break;
            }

            loadLevel();
              break;
      
            case 17: // final screen after the last stage
                grp.setColor(0x441110);
                grp.fillRect(0, 0, screenW, screenH);
                if (finalImage == null) {
                  // Loaded lazily and dropped on exit. Fire then goes to the game-over screen so
                  // the final score can enter the table.
                  finalImage = Image.createImage("/ttf.o");
                }
                grp.drawImage( finalImage, 38, 45 + (logoOffset >> 1), Graphics.TOP|Graphics.LEFT );
                TextRenderer.setSmallText(true);
                TextRenderer.draw(grp,  TextResources.getString(27), 0, 5 + (logoOffset >> 1));
                TextRenderer.setSmallText(false);
                str = TextResources.getString(37);
                lastNum = TextRenderer.centerX(str);
                TextRenderer.draw(grp,  str, lastNum, 30 + (logoOffset >> 1));
                str = TextResources.getString(38);
                lastNum = TextRenderer.centerX(str);
                TextRenderer.draw(grp,  str, lastNum, 115 + (logoOffset >> 1));
         if ( fireJustPressed() ) {
          finalImage = null;
          state = 16;
         }
         break;

            case 0: // playing game
              // Play frames never reach render, because run calls updatePlayer and drawWorld
              // directly in this state.
              break;
        }
        // skipDraw was set at the end of the previous frame, so a static menu left untouched stops
        // flushing on its second frame.
        if(!TextRenderer.skipDraw) 
	      { 
	    	flush(); 
	      }
	   // The next frame skips its flush when no key is held and the screen was a static menu. The
	   // animated or progressing screens (logo, loading, level load, tally, life lost and pause)
	   // always flush.
	   if(!fireHeld && !downHeld && !upHeld && !leftHeld && !rightHeld && 
	      (prevState != 15 && prevState != 9 && prevState != 6 && prevState != 4 && prevState != 5 && prevState != 7)) 
	   { 
	     TextRenderer.skipDraw = true; 
	   } 
	   else 
	   { 
	     TextRenderer.skipDraw = false; 
	   } 
    }
   
    /**
     * Drops the level's references so the collector can reclaim them. layers is static, so it must
     * be cleared here as well.
     */
    private void releaseLevel() 
    {
    	layers = null;
    	background = null;
    	level = null;
    	map = null;
    }
    
	/**
	 * Commands are ignored, and the soft keys are read as raw key codes in keyPressed.
	 */
	public final void commandAction(Command c, Displayable d) { } 
	
   /**
    * damage comes from Player.takeHit. -1 means a life was lost and switches to the life-lost
    * screen, 1 flashes at the player and redraws the HUD, and any other value does nothing.
    */
   private void handleHit(int damage) {
    switch (damage) {
      case -1: // a life is lost
        state = 5;
        player.lives--;
        player.stunned = true;
        return;

      case 1:
        hitFlash.setPosition(player.getX(), player.getY());
        hitFlash.setVisible(true);
        hudDirty = true;
        break;
    }
  }
    protected final void keyPressed(int code) {
      // Codes with no game action, or mapped to GAME_A to GAME_D, are read by raw key code, and
      // the absolute value handles negative codes. Codes with a direction or fire action go to the
      // lower cases, so a digit the device maps to UP counts as up.
      switch (getGameAction(code)) {
        case 0:
        case GAME_A:
        case GAME_B:
        case GAME_C:
        case GAME_D:
          switch (Math.abs(code)) {
            // These raw codes toggle pause or quit through softKeyPressed.
            case 6: // soft keys
            case 21:
              softKeyPressed(true, false);
              return;
            case 7:
            case 22:
              softKeyPressed(false, true);
              return;
            case KEY_NUM1: upLeftHeld = true;
              return;
            case KEY_NUM2: upHeld = true;
              // Pressing up rechecks for a recent side release, so a quick side then up press
              // becomes a diagonal.
              updateDiagonals();
              return;
            case KEY_NUM3: upRightHeld = true;
              return;
            case KEY_NUM4: leftHeld = true;
              return;
            // Only the held flag is set here. fireJustPressed and updatePlayer latch it so one
            // press acts once.
            case KEY_NUM5: fireHeld = true;
              return;
            case KEY_NUM6: rightHeld = true;
              return;
            case KEY_NUM7: shootHeld = true;
              return;
            case KEY_NUM8: downHeld = true;
              return;
            case KEY_NUM9: runHeld = true;
              hudDirty = true;
              // Turbo raises the top speed to 5 until updatePlayer drops it back to 3 in the air.
              // Before the assets are loaded there is no player yet.
              if (player != null)
                player.speed = 5;
              return;
            default:
              return;
          }
        case UP:
          upHeld = true;
          updateDiagonals();
          return;
        case LEFT:
          leftHeld = true;
          return;
        case RIGHT:
          rightHeld = true;
          return;
        case DOWN:
          downHeld = true;
          return;
        case FIRE:
          fireHeld = true;
          return;
      }
    }
    
    protected final void keyReleased(int code) {
      switch (getGameAction(code)) {
        case 0:
        case GAME_A:
        case GAME_B:
        case GAME_C:
        case GAME_D:
          switch (Math.abs(code)) {
            case KEY_NUM1: upLeftHeld = false;
              return;
            case KEY_NUM2: upHeld = false;
              return;
            case KEY_NUM3: upRightHeld = false;
              return;
            case KEY_NUM4: leftHeld = false;
              return;
            case KEY_NUM5: fireHeld = false;
              // Releasing fire clears the latch, so the next press can count again.
              fireLatched = false;
              return;
            case KEY_NUM6: rightHeld = false;
              return;
            case KEY_NUM7: shootHeld = false;
              return;
            case KEY_NUM8: downHeld = false;
              return;
            default:
              return;
          }
        case UP:
          upHeld = false;
          return;
        case LEFT:
          leftHeld = false;
          // A released side key is recorded for updateDiagonals, which may turn it into a diagonal.
          leftReleased = true;
          return;
        case RIGHT:
          rightHeld = false;
          rightReleased = true;
          return;
        case DOWN:
          downHeld = false;
          return;
        case FIRE:
          fireHeld = false;
          fireLatched = false;
          return;
      }
    }
    
    
    private void loadLevel() throws Exception {
       
        switch (loadStep) {
    case 1:
           // Step 1 resets the per-stage counters and effects, releases the previous level and
           // reads lives, shots, energy, score and stage from the saved settings.
           scrollX = scrollY = velX = moveX = velY = 0;
           effectType = 0;
             effectX = 0;
             effectY = 0;
           effectTimer = 0;
         coinCount = 0;
           enemyPoints = 0;
           cursorChar = 0;
           nameSlot = 0;
           playerName = "AAA";
           levelClear = false;
          hudDirty = true;
          fireLatched = false;
          cursorMoved = false;
          
          releaseLevel();
          
              player.lives = config.getLives();
              player.shots = config.getShots();
              player.energy = config.getEnergy();
              score = config.getScore();
              
              stage = (byte)config.getStage();
              levelType = TileMap.tileGroup(stage);
             
              loadStep++;
              break;
      
          case 2:
            // Each of these level types shows its weather on about half of its loads, chosen at
            // random.
            snowOn = ((levelType == 2) && Math.abs(rng.nextInt()) % 2 == 0);
            starsOn = ((levelType == 3) && Math.abs(rng.nextInt()) % 2 == 0);
            if (snowOn) {
            for (int i = 0; i < snowX.length; i++) {
              // Streaks are spaced 8 pixels apart and stars 16, matching the array sizes from the
              // screen width, each at a random height on the screen.
              snowX[i] = 8 * i;
              snowY[i] = Math.abs(rng.nextInt()) % screenH;
            }
            }
            
            if (starsOn)  {
            for (int i = 0; i < starX.length; i++) {
            starX[i] = 16 * i;
            starY[i] = Math.abs(rng.nextInt()) % screenH;
            }
            }
            player.setFrame(0);
            // The player starts each stage at screen position 24, 32, with the scroll already
            // reset to 0.
            player.setPosition(24, 32);
            player.hasKey = false;
            cursor.setVisible(false);
            background = Image.createImage("/bg" + levelType + ".o");
            loadStep++;
          break;
              
          case 3:
            layers = new LayerManager();
            // LayerManager paints its first layer on top, so the hit flash covers the player and
            // the player covers the shot. The map, added last in step 6, lies under all of them.
            layers.append(hitFlash);
            layers.append(player);
            layers.append(cursor);
            loadStep++;
            break;
      
          case 4:
            Sprites.loadAll(levelType);
            loadStep++;
          break;
      
          case 5:
            level = new TileMap(stage);
            map = level.getTileLayer();
            loadStep++;
          break;
      
          case 6:
            // scroll limits in pixels
            maxScrollX = level.toPixel(level.columns) - level.toPixel(6);
            maxScrollY = level.toPixel(level.rows) - level.toPixel(TileMap.viewRows - 1);
            layers.append(map);
            // Falls through to case 0 with nothing more to do. The level-load screen sees 0 on its
            // next frame and leaves.
            loadStep = 0;

    case 0: // map load complete
            break;
        }
    }
  
  /**
   * Scrolling replaces moving the sprite only when the player's centre has reached the screen
   * centre in the direction of travel and the scroll can grow by moveX without passing its limit.
   * Example: centreX 64 and moveX 3 need a centre of at least 61 and scrollX below maxScrollX - 3.
   * Moving left by 3 needs a centre of at most 67 and scrollX above 3.
   */
  private boolean canScrollX()
  {
    if (moveX > 0)
      return (player.getCenterX() >= centerX - moveX && 
         scrollX < maxScrollX - moveX);
    else
      if (moveX < 0)
        return (player.getCenterX() <= centerX - moveX && 
           scrollX > -moveX);
      else
        return false;
  }
  private boolean canScrollY()
  {
    // Same rule as canScrollX along the vertical axis using velY. With no vertical speed it
    // returns false and nothing moves.
    if (velY > 0)
      return (scrollY < maxScrollY - velY && 
         player.getCenterY() >= centerY - velY);
    else
      if (velY < 0)
        return (scrollY > -velY && 
           player.getCenterY() <= centerY - velY);
      else
        return false;
  }
  
    // one step per call while the progress bar is shown
    private void initAssets() throws Exception { 
    switch (initStep) {
    case 0:
         // Step 0 records screen size, centre and particle arrays. A 128-pixel-wide screen gives
         // 16 snow and 8 star slots.
         screenW = getWidth();
      screenH = getHeight();
     centerX = screenW >> 1;
     centerY = screenH >> 1; 
      snowCount = screenW / 8;
      snowX = new int[snowCount];
      snowY = new int[snowCount];
      starCount = screenW / 16;
      starX = new int[starCount];
      starY = new int[starCount];
      rng = new Random();
    initStep++;
      break;
    case 1:
      // This step does no work and only moves the loading bar forward one notch.
      initStep++;
      break;
    case 2:
      // The logo is no longer drawn after loading starts, so it is released before the game images
      // load.
      logo = null;
      playerSheet = Image.createImage("/hs.o");
      hudImage = Image.createImage("/br.o");
      digits = Image.createImage("/nb.o");
      keyIcon = Image.createImage("/ky.o");
      effectImage = Image.createImage("/pt.o");
      initStep++;
      break;
    case 3:
        new TextResources();
        TextRenderer.init(screenW);
          // Settings and high scores are read from named storage records before any menu can use
          // them.
          config = new SettingsStorage("cfg_hq24");
          config.load();
          scores = new HighScores("his_hq24");
          scores.load();
        initStep++;
        break;
    case 4:
          hitFlash = new Sprite(Image.createImage("/ip.o"));
          hitFlash.setVisible(false);
          cursor = new Projectile(Image.createImage("/sh.o"), 10, 10, 0);
          player = new Player(playerSheet, 24, 24);
        // Falls through to case 5, which only breaks. initStep stays at 5, and render then moves
        // to the title.
        initStep++;
    case 5:
      break;
    }
  }
  
  /**
   * Returns true once per physical press: the latch stays set until keyReleased clears it.
   * softKeyPressed also clears fireHeld, so a soft key never counts as fire.
   */
  private boolean fireJustPressed() throws Exception {
    if (!fireLatched && fireHeld) {
      fireLatched = true;
      return true;
    }
    
    return false;
  }

  private void drawWorld(Graphics grp) {
    int px, offY;
    // The world is drawn from y 16 down, leaving the top 16 rows for the HUD, which is redrawn
    // only when it changes.
    grp.drawImage(background, 0, 16, Graphics.TOP | Graphics.LEFT);
    layers.paint(grp, 0, 16);
    
    if (snowOn) {
      grp.setColor(204, 204, 204);
      int vertMax = 4;
      // While climbing up, snow falls faster by the upward speed, so it appears to keep pace.
      if (player.isClimbing()) if (velY < 0) {
        // Example: climbing with velY -4 makes the snow fall 8 pixels per frame instead of 4.
        vertMax -= velY;
      }
      
      for (int i = 0; i < snowCount; i++) {
        snowY[i] = snowY[i] + vertMax;
        // A flake or star that goes past the bottom starts again at the top of the view.
        if (snowY[i] > screenH) 
          snowY[i] = 0;
        px = snowX[i];
        offY = snowY[i];

        grp.drawLine(px, 16 + offY, px, 16 + offY+6);
      }
      
    } 
    else if (starsOn)  {
      grp.setColor(255,255,255);

      for (int i = 0; i < starCount; i++) {
        starY[i]++;
        if (starY[i] > screenH) 
          starY[i] = 0;
        px = starX[i];
        offY = starY[i];
        grp.fillRect( px, 16 + offY+1, 2, 2);
      }
    } 
   
    if (hudDirty)  {
        grp.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        hudFlash = 0;
           if(runHeld)
            hudFlash = 100;
        grp.setColor(255, hudFlash, 0);
        // The energy bar is one pixel wide per energy point.
        grp.fillRect(21, 4, player.energy, 7);
        int ow = grp.getClipX();
		int oh = grp.getClipY();
		int op = grp.getClipHeight();			
		int w = grp.getClipWidth();
	    // The digits image is a strip of 8-pixel glyphs. Shifting it left by value × 8 inside an 8
	    // × 8 clip shows one digit. Example: 3 shots draws it at x 58, so strip columns 24 to 31
	    // appear.
	    grp.clipRect(82, 5, 8, 8);
	     grp.drawImage(digits, 82 - (player.shots<<3), 5, Graphics.TOP | Graphics.LEFT);
	    grp.setClip(ow, oh, w, op);
	    grp.clipRect(103, 5, 8, 8);
	    grp.drawImage(digits, 103 - (player.lives<<3), 5, Graphics.TOP | Graphics.LEFT);
	    grp.setClip(ow, oh, w, op);
      if (player.hasKey) {
          grp.drawImage(keyIcon, 115, 2, Graphics.TOP | Graphics.LEFT);
        } 
    hudDirty = false;
    }
    
    if (effectType != 0)
    { 
     px = 0;
     
     if (effectType == 30) px = 10;
     // The score effect rises 2 pixels per frame for its 12 frames, then it is switched off.
     effectY -= 2;
     effectTimer -= 1;
     int ow = grp.getClipX();
     int oh = grp.getClipY();
     int op = grp.getClipHeight();
     int w = grp.getClipWidth();
     grp.clipRect(effectX, effectY, 10, 10);
     grp.drawImage(effectImage, effectX-px, effectY, Graphics.TOP | Graphics.LEFT);
     grp.setClip( ow, oh, w, op);
      if (effectTimer == 0) effectType = 0;
    }
   }
  
    public final void run() {
      // All frames draw into the canvas back buffer and show it with flush.
      Graphics grp = this.getBackGraphics();
      Thread curThread = Thread.currentThread();
      try {
          // stopGame clears gameThread, so this loop ends at its next check.
          while (curThread == gameThread) {
              long time0 = System.currentTimeMillis();
              if (state == 0) {
                updatePlayer();
                drawWorld(grp);
                flush();
              }
              else {
                try {
                      // Errors from a screen are printed and the loop goes on, so a failed image
                      // load does not stop the thread.
                      render(grp);
                } catch (Exception e) {
                    System.out.println("Error : " +e);
                }
              }
              
              time0 = System.currentTimeMillis() - time0;
              // Frames are paced to about 50 ms. Example: a 20 ms frame waits 30 ms, and a slower
              // frame only yields.
              if (time0 < 50) {
                synchronized(this) {
                  wait(50 - time0);
                }
              }
              else
            	  Thread.yield();
            }
              
      } catch (InterruptedException ie) { }
    }
    
    /**
     * Returns the score modulo 1000 by repeated subtraction. Example: 2345 gives 345.
     */
    private int scoreRemainder() {
    int value = score;
        while(value >= 1000) {
          value -= 1000;
        }
      return value;
    }
  
    /**
     * The left soft key toggles between play and pause. The right one pauses play, or goes from
     * pause to the title. Other states ignore both. Being synchronized, a change waits for any
     * updatePlayer call in progress.
     */
    private synchronized void softKeyPressed(boolean left, boolean right) {
      if(!left && !right)
        return;
    
     fireHeld = false;
  
    if (left) {
         if (state == 7)
           state = 0;
          else if (state == 0)
            state = 7;
          
          return;
        }
      else 
      if (right) {
         if (state == 7)
           state = 1;
         else if (state == 0)
           state = 7;
          
          return;
       }
    }
    
  public final void startGame() {
    // A new thread is started each call. The loop identifies itself by comparing with this field.
    gameThread = new Thread(this);
    gameThread.start();
  }
  
  public final void stopGame() {
    gameThread = null;
  }

    /**
     * One play frame in a fixed order: ground and gravity, ceiling, input into speed and intents,
     * vertical move, horizontal move with tile use, the thrown shot, then level scroll, hazards
     * and actors. The hazard update at the end sets the platform speed read at the start of the
     * next frame.
     */
    private synchronized void updatePlayer() {
    int w, h;
    // onGround is set when the feet are on ground this frame. Standing snaps velY, so the feet land
    // on the row boundary.
    player.onGround = hitsGroundBelow(player.getY()+velY);
    hitFlash.setVisible(false);    
      if (player.onGround)
      {
    	// Standing snaps velY so the feet stop on a band boundary. Example: Y 40, velY 4 and
    	// scrollY 0 put the feet at 68, which is 20 into its band, so velY becomes -16 and the
    	// feet end at 48.
    	velY += -wrapRow(player.getY() + velY + 24);
      } 
      else {
        velY++;
        // Falling speeds up by 1 per frame, up to 4 pixels per frame.
        if (velY > 4) velY = 4;
      }
           
      if (velY < 0)
        {
          if (hitsCeiling(player.getY() + velY))
           velY = -wrapRow(player.getY());
        }
        
    if(player.canMove) {  
      updateDiagonals();
      
      // On the frame fire is pressed, only the attack intent is set, and walking speed is left
      // unchanged that frame.
      if (!fireLatched && fireHeld) {
        fireLatched = true;
        player.wantsAttack = player.isFree();
      }
      else {
        player.wantsAttack = false;
      // Speed changes by 1 per frame toward the player's speed and decays by 1 when no side key is
      // held. At speed 3, full speed takes three frames.
      if (upLeftHeld || leftHeld) {
        if (velX > -player.speed)
          velX--;
      }
      else if (upRightHeld || rightHeld) {
        if (velX < player.speed)
          velX++;
      }
      else
        if (velX > 0)
          velX--;
        else if (velX < 0)
          velX++;
      }
   
     // Turbo ends as soon as the player is in the air, and the HUD colour returns to red.
     if (runHeld && !player.onGround) {
    	player.speed = 3;
    	runHeld = false;
    	hudDirty = true;
      }
          
     // Intent flags are cleared only on frames with no down, up or special key held.
     if(downHeld)
       player.wantsDuck = true;
     else {
       if (upLeftHeld || upRightHeld || upHeld)
         player.wantsJump = true;
       else {
       // The special key fires a projectile on the ground when shots are left and none is
       // flying. In the air it attacks instead.
       if (shootHeld) {
             // A second shot waits until the first one is gone.
             if (!cursor.isVisible()) {
             if (player.shots != 0) {
             if (player.onGround) {
                   player.wantsShoot = true;
                   cursor.spawn(player.facingRight, player.getX(), player.getY() + 7, scrollX, scrollY);
                 }
               else {
                 player.wantsAttack = true;
                }
               }
             }
           }
           else {
        	player.wantsShoot = false;
            player.wantsDuck = false;
            player.wantsJump = false;
        }
      }
    }
    }
    else
      if (velX > 0)
        {
       velX--;
       } 
      else
        if (velX < 0)
          {
       velX++;
       }
    
    // Vertical movement scrolls the world or moves the sprite, never both.
    if (velY != 0) {
      if (canScrollY()) {
        scrollY += velY;
      }
      else 
        player.move(0, velY);
    }
  
    if (player.onGround) {
      // updateGrounded may adjust the walking speed before it becomes this frame's move.
      velX = player.updateGrounded(velX, velY);
      // Riding a hazard adds its push, platformSpeed, to the walk.
      moveX = velX + player.platformSpeed;
      w = player.getX() + moveX + scrollX;
      h = player.getY() + velY + scrollY;
      
      // The body probe sits at the leading edge, x + 20 when moving right and x + 4 when moving
      // left, at the head's row after the vertical move.
      if (moveX > 0)
      	w += 20;
else
      if (moveX < 0)
      	w += 4;
      
      // A blocking tile stops the walk this frame. Pickups at that point are still used inside
      // useTile.
      if (useTile(w, h))
        velX = 0;
      else {
      if (canScrollX()) {
        scrollX += moveX;
      }
      else 
        player.move(moveX, 0);
      }
      // A jump from the ground starts rising at 11 pixels per frame.
      if(player.wantsJump)
        velY = -11;
      }
    else {
        // In the air, pickups are taken at the body centre, 12 pixels in on each axis. The result
        // is ignored, and walls are checked next.
        useTile(player.getX() + velX + 12 + scrollX, player.getY() + velY + 12 + scrollY);
        
        velX = player.updateAir(velX, velY);
        moveX = velX + player.platformSpeed;
        w = player.getX() + moveX + scrollX;
        h = player.getY() + velY + scrollY;

        if (moveX > 0)
      	w += 20;
        else
          if (moveX < 0)
      	w += 4;
        
      // Walls are tested at the head row and 24 pixels lower, so a wall at either height stops the
      // move.
      if (isSolid(w, h) || isSolid(w, h + 24))
        velX = 0;
      else {
        if (canScrollX())
          scrollX += moveX;
        else 
          player.move(moveX, 0);
        }
      }

    if (cursor.isVisible()) {
      cursor.moveTo(scrollX, scrollY);
      // advance is told whether the shot's point is solid.
      cursor.advance(isSolid(cursor.worldX, cursor.worldY));
    } 
    else if (cursor.active) {
     // When the projectile is spent, one shot is used.
     if (cursor.handleTick(player.getFrame())) {
     	player.shots -= 1;
        hudDirty = true;
      }
    }
    
    // The tile layer follows the new scroll before hazards and actors are placed against it.
    level.scrollTo(scrollX, scrollY);
    updateHazards();
    updateEnemies();
      
  }
  // a side key released shortly while up is held turns into a diagonal
  private void updateDiagonals() {
  	int interval = 10;
  
	if (rightReleased || leftReleased) {
	 // Counts frames only while a side release is recorded. At 0 there is nothing to convert.
	 inputTicks += 1;
    }
      
    if (inputTicks == 0) 
	  return;
      
    if (upHeld)  {
	 // A side key released fewer than 10 counts before up is held becomes a diagonal, and it stays
	 // one while up is held.
	 if (inputTicks < interval) {
	   if (rightReleased)
		  upRightHeld = true;
	   else if (leftReleased)
		upLeftHeld = true;
	 }
    }
    else
     {
      // Releasing up clears the diagonals and the recorded releases, ready for the next
      // combination.
      upRightHeld = false;
      upLeftHeld = false;
      leftReleased = false;
      rightReleased = false;
      inputTicks = 0;
     }
   } 
  /**
   * The score parameter hides the field of that name: it is the points for this effect. It starts
   * a 12-frame floating effect and adds the points to coin or enemy points, which the tally screen
   * moves into the score.
   */
  private void triggerEffect(int score, boolean isCoin, int posX, int posY) {
    effectType = score;
    effectX = posX;
    effectY = posY;
    effectTimer = 12;
  
    if (isCoin)
      coinCount += score;
    else
      enemyPoints += score;
  }
}
