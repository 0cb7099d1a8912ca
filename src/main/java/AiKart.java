/**
 * Simulates one kart per instance. Each frame it turns key input or an automatic path follower
 * into heading and fixed-point velocity, integrates motion, tracks track segments and laps,
 * resolves floor and side-wall contact, and triggers the held item action. Contact with an
 * ActorItem arrives through onCollide or applyHit; both route damage through takeDamage, and
 * pickups are stored in pendingAction for update to use once doAction is raised. The kind field
 * picks behaviour: kind 1 drives scene effects, kinds without bit 0x800 read keys, 2051 runs the
 * chase state machine packed in aiState, and 2050 or any drifting kart follows the lane points of
 * nextSegment. The static scratch vectors are shared by every instance and hold meaningful data
 * only within one call.
 */
public class AiKart extends Actor {

  /**
   * Frames of boost left, set to 70 by startBoost. While it is positive the kart always throttles
   * and adds boostPower to accel; when it reaches zero, kind 1 restores the light colour and field
   * of view.
   */
  public int boostTimer;
  /**
   * Frames of drift left, set to 150 by startDrift. While it is positive, keys shift lane instead
   * of steering and the automatic path follower does the turning.
   */
  public int driftTimer;
  /**
   * Frames of spin left. While it is positive takeDamage ignores hits and the body materials
   * flicker blue; respawn also sets it to 100.
   */
  public int spinTimer;
  /**
   * Red flash countdown, set to 8 by a survived hit; the flash brightness scales with it over
   * eight steps down to zero.
   */
  public int hitFlash;
  /**
   * Frames of swapped steering keys for kind 1, granted by the tier 7 pickup. The tip is cleared
   * when it runs out or the kart dies.
   */
  public int turboTimer;
  /**
   * Speed magnitude from the previous frame, which feeds the speed-dependent drag in update; it is
   * zeroed while dead.
   */
  public int bounce;
  /**
   * Fixed-point extra acceleration added while boosting; driftPower is the smaller extra added
   * while drifting instead.
   */
  public final int boostPower;
  public final int driftPower;
  /**
   * What kind 2051 chases: a shot found by nearestShot (action 16) or another kart (action 32).
   */
  public Actor target;
  /**
   * Owner of the last shot that hit a 2051 kart. It becomes the target at the next kart pick if
   * the low nibble of aiState is 1, and is then cleared.
   */
  public AiKart rival;
  // Packed AI state: bits 8-11 pick the next target, bits 4-7 the chase mode, bits 0-3 the rival flag
  public int aiState;
  /**
   * Held item, 0 for none. Set by onCollide and queueAction, then run and reset in update when
   * doAction is raised. Values 1 to 6 give boost, shot 0xe503, two projectile variants, drift and
   * spin.
   */
  public int pendingAction;
  /**
   * Climbs by one up to 20 while the dotDifference test of segmentAhead's base against facing is
   * non-negative, and falls back toward 0 while it is negative.
   */
  public int wrongWayCounter;

  /**
   * Radius and mass are kept both as float and as fixed point. Energy starts at 256, and aiState
   * starts at 256 so a hunter begins in nearest-shot search. phase gets a random start from 0 to
   * 255 so the tail lights of different karts pulse out of step.
   */
  public AiKart(float radius, float heading, int kind, float mass) {
    super(1);
    boostTimer = 0;
    driftTimer = 0;
    spinTimer = 0;
    hitFlash = 0;
    turboTimer = 0;
    boostPower = GameUtil.toFixed(0.4F);
    driftPower = GameUtil.toFixed(0.05F);
    this.radiusValue = radius;
    super.radius = GameUtil.toFixed(radius);
    super.heading = heading;
    this.kind = kind;
    super.massValue = mass;
    super.mass = GameUtil.toFixed(mass);
    super.marked = true;
    slideTimer = 0;
    score = 0;
    super.enabled = true;
    super.energy = 256;
    furthestSegment = 0;
    lapCount = 0;
    alignment = 0;
    dead = false;
    bounce = 0;
    lapStarted = false;
    useNeighbour = false;
    target = null;
    aiState = 256;
    phase = Main.random.nextInt() & 0xff;
  }

  /**
   * Runs one full update with the kart enabled so that mesh and segment state refresh, then zeroes
   * position and velocity and restores the previous enabled flag. The zeroing must follow the
   * update, because update itself moves the kart.
   */
  public void resetMotion() {
    boolean enabled = super.enabled;
    super.enabled = true;
    update();
    super.position[0] = super.position[1] = (super.position[2] = 0);
    super.velocity[0] = super.velocity[1] = (super.velocity[2] = 0);
    super.enabled = enabled;
  }

  /**
   * Drops the target and rival references after the base cleanup, so a disposed kart keeps no
   * links to other actors.
   */
  public void dispose() {
    super.dispose();
    target = null;
    rival = null;
  }

  /**
   * furthestSegment restarts from the new segment, so lap progress counts from here. alignment is
   * recomputed against segmentAhead as it stands after the base call.
   */
  public void setSegment(int segment) {
    super.setSegment(segment);
    furthestSegment = super.segment;
    alignment = GameUtil.dotDifference(super.position, LevelLoader.segments[super.segmentAhead].direction, LevelLoader.segments[super.segmentAhead].base);
  }

  /**
   * Returns false and changes nothing when segment is past the last index. pos 0, 1 or 2 starts
   * from lightLeft, base or lightRight; any other value keeps the current position as the start.
   * offset is then added along lateral, normal and direction in fixed point.
   */
  public boolean placeOnSegment(int segment, int offset[], int pos) {
    if(segment < LevelLoader.segments.length) {
      setSegment(segment);
      nextSegment = super.segmentAhead;
      lane = 1;
      switch(pos) {
        case 0: // '\0'
          super.position[0] = LevelLoader.segments[segment].lightLeft[0];
          super.position[1] = LevelLoader.segments[segment].lightLeft[1];
          super.position[2] = LevelLoader.segments[segment].lightLeft[2];
          break;

        case 1: // '\001'
          super.position[0] = LevelLoader.segments[segment].base[0];
          super.position[1] = LevelLoader.segments[segment].base[1];
          super.position[2] = LevelLoader.segments[segment].base[2];
          break;

        case 2: // '\002'
          super.position[0] = LevelLoader.segments[segment].lightRight[0];
          super.position[1] = LevelLoader.segments[segment].lightRight[1];
          super.position[2] = LevelLoader.segments[segment].lightRight[2];
          break;
      }
      GameUtil.addScaledFixed(super.position, LevelLoader.segments[segment].lateral, offset[0], super.position);
      GameUtil.addScaledFixed(super.position, LevelLoader.segments[segment].normal, offset[1], super.position);
      GameUtil.addScaledFixed(super.position, LevelLoader.segments[segment].direction, offset[2], super.position);
      // Measures the height above the floor quad between this segment and segmentAhead, and writes
      // the floor normal into scratchVector. The next line moves along that normal by offset[1]
      // minus this height, leaving the kart offset[1] above the floor; a height of 5 with
      // offset[1] of 2 moves it by -3.
      int heightDiff = (int)(GameUtil.intersectSegment(super.position, LevelLoader.segments[super.segment].toNext, LevelLoader.segments[super.segment].left, LevelLoader.segments[super.segmentAhead].left, LevelLoader.segments[super.segment].right, LevelLoader.segments[super.segmentAhead].right, scratchVector) >> 16);
      GameUtil.addScaledFixed(super.position, scratchVector, offset[1] - heightDiff, super.position);
      super.sceneMesh.materials[4].setColor(0x2c00, 0);
      super.sceneMesh.materials[5].setColor(0x2c00, 0);
      // Random tail-light pulse speed from 16 to 23, subtracted from phase each frame in update.
      phaseStep = 16 + (Main.random.nextInt() & 7);
      return true;
    } else {
      return false;
    }
  }

  /**
   * accel is scaled by the speed stat over 256 unless skipScale is set, so a stat of 192 gives
   * 75%. steerRate is always scaled by the handling stat, and armour sets both maxEnergy and
   * current energy. setDifficulty overwrites accel and steerRate outright, so calling it after
   * this method discards the model scaling.
   */
  public void setModel(int index, boolean skipScale) {
    modelIndex = index;
    if(!skipScale) {
      accel = (int)((long)accel * (long)MainCanvas.podSpeedStats[index] >> 8);
    }
    steerRate = (steerRate * (float)MainCanvas.podHandlingStats[index]) / 256F;
    maxEnergy = MainCanvas.podArmourStats[index];
    super.energy = maxEnergy;
  }

  /**
   * Level is capped at 6 but not raised from below. Level 6 gives accel 0.775, steerRate 2.0 and a
   * path reach built from 1200; level 0 gives 0.625, 1.7 and 600. pathLimit gets an extra shift of
   * 16 and is compared against lengthSquaredFixed in update.
   */
  public void setDifficulty(int level) {
    if(level > 6) {
      level = 6;
    }
    accel = GameUtil.toFixed(0.625F + 0.025F * (float)level);
    steerRate = 1.7F + 0.05F * (float)level;
    pathLimit = ((long)GameUtil.toFixed(((float)(600 + 100 * level))) << 16);
  }

  /**
   * Any kind gets 70 frames of boost. Only kind 1 also plays event 5, tints the light unless a
   * flash is running, and widens the field of view to 80; update sets it back to 60 when the boost
   * ends.
   */
  public void startBoost() {
    boostTimer = 70;
    if(kind == 1) {
      GameScene.playEvent(5, null);
      if(GameScene.flashTimer == 0) {
        GameScene.lightColor = 0xffc0c0;
      }
      GameScene.fovTarget = 80F;
    }
  }

  /**
   * Only kind 1 drifts. It re-centres to lane 1 and aims nextSegment at the following segment,
   * wrapping to 0, so the path follower in update has a valid point to steer at for the 150
   * frames.
   */
  public void startDrift() {
    if(kind == 1) {
      lane = 1;
      driftTimer = 150;
      nextSegment = super.segment + 1;
      if(nextSegment >= LevelLoader.segments.length) {
        nextSegment = 0;
      }
    }
  }

  /**
   * Starts 100 frames of damage immunity and cancels any red hit flash, so the blue spin glow
   * shows instead.
   */
  public void startSpin() {
    spinTimer = 100;
    hitFlash = 0;
  }

  /**
   * Tints body materials 1 to 3; materials 4 and 5 are recoloured every frame in update for engine
   * and tail-light glow.
   */
  public void setRgb(int color1, int color2, int color3) {
    super.sceneMesh.materials[1].setColor(3072, color1);
    super.sceneMesh.materials[2].setColor(3072, color2);
    super.sceneMesh.materials[3].setColor(3072, color3);
  }

  /**
   * Splash damage scaled by how deep the kart is in the sprite's reach: half the glow always, plus
   * the other half times remaining over collisionDepth. With depth 100, sharedDepth 40 and glow
   * 20, remaining is 60 and damage is 10 + 600/100 = 16. No damage is dealt when sharedDepth
   * reaches collisionDepth or glow is not positive. The owner earns 5 for a kill and 1 otherwise,
   * but nothing for hitting its own kart.
   */
  public void applyHit(ActorItem sprite, int collisionDepth, int sharedDepth) {
    if(collisionDepth > 0) {
      long remaining = (long)collisionDepth - (long)sharedDepth;
      // The stage is set whenever collisionDepth is positive, even if no damage follows.
      sprite.stage = 1;
      long glow = sprite.getGlow();
      long value = glow / 2L + (remaining * glow / 2L) / (long)collisionDepth;
      if(remaining > 0L && glow > 0L) {
        boolean died = takeDamage((int)value);
        if(sprite.target != this && sprite.target != null) {
          if(died) {
            sprite.target.score += 5;
          } else {
            sprite.target.score++;
          }
          // When kart 0 owns the sprite and another kart was hit, a kill shows the tip and a
          // survived hit shows the remark.
          if(this != GameScene.sprites[0] && sprite.target == GameScene.sprites[0]) {
            if(died) {
              GameScene.showTip();
            } else {
              GameScene.showRemark();
            }
          }
        }
      }
    }
  }

  /**
   * Type bit 0x100 deals the sprite's glow as damage unless the kart is spinning. Bit 0x200 is a
   * pickup whose tier becomes pendingAction, and a sprite may carry both bits. sprite.onContact
   * runs last in every case.
   */
  public void onCollide(ActorItem sprite) {
    if((sprite.type & 0x100) != 0) {
      if(spinTimer == 0) {
        boolean died = takeDamage(sprite.getGlow());
        if(sprite.target != this && sprite.target != null) {
          if(died) {
            sprite.target.score += 5;
          } else {
            sprite.target.score++;
          }
        }
        // A hit by kart 0 on any other kart shows the tip on a kill and the remark otherwise.
        if(this != GameScene.sprites[0] && sprite.target == GameScene.sprites[0]) {
          if(died) {
            GameScene.showTip();
          } else {
            GameScene.showRemark();
          }
        }
      }
      // A hunter struck by another kart's shot writes 1 into the low nibble of aiState and
      // remembers the shooter, so its next kart pick in update chases that shooter.
      if(kind == 2051 && sprite.target != this) {
        aiState = aiState & 0xfff0 | ACTION_BOOST;
        rival = sprite.target;
      }
    }
    if((sprite.type & 0x200) != 0) {
      if(kind == 1) {
        GameScene.playEvent(0, null);
      }
      // Tiers map to actions as 1→2, 2→3, 3→4, 4→1, 5→5 and 6→6. Unknown tiers clear the held
      // item, while tier 7 leaves it untouched.
      switch(sprite.tier) {
        case 1: // '\001'
          pendingAction = 2;
          break;

        case 2: // '\002'
          pendingAction = 3;
          break;

        case 3: // '\003'
          pendingAction = 4;
          break;

        case 4: // '\004'
          pendingAction = 1;
          break;

        case 5: // '\005'
          pendingAction = 5;
          break;

        case 6: // '\006'
          pendingAction = 6;
          break;

        case 7: // '\007'
          // Tier 7 has a random effect for kind 1 only. Choice 0 flashes the light. Choice 1 swaps
          // the steering keys for 100 frames when Level.pickups is positive, and flashes
          // otherwise. Choices 2 and 3 flash with the argument Level.pickups > 1.
          if(kind == 1) {
            int choice = Main.random.nextInt() & 3;
            if(choice == 0) {
              GameScene.flashLight(false);
            } else
            if(choice == 1) {
              if(Level.pickups > 0) {
                turboTimer = 100;
                GameScene.showCountdownWarning();
              } else {
                GameScene.flashLight(false);
              }
            } else
            if(choice > 1) {
              GameScene.flashLight(Level.pickups > 1);
            }
          }
          break;

        default:
          pendingAction = 0;
          break;
      }
      // The pickup light burst for kind 1 is halved while a flash is already running.
      if(kind == 1) {
        if(GameScene.flashTimer == 0) {
          GameScene.lightIntensity = 2.0F;
        } else {
          GameScene.lightIntensity = 1.0F;
        }
      }
    }
    sprite.onContact(this);
  }

  /**
   * Returns true only on the hit that empties energy; zero or negative amounts, and any hit during
   * a spin, do nothing. A kill stops all timers, hides and disables the kart, costs one point but
   * never goes below 0, explodes it, and starts a 40-frame respawn countdown handled in update.
   */
  public boolean takeDamage(int amount) {
    if(amount > 0 && spinTimer == 0) {
      super.energy -= amount;
      if(super.energy <= 0) {
        super.energy = 0;
        dead = true;
        boostTimer = 0;
        driftTimer = 0;
        spinTimer = 0;
        if(kind == 1) {
          if(turboTimer > 0) {
            turboTimer = 0;
            GameScene.clearTip();
          }
          if(GameScene.flashTimer > 0) {
            GameScene.resetLight();
          }
        }
        super.enabled = false;
        super.sceneMesh.active = false;
        if(score > 0) {
          score--;
        }
        GameScene.explode(this);
        respawnTimer = 40;
        return true;
      }
      hitFlash = 8;
    }
    return false;
  }

  /**
   * Steering and driving change state only while bit 0x80 of GameScene.gameState is set. Heading,
   * glow, segment tracking and the mesh update run regardless.
   */
  public void update() {
    super.update();
    // While dead only the countdown runs. At 0 the kart returns where it stands, with full energy,
    // zero velocity, no item and 100 frames of spin immunity.
    if(dead) {
      respawnTimer--;
      bounce = 0;
      if(respawnTimer <= 0) {
        dead = false;
        super.enabled = true;
        super.sceneMesh.active = true;
        super.energy = maxEnergy;
        slideTimer = 0;
        super.velocity[0] = super.velocity[1] = (super.velocity[2] = 0);
        spinTimer = 100;
        hitFlash = 0;
        pendingAction = 0;
      }
      return;
    }
    // A kart that is disabled but not dead is frozen here; resetMotion enables it temporarily to
    // get past this check.
    if(!super.enabled) {
      return;
    }
    boolean hasNearby = false;
    boolean goForward = false;
    boolean doAction = false;
    if((GameScene.gameState & 0x80) != 0) {
      // Keys drive only kinds without bit 0x800; kinds 2050 and 2051 go straight to the AI below.
      if((kind & 0x800) == 0) {
        if(GameUtil.dotDifference(LevelLoader.segments[super.segmentAhead].base, super.facing, super.position) < 0) {
          if(wrongWayCounter > 0) {
            wrongWayCounter--;
          }
        } else
        if(wrongWayCounter < 20) {
          wrongWayCounter++;
        }
        // Outside a drift, keys 0 and 1 turn by steerRate, swapped while turboTimer runs. Throttle
        // is always on during a boost. Otherwise holding key 3 accelerates, or, with
        // settingsBools[11] set, releasing key 3 does.
        if(driftTimer == 0) {
          if(turboTimer > 0) {
            turboTimer--;
            if(turboTimer == 0) {
              GameScene.clearTip();
            }
            if(GameUtil.isKeyIndexHeld(0)) {
              super.turnRate -= steerRate;
            }
            if(GameUtil.isKeyIndexHeld(1)) {
              super.turnRate += steerRate;
            }
          } else
          {
            if(GameUtil.isKeyIndexHeld(0)) {
              super.turnRate += steerRate;
            }
            if(GameUtil.isKeyIndexHeld(1)) {
              super.turnRate -= steerRate;
            }
          }
          if(boostTimer > 0) {
            goForward = true;
          } else
          if(Setup.settingsBools[11]) {
            if(!GameUtil.isKeyIndexHeld(3)) {
              goForward = true;
            }
          } else
          if(GameUtil.isKeyIndexHeld(3)) {
            goForward = true;
          }
        } else
        {
          // During a drift, keys 0 and 1 move the lane within 0 to 2 instead of turning, one step
          // for each frame they are held.
          if(GameUtil.isKeyIndexHeld(0) && lane > 0) {
            lane--;
          }
          if(GameUtil.isKeyIndexHeld(1) && lane < 2) {
            lane++;
          }
          driftTimer--;
        }
        if(GameUtil.isKeyIndexPressed(2)) {
          doAction = true;
        }
      }
      // Outside a drift only kind 2051 has work here. Kind 2050 and any drifting kart take the
      // path-following branch below.
      if(kind != 2050 && driftTimer <= 0) {
        if(kind == 2051) {
          // aiState 0x210, for example, splits into chooseMode 0x200, action 0x10 and state 0; the
          // three parts are packed back together at the end.
          int chooseMode = aiState & 0xf00;
          int action = aiState & 0xf0;
          int state = aiState & 0xf;
          // Mode 256 searches for the nearest shot, but only while no item is held. Once a shot is
          // found the kart switches to action 16 with mode 0, which stops the search from
          // repeating.
          if(chooseMode == 256) {
            if(pendingAction == 0) {
              ActorItem sprite = GameScene.nearestShot(super.segment);
              if(sprite != null) {
                target = sprite;
                forward = GameUtil.isWithinHalfRange(super.segment, target.segment, LevelLoader.segments.length);
                opposite = sprite.segment;
                edgeFraction = sprite.spareCounter;
                // nextSegment steps one segment in the chosen direction and wraps at both ends of
                // the track.
                nextSegment = super.segment + (forward ? 1 : -1);
                if(nextSegment >= LevelLoader.segments.length) {
                  nextSegment = 0;
                }
                if(nextSegment < 0) {
                  nextSegment = LevelLoader.segments.length - 1;
                }
                action = 16;
                chooseMode = 0;
              }
            }
          } else
          if(chooseMode == 512) {
            // Mode 512 picks a kart: the remembered rival if state is 1, otherwise a random one of
            // sprites 0 to 3. If the random pick is this kart, it moves on to the next index.
            if(state == 1 && rival != null) {
              state = 0;
              target = rival;
              rival = null;
            } else
            {
              int index = Main.randomAlt.nextInt() & 3;
              if(GameScene.sprites[index] == this) {
                index = index + 1 & 3;
              }
              target = GameScene.sprites[index];
            }
            forward = GameUtil.isWithinHalfRange(super.segment, ((Actor) (target)).segment, LevelLoader.segments.length);
            opposite = ((Actor) (target)).segment;
            edgeFraction = 1;
            nextSegment = super.segment + (forward ? 1 : -1);
            if(nextSegment >= LevelLoader.segments.length) {
              nextSegment = 0;
            }
            if(nextSegment < 0) {
              nextSegment = LevelLoader.segments.length - 1;
            }
            action = 32;
            chooseMode = 0;
          }
          if(action == 16 || action == 32) {
            // When the target has become disabled, the search restarts: mode 512 if the kart holds
            // item 2, otherwise mode 256.
            if(target != null && !((Actor) (target)).enabled) {
              if(pendingAction != ACTION_DRIFT) {
                chooseMode = 256;
              } else {
                chooseMode = 512;
              }
              action = 0;
            }
            // Any held item other than 0 or 2 is used at once while chasing.
            if(pendingAction != ACTION_IDLE && pendingAction != ACTION_DRIFT) {
              doAction = true;
            }
            int followDir[] = {
              0, 0, 0
            };
            int followLeft[] = {
              0, 0, 0
            };
            int dirLeft[];
            // The aim point is the next segment's lightLeft, base or lightRight for lane 0, 1 or
            // 2.
            if(lane == 1) {
              dirLeft = LevelLoader.segments[nextSegment].base;
            } else
            if(lane == 2) {
              dirLeft = LevelLoader.segments[nextSegment].lightRight;
            } else
            {
              dirLeft = LevelLoader.segments[nextSegment].lightLeft;
            }
            GameUtil.subtractFixed(dirLeft, super.position, followDir);
            // The vertical difference is dropped, so only the horizontal distance to the aim point
            // counts.
            followDir[1] = 0;
            // The kart advances when its squared distance to the aim point is under pathLimit, or
            // when the aim is its own segment. Toward a shot (actorType 2) it keeps stepping in
            // the stored direction; toward a kart it recomputes the direction from that kart's
            // current segment.
            if(GameUtil.lengthSquaredFixed(followDir) < pathLimit || nextSegment == super.segment) {
              if(target.actorType == 2) {
                if(forward) {
                  nextSegment++;
                } else
                {
                  nextSegment--;
                }
              } else
              {
                forward = GameUtil.isWithinHalfRange(super.segment, ((Actor) (target)).segment, LevelLoader.segments.length);
                opposite = ((Actor) (target)).segment;
                edgeFraction = 1;
                nextSegment = super.segment + (forward ? 1 : -1);
              }
              if(nextSegment >= LevelLoader.segments.length) {
                nextSegment = 0;
              }
              if(nextSegment < 0) {
                nextSegment = LevelLoader.segments.length - 1;
              }
              // Lane choice by curvature: a sideAngle beyond steerDeadzone picks lane 2 or 1 when
              // moving forward and 0 when moving backward, otherwise the centre. The lane moves by
              // at most one each time the kart advances.
              if((kind & 0x800) != 0) {
                boolean avoidCollision = true;
                int desiredLane;
                if(LevelLoader.segments[nextSegment].sideAngle < -steerDeadzone) {
                  desiredLane = forward ? 2 : 0;
                } else
                if(LevelLoader.segments[nextSegment].sideAngle > steerDeadzone) {
                  desiredLane = forward ? 1 : 0;
                } else
                {
                  desiredLane = 1;
                }
                if(desiredLane < lane) {
                  lane--;
                } else
                if(desiredLane > lane) {
                  lane++;
                }
              }
              if(lane == 1) {
                dirLeft = LevelLoader.segments[nextSegment].base;
              } else
              if(lane == 2) {
                dirLeft = LevelLoader.segments[nextSegment].lightRight;
              } else
              {
                dirLeft = LevelLoader.segments[nextSegment].lightLeft;
              }
            }
            // When the aim point tests positive against facing, the kart turns by steerRate plus
            // 0.5 without throttle. Otherwise the side axis from facing × up decides: it turns
            // only when the lateral offset exceeds sideThreshold (3.5), and it throttles.
            if(GameUtil.dotDifference(dirLeft, super.facing, super.position) > 0) {
              super.turnRate += steerRate + 0.5F;
            } else
            {
              int angle[] = {
                0, 0, 0
              };
              GameUtil.crossFixed(super.facing, GameUtil.FIXED_UNIT_Y, angle);
              int dot = GameUtil.dotDifference(dirLeft, angle, super.position);
              if(dot > sideThreshold) {
                super.turnRate += steerRate;
              } else
              if(dot < -sideThreshold) {
                super.turnRate -= steerRate;
              }
              goForward = true;
            }
            // A kart chase ends on contact. With state not 1, any other of the four karts sharing
            // a segment bit counts; with state 1, only the target does. Contact triggers the held
            // item and returns to mode 256.
            if(action == 32) {
              if(state != 1) {
                for(int i = 0; i < 4; i++) {
                  if(GameScene.sprites[i] != this && (GameScene.sprites[i].segmentMask & segmentMask) != 0L) {
                    doAction = true;
                    chooseMode = 256;
                    action = 0;
                  }
                }

              } else
              if((segmentMask & target.segmentMask) != 0L) {
                doAction = true;
                chooseMode = 256;
                action = 0;
              }
            }
          }
          // The low nibble keeps the value set by onCollide until a rival has been taken, after
          // which it is 0.
          aiState = chooseMode | action | state;
        }
      } else
      {
        // Path follower for 2050 and for drifting karts. It uses the same aim-point scheme, but
        // always advances forward one segment and wraps to 0.
        int followDir[] = {
          0, 0, 0
        };
        int followLeft[] = {
          0, 0, 0
        };
        int dirLeft[];
        if(lane == 1) {
          dirLeft = LevelLoader.segments[nextSegment].base;
        } else
        if(lane == 2) {
          dirLeft = LevelLoader.segments[nextSegment].lightRight;
        } else
        {
          dirLeft = LevelLoader.segments[nextSegment].lightLeft;
        }
        GameUtil.subtractFixed(dirLeft, super.position, followDir);
        followDir[1] = 0;
        if(GameUtil.lengthSquaredFixed(followDir) < pathLimit || nextSegment == super.segment) {
          nextSegment++;
          if(nextSegment >= LevelLoader.segments.length) {
            nextSegment = 0;
          }
          if((kind & 0x800) != 0) {
            // 256 lies further than 2 from every lane, so without useNeighbour the check below
            // always falls through to choosing from traffic or curvature. itemAt can supply a lane
            // within 2 of the current one, which is then used directly.
            int desiredLane = 256;
            boolean avoidCollision = true;
            if(useNeighbour) {
              desiredLane = GameScene.itemAt(nextSegment);
            }
            if(Math.abs(desiredLane - lane) <= 2) {
              desiredLane = desiredLane;
            } else
            {
              AiKart prev = GameScene.racerAhead(this);
              if(prev != null) {
                hasNearby = true;
              }
              // When the kart from racerAhead also has bit 0x800 and shares a segment bit: if both
              // are in lane 1 this kart goes randomly to 0 or 2; if this kart is off-centre it
              // stays put; if the other is off-centre this kart returns to the middle. Otherwise
              // curvature chooses lane 2, 0 or 1.
              if(prev != null && (prev.kind & 0x800) != 0 && (prev.segmentMask & segmentMask) != 0L) {
                if(prev.lane == 1) {
                  if(lane == 1) {
                    desiredLane = (Main.randomAlt.nextInt() & 1) != 0 ? 2 : 0;
                  } else
                  {
                    desiredLane = lane;
                  }
                } else
                {
                  desiredLane = 1;
                }
              } else
              if(LevelLoader.segments[nextSegment].sideAngle < -steerDeadzone) {
                desiredLane = 2;
              } else
              if(LevelLoader.segments[nextSegment].sideAngle > steerDeadzone) {
                desiredLane = 0;
              } else
              {
                desiredLane = 1;
              }
            }
            // The lane changes by at most one for each segment reached.
            if(desiredLane < lane) {
              lane--;
            } else
            if(desiredLane > lane) {
              lane++;
            }
          }
          if(lane == 1) {
            dirLeft = LevelLoader.segments[nextSegment].base;
          } else
          if(lane == 2) {
            dirLeft = LevelLoader.segments[nextSegment].lightRight;
          } else
          {
            dirLeft = LevelLoader.segments[nextSegment].lightLeft;
          }
        }
        if(GameUtil.dotDifference(dirLeft, super.facing, super.position) > 0) {
          super.turnRate += steerRate + 0.5F;
        } else
        {
          int angle[] = {
            0, 0, 0
          };
          GameUtil.crossFixed(super.facing, GameUtil.FIXED_UNIT_Y, angle);
          int dot = GameUtil.dotDifference(dirLeft, angle, super.position);
          if(dot > sideThreshold) {
            super.turnRate += steerRate;
          }
          if(dot < -sideThreshold) {
            super.turnRate -= steerRate;
          }
          goForward = true;
        }
        // Kinds other than 1 use items automatically: a boost only when not already boosting,
        // nothing when empty, and any other item right away.
        if(kind != 1) {
          switch(pendingAction) {
            case 0: // '\0'
              break;

            case 1: // '\001'
              if(boostTimer <= 0) {
                doAction = true;
              }
              break;

            case 2: // '\002'
              if(hasNearby) {
              }
              doAction = true;
              break;

            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            default:
              doAction = true;
              break;
          }
        }
      }
    }
    // Sliding after a hard contact blocks throttle until slideTimer runs out.
    if(slideTimer > 0) {
      slideTimer--;
      goForward = false;
    }
    if(boostTimer > 0) {
      boostTimer--;
      if(boostTimer <= 0 && kind == 1) {
        if(GameScene.flashTimer == 0) {
          GameScene.lightColor = 0xffffff;
        }
        GameScene.fovTarget = 60F;
      }
    }
    // Engine glow: throttling adds 32 per frame up to 192, plus a random 0 to 63, so it peaks at
    // 255. Coasting fades it by 8 per frame.
    int engine = 0;
    if(goForward) {
      rumble += 32;
      if(rumble > 192) {
        rumble = 192;
      }
      engine = rumble + (Main.random.nextInt() & 0x3f);
    } else
    {
      rumble -= 8;
      if(rumble < 0) {
        rumble = 0;
      }
      engine = rumble;
    }
    super.sceneMesh.materials[4].setColor(0x1000, GameUtil.blendColor(0, 0xefa0ff, engine));
    // The spin flicker uses an intensity of 64 to 127 on every body material except 4 and 5, and 0
    // on the last frame so the colour resets.
    if(spinTimer > 0) {
      engine = 0;
      spinTimer--;
      if(spinTimer > 0) {
        engine = 64 + (Main.random.nextInt() & 0x3f);
      }
      for(int i = 0; i < super.sceneMesh.materials.length; i++) {
        if(i != 4 && i != 5) {
          super.sceneMesh.materials[i].setColor(0x1000, GameUtil.blendColor(0, 0x50a0e0, engine));
        }
      }

    } else
    if(hitFlash > 0) {
      // Red flash intensity is ((128 to 191) × hitFlash) >> 3, so it is full at 8 and 0 when
      // hitFlash is 1, which clears the colour on the last frame.
      engine = 0;
      if(hitFlash > 1) {
        engine = ((128 + (Main.random.nextInt() & 0x3f)) * hitFlash) >> 3;
      }
      hitFlash--;
      for(int i = 0; i < super.sceneMesh.materials.length; i++) {
        if(i != 4 && i != 5) {
          super.sceneMesh.materials[i].setColor(0x1000, GameUtil.blendColor(0, 0xf04040, engine));
        }
      }

    }
    // Tail-light pulse: phase falls by phaseStep each frame and jumps back to 256 once it goes
    // negative.
    phase -= phaseStep;
    if(phase < 0) {
      phase = 256;
    }
    super.sceneMesh.materials[5].setColor(0x1000, GameUtil.blendColor(0, 0xff3030, phase));
    // Heading stays in degrees from 0 to 360. facing is rebuilt from it as fixed-point sin and cos
    // on x and z; facing[1] is not touched here.
    super.heading += super.turnRate;
    if(super.heading > 360F) {
      super.heading -= 360F;
    }
    if(super.heading < 0.0F) {
      super.heading += 360F;
    }
    float rad = (super.heading * 3.1415927F) / 180F;
    super.facing[0] = GameUtil.toFixed((float) Math.sin(rad));
    super.facing[2] = GameUtil.toFixed((float) Math.cos(rad));
    if((GameScene.gameState & 0x80) != 0) {
      if(goForward) {
        // Throttle adds accel along facing, plus boostPower when boosting or else driftPower when
        // drifting.
        int accelPower = accel;
        if(boostTimer > 0) {
          accelPower += boostPower;
        } else if(driftTimer > 0) {
          accelPower += driftPower;
        }
        super.velocity[0] += GameUtil.mulFixed(super.facing[0], accelPower);
        super.velocity[2] += GameUtil.mulFixed(super.facing[2], accelPower);
      }
      super.velocity[1] -= GameScene.gravityFixed;
      GameUtil.addFixed(super.position, super.velocity, super.position);
      // Drag grows with the previous frame's speed: velocity is scaled by 0.92 minus 0.01 × speed,
      // so a speed of 2 keeps 90%. turnRate decays to 75% each frame, so turning dies away without
      // input.
      int bobForce = GameUtil.mulFixed(bobScale, bounce);
      GameUtil.scaleFixed(super.velocity, heightTarget - bobForce, super.velocity);
      super.turnRate *= 0.75F;
      bounce = GameUtil.lengthFixed(super.velocity);
    }
    // A non-positive test against segmentAhead moves the kart on to the next segment, after which
    // alignment is set to a large positive value.
    alignment = GameUtil.dotDifference(super.position, LevelLoader.segments[super.segmentAhead].direction, LevelLoader.segments[super.segmentAhead].base);
    if(alignment <= 0) {
      alignment = 0x7f0000;
      super.previousSegment = super.segment;
      super.segment++;
      // furthestSegment follows only steps taken from exactly the furthest point, so backing up or
      // skipping a segment stops lap progress.
      if(furthestSegment < super.segment && super.segment - 1 == furthestSegment) {
        furthestSegment = super.segment;
      }
      // The first time the kart crosses the end of the track, lap timing starts. A crossing with
      // furthestSegment equal to the segment count counts a lap, flashes the screen and stores the
      // lap time, capped at 599999. lapCompleted is reported only from the second counted lap
      // onward.
      if(super.segment >= LevelLoader.segments.length) {
        super.segment = 0;
        if(!lapStarted) {
          lapStarted = true;
          lapStartTime = GameScene.getRaceTime();
          GameScene.setLapStart(lapStartTime);
        }
        if(furthestSegment == LevelLoader.segments.length) {
          lapCount++;
          furthestSegment = 0;
          GameScene.flashAlpha = 256;
          GameScene.flashColor = 0xffffff;
          lapTime = GameScene.getRaceTime() - lapStartTime;
          if(lapTime >= 600000L) {
            lapTime = 599999L;
          }
          lapStartTime = GameScene.getRaceTime();
          if(kind == 1) {
            GameScene.playEvent(3, null);
          }
          if(lapCount > 1) {
            GameScene.lapCompleted(lapTime, this);
          }
        }
      }
      super.segmentAhead = super.segment + 1;
      if(super.segmentAhead >= LevelLoader.segments.length) {
        super.segmentAhead = 0;
      }
    }
    // A positive test against the current segment's base steps the kart back one segment, wrapping
    // below 0, with previousSegment set one further back.
    if(GameUtil.dotDifference(super.position, LevelLoader.segments[super.segment].direction, LevelLoader.segments[super.segment].base) > 0) {
      super.segmentAhead = super.segment;
      super.segment--;
      if(super.segment < 0) {
        super.segment = LevelLoader.segments.length - 1;
      }
      super.previousSegment = super.segment - 1;
      if(super.previousSegment < 0) {
        super.previousSegment = LevelLoader.segments.length - 1;
      }
    }
    if((GameScene.gameState & 0x80) != 0) {
      int pushOff[] = {
        0, 0, 0
      };
      int pushAway = 0;
      int wallNormal[] = {
        0, 0, 0
      };
      boolean hitWall = false;
      // scratchVector receives the floor normal and scratchVector2 the floor point below the kart;
      // both are used again further down.
      int height = (int)(GameUtil.intersectSegment(super.position, LevelLoader.segments[super.segment].toNext, LevelLoader.segments[super.segment].left, LevelLoader.segments[super.segmentAhead].left, LevelLoader.segments[super.segment].right, LevelLoader.segments[super.segmentAhead].right, AiKart.scratchVector) >> 16);
      GameUtil.addScaledFixed(super.position, AiKart.scratchVector, -height, AiKart.scratchVector2);
      // When the kart sits less than its radius above the floor, a push of radius minus height
      // along the normal is queued.
      if(height < super.radius) {
        GameUtil.addScaledFixed(wallNormal, AiKart.scratchVector, super.radius - height, wallNormal);
        pushAway++;
      }
      int off = GameUtil.dotDifference(super.position, LevelLoader.segments[super.segment].horizontal, LevelLoader.segments[super.segment].base);
      // Beyond width minus radius from the centre line, the outer wall quad on that side is
      // tested, and a push along its normal is queued when the kart is within its radius of the
      // wall.
      if(off > LevelLoader.segments[super.segment].width - super.radius) {
        int wallDistance = (int)(GameUtil.intersectSegment(super.position, LevelLoader.segments[super.segment].toNext, LevelLoader.segments[super.segment].leftOuter, LevelLoader.segments[super.segmentAhead].leftOuter, LevelLoader.segments[super.segment].left, LevelLoader.segments[super.segmentAhead].left, pushOff) >> 16);
        if(wallDistance < super.radius) {
          GameUtil.addScaledFixed(wallNormal, pushOff, super.radius - wallDistance, wallNormal);
          pushAway++;
          hitWall = true;
        }
      } else
      if(off < -(LevelLoader.segments[super.segment].width - super.radius)) {
        int wallDistance = (int)(GameUtil.intersectSegment(super.position, LevelLoader.segments[super.segment].toNext, LevelLoader.segments[super.segment].right, LevelLoader.segments[super.segmentAhead].right, LevelLoader.segments[super.segment].rightOuter, LevelLoader.segments[super.segmentAhead].rightOuter, pushOff) >> 16);
        if(wallDistance < super.radius) {
          GameUtil.addScaledFixed(wallNormal, pushOff, super.radius - wallDistance, wallNormal);
          pushAway++;
          hitWall = true;
        }
      }
      if(pushAway > 0) {
        // Queued pushes are scaled with divFixed(1, pushAway) and added to both velocity and
        // position.
        GameUtil.scaleFixed(wallNormal, GameUtil.divFixed(1, pushAway), wallNormal);
        GameUtil.addFixed(super.velocity, wallNormal, super.velocity);
        GameUtil.addFixed(super.position, wallNormal, super.position);
        // Being more than 3.5 above the floor during a contact costs 2 energy and brakes by 1 −
        // 0.01 × (height − 3.5), never below 0.95; a height of 6 keeps 97.5%. Above 7 the kart
        // also slides for 20 frames.
        if(height > tiltThreshold) {
          takeDamage(2);
          if(height > tiltLimit) {
            slideTimer = 20;
          }
          int scale = 0x10000 - GameUtil.mulFixed(height - tiltThreshold, steerEpsilon);
          if(scale < minScale) {
            scale = minScale;
          }
          GameUtil.scaleFixed(super.velocity, scale, super.velocity);
        }
      }
      int wallTop[] = {
        0, 0, 0
      };
      // wallTop sits 3.5 above the floor point along the normal. A positive penetration past it is
      // split: 25% is added to position and 75% to velocity along the normal.
      GameUtil.addScaledFixed(AiKart.scratchVector2, AiKart.scratchVector, tiltThreshold, wallTop);
      int penetration = GameUtil.dotDifference(super.position, AiKart.scratchVector, wallTop);
      float targetPitch = 0.0F;
      if(penetration > 0) {
        GameUtil.addScaledFixed(super.position, AiKart.scratchVector, GameUtil.mulFixed(0x10000 - blendAmount, penetration), super.position);
        GameUtil.addScaledFixed(super.velocity, AiKart.scratchVector, GameUtil.mulFixed(blendAmount, penetration), super.velocity);
        // The target pitch is 30 degrees times the component of facing along the normal. Without
        // penetration the local target stays 0, so pitch eases back to flat at 2 degrees per
        // frame.
        this.targetPitch = 30F * GameUtil.fixedToFloat(GameUtil.dotFixed(super.facing, AiKart.scratchVector));
        targetPitch = this.targetPitch;
      }
      if(pitch != targetPitch) {
        if(pitch < targetPitch) {
          pitch += 2.0F;
          if(pitch > targetPitch) {
            pitch = targetPitch;
          }
        } else
        {
          pitch -= 2.0F;
          if(pitch < targetPitch) {
            pitch = targetPitch;
          }
        }
      }
      // Runs the held item and always clears it afterwards; item 0 just clears.
      if(doAction) {
        if(pendingAction == 3) {
          GameScene.fireProjectile(0x7904, 2, this);
          GameScene.playEvent(32774, super.position);
        } else
        if(pendingAction == 4) {
          GameScene.fireProjectile(0x7904, 3, this);
          GameScene.playEvent(32774, super.position);
        } else
        if(pendingAction == 2) {
          GameScene.fireProjectile(0xe503, 0, this);
          GameScene.playEvent(32772, super.position);
        } else
        if(pendingAction == 1) {
          startBoost();
        } else
        if(pendingAction == 6) {
          startSpin();
        } else
        if(pendingAction == 5) {
          startDrift();
        }
        pendingAction = 0;
      }
    }
    // Mesh pose: yaw from heading, roll of −4 × turnRate degrees, then pitch, with the fixed-point
    // position converted to floats.
    if(super.sceneMesh.transform != null) {
      super.sceneMesh.transform.setIdentity();
      super.sceneMesh.transform.postRotate(super.heading, 0.0F, 1.0F, 0.0F);
      super.sceneMesh.transform.postRotate(super.turnRate * -4F, 0.0F, 0.0F, 1.0F);
      super.sceneMesh.transform.postRotate(pitch, 1.0F, 0.0F, 0.0F);
      super.sceneMesh.offset[0] = GameUtil.fixedToFloat(super.position[0]);
      super.sceneMesh.offset[1] = GameUtil.fixedToFloat(super.position[1]);
      super.sceneMesh.offset[2] = GameUtil.fixedToFloat(super.position[2]);
      super.sceneMesh.updateTransform();
    }
    // Bits for the current and next segment, used for the contact tests in the hunter code. Java
    // takes a long shift distance modulo 64, so segments 64 apart share a bit.
    segmentMask = 1L << super.segment | 1L << super.segmentAhead;
  }

  public void queueAction() {
    // Grants item 2 only when nothing is held.
    if(pendingAction == 0) {
      pendingAction = 2;
    }
  }

  public void push() {
    // Adds 4 units along facing to velocity.
    super.velocity[0] += GameUtil.mulFixed(super.facing[0], pushFactor);
    super.velocity[2] += GameUtil.mulFixed(super.facing[2], pushFactor);
  }

  public void offsetPosition(int distance, int out_pos[], int lift) {
    // Writes into out_pos the point distance behind the kart along facing, raised by lift on y.
    GameUtil.addScaledFixed(super.position, super.facing, -distance, out_pos);
    out_pos[1] += lift;
  }

  /**
   * Energy restored on respawn; setModel replaces it with the armour stat.
   */
  public int maxEnergy = 256;
  public float steerRate = 1.8F;
  public int accel = GameUtil.toFixed(0.65F);
  public int kind;
  public int modelIndex;
  public int rumble;
  public int phase;
  public int phaseStep;
  /**
   * Default reach for path points, compared against squared horizontal distance; setDifficulty
   * replaces it.
   */
  public long pathLimit = (long)GameUtil.toFixed(3620F) << 16;
  /**
   * Highest segment reached in order this lap; it equals the segment count just before a lap is
   * counted.
   */
  public int furthestSegment;
  public int lapCount;
  public long lapStartTime;
  public long lapTime;
  public int slideTimer;
  public boolean dead;
  public int respawnTimer;
  public boolean lapStarted;
  public int alignment;
  public int score;
  public float pitch;
  public float targetPitch;
  public boolean useNeighbour;
  public boolean forward;
  public int opposite;
  public int edgeFraction;
  /**
   * Segment whose lane point the automatic steering aims at.
   */
  public int nextSegment;
  /**
   * 0, 1 and 2 select the lightLeft, base and lightRight points of a segment.
   */
  public int lane;
  /**
   * Shared by all karts and overwritten by every update and placeOnSegment, so contents are
   * meaningful only within one call.
   */
  public static int scratchVector[] = new int[3];
  public static int scratchVector2[] = new int[3];
  public static final float dragFactor = 0.75F;
  public static final int steerEpsilon = GameUtil.toFixed(0.01F);
  public static final int minScale = GameUtil.toFixed(0.95F);
  public static final int tiltThreshold = GameUtil.toFixed(3.5F);
  public static final int tiltLimit = GameUtil.toFixed(7F);
  public static final int blendAmount = GameUtil.toFixed(0.75F);
  public static final int dropBackSpeed = GameUtil.toFixed(3F);
  public static final int launchLift = GameUtil.toFixed(1F);
  public static final int steerDeadzone = GameUtil.toFixed(0.2F);
  public static final int pushFactor = GameUtil.toFixed(4F);
  public static final int heightTarget = GameUtil.toFixed(0.92F);
  public static final int bobScale = GameUtil.toFixed(0.01F);
  public static final int sideThreshold = GameUtil.toFixed(3.5F);
  public static final int ACTION_IDLE = 0;
  public static final int ACTION_BOOST = 1;
  public static final int ACTION_DRIFT = 2;
  public static final int ACTION_SPIN = 3;
  public static final int ACTION_JUMP = 4;
  public static final int ACTION_SHIELD = 5;
  public static final int ITEM_NONE = 0;
  public static final int ITEM_ONE = 1;
  public static final int ITEM_TWO = 2;
  public static final int ITEM_THREE = 3;
  public static final int ITEM_FOUR = 4;
  public static final int ITEM_FIVE = 5;
  public static final int ITEM_SIX = 6;
  public static final int ROLE_NONE = 0;
  public static final int ROLE_PLAYER = 1;
  /**
   * Kinds 2050 and 2051 both carry bit 0x800, which update uses to tell AI-driven karts from
   * key-driven ones.
   */
  public static final int ROLE_AI_RACER = 2050;
  public static final int ROLE_AI_HUNTER = 2051;
  public static final int deathRespawnDelay = 40;
  public static final int hitReactionFrames = 8;
  public static final int MAX_HEALTH = 100;
  public static final int COLOR_BASE = 0x50a0e0;
  public static final int COLOR_HIT = 0xf04040;
  public static final int FLAG_NONE = 0;
  public static final int FLAG_SET = 1;
  public static final int FLAG_16 = 16;
  public static final int FLAG_32 = 32;
  public static final int FLAG_48 = 48;
  public static final int FLAG_256 = 256;
  public static final int FLAG_512 = 512;
  public static final int MAX_SCORE = 100;
  public static final int LOW_NIBBLE_MASK = 15;
  public static final int MID_NIBBLE_MASK = 240;
  public static final int HIGH_NIBBLE_MASK = 3840;
  public static final int CLEAR_LOW_NIBBLE_MASK = 65520;
  public static final int CLEAR_MID_NIBBLE_MASK = 65295;
  public static final int CLEAR_HIGH_NIBBLE_MASK = 61695;
}
