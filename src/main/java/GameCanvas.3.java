import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements PlayerListener, CommandListener {
	public static int scaleNum;
	public static int scaleDen;
	public static int cameraX2;
	public static int cameraY;
	public static int clipWidth;
	public static int clipHeight;
	public static int boardY;
	public static int zoomMode=0;
	public static boolean exitRequested=false;
	public static int loadProgress;
	public static long frameTime=0L;
	public static long elapsedTime=0L;
	public static int scrollOffset=0;
	public static int frameDelay=300;
	public static int phase=0;
	public static int idleTimer;
	public static int mapRow;
	public static int levelIndex;
	public static int[] scores=new int[2];
	public static int deathCounter;
	public static int clearedMask;
	public static int shakeTimer;
	public static int exitTimer;
	public static int hazardTimer;
	public static int bossAttackCount;
	public static int doorIndex;
	private static byte[] mapData;
	private static byte[] solidTable=new byte[144];
	private static short[][] spriteTable;
	private static int[][] objectTable;
	private static int[] actorFlags=new int[527];
	private static int[] objectCooldown=new int[172];
	private static int attackPhase;
	public static int lastCommand=999;

	/**
	 * Returns 0 when a facing or height state was set, or when leaving by the top or left switched
	 * to an exit state; otherwise -1.
	 */
	public int updateEntity(int handle) {
		short width=spriteTable[objectTable[handle][6]][3];
		short height=spriteTable[objectTable[handle][6]][4];
		int x=objectTable[handle][3];
		int y=objectTable[handle][4];
		int flags=actorFlags[objectTable[handle][6]];
		int sprite=objectTable[handle][6];
		int targetX=objectTable[0][3];
		int targetY=objectTable[0][4];
		short targetWidth=spriteTable[objectTable[0][6]][3];
		short targetHeight=spriteTable[objectTable[0][6]][4];
		boolean entityStatus=false;
		findFreeObjectSlot();
		boolean deathStatus=false;
		if(spriteTable[sprite][36]!=0 && objectCooldown[handle]==0)
			spawnChildObjects(handle);
		// map layout: 18 tiles per row, 252 bytes per screen, 2016 bytes per map row
		if(((flags&8192)!=0) && solidTable[mapData[mapRow*2016+levelIndex*252+((y+8)/8+1)*18+x/8+1]&255]==0)
			changeObjectState(handle,23);
		// Same row at the right edge, x+width.
		if(((flags&4096)!=0) && solidTable[mapData[mapRow*2016+levelIndex*252+((y+8)/8+1)*18+(x+width)/8+1]&255]==0)
			changeObjectState(handle,22);
		if(((flags&67108864)!=0) && shakeTimer==0)
			shakeTimer=1;
		if(spriteTable[sprite][34]!=0) {
			int ai=nextRandom(1);
			if(ai==0) changeObjectState(handle,34);
			if(ai==1) changeObjectState(handle,35);
		}
		if(spriteTable[sprite][14]!=0) {
			if(Math.abs(x-targetX)<spriteTable[sprite][14])
				changeObjectState(handle,30);
			if(Math.abs(x-targetX)>=spriteTable[sprite][14])
				changeObjectState(handle,31);
		}
		if(spriteTable[sprite][15]!=0) {
			if(Math.abs(y-targetY)<spriteTable[sprite][15])
				changeObjectState(handle,32);
			if(Math.abs(y-targetY)>=spriteTable[sprite][15])
				changeObjectState(handle,33);
		}
		// The else belongs to the inner if: with no state in column 20 the object is removed,
		// otherwise it switches state.
		if((flags&128)!=0 && objectTable[handle][8]>=spriteTable[sprite][13])
			if(spriteTable[sprite][20]==0)
				removeObject(handle);
			else {
				changeObjectState(handle,20);
				if(spriteTable[objectTable[handle][6]][20]==53) {
					hazardTimer=3;
					handleCommand(10);
				}
				if(spriteTable[objectTable[handle][6]][20] == 0x97 || spriteTable[objectTable[handle][6]][20] == 0xa1)
					handleCommand(8);
				deathStatus=true;
			}
		if(!deathStatus) {
			// turn to face the player horizontally
			if((flags&16384)!=0)
				if(x<targetX) {
					changeObjectState(handle,24);
					return 0;
				}
				else {
					if(x==targetX) {
						changeObjectState(handle,25);
						return 0;
					}
					if(x>targetX) {
						changeObjectState(handle,26);
						return 0;
					}
				}
			// compare bottom edges with the player
			if((flags&32768)!=0)
				if(y+height<targetY+targetHeight) {
					changeObjectState(handle,27);
					return 0;
				}
				else {
					if(y+height==targetY+targetHeight) {
						changeObjectState(handle,28);
						return 0;
					}
					if(y+height>targetY+targetHeight) {
						changeObjectState(handle,29);
						return 0;
					}
				}
			// Bounds are -8 at the top, 96 at the bottom, -16 at the left and 128 at the right,
			// measured from the object's own edges.
			if((flags&1)!=0 && objectTable[handle][4]<=-8) {
				if(spriteTable[sprite][17]==0)
					removeObject(handle);
				else {
					changeObjectState(handle,17);
					entityStatus=true;
				}
			}
			if((flags&2)!=0 && objectTable[handle][4]+height>=96)
				removeObject(handle);
			if((flags&4)!=0 && objectTable[handle][3]<=-16) {
				if(spriteTable[sprite][18]==0)
					removeObject(handle);
				else {
					changeObjectState(handle,18);
					entityStatus=true;
				}
			}
			if((flags&8)!=0 && objectTable[handle][3]+width>=128)
				removeObject(handle);
		}
		// Reached only when no facing or height state returned early, so -1 is cleared to 0 only
		// on those frames.
		if(objectCooldown[handle]==-1)
			objectCooldown[handle]=0;
		if(entityStatus)
			return 0;
		return -1;
	}

	public final void updateStage() {
		// Only mapRow 6 or levelIndex 7 takes the slow branch, and mapRow 6 with levelIndex 0 is
		// excluded. Example: mapRow 6, levelIndex 0 gives a delay of 20.
		if((levelIndex!=7 && mapRow!=6) || (mapRow==6 && levelIndex==0)) {
			frameDelay=20;
		}
		else {
			// Checking lastCommand keeps command 18 from being issued again on every call.
			if(lastCommand!=18) {
				// Tests the bit for the current mapRow. Example: mapRow 3 needs bit value 8.
				if((clearedMask&1<<mapRow)==1<<mapRow || mapRow==6)
					handleCommand(18);
			}
			attackPhase=0;
			deathCounter=0;
			exitTimer=0;
			phase=0;
			frameDelay=90;
			if(mapRow==6) {
				if(levelIndex==7 && doorIndex==0)
					frameDelay=100;
				if(levelIndex==7 && doorIndex==1)
					frameDelay=110;
				if(levelIndex==7 && doorIndex==2)
					frameDelay=120;
				if(levelIndex==7 && doorIndex==3) {
					frameDelay=130;
					loadLevelObjects();
				}
			}
		}
	}

	public static void updateCounters(int handle) {
		short type=spriteTable[objectTable[handle][6]][0];
		if(type==9 || type==10 || type==524 || type==525) {
			// idleTimer never drops below zero here.
			if(objectTable[handle][11]==999)
				bossAttackCount--;
			else if(idleTimer>0)
				idleTimer--;
		}
		if((type>=15 && type<=25) || type==29 || type==31 || type==35 || type==37 || type==518 || type==519)
			if(objectTable[handle][11]==999)
				bossAttackCount=0;
			else
				idleTimer=0;
	}

	public static int isPassable(int i) {
		// The ^true flips the test, so 1 is returned only for tile codes 2, 51, 70 and 85. The
		// index is a raw offset into mapData.
		return (((mapData[i]&255)!=2 && (mapData[i]&255)!=51 && (mapData[i]&255)!=70 && (mapData[i]&255)!=85)^true)?0:1;
	}

	public static int isFree(int x, int y) {
		// Probes one column at x+2 on the rows at y and y+8; any of the codes 26, 73 or 88 there
		// gives 0.
		if(mapData[mapRow*2016+levelIndex*252+(y/8+1)*18+(x+2)/8+1]!=26)
			if(mapData[mapRow*2016+levelIndex*252+((y+8)/8+1)*18+(x+2)/8+1]!=26)
				if(mapData[mapRow*2016+levelIndex*252+(y/8+1)*18+(x+2)/8+1]!=73)
					if(mapData[mapRow*2016+levelIndex*252+((y+8)/8+1)*18+(x+2)/8+1]!=73)
						if(mapData[mapRow*2016+levelIndex*252+(y/8+1)*18+(x+2)/8+1]!=88)
							if(mapData[mapRow*2016+levelIndex*252+((y+8)/8+1)*18+(x+2)/8+1]!=88)
								return 1;
		return 0;
	}

	public static int adjustPosition(int i) {
		int flags=actorFlags[objectTable[i][6]];
		// On these two screens x is kept between 8 and 96.
		if((mapRow==3 && levelIndex==7) || (mapRow==6 && levelIndex==4)) {
			if(objectTable[i][3]+spriteTable[objectTable[i][6]][3]>112)
				objectTable[i][3]=96;
			if(objectTable[i][3]<8)
				objectTable[i][3]=8;
		}
		// gravity: fall until the tiles below are solid
		if((flags&32)!=0) {
			int sprite=objectTable[i][6];
			int x=objectTable[i][3];
			int y=objectTable[i][4];
			short width=spriteTable[objectTable[i][6]][3];
			short height=spriteTable[objectTable[i][6]][4];
			// Removed once the next 7-pixel step would reach the bottom at 96.
			if(y+height+7>=96) {
				objectTable[i][4]=objectTable[i][4]+7;
				removeObject(i);
				return 1;
			}
			if(width==8) {
				if(solidTable[mapData[mapRow*2016+levelIndex*252+((y+height+7)/8+1)*18+x/8+1]&255]==0) {
					objectTable[i][4]=objectTable[i][4]+7;
					return 1;
				}
				// Snaps up to the next multiple of 8 when landing. Example: y=13 becomes 16.
				objectTable[i][4]=(y+7)/8*8;
				changeObjectState(i,19);
				return 0;
			}
			if(width>=16) {
				// An unaligned x spans three tile columns, an aligned one two.
				if(x%8!=0) {
					if(solidTable[mapData[mapRow*2016+levelIndex*252+((y+height)/8+1)*18+x/8+1]&255]==0 && solidTable[mapData[mapRow*2016+levelIndex*252+((y+height)/8+1)*18+(x+8)/8+1]&255]==0 && solidTable[mapData[mapRow*2016+levelIndex*252+((y+height)/8+1)*18+(x+16)/8+1]&255]==0) {
						objectTable[i][4]=objectTable[i][4]+8;
						// Falls 8 pixels and snaps down. Example: y=13 becomes 21, then 16.
						objectTable[i][4]=objectTable[i][4]/8*8;
						// The object linked in slot 12 is carried along 2 pixels above.
						if(objectTable[i][12]!=0)
							objectTable[objectTable[i][12]][4]=objectTable[i][4]-2;
						return 1;
					} else {
						objectTable[i][4]=y/8*8;
						return 0;
					}
				}
				if(solidTable[mapData[mapRow*2016+levelIndex*252+((y+height)/8+1)*18+x/8+1]&255]==0 && solidTable[mapData[mapRow*2016+levelIndex*252+((y+height)/8+1)*18+(x+8)/8+1]&255]==0) {
					objectTable[i][4]=objectTable[i][4]+8;
					objectTable[i][4]=objectTable[i][4]/8*8;
					if(objectTable[i][12]!=0)
						objectTable[objectTable[i][12]][4]=objectTable[i][4]-2;
					return 1;
				} else {
					objectTable[i][4]=y/8*8;
					return 0;
				}
			}
		}
		return 0;
	}

	// a projectile (999 for none) hits a target, which loses one hit point
	public void hitObject(int projectile, int target) {
		short type=spriteTable[objectTable[target][6]][0];
		handleCommand(1);
		objectTable[target][5]--;
		if(objectTable[target][5]<=0) {
			if(spriteTable[objectTable[target][6]][21]!=0) {
				scores[0]+=objectTable[target][7];
				changeObjectState(target,21);
				if(objectTable[target][11]!=0 && objectTable[objectTable[target][11]][6]!=0 && (actorFlags[objectTable[objectTable[target][11]][6]]&0x40000000)!=0)
					changeObjectState(objectTable[target][11],23);
				if(objectTable[target][12]!=0 && objectTable[objectTable[target][12]][6]!=0 && (actorFlags[objectTable[objectTable[target][12]][6]]&0x20000000)!=0)
					changeObjectState(objectTable[target][12],22);
				// A drop needs nextRandom(5) to return 0 and is one of the three types from 520.
				if(spriteTable[objectTable[target][6]][8]!=102 && (levelIndex!=1 || mapRow!=4) && (levelIndex!=6 || mapRow!=4) && nextRandom(5)==0)
					spawnObject(objectTable[target][3],objectTable[target][4],520+nextRandom(3));
			}
			else if(isPersistentType(type)==0)
				removeObject(target);
			// When a persistent type (11 to 14) is killed, neither it nor the projectile is
			// removed.
			if(projectile!=999 && isPersistentType(type)==0)
				removeObject(projectile);
			return;
		}
		if(projectile!=999)
			removeObject(projectile);
	}

	public static int isPersistentType(int type) {
		if(type!=11 && type!=13 && type!=12 && type!=14)
			return 0;
		return 1;
	}

}
