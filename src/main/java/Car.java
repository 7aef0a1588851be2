/**
 * Racing car entity — player or AI opponent.
 * Handles physics, collision, AI behaviour, rendering.
 */
public final class Car {

	// ── Constants ───────────────────────────────────────────────────────────
	public static final int MAX_SLOTS = 4;
	public static final int DEFAULT_ACCEL = 0;
	public static final int DEFAULT_DECEL = 1;
	public static final int DEFAULT_STEER_RATE = 2;
	public static final int DEFAULT_DRIFT_FACTOR = 3;
	public static final int DEFAULT_CRASH_FORCE = 4;
	public static final int DEFAULT_COLLISION_WIDTH = 5;
	public static final int DEFAULT_COLLISION_HEIGHT = 6;
	public static final int DEFAULT_SPRITE_OFFSET_X = 7;
	public static final int DEFAULT_SPRITE_OFFSET_Y = 8;
	public static final int DEFAULT_TILT_FACTOR = 11;

	// ── State constants ─────────────────────────────────────────────────────
	public static final int STATE_ON_ROAD = 0;
	/**
	 * State 2, hit from behind, has no constant and is used by number.
	 */
	public static final int STATE_CRASHED = 1;
	public static final int STATE_SPINNING_RIGHT = 3;
	public static final int STATE_SPINNING_LEFT = 4;
	public static final int STATE_BOUNCED_RIGHT = 5;
	public static final int STATE_BOUNCED_LEFT = 6;
	public static final int STATE_EXITING_LEFT = 7;
	public static final int STATE_EXITING_RIGHT = 8;
	public static final int STATE_HIT_FLYING = 9;

	// ── Fields ──────────────────────────────────────────────────────────────
	public byte side;
	/**
	 * Bit 1 is set while a brake key is held. Bit 2 is set from take-off until landing. Bit 4 is
	 * set while isOffTrack reported true on the last updateState.
	 */
	public int stateFlags;
	public boolean active;
	public int aiState;
	public int routeRow;
	public static boolean steerAssist = false;
	public short[] stats;
	/**
	 * speedRates[0] is the slowing rate read by getSlowingRate, and speedRates[1] is the
	 * speeding-up rate read by getSpeedingUpRate.
	 */
	public int[] speedRates;
	/**
	 * Indexed by boostLevel + 1, so braking (boostLevel -1) reads entry 0 and normal driving reads
	 * entry 1.
	 */
	public int[] speedTable;
	public int crashMeterFull;
	public byte boostLevel;
	public int speed;
	public int speedDelta;
	public int distanceStep;
	public int targetSpeed;
	public int lateralSpeed;
	public int lateralGain;
	public int lateralOffset;
	public int prevLateralOffset;
	public byte steerDirection;
	public byte prevSteerDirection;
	public int trackIndex;
	public int prevTrackIndex;
	public int xPos;
	public int prevXPos;
	public int trackOffset;
	public int prevTrackOffset;
	public int altitude;
	public int peakAltitude;
	public int heightAboveRoad;
	public int verticalVelocity;
	public int jumpStartVelocity;
	public int airTime;
	public int bounceCount;
	public static long takeOffMillis;
	public int height;
	public byte frameIndex;
	public int verticalOffset;
	public int shadowY;
	public boolean justLanded;
	public byte state;
	public int stateTimer;
	public int stateParam;
	public boolean pushing;
	public byte facing;
	public boolean spinning;
	public int alongsideTime;
	public int stuckTimer;
	public int cooldown;
	public int penaltyTimer;
	public int[] sprites;
	public static int[][] routeSections;
	public static int[][] lastRacerCount;
	public static int[][] spareTable;
	public static int[][] routeData;

	// ── Static shared state ────────────────────────────────────────────────
	public static byte tiltLevel;
	public static boolean reverseMode = false;
	/**
	 * The three lane arrays hold MAX_SLOTS entries, so RaceCanvas.laneCount must not exceed 4.
	 */
	public static int[] slotPositions = new int[MAX_SLOTS];
	public static boolean[] slotBlocked = new boolean[MAX_SLOTS];
	public static boolean[] slotFree = new boolean[MAX_SLOTS];
	public static int slotCount;
	/**
	 * aiSlot and playerSlot are shared by both opponents; every updateSlots call overwrites them
	 * for the car that made it.
	 */
	public static int aiSlot;
	public static int playerSlot;
	public static Car[] racers = new Car[16];
	public static int rumbleTimer = 0;
	public static byte edgeLevel;
	public static int playerSteer = 0;

	// ══════════════════════════════════════════════════════════════════════════
	// CONSTRUCTOR
	// ══════════════════════════════════════════════════════════════════════════
	public Car(int side, int spriteCount) {
		this.side = (byte) side;

		// Each entry owns a slot in RaceCanvas.sprites until release frees it. Rendering reads the
		// player's sprites[0] to sprites[3], so the player needs at least four.
		if (spriteCount > 0) {
			this.sprites = new int[spriteCount];
			for (int i = 0; i < spriteCount; i++) {
				this.sprites[i] = RaceCanvas.allocSlot(-1);
			}
		} else {
			this.sprites = null;
		}

		this.speedRates = new int[7];
		this.speedTable = new int[7];
	}

	// ══════════════════════════════════════════════════════════════════════════
	// collides — lateral overlap/crossing + longitudinal proximity check
	// ══════════════════════════════════════════════════════════════════════════
	public final boolean collides(int myXPos, int myCollisionWidth, int myPrevXPos,
			int otherXPos, int otherCollisionWidth, int otherPrevXPos,
			int progressDiff, int prevProgressDiff,
			int myCollisionHeight, int otherCollisionHeight) {

		// Widths are halved so each box is centred on its xPos. Example: widths 100 and 60 at x 0
		// and 120 give edges 50 and 90, so there is no overlap.
		int myHalfW = myCollisionWidth >> 1;
		int otherHalfW = otherCollisionWidth >> 1;

		boolean hit = true;
		boolean lateralOverlap = true;

		// No X overlap and no crossing of the other car's X position since last frame
		if ((myXPos + myHalfW < otherXPos - otherHalfW || myXPos - myHalfW > otherXPos + otherHalfW)
				&& (myPrevXPos <= otherPrevXPos || myXPos > otherXPos)
				&& (myPrevXPos >= otherPrevXPos || myXPos < otherXPos)) {
			// Reached only when the boxes miss and neither car crossed the other's X since last
			// frame. Equal previous X counts as not crossed.
			hit = false;
			lateralOverlap = false;
		}

		// A miss along the track overrides a lateral hit. That happens when this car is at least
		// the other's height ahead, or at least its own height away in either direction.
		if (lateralOverlap && (progressDiff >= 0 && progressDiff >= otherCollisionHeight
				|| Math.abs(progressDiff) >= myCollisionHeight)) {
			hit = false;
			// Passed through the other car since the last frame
			if (prevProgressDiff >= 0 && progressDiff < 0) {
				hit = true;
			}
		}
		return hit;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// collideWith — handle car-vs-car collision response
	// ══════════════════════════════════════════════════════════════════════════
	public final boolean collideWith(Car other, int dt) {
		// No collisions once raceStage passes 1; updatePlayer then only brakes the player to a
		// stop.
		if (RaceCanvas.raceStage > 1)
			return false;

		// Cheap early out before the box test; progress counts 1024 per segment here.
		if (Math.abs(progressDiff(this, other)) >= 2048)
			return false;

		// Only cars that are both airborne or both grounded can collide
		boolean thisAirborne = (this.stateFlags & 2) != 0;
		boolean otherAirborne = (other.stateFlags & 2) != 0;
		if (thisAirborne && !otherAirborne)
			return false;
		if (!thisAirborne && otherAirborne)
			return false;

		// Respawning opponents don't collide
		if (this.aiState == 4 || other.aiState == 4) {
			return false;
		}

		// Get collision dimensions
		short myW = this.stats[DEFAULT_COLLISION_WIDTH];
		short myH = this.stats[DEFAULT_COLLISION_HEIGHT];
		int myXPos = this.xPos;
		int otherXPos = other.xPos;
		// progDiff is positive when this car is ahead of other.
		int progDiff = progressDiff(this, other);
		int prevProgDiff = prevProgressDiff(this, other);
		short otherW = other.stats[DEFAULT_COLLISION_WIDTH];
		short otherH = other.stats[DEFAULT_COLLISION_HEIGHT];

		boolean collided = collides(myXPos, myW, this.prevXPos,
				otherXPos, otherW, other.prevXPos,
				progDiff, prevProgDiff, myH, otherH);

		if (!collided)
			return false;

		// Any longitudinal gap, however small, takes the rear-end path. Only an exact progress tie
		// is treated as side by side.
		if (progDiff != 0) {
			// Rear-end collision
			if (this.state == STATE_CRASHED || other.state == STATE_CRASHED) {
				return false;
			}

			Car firstCar = this;
			Car secondCar = other;

			// A spinning car sends the other flying and comes to rest itself.
			if (firstCar.spinning) {
				secondCar.enterState(STATE_HIT_FLYING, true);
				firstCar.speed = 0;
				firstCar.enterState(STATE_CRASHED, true);
			} else if (firstCar.state != STATE_CRASHED) {
				// An opponent gets a fixed push along the track for state 1; the player reuses
				// whatever stateParam it already had.
				if (this.side == 1) {
					firstCar.stateParam = 1666;
				}

				// The threshold rises with the player's boost level only while
				// RaceCanvas.boostTime is below 800; boost activation in updatePlayer sets it to
				// 0.
				byte playerBoost = RaceCanvas.playerCar.boostLevel;
				int boostThreshold = 8;
				if (playerBoost >= 1 && RaceCanvas.boostTime < 800) {
					if (playerBoost == 1) {
						boostThreshold = 25;
					} else if (playerBoost == 2) {
						boostThreshold = 50;
					} else {
						boostThreshold = 100;
					}
				}

				int healthBefore = firstCar.getHealth();

				// Health below the threshold stops the other car outright (100 percent).
				if (healthBefore < boostThreshold) {
					secondCar.reduceSpeed(100);
				} else {
					secondCar.reduceSpeed(boostThreshold * 100 / firstCar.getHealth());
				}

				// A car whose health is already 0 leaves the road instead of crashing and sets
				// RaceCanvas.penaltyTimer to 1800.
				int healthAfter = firstCar.getHealth();
				if (healthAfter <= 0) {
					RaceCanvas.penaltyTimer = 1800;
					this.stateParam = 233;
					firstCar.enterState(myXPos > otherXPos ? STATE_EXITING_RIGHT : STATE_EXITING_LEFT, true);
				} else {
					firstCar.enterState(STATE_CRASHED, true);
				}

				// Order matters. This car takes the other's speed after reduceSpeed, but before
				// the 5 or 10 percent cut below.
				firstCar.speed = secondCar.speed;
				secondCar.enterState(2, true);
				// Set after enterState, because enterState clears facing. It is 2 when the other
				// car is left of this one, else 1.
				secondCar.facing = myXPos > otherXPos ? (byte) 2 : (byte) 1;

				// An opponent (side 1) as the striking car costs the other 10 percent of its
				// speed; the player costs it 5 percent.
				if (firstCar.side != 1) {
					secondCar.speed = secondCar.speed * 95 / 100;
				} else {
					secondCar.speed = secondCar.speed * 90 / 100;
				}
			}

			// Moves this car to the other car's segment and offset, then forward by the other
			// car's collision height.
			firstCar.placeOnTrack(secondCar.trackIndex, secondCar.trackOffset, otherH);
		} else {
			// Side-by-side collision: decide which car pushes the other
			int myLateral = this.prevLateralOffset;
			int otherLateral = other.prevLateralOffset;

			// True when the other car's last lateral offset points at this car, or when both
			// started at the same X.
			boolean otherMovingToward = other.prevXPos == this.prevXPos
					|| other.prevXPos < this.prevXPos && otherLateral > 0
					|| other.prevXPos > this.prevXPos && otherLateral < 0;
			boolean movingTowardOther = other.prevXPos == this.prevXPos
					|| other.prevXPos < this.prevXPos && myLateral < 0
					|| other.prevXPos > this.prevXPos && myLateral > 0;

			Car pusher;
			Car pushed;
			// If neither car is closing, this car pushes only if it is moving sideways and the
			// other is not. If both are closing, the faster sideways car pushes, and ties go to
			// other.
			if (!movingTowardOther && !otherMovingToward) {
				pusher = otherLateral == 0 && myLateral != 0 ? this : other;
				pushed = otherLateral == 0 && myLateral != 0 ? other : this;
			} else if (movingTowardOther && !otherMovingToward) {
				pusher = this;
				pushed = other;
			} else if (!movingTowardOther && otherMovingToward) {
				pusher = other;
				pushed = this;
			} else {
				pusher = Math.abs(other.lateralSpeed) >= Math.abs(this.lateralSpeed) ? other : this;
				pushed = Math.abs(other.lateralSpeed) >= Math.abs(this.lateralSpeed) ? this : other;
			}

			// The pushed car is driven away from the pusher and the pusher recoils the opposite
			// way. In updateState, state 3 adds stateParam to xPos and state 4 subtracts it.
			int pushedState = pushed.prevXPos > pusher.prevXPos ? STATE_SPINNING_RIGHT : STATE_SPINNING_LEFT;
			int pusherState = pushed.prevXPos > pusher.prevXPos ? STATE_SPINNING_LEFT : STATE_SPINNING_RIGHT;

			// Push strength grows with the pusher's lateral speed and crash force
			pushed.stateParam = 233;
			// Example: lateral speed 16384 gives 233 * 16384 / 32768 + 233 = 349, and crash force
			// 100 keeps it at 349. The 32768 cap gives 466.
			pushed.stateParam *= Math.abs(pusher.lateralSpeed);
			pushed.stateParam /= 32768;
			pushed.stateParam += 233;
			pushed.stateParam *= pusher.stats[DEFAULT_CRASH_FORCE];
			pushed.stateParam /= 100;
			// A player steering hard (|steerDirection| 2) always pushes with 500, whatever the
			// crash force.
			if (pusher == RaceCanvas.playerCar && Math.abs(pusher.steerDirection) == 2) {
				pushed.stateParam = 500;
			}

			// Pushing costs the pusher half its speed.
			pusher.reduceSpeed(50);
			if (pusher.getHealth() <= 0) {
				pusher.enterState(pushedState == STATE_SPINNING_RIGHT ? STATE_EXITING_LEFT : STATE_EXITING_RIGHT, true);
				pusher.stateParam = 333;
				pusher.xPos = pushed.xPos;
			}

			if (pushed.getHealth() <= 0) {
				RaceCanvas.penaltyTimer = 1800;
				pushed.enterState(pushedState == STATE_SPINNING_RIGHT ? STATE_EXITING_RIGHT : STATE_EXITING_LEFT, true);
				pushed.stateParam = 333;
			} else {
				pushed.enterState(pushedState, true);
				// pushing is false on the pushed car and true on the pusher. Only the pushed
				// car gets the 200 ms lane cooldown when state 3 or 4 ends, and renderPlayer draws
				// a pushing car in its normal pose.
				pushed.pushing = false;
				if (pusher.getHealth() > 0) {
					pusher.enterState(pusherState, true);
					// The recoil is a quarter of the push.
					pusher.stateParam = pushed.stateParam / 4;
					pusher.pushing = true;
				}
			}

			pusher.lateralSpeed = 0;

			// Separate the cars by the wider of the two
			short gap = pusher.stats[DEFAULT_COLLISION_WIDTH];
			// The cars end up the wider width plus 10 apart, measured from the pusher's X.
			if (pusher.stats[DEFAULT_COLLISION_WIDTH] < pushed.stats[DEFAULT_COLLISION_WIDTH]) {
				gap = pushed.stats[DEFAULT_COLLISION_WIDTH];
			}
			if (pusher.prevXPos > pushed.prevXPos) {
				pushed.xPos = pusher.xPos - gap - 10;
			} else {
				pushed.xPos = pusher.xPos + gap + 10;
			}
			// prevXPos moves too, so the next collides call does not read the jump as the cars
			// crossing.
			pushed.prevXPos = pushed.xPos;
			pushed.lateralSpeed = 0;
		}
		return true;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// rangesOverlap — 1D interval overlap test
	// ══════════════════════════════════════════════════════════════════════════
	public static final boolean rangesOverlap(int rangeAMin, int rangeAMax,
			int rangeBMin, int rangeBMax) {
		// Each range may arrive with its ends in either order, as mirrored line objects do in
		// checkRoadside.
		int aMin = rangeAMin, aMax = rangeAMax;
		int bMin = rangeBMin, bMax = rangeBMax;

		if (aMin > aMax) {
			int temp = aMin;
			aMin = aMax;
			aMax = temp;
		}
		if (bMin > bMax) {
			int temp = bMin;
			bMin = bMax;
			bMax = temp;
		}

		// The test is asymmetric at touching ends: [10, 20] against [0, 10] is no overlap, while
		// [0, 10] against [10, 20] is.
		return aMin < bMax && aMax >= bMin;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// setState — react to hitting a rail or an obstacle
	// ══════════════════════════════════════════════════════════════════════════
	public final void setState(int newState) {
		// Repeating the current state is ignored, so staying against a rail does not restart the
		// state timer every frame.
		if (newState == this.state) {
			return;
		}

		// The player gets a push strength for flying or rail bounces, loses all sideways motion
		// and enters the state. Other states keep the previous stateParam.
		if (this == RaceCanvas.playerCar) {
			if (newState == STATE_HIT_FLYING) {
				this.stateParam = 1500;
			} else if (newState == STATE_BOUNCED_RIGHT || newState == STATE_BOUNCED_LEFT) {
				this.stateParam = 333;
			}

			this.lateralSpeed = 0;
			this.lateralOffset = 0;
			this.lateralGain = 0;
			this.enterState(newState, true);
			return;
		}

		if (RaceCanvas.playerCar.state == STATE_HIT_FLYING) {
			// Player already crashed/flying, AI doesn't respond
			return;
		}

		// Opponents are knocked off the road
		int bounceX = RaceCanvas.halfWidth;
		// Opponents go to the road edge on their own side (xPos 0 counts as the right side). Their
		// health is drained to 0, so they leave the race.
		if (this.xPos < 0) {
			bounceX = -bounceX;
			this.enterState(STATE_EXITING_RIGHT, true);
		} else {
			this.enterState(STATE_EXITING_LEFT, true);
		}
		this.xPos = bounceX;

		this.stateParam = 333;
		this.damage(this.getHealth());
		RaceCanvas.penaltyTimer = 1800;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// checkRoadside — handle road boundaries and roadside object collisions
	// ══════════════════════════════════════════════════════════════════════════
	public final void checkRoadside(int dt) {
		int isPlayer = (this == RaceCanvas.playerCar) ? 1 : 0;

		if (RaceCanvas.raceStage > 1) {
			return;
		}

		int halfWidth = this.stats[DEFAULT_COLLISION_WIDTH] / 2;

		// Check road section type for rail walls
		int sectionType = (RaceCanvas.segFlags[this.trackIndex] & 0xC) >> 2;
		// Bits 2 and 3 of segFlags: 3 means rails on both sides, 2 left only, 1 right only.
		// Example: flags 0x8 give 2, a left rail.
		int railLeft = (sectionType == 3 || sectionType == 2) ? 1 : 0;
		int railRight = (sectionType == 3 || sectionType == 1) ? 1 : 0;

		int roadHalf = -RaceCanvas.halfWidth;
		// Usable X runs from -halfWidth plus half the car's width up to the mirror of that.
		int leftEdge = roadHalf + halfWidth;
		int rightEdge = -leftEdge;

		// Rail walls override road limits
		if (this.xPos < leftEdge && railLeft != 0) {
			// A rail clamp ends the call, so objects on this segment are not checked in the same
			// frame.
			this.xPos = leftEdge;
			this.setState(STATE_BOUNCED_RIGHT);
			return;
		}
		if (this.xPos > rightEdge && railRight != 0) {
			this.xPos = rightEdge;
			this.setState(STATE_BOUNCED_LEFT);
			return;
		}

		// Compute trail range for sweep detection
		int trailMin = ((this.xPos <= this.prevXPos) ? this.xPos : this.prevXPos) - halfWidth;
		// The range spans the previous and current X plus half the car. A car that moved sideways
		// across a thin object in one step still meets it.
		int trailMax = ((this.xPos >= this.prevXPos) ? this.xPos : this.prevXPos) + halfWidth;

		// Check objects on current segment
		short segSprite = RaceCanvas.segmentObjects[this.trackIndex];
		// Point, line and trackside tests skip the fallback object from the previous segment;
		// fromPrevSeg marks it.
		int fromPrevSeg = 0;

		// If none on the current segment, use the previous segment's object
		if (segSprite == 0) {
			if (this.trackIndex > 0 && (segSprite = RaceCanvas.segmentObjects[this.trackIndex - 1]) != 0) {
				fromPrevSeg = 1;
			}
		}

		if (segSprite != 0) {
			// Object word: the top four bits are the type, bit 11 mirrors the object in X, and the
			// low 11 bits are the index. Example: 0x5803 is type 0x5000, mirrored, index 3.
			int spriteType = segSprite & 0xF000;
			int offTrack = (this.stateFlags & 4) != 0 ? 1 : 0;
			int isFlipped = segSprite & 0x800;
			int spriteIdx = segSprite & 0x7FF;

			// ── Object type 0x5000: multi-part roadside object ──────────────
			if (spriteType == 0x5000 && isPlayer != 0) {
				int packed = RaceCanvas.spriteOffsets[spriteIdx];
				// spriteOffsets packs two part numbers in bits 0-6 and 7-13 and a rail type in
				// bits 14-15. Only those two parts are tested.
				int firstPart = packed & 0x7F;
				int secondPart = (packed & 0x3F80) >> 7;
				int railType = (packed & 0xC000) >> 14;

				// Rail type 1 or 3 lets the car fly, and 2 or 3 makes it bounce; 0 disables both.
				int bouncesCar = (railType == 2 || railType == 3) ? 1 : 0;
				int throwsCar = (railType == 1 || railType == 3) ? 1 : 0;

				for (int partIdx = 0; partIdx < RaceCanvas.partsPerSprite[spriteIdx]; partIdx++) {
					if (partIdx != firstPart && partIdx != secondPart) {
						continue;
					}

					short[] part = RaceCanvas.spriteParts[spriteIdx][partIdx];

					// Flying is possible only in the first half of the segment, or on the step the
					// segment was entered.
					int canHit = (this.prevTrackIndex == this.trackIndex && this.trackOffset > 512) ? 0 : 1;

					if (part[0] == 3 && fromPrevSeg == 0) {
						// POINT type
						// A point part applies only when part[2] is 0 and part[1] equals part[3].
						int ptX = part[1];
						short ptY = part[3];

						if (part[2] == 0 && ptX == ptY) {
							if (isFlipped != 0) {
								ptX = -ptX;
							}

							if (railType != 0 && trailMin <= ptX && trailMax >= ptX) {
								int hitAnim = 0;
								// Driving straight (steerDirection 0), or with the centre within
								// 50 of the point, makes the car fly. Otherwise it bounces back
								// toward the side it came from.
								if (canHit != 0
										&& (this.steerDirection == 0 ||
												this.xPos > ptX - 50 && this.xPos < ptX + 50)
										&& throwsCar != 0) {
									this.setState(STATE_HIT_FLYING);
									hitAnim = 1;
								}

								if (hitAnim == 0 && bouncesCar != 0) {
									if (this.prevXPos < ptX) {
										// prevXPos is reset along with xPos, so the snap is not
										// swept again next frame.
										this.xPos = ptX - halfWidth;
										this.prevXPos = this.xPos;
										this.setState(STATE_BOUNCED_LEFT);
									} else {
										this.xPos = ptX + halfWidth;
										this.prevXPos = this.xPos;
										this.setState(STATE_BOUNCED_RIGHT);
									}
								}
							}
						}
					} else if (part[0] == 1 && fromPrevSeg == 0) {
						// LINE type
						int lineStart = part[1];
						// part[3] is the line's length from part[1]. Mirroring negates both ends,
						// which rangesOverlap accepts in either order.
						int lineEnd = lineStart + part[3];

						if (isFlipped != 0) {
							lineStart = -lineStart;
							lineEnd = -lineEnd;
						}

						if (part[2] == 0 && railType != 0 && rangesOverlap(trailMin, trailMax, lineStart, lineEnd)) {
							int animTriggered = 0;

							if (canHit != 0
									&& (this.steerDirection == 0 ||
											rangesOverlap(this.xPos - 50, this.xPos + 50, lineStart, lineEnd))
									&& throwsCar != 0) {
								this.setState(STATE_HIT_FLYING);
								animTriggered = 1;
							}

							if (animTriggered == 0 && bouncesCar != 0) {
								if (this.prevXPos < lineStart) {
									this.xPos = lineStart - halfWidth - part[3] / 2;
									this.prevXPos = this.xPos;
									this.setState(STATE_BOUNCED_LEFT);
								} else {
									this.xPos = lineStart + halfWidth + part[3] / 2;
									this.prevXPos = this.xPos;
									this.setState(STATE_BOUNCED_RIGHT);
								}
							}
						}
					}
				}
			}

			// ── Object 0x1000 in the first half of the segment ──────────────
			else if (segSprite == 0x1000 && this.trackOffset < 512) {
				// The exact word 0x1000 (type 1, index 0, not mirrored) in the first half sends
				// the car flying only when it is already off the road (stateFlags bit 4).
				if (offTrack != 0) {
					this.setState(STATE_HIT_FLYING);
					return;
				}
			}

			// ── Any object other than 0x1000 and 0x1001 ─────────────────────
			else if (segSprite != 0x1001 && (segSprite != 0x1000 || this.trackOffset < 512)) {
				// Trackside objects are checked for the player only (side 0), and only on the
				// current segment.
				if (spriteType == 0x3000 && fromPrevSeg == 0 && this.side == 0) {
					// Trackside object (type 0x3000)
					byte effectFrame = -1;
					byte effectAnim = -1;

					int objXPos = RaceCanvas.objX[spriteIdx];
					int roadSpriteType = RaceCanvas.objTypes[spriteIdx] & 255;
					int objWidth = RaceCanvas.objLane[roadSpriteType];

					// Entering a new segment counts the previous offset as 0.
					int prevOffsetAdj = this.prevTrackOffset;
					if (this.prevTrackIndex < this.trackIndex) {
						prevOffsetAdj = 0;
					}

					// Not yet at the object's reach around the middle, already past it, or not
					// moving forward since the last frame
					boolean skipHit = this.trackOffset < 512 -
							(objWidth / 2 + this.stats[DEFAULT_COLLISION_HEIGHT] / 2)
							|| prevOffsetAdj > 512 + (objWidth / 2 + this.stats[DEFAULT_COLLISION_HEIGHT] / 2)
							|| prevOffsetAdj >= this.trackOffset;

					// The reach is half the object width plus half the car's collision height.
					// Example: width 100 and height 60 give 80, so the window around 512 is 432 to
					// 592.
					if (!skipHit) {
						byte roadFlags = RaceCanvas.objFlags[roadSpriteType];

						// Check overlap with object
						if (rangesOverlap(this.xPos - halfWidth, this.xPos + halfWidth,
								objXPos - (objWidth >> 1), objXPos + (objWidth >> 1))) {

							// Calculate hit feedback amounts
							RaceCanvas.knockedOffSpeedX = (objXPos - this.xPos) * 100 / (halfWidth + (objWidth >> 1));
							// knockedOffSpeedX first holds the hit point as a percentage of the
							// combined half widths (-100 to 100), and knockedOffSpeedY holds 110
							// minus its size.
							// Both are then scaled by player speed / 256 and divided by ten times
							// half the object width (at least 1). Example: 30 off centre, half
							// widths 20 + 30, speed 25600, width 60 give 60 and 50, then 6000 and
							// 5000, then 20 and 16.
							RaceCanvas.knockedOffSpeedY = 110 - Math.abs(RaceCanvas.knockedOffSpeedX);
							RaceCanvas.knockedOffSpeedX = RaceCanvas.knockedOffSpeedX * (RaceCanvas.playerCar.speed >> 8);
							RaceCanvas.knockedOffSpeedY = RaceCanvas.knockedOffSpeedY * (RaceCanvas.playerCar.speed >> 8);
							RaceCanvas.knockedOffSpeedX = RaceCanvas.knockedOffSpeedX / (10 * (((objWidth < 2) ? 2 : objWidth) >> 1));
							RaceCanvas.knockedOffSpeedY = RaceCanvas.knockedOffSpeedY / (10 * (((objWidth < 2) ? 2 : objWidth) >> 1));

							// Removable object: take it off the segment
							if ((roadFlags & 2) != 0) {
								if (RaceCanvas.roadSpriteFlags[roadSpriteType] != null) {
									effectAnim = RaceCanvas.roadSpriteFlags[roadSpriteType][1];
									effectFrame = RaceCanvas.roadSpriteFlags[roadSpriteType][2];
									// -4096 as a short has type 0xF000, which no branch here acts
									// on. It is still nonzero, so the next segment's fallback
									// finds it.
									RaceCanvas.segmentObjects[this.trackIndex] = -4096;
									RaceCanvas.knockedOffTime = 0;
								}
							}

							// A removable object (roadFlags bit 2) never throws or bounces the
							// car. Otherwise, driving straight or within 50 of centre sends it
							// flying, positive steering bounces it left, and negative steering
							// bounces it right.
							if (this.steerDirection == 0 ||
									rangesOverlap(this.xPos - 50, this.xPos + 50,
											objXPos - objWidth / 2, objXPos + objWidth / 2)) {
								if ((roadFlags & 2) == 0) {
									this.setState(STATE_HIT_FLYING);
								}
							} else if (this.steerDirection > 0) {
								if ((roadFlags & 2) == 0) {
									this.setState(STATE_BOUNCED_LEFT);
								}
							} else if ((roadFlags & 2) == 0) {
								this.setState(STATE_BOUNCED_RIGHT);
							}

							// Show the hit effect
							int animObj = RaceCanvas.playerCar.sprites[3];
							// effectAnim and effectFrame stay -1 when the object type has no
							// roadSpriteFlags row.
							RaceCanvas.sprites[animObj] = (short) (18 + effectAnim - 14);
							RaceCanvas.setSlotAnim(animObj, effectFrame);

							// Slowing object
							if ((roadFlags & 1) != 0) {
								// Takes a third of the current boost target off the speed, never
								// going below 0. Example: a target of 12000 removes 3960.
								int bonusAmount = this.speedTable[1 + this.boostLevel] * 33 / 100;
								this.speed -= bonusAmount;
								if (this.speed < 0) {
									this.speed = 0;
								}
							}
						}
					}
				}
			}

			// ── Object 0x1001, or 0x1000 in the second half: road limits ────
			else if (this.isOffTrack()) {
				// Snaps to the road edge on the car's side (xPos 0 goes to the negative edge) and
				// bounces back toward the centre.
				this.xPos = (RaceCanvas.halfWidth - (this.stats[DEFAULT_COLLISION_WIDTH] >> 1))
						* ((this.xPos <= 0) ? -1 : 1);
				if (this.xPos > 0) {
					this.setState(STATE_BOUNCED_LEFT);
				} else {
					this.setState(STATE_BOUNCED_RIGHT);
				}
			}
		}
	}

	// ══════════════════════════════════════════════════════════════════════════
	// enterState — switch to a new state and restart its timer
	// ══════════════════════════════════════════════════════════════════════════
	public final void enterState(int newState, boolean force) {
		// stateTimer -1 marks a state's first frame: updateState turns it into 0, and states 7 to
		// 9 count crashCount once on it. facing is cleared here, so callers that need it set it
		// after this call.
		this.state = (byte) newState;
		this.stateTimer = -1;
		this.facing = 0;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// playOverTime — draw an animation frame proportional to elapsed time;
	// returns true once the last frame is reached
	// ══════════════════════════════════════════════════════════════════════════
	public final boolean playOverTime(int spriteSlot, int anim, int x, int y,
			int elapsed, int duration) {
		// An empty slot (-1) counts as finished and draws nothing.
		if (RaceCanvas.sprites[spriteSlot] == -1) {
			return true;
		}

		boolean done = false;
		RaceCanvas.setSlotAnim(spriteSlot, anim);

		int spriteIdx = RaceCanvas.sprites[spriteSlot];
		int animIdx = RaceCanvas.slotAnim[spriteSlot];
		int maxFrame = RaceCanvas.frameCounts[spriteIdx][animIdx] & 0xFF;

		// The frame is the elapsed share of the frame count, truncated toward zero, so stateTimer
		// -1 gives frame 0. Example: 8 frames at 200 of 400 gives frame 4; reaching 400 clamps to
		// frame 7 and reports done. duration must be nonzero.
		int frame = elapsed * maxFrame / duration;
		if (frame > maxFrame - 1) {
			frame = maxFrame - 1;
			done = true;
		}

		RaceCanvas.setSlotFrame(spriteSlot, frame);
		RaceCanvas.playSprite(spriteSlot, x, y);
		return done;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// render — draw opponent car sprite with state effects
	// ══════════════════════════════════════════════════════════════════════════
	public final void render(int row) {
		RaceCanvas.graphics.setClip(0, 12, 128, 98);

		if (!this.active) {
			return;
		}
		// Opponents with no route row (routeRow -1 after reset) are not drawn.
		if (this.side == 1 && this.routeRow < 0) {
			return;
		}

		// Screen projection
		int xShift = (RaceCanvas.visXStep[row] * this.trackOffset) / 1000;
		// Per-row view values are blended by trackOffset per thousand along the segment.
		int depthShift = (RaceCanvas.visZStep[row] * this.trackOffset) / 1000;
		int heightShift = (RaceCanvas.visYStep[row] * this.trackOffset) / 1000;
		int screenX = RaceCanvas.visX[row] + (xShift + this.xPos);
		int depth = RaceCanvas.visZ[row] + depthShift;
		int fallY = RaceCanvas.visY[row] + heightShift;
		// A zero depth is forced to 1, so the divisions below cannot fail.
		if (depth == 0)
			depth = 1;

		// The view is 128 pixels wide, centred on 64. Example: depth 1280 puts screenX 200 at 64 +
		// 20 = 84 and gives sizeFactor 256.
		int drawX = 64 + (screenX << 7) / depth;
		int drawY = RaceCanvas.horizon - (fallY << 7) / depth;
		int sizeFactor = 0x50000 / depth;

		// An exiting or dead opponent shows the scaled car for its first 80 ms, then only a single
		// frame through the player's effect slot.
		boolean notOnRoad = this.state == STATE_EXITING_RIGHT ||
				this.state == STATE_EXITING_LEFT ||
				this.getHealth() <= 0;
		int spriteFrame = 0;

		if (this.side == 1) {
			spriteFrame = 7;

			if (this.state == STATE_EXITING_RIGHT || this.state == STATE_EXITING_LEFT) {
				if (this.stateTimer >= 80) {
					spriteFrame = this.state == STATE_EXITING_LEFT ? 11 : 9;
				}
			}

			// Scaled opponent sprite (skipped late in the exit animation)
			if (!notOnRoad || this.stateTimer < 80) {
				RaceCanvas.slotVariant[10] = (byte) RaceCanvas.randomChoice;
				RaceCanvas.setSlotAnim(10, spriteFrame);
				RaceCanvas.drawObjectAtDepth(10,
						drawX, drawY - this.shadowY,
						sizeFactor, 0);
			}
		}

		int carFallY = fallY + this.heightAboveRoad;
		int carY = RaceCanvas.horizon - (carFallY << 7) / depth;

		if (notOnRoad && this.stateTimer >= 80) {
			// Opponent frames here go through the player's sprites[1] slot.
			RaceCanvas.setSlotAnim(RaceCanvas.playerCar.sprites[1], spriteFrame);
			RaceCanvas.playSprite(RaceCanvas.playerCar.sprites[1], drawX, carY);
			return;
		}

		if (this.side == 1) {
			if (this.state == STATE_SPINNING_RIGHT || this.state == STATE_SPINNING_LEFT ||
					this.state == STATE_EXITING_RIGHT || this.state == STATE_EXITING_LEFT) {
				int tiltFrame = 0;
				if (this.state == STATE_SPINNING_RIGHT) {
					tiltFrame = 13;
				} else if (this.state == STATE_SPINNING_LEFT) {
					tiltFrame = 14;
				} else if (this.state == STATE_EXITING_LEFT) {
					tiltFrame = 16;
				} else if (this.state == STATE_EXITING_RIGHT) {
					tiltFrame = 15;
				}

				// The spin or exit effect plays over the first 400 ms of the state.
				if (this.stateTimer < 400) {
					playOverTime(RaceCanvas.playerCar.sprites[1], tiltFrame,
							drawX, carY, this.stateTimer, 400);
				}
			}

			if (this.side != 0 && this.aiState != 4) {
				this.renderLabel(row);
			}
		}
	}

	// ══════════════════════════════════════════════════════════════════════════
	// renderLabel — label drawn above an opponent
	// ══════════════════════════════════════════════════════════════════════════
	public final void renderLabel(int row) {
		if (RaceCanvas.raceStage > 1) {
			return;
		}
		if (!this.active) {
			return;
		}
		if (this.routeRow < 0) {
			return;
		}

		// Screen projection
		int xShift = (RaceCanvas.visXStep[row] * this.trackOffset) / 1000;
		int depthShift = (RaceCanvas.visZStep[row] * this.trackOffset) / 1000;
		int heightShift = (RaceCanvas.visYStep[row] * this.trackOffset) / 1000;
		int screenX = RaceCanvas.visX[row] + (xShift + this.xPos);
		int depth = RaceCanvas.visZ[row] + depthShift;
		int fallY = RaceCanvas.visY[row] + heightShift;
		fallY += this.heightAboveRoad;
		if (depth == 0)
			depth = 1;

		int drawX = 64 + (screenX << 7) / depth;
		int drawY = RaceCanvas.horizon - (fallY << 7) / depth;
		int sizeFactor = 0x50000 / depth;

		if (this.getHealth() <= 0) {
			return;
		}

		// Label opponents that are no more than 250 units behind the player
		boolean shouldShow = false;
		// distanceTo is negative when this car is behind the player, so -250 is the last value
		// that still shows the label.
		if (this.side == 1) {
			int dist = distanceTo(RaceCanvas.playerCar);
			if (dist >= -250 && this.side == 1) {
				shouldShow = true;
			}
		}

		if (shouldShow) {
			// The text id is 106 plus column 6 of the route row. The label sits 32 scaled pixels
			// up; sizeFactor 256 gives -32 * 256 >> 9 = -16.
			RaceCanvas.drawText(
					RaceCanvas.getText(106 + routeSections[this.routeRow][6]),
					drawX - 8,
					drawY + (-32 * sizeFactor >> 9),
					0);
		}
	}

	// ══════════════════════════════════════════════════════════════════════════
	// reset — reset car to starting grid position
	// ══════════════════════════════════════════════════════════════════════════
	public final void reset(int trackIdx, int trackOff) {
		// The player also resets the camera curve (heading, viewHeading) and the wheel angle.
		if (this.side == 0) {
			RaceCanvas.viewHeading = 0;
			RaceCanvas.heading = 0;
			RaceCanvas.wheelAngle = 0;
		}

		this.xPos = 0;
		this.prevXPos = this.xPos;
		this.trackIndex = trackIdx;
		this.prevTrackIndex = this.trackIndex;
		this.trackOffset = trackOff;
		this.prevTrackOffset = this.trackOffset;
		this.altitude = 0;
		this.heightAboveRoad = 0;
		this.justLanded = false;
		this.verticalOffset = 0;
		this.shadowY = 0;
		this.height = 0;
		this.frameIndex = 0;
		this.speed = 0;
		this.speedDelta = 0;
		this.distanceStep = 0;
		this.stateFlags = 0;
		this.boostLevel = 0;
		// boostLevel is 0 here, so this reads speedTable[1].
		this.targetSpeed = this.speedTable[1 + this.boostLevel];
		this.state = STATE_ON_ROAD;
		this.stateTimer = 0;
		this.stateParam = 0;
		this.facing = 0;
		this.pushing = false;
		this.lateralSpeed = 0;
		// -1 marks a car that has not yet dropped level with the player; updateAi starts the timer
		// at 0 then.
		this.alongsideTime = -1;
		this.lateralGain = 0;
		this.lateralOffset = 0;
		this.prevLateralOffset = 0;
		this.steerDirection = 0;
		this.prevSteerDirection = this.steerDirection;
		// -1 matches no case in updateAi, so the car idles until spawnRacer or initRacers sets 0.
		this.aiState = -1;
		this.stuckTimer = 0;
		this.cooldown = 0;
		// routeRow -1 makes getHealth return 100 and makes render skip the opponent.
		this.routeRow = -1;
		this.penaltyTimer = 0;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// release — clean up resources
	// ══════════════════════════════════════════════════════════════════════════
	public final void release() {
		// After this, stats, speedTable and speedRates are null, so the car cannot be stepped or
		// drawn again.
		this.speedRates = null;
		this.speedTable = null;

		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.length; i++) {
				// Writing -1 hands back the slot taken in the constructor.
				if (this.sprites[i] != -1) {
					RaceCanvas.sprites[this.sprites[i]] = -1;
					this.sprites[i] = -1;
				}
			}
			this.sprites = null;
		}

		this.stats = null;
		System.gc();
	}

	// ══════════════════════════════════════════════════════════════════════════
	// placeOnTrack — position car on track at given segment/offset
	// ══════════════════════════════════════════════════════════════════════════
	public final void placeOnTrack(int trackIdx, int trackOff, int speedStep) {
		// Sets the spot, then moves by speedStep through moveBy, which wraps segments and, for the
		// player, updates the camera curve. distanceStep becomes the offset change since the last
		// saved prevTrackOffset.
		this.trackIndex = trackIdx;
		this.trackOffset = trackOff;
		moveBy(speedStep);
		this.distanceStep = this.trackOffset - this.prevTrackOffset;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// distanceTo — signed distance between two cars (circular track)
	// ══════════════════════════════════════════════════════════════════════════
	public final int distanceTo(Car other) {
		// Segments count 1024 here, and the gap is wrapped into half a lap. Example: with 100
		// segments, this car on 98 and other on 2 at equal offsets gives -98304, which wraps to
		// 4096, so the result is -4096 (this car is behind).
		int diff = (other.trackIndex - this.trackIndex) * 1024;

		if (Math.abs(diff) > RaceCanvas.segmentTotal * 1024 / 2) {
			if (diff > 0) {
				diff -= RaceCanvas.segmentTotal * 1024;
			} else {
				diff += RaceCanvas.segmentTotal * 1024;
			}
		}

		diff += (other.trackOffset - this.trackOffset);
		return -diff;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// distanceToPlayer — signed distance from this car to the player's
	// previous-frame position
	// ══════════════════════════════════════════════════════════════════════════
	public final int distanceToPlayer() {
		// Uses the player's position saved at the start of its last step, not its current one.
		Car player = RaceCanvas.playerCar;
		int diff = (player.prevTrackIndex - this.trackIndex) * 1024;

		if (Math.abs(diff) > RaceCanvas.segmentTotal * 1024 / 2) {
			if (diff > 0) {
				diff -= RaceCanvas.segmentTotal * 1024;
			} else {
				diff += RaceCanvas.segmentTotal * 1024;
			}
		}

		diff += (player.prevTrackOffset - this.trackOffset);
		return -diff;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// interpolate — smooth lerp towards target
	// ══════════════════════════════════════════════════════════════════════════
	public static final int interpolate(int current, int target, int factor, int totalSpeed) {
		// Moves current toward target by gap * factor * totalSpeed / 256000. Example: 0 toward
		// -250 with factor 16 and totalSpeed 2048 steps to -32.
		int delta = ((target - current) * factor * totalSpeed) / 256000;

		// Snaps to target when the step would overshoot or rounds to 0, so the target is always
		// reached.
		if (Math.abs(target - current) < Math.abs(delta) || delta == 0) {
			delta = target;
		} else {
			delta += current;
		}

		return delta;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// getHealth — get car's current health (player is always 100)
	// ══════════════════════════════════════════════════════════════════════════
	public final int getHealth() {
		// Column 4 of the car's route row is current health; column 5 is the value restoreHealth
		// copies back.
		if (this == RaceCanvas.playerCar) {
			return 100;
		}
		if (this.routeRow >= 0) {
			return routeSections[this.routeRow][4];
		}
		return 100;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// damage — reduce car's health
	// ══════════════════════════════════════════════════════════════════════════
	public final void damage(int amount) {
		// Only opponents take damage, and health never goes below 0. Needs routeRow >= 0.
		if (this.side == 1) {
			routeSections[this.routeRow][4] -= amount;
			if (routeSections[this.routeRow][4] < 0) {
				routeSections[this.routeRow][4] = 0;
			}
		}
	}

	// ══════════════════════════════════════════════════════════════════════════
	// restoreHealth — restore car's health from table
	// ══════════════════════════════════════════════════════════════════════════
	public final void restoreHealth() {
		// Needs routeRow >= 0.
		routeSections[this.routeRow][4] = routeSections[this.routeRow][5];
	}

	// ══════════════════════════════════════════════════════════════════════════
	// reduceSpeed — apply % speed reduction
	// ══════════════════════════════════════════════════════════════════════════
	public final void reduceSpeed(int percent) {
		// Example: speed 9000 at 50 percent gives 4500; 100 percent stops the car.
		this.speed = this.speed * (100 - percent) / 100;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// steerTowards — compute steering input to reach target position
	// ══════════════════════════════════════════════════════════════════════════
	public final int steerTowards(int xPos, int accelStat, int dt) {
		// dt 0 returns 0 before the division below.
		if (dt == 0) {
			return 0;
		}

		// accelStat is a per-second rate, and the result converts the capped move back to per
		// second. Example: rate 300 and dt 20 allow 6 this step, so a target 4 away returns 4 *
		// 1000 / 20 = 200.
		int maxSteerDelta = accelStat * dt / 1000;

		if (this.xPos == xPos) {
			return 0;
		}

		int steerAmount;
		if (this.xPos < xPos) {
			if (xPos - this.xPos > maxSteerDelta) {
				steerAmount = maxSteerDelta;
			} else {
				steerAmount = xPos - this.xPos;
			}
		} else if (this.xPos - xPos > maxSteerDelta) {
			steerAmount = -maxSteerDelta;
		} else {
			steerAmount = -(this.xPos - xPos);
		}

		return steerAmount * 1000 / dt;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// initRacers — set up the AI opponents at race start
	// ══════════════════════════════════════════════════════════════════════════
	public static final void initRacers() {
		// Second slot inactive, first slot placed ahead of the player
		Car secondCar = RaceCanvas.aiCars[1];
		secondCar.active = false;
		Car firstCar = RaceCanvas.aiCars[0];
		// Takes the last route row and starts 4096 ahead (four 1024-unit segments) at zero speed.
		firstCar.routeRow = RaceCanvas.opponentTotal - 1;
		firstCar.active = true;
		firstCar.placeOnTrack(RaceCanvas.playerCar.trackIndex, RaceCanvas.playerCar.trackOffset, 4096);
		firstCar.xPos = 0;
		firstCar.aiState = 0;
		firstCar.speed = 0;
		firstCar.restoreHealth();
	}

	// ══════════════════════════════════════════════════════════════════════════
	// spawnRacer — activate the next opponent car
	// ══════════════════════════════════════════════════════════════════════════
	public final void spawnRacer() {
		int routeIdx = 0;

		// Column 6 of routeSections orders the rows; -2 marks a row whose car was recycled.
		if (reverseMode) {
			// Reverse order: search forward from finish position
			int searchPos = RaceCanvas.finishPos;
			// Takes the first row from finishPos whose column 6 is -2 or beyond finishPos, and
			// numbers it finishPos + 1. If no such row exists, nothing spawns.
			while (searchPos < RaceCanvas.opponentTotal &&
					routeSections[searchPos][6] != -2 &&
					routeSections[searchPos][6] <= RaceCanvas.finishPos) {
				searchPos++;
			}
			if (searchPos == RaceCanvas.opponentTotal || searchPos < 0) {
				return;
			}
			routeIdx = searchPos;
			routeSections[routeIdx][6] = RaceCanvas.finishPos + 1;
		} else {
			// Forward mode uses the row just before finishPos.
			routeIdx = RaceCanvas.finishPos - 1;
		}

		if (routeIdx < 0) {
			return;
		}

		// Select which opponent slot to use
		int slotIdx = 0;
		if (reverseMode) {
			if (routeSections[RaceCanvas.aiCars[0].routeRow][6] <
					routeSections[RaceCanvas.aiCars[1].routeRow][6]) {
				slotIdx = 0;
			} else {
				slotIdx = 1;
			}
		} else {
			// Check if a slot is already at this position
			for (int i = 0; i < 2; i++) {
				// If a car already has this row, nothing new is spawned.
				if (RaceCanvas.aiCars[i].routeRow == routeIdx) {
					return;
				}
			}

			// Find inactive slot
			int nextSlot = 0;
			while (nextSlot < 2 && RaceCanvas.aiCars[nextSlot].active) {
				nextSlot++;
			}

			if (nextSlot == 2) {
				// Both active: recycle the one that is farther from the player
				int d1 = RaceCanvas.aiCars[0].distanceTo(RaceCanvas.playerCar);
				int d2 = RaceCanvas.aiCars[1].distanceTo(RaceCanvas.playerCar);
				// The car with the larger gap to the player is reused; a tie reuses slot 1.
				slotIdx = (Math.abs(d2) < Math.abs(d1)) ? 0 : 1;
				routeSections[RaceCanvas.aiCars[slotIdx].routeRow][6] = -2;
			} else {
				slotIdx = nextSlot;
			}
		}

		Car car = RaceCanvas.aiCars[slotIdx];
		// reset clears routeRow to -1, so the row must be assigned after it.
		car.reset(0, 0);
		car.routeRow = routeIdx;
		// Starts 8192 ahead (eight segments), or 16384 behind in reverse mode.
		car.placeOnTrack(RaceCanvas.playerCar.trackIndex, RaceCanvas.playerCar.trackOffset,
				8192 * ((reverseMode) ? -2 : 1));
		car.aiState = 0;

		// Lanes are rebuilt with no blocking, so every lane counts as free.
		updateSlots(false);

		car.xPos = slotPositions[nearestFreeSlot(0)];
		car.active = true;
		// Starting speed is the player's speedTable[3] scaled by column 0 / 256. Example: a column
		// 0 of 192 gives three quarters.
		car.speed = RaceCanvas.playerCar.speedTable[3] * routeSections[car.routeRow][0] >> 8;
		car.restoreHealth();
	}

	// ══════════════════════════════════════════════════════════════════════════
	// findSlot — find which lane slot fully contains this car, else defaultSlot
	// ══════════════════════════════════════════════════════════════════════════
	public final int findSlot(int defaultSlot) {
		// Returns the first lane that holds the whole car width; a car straddling two lanes keeps
		// defaultSlot. Example: a lane at 100 with laneSpacing 200 spans 0 to 200.
		int left = this.xPos - this.stats[DEFAULT_COLLISION_WIDTH] / 2;
		int right = this.xPos + this.stats[DEFAULT_COLLISION_WIDTH] / 2;

		int s = 0;
		while (s < slotCount) {
			int slotLeft = slotPositions[s] - RaceCanvas.laneSpacing / 2;
			int slotRight = slotPositions[s] + RaceCanvas.laneSpacing / 2;
			if (left >= slotLeft && right <= slotRight) {
				return s;
			}
			s++;
		}

		return defaultSlot;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// updateSlots — rebuild slot positions and blocking based on player position
	// ══════════════════════════════════════════════════════════════════════════
	public final void updateSlots(boolean useCollisionWidth) {
		int laneCount = RaceCanvas.laneCount;
		int spacing = RaceCanvas.laneSpacing;
		int offset = RaceCanvas.laneOffset;

		// Lanes start at laneOffset and step by laneSpacing.
		slotCount = laneCount;
		slotPositions[0] = offset;

		for (int i = 1; i < slotCount; i++) {
			slotPositions[i] = slotPositions[i - 1] + spacing;
		}

		// Both lanes keep their last value while a car straddles lanes.
		aiSlot = findSlot(aiSlot);
		playerSlot = RaceCanvas.playerCar.findSlot(playerSlot);

		for (int i = 0; i < slotCount; i++) {
			slotBlocked[i] = false;
		}

		// With blocking off, every lane is free.
		if (useCollisionWidth) {
			int myX = this.xPos;
			int playerX = RaceCanvas.playerCar.xPos;
			int playerW = RaceCanvas.playerCar.stats[DEFAULT_COLLISION_WIDTH];
			int distToPlayer = distanceToPlayer();

			// At exactly level with the player: if this car is to the right, lanes at or left of
			// the player's right edge are blocked, otherwise lanes at or right of it. The player's
			// own lane stays free in both cases.
			if (distToPlayer == 0) {
				// At same longitudinal position: block slots on player's side
				if (myX > playerX) {
					for (int i = 0; i < slotCount; i++) {
						if (slotPositions[i] <= playerX + playerW / 2 && i != playerSlot) {
							slotBlocked[i] = true;
						}
					}
				} else {
					for (int i = 0; i < slotCount; i++) {
						if (slotPositions[i] >= playerX + playerW / 2 && i != playerSlot) {
							slotBlocked[i] = true;
						}
					}
				}
			} else {
				// Different longitudinal position: just block player's current slot
				slotBlocked[playerSlot] = true;
			}
		}

		for (int i = 0; i < slotCount; i++) {
			slotFree[i] = !slotBlocked[i];
		}
	}

	// ══════════════════════════════════════════════════════════════════════════
	// nearestFreeSlot — find nearest free slot to targetSlot
	// ══════════════════════════════════════════════════════════════════════════
	public final int nearestFreeSlot(int targetSlot) {
		// Returns -1 when no lane is free. Ties go to the higher index: target 1 with lanes 0 and
		// 2 free gives 2.
		int s = -1;
		int s2 = 0;
		while (s2 < slotCount) {
			if (slotFree[s2]) {
				if (s == -1) {
					s = s2;
				} else if (Math.abs(targetSlot - s2) <= Math.abs(targetSlot - s)) {
					s = s2;
				}
			}
			s2++;
		}
		return s;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// clampSteer — ease towards target distance, keeping a minimum gap while
	// overlapping the player
	// ══════════════════════════════════════════════════════════════════════════
	public final int clampSteer(int dt, int current, int target) {
		int playerX = RaceCanvas.playerCar.xPos;
		int myW = this.stats[DEFAULT_COLLISION_WIDTH];
		int playerW = RaceCanvas.playerCar.stats[DEFAULT_COLLISION_WIDTH];

		// While overlapping the player, a nonzero result is kept at least 100 from 0 in its own
		// sign; 0 stays 0.
		int result = interpolate(current, target, dt, 2048);
		if (rangesOverlap(this.xPos - myW / 2, this.xPos + myW / 2,
				playerX - playerW / 2, playerX + playerW / 2)) {
			if (result > 0 && result < 100) {
				result = 100;
			} else if (result < 0 && result > -100) {
				result = -100;
			}
		}
		return result;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// updateAi — AI opponent behavior
	// ══════════════════════════════════════════════════════════════════════════
	public final void updateAi(int dt) {
		if (!this.active) {
			return;
		}
		// A dead opponent is held at the player's spot and does nothing else here.
		if (this.getHealth() <= 0 && active) {
			this.placeOnTrack(RaceCanvas.playerCar.trackIndex, RaceCanvas.playerCar.trackOffset, 0);
			return;
		}

		// Once raceStage passes 1, opponents copy the player's speed.
		if (RaceCanvas.raceStage > 1) {
			this.targetSpeed = RaceCanvas.playerCar.speed;
			this.speed = this.targetSpeed;
			this.step(dt, 0, false);
			this.steerDirection = -1;
			return;
		}

		int speedNormal = RaceCanvas.playerCar.speedTable[1];
		int speedHard = RaceCanvas.playerCar.speedTable[3];
		int playerSpeed = RaceCanvas.playerCar.speed;
		int playerPos = RaceCanvas.playerCar.xPos;
		// The target speed comes from the routeData row for difficulty. Start at column 1 and
		// move toward column 0 by route row. Add randomRange(0, column 2) less column 3 times
		// |curve| / 256. Add column 4, scaled from +1 at finishPos 0 to -1 at finishPos =
		// opponentTotal. The final line converts with (x * 2560 + 36) / 36, so 150 gives 10667.
		int speedOffset = RaceCanvas.randomRange(0, routeData[RaceCanvas.difficulty][2], -1)
				- routeData[RaceCanvas.difficulty][3] * Math.abs(RaceCanvas.segCurve[this.trackIndex])
						/ 256;
		int targetSpeedBase = routeData[RaceCanvas.difficulty][1] -
				this.routeRow * (routeData[RaceCanvas.difficulty][1] -
						routeData[RaceCanvas.difficulty][0]) / RaceCanvas.opponentTotal
				+ speedOffset;
		targetSpeedBase += routeData[RaceCanvas.difficulty][4]
				* (RaceCanvas.opponentTotal - 2 * RaceCanvas.finishPos) / RaceCanvas.opponentTotal;
		targetSpeedBase = (targetSpeedBase * 2560 + 36) / 36;

		// Lane blocking applies only in states 1 and 4.
		this.updateSlots(this.aiState == 1 || this.aiState == 4);

		int savedSlot = playerSlot;
		byte roadCurve = RaceCanvas.segCurve[this.trackIndex];

		// Average player speed over roughly the last three seconds
		if (RaceCanvas.speedSampleTime > 3000) {
			RaceCanvas.speedSampleTime = 0;
			RaceCanvas.speedSampleCount = 0;
			RaceCanvas.speedSampleSum = 0;
		}

		// speedSampleTime sums ms, speedSampleCount counts calls and speedSampleSum sums player
		// speed. Every opponent call adds a sample, and the window restarts after 3000 ms.
		RaceCanvas.speedSampleTime += dt;
		RaceCanvas.speedSampleCount++;
		RaceCanvas.speedSampleSum += RaceCanvas.playerCar.speed;

		int avgSpeed = -1;
		if (RaceCanvas.speedSampleCount != 0) {
			avgSpeed = RaceCanvas.speedSampleSum / RaceCanvas.speedSampleCount;
		}
		switch (this.aiState) {
			case 0: {
				// Default state: cruising ahead of the player
				this.targetSpeed = targetSpeedBase;

				int targetSlot;
				boolean headForPlayer;
				// After stuckTimer passes column 3 of the route row, an on-road opponent ahead of
				// a grounded player heads for the player's lane. stuckTimer returns to 0 only once
				// the car sits exactly on that lane.
				if (this.stuckTimer >= routeSections[this.routeRow][3]
						&& this.distanceToPlayer() > 0
						&& (RaceCanvas.playerCar.stateFlags & 2) == 0
						&& this.state == STATE_ON_ROAD) {
					headForPlayer = true;
					targetSlot = nearestFreeSlot(savedSlot);
				} else {
					headForPlayer = false;
					targetSlot = nearestFreeSlot(aiSlot);
				}

				int slotX = slotPositions[targetSlot];
				int rate = this.stats[DEFAULT_STEER_RATE];
				int steerAmount = steerTowards(slotX, rate, dt);
				this.step(dt, steerAmount, false);

				if (this.xPos != slotX || !headForPlayer) {
					this.stuckTimer += dt;
				} else {
					this.stuckTimer = 0;
				}

				// Switches to state 1 once the player draws level or passes; alongsideTime starts from
				// 0 only the first time.
				if (this.distanceTo(RaceCanvas.playerCar) <= 0 && this.aiState != 1) {
					if (this.alongsideTime == -1) {
						this.alongsideTime = 0;
					}
					this.aiState = 1;
				}

				// 17408 is 17 segments of 1024, the same distance ahead at which state 3 parks the
				// car. The speed average restarts so state 3 judges fresh samples.
				int parkDistance = 17408;
				if (this.distanceTo(RaceCanvas.playerCar) >= parkDistance) {
					RaceCanvas.speedSampleTime = 0;
					RaceCanvas.speedSampleCount = 0;
					RaceCanvas.speedSampleSum = 0;
					this.aiState = 3;
					return;
				}
				break;
			}
			case 1: {
				// Alongside or behind the player
				int dist = this.distanceToPlayer();
				int offset = 0;
				short myW = this.stats[DEFAULT_COLLISION_WIDTH];
				short playerW = RaceCanvas.playerCar.stats[DEFAULT_COLLISION_WIDTH];
				// Counts time alongside at ten per ms, compared with column 2 of the route row.
				this.alongsideTime += dt * 10;

				if (RaceCanvas.playerCar.state == STATE_HIT_FLYING) {
					this.aiState = 0;
					int nextSlot = nearestFreeSlot(aiSlot);
					int steerTarget;
					if (nextSlot >= 0) {
						steerTarget = slotPositions[nextSlot];
					} else {
						steerTarget = this.xPos;
					}
					int rate = this.stats[DEFAULT_STEER_RATE];
					this.step(dt, steerTowards(steerTarget, rate, dt), false);
					return;
				}

				// The player is at or below this car's target speed.
				if (playerSpeed <= targetSpeedBase) {
					// Player is slow: move out of the way or fall back to cruising
					if (rangesOverlap(this.xPos - myW / 2, this.xPos + myW / 2,
							playerPos - playerW / 2, playerPos + playerW / 2)) {
						int nextSlot = nearestFreeSlot(aiSlot);
						int steerTarget;
						if (nextSlot >= 0) {
							steerTarget = slotPositions[nextSlot];
						} else {
							steerTarget = this.xPos;
						}
						int rate = this.stats[DEFAULT_STEER_RATE];
						int steerAmount = steerTowards(steerTarget, rate, dt);
						// Must be set right before step, which clears it; without it, step drops
						// an opponent's steering.
						steerAssist = true;
						this.step(dt, steerAmount, false);
						// Keeps the same gap to the player while sliding across.
						this.placeOnTrack(RaceCanvas.playerCar.trackIndex,
								RaceCanvas.playerCar.trackOffset, dist);
						return;
					}
					this.aiState = 0;
					this.speed = speedNormal;
					this.targetSpeed = speedNormal;
					this.step(dt, 0, false);
					return;
				}

				// Applies only while on the road and before the column 2 time limit.
				if ((this.stateFlags & 4) == 0
						&& this.alongsideTime < routeSections[this.routeRow][2]) {
					if (playerSpeed > speedNormal) {
						// Player is fast: drop back in proportion to its speed
						int nextSlot = nearestFreeSlot(aiSlot);
						int steerTarget;
						if (nextSlot >= 0) {
							steerTarget = slotPositions[nextSlot];
						} else {
							steerTarget = this.xPos;
						}
						int rate = this.stats[DEFAULT_STEER_RATE];
						int steerAmount = steerTowards(steerTarget, rate, dt);
						this.step(dt, steerAmount, false);

						// The aimed gap falls from -20 to -250 as player speed goes from
						// speedTable[1] to speedTable[3]. Example: halfway gives -20 - 115 = -135.
						// speedTable[3] must differ from speedTable[1].
						int safeDist = clampSteer(dt, dist,
								-20 + (-230 * ((playerSpeed - speedNormal << 10) / (speedHard - speedNormal)) >> 10));
						this.placeOnTrack(RaceCanvas.playerCar.trackIndex,
								RaceCanvas.playerCar.trackOffset, safeDist);

						// The next opponent spawns only once this one is 250 behind with the
						// player at speedTable[3].
						if (safeDist <= -250 && playerSpeed == speedHard) {
							// Spawn the next opponent and switch to state 4
							this.spawnRacer();
							this.aiState = 4;
							this.penaltyTimer = 0;
							return;
						}
						break;
					}

					// Keep pace with the player
					int targetX;

					// The cooldown (200 ms after being pushed aside) holds the current X.
					if (this.cooldown > 0) {
						this.cooldown -= dt;
						if (this.cooldown < 0) {
							this.cooldown = 0;
						}
						targetX = this.xPos;
					} else if (roadCurve != 0) {
						// On a curve: head for the outermost free slot
						int focusSlot;
						// On a curve, head for the outermost free lane on this car's side of the
						// player. If no lane is free, use the player's X.
						if (this.xPos < playerPos) {
							focusSlot = 0;
						} else {
							focusSlot = slotCount - 1;
						}
						int slot = nearestFreeSlot(focusSlot);
						if (slot >= 0) {
							targetX = slotPositions[slot];
						} else {
							targetX = playerPos;
						}
					} else if (!slotFree[aiSlot] && playerSlot != aiSlot) {
						// Own slot occupied — find nearest free
						int slot = nearestFreeSlot(aiSlot);
						if (slot == -1) {
							targetX = playerPos;
						} else {
							targetX = slotPositions[slot];
						}
					} else {
						targetX = this.xPos;

						// Clamp to road bounds
						int maxX = RaceCanvas.halfWidth;
						// Segments with segFlags bit 16 halve the usable width.
						if ((RaceCanvas.segFlags[this.trackIndex] & 16) != 0) {
							maxX >>= 1;
						}
						int limit = maxX - this.stats[DEFAULT_COLLISION_WIDTH];
						int mid = -limit;
						if (targetX < mid) {
							targetX = mid;
						}
						if (targetX > limit) {
							targetX = limit;
						}
					}

					int rate = this.stats[DEFAULT_STEER_RATE];
					int steerAmount = steerTowards(targetX, rate, dt);
					this.step(dt, steerAmount, false);

					// A target gap of 0 keeps the car level with the player.
					int clamped = clampSteer(dt, dist, 0);
					this.placeOnTrack(RaceCanvas.playerCar.trackIndex, RaceCanvas.playerCar.trackOffset, clamped);

					// Lean against the curve
					if (roadCurve > 0) {
						// Set after step, so the lean against the curve is what gets drawn.
						this.steerDirection = -1;
					}
					if (roadCurve < 0) {
						this.steerDirection = 1;
						return;
					}
					break;
				}

				// Off the road or lingering too long — drop back behind the player
				this.step(dt, 0, false);
				// Drops back 200 units per second.
				offset = -(200 * dt / 1000);
				int newDist = dist + offset;
				this.placeOnTrack(RaceCanvas.playerCar.trackIndex, RaceCanvas.playerCar.trackOffset, newDist);

				if (newDist <= -250) {
					this.spawnRacer();
					this.aiState = 4;
					this.penaltyTimer = 0;
					return;
				}
				break;
			}
			case 3: {
				// Idle / waiting state
				this.trackIndex = (RaceCanvas.playerCar.trackIndex + 17) % RaceCanvas.segmentTotal;
				this.trackOffset = 0;

				// While waiting, the car is parked 17 segments ahead of the player at offset 0 on
				// every call.
				boolean anyActive = false;
				for (int i = 0; i < 2; i++) {
					Car car = RaceCanvas.aiCars[i];
					if (car.active && car.aiState != 3 && car.aiState != 4) {
						anyActive = true;
					}
				}

				// Returns 8 segments ahead once the player's average speed reaches this car's
				// target and no other opponent is racing.
				if (avgSpeed >= targetSpeedBase && !anyActive) {
					// Ready to race again
					this.trackIndex = (RaceCanvas.playerCar.trackIndex + 8) % RaceCanvas.segmentTotal;
					this.trackOffset = 0;
					this.aiState = 0;
					return;
				}
				break;
			}
			case 4: {
				// Respawn state: place at target slot, wait for player to move
				this.alongsideTime = 0;
				int targetSlot = nearestFreeSlot(aiSlot);
				if (targetSlot >= 0) {
					this.xPos = slotPositions[targetSlot];
				} else {
					this.xPos = 0;
				}

				// Above speed 10666, penaltyTimer fills at 1 per ms; otherwise it drains at 3 per
				// ms.
				if (RaceCanvas.playerCar.speed > 10666) {
					// Increase timer when player is fast
					this.penaltyTimer += dt;
				} else {
					// Decrease timer when player is slow
					this.penaltyTimer -= dt * 3;
				}

				boolean anyActive = false;
				for (int i = 0; i < 2; i++) {
					Car car = RaceCanvas.aiCars[i];
					if (car.active && car.aiState != 3 && car.aiState != 4) {
						anyActive = true;
					}
				}

				// Rejoins only when no other opponent is racing, a lane is free and penaltyTimer
				// is at or below 0.
				if (anyActive || targetSlot < 0 || this.penaltyTimer > 0) {
					break;
				}

				this.aiState = 0;
				break;
			}
			default:
				break;
		}
	}

	// ══════════════════════════════════════════════════════════════════════════
	// renderPlayer — draw the player's car with state animations and effects
	// ══════════════════════════════════════════════════════════════════════════
	public final void renderPlayer(int row) {
		RaceCanvas.drawingPlayer = true;
		RaceCanvas.graphics.setClip(0, 12, 128, 97);
		// playerSetup holds 8 entries per setup, starting at index 4; setup[0] selects the row.
		RaceCanvas.slotVariant[this.sprites[0]] = (byte) RaceCanvas.playerSetup[4 + RaceCanvas.playerSetup[0] * 8];

		// Screen projection (the player is always drawn at the horizontal centre)
		int depthShift = (RaceCanvas.visZStep[row] * this.trackOffset) / 1000;
		int heightShift = (RaceCanvas.visYStep[row] * this.trackOffset) / 1000;
		int depth = RaceCanvas.visZ[row] + depthShift;
		int fallY = RaceCanvas.visY[row] + heightShift;
		// The player is always drawn at x 64; only the depth changes with position.
		int groundY = RaceCanvas.horizon - (fallY << 7) / depth;
		boolean showEffect = false;

		// Ground sprite while airborne
		if ((this.stateFlags & 2) != 0) {
			RaceCanvas.setSlotAnim(this.sprites[1], 2 - tiltLevel);
			RaceCanvas.playSprite(this.sprites[1], 64, groundY);
		}

		// justLanded is consumed here; the frame 17 effect then keeps playing until its slot
		// reports done.
		if (this.justLanded) {
			RaceCanvas.setSlotAnim(this.sprites[1], 17);
			this.justLanded = false;
			showEffect = true;
		} else if (RaceCanvas.slotAnim[this.sprites[1]] == 17 && !RaceCanvas.slotDone[this.sprites[1]]) {
			showEffect = true;
		} else if (RaceCanvas.boostCountdown > 15000 && Math.abs(playerSteer) != this.stats[DEFAULT_DRIFT_FACTOR]) {
			showEffect = true;
			if (this.boostLevel < 2) {
				RaceCanvas.setSlotAnim(this.sprites[1], RaceCanvas.playerSetup[0] != 3 ? 5 : 26);
			} else {
				RaceCanvas.setSlotAnim(this.sprites[1], RaceCanvas.playerSetup[0] != 3 ? 6 : 25);
			}
			if (RaceCanvas.paused) {
				showEffect = false;
			}
		} else if (Math.abs(playerSteer) != this.stats[DEFAULT_DRIFT_FACTOR]) {
			// With boostCountdown at or below 15000 and no full drift, the boost is cancelled.
			this.boostLevel = 0;
			RaceCanvas.boostCountdown = 0;
		}

		int carFallY = fallY + this.heightAboveRoad;
		int carY = RaceCanvas.horizon - (carFallY << 7) / depth;
		// Body frames are five tilt columns (2 - tiltLevel) per slope row, plus 15 while braking.
		// Example: frameIndex 1, tiltLevel 0, not braking gives 7.
		int bodyFrame = this.frameIndex * 5 + (2 - tiltLevel) + ((this.stateFlags & 1) != 0 ? 15 : 0);

		// A pusher (pushing true) is drawn in its normal pose.
		if (this.state != STATE_ON_ROAD && !this.pushing) {
			if (this.state == STATE_CRASHED) {
				RaceCanvas.setSlotAnim(this.sprites[0], bodyFrame);
				RaceCanvas.playSprite(this.sprites[0], 64, carY - this.shadowY);
			} else if (this.state == STATE_SPINNING_RIGHT || this.state == STATE_SPINNING_LEFT) {
				int frame;
				if (this.stateTimer >= 0 && this.stateTimer < 200) {
					frame = 30;
					if (this.state == STATE_SPINNING_RIGHT) {
						frame = 31;
					}
				} else {
					frame = this.frameIndex * 5 + 3;
					if (this.state == STATE_SPINNING_LEFT) {
						frame = this.frameIndex * 5 + 1;
					}
				}
				RaceCanvas.setSlotAnim(this.sprites[0], frame);
				RaceCanvas.playSprite(this.sprites[0], 64, carY - this.shadowY);
				int animFrame = 13;
				if (this.state == STATE_SPINNING_LEFT) {
					animFrame = 14;
				}
				if (this.stateTimer < 400) {
					playOverTime(RaceCanvas.playerCar.sprites[1], animFrame, 64, carY, this.stateTimer, 400);
				}
			} else if (this.state == STATE_BOUNCED_RIGHT || this.state == STATE_BOUNCED_LEFT) {
				int frame;
				if (this.stateTimer < 175) {
					if (this.state == STATE_BOUNCED_RIGHT) {
						frame = 31;
					} else {
						frame = 30;
					}
				} else {
					if (this.state == STATE_BOUNCED_RIGHT) {
						// After 175 ms the bounce leans the car through the shared tiltLevel,
						// which also feeds other frames until updatePlayer sets it again.
						tiltLevel = -1;
					} else {
						tiltLevel = 1;
					}
					frame = this.frameIndex * 5 + (2 - tiltLevel) + ((this.stateFlags & 1) != 0 ? 15 : 0);
				}
				RaceCanvas.setSlotAnim(this.sprites[0], frame);
				RaceCanvas.playSprite(this.sprites[0], 64, carY);
				if (this.stateTimer < 175) {
					int animFrame;
					int dir;
					if (this.state == STATE_BOUNCED_RIGHT) {
						animFrame = 13;
						dir = -1;
					} else {
						animFrame = 14;
						dir = 1;
					}
					playOverTime(RaceCanvas.playerCar.sprites[1], animFrame,
							64 + this.stats[DEFAULT_SPRITE_OFFSET_X] * dir,
							carY + this.stats[DEFAULT_SPRITE_OFFSET_Y] * dir, this.stateTimer, 175);
				}
			} else if (this.state == 2) {
				RaceCanvas.setSlotAnim(this.sprites[0],
						this.frameIndex * 5 + (2 - tiltLevel) + ((this.stateFlags & 1) != 0 ? 15 : 0));
				RaceCanvas.playSprite(this.sprites[0], 64, carY - this.shadowY);
				if (this.stateTimer < 560) {
					int dir;
					int animFrame;
					if (this.facing == 1) {
						dir = -1;
						animFrame = 13;
					} else {
						dir = 1;
						animFrame = 14;
					}
					playOverTime(RaceCanvas.playerCar.sprites[1], animFrame,
							64 + this.stats[DEFAULT_SPRITE_OFFSET_X] * dir,
							carY + this.stats[DEFAULT_SPRITE_OFFSET_Y] * dir, this.stateTimer, 560);
				}
			} else if (this.state == STATE_HIT_FLYING) {
				boolean drawBody = true;
				int animFrame = 15;
				if (this.xPos < 0) {
					animFrame = 16;
				}
				int frame;
				// The body tumbles for 320 ms, then is swapped for a frame on sprites[1] while the
				// flight effect plays for 1066 ms.
				if (this.stateTimer < 320) {
					frame = this.xPos < 0 ? 31 : 30;
				} else {
					frame = this.xPos < 0 ? 9 : 11;
					RaceCanvas.setSlotAnim(this.sprites[1], frame);
					RaceCanvas.playSprite(this.sprites[1], 64, carY);
					drawBody = false;
				}
				if (drawBody) {
					RaceCanvas.setSlotAnim(this.sprites[0], frame);
					RaceCanvas.playSprite(this.sprites[0], 64, carY);
				}
				if (this.stateTimer >= 320) {
					int flightTime = this.stateTimer - 320;
					if (flightTime < 1066) {
						playOverTime(RaceCanvas.playerCar.sprites[1], animFrame, 64, carY - 23, flightTime, 1066);
					}
				}
			}
		} else {
			RaceCanvas.setSlotAnim(this.sprites[0], bodyFrame);
			RaceCanvas.playSprite(this.sprites[0], 64, carY - this.shadowY);
		}

		// Hard steering effect
		if (Math.abs(this.steerDirection) == 2 && !RaceCanvas.finishRequested) {
			int offsetX = 0;
			// The frame is set only when it differs or hard steering has just started, so a
			// running animation is not restarted every frame.
			if (this.steerDirection == 2 && (RaceCanvas.slotAnim[this.sprites[2]] != 24
					|| Math.abs(this.prevSteerDirection) != 2)) {
				RaceCanvas.setSlotAnim(this.sprites[2], 24);
			} else if (this.steerDirection == -2 && (RaceCanvas.slotAnim[this.sprites[2]] != 23
					|| Math.abs(this.prevSteerDirection) != 2)) {
				RaceCanvas.setSlotAnim(this.sprites[2], 23);
			}
			if (this.steerDirection == 2) {
				offsetX = this.stats[10];
			}
			if (this.steerDirection == -2) {
				offsetX = -this.stats[10];
			}
			RaceCanvas.playSprite(this.sprites[2], 64 + offsetX, carY);
		}

		// Wheel effect at speed while grounded and not oversteering
		if (RaceCanvas.playerCar.speed > 3555 && !RaceCanvas.finishRequested
				&& (RaceCanvas.playerCar.stateFlags & 2) == 0
				&& Math.abs(RaceCanvas.wheelAngle) < RaceCanvas.oversteerAngle) {
			// Drawn as a pair, at plus and minus stats[10].
			short wheelX = this.stats[10];
			RaceCanvas.setSlotAnim(this.sprites[2], 27);
			RaceCanvas.playSprite(this.sprites[2], 64 + wheelX, carY + 5);
			RaceCanvas.playSprite(this.sprites[2], 64 - wheelX - 5, carY + 5);
		}

		if (showEffect) {
			int offsetX = 0;
			// Offsets the effect by the body's tilt column: columns 0-1 (tiltLevel above 0) shift
			// left, columns 3-4 shift right.
			if (RaceCanvas.slotAnim[this.sprites[0]] % 5 < 2) {
				offsetX = -this.stats[DEFAULT_TILT_FACTOR];
			} else if (RaceCanvas.slotAnim[this.sprites[0]] % 5 > 2) {
				offsetX = this.stats[DEFAULT_TILT_FACTOR];
			}
			RaceCanvas.playSprite(this.sprites[1], 64 + offsetX, carY);
		}

		RaceCanvas.drawingPlayer = false;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// applyAcceleration — push car along a decaying curve, either along the
	// track or sideways
	// ══════════════════════════════════════════════════════════════════════════
	public final void applyAcceleration(boolean usePxPos, int elapsed, int duration, int targetSpeed, int dt) {
		// progress runs from 1024 at the start to 0 at duration, and curveShape eases it. Example:
		// the start gives 1024, halfway gives 640.
		int progress = 1024 - (elapsed << 10) / duration;
		int curve = this.curveShape(progress, 10);
		// Example: target 333, curve 1024 and dt 20 give 333 * 1024 * 20 / 1000 = 6819, then >> 10
		// = 6 units this step.
		int delta = (targetSpeed * curve * dt) / 1000;
		delta >>= 10;

		if (usePxPos) {
			// Along the track, one call never moves more than one segment.
			if (delta > 1024)
				delta = 1024;
			if (delta < -1024)
				delta = -1024;
			this.moveBy(delta);
		} else {
			this.xPos += delta;
			// Sideways pushes also accumulate into rumbleTimer.
			rumbleTimer += delta;
		}
	}

	// ══════════════════════════════════════════════════════════════════════════
	// updateState — advance the current state's timer and effects
	// ══════════════════════════════════════════════════════════════════════════
	public final void updateState(int dt) {
		if (RaceCanvas.raceStage > 1) {
			return;
		}

		int cost = 0;
		RaceCanvas.crashCost = 0;

		// The crash cost comes from player speed against speedTable[1]: below half gives 1, below 80
		// percent gives 2, otherwise 3. It is written to crashCost only on the frame a state ends.
		if (this == RaceCanvas.playerCar) {
			int maxSpeed = RaceCanvas.playerCar.speedTable[1];
			if (this.speed < maxSpeed >> 1) {
				cost = 1;
			} else if (this.speed < maxSpeed * 80 / 100) {
				cost = 2;
			} else {
				cost = 3;
			}
		}

		if (this.state != STATE_ON_ROAD) {
			if (this.state == STATE_CRASHED) {
				// Bumped into the car ahead
				if (this.stateTimer > 560) {
					this.state = STATE_ON_ROAD;
					RaceCanvas.crashCost = cost;
				} else {
					this.applyAcceleration(true, this.stateTimer, 560, this.stateParam, dt);

					// A spinning car that crashed is removed after 35 ms.
					if (this.spinning && this.stateTimer >= 35) {
						this.active = false;
					}

					this.stateTimer += dt;
				}
			} else if (this.state == 2) {
				// Hit from behind
				if (this.stateTimer > 560) {
					this.state = STATE_ON_ROAD;
					RaceCanvas.crashCost = cost;
				} else {
					this.stateTimer += dt;
				}
			} else if (this.state == STATE_EXITING_LEFT || this.state == STATE_EXITING_RIGHT) {
				// Knocked off the road
				if (this.stateTimer > 400) {
					// An opponent that finishes leaving the road is deactivated and replaced.
					this.state = STATE_ON_ROAD;
					if (this.side == 1) {
						this.active = false;
						this.spawnRacer();
					}
					RaceCanvas.crashCost = cost;
				} else if (this.stateTimer < 0) {
					this.stateTimer = 0;
					if (this == RaceCanvas.playerCar) {
						RaceCanvas.crashCount++;
					}
				} else {
					// Also follows the player's lateralOffset every step.
					if (this.state == STATE_EXITING_RIGHT) {
						this.applyAcceleration(false, this.stateTimer, 400, this.stateParam, dt);
						this.xPos += RaceCanvas.playerCar.lateralOffset;
					} else {
						this.applyAcceleration(false, this.stateTimer, 400, -this.stateParam, dt);
						this.xPos += RaceCanvas.playerCar.lateralOffset;
					}
					this.stateTimer += dt;
				}
			} else if (this.state == STATE_SPINNING_LEFT || this.state == STATE_SPINNING_RIGHT) {
				// Pushed sideways by another car
				if (this.stateTimer > 400) {
					// Only the pushed car (pushing false) gets the 200 ms cooldown that holds
					// its lane in updateAi.
					if (!this.pushing) {
						this.cooldown = 200;
					}
					this.pushing = false;
					this.state = STATE_ON_ROAD;
					RaceCanvas.crashCost = cost;
				} else if (this.stateTimer == -1) {
					this.stateTimer = 0;
				} else {
					if (this.state == STATE_SPINNING_LEFT) {
						this.applyAcceleration(false, this.stateTimer, 400, -this.stateParam, dt);
					} else {
						this.applyAcceleration(false, this.stateTimer, 400, this.stateParam, dt);
					}
					this.stateTimer += dt;
				}
			} else if (this.state == STATE_BOUNCED_LEFT || this.state == STATE_BOUNCED_RIGHT) {
				// Bounced off a rail
				if (this.stateTimer > 350) {
					this.state = STATE_ON_ROAD;
					RaceCanvas.crashCost = cost;
				} else if (this.stateTimer == -1) {
					this.stateTimer = 0;
				} else {
					if (this.state == STATE_BOUNCED_LEFT) {
						this.applyAcceleration(false, this.stateTimer, 350, -this.stateParam, dt);
					} else {
						this.applyAcceleration(false, this.stateTimer, 350, this.stateParam, dt);
					}
					this.stateTimer += dt;
				}
			} else if (this.state == STATE_HIT_FLYING) {
				// Crashed into an object
				if (this.stateTimer > 1600) {
					// After 1600 ms the car is reset where it stopped. The camera value doubles,
					// and an empty crashMeter refills to crashMeterFull.
					this.reset(this.trackIndex, this.trackOffset);
					RaceCanvas.crashCost = cost << 1;
					if (RaceCanvas.crashMeter <= 0) {
						RaceCanvas.crashMeter = RaceCanvas.playerCar.crashMeterFull;
					}
				} else {
					if (this.stateTimer == -1 && this == RaceCanvas.playerCar) {
						RaceCanvas.crashCount++;
					}
					// Pushed back along the track while flying.
					this.applyAcceleration(true, this.stateTimer, 1600, -3000, dt);
					this.stateTimer += dt;
				}
			}

			if (this == RaceCanvas.playerCar) {
				int threshold = this.crashMeterFull >> 1;
				// Every state end costs crashMeter the crashCost value, floored at 0. Below half of
				// crashMeterFull it refills by 1 every 10th frame.
				RaceCanvas.crashMeter -= RaceCanvas.crashCost;
				RaceCanvas.crashCostTotal += RaceCanvas.crashCost;

				if (RaceCanvas.crashMeter < 0) {
					RaceCanvas.crashMeter = 0;
				}

				int r = 15;
				int g = 15;

				if (RaceCanvas.crashMeter < threshold) {
					if (RaceCanvas.frameCounter % 10 == 0) {
						RaceCanvas.crashMeter += 1;
					}
					g = 15 * RaceCanvas.crashMeter / threshold;
				} else {
					r = 15 * (this.crashMeterFull - RaceCanvas.crashMeter) / threshold;
				}

				// Red and green are packed as 4-bit channels, 0xRG0. Example: crashMeterFull 100 and
				// crashMeter 25 give threshold 50 and green 7, so 0xF70; crashMeter 75 gives red
				// 7, so 0x7F0.
				RaceCanvas.flashColor = r << 8 | g << 4;
				RaceCanvas.flashTimer = 1;
				RaceCanvas.needsRedraw = true;
			}
		}

		// isOffTrack is false while airborne, so bit 4 clears in the air. The player also adds
		// frameDelta to offRoadTime on each off-road frame.
		if (this.isOffTrack()) {
			if (this == RaceCanvas.playerCar) {
				RaceCanvas.offRoadTime += RaceCanvas.frameDelta;
			}
			this.stateFlags |= 4;
		} else {
			this.stateFlags &= ~4;
		}
	}

	// ══════════════════════════════════════════════════════════════════════════
	// progressDiff — position delta between two cars (for collision)
	// ══════════════════════════════════════════════════════════════════════════
	public final int progressDiff(Car car, Car other) {
		// Positive when car is ahead of other; this matches car.distanceTo(other).
		int diff = (car.trackIndex - other.trackIndex) * 1024;

		if (Math.abs(diff) > (RaceCanvas.segmentTotal * 1024) >> 1) {
			if (diff > 0) {
				diff -= RaceCanvas.segmentTotal * 1024;
			} else {
				diff += RaceCanvas.segmentTotal * 1024;
			}
		}

		return diff + (car.trackOffset - other.trackOffset);
	}

	// ══════════════════════════════════════════════════════════════════════════
	// prevProgressDiff — previous frame's position delta
	// ══════════════════════════════════════════════════════════════════════════
	public final int prevProgressDiff(Car car, Car other) {
		int diff = (car.prevTrackIndex - other.prevTrackIndex) * 1024;

		if (Math.abs(diff) > (RaceCanvas.segmentTotal * 1024) >> 1) {
			if (diff > 0) {
				diff -= RaceCanvas.segmentTotal * 1024;
			} else {
				diff += RaceCanvas.segmentTotal * 1024;
			}
		}

		return diff + (car.prevTrackOffset - other.prevTrackOffset);
	}

	// ══════════════════════════════════════════════════════════════════════════
	// moveBy — move car forward and update track camera
	// ══════════════════════════════════════════════════════════════════════════
	public final void moveBy(int distanceStep) {
		// Only the player drives the camera curve. Each segment crossed adds its segCurve,
		// weighted by the share of 1024 covered. Example: offset 900 and step 1300 add 124/1024 of
		// this segment, all of the next and 152/1024 of the one after.
		if (this.side == 0) {
			// Negative steps take this branch and are weighted on the current segment only.
			if (this.trackOffset + distanceStep < 1024) {
				RaceCanvas.heading +=
						RaceCanvas.segCurve[this.trackIndex] * distanceStep / 1024;
				RaceCanvas.viewHeading +=
						RaceCanvas.segCurve[this.trackIndex] * distanceStep / 1024;
			} else {
				int remaining = distanceStep;
				int segCurveDelta = 1024 - this.trackOffset;
				RaceCanvas.heading +=
						RaceCanvas.segCurve[this.trackIndex] * segCurveDelta / 1024;
				RaceCanvas.viewHeading +=
						RaceCanvas.segCurve[this.trackIndex] * segCurveDelta / 1024;
				remaining -= segCurveDelta;
				int segIndex = this.trackIndex;

				while (remaining > 1024) {
					segIndex++;
					if (segIndex == RaceCanvas.segmentTotal) {
						segIndex = 0;
					}
					RaceCanvas.heading +=
							RaceCanvas.segCurve[segIndex];
					RaceCanvas.viewHeading +=
							RaceCanvas.segCurve[segIndex];
					remaining -= 1024;
				}

				if (remaining > 0) {
					segIndex++;
					if (segIndex == RaceCanvas.segmentTotal) {
						segIndex = 0;
					}
					RaceCanvas.heading +=
							RaceCanvas.segCurve[segIndex] * remaining / 1024;
					RaceCanvas.viewHeading +=
							RaceCanvas.segCurve[segIndex] * remaining / 1024;
				}
			}

			int maxTurn = 384;
			// Both camera values stay within plus or minus 384.
			if (RaceCanvas.heading > maxTurn) {
				RaceCanvas.heading = maxTurn;
			} else if (RaceCanvas.heading < -maxTurn) {
				RaceCanvas.heading = -maxTurn;
			}

			if (RaceCanvas.viewHeading > maxTurn) {
				RaceCanvas.viewHeading = maxTurn;
			} else if (RaceCanvas.viewHeading < -maxTurn) {
				RaceCanvas.viewHeading = -maxTurn;
			}
		}

		this.trackOffset += distanceStep;

		// The offset is kept in 0..1023, wrapping the segment index at segmentTotal in both
		// directions.
		while (this.trackOffset >= 1024) {
			this.trackOffset -= 1024;
			this.trackIndex++;
			if (this.trackIndex == RaceCanvas.segmentTotal) {
				this.trackIndex = 0;
			}
		}

		while (this.trackOffset < 0) {
			this.trackOffset += 1024;
			this.trackIndex--;
			if (this.trackIndex < 0) {
				this.trackIndex = RaceCanvas.segmentTotal - 1;
			}
		}
	}

	// ══════════════════════════════════════════════════════════════════════════
	// easeCurve — output = sign(v) * (maxVal - ((maxVal - |v|)^2 >> power))
	// ══════════════════════════════════════════════════════════════════════════
	public final int easeCurve(int v, int power) {
		// Expects |v| up to 1 << power. Example with power 10: v 512 gives 1024 - (512 * 512 >>
		// 10) = 768, and v 0 gives 0.
		int sign = (v > 0) ? 1 : -1;
		int absV = Math.abs(v);
		int maxVal = 1 << power;
		int diff = maxVal - absV;
		int result = maxVal - (diff * diff >> power);
		return result * sign;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// curveShape — output = sign(v) * ((absV << 1) - ((absV + (absV*absV >>
	// power)) >> 1))
	// ══════════════════════════════════════════════════════════════════════════
	public final int curveShape(int v, int power) {
		// Example with power 10: v 1024 gives 2048 - (1024 + 1024) / 2 = 1024, and v 512 gives
		// 1024 - 384 = 640.
		int sign = (v > 0) ? 1 : -1;
		int absV = Math.abs(v);
		int sqAbsV = absV * absV;
		int sqScaled = sqAbsV >> power;
		int sum = absV + sqScaled;
		int halfSum = sum >> 1;
		int result = (absV << 1) - halfSum;
		return result * sign;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// step — main physics update
	// ══════════════════════════════════════════════════════════════════════════
	public final void step(int dt, int steerInput, boolean useCameraOffset) {
		// ── Opponents only steer when steer assist was set for this step ─────
		if (this.side == 1 && !Car.steerAssist) {
			// Opponent steering is dropped unless the caller set steerAssist just before.
			steerInput = 0;
		}
		// steerAssist covers only the next step call of any car; it is cleared here every time.
		Car.steerAssist = false;

		// ── Convert ms to Q10 frame units ────────────────────────────────────
		int scaledDt = dt * 1024 / 1000;

		// The previous position is saved before any movement; collides, checkRoadside and
		// distanceToPlayer read it.
		this.prevXPos = this.xPos;
		this.prevTrackOffset = this.trackOffset;
		this.prevTrackIndex = this.trackIndex;

		// ── Speed integration ────────────────────────────────────────────────
		if (this.side != 0 || RaceCanvas.raceStage <= 1) {
			// Slowing uses getSlowingRate and speeding up uses getSpeedingUpRate.
			int slowingRate = this.getSlowingRate();
			int speedingUpRate = this.getSpeedingUpRate();

			// RaceCanvas.recovery counts toward 0 after oversteer. While it runs,
			// speeding up is scaled by (11 - |recovery|) / 22: nothing while it is 11 or more,
			// rising to 10/22 at 1.
			if (RaceCanvas.recovery != 0) {
				int td = 11 - Math.abs(RaceCanvas.recovery);
				if (td < 0) {
					td = 0;
				}
				speedingUpRate = (speedingUpRate * td) / 22;
			}

			if (this.targetSpeed == this.speed) {
				this.speedDelta = 0;
			} else if (this.targetSpeed < this.speed) {
				int speedDiff = this.speed - this.targetSpeed;
				if (speedDiff < 0) {
					speedDiff = 0;
				}

				// A speed of 0 is raised to 1 to avoid dividing by zero, and this changes the
				// stored speed.
				if (this.speed == 0) {
					this.speed = 1;
				}

				// The gap relative to speed, in 1/256, is squared and floored at 192 (three
				// quarters of the rate). Example: speed 10000 toward 5000 gives ratio 128 and
				// curve 64, raised to 192.
				int ratio = (speedDiff << 8) / this.speed;
				int curve = ratio * ratio >>> 8;
				if (curve < 192) {
					curve = 192;
				}

				int rate = slowingRate;
				// Player off the road without braking
				if (this.side == 0 &&
						(this.stateFlags & 1) == 0 &&
						(this.stateFlags & 4) != 0) {
					rate >>= 1;
				}

				this.speedDelta = -(rate * curve >> 8);
			} else if (this.targetSpeed > this.speed) {
				int speedDiff = this.targetSpeed - this.speed;
				if (speedDiff < 0) {
					speedDiff = 0;
				}

				if (this.targetSpeed == 0) {
					this.targetSpeed = 1;
				}

				// Speeding up uses the gap relative to the target, floored at 40. Example: 9000
				// toward 10000 gives ratio 25 and curve 2, raised to 40.
				int ratio = (speedDiff << 8) / this.targetSpeed;
				int curve = ratio * ratio >>> 8;
				if (curve < 40) {
					curve = 40;
				}

				this.speedDelta = speedingUpRate * curve >> 8;
			}

			// Scale speed delta by delta time
			this.speedDelta = (this.speedDelta * scaledDt) >> 10;

			// Integrate speed
			this.speed += this.speedDelta;

			// Clamp speed to limits
			if (this.speedDelta > 0 && this.speed > this.targetSpeed) {
				this.speed = this.targetSpeed;
			}
			if (this.speedDelta < 0 && this.speed < this.targetSpeed) {
				this.speed = this.targetSpeed;
			}
			if (this.speed < 0) {
				this.speed = 0;
			}

			// Spinning runs the car backwards for this step. The matching negation at the end
			// restores a positive speed, so the two must stay paired.
			if (this.spinning) {
				this.speed *= -1;
			}
		}

		// ── Steering / lateral movement ──────────────────────────────────────
		int maxBankAcc = 32768 * dt / this.stats[DEFAULT_ACCEL];
		// The stats are ms to reach or lose the full lateral speed of 32768, so they must be
		// nonzero. Example: 500 at dt 20 changes it by 1310 per step.
		int maxBankDec = 32768 * dt / this.stats[DEFAULT_DECEL];
		boolean bouncing = this.state == STATE_SPINNING_RIGHT || this.state == STATE_SPINNING_LEFT
				|| this.state == STATE_BOUNCED_RIGHT || this.state == STATE_BOUNCED_LEFT;
		boolean exiting = this.state == STATE_EXITING_LEFT || this.state == STATE_EXITING_RIGHT;

		// No steering while airborne or leaving the road.
		if (((this.stateFlags & 2) == 0) && !exiting) {
			if (this.side == 0) {
				// Player logic for lateral offset
				if (steerInput > 0) {
					this.lateralSpeed += maxBankAcc;
					if (this.lateralSpeed > 32768) {
						this.lateralSpeed = 32768;
					}
				} else if (steerInput < 0) {
					this.lateralSpeed -= maxBankAcc;
					if (this.lateralSpeed < -32768) {
						this.lateralSpeed = -32768;
					}
				} else {
					// Decay towards zero
					int ls = maxBankDec * (this.lateralSpeed > 0 ? -1 : 1);
					if (Math.abs(this.lateralSpeed) < Math.abs(ls)) {
						this.lateralSpeed = 0;
					} else {
						this.lateralSpeed += ls;
					}
				}

				// lateralGain holds the drift stat that updatePlayer sets while a steer key is down.
				this.lateralOffset = curveShape(this.lateralSpeed, 15) * this.lateralGain >> 15;

				// Set steering direction
				if (RaceCanvas.raceStage <= 1) {
					// Direction is judged on the per-second offset, before the dt scaling below:
					// beyond the steer rate gives 2, beyond an eighth of it gives 1, with the sign
					// of the offset.
					if (this.lateralOffset > this.stats[DEFAULT_STEER_RATE]) {
						this.steerDirection = 2;
					} else if (this.lateralOffset < -this.stats[DEFAULT_STEER_RATE]) {
						this.steerDirection = -2;
					} else if (this.lateralOffset > this.stats[DEFAULT_STEER_RATE] / 8) {
						this.steerDirection = 1;
					} else if (this.lateralOffset < -(this.stats[DEFAULT_STEER_RATE] / 8)) {
						this.steerDirection = -1;
					} else {
						this.steerDirection = 0;
					}
				}

				// Scale lateral offset by dt
				this.lateralOffset = this.lateralOffset * dt / 1000;

				// No steering back into the obstacle while being pushed away
				if (bouncing) {
					if (this.lateralOffset < 0 &&
							(this.state == STATE_SPINNING_RIGHT || this.state == STATE_BOUNCED_RIGHT)) {
						this.lateralOffset = 0;
					} else if (this.lateralOffset > 0 &&
							(this.state == STATE_SPINNING_LEFT || this.state == STATE_BOUNCED_LEFT)) {
						this.lateralOffset = 0;
					}
				}

				// Saved before the curve drift is added, so collideWith sees steering only.
				this.prevLateralOffset = this.lateralOffset;

				if (useCameraOffset && !bouncing) {
					// Centrifugal drift on curves
					int ec = easeCurve((RaceCanvas.segCurve[this.trackIndex] << 10) / 56, 10);
					// Drift grows with speed and curve. Example: speed 17777 and segCurve 56 give
					// drift 2200 and ec 1024, so 44 units at dt 20.
					int drift = 2200 * ((this.speed << 10) / 17777) >> 10;
					RaceCanvas.curveDrift = dt * (drift * ec >> 10) / 1000;
					this.lateralOffset += RaceCanvas.curveDrift;
				}
			} else {
				// Opponent logic for lateral offset
				if (steerInput != 0 && !exiting && !bouncing) {
					// Reversing input zeroes lateral speed first, so an opponent turns at once.
					if (steerInput > 0 && this.lateralSpeed < 0 ||
							steerInput < 0 && this.lateralSpeed > 0) {
						this.lateralSpeed = 0;
					}

					if (steerInput > 0) {
						this.lateralSpeed += maxBankAcc;
						if (this.lateralSpeed > 32768) {
							this.lateralSpeed = 32768;
						}
					} else if (steerInput < 0) {
						this.lateralSpeed -= maxBankAcc;
						if (this.lateralSpeed < -32768) {
							this.lateralSpeed = -32768;
						}
					} else {
						this.lateralSpeed = 0;
					}

					int ec = easeCurve(this.lateralSpeed, 15);
					this.lateralGain = Math.abs(steerInput);
					this.lateralOffset = ec * this.lateralGain >> 15;
					this.lateralOffset = this.lateralOffset * dt / 1000;

					// Any nonzero input moves the car at least one unit.
					if (this.lateralOffset == 0 && steerInput > 0) {
						this.lateralOffset = 1;
					}
					if (this.lateralOffset == 0 && steerInput < 0) {
						this.lateralOffset = -1;
					}

					if (this.lateralOffset > 0) {
						this.steerDirection = 1;
					} else {
						this.steerDirection = -1;
					}
				} else {
					this.steerDirection = 0;
					this.lateralOffset = 0;
					this.lateralSpeed = 0;
				}
				this.prevLateralOffset = this.lateralOffset;
			}
		} else {
			this.steerDirection = 0;
			this.lateralOffset = 0;
			this.lateralSpeed = 0;
		}

		// ── Clamp lateral bounds ─────────────────────────────────────────────
		this.shadowY = 0;
		if (this == RaceCanvas.playerCar) {
			// Player X stays within halfWidth + edgeRoom on either side.
			if (this.xPos >= RaceCanvas.halfWidth + RaceCanvas.edgeRoom) {
				this.xPos = RaceCanvas.halfWidth + RaceCanvas.edgeRoom;
			} else if (this.xPos <= (RaceCanvas.halfWidth + RaceCanvas.edgeRoom) * -1) {
				this.xPos = (RaceCanvas.halfWidth + RaceCanvas.edgeRoom) * -1;
			}
		}

		// ── Curve/corner centrifugal force ───────────────────────────────────
		int curveShift = 0;
		if (useCameraOffset) {
			int ec = easeCurve((RaceCanvas.segCurve[this.trackIndex] << 10) / 56, 10);
			int drift = 2200 * ((this.speed << 10) / 17777) >> 10;
			curveShift = dt * (drift * ec >> 10) / 1000;
			this.xPos += curveShift;
		}

		// ── Apply lateral offset to position (opponents) ─────────────────────
		if (this.side != 0) {
			// Opponents move half as far sideways while altitude is nonzero.
			if (this.altitude == 0) {
				this.xPos += this.lateralOffset * dt >> 8;
			} else {
				this.xPos += (this.lateralOffset >> 1) * dt >> 8;
			}
		}

		// ── Move car forward on track ────────────────────────────────────────
		int curveAccum = RaceCanvas.heading;
		byte prevHeight;
		if (this.side == 0) {
			// Heading follows the camera curve, damped while oversteering or recovering
			if (Math.abs(RaceCanvas.wheelAngle) > RaceCanvas.oversteerAngle) {
				// Heading follows one third of the curve while oversteering. During recovery it
				// scales by (33 - |recovery|) / 33, while recovery counts one toward 0 per
				// call.
				curveAccum = RaceCanvas.heading / 3;
			} else if (RaceCanvas.recovery != 0) {
				curveAccum = RaceCanvas.heading * (33 - Math.abs(RaceCanvas.recovery)) / 33;
				if (RaceCanvas.recovery > 0) {
					RaceCanvas.recovery--;
				} else if (RaceCanvas.recovery < 0) {
					RaceCanvas.recovery++;
				}
			}

			// Example: speed 25600 at dt 20 gives 200 units, about a fifth of a segment.
			this.distanceStep = this.speed * dt / 2560;
			if (RaceCanvas.fullLockFrames > 24) {
				RaceCanvas.fullLockFrames = 24;
			}

			// Move on X axis
			int angle = curveAccum < 0 ? curveAccum + 2048 : curveAccum;
			// Angles run 0..2047 for a full turn; negative values are moved into range first.
			int c = RaceCanvas.sinTable[angle & 0x7FF] * this.distanceStep >> 15;
			this.xPos += c;

			// Move along the track
			prevHeight = RaceCanvas.segHeight[this.trackIndex];
			// 512 is a quarter turn, so this reads the cosine. The & binds after +, giving (512 +
			// angle) & 0x7FF.
			c = RaceCanvas.sinTable[512 + angle & 0x7FF] * this.distanceStep >> 15;
			this.moveBy(c);
			this.height = RaceCanvas.segHeight[this.trackIndex];
		} else {
			// For AI
			this.distanceStep = this.speed * dt / 2560;
			prevHeight = RaceCanvas.segHeight[this.trackIndex];
			this.moveBy(this.distanceStep);
			this.height = RaceCanvas.segHeight[this.trackIndex];
		}

		// ── Vertical position (jump/gravity) ─────────────────────────────────
		int rise = this.height * RaceCanvas.angleFull / 11520;
		rise = RaceCanvas.sinFixed(rise);
		rise = RaceCanvas.fixedMul(rise, this.distanceStep) / 10;
		this.altitude += rise + (this.verticalOffset * scaledDt >> 10);
		// Gravity on the vertical offset is 840 on raised segments and 1600 elsewhere, less half
		// of altLerp.
		int altLerp = RaceCanvas.playerCar.speed * (RaceCanvas.unitsMetric ? 36 : 22) * 2 / 2560;
		if (this.height > 0) {
			this.verticalOffset -=
					(840 - altLerp / 2) * scaledDt >> 10;
		} else {
			this.verticalOffset -=
					(1600 - altLerp / 2) * scaledDt >> 10;
		}
		int segmentRise = RaceCanvas.fixedMul(
				RaceCanvas.sinFixed(this.height * RaceCanvas.angleFull / 720), 1024);
		int groundLevel = segmentRise * this.trackOffset / 1024;
		if ((this.stateFlags & 2) == 0) {
			int heightChange = this.height - prevHeight;
			if (dt == 0) {
				dt = 1;
			}
			this.verticalVelocity = (RaceCanvas.sinTable[(prevHeight < 0 ? prevHeight + 2048
					: prevHeight) & 0x7FF] * this.distanceStep >> 15) / dt;
			// A drop of 16 or more in segHeight between the old and new segment launches the car.
			if (heightChange <= -16) {
				// Road drops away: take off
				rise = this.height;
				rise = rise * RaceCanvas.angleFull / 11520;
				rise = RaceCanvas.sinFixed(rise);
				rise = RaceCanvas.fixedMul(rise, this.distanceStep) / 10;
				this.altitude += rise;
				this.verticalOffset = 0;
				this.stateFlags |= 2;
				takeOffMillis = System.currentTimeMillis();
				RaceCanvas.rumbleTimer = 235;
				// Launch speed is scaled by 128 (times 256, then halved) and saved for the bounce.
				this.verticalVelocity *= 256;
				this.verticalVelocity >>= 1;
				this.jumpStartVelocity = this.verticalVelocity;
				this.peakAltitude = this.altitude;

				if (RaceCanvas.difficulty == 2) {
					RaceCanvas.penaltyTimer = 1800;
					this.bounceCount = 0;
				} else {
					RaceCanvas.penaltyTimer = 1000;
					this.bounceCount = 0;
				}
			} else {
				this.altitude = groundLevel;
				this.height = RaceCanvas.segHeight[this.trackIndex] * 16;
				this.verticalOffset = 0;
				this.stateFlags &= ~2;
			}
		} else {
			if (this.bounceCount < 1) {
				RaceCanvas.airDistance += this.distanceStep;
			}
			int absH = this.height < 0 ? this.height + 2048 : this.height;
			rise = RaceCanvas.sinTable[absH & 0x7FF] * this.distanceStep >> 15;
			int velocityScaled = (this.verticalVelocity >> 8) * dt - (rise >> 2) >> 8;
			this.altitude += velocityScaled;
			this.airTime += dt;
			if (this.altitude > this.peakAltitude) {
				this.peakAltitude = this.altitude;
			}
			if (velocityScaled > 0) {
				// Gravity is four times stronger rising than falling, and grows with each bounce.
				this.verticalVelocity -= dt * 1200 * (this.bounceCount + 1);
			} else {
				this.verticalVelocity -= dt * 300 * (this.bounceCount + 1);
			}
			if (this.altitude <= 0) {
				// Landed
				this.altitude = groundLevel;
				this.height = RaceCanvas.segHeight[this.trackIndex] * 16;
				this.verticalOffset = 0;
				this.stateFlags &= ~2;
				this.justLanded = true;
				RaceCanvas.rumbleTimer = 255;

				if (this.bounceCount == 0) {
					// Air time cuts speed in steps of 20 percent, capped at 20. Example: 300 ms
					// gives 1171 / 1500 = 0; 400 ms gives 1562 / 1500 = 1, a 20 percent cut.
					int speedCut = this.airTime * 1000 >> 8;
					speedCut /= 1500;
					speedCut *= 20;
					if (speedCut > 20) {
						speedCut = 20;
					}
					this.speed = this.speed * (100 - speedCut) / 100;
				}

				// In states 7 to 9, a fast downward landing rebounds with a quarter of the
				// velocity. Otherwise the first landing bounces at a quarter of the launch speed
				// and the second settles.
				if (this.state > 6 && this.speed > 0 && this.verticalVelocity < -307200) {
					this.verticalVelocity = -this.verticalVelocity / 4;
					this.altitude = 1;
					this.bounceCount = 0;
				} else if (this.bounceCount < 1) {
					this.bounceCount++;
					this.verticalVelocity = this.jumpStartVelocity >> (this.bounceCount << 1);
					this.altitude = 1;
				} else {
					this.verticalVelocity = 0;
					this.altitude = 0;
					this.bounceCount = 0;
				}

				this.airTime = 0;
			} else if (this.altitude <= groundLevel) {
				this.altitude = groundLevel;
			}
		}
		this.heightAboveRoad = this.altitude - groundLevel;
		if ((this.stateFlags & 2) != 0 &&
				System.currentTimeMillis() - takeOffMillis > 1000L) {
			RaceCanvas.rumbleTimer = 255 + this.heightAboveRoad / 2;
		}

		// Set frameIndex from the road slope
		this.frameIndex = (byte) (this.height / 320);

		// Boosting
		if (this.boostLevel >= 1 && RaceCanvas.boostCountdown <= 19167 && RaceCanvas.boostCountdown >= 2500) {
			// Boosting with boostCountdown between 2500 and 19167 forces the first slope row.
			this.frameIndex = -1;
		}

		// Negative height gives row 0, zero gives row 1, positive gives row 2.
		if (this.frameIndex < 0) {
			this.frameIndex = 0;
		} else if (this.frameIndex > 0) {
			this.frameIndex = 2;
		} else {
			this.frameIndex = 1;
		}

		if (this.spinning) {
			this.speed *= -1;
		}
	}

	// ══════════════════════════════════════════════════════════════════════════
	// isOffTrack — check if car is off the drivable area.
	// Sets edgeLevel (2 = just off the edge, 1 = completely outside).
	// ══════════════════════════════════════════════════════════════════════════
	public final boolean isOffTrack() {
		// Never off track while airborne.
		if ((this.stateFlags & 2) != 0) {
			return false;
		}

		// edgeLevel is written only when off track and keeps its last value otherwise. Example:
		// halfWidth 500 and car width 100 give 2 beyond 450 and 1 beyond 500.
		int halfWidth = RaceCanvas.halfWidth - (this.stats[DEFAULT_COLLISION_WIDTH] >> 1);
		boolean offTrack = this.xPos > halfWidth || this.xPos < -halfWidth;

		if (offTrack) {
			edgeLevel = 2;
			int halfCar = this.stats[DEFAULT_COLLISION_WIDTH] >> 1;
			if (this.xPos > halfWidth + halfCar || this.xPos < -halfWidth - halfCar) {
				edgeLevel = 1;
			}
		}

		return offTrack;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// updatePlayer — Full player physics update: steering, speed, offroad logic
	// ══════════════════════════════════════════════════════════════════════════
	public final void updatePlayer(int dt) {
		this.active = true;

		if (RaceCanvas.raceStage > 1) {
			// After raceStage 1, the player brakes to a stop over 1.5 s of speedTable[1], with the
			// brake flag set and input ignored.
			if (this.speed > 0) {
				this.speed -= this.speedTable[1] * dt / 1500;
				this.speedDelta = -(this.speedTable[1] * dt / 1500);
			}
			if (this.speed < 0) {
				this.speed = 0;
			}
			this.state = STATE_ON_ROAD;
			this.stateTimer = 0;
			RaceCanvas.boostCountdown = 0;
			this.stateFlags |= 1;
			this.step(dt, 0, false);
			return;
		}

		if (RaceCanvas.finishRequested) {
			RaceCanvas.boostCharge = 0;
			return;
		}

		boolean steerAllowed = true;
		if ((this.stateFlags & 2) != 0) {
			steerAllowed = false;
		}

		if (this.state == STATE_HIT_FLYING) {
			this.speed = 0;
			this.boostLevel = 0;
			RaceCanvas.boostCountdown = 0;
		}

		// Input is read only on screen 16, and not while flying.
		if (this.state != STATE_HIT_FLYING && RaceCanvas.screenId == 16) {
			playerSteer = 0;
			int prevWheelAngle = RaceCanvas.wheelAngle;
			int currentTrackSeg = this.trackIndex;
			RaceCanvas.turnRate = getTurnRate();
			RaceCanvas.oversteerAngle = getOversteerAngle();

			// Wheel angle follows steering input
			if ((RaceCanvas.keysDown & 8) != 0) {
				// Key bits 8 and 16 turn the wheel within plus or minus 15; fullLockFrames counts
				// frames at full lock.
				RaceCanvas.wheelAngle--;
				if (RaceCanvas.wheelAngle <= -15) {
					RaceCanvas.wheelAngle = -15;
					RaceCanvas.fullLockFrames++;
				} else {
					RaceCanvas.fullLockFrames = 0;
				}
			} else if ((RaceCanvas.keysDown & 16) != 0) {
				RaceCanvas.wheelAngle++;
				if (RaceCanvas.wheelAngle >= 15) {
					RaceCanvas.wheelAngle = 15;
					RaceCanvas.fullLockFrames++;
				} else {
					RaceCanvas.fullLockFrames = 0;
				}
			}

			// Steering one way — move lateral position
			if (steerAllowed && ((RaceCanvas.keysDown & 8) != 0 ||
					(RaceCanvas.keysDown & 4128) != 0)) {
				// Past oversteerAngle the wheel is oversteering and adds to the turn. Key masks 4128
				// and 8256 also steer, and count as braking further down.
				if (Math.abs(RaceCanvas.wheelAngle) > RaceCanvas.oversteerAngle) {
					RaceCanvas.heading -= 6;
				}
				if (RaceCanvas.heading > 12) {
					RaceCanvas.heading -= 12;
				}
				if ((RaceCanvas.keysDown & 4128) != 0) {
					RaceCanvas.heading -= 12;
				}
				// playerSteer becomes the steer input passed to step.
				playerSteer = -this.stats[DEFAULT_DRIFT_FACTOR];

				this.lateralGain = this.stats[DEFAULT_DRIFT_FACTOR];

				RaceCanvas.heading -= RaceCanvas.turnRate;
				if (RaceCanvas.segCurve[currentTrackSeg] > 0) {
					int spinDelta = RaceCanvas.segCurve[currentTrackSeg] / 3;
					spinDelta = spinDelta * Math.abs(RaceCanvas.wheelAngle) / 15
							+ (spinDelta / 10);
					RaceCanvas.heading -= spinDelta;
				}
				if (RaceCanvas.heading < -384) {
					RaceCanvas.heading = -384;
				}
			}
			// Steering the other way — move lateral position
			else if (steerAllowed && ((RaceCanvas.keysDown & 16) != 0 ||
					(RaceCanvas.keysDown & 8256) != 0)) {
				if (Math.abs(RaceCanvas.wheelAngle) > RaceCanvas.oversteerAngle) {
					RaceCanvas.heading += 6;
				}
				if (RaceCanvas.heading < -12) {
					RaceCanvas.heading += 12;
				}
				if ((RaceCanvas.keysDown & 8256) != 0) {
					RaceCanvas.heading += 12;
				}
				playerSteer = this.stats[DEFAULT_DRIFT_FACTOR];

				this.lateralGain = this.stats[DEFAULT_DRIFT_FACTOR];

				RaceCanvas.heading += RaceCanvas.turnRate;
				if (RaceCanvas.segCurve[currentTrackSeg] < 0) {
					int spinDelta = RaceCanvas.segCurve[currentTrackSeg] / 3;
					spinDelta = spinDelta * Math.abs(RaceCanvas.wheelAngle) / 15
							+ (spinDelta / 10);
					RaceCanvas.heading -= spinDelta;
				}
				if (RaceCanvas.heading > 384) {
					RaceCanvas.heading = 384;
				}
			}

			// Oversteer pushes the curve further; the wheel slowly re-centres
			if (steerAllowed) {
				if (RaceCanvas.wheelAngle < -RaceCanvas.oversteerAngle) {
					RaceCanvas.heading -= 6;
					if (RaceCanvas.segCurve[this.trackIndex] != 0) {
						RaceCanvas.heading -= 6;
					}
					if (RaceCanvas.heading < -384) {
						RaceCanvas.heading = -384;
					}
					if (RaceCanvas.cooldownCounter % 3 == 0) {
						RaceCanvas.wheelAngle++;
					}
				} else if (RaceCanvas.wheelAngle > RaceCanvas.oversteerAngle) {
					RaceCanvas.heading += 6;
					if (RaceCanvas.segCurve[this.trackIndex] != 0) {
						RaceCanvas.heading += 6;
					}
					if (RaceCanvas.heading > 384) {
						RaceCanvas.heading = 384;
					}
					if (RaceCanvas.cooldownCounter % 3 == 0) {
						RaceCanvas.wheelAngle--;
					}
				} else if (RaceCanvas.wheelAngle < 0) {
					if (RaceCanvas.cooldownCounter % 3 == 0) {
						RaceCanvas.wheelAngle++;
					}
				} else if (RaceCanvas.wheelAngle > 0 && RaceCanvas.cooldownCounter % 3 == 0) {
					RaceCanvas.wheelAngle--;
				}
			}

			// Recovery (recovery plus or minus 22) starts on the frame the wheel comes back
			// within oversteerAngle.
			if (Math.abs(RaceCanvas.wheelAngle) <= RaceCanvas.oversteerAngle
					&& Math.abs(prevWheelAngle) > RaceCanvas.oversteerAngle
					&& Math.abs(RaceCanvas.wheelAngle) <= RaceCanvas.oversteerAngle) {
				RaceCanvas.recovery = (prevWheelAngle > 0) ? 22 : -22;
			}

			if ((this.stateFlags & 2) != 0) {
				playerSteer = 0;
			}

			// Without a brake key, the brake flag and boost clear. With one, boostLevel -1 makes
			// the target below read speedTable[0], and the 0 written here is replaced at once.
			if ((RaceCanvas.keysDown & 4) == 0 && (RaceCanvas.keysDown & 4128) == 0
					&& (RaceCanvas.keysDown & 8256) == 0) {
				if ((this.stateFlags & 1) != 0) {
					this.stateFlags &= ~1;
					this.boostLevel = 0;
				}
			} else {
				this.targetSpeed = 0;
				this.boostLevel = -1;
				this.stateFlags |= 1;
			}

			if ((RaceCanvas.keysPressed & 2) != 0 && !RaceCanvas.paused) {
				// Boost needs a full charge (boostCharge 160) and the car on the ground;
				// boostCountdown 20000 starts it.
				if (RaceCanvas.boostCharge >= 160 && (this.stateFlags & 2) == 0) {
					if (this.boostLevel < 1) {
						this.boostLevel = 1;
						RaceCanvas.boostCountdown = 20000;
						RaceCanvas.boostCharge = 0;
					}
					RaceCanvas.boostTime = 0;
				}
				RaceCanvas.resetInput();
			}
		}

		// Boost ends once boostCountdown drops below 7500.
		if (RaceCanvas.boostCountdown < 7500 && this.boostLevel >= 1 && this.boostLevel <= 3) {
			this.boostLevel = 0;
		}

		// The charge grows by one per frame above speed 4266 while not boosting.
		if (RaceCanvas.boostCharge < 160 && this.boostLevel == 0 && this.speed > 4266) {
			RaceCanvas.boostCharge++;
			if (RaceCanvas.boostCharge > 160) {
				RaceCanvas.boostCharge = 160;
			}
		}

		if (1 + this.boostLevel < this.speedTable.length) {
			if (steerAllowed) {
				this.targetSpeed = this.getTargetSpeed();
			} else {
				this.targetSpeed = this.speed;
			}
			// Oversteer trims the target by 1/16, not below 3556.
			if (Math.abs(RaceCanvas.wheelAngle) > RaceCanvas.oversteerAngle) {
				this.targetSpeed = this.targetSpeed * 15 / 16;
				if (this.targetSpeed <= 3556) {
					this.targetSpeed = 3556;
				}
			}
		} else {
			this.targetSpeed = 0;
		}

		// Off-track speed penalty
		if ((this.stateFlags & 4) != 0 && (this.stateFlags & 1) == 0) {
			// Not while braking: boosting keeps 3/4 of the target, edgeLevel 2 caps it at 8533,
			// and fully off the road caps it at 3556.
			if (this.boostLevel >= 1) {
				this.targetSpeed = this.targetSpeed * 3 / 4;
			} else if (edgeLevel == 2) {
				this.targetSpeed = 8533;
			} else {
				this.targetSpeed = 3556;
			}
		}

		this.step(dt, playerSteer, true);

		if (this.xPos >= RaceCanvas.halfWidth + RaceCanvas.edgeRoom) {
			this.xPos = RaceCanvas.halfWidth + RaceCanvas.edgeRoom;
		} else if (this.xPos <= -(RaceCanvas.halfWidth + RaceCanvas.edgeRoom)) {
			this.xPos = -(RaceCanvas.halfWidth + RaceCanvas.edgeRoom);
		}

		// Camera tilt lerp
		// viewHeading chases heading by a quarter of the gap (a sixth while oversteering, a
		// fifth while recovering), at least 1 and never past it. Example: a gap of 100 moves 25.
		int target = RaceCanvas.heading;
		int gap = RaceCanvas.heading - RaceCanvas.viewHeading;
		if (gap != 0) {
			if (Math.abs(RaceCanvas.wheelAngle) > RaceCanvas.oversteerAngle) {
				gap = gap / 6;
			} else if (RaceCanvas.recovery != 0) {
				gap = gap / 5;
			} else {
				gap = gap / 4;
			}
			if (gap == 0) {
				gap = target > RaceCanvas.viewHeading ? 1 : -1;
			}
			RaceCanvas.viewHeading += gap;
			if (RaceCanvas.raceStage != RaceCanvas.lastRaceStage) {
				if (RaceCanvas.raceStage > 1) {
					RaceCanvas.raceTotal += RaceCanvas.raceSplits[RaceCanvas.raceStage - 1];
				}
				RaceCanvas.lastRaceStage = RaceCanvas.raceStage;
			}
			if (gap > 0 && RaceCanvas.viewHeading > target) {
				RaceCanvas.viewHeading = target;
			} else if (gap < 0 && RaceCanvas.viewHeading < target) {
				RaceCanvas.viewHeading = target;
			}
		}

		// While crashMeter is below a fifth of crashMeterFull, a redraw is forced every fourth frame.
		if (RaceCanvas.crashMeter < RaceCanvas.playerCar.crashMeterFull / 5
				&& ((RaceCanvas.frameCounter & 7) == 0 || (RaceCanvas.frameCounter & 7) == 4)) {
			RaceCanvas.needsRedraw = true;
		}

		RaceCanvas.shakeTimer = RaceCanvas.viewHeading;
		// tiltLevel comes from the gap left after the chase: 20 or more gives 1 and 90 or more
		// gives 2, with the sign of the gap.
		gap = RaceCanvas.heading - RaceCanvas.viewHeading;
		tiltLevel = 0;
		if (gap <= -1024) {
			tiltLevel = -4;
		} else if (gap <= -1024) {
			tiltLevel = -3;
		} else if (gap <= -90) {
			tiltLevel = -2;
		} else if (gap <= -20) {
			tiltLevel = -1;
		} else if (gap >= 1024) {
			tiltLevel = 4;
		} else if (gap >= 1024) {
			tiltLevel = 3;
		} else if (gap >= 90) {
			tiltLevel = 2;
		} else if (gap >= 20) {
			tiltLevel = 1;
		}
	}

	public final int getSpeedingUpRate() {
		return this.speedRates[1];
	}

	public final int getSlowingRate() {
		int s = this.speedRates[0];
		// Slowing is quartered while a brake-steer key (4128 or 8256) is held.
		if ((RaceCanvas.keysDown & 4128) != 0
				|| (RaceCanvas.keysDown & 8256) != 0) {
			s >>= 2;
		}
		return s;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// getTargetSpeed — get speed for current boost level
	// ══════════════════════════════════════════════════════════════════════════
	public final int getTargetSpeed() {
		int index = this.boostLevel + 1;
		// An index past the table gives 0.
		return (index < this.speedTable.length) ? this.speedTable[index] : 0;
	}

	public final int getTurnRate() {
		return RaceCanvas.baseTurnRate;
	}

	public final int getOversteerAngle() {
		int t = RaceCanvas.baseOversteerAngle;
		// Those keys drop the oversteer threshold to 1.
		if ((RaceCanvas.keysDown & 4128) != 0
				|| (RaceCanvas.keysDown & 8256) != 0) {
			t = 1;
		}
		return t;
	}
}
