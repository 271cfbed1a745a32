/*
 * Loads game data from bundled resources: counts, monster stats, awards and map grids from binary
 * files, fixed tables from num.data and story text from a.txt. The constructor must run first,
 * because the static counts it reads bound getMap, getMonster and loadAwards. Each load opens a
 * new reader in the shared field, reads at a fixed offset, then closes it and sets it to null. On
 * an exception it logs a line, calls closeReader and returns whatever it had filled, so callers
 * can get zeroed data.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class DataLoader {

	/**
	 * Holds the open reader of the load in progress and is null once that reader is closed.
	 */
	private ResourceReader reader;
	
	/**
	 * Static, so each new DataLoader rereads the counts for all instances.
	 */
	private static int monsterCount = 0;
	
	private static int mapCount = 0;
	
	private static int awardCount = 0;
	
	public DataLoader() {
		try {
			// num.data begins with three count bytes: maps, then monsters, then awards.
			reader = new ResourceReader(new DataInputStream(getClass().getResourceAsStream("/num.data")));
			mapCount = reader.readByte();
			monsterCount = reader.readByte();
			awardCount = reader.readByte();
			reader.close();
			reader = null;
		} catch (Exception e) {
			System.out.println("load count error.");
			closeReader();
		}
	}
	
	private Monster loadMonster(int id) {
		int hp = 0;
		int attack = 0;
		int defense = 0;
		int gold = 0;
		int exp = 0;
		int unused = 0;
		try {
			reader = new ResourceReader(new DataInputStream(getClass().getResourceAsStream("/Monster.data")));
			// Each record is six little-endian ints, 24 bytes; id 3 skips 48 bytes to reach the
			// third record.
			int idx = Math.abs(id) - 1;
			reader.skipBytes(idx * 6 * 4);
			hp = reader.readInt();
			attack = reader.readInt();
			defense = reader.readInt();
			gold = reader.readInt();
			exp = reader.readInt();
			unused = reader.readInt();
			reader.close();
			reader = null;
		} catch (Exception e) {
			System.out.println("loadMonster error.");
			closeReader();
		}
		// unused goes in the fifth argument slot, between defense and gold; after a read error,
		// the fields not yet read stay zero.
		return new Monster(id, hp, attack, defense, unused, gold, exp);
	}
	
	public final byte[][] loadAwards() {
		reader = new ResourceReader(new DataInputStream(getClass().getResourceAsStream("/Award.data")));
		byte[][] awards = new byte[awardCount][2];
		try {
			for(int i = 0; i < awardCount; i++) {
				// Each award is two ints in the file, and only the low byte of each is kept.
				awards[i][0] = (byte)reader.readInt();
				awards[i][1] = (byte)reader.readInt();
			}
			reader.close();
			reader = null;
		} catch (Exception e) {
			System.out.println("load award info error.");
			closeReader();
		}
		return awards;
	}
	
	private byte[][] loadMap(int idxOfMap) {
		byte width = 0;
		byte height = 0;
		int dataSize = 0;
		reader = new ResourceReader(new DataInputStream(getClass().getResourceAsStream("/Map.data")));
		try {
			// Maps are stored back to back: a width byte, a height byte, five header bytes, then
			// three bytes per cell. After a 10 by 10 first map, map 2 needs 300 + 5 bytes skipped.
			// Indexes of 1 or below read the first map.
			if(idxOfMap > 1) {
				for(int i = 0; i < idxOfMap - 1; i++) {
					width = reader.readByte();
					height = reader.readByte();
					reader.skipBytes(width * height * 3 + 5);
				}
			}
			
			width = reader.readByte();
			height = reader.readByte();
		} catch (IOException e) {
		}
		// A failed header read leaves width or height at 0, which returns null below.
		if(width != 0 && height != 0) {
			// The map size is stored in MapConfig before the cells are read, so it stays set even
			// if the cell read fails.
			MapConfig.mapWidth = width;
			MapConfig.mapHeight = height;
			byte[][] grids = new byte[width * height][3];
			try {
				// The header holds the entry cell, then the return cell, column first.
				MapConfig.entryX = reader.readByte();
				MapConfig.entryY = reader.readByte();
				MapConfig.returnX = reader.readByte();
				MapConfig.returnY = reader.readByte();
				// this header byte is skipped
				reader.readByte();
				
				for(int i = 0; i < grids.length; i++) {
					byte code = reader.readByte();
					// Codes above 100 stand for negatives: a stored 105 becomes -5.
					if(code > 100)
						code = (byte) -(code - 100);
					grids[i][0] = code;
					grids[i][1] = reader.readByte();
					grids[i][2] = reader.readByte();
				}
				reader.close();
				reader = null;
			} catch (Exception e) {
				System.out.println("createMapArr error.");
				closeReader();
			}
			return grids;
		}
		// Reached when width or height is zero, with the reader still open.
		closeReader();
		return null;
	}
	
	// Closes the reader that a failed or short read left open.
	private void closeReader() {
		try {
			if(reader != null)
				reader.close();
		} catch (Exception e) {
		}
		// Cleared even when close throws, so no later load finds a stale reader.
		reader = null;
	}
	
	public final Monster getMonster(int code) {
		// The sign is dropped, so codes 5 and -5 give the same monster; ids past the count give a
		// zero-stat Monster.
		int mId = Math.abs(code);
		if(mId <= monsterCount)
			return loadMonster(mId);
		return new Monster();
	}

	public final byte[][] getMap(int mId) {
		if(mId <= mapCount)
			return loadMap(mId);
		return null;
	}
	
	public final byte[][] loadMsgBoxArray() {
		byte[][] msgBoxArr = new byte[16][7];
		try {
			reader = new ResourceReader(new DataInputStream(getClass().getResourceAsStream("/num.data")));
			// Skips the three count bytes; the 16 rows of 7 bytes fill offsets 3 to 114.
			reader.skipBytes(3);
			int len = msgBoxArr[0].length;
			for(int i = 0; i < msgBoxArr.length; i++) {
				for(int j = 0; j < len; j++) {
					msgBoxArr[i][j] = reader.readByte();
				}
			}
			reader.close();
			reader = null;
		} catch (Exception e) {
			System.out.println("getMsgBoxArray error");
			closeReader();
		}
		return msgBoxArr;
	}
	
	public final short[][] loadPicInfoArray() {
		int i = 0;
		// Row 0 is never read and stays zero; rows 1 to 73 take 292 bytes, offsets 115 to 406.
		short[][] arrPicInfo = new short[74][4];
		try {
			reader = new ResourceReader(new DataInputStream(getClass().getResourceAsStream("/num.data")));
			reader.skipBytes(115);
			int len = arrPicInfo[0].length;
			for(i = 1; i < arrPicInfo.length; i++) {
				for(int j = 0; j < len; j++) {
					short temp = (short)reader.readByte();
					// Treats the byte as unsigned: -56 becomes 200.
					if(temp < 0)
						temp += 256;
					arrPicInfo[i][j] = temp;
				}
			}
			reader.close();
			reader = null;
		} catch (Exception e) {
			System.out.println("getPicInfoArr error");
			closeReader();
		}
		return arrPicInfo;
	}
	
	public final short[][] loadEffectArray() {
		int i = 0;
		short[][] arrEffect = new short[11][4];
		try {
			reader = new ResourceReader(new DataInputStream(getClass().getResourceAsStream("/num.data")));
			// Starts where the picture table ends; 11 rows of 4 bytes end at offset 450.
			reader.skipBytes(407);
			int len = arrEffect[0].length;
			for(i = 0; i < arrEffect.length; i++) {
				for(int j = 0; j < len; j++) {
					short temp = (short)reader.readByte();
					if(temp < 0)
						temp += 256;
					arrEffect[i][j] = temp;
				}
			}
			reader.close();
			reader = null;
		} catch (Exception e) {
			System.out.println("getArrEffect error");
			closeReader();
		}
		return arrEffect;
	}
	
	public final byte[][] loadMainArray() {
		byte[][] arrMain = new byte[21][7];
		try {
			reader = new ResourceReader(new DataInputStream(getClass().getResourceAsStream("/num.data")));
			// Follows the effect table; 21 rows of 7 bytes take offsets 451 to 597.
			reader.skipBytes(451);
			int len = arrMain[0].length;
			for(int i = 0; i < arrMain.length; i++) {
				for(int j = 0; j < len; j++) {
					arrMain[i][j] = reader.readByte();
				}
			}
			reader.close();
			reader = null;
		} catch (Exception e) {
			System.out.println("getMainArr error");
			closeReader();
		}
		return arrMain;
	}
	
	public final String loadPrelude() {
		reader = new ResourceReader(new DataInputStream(getClass().getResourceAsStream("/a.txt")));
		char[] cTemp = new char[111];
		try {
			// readChar takes two bytes per char, so the 111 chars span bytes 2 to 223, just before
			// scene 1.
			reader.skipBytes(2);
			for(int i = 0; i < cTemp.length; i++) {
				cTemp[i] = reader.readChar();
			}
			reader.close();
			reader = null;
		} catch (Exception e) {
			System.out.println("getPrelude error");
			closeReader();
		}
		return new String(cTemp);
	}
	

	public final String loadDropScene() {
		reader = new ResourceReader(new DataInputStream(getClass().getResourceAsStream("/a.txt")));
		char[] cTemp = new char[130];
		try {
			// Starts after scene 1: 224 + 293 * 2 = 810.
			reader.skipBytes(810);
			for(int i = 0; i < cTemp.length; i++) {
				cTemp[i] = reader.readChar();
			}
			reader.close();
			reader = null;
		} catch (IOException e) {
			System.out.println("getDropScene error");
			closeReader();
		}
		return new String(cTemp);
	}
	
	public final String loadScene1() {
		reader = new ResourceReader(new DataInputStream(getClass().getResourceAsStream("/a.txt")));
		char[] cTemp = new char[293];
		try {
			// 224 bytes is where the prelude's 111 chars end.
			reader.skipBytes(56 * 4);
			for(int i = 0; i < cTemp.length; i++) {
				cTemp[i] = reader.readChar();
			}
			reader.close();
			reader = null;
		} catch (Exception e) {
			System.out.println("getScene1 error");
			closeReader();
		}
		return new String(cTemp);
	}

	public final byte[][] loadVsArray() {
		byte[][] arrVS = new byte[46][7];
		try {
			reader = new ResourceReader(new DataInputStream(getClass().getResourceAsStream("/num.data")));
			// Follows the main table; 46 rows of 7 bytes end at byte 919.
			reader.skipBytes(598);
			int len = arrVS[0].length;
			for(int i = 0; i < arrVS.length; i++) {
				for(int j = 0; j < len; j++) {
					arrVS[i][j] = reader.readByte();
				}
			}
			reader.close();
			reader = null;
		} catch (Exception e) {
			System.out.println("loadVSArr error");
			closeReader();
		}
		return arrVS;
	}

	public final byte[][] loadVsArray2() {
		byte[][] arrVS = new byte[8][7];
		try {
			reader = new ResourceReader(new DataInputStream(getClass().getResourceAsStream("/num.data")));
			// Starts where loadVsArray's 322 bytes end.
			reader.skipBytes(920);
			int len = arrVS[0].length;
			for(int i = 0; i < arrVS.length; i++) {
				for(int j = 0; j < len; j++) {
					arrVS[i][j] = reader.readByte();
				}
			}
			reader.close();
			reader = null;
		} catch (Exception e) {
			System.out.println("loadVSArr2 error");
			closeReader();
		}
		return arrVS;
	}
}
