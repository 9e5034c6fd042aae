/*
 * Models one game actor: its position, animation, health and a small state machine, plus the
 * static tables and shared combat and status-panel state that all actors use. Each frame, update()
 * picks the logic for the unit's kind: team movement, simple AI, patrol and targeting, or effect
 * tracking. It applies damage from the shared blast slots and the strike area, then calls
 * advanceFrame(). Sprite geometry for a set is decoded once from Game.indexData into static tables
 * that every unit indexes, so loadSpriteSet must run before any frame lookup. Drawing expands
 * 4-bit packed pixel data through a palette into a shared buffer, and the static drawSlot methods
 * paint the three-column panel at the bottom of the screen.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit 
{
	/**
	 * Builds a unit from explicit values. An animSeq of -1 skips the animation and sprite-table
	 * setup, and an animSet of -1 skips loading pixel data. Kind 7 always loops and takes slot
	 * 127; other kinds loop unless the variant is 0, 1 or 7.
	 */
	public Unit( int kind, int variant, int spriteSet, int animSeq, byte animSet, int x, int y )  
	{
		this.kind = kind;
		this.variant = variant;
		this.spriteSet2 = spriteSet;
		
		if( animSeq != -1 ) 
		{
			resetAnim( animSeq );
			// Parses and caches this set's geometry; getBodyOrigin, drawFrame and advanceFrame all
			// index these tables and would fail on a set that was never loaded.
			loadSpriteSet( this.spriteSet2 );
			this.animSeq = animSeq;
			removed = false;
			this.animSet = animSet;
			setPosition( x, y );
		}
		if( animSet != -1 )
			Game.loadSprite( animSet );
	
		switch( this.kind ) 
		{
		case 7:
			looping = true;
			rowMode = 2;
			slot = 127;
			return;

		default:
			if( this.variant != 1 && this.variant != 0 && this.variant != 7 )
			{
				looping = true;
				rowMode = 2;
			}
			else
				looping = false;
			rowMode = 2;
			claimedBy = -1;
			return;
		}
	}

	/**
	 * Reads one unit record from data at offset[0] and writes the position just past the record
	 * back into offset[0], so callers can read records one after another. The layout is x and y as
	 * u16, then animSeq, kind, variant, sprite set, anim set, flags and node count as single
	 * bytes, then one u16 x,y pair per node. For example, a record with 2 nodes is 11 + 2*4 = 19
	 * bytes long.
	 */
	public Unit( byte data[], int offset[], short idx ) 
	{
		int i;
		int tempoffset;
		tempoffset = offset[0];
		short x = Game.readU16( data, tempoffset );
		tempoffset += 2;
		
		short y = Game.readU16( data, tempoffset );
		tempoffset += 2;
		
		resetAnim( Game.readU8( data, tempoffset++ ) );
		
		kind = Game.readU8( data, tempoffset++ );
		variant = Game.readU8( data, tempoffset++ );
		spriteSet2 = Game.readU8( data, tempoffset++ );
		
		loadSpriteSet( spriteSet2 );
	
		setPosition( x, y );
		short set = Game.readU8( data, tempoffset++ );
		animSet = set;
		Game.loadSprite( set );
		
		looping = true;
		rowMode = 1;
		flags = (byte) Game.readU8( data, tempoffset++ );
		
		// The byte cast makes counts of 128 to 255 negative, so such records create no waypoint
		// arrays and never enter the patrol logic.
		nodeCount = (short) (byte) Game.readU8( data, tempoffset++ );
		if( nodeCount > 0 ) 
		{
			waypointX = new short[nodeCount];
			waypointY = new short[nodeCount];
			for( i = 0; i < nodeCount; ++i ) 
			{
				waypointX[i] = Game.readU16( data, tempoffset );
				tempoffset += 2;
				
				waypointY[i] = Game.readU16( data, tempoffset );
				tempoffset += 2;
			}
		}

		// baseAnimSeq keeps the record's starting sequence; kind 2 animations in setState are
		// offsets from it.
		baseAnimSeq = animSeq;
	
		switch( kind ) 
		{
		// Every kind 0 record bumps Game.selectedUnit and Game.activeCount, so later kind 2
		// records size their target table from the number of team units read so far.
		case 0:
			Game.selectedUnit++;
			Game.activeCount++;
			if( variant == 3 ) 
			{
				stopped = true;
				maxHealth = 1024;
				health = 1024;
				rowMode = 2;
				break;
			} 
			if( variant == 0 ) 
			{
				maxHealth = 512;
				health = 512;
				break;
			} 
			// Other variants keep the default maxHealth of 256.
			health = 256;
			break;

		case 1:
			maxHealth = 512;
			health = 512;
			looping = true;
			break;

		case 2:
			switch( variant ) 
			{
			case 3:
				rowMode = 0;
				removed = true;
				health = 1;
				offset[0] = tempoffset;
				slot = idx;
				return;
			default:
				if( nodeCount > 0 ) 
				{
					state = 4;
				}
				
				// One row per active team unit, with TABLE_COL columns. A distance of 5041 (71²)
				// together with direction -1 marks a row with no usable target.
				enemyData = new int[Game.activeCount][TABLE_COL];
				enemyIndex = 0;
				for( i = 0; i < Game.activeCount; ++i ) 
				{
					enemyData[i][DATA_DIRECTION] = -1;
					enemyData[i][DATA_DISTANCE] = 5041;
					evaluateTarget( Game.selectedUnit );
				}
				// Enemies get 128 health when more than one team unit is active, and 32 when
				// exactly one is.
				if( Game.activeCount != 1 ) 
				{
					maxHealth = 128;
					health = 128;
					offset[0] = tempoffset;
					slot = idx;
					return;
				}
					
				maxHealth = 32;
				health = 32;
				offset[0] = tempoffset;
				slot = idx;
				return;
			}

		default:
			break;
		}
		offset[0] = tempoffset;
		slot = idx;
	}

	/**
	 * Drops the waypoint route; with releasePixels it also clears this unit's entry in
	 * Game.frameData, which drawFrame reads.
	 */
	public final void releaseRoute( boolean releasePixels ) 
	{ 
		if( releasePixels ) 
		{
			Game.frameData[animSet] = null;
		}
		waypointX = null;
		waypointY = null;
	}
	
	/**
	 * Reachable only when Game.traceLine ends exactly on the destination; any stop short of it
	 * counts as blocked.
	 */
	private boolean canReachPoint( int destX, int destY, byte mode ) 
	{
		int canPass[];
		canPass = Game.traceLine( this.posX, this.posY, destX, destY, mode );
		if( canPass[0] == destX && canPass[1] == destY )
			return true;
		
		return false;
	}
	
	/**
	 * Refreshes the candidate's row of enemyData and may make it the current target (enemyIndex).
	 * To be accepted, the candidate must lie inside a 71-pixel box, be ahead of this unit or have
	 * rowMode 2, fall within range and be no farther than the current target, and be reachable or
	 * have rowMode 2. Example: a delta of (30, 40) gives a distance of 2500, which is within 5041.
	 * Any rejected candidate has its row reset to no target.
	 */
	private void evaluateTarget( int candidate ) 
	{
		boolean facing;

		enemyData[candidate][DATA_XDELTA] = Game.units[candidate].posX - posX;
		enemyData[candidate][DATA_YDELTA] = Game.units[candidate].posY - posY;
		
		if( Math.abs( enemyData[candidate][DATA_XDELTA] ) < 71 && Math.abs( enemyData[candidate][DATA_YDELTA] ) < 71 )
		{
			facing = isFacing( direction, enemyData[candidate][DATA_XDELTA], enemyData[candidate][DATA_YDELTA] );
			if( facing || Game.units[candidate].rowMode == 2 ) 
			{
				enemyData[candidate][DATA_DISTANCE] = enemyData[candidate][DATA_XDELTA] * enemyData[candidate][DATA_XDELTA] + enemyData[candidate][DATA_YDELTA] * enemyData[candidate][DATA_YDELTA];
				int maxAttackRange;
				// The range is 5041 (71²) normally, and widens to 12544 (112²) in states 2, 3 and
				// 9, so a unit that is already engaged keeps its target at a longer distance.
				if( state != 3 && state != 9 && state != 2 )
					maxAttackRange = 5041;
				else
					maxAttackRange = 12544;
				
				// The <= against the current target's distance lets a tie move the target to the
				// newer candidate; re-evaluating the current target compares it with itself and
				// keeps it.
				if( ( enemyData[candidate][DATA_DISTANCE] <= maxAttackRange ) && ( enemyData[candidate][DATA_DISTANCE] <= enemyData[enemyIndex][DATA_DISTANCE] ) ) 
				{
					if( ( Game.units[candidate].rowMode == 2 ) || ( canReachPoint( Game.units[candidate].posX, Game.units[candidate].posY, (byte) 1 ) ) ) 
					{							
						// The old target's direction is cleared first, so it no longer reads as a
						// live target.
						enemyData[enemyIndex][DATA_DIRECTION] = -1;
						enemyData[candidate][DATA_DIRECTION] = directionOf( enemyData[candidate][DATA_XDELTA], enemyData[candidate][DATA_YDELTA] );
						enemyIndex = candidate;
						return;		
					}
				}
			}
		}
		enemyData[candidate][DATA_DISTANCE] = 5041;
		enemyData[candidate][DATA_DIRECTION] = -1;
	}

	public final void setPosition( int x, int y ) 
	{
		posX = x;
		posY = y;
	}

	/**
	 * Draws this unit for one frame. The selected team unit gets a green ellipse while
	 * specialTimer is negative. Kinds 0 and 2 are skipped whenever flashTimer is even: the idle
	 * value -1 has its low bit set and always draws, while a death countdown of 7, 6, 5 and so on
	 * alternates between drawing and hiding. Overlays such as the blink ring, the reload bar and
	 * the pointer pulse are drawn after the frame.
	 */
	public final void paint( Graphics g ) 
	{
		if( kind == 0 && variant != 3 && slot == Game.selectedUnit && specialTimer < 0 ) 
		{
			g.setColor( GREEN );
			g.fillArc( 
					posX - Game.cameraX - 7, posY - Game.cameraY - 5,
					15, 10,
					0, 360 );
		}

		// dying units blink while their death timer runs
		if( ( kind == 2 || kind == 0 ) && ( ( flashTimer & 0x01 ) == 0 ) )
			return;
		
		// Kind 7 draws its frame for sequences 9 and 10 always, and for other sequences only while
		// no special timer is running and the satOverlay flag is off.
		if( kind != 7 || animSeq == 10 || animSeq == 9 || ( specialTimer <= 0 && !Game.satOverlay ) )
			paintFrame( g );

		if( kind == 0 ) 
		{
			if( variant == 3 )
				drawBlink( g );
			else if( variant == 2 && specialTimer > 0 && specialTimer < 16 ) 
			{
				drawReloadBar( g );
			}
		}

		if( kind == 7 && animSeq == 5 ) 
		{
			drawPulse( g );
		}
	}

	/**
	 * Draws an ellipse around Game.pointer whose size swings back and forth in shared static
	 * state. Width steps by 15 and height by 10, starting from 106 by 80; the step flips at the
	 * first size below 53 or at 106 or more. The width therefore runs 106, 91, 76, 61, 46 and
	 * back, and the height 80 down to 40. It is red while the strike countdown is positive.
	 */
	private static void drawPulse( Graphics g ) 
	{
		if( strikeTimer > 0 )
			g.setColor( RED );
		else
			g.setColor( GREEN );
		pulseWidth += pulseStepX;
		pulseHeight += pulseStepY;
		if( ( pulseWidth < 53 ) || ( pulseWidth >= 106 ) ) 
		{
			pulseStepX = -pulseStepX;
			pulseStepY = -pulseStepY;
		}
		
		g.drawArc( 
				Game.pointer.posX - Game.cameraX - (pulseWidth >> 1), 
				Game.pointer.posY - Game.cameraY - (pulseHeight >> 1),
				pulseWidth,
				pulseHeight,
				0, 360 );
	}

	/**
	 * Checks whether a location lies in front of a unit looking in the given direction.
	 * @param direction A direction from 0 to 7
	 * @param x Delta x between the initial location and the new location.
	 * @param y Delta y between the initial location and the new location.
	 * @return True if the location is ahead of the unit, false otherwise.
	 */
	private static boolean isFacing( byte direction, int x, int y ) 
	{
		// d adds +x or -x and +y or -y according to the signs of the direction's two components
		// and ignores zero components. For a direction of (1, 0) and a delta of (-5, 3), d is -5,
		// so the point is behind. A point exactly beside the unit gives 0, which counts as not
		// ahead.
		int d = 0;
		if( Game.directions[direction][0] <  0 )
			d = 0 - x;
		else if( Game.directions[direction][0] > 0 )
			d = 0 + x;
		
		if( Game.directions[direction][1] <  0 )
			d -= y;
		else if( Game.directions[direction][1] > 0 )
			d += y;
		
		if( d > 0 )
			return true;
		
		return false;
	}

	/**
	 * Direction towards the local player, or -1 when out of range
	 * (or, with a non-negative mode, not in front of this unit).
	 */
	private byte findDirection( int rangeSquared, byte mode ) 
	{
		// Measures from this unit's body centre, not from posX/posY, to the selected unit's
		// position. A negative mode skips the facing test, so any direction within range is
		// returned.
		int xDelta;
		int yDelta;
		
		if( Game.units[Game.selectedUnit] == null )
			return -1;
		
		xDelta = Game.units[Game.selectedUnit].posX - getBodyOrigin( true );
		yDelta = Game.units[Game.selectedUnit].posY - getBodyOrigin( false );

		if( ( xDelta <= 128 ) && ( yDelta <= 128 ) ) 
		{
			// Compares squared distances to avoid a square root; for example, updateAi passes
			// 9216, which is 96².
			if( xDelta * xDelta + yDelta * yDelta > rangeSquared ) 
			{
				return -1;
			}
			
			byte localDirection = directionOf( xDelta, yDelta );
			if( mode >= 0 && !isFacing( localDirection, xDelta, yDelta ) )
				return -1;
			
			return localDirection;
		}
		
		return -1;
	}

	/**
	 * Centre of the current frame's box: the position minus the box offset plus half the box size.
	 * Example: posX 50, offset 8 and width 16 give 50 - 8 + 8 = 50.
	 */
	public final int getBodyOrigin( boolean isX ) 
	{
		byte frame;
		frame = partReference[spriteSet][animSeq][currentFrame];
		if( isX )
			return posX - boxOffsetX[spriteSet2][frame] + ( boxWidth[spriteSet2][frame] >> 1 );
		else
			return posY - boxOffsetY[spriteSet2][frame] + ( boxHeight[spriteSet2][frame] >> 1 );
	}
	
	/**
	 * Sets onScreen when the current frame's box overlaps the 128-by-110 view relative to the
	 * camera, edges inclusive. tmpV is the box's far edge in view coordinates, so the test accepts
	 * boxes whose right edge is at or past 0 and whose left edge is at or before 128. Example: a
	 * 16-wide box with its left edge at -10 gives tmpV 6 and counts as visible.
	 */
	private boolean updateVisibility() 
	{
		byte frame;
		int tmpV;
	
		frame = partReference[spriteSet][animSeq][currentFrame];
		
		if( ( ( tmpV = posX - boxOffsetX[spriteSet2][frame] - Game.cameraX + boxWidth[spriteSet2][frame] ) >= 0 ) 
				&& ( tmpV <= 128 + boxWidth[spriteSet2][frame] ) )
		{
			if( ( ( tmpV = posY - boxOffsetY[spriteSet2][frame] - Game.cameraY + boxHeight[spriteSet2][frame] ) >= 0 ) 
					&& ( tmpV <= 110 + boxHeight[spriteSet2][frame] ) ) 
			{
				onScreen = true;
				return true;
			}
			onScreen = false;
			return false;
		}
		
		onScreen = false;
		return false;
	}

	/**
	 * Switches this unit's state and picks the matching animation per kind. For kind 0 the
	 * sequence is base + state*8 + direction, with base 24 for variant 1, 48 for variant 2 and 0
	 * otherwise; variant 1, state 1 and direction 3 give 24 + 8 + 3 = 35. Re-entering the same
	 * state keeps the current frame, so the animation does not restart. Variant 3 changes no
	 * animation and ignores repeated states.
	 */
	public final void setState( byte i ) 
	{
		int seq = 0;
		int frame = 0;
		switch( kind ) 
		{
		case 0:
			switch( variant ) 
			{
			case 1:
				seq = 24;
				break;

			case 2:
				seq = 48;
				break;

			case 3:
				if( state == i )
					return;
				break;

			default:
				break;
			}

			if( state != i ) 
			{
				if( i == 1 )
					moving = true;
				else
					moving = false;
			} 
			else 
			{
				frame = currentFrame;
			}
			if( variant != 3 ) 
			{
				setAnim( seq + ( i << 3 ) + direction, frame );
			}
			if( i == 2 )
				looping = false;
			if( i == 1 )
				looping = true;
			break;

		// Kind 1 uses sequence 0 for most states and shows its facing as the frame index; only
		// state 2 plays sequence direction+1. stepCounter sets how long updateAi waits: 1, 15, 1
		// or 12 for states 2, 3, 0 and 9.
		case 1:
			if( i == 2 ) 
			{
				seq = direction >= 0 ? direction + 1 : 0;
				looping = false;
				stopped = false;
				stepCounter = 1;
			} 
			else if( i == 3 ) 
			{
				frame = direction >= 0 ? direction : 0;
				stepCounter = 15;
			} 
			else if( i == 0 ) 
			{
				frame = direction >= 0 ? direction : 0;
				looping = true;
				stopped = false;
				stepCounter = 1;
			} 
			else if( i == 9 ) 
			{
				frame = direction >= 0 ? direction : 0;
				looping = false;
				stopped = true;
				stepCounter = 12;
			}
			setAnim( seq, frame );
			break;

		case 2:
		{
			// Kind 2 animations are offsets from baseAnimSeq: walking (state 1) adds 8, attacking
			// (state 2) adds 8 when the base is 24 and 16 otherwise, and idle, alert and windup
			// use the bare direction. A negative direction falls back to 0 so the index stays
			// valid.
			int j = direction >= 0 ? direction : 0;
			looping = false;
			stopped = false;
			if( i != 9 && i != 0 && i != 3 ) 
			{
				if( i == 2 ) 
				{
					if( baseAnimSeq == 24 ) 
					{
						j += 8;
					} 
					else 
					{
						j += 16;
					}
					stepCounter = 1;
					moving = false;
				} 
				else if( i == 4 ) 
				{
					stopped = true;
					stepCounter = 50;
					moving = false;
				} 
				else if( i == 1 ) 
				{
					j += 8;
					looping = true;
					stepCounter = 1;
					moving = true;
				}
			} 
			else 
			{
				stopped = true;
				stepCounter = 15;
				// The windup before an attack lasts 27 ticks for base 24 and 17 otherwise;
				// updateTargeting fires when the counter goes below 0.
				if( i == 3 )
					stepCounter = baseAnimSeq == 24 ? (short) 27 : (short) 17;
				moving = false;
			}
			setAnim( baseAnimSeq + j, 0 );
			break;
		}

		default:
			break;
		}

		// state is written last, so the comparisons above see the previous state.
		state = i;
	}

	/**
	 * Per-frame logic for kind 1 while exactly one team unit is active. When off screen or when
	 * the selected unit is missing, the unit drops to idle, but it still goes on to the checks
	 * below. The states run in a cycle: 0 (idle) spots the player once its frame matches the
	 * direction, 9 turns toward them, 3 winds up for stepCounter ticks, and 2 deals 20 damage
	 * (variant 1) or 30 when its animation ends, then returns to 9.
	 */
	private void updateAi() 
	{
		byte foundDirection;
		
		--stepCounter;

		if( !onScreen || Game.units[Game.selectedUnit] == null ) 
		{
			if( state == 0 )
				return;
			setState( (byte) 0 );
		} 

		// only half of the units think on each frame
		if( ( slot & 0x1 ) != Game.animPhase )
			return;
		
		// 9216 is 96²; a -1 mode accepts the player in any direction.
		foundDirection = findDirection( 9216, (byte) -1 );
		if( foundDirection >= 0 )
			direction = foundDirection;
	
		switch( state ) 
		{
		case 0:
			if( foundDirection >= 0 ) 
			{
				if( currentFrame == direction )
				{
					setState( (byte) 9 );
					return;
				}
				break;
			} 
			stepCounter = 1;
			return;

		case 2:
			if( isAnimFinished() ) 
			{
				if( variant == 1 )
					Game.units[Game.selectedUnit].health -= 20;
				else
					Game.units[Game.selectedUnit].health -= 30;
					
				Game.panelDirty = true;
				Game.units[Game.selectedUnit].hitFlash = hitFlashTime;
				
				setState( (byte) 9 );
				return;
			}
			break;

		case 3:
			if( foundDirection >= 0 ) 
			{
				// Kind 1 faces by frame index, so turning is a direct frame change.
				currentFrame = direction;
			} 
			else 
			{
				setState( (byte) 9 );
			}
			if( stepCounter < 0 )
				setState( (byte) 2 );
			break;

		case 9:
			if( foundDirection >= 0 ) 
			{
				if( foundDirection == currentFrame )
					setState( (byte) 3 );
				else
					currentFrame = direction;
				
				stepCounter = 12;
				return;
			} 
			if( stepCounter < 0 ) 
			{
				setState( (byte) 0 );
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Team-unit movement. tmp is the unit's animation base: 0 for variant 0, otherwise 24 <<
	 * (variant - 1), so 24, 48 or 96 for variants 1, 2 and 3. In idle, a direction change resets
	 * the idle animation unless a special action is pending. A finished state-2 animation returns
	 * to idle. Walking re-syncs the walk animation, moves 2 pixels per call and, once within 2
	 * pixels of the target, heads for the next waypoint or stops after the last one.
	 */
	private void updateMovement() 
	{
		int tmp;
	
		tmp = variant == 0 ? 0 : 24 << variant - 1;

		/*
		 * If I am on free state and a change in direction was detected Then change
		 * animation
		 */
		if( state == 0 && animSeq - tmp != direction && !specialPending ) 
		{
			setAnim( (short) ( direction + tmp ), 0 );
			return;
		}

		if( state == 2 && isAnimFinished() ) 
		{
			setState( (byte) 0 );
			return;
		}

		if( state == 1 ) 
		{
			if( animSeq - tmp - 8 != direction )
				setState( (byte) 1 );

			int dy = Math.abs( posY - destY );
			int dx = Math.abs( posX - destX );
			if( dy < 2 && dx < 2 ) 
			{
				++waypointIndex;
				if( waypointIndex >= nodeCount ) 
				{
					setState( (byte) 0 );
					return;
				}
				setDestination( waypointX[waypointIndex], waypointY[waypointIndex] );
				return;
			}
			stepPath( (byte) 2 );
		}
	}

	/**
	 * Turns toward the point in Game.selection[2] and [3] and always enters the alert state 9;
	 * selection[0] is used as a target index.
	 */
	private void aimAtTarget() 
	{
		direction = directionOf( Game.selection[2] - posX, Game.selection[3] - posY );

		// A marked target from Game.selection is used only when no current target has a valid
		// direction.
		if( enemyData[enemyIndex][DATA_DIRECTION] < 0 ) 
		{
			enemyIndex = Game.selection[0];
			enemyData[enemyIndex][DATA_DIRECTION] = direction;
			evaluateTarget( enemyIndex );
		}
		setState( (byte) 9 );
	}

	/**
	 * Per-frame logic for kind 2. Variant 3 only checks whether any active unit is within a
	 * 7-pixel box and, if so, sets off a blast at its own slot. The others refresh their target
	 * table and then run a state machine: 0 idle, 1 patrol walk, 9 alert and turning, 3 windup, 2
	 * attack and 4 waypoint pause. A marked selection or a target with a valid direction moves
	 * idle, patrol and pause into alert.
	 */
	private void updateTargeting() 
	{
		int i;
		if( variant == 3 ) 
		{
			for( i = 0; i < Game.activeCount; ++i ) 
			{
				if( Game.units[i] != null && Math.abs( posX - Game.units[i].posX ) < 7 && Math.abs( posY - Game.units[i].posY ) < 7 )
					engageUnit( slot, (byte) 0 );
			}
			return;
		}

		for( i = 0; i < Game.activeCount; ++i ) 
		{
			// Rows of missing units lose their direction, and a missing current target is replaced
			// by a present one, so enemyIndex stays usable below.
			if( Game.units[i] == null ) 
			{
				enemyData[i][DATA_DIRECTION] = -1;
				continue;
			}
			if( Game.units[enemyIndex] == null )
				enemyIndex = i;
			
			// Targets are re-evaluated only on this unit's parity frame, and only when this unit
			// or the candidate is moving.
			if( ( slot & 0x01 ) == Game.animPhase && ( moving || Game.units[i].moving ) ) 
			{
				evaluateTarget( i );
			}
		}
		
		if( Game.units[enemyIndex] == null )
			return;
		
		--stepCounter;
		
		switch( state ) 
		{
		case 0:
		{
			if( Game.selection[0] >= 0 ) 
			{
				aimAtTarget();
				return;
			} 
			if( enemyData[enemyIndex][DATA_DIRECTION] >= 0 ) 
			{
				direction = (byte) enemyData[enemyIndex][DATA_DIRECTION];
				setState( (byte) 9 );
				return;
			} 
			// When 100 minus Game.randomInt(100) is at most 5, the idle unit turns one step
			// clockwise; & 0x07 wraps 7 back to 0.
			if( 100 - Game.randomInt( 100 ) <= 5 ) 
			{
				++direction;
				direction &= 0x07;
				setState( (byte) 0 );
				moving = true;
			}
			stepCounter = 5;
			return;
		}

		case 1:
			// Patrol walking advances 1 pixel per call.
			stepPath( (byte) 1 );
			if( enemyData[enemyIndex][DATA_DIRECTION] >= 0 ) 
			{
				direction = (byte) enemyData[enemyIndex][DATA_DIRECTION];
				setState( (byte) 9 );
				return;
			} 
			if( Game.selection[0] >= 0 ) 
			{
				aimAtTarget();
				return;
			}
			break;

		case 2:
			// The attack sound is requested on every frame of the attack animation; damage lands
			// only when the animation finishes.
			Game.requestSound( 3, false );
			if( isAnimFinished() )
			{
				if( Game.units[enemyIndex] != null ) 
				{
					if( variant == 1 ) 
					{
						// Variant 1 with a single active team unit puts an explosion effect on the
						// target. Otherwise it splashes: each of the first three units within 32
						// pixels (1024 = 32²) of the target takes attackDamage, and skipHit makes
						// the target and the splashed units ignore the next blast hit, so the
						// blast started by engageUnit does not hit them twice.
						if( Game.activeCount == 1 ) 
						{
							Game.units[Game.units[slot].enemyIndex].claimEffectSlot( (byte) 7, (byte) 5, (byte) 0 );
						} 
						else 
						{
							// splash damage around the main target
							for( i = 0; i < 3; i++ ) 
							{
								if( i == Game.units[slot].enemyIndex ) 
								{
									skipHit[i] = true;
								} 
								else if( Game.units[i] != null ) 
								{
									int dx = Game.units[Game.units[slot].enemyIndex].posX - Game.units[i].posX;
									int dy = Game.units[Game.units[slot].enemyIndex].posY - Game.units[i].posY;
									if( dx * dx + dy * dy < 1024 ) 
									{
										skipHit[i] = true;
										Game.units[i].health -= attackDamage[variant];
										Game.dirtyFlags[i] = true;
										Game.units[i].hitFlash = hitFlashTime;
									}
								}
							}
							engageUnit( Game.units[slot].enemyIndex, (byte) 0 );
						}
					}
					// attackDamage by variant: 8 for variant 0, 30 for variant 1 and 12 for
					// variant 2.
					Game.units[enemyIndex].health -= attackDamage[variant];
					Game.dirtyFlags[enemyIndex] = true;
					Game.units[enemyIndex].hitFlash = hitFlashTime;
					Game.panelDirty = true;
				}
				setState( (byte) 3 );
				return;
			}
			break;

		case 3:
			if( enemyData[enemyIndex][DATA_DIRECTION] >= 0 ) 
			{
				if( enemyData[enemyIndex][DATA_DIRECTION] != direction ) 
				{
					direction = (byte) enemyData[enemyIndex][DATA_DIRECTION];
					setAnim( (short) ( direction + baseAnimSeq ), 0 );
				}
				if( stepCounter < 0 )
				{
					setState( (byte) 2 );
					return;
				}
				break;
			} 
			setState( (byte) 9 );
			return;

		// The pause set by setState lasts 50 ticks; then the next waypoint is taken, wrapping to 0
		// after the last.
		case 4:
			if( stepCounter < 0 ) 
			{
				++waypointIndex;
				if( waypointIndex >= nodeCount )
					waypointIndex = 0;
				
				setDestination( waypointX[waypointIndex], waypointY[waypointIndex] );
			}
			if( Game.selection[0] >= 0 ) 
			{
				aimAtTarget();
				return;
			} 
			if( enemyData[enemyIndex][DATA_DIRECTION] >= 0 ) 
			{
				direction = (byte) enemyData[enemyIndex][DATA_DIRECTION];
				setState( (byte) 9 );
				return;
			} 
			break;

		case 9:
			if( enemyData[enemyIndex][DATA_DIRECTION] >= 0 ) 
			{
				// The attack starts only once the unit faces the target and the target's squared
				// distance is at most 7076; otherwise the unit turns and the 15-tick alert window
				// starts again.
				if( enemyData[enemyIndex][DATA_DIRECTION] == direction
						&& enemyData[enemyIndex][DATA_DISTANCE] <= 7076 ) 
				{
					setState( (byte) 3 );
				} 
				else 
				{
					direction = (byte) enemyData[enemyIndex][DATA_DIRECTION];
					setAnim( (short) ( direction + baseAnimSeq ), 0 );
				}
				stepCounter = 15;
				return;
			} 
			if( stepCounter < 0 ) 
			{
				// With a route, a unit that lost its target walks back toward its current
				// waypoint; without one it goes idle.
				if( nodeCount > 0 ) 
				{
					direction = directionOf( waypointX[waypointIndex] - posX, waypointY[waypointIndex] - posY );
					setState( (byte) 1 );
					stepPath( (byte) 1 );
					return;
				} 
				setState( (byte) 0 );
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Inclusive test on squared values: (20, 24) gives 400 + 576 = 976, which is within 1024, so
	 * it is inside a radius of 32.
	 */
	private static boolean isWithinRadius( int x, int y, int radiusSquared ) 
	{
		if( x * x + y * y > radiusSquared )
			return false;
		return true;
	}

	/**
	 * Advances one game frame. A running death countdown goes first, then the visibility update,
	 * then the logic for the unit's kind, and advanceFrame comes last, so the logic reads the
	 * frame that was last shown. The countdown starts at 7 in startDeathSequence and sets dead
	 * when it reaches 0.
	 */
	public final void update() 
	{
		if( ( kind == 2 || kind == 0 ) && state == 20 && flashTimer >= 0 ) 
		{
			--flashTimer;
			if( flashTimer == 0 )
				dead = true;
		}

		updateVisibility();
		switch( kind ) 
		{
		case 0:
		{
			// The team unit's stepCounter only falls to 0; it never goes negative here.
			if( stepCounter > 0 )
				--stepCounter;
			if( hitFlash > 0 )
			{
				--hitFlash;
				if( variant != 3 ) 
					Game.showHud = true;
			}

			// Variant 3 is steered by held keys through Game.movePointer in 5-pixel steps and
			// otherwise patrols its waypoints in a loop, dragging the pointer along with the
			// camera. It re-claims its pointer effect every frame and, on death, also removes the
			// pointer.
			if( variant == 3 ) 
			{
				if( ( Game.heldKeys & 0x2010 ) != 0 )
					Game.movePointer( 5, 0 );
				else if( ( Game.heldKeys & 0x808 ) != 0 )
					Game.movePointer( -5, 0 );

				if( ( Game.heldKeys & 0x202 ) != 0 )
					Game.movePointer( 0, -5 );

				if( ( Game.heldKeys & 0x8004 ) != 0 )
					Game.movePointer( 0, 5 );
				
				stepCounter = 10;
				stopped = false;
				looping = false;
				
				Game.pointer.claimEffectSlot( (byte) 0, (byte) 1, (byte) 3 );
				
				if( isAnimFinished() ) 
				{					
					currentFrame = 0;
					stopped = true;
					looping = true;
				}
						
				if( state != 1 ) 
				{
					++waypointIndex;
					if( waypointIndex >= nodeCount )
						waypointIndex = 0;
					
					// placePointer is static, so the pointer is placed at 96,78 once, not once per
					// unit.
					if( placePointer ) 
					{
						Game.pointer.destX = 96;
						Game.pointer.destY = 78;
						Game.pointer.posX = Game.pointer.destX;
						Game.pointer.posY = Game.pointer.destY + Game.cameraY;
						placePointer = false;
					}
					
					setDestination( waypointX[waypointIndex], waypointY[waypointIndex] );
					// Variant 3 gets no animation from setState, so its sequence is set directly
					// to the new direction.
					animSeq = direction;
				} 
				else 
				{					
					stepPath( (byte) 3 );
					Game.clampPointer( false, 0, 0 );
					Game.pointer.posX = Game.cameraX + Game.pointer.destX;
					Game.pointer.posY = Game.cameraY + Game.pointer.destY;
				}
				if( effectSlot >= 0 )
					Game.effects[effectSlot].setPosition( posX, posY );
				
				if( health <= 0 ) 
				{
					die( false );
					Game.pointer.removed = true;
				}
				break;
			}

			if( exchangeCooldown > 0 )
				--exchangeCooldown;
			
			// Variant 2 runs the shared strike countdown. At one tick value it places effect 12 at
			// the strike point. At another it takes up to three free effects from slots 7 to 11
			// and puts them at (-26,-13), (-13,+26) and (+13,-13) from the strike point,
			// staggering their start ticks. At 0 it sets phase to 2 and lets the timer run on down
			// to -10.
			if( variant == 2 ) 
			{
				if( strikeTimer > -10 ) 
				{
					strikeTimer--;
					if( strikeTimer == frameDuration[13][0].length ) 
					{
						Game.effects[12].claimedBy = slot;
						Game.effects[12].setPosition( strikeX, strikeY );
					}
					
					if( strikeTimer == frameDuration[12][0][0] ) 
					{
						for( int i = 0; i < 3; ++i ) 
						{
							byte tmp;
							for( tmp = 7; tmp < 12 && Game.effects[tmp].claimedBy >= 0; tmp++ ) 
							{
							}
							if( tmp < 12 ) 
							{
								Game.effects[tmp].claimedBy = slot;
								if( i == 0 ) 
								{
									Game.effects[tmp].setPosition( strikeX - 26, strikeY - 13 );
									Game.effects[tmp].frameTick = frameDuration[12][0][0];
								} 
								else if( i == 1 ) 
								{
									Game.effects[tmp].setPosition( strikeX - 13, strikeY + 26 );
									Game.effects[tmp].frameTick = (short) ( frameDuration[12][0][0] >> 1 );
								} 
								else 
								{
									Game.effects[tmp].setPosition( strikeX + 13, strikeY - 13 );
								}
							}
						}
					}
					if( strikeTimer == 0 ) 
					{
						phase = 2;
						strikeTimer = -1;
					}
				}
				
				if( specialTimer > 0 )
					--specialTimer;
				
				// When the special countdown hits 0 it parks at -1 and raises specialDone, which
				// kind 2 variant 3 units read to mark themselves dead.
				if( specialTimer == 0 ) 
				{						
					specialTimer = -1;
					specialDone = true;
				}
				
				// A pending heal uses one medkit and adds 200 health, capped at maxHealth, to the
				// unit whose index is held in unit 2's enemyIndex; the selected unit's stepCounter
				// is then set to 30.
				if( healing ) 
				{
					--medkitCount;
					Game.panelDirty = true;

					byte tmp = (byte) Game.units[2].enemyIndex;
					
					if( Game.units[tmp] != null ) 
					{							
						Game.units[tmp].health += 200;
						if( Game.units[tmp].health > Game.units[tmp].maxHealth ) 
						{
							Game.units[tmp].health = Game.units[tmp].maxHealth;
						}
						Game.dirtyFlags[tmp] = true;
					}
					
					Game.units[Game.selectedUnit].stepCounter = 30;
					healing = false;
				}
			}
			updateMovement();
			
			// Checks the 9 shared blast slots; only slots whose timer is exactly 1 hit this frame.
			for( int i = 0; i < 9; i++ ) 
			{
				int dx = Math.abs( blastX[i] - posX ), dy = Math.abs( blastY[i] - posY );
				// Blasts with timer 1 hit anything within 32 pixels, tested first with a cheap
				// box check, then by radius.
				if( ( blastTimers[i] == 1 ) && ( dx < 32 && dy < 32 ) 
						&& isWithinRadius( dx, dy, 1024 ) ) 
				{
					// A unit marked by splash damage skips one blast hit and clears the mark.
					if( skipHit[slot] ) 
					{
						skipHit[slot] = false;
					}
					else
					{
						health -= 200;
						Game.dirtyFlags[variant] = true;
						hitFlash = hitFlashTime;
					}
				}
			}

			int dx = Math.abs( strikeX - posX ), dy = Math.abs( strikeY - posY );
			// The strike blast has a radius of 53 pixels (2809 = 53²) and applies only while phase
			// is 1.
			if( ( phase == 1 ) && ( dx < 53 && dy < 53 ) && isWithinRadius( dx, dy, 2809 ) ) 
			{
				health -= 128;
				Game.dirtyFlags[variant] = true;
				hitFlash = hitFlashTime;
			}
			
			// The selected unit's death runs once through the static dying flag; when its
			// countdown ends, control moves to the next unit and the camera recentres. Other team
			// units start their countdown only while it is still unstarted.
			if( health <= 0 ) 
			{
				if( slot == Game.selectedUnit ) 
				{
					Game.resetInput();
					if( slot == 1 )
						Game.satOverlay = false;
					
					if( !dying ) 
					{
						dying = true;
						startDeathSequence();
					}
					if( flashTimer == 0 ) 
					{
						dying = false;
						Game.selectNextUnit();	
						Game.centerOnUnit();
					}
					break;
				} 
				if( flashTimer < 0 )
					startDeathSequence();
			}
			break;
		}

		case 1:
		{
			// With exactly one active team unit, kind 1 takes damage: it dies at 0 health, runs
			// updateAi unless it is variant 2, shows damage effects, and loses 22 per frame under
			// the targeted heli attack and 200 per blast. With more active units, any strike or
			// blast destroys it outright.
			if( Game.activeCount == 1 ) 
			{
				if( health <= 0 ) 
				{
					die( false );
				}
				
				if( variant != 2 )
					updateAi();	
				
				updateHealthEffect();
				
				if( heliMode && Game.pointer.targetSlot == slot )
					health -= 22;
				
				for( int i = 0; i < 9; i++ ) 
				{
					int dx = Math.abs( blastX[i] - posX ), dy = Math.abs( blastY[i] - posY );
					if( ( blastTimers[i] == 1 ) && ( dx < 32 && dy < 32 ) && isWithinRadius( dx, dy, 1024 ) ) 
					{
						health -= 200;
					}
				}
				break;
			} 

			int dx = Math.abs( strikeX - posX ), dy = Math.abs( strikeY - posY );
			if( ( phase == 1 ) && ( dx < 53 && dy < 53 ) && isWithinRadius( dx, dy, 2809 ) ) 
			{
				die( false );
			}
			
			for( int i = 0; i < 9; i++ ) 
			{
				int dx2 = Math.abs( blastX[i] - posX ), dy2 = Math.abs( blastY[i] - posY );
				if( ( blastTimers[i] == 1 ) && ( dx2 < 32 && dy2 < 32 ) 
						&& isWithinRadius( dx2, dy2, 1024 ) ) 
				{
					die( false );
				}
			}
			break;
		}

		// Kind 2 takes 128 from the strike and 200 per blast, except variant 3, which sets off its
		// own blast through engageUnit instead.
		case 2:
		{
			int dx = Math.abs( strikeX - posX ), dy = Math.abs( strikeY - posY );
			if( ( phase == 1 ) && ( dx < 53 && dy < 53 ) && isWithinRadius( dx, dy, 2809 ) ) 
			{
				if( variant == 3 )
					engageUnit( slot, (byte) 2 );
				else
					health -= 128;
			}
			
			for( int i = 0; i < 9; i++ ) 
			{
				int dx2 = Math.abs( blastX[i] - posX ), dy2 = Math.abs( blastY[i] - posY );
				if( ( blastTimers[i] == 1 ) && ( dx2 < 32 && dy2 < 32 ) && isWithinRadius( dx2, dy2, 1024 ) ) 
				{
					if( variant == 3 )
						engageUnit( slot, (byte) 2 );
					else
						health -= 200;
				}
			}
			
			// When variant 3 is under the pointer, a running special timer records it as
			// orderTarget, a finished special marks it dead, and a pending special skips the rest
			// of its logic.
			if( variant == 3 && Game.pointer.targetSlot == slot ) 
			{
				if( specialTimer > 0 ) 
				{
					orderTarget = (byte) slot;
					break;
				}
				if( specialDone ) 
				{
					markDead();
					break;
				}
				if( specialPending )
					break;
			}
			// The pointer's sequence 2 marks this unit as exchangeTarget; while the drain is
			// active it loses 60 per frame and does no targeting.
			if( Game.pointer.animSeq == 2 && Game.pointer.targetSlot == slot ) 
			{
				exchangeTarget = (byte) slot;
				if( drainActive ) 
				{
					health -= 60;
					break;
				}
			}
			updateTargeting();
			// Only one weapon applies per frame, heli first. Secondary fire deals 200 when
			// targetDistSquared, set by isInAttackRange, is below 6272, otherwise 100; primary
			// fire deals 50 below 2738, otherwise 25.
			if( heliMode && Game.pointer.targetSlot == slot ) 
			{
				health -= 22;
				claimEffectSlot( (byte) 0, (byte) 1, (byte) 4 ); 
			} 
			else if( secondaryFired && Game.pointer.targetSlot == slot ) 
			{
				if( targetDistSquared < 6272 )
					health -= 200;
				else
					health -= 100;
				claimEffectSlot( (byte) 0, (byte) 1, (byte) 4 );
			} 
			else if( primaryFired && Game.pointer.targetSlot == slot ) 
			{
				if( targetDistSquared < 2738 )
					health -= 50;
				else
					health -= 25;
				claimEffectSlot( (byte) 0, (byte) 1, (byte) 4 );
			}
			// A flashTimer of -1 means no countdown has started, so the death sequence begins only
			// once.
			if( health <= 0 && flashTimer == -1 )
			{
				startDeathSequence();
			}
			break;
		}

		// Kind 3 reacts to the strike or a blast by setting off a blast of its own, and is marked
		// dead when its non-looping sequence 1 finishes.
		case 3:
		{
			int dx = Math.abs( strikeX - posX ), dy = Math.abs( strikeY - posY );
			if( ( phase == 1 ) && ( dx < 53 && dy < 53 ) && isWithinRadius( dx, dy, 2809 ) ) 
			{
				engageUnit( slot, (byte) 2 );
			} 
			else 
			{
				attackStructures();
			}
			
			if( animSeq == 1 && isAnimFinished() )
				dead = true;
			break;
		}

		case 4:
			// Variant 1 records itself as orderTarget when carryPending is set and it is under the
			// pointer, but only if no order target is set yet. Caught in the strike area, it sets
			// state 1 and Game.outcome to 3. In state 1 it is treated as off screen.
			if( variant == 1 ) 
			{
				if( carryPending && Game.pointer.targetSlot == slot && orderTarget == -1 )
					orderTarget = (byte) slot;
				if( state == 1 )
					onScreen = false;
				int dx = Math.abs( strikeX - posX ), dy = Math.abs( strikeY - posY );
				if( ( phase == 1 ) && ( dx < 53 && dy < 53 ) && isWithinRadius( dx, dy, 2809 ) ) 
				{
					state = 1;
					Game.outcome = 3;
				}
			}
			if( isAnimFinished() ) 
			{
				dead = true;
			}
			break;

		case 5:
			if( variant == 2 ) 
			{
				int dx = Math.abs( strikeX - posX ), dy = Math.abs( strikeY - posY );
				if( ( phase == 1 ) && ( dx < 53 && dy < 53 ) && isWithinRadius( dx, dy, 2809 ) ) 
				{
					engageUnit( slot, (byte) 2 );
				}
				attackStructures();
				if( ( secondaryFired || primaryFired || heliMode ) && Game.pointer.targetSlot == slot )
					engageUnit( slot, (byte) 0 );
			}
			break;

		// Kind 7 keeps its own x position and only adjusts y.
		case 7:
		{
			// sits on top of the unit it is attached to
			Unit carrier;
			// While playing sequence 9 or 10, its y is set to the top of the carrier's current
			// frame box minus its own frame height, so its box rests on the carrier's box; without
			// a carrier nothing changes.
			if( ( animSeq == 9 || animSeq == 10 ) && ( carrier = Game.units[targetSlot] ) != null )
				posY = carrier.posY - boxOffsetY[carrier.spriteSet2][partReference[carrier.spriteSet2][carrier.animSeq][carrier.currentFrame]]
						- boxHeight[spriteSet2][partReference[spriteSet2][animSeq][currentFrame]];
			break;
		}

		default:
			break;
		}

		advanceFrame();
	}

	/**
	 * Any blast at timer 1 within 32 pixels makes this unit set off its own blast, with a 2-tick
	 * shift, so blasts can chain between units.
	 */
	private void attackStructures() 
	{
		for( int i = 0; i < 9; i++ ) 
		{
			int dx = Math.abs( blastX[i] - posX );
			int dy = Math.abs( blastY[i] - posY );
			if( ( blastTimers[i] == 1 ) && ( dx < 32 && dy < 32 ) && isWithinRadius( dx, dy, 1024 ) )  
			{
				engageUnit( slot, (byte) 2 );
			}
		}
	}

	/**
	 * Starts a blast at the given unit's position. Kind 3 units die and stop looping first; kind 3
	 * variant 3 then only switches to sequence 1 and starts no blast. The blast slot's timer is
	 * set to 2, and hits are applied in update when a slot's timer is 1. If the unit holds an
	 * effect, its frameTick is set to frameDuration[12][0][0] minus extra, so a larger extra
	 * shifts the effect's timing. When all 9 slots are busy, nothing happens after the kind 3
	 * handling.
	 */
	private static void engageUnit( int enemyIndex, byte extra ) 
	{
		if( Game.units[enemyIndex].kind == 3 )
		{
			Game.units[enemyIndex].die( false );
			Game.units[enemyIndex].looping = false;
			if( Game.units[enemyIndex].variant == 3 )
			{
				Game.units[enemyIndex].animSeq = 1;
				return;
			}
		} 

		// take the first free blast timer for the blast
		for( int i = 0; i < 9; ++i ) 
		{
			if( blastTimers[i] != 0 ) 
				continue;

			blastTimers[i] = 2;
			blastX[i] = (short) Game.units[enemyIndex].posX;
			blastY[i] = (short) Game.units[enemyIndex].posY;
	
			// Team units other than variant 3 get an explosion effect instead of dying; every
			// other kind dies here.
			if( Game.units[enemyIndex].kind == 0 )
			{
				if( Game.units[enemyIndex].variant != 3 )
					Game.units[enemyIndex].claimEffectSlot( (byte) 7, (byte) 5, (byte) 0 );
			}
			else
				Game.units[enemyIndex].die( false );
			
			if( Game.units[enemyIndex].effectSlot != -1 )
			{
				Game.effects[Game.units[enemyIndex].effectSlot].frameTick = (short) ( frameDuration[12][0][0] - extra );
				return;
			}
			break;
		}
	}

	/**
	 * Takes the first unclaimed effect in slots type to type+count-1; for example, type 1 with
	 * count 3 searches slots 1, 2 and 3. If none is free, nothing changes. The effect is placed 10
	 * pixels above the unit, except for team variant 3, which keeps its y and does not keep the
	 * explosion slot in effectSlot. Claiming an explosion (type 7) also requests sound 3.
	 */
	private void claimEffectSlot( byte type, byte count, byte anim ) 
	{
		byte tmp;
		
		for( tmp = type; tmp < type + count && Game.effects[tmp].claimedBy >= 0; tmp++ ) 
		{
		}
		if( tmp < type + count ) 
		{
			Game.effects[tmp].claimedBy = slot;
			Game.effects[tmp].setAnim( anim, 0 );
			
			if( kind != 0 || variant != 3 || type != 7 )
				effectSlot = tmp;
			Game.effects[tmp].setPosition( posX, ( kind == 0 && variant == 3 ) ? posY : posY - 10 );
			if( type == 7 ) 
			{
				Game.requestSound( 3, false );
			}
		}
	}

	/**
	 * Shows damage effects only while on screen. Between a quarter and half of maxHealth the unit
	 * claims a slot 1 to 3 effect; at a quarter or less it releases that slot and claims one from
	 * 4 to 6. For example, with maxHealth 512, health 200 gets the first effect and health 100
	 * gets the second. Off screen, any held effect is freed.
	 */
	public final void updateHealthEffect() 
	{
		if( onScreen ) 
		{	
			if( health < maxHealth >> 1 && health > maxHealth >> 2 ) 
			{
				if( effectSlot < 0 ) 
				{
					claimEffectSlot( (byte) 1, (byte) 3, (byte) 1 );
					return;
				} 
			}
			else if( health <= maxHealth >> 2 ) 
			{
				if( effectSlot >= 0 && effectSlot < 4 )
				{
					Game.effects[effectSlot].claimedBy = -1;
					effectSlot = -1;
				}
				if( effectSlot < 0 ) 
				{
					claimEffectSlot( (byte) 4, (byte) 3, (byte) 2 );
					return;
				} 
			} 
		} 
		else if( effectSlot >= 0 ) 
		{
			Game.effects[effectSlot].claimedBy = -1;
			effectSlot = -1;
		}
	}

	/**
	 * Marks the unit dead, except kind 3 variant 3, frees its current effect and claims an
	 * explosion from slots 7 to 11. When not engaged, the explosion starts at frame 1 instead of
	 * 0. The death always counts toward the score.
	 */
	private void die( boolean engaged ) 
	{
		if( kind != 3 || variant != 3 )
			dead = true;
		
		if( effectSlot >= 0 )
			Game.effects[effectSlot].claimedBy = -1;
		claimEffectSlot( (byte) 7, (byte) 5, (byte) 0 );
		
		if( !engaged && effectSlot != -1 )
			Game.effects[effectSlot].currentFrame = 1;
		recordDeath();
	}

	private void markDead() 
	{
		dead = true;
		recordDeath();
	}

	/**
	 * Kinds 0 and 2 enter state 20 with a 7-tick countdown that update() runs down and paint()
	 * blinks; kind 0 also switches to the sequence at 24*slot + direction. Every kind has its
	 * death recorded immediately.
	 */
	private void startDeathSequence() 
	{
		if( kind == 2 || kind == 0 )
		{
			if( kind == 0 )
				setAnim( 24 * slot + direction, 0 );
			state = 20;
			flashTimer = 7;
		}
	
		recordDeath();
	}

	private static void addTypeCount( short unit, short bonus ) 
	{
		Game.stats[unit]++;
		Game.score += bonus;
	}

	/**
	 * Score by kind: kind 1 adds 20 to stats[1]; kind 2 variant 3 adds 5 to stats[2]; other kind 2
	 * units add 10 to stats[0]; kind 3 adds 30 to stats[3]. Other kinds are not counted.
	 */
	private void recordDeath() 
	{
		switch( kind ) 
		{
		case 1:
			addTypeCount( (short) 1, (short) 20 );
			break;

		case 2:
			if( variant == 3 ) 
			{
				addTypeCount( (short) 2, (short) 5 );
				return;
			}
			addTypeCount( (short) 0, (short) 10 );
			return;

		case 3:
			addTypeCount( (short) 3, (short) 30 );
			return;

		default:
			break;
		}
	}

	/**
	 * Only on success from Game.planRoute does the unit start walking; the route arrays must then
	 * hold at least one point, since waypoint 0 is read directly.
	 */
	public final boolean tryMoveTo( int destX, int destY ) 
	{
		if( !Game.planRoute( this, (short) posX, (short) posY, (short) destX, (short) destY ) )
			return false;
		
		waypointIndex = 0;
		setDestination( waypointX[0], waypointY[0] );
		return true;
	}

	/**
	 * Sets up a line walk (Bresenham) towards the given point.
	 */
	private void setDestination( int x, int y ) 
	{
		// A zero-length move only stores the destination and changes neither direction nor state.
		destX = x;
		destY = y;
		pathDy = destY - posY;
		pathDx = destX - posX;
		if( pathDx == 0 && pathDy == 0 )
			return;

		// The facing comes from halved deltas, and startDir keeps it so stepPath can restore it if
		// something turns the unit mid-walk. Example: a move of (6, 2) gives directionOf(3, 1);
		// the ratio 256/3 = 85 is below 104, so the direction is 2.
		direction = directionOf( pathDx >> 1, pathDy >> 1 );
		startDir = direction;
		if( pathDy < 0 ) 
		{
			pathDy = -pathDy;
			steppingY = -1;
		} 
		else 
		{
			steppingY = 1;
		}
		if( pathDx < 0 ) 
		{
			pathDx = -pathDx;
			steppingX = -1;
		} 
		else 
		{
			steppingX = 1;
		}
		// Doubled deltas keep the error term in integers. For (6, 2): pathDx 12, pathDy 4, and the
		// x-major error starts at 4 - 6 = -2.
		pathDy <<= 1;
		pathDx <<= 1;
		if( pathDx > pathDy )
			pathError = pathDy - ( pathDx >> 1 );
		else
			pathError = pathDx - ( pathDy >> 1 );
		setState( (byte) 1 );
	}

	/**
	 * Moves up to `steps` pixels along the line set by setDestination. Each step moves the major
	 * axis by one and moves the minor axis when the error is non-negative. Continuing the (6, 2)
	 * example from error -2: step 1 moves to x=1 with error 2; step 2 moves y to 1 (error -10),
	 * then x to 2 (error -6).
	 */
	private void stepPath( byte steps ) 
	{
		int step;
		int dy = Math.abs( posY - destY );
		int dx = Math.abs( posX - destX );
		// Arrival means being within `steps` pixels on both axes; kind 2 then pauses (state 4)
		// before its next waypoint, and other kinds go idle.
		if( dy < steps && dx < steps ) 
		{
			if( kind == 2 ) 
			{
				setState( (byte) 4 );
				return;
			} 
			setState( (byte) 0 );
			return;
		}
		step = steps;
		if( direction != startDir ) 
		{
			direction = startDir;
			setState( (byte) 1 );
		}
		if( pathDx > pathDy ) 
		{
			while( posX != destX ) 
			{
				if( step <= 0 )
					break;
				if( pathError >= 0 ) 
				{
					posY += steppingY;
					pathError -= pathDx;
				}
				posX += steppingX;
				pathError += pathDy;
				--step;
			}
		} 
		else 
		{
			while( posY != destY ) 
			{
				if( step <= 0 )
					break;
				if( pathError >= 0 ) 
				{
					posX += steppingX;
					pathError -= pathDy;
				}
				posY += steppingY;
				pathError += pathDx;
				--step;
			}
		}
	}
	
	/**
	 * blinkOn is static and flips on every call, so the 58-by-34 ring appears on every other
	 * paint, shared across all units that draw it.
	 */
	private void drawBlink( Graphics g ) 
	{
		g.setColor( 0x969696 );
		if( blinkOn )
			g.drawArc( 
					posX - Game.cameraX - 29, posY - Game.cameraY - 17,
					58, 34, 
					0, 360 );
		blinkOn = !blinkOn;
	}

	/**
	 * Draws a progress bar above the orderTarget unit. paint only calls it while specialTimer is 1
	 * to 15, so the fill grows from (16-15)>>1 = 0 to (16-1)>>1 = 7 pixels inside the 9-pixel
	 * outline.
	 */
	private static void drawReloadBar( Graphics g ) 
	{
		if( Game.units[orderTarget] != null )
		{
			int x = Game.units[orderTarget].posX - Game.cameraX - 4;
			int y = Game.units[orderTarget].posY - Game.cameraY - boxOffsetY[Game.units[orderTarget].spriteSet2][0] - 5;
			
			g.setColor( YELLOW );
			g.drawRect( x, y, 9, 2 );
			g.fillRect( x + 1, y + 1, ( 16 - specialTimer ) >> 1, 1 );
		}
	}	
	
	/**
	 * At or below t1 the colour is red, at or below t2 yellow, otherwise green; the thresholds are
	 * 10 and 20, or 1 and 2 when unit 2 is selected. Example: an ammo count of 15 is yellow.
	 */
	private static int healthColor( short health ) 
	{
		int color = GREEN;
		int t1 = 10;
		int t2 = 20;
		if( Game.selectedUnit == 2 ) 
		{
			t1 = 1;
			t2 = 2;
		}
		if( health <= t1 )
			color = RED;
		else if( health <= t2 )
			color = YELLOW;
	
		return color;
	}

	/**
	 * Repaints one panel column: it clears the column and, for the selected unit, highlights the
	 * active pointer mode or the unit's ammo count with its colour. It then draws the unit's
	 * status icon and count text. Missing or dead units skip all of this. The frames of all three
	 * columns are redrawn in every case.
	 */
	public static void drawSlot( Graphics g, byte slot )
	{
		if( Game.units[slot] != null && Game.units[slot].health > 0 ) 
		{
			g.setColor( 0 );
			g.fillRect( columnX[slot] + 1, 111,
					Game.selectedUnit != 2 ? columnX[Game.selectedUnit + 1] - columnX[Game.selectedUnit] :  
						128 - columnX[Game.selectedUnit], 10 );
			String s = "";
			int x = 0;

			if( slot == Game.selectedUnit ) 
			{
				switch( Game.pointer.animSeq ) 
				{
				case 2:
					g.setColor( GREEN );
					g.fillRect( iconX[Game.selectedUnit], 111, 5, 10 );
					break;	

				case 6:
					g.setColor( GREEN );
					g.fillRect( 110, 111, 6, 10 );
					break;
					
				case 7:
					g.setColor( healthColor( medkitCount ) );
					g.fillRect( 98, 111, 10, 10 );
					s = medkitCount + "";
					x = 104;
					break;

				default:
					if( slot == Game.selectedUnit )
					{
						switch( slot ) 
						{
						case 0:
							if( primaryAmmo > 0 ) 
							{
								g.setColor( healthColor( primaryAmmo ) );
								g.fillRect( 1, 111, 31, 10 );
							} 
							else
							{
								g.setColor( GREEN );
								g.fillRect( iconX[Game.selectedUnit], 111, 5, 10 );
							}
							s = primaryAmmo + "";
							x = 20;
							break;

						case 1:
							if( secondaryAmmo > 0 ) 
							{
								g.setColor( healthColor( secondaryAmmo ) );
								g.fillRect( 42, 111, 34, 10 );
							} 
							else
							{
								g.setColor( GREEN );							
								g.fillRect( iconX[Game.selectedUnit], 111, 5, 10 );
							}
							s = secondaryAmmo + "";
							x = 63;
							break;
		
						case 2:
							if( strikeCount > 0 ) 
							{
								g.setColor( healthColor( strikeCount ) );
								g.fillRect( 90, 111, 3, 10 );
								s = strikeCount + "";					
								x = 94;
								break;
							}
							g.setColor( GREEN );
							g.fillRect( iconX[Game.selectedUnit], 111, 5, 10 );
							break;

						default:
							break;
						}
					}
					break;
				}
			}
			
			Game.statusIcon.setAnim( slot, 0 );
			Game.statusIcon.setPosition(
					Game.cameraX + columnX[slot] + 1, 
					Game.cameraY + (128 - 18) + 1 );
			Game.statusIcon.paint( g );
			
			Game.drawText( g, s, x, 121, (byte) 1, 24, 0 );
		}
		drawSlotFrames( g );
	}
	
	/**
	 * The health bar is 14 pixels wide: health*14/maxHealth, so 256 of 512 fills 7 pixels. It is
	 * green above half, yellow above a quarter and red otherwise, or red during a hit flash. A
	 * missing or dead unit shows the empty-slot icon instead.
	 */
	public static void drawSlotHealth( Graphics g, byte slot ) 
	{
		g.setClip( barX[slot], 123, 14, 3 );
		g.setColor( 0 ); 
		g.fillRect( barX[slot], 123, 14, 3 );

		if( Game.units[slot] != null ) 
		{
			int health = Game.units[slot].health;
			int maxHealth = Game.units[slot].maxHealth;
			if( Game.units[slot].hitFlash > 0 )
				g.setColor( RED );
			else if( health > maxHealth >> 1 )
				g.setColor( GREEN );
			else if( health > maxHealth >> 2 )
				g.setColor( YELLOW );
			else
				g.setColor( RED );
			int j = health * 14 / maxHealth;
			if( health > 0 )
				g.fillRect( barX[slot], 123, j, 3 );
			else
				drawEmptySlot( g, slot );
		} 
		else 
		{
			drawEmptySlot( g, slot );
		}
		/* Draw The Frames For The Slots */
		drawSlotFrames( g );
	}

	private static void drawEmptySlot( Graphics g, byte slot ) 
	{
		// The clip is widened to the whole panel so the icon is not cut by the bar clip set in
		// drawSlotHealth.
		g.setClip( 0, 110, 128, 18 );
		
		Game.statusIcon.setAnim( 3, 0 );
		Game.statusIcon.setPosition(
				Game.cameraX + ( columnX[slot] ) + 1, 
				Game.cameraY + (128 - 18) );
		Game.statusIcon.paint( g );
	}

	/**
	 * Outlines the three columns; each runs from its own x to the next column's x minus 1, or to
	 * 128 for the last, so column 0 is 42 pixels wide. A hit-flashing unit marks itself dirty and
	 * calls Game.drawFrame. Otherwise the column of unit 2's current target is outlined white and
	 * the selected unit green, and any other column keeps the default colour.
	 */
	public static void drawSlotFrames( Graphics g ) 
	{
		g.setClip( 0, 110, 128, 18 );

		for( int i = 0; i < 3; ++i ) 
		{
			g.setColor( 0xA1A53E );

			if( Game.units[i] != null )
			{
				if( Game.units[i].hitFlash > 0 ) 
				{
					Game.dirtyFlags[i] = true;
					Game.drawFrame( g );
				}
				else if( Game.units[2] != null && Game.units[2].enemyIndex == i )
					g.setColor( WHITE );
				else if( Game.selectedUnit == i )
					g.setColor( GREEN );
			}
					
			g.drawRect( columnX[i], 110, 
					( i == 2 ? (short) 128 : columnX[i + 1] ) - columnX[i] - 1, 17 );
		}
	}

	/**
	 * Draws the selected unit's health bar: 75 pixels times health/maxHealth, so 384 of 512 gives
	 * 56. The left 44-by-15 block is repainted only when the colour differs from the previous
	 * call, which is stored in the static lastColor. The first two fills use whatever colour g
	 * already holds.
	 */
	public static void drawStatusBar( Graphics g ) 
	{
		g.fillRect( 44, 110, 128 - 44, 18 );
		g.fillRect( 0, 125, 44, 3 );
		
		int health = Game.units[Game.selectedUnit].health;
		int maxHealth = Game.units[Game.selectedUnit].maxHealth;
		if( health > maxHealth >> 1 )
			g.setColor( GREEN );
		else if( health > maxHealth >> 2 )
			g.setColor( YELLOW );
		else 
			g.setColor( RED );
		
		if( g.getColor() != lastColor )
			g.fillRect( 0, 110, 44, 15 );
		lastColor = g.getColor();
		
		g.drawImage( Game.helpImage, 0, 110, 0 );
	
		g.fillRect( 48, 119, (health * 75) / (maxHealth), 2 );

		g.setColor( 0xA1A53E );
		g.drawRect( 46, 117, 78, 5 );
	}

	/**
	 * Maps a delta vector to one of eight directions (0 = up, clockwise).
	 * @param deltaX
	 * @param deltaY
	 * @return
	 */
	public static byte directionOf( int deltaX, int deltaY ) 
	{
		// Screen y grows downward, so a positive deltaY maps to 4 and a negative one to 0.
		int direction;
		
		if(deltaX == 0)
		{
			direction = deltaY > 0 ? 4 : 0;
		}
		else if(deltaY == 0)
		{
			direction = deltaX > 0 ? 2 : 6; 
		}
		else
		{
			// ratio is |dy|*256/|dx|. Below 104 the result is horizontal, below 603 diagonal, and
			// otherwise vertical. Examples: (10, 3) gives 76, so 2; (10, -10) gives 256, so 1; (1,
			// 5) gives 1280, so 4. A (0, 0) delta yields 0.
			int ratio = (((deltaY > 0 ? deltaY : -deltaY)<<8) / (deltaX > 0 ? deltaX : -deltaX));
			if( ratio < 104 )
			{
				direction = ( ( deltaX > 0 ) ? 2 : 6 );
			}
			else if( ratio < 603 )
			{
				if( deltaX > 0 )
				{
					direction = ( ( deltaY > 0 ) ? 3 : 1 );
				}
				else
				{
					direction = ( ( deltaY < 0 ) ? 7 : 5 );
				}
			}
			else
			{
				direction = ( ( deltaY > 0 ) ? 4 : 0 );
			}
		}

		return (byte) direction;
	}
	
	/**
	 * Hit test against Game.pointer. Kind 2 and team units (except variant 3) use a fixed
	 * half-width around posX and the frame box's height from its top; for example, enemy variant 3
	 * is only 4 pixels either side. Kinds 5, 3, 1 and kind 4 variant 1 use the full frame box.
	 * Removed units and any other kinds never match.
	 */
	public final boolean isUnderCursor() 
	{
		if( removed )
			return false;
		
		int tpx = Game.pointer.posX;
		int tpy = Game.pointer.posY;
		
		byte partRef = partReference[spriteSet][animSeq][currentFrame];
		if( kind == 2 || ( kind == 0 && variant != 3 ) ) 
		{
			short rangeX;
			if( kind == 2 )
				rangeX = enemyHalfWidths[variant];
			else
				rangeX = teamHalfWidth;
			
			int tux = posX;
			int tuy = posY - boxOffsetY[spriteSet2][partRef];
			if( ( tpx >= tux - rangeX && tpx <= tux + rangeX )
					&& ( tpy >= tuy && tpy <= tuy + boxHeight[spriteSet2][partRef] ) )
				return true;
		} 
		else if( kind == 5 || kind == 3 || kind == 1
				|| ( kind == 4 && variant == 1 ) ) 
		{
			int tux = posX - boxOffsetX[spriteSet2][partRef];
			int tuy = posY - boxOffsetY[spriteSet2][partRef];
			if( ( tpx >= tux && tpx <= tux + boxWidth[spriteSet2][partRef] )
					&& ( tpy >= tuy && tpy <= tuy + boxHeight[spriteSet2][partRef] ) )
				return true;
		}
		return false;
	}

	/**
	 * Compares the squared distance between the selected unit's body centre and this unit's with
	 * attackRange. Unit 2 cannot hit kind 5 targets closer than 12 pixels (144 = 12²). For units 0
	 * and 1 the distance is stored in targetDistSquared, which update() uses for kind 2 damage
	 * falloff.
	 */
	public final boolean isInAttackRange( int attackRange, short unitKind ) 
	{
		int xd = Game.units[Game.selectedUnit].getBodyOrigin( true ) - getBodyOrigin( true );
		int yd = Game.units[Game.selectedUnit].getBodyOrigin( false ) - getBodyOrigin( false );
		int tsq = xd * xd + yd * yd;
		if( tsq <= attackRange && !( Game.selectedUnit == 2 && unitKind == 5 && tsq < 144 ) ) 
		{
			if( Game.selectedUnit == 0 || Game.selectedUnit == 1 )
				targetDistSquared = tsq;
			return true;
		}
		return false;
	}

	/**
	 * Blocked when any of the four corners of the current frame box is solid according to
	 * Game.isSolid.
	 */
	public final boolean isBlocked() 
	{
		int x, y;
		x = posX - boxOffsetX[spriteSet2][partReference[spriteSet2][animSeq][currentFrame]];
		y = posY - boxOffsetY[spriteSet2][partReference[spriteSet2][animSeq][currentFrame]];
	
		if( Game.isSolid( x, y ) == 1 ) 
			return true;
		if( Game.isSolid( x + boxWidth[spriteSet2][partReference[spriteSet2][animSeq][currentFrame]], y ) == 1 ) 
			return true;
		if( Game.isSolid( x, y + boxHeight[spriteSet2][partReference[spriteSet2][animSeq][currentFrame]] ) == 1 ) 
			return true;
		if( Game.isSolid( x + boxWidth[spriteSet2][partReference[spriteSet2][animSeq][currentFrame]],
				y + boxHeight[spriteSet2][partReference[spriteSet2][animSeq][currentFrame]] ) == 1 ) 
			return true;
		return false;
	}

	/**
	 * currentFrame is not reset here; the caller's frame must stay valid for the new sequence.
	 */
	private void resetAnim( int animSeq ) 
	{
		this.animSeq = animSeq;
		rowMode = 0;
		removed = false;
		frameTick = 0;
	}
	
	/**
	 * Decodes and caches the geometry for one sprite set. Each part is stored as width, height and
	 * a u16 start offset into the pixel data. Each frame has a box offset and a list of placed
	 * parts, each with part index, x, y and flip bits (bit 0 is x, bit 1 is y). Each animation is
	 * a list of frame references with a duration and flip bits. Box sizes are computed from the
	 * extent of the parts.
	 */
	private void loadSpriteSet( int spriteSet ) 
	{
		int animFrames;
		int partsInFrames;
		int animFrameCount;
		int frameIdx;
		int extraFlags;
		int offset;
		int partCount;
		int tox, toy;
		int maxX, minX, maxY, minY;
		
		this.spriteSet = spriteSet;

		// The per-set tables are created on first use, sized from Game.entryCount as it is at
		// that moment.
		if( partWidth == null ) 
		{
			partWidth = new byte[Game.entryCount][];
			partHeight = new byte[Game.entryCount][];
			partStart = new short[Game.entryCount][];
			boxWidth = new byte[Game.entryCount][];
			boxHeight = new byte[Game.entryCount][];
			boxOffsetX = new byte[Game.entryCount][];
			boxOffsetY = new byte[Game.entryCount][];
			framePart = new byte[Game.entryCount][][];
			framePartX = new byte[Game.entryCount][][];
			framePartY = new byte[Game.entryCount][][];
			framePartFlipX = new boolean[Game.entryCount][][];
			framePartFlipY = new boolean[Game.entryCount][][];
			partReference = new byte[Game.entryCount][][];
			frameDuration = new byte[Game.entryCount][][];
			partFlipX = new boolean[Game.entryCount][][];
			partFlipY = new boolean[Game.entryCount][][];
		}
		// A set that is already loaded is reused, so units sharing a set share one copy of the
		// tables.
		if( partWidth[spriteSet] != null )
			return;
		
		// The reader skips past the 4-byte-per-entry index and 2 more bytes, and then one further
		// byte, before the part count.
		offset = Game.entryOffsets[spriteSet] + ( Game.entryCount * 4 ) + 2;
		offset++;

		partCount = Game.readU8( Game.indexData, offset++ );

		partWidth[spriteSet] = new byte[partCount];
		partHeight[spriteSet] = new byte[partCount];
		partStart[spriteSet] = new short[partCount];
		for( int t0 = 0; t0 < partCount; t0++ ) 
		{
			partWidth[spriteSet][t0] = Game.indexData[offset++];
			partHeight[spriteSet][t0] = Game.indexData[offset++];
			partStart[spriteSet][t0] = Game.readU16( Game.indexData, offset );
			offset += 2;
		}

		partsInFrames = Game.readU8( Game.indexData, offset++ );
		boxWidth[spriteSet] = new byte[partsInFrames];
		boxHeight[spriteSet] = new byte[partsInFrames];
		boxOffsetX[spriteSet] = new byte[partsInFrames];
		boxOffsetY[spriteSet] = new byte[partsInFrames];
		
		framePart[spriteSet] = new byte[partsInFrames][];
		framePartX[spriteSet] = new byte[partsInFrames][];
		framePartY[spriteSet] = new byte[partsInFrames][];
		framePartFlipX[spriteSet] = new boolean[partsInFrames][];
		framePartFlipY[spriteSet] = new boolean[partsInFrames][];
		
		for( int t0 = 0; t0 < partsInFrames; t0++ ) 
		{
			minX = Integer.MAX_VALUE;
			minY = Integer.MAX_VALUE;
			maxX = Integer.MIN_VALUE;
			maxY = Integer.MIN_VALUE;
			
			boxOffsetX[spriteSet][t0] = Game.indexData[offset++];
			boxOffsetY[spriteSet][t0] = Game.indexData[offset++];

			animFrameCount = Game.readU8( Game.indexData, offset++ );
			
			framePart[spriteSet][t0] = new byte[animFrameCount];
			framePartX[spriteSet][t0] = new byte[animFrameCount];
			framePartY[spriteSet][t0] = new byte[animFrameCount];
			framePartFlipX[spriteSet][t0] = new boolean[animFrameCount];
			framePartFlipY[spriteSet][t0] = new boolean[animFrameCount];
			for( int t1 = 0; t1 < animFrameCount; t1++ ) 
			{
				framePart[spriteSet][t0][t1] = Game.indexData[offset++];
				framePartX[spriteSet][t0][t1] = Game.indexData[offset++];
				framePartY[spriteSet][t0][t1] = Game.indexData[offset++];

				extraFlags = Game.indexData[offset++];
				framePartFlipX[spriteSet][t0][t1] = ( extraFlags & 1 ) == 1;
				framePartFlipY[spriteSet][t0][t1] = ( extraFlags & 2 ) == 2;
				
				// bounding box of all parts in this frame
				if( ( tox = framePartX[spriteSet][t0][t1] ) < minX )
					minX = tox;
				// Example: parts at x 0 width 8 and at x 6 width 10 give min 0 and max 16, so the
				// frame box is 16 wide.
				if( ( tox += partWidth[spriteSet][framePart[spriteSet][t0][t1]] ) > maxX )
					maxX = tox;

				if( ( toy = framePartY[spriteSet][t0][t1] ) < minY )
					minY = toy;
				if( ( toy += partHeight[spriteSet][framePart[spriteSet][t0][t1]] ) > maxY )
					maxY = toy;
			}
			boxWidth[spriteSet][t0] = (byte) (maxX - minX);
			boxHeight[spriteSet][t0] = (byte) (maxY - minY);
		}
		
		animFrames = Game.readU8( Game.indexData, offset++ );		
		partReference[spriteSet] = new byte[animFrames][];	
		frameDuration[spriteSet] = new byte[animFrames][];
		partFlipX[spriteSet] = new boolean[animFrames][];	
		partFlipY[spriteSet] = new boolean[animFrames][];
		
		for( int a0 = 0; a0 < animFrames; a0++ ) 
		{
			animFrameCount = Game.readU8( Game.indexData, offset++ );
			
			partReference[spriteSet][a0] = new byte[animFrameCount];
			frameDuration[spriteSet][a0] = new byte[animFrameCount];
			partFlipX[spriteSet][a0] = new boolean[animFrameCount];
			partFlipY[spriteSet][a0] = new boolean[animFrameCount];

			for( int a1 = 0; a1 < animFrameCount; a1++ ) 
			{
				partReference[spriteSet][a0][a1] = Game.indexData[offset++];
				frameDuration[spriteSet][a0][a1] = Game.indexData[offset++];
				
				frameIdx = Game.indexData[offset++];
				partFlipX[spriteSet][a0][a1] = ( frameIdx & 1 ) == 1;
				partFlipY[spriteSet][a0][a1] = ( frameIdx & 2 ) == 2;
			}	
		}
	}

	/**
	 * Clears the set's entry in all 16 geometry tables; a later loadSpriteSet for that set parses
	 * it again from Game.indexData.
	 */
	public static void unloadSpriteSet( int spriteToRemove ) 
	{
		partWidth[spriteToRemove] = null;
		partHeight[spriteToRemove] = null;
		partStart[spriteToRemove] = null;
		boxWidth[spriteToRemove] = null;
		boxHeight[spriteToRemove] = null;
		boxOffsetX[spriteToRemove] = null;
		boxOffsetY[spriteToRemove] = null;
		framePart[spriteToRemove] = null;
		framePartX[spriteToRemove] = null;
		framePartY[spriteToRemove] = null;
		framePartFlipX[spriteToRemove] = null;
		framePartFlipY[spriteToRemove] = null;
		partReference[spriteToRemove] = null;
		frameDuration[spriteToRemove] = null;
		partFlipX[spriteToRemove] = null;
		partFlipY[spriteToRemove] = null;
	}

	private void paintFrame( Graphics g ) 
	{
		if( removed )
			return;
		
		drawFrame();
	}

	/**
	 * Draws the current frame. The box's top-left is the position minus the box offset, or minus
	 * the mirrored offset when the animation frame is flipped; parts are then drawn from last to
	 * first. Each part's packed pixels are expanded into the shared pixels buffer, which holds
	 * 45*26 = 1170 values, so one part may hold at most 585 data bytes. The buffer is then handed
	 * to drawPixels in the 16-bit 4444 format.
	 */
	private void drawFrame() 
	{
		byte partRef;
		int tmpx;
		int tmpy;
		byte part;
		int trx;
		int tryy;
		int transform;
		short start;
		int pixelCount;
		int length;
		int xx;

		partRef = partReference[spriteSet][animSeq][currentFrame];

		tmpy = posY;
		if( !partFlipY[spriteSet][animSeq][currentFrame] ) 
			tmpy = tmpy - boxOffsetY[spriteSet][partRef];
		else
			tmpy = tmpy - ( boxHeight[spriteSet][partRef] - boxOffsetY[spriteSet][partRef] );
		tmpx = posX;
		if( !partFlipX[spriteSet][animSeq][currentFrame] )
			tmpx = tmpx - boxOffsetX[spriteSet][partRef];
		else
			tmpx = tmpx - ( boxWidth[spriteSet][partRef] - boxOffsetX[spriteSet][partRef] );
		
		tmpx -= Game.cameraX;
		tmpy -= Game.cameraY;
		
		for( int i = ( framePart[spriteSet][partRef].length - 1 ); i >= 0; --i ) 
		{
			part = framePart[spriteSet][partRef][i];
			// When the whole frame is flipped, each part's position is mirrored inside the box.
			if( !partFlipX[spriteSet][animSeq][currentFrame] ) 
				trx = tmpx + framePartX[spriteSet][partRef][i];
			else 
				trx = tmpx + ( boxWidth[spriteSet][partRef] - 1 - framePartX[spriteSet][partRef][i] - partWidth[spriteSet][part] );

			if( !partFlipY[spriteSet][animSeq][currentFrame] ) 
				tryy = tmpy + framePartY[spriteSet][partRef][i];
			else 
				tryy = tmpy + ( boxHeight[spriteSet][partRef] - 1 - framePartY[spriteSet][partRef][i] - partHeight[spriteSet][part] );

			transform = 0;
			// XOR means a flipped part inside a flipped frame is drawn unflipped.
			if( partFlipX[spriteSet][animSeq][currentFrame] ^ framePartFlipX[spriteSet][partRef][i] )
				transform = 8192;		// horizontal flip
			
			if( partFlipY[spriteSet][animSeq][currentFrame] ^ framePartFlipY[spriteSet][partRef][i] ) 
				transform |= 0x4000;	// vertical flip
			
			start = partStart[spriteSet][part];
			pixelCount = 0;
			// A part's data length is the gap to the next part's start; the last part runs to the
			// end of its frameData entry.
			if( part < ( partStart[spriteSet].length - 1 ) )
				length = partStart[spriteSet][part + 1] - partStart[spriteSet][part];
			else
				length = Game.frameData[animSet].length - partStart[spriteSet][part];
			if( length > 0 )
			{
				// each byte holds two 4-bit palette indices; the palette sits at the start of the data
				for( int i2 = 0; i2 < length; ++i2 ) 
				{				
					// Each 4-bit index selects a 2-byte little-endian palette entry at index*2;
					// for example, byte 0x3A reads entries at bytes 6-7 and 20-21.
					xx = (Game.frameData[animSet][start + i2] & 0xF0) >> 4;				
					pixels[pixelCount++] = (short) ( (Game.frameData[animSet][xx << 1] & 0xFF) | ((Game.frameData[animSet][(xx << 1) + 1] & 0xFF) << 8) );
					
					xx = (Game.frameData[animSet][start + i2] & 0x0F);				
					pixels[pixelCount++] = (short) ( (Game.frameData[animSet][xx << 1] & 0xFF) | ((Game.frameData[animSet][(xx << 1) + 1] & 0xFF) << 8) );
				}
	
				Game.directGraphics.drawPixels( pixels, true, 0, 
						partWidth[spriteSet][part],		// w
						trx, 
						tryy, 
						partWidth[spriteSet][part],		// w
						partHeight[spriteSet][part], 		// h
						transform, 
						4444 );
			}
		}
	}
	
	/**
	 * Each frame is held for frameDuration ticks: with a duration of 3, frameTick goes 0, 1, 2
	 * before the next frame. On the last frame, a looping animation restarts, while a non-looping
	 * one stays on its final tick, which is what isAnimFinished detects. stopped holds the current
	 * frame indefinitely.
	 */
	public final void advanceFrame() 
	{
		if( removed )
			return;

		if( frameTick < ( frameDuration[spriteSet][animSeq][currentFrame] - 1 ) ) 
		{
			++frameTick;
			return;
		}
		if( !stopped )
		{
			if( currentFrame < ( partReference[spriteSet][animSeq].length - 1 ) )
			{
				++currentFrame;
				frameTick = 0;
				return;
			}
			if( looping ) 
			{					
				frameTick = 0;
				currentFrame = 0;
			}
		}
	}

	/**
	 * No bounds check: frame must exist in the given sequence, or later table lookups will fail.
	 */
	public final void setAnim( int animSeq, int frame ) 
	{
		this.animSeq = animSeq;
		frameTick = 0;
		currentFrame = frame;
	}

	/**
	 * True only for a non-looping sequence on its last frame after its last tick, so looping
	 * animations never finish; the state machines use this to time attacks and deaths.
	 */
	public final boolean isAnimFinished() 
	{
		if( animSeq != -1 && !looping 
				&& currentFrame >= ( partReference[spriteSet][animSeq].length - 1 ) 
				&& frameTick >= ( frameDuration[spriteSet][animSeq][currentFrame] - 1 ) )
			return true;
		return false;
	}

	private static final int GREEN = 0x00FF00;
	private static final int RED = 0xFF0000;
	private static final int YELLOW = 0xF0F000;	
	private static final int WHITE = 0xFFFFFF;

	// columns of the target table
	public static int TABLE_COL = 4;
	public static int DATA_XDELTA = 0;
	public static int DATA_YDELTA = 1;
	public static int DATA_DISTANCE = 2;
	public static int DATA_DIRECTION = 3;

	public short nodeCount = 0;
	public short waypointIndex = 0;
	public short[] waypointX;
	public short[] waypointY;
	/**
	 * -1 means no death countdown; startDeathSequence sets it to 7, and paint blinks on its low
	 * bit.
	 */
	public byte flashTimer = -1;
	public int kind = 0;
	public int variant = 0;
	public short slot = -1;
	/**
	 * Index into Game.effects of the effect this unit holds, or -1 for none.
	 */
	public byte effectSlot = -1;
	public byte flags = 0;
	public boolean dead = false;
	public int spriteSet2 = 0;
	public int baseAnimSeq = 0;
	public boolean onScreen = false;
	public int targetSlot = -1;
	/**
	 * Values used: 0 idle, 1 walking, 2 attacking, 3 windup, 4 waypoint pause, 9 alert and 20
	 * dying.
	 */
	public byte state = 0;
	/**
	 * Shared countdown whose meaning depends on state: windup length, alert timeout or pause
	 * length.
	 */
	public short stepCounter = 0;
	public byte direction = 0;
	public boolean moving = false;
	/**
	 * Row of enemyData and slot in Game.units of the current target.
	 */
	public int enemyIndex = 0;
	public int enemyData[][] = null;
	public int maxHealth = 256;
	public int health;
	public int destX = -1;
	public int destY = -1;
	public short steppingX = 0;
	public short steppingY = 0;
	/**
	 * Doubled absolute deltas and the running error term of the current line walk; startDir is the
	 * facing the walk began with.
	 */
	public int pathDx = 0;
	public int pathDy = 0;
	public int pathError = 0;
	public byte startDir = -1;
	/**
	 * -1 marks an effect as free for claimEffectSlot; otherwise it holds the slot of the unit that
	 * owns it.
	 */
	public short claimedBy = 0;
	public short hitFlash = 0;

	/**
	 * One flag per team slot: set by splash damage, each makes that unit skip one blast hit.
	 */
	public static final boolean[] skipHit = { false, false, false };
	public static byte orderTarget = -1;
	public static byte exchangeTarget = -1;
	public static boolean placePointer = true;
	public static short maxPrimaryAmmo = 100;
	public static short maxSecondaryAmmo = 25;
	public static short maxStrikes = 4;
	public static short primaryAmmo;
	public static short secondaryAmmo;
	public static short medkitCount;
	public static short strikeCount;
	public static boolean heliMode = false;
	public static boolean primaryFired = false;
	public static boolean secondaryFired = false;
	public static boolean drainActive = false;
	public static boolean specialDone = false;
	public static boolean healing = false;
	public static boolean healPending = false;
	public static boolean exchangePending = false;
	/**
	 * Strike area damage applies only while this is 1; the strike countdown sets it to 2 when it
	 * ends.
	 */
	public static byte phase = 0;
	public static boolean specialPending = false;
	public static boolean carryPending = false;
	public static boolean levelFlag = false;
	public static boolean bonusFlag = false;
	public static boolean dying = false;
	/**
	 * Nine shared blast slots: 0 means free, engageUnit sets 2, and units take the hit while a
	 * slot reads 1.
	 */
	public static byte[] blastTimers;
	public static short[] blastX;
	public static short[] blastY;
	/**
	 * Strike countdown; it sits at -10 or below when idle, and drawPulse shows red while it is
	 * positive.
	 */
	public static byte strikeTimer = -10;
	public static int strikeX;
	public static int strikeY;
	/**
	 * Countdown for the special action: -1 when idle, and it sets specialDone when it reaches 0.
	 */
	public static byte specialTimer = -1;
	public static byte exchangeCooldown = -1;
	public static int targetDistSquared = 0;
	/**
	 * Damage per attack, indexed by enemy variant 0 to 2.
	 */
	public static final short attackDamage[] = { 8, 30, 12 };
	public static int lastColor;
	public static final short iconX[] = { 35, 79, 120 };
	/**
	 * Left x of each of the three panel columns; the last column runs to 128.
	 */
	public static final short columnX[] = { 0, 43, 86 };
	public static final short barX[] = { 27, 70, 112 };
	public static boolean blinkOn = true;
	public static int pulseStepX = -15;
	public static int pulseStepY = -10;
	public static int pulseWidth = 106;
	public static int pulseHeight = 80;
	public static byte hitFlashTime = 2;
	/**
	 * Half-widths used by isUnderCursor for kind 2 units, indexed by variant.
	 */
	public static byte enemyHalfWidths[] = { 10, 10, 10, 4, 0 };
	public static byte teamHalfWidth = 10;

	// sprite data, indexed by sprite set
	public static byte[][] partWidth;
	public static byte[][] partHeight;
	public static short[][] partStart;
	public static byte[][] boxWidth;
	public static byte[][] boxHeight;
	public static byte[][] boxOffsetX;
	public static byte[][] boxOffsetY;
	public static byte[][][] framePart;
	public static byte[][][] framePartX;
	public static byte[][][] framePartY;
	public static boolean[][][] framePartFlipX;
	public static boolean[][][] framePartFlipY;
	/**
	 * Per animation, the frame index used at each step; frameDuration gives the ticks each step
	 * lasts.
	 */
	public static byte[][][] partReference;
	public static byte[][][] frameDuration;
	public static boolean[][][] partFlipX;
	public static boolean[][][] partFlipY;

	// PIXEL BUFFER
	public static short[] pixels = new short[ 45 * 26 ];

	public int currentFrame;
	public short frameTick;
	public boolean removed;
	public int posX;
	public int posY;
	public int animSet;
	/**
	 * Current sequence; -1 means no animation, which isAnimFinished treats as never finished.
	 */
	public int animSeq;
	public int spriteSet;
	/**
	 * evaluateTarget treats units with rowMode 2 as always in view and reachable.
	 */
	public byte rowMode = 1;
	public boolean looping = false;
	public boolean stopped = false;
}
