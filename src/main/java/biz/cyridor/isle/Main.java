/*
 * Acts as the MIDlet entry point and as a static service for resources, sound and saved games. The
 * constructor reads the packed index file "/0", keeps small entries (tile descriptions, strings,
 * string arrays, raw byte blobs) in resourceCache and records offsets for the rest, then creates
 * the GameCanvas. Callers then fetch cached values by integer id, or open a positioned stream with
 * getStream, which reports the entry's length through the shared static resourceSize. Decoded
 * images and recoloured letters stay in temporaryResourceCache until cleanTemporaryResourceCache
 * runs. Sound players are built from cached descriptors, and typed game records go to a record
 * store.
 */
package biz.cyridor.isle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.Game;
import unnamed.GameCanvas;
import unnamed.GameInputStream;
import unnamed.GameMap;
import unnamed.GameOutputStream;
import unnamed.MediaPlayerCloser;
import unnamed.Player2;
import unnamed.Sprite;
import unnamed.StringTable;
import unnamed.Tile;

/**
 * Most state and helpers here are static, and the resource lookups read tables that
 * loadResourceIndex fills when the MIDlet instance is constructed. Those tables are null before
 * then, so id lookups can only succeed after construction.
 */
public class Main extends MIDlet {


	/**
	 * Type tag written as the first byte of each saved record. loadGameData compares that byte
	 * with the requested tag to pick a record, and the payload after it is Player2 state for WORLD
	 * or GameMap data for MAP.
	 */
	public static final byte RECORD_TYPE_WORLD=1;
	public static final byte RECORD_TYPE_MAP=2;

	public static final int RESOURCES_FILE_TO_FILE=0;
	public static final int RESOURCES_FIXED_SIZE_FILES=1;

	public static final boolean DEBUG = false;

	public static final boolean PRINT_STACK_TRACE = false;
	public static final Random RANDOM=new Random();
	
	/**
	 * Device build identifiers. CURRENT_BUILD selects one of them, and in this class the values
	 * matter only through the equality tests in the derived flags MOTOROLAS_NET and
	 * IS_ONLY_SMALL_FONT.
	 */
	public static final int BUILD_Vxx=2;
	public static final int BUILD_S40DP3=7;
	public static final int BUILD_k800=14;
	public static final int BUILD_Samsung_128_128=19;
	public static final int BUILD_Samsung_240_320=21;
	public static final int BUILD_Nokia_e61=25;
	public static final int BUILD_Nokia_s80=26;
	public static final int BUILD_p910=27;
	public static final int BUILD_Siemens_240_320=32;
	public static final int BUILD_Samsung_240_299=34;
	public static final int BUILD_Nokia_240_320=36;
	public static final int BUILD_Motorola_240_300=38;
	public static final int BUILD_Motorola_240_320=43;
	public static final int BUILD_BS_240_320=46;
	public static final int BUILD_Nokia_352_416=49;
	public static final int BUILD_LG_240_320=50;
	public static final int BUILD_Nokia_240_320_low=59;
	public static final int BUILD_Nokia_6230i=62;
	public static final int BUILD_Samsung_240_320_KEY=67;
	public static final int BUILD_Samsung_240_320_NET=69;
	public static final int BUILD_Nokia_240_320_slow=70;
	public static final int BUILD_Motorola_240_299=75;
	public static final int BUILD_Motorola_240_299_high=76;

	public static final int BUILD_Motorola_240_299_AUTORES = 77;
	public static final int BUILD_Motorola_240_299_AUTORES_high = 78;
	public static final int BUILD_Nokia_240_320_208 = 79;
	public static final int BUILD_Nokia_240_320_low_208 = 80;
	public static final int BUILD_Nokia_240_320_slow_208 = 81;
	public static final int BUILD_Nokia_320_480 = 82;
	
	/**
	 * The qualified name Main.CURRENT_BUILD lets this initializer use a constant declared further
	 * down, which a simple name could not do here. With the current build value the flag is false.
	 */
	public static final boolean MOTOROLAS_NET=Main.CURRENT_BUILD==BUILD_Motorola_240_299_AUTORES
	;
	
	
	
	/**
	 * Loop counts for the media players: -1 makes Player.setLoopCount repeat without end, and 1
	 * plays once. playSound attaches its closer listener only when it is given exactly 1.
	 */
	public static int musicLoop=-1;
	public static int soundLoop=1;
	
	/**
	 * Screen-size classes; CURRENT_BUILD_RESOLUTION holds the one this build targets.
	 */
	public static final int BUILD_RESOLUTION_UNKNOWN=0;
	public static final int BUILD_RESOLUTION_128x160=2;
	public static final int BUILD_RESOLUTION_176x208=3;
	public static final int BUILD_RESOLUTION_240x320=4;
	
	/**
	 * A compile-time constant, so every flag that compares against it is fixed when the class is
	 * compiled. Changing it changes MOTOROLAS_NET and IS_ONLY_SMALL_FONT together.
	 */
	public static final int CURRENT_BUILD= BUILD_k800
;
	public static final int CURRENT_BUILD_RESOLUTION= BUILD_RESOLUTION_240x320  
	;
	public static final int RESOURCES_TYPE=RESOURCES_FIXED_SIZE_FILES;
	public static final boolean USE_SOUND_PLAYER_THREAD = false;	
	public static int soundId=-1;


	public static final String CURRENT_VERSION="0.35";


 
        public static final int MAX_GRAY = 127;  
	   
	public static final boolean 
	IS_FULL_SCREEN=true;
 
	
	public static final boolean 
	IS_ROUND_UP_SCREEN_POSITION=false; 
	
	public static final boolean 
	IS_USE_DIVISION_OF_WORD=true;
	
 
	public static final boolean 
IS_USE_DOUBLE_BUFFER= 
	false;

 
	// zeby font i pudelka byly animowane
	public static final boolean IS_ANIMATED=          
		true;

	
	/**
	 * True for exactly two build values; with the current CURRENT_BUILD it evaluates to false.
	 */
	public static final boolean 
IS_ONLY_SMALL_FONT=(CURRENT_BUILD == BUILD_Nokia_240_320
			|| CURRENT_BUILD == BUILD_LG_240_320
		 
)  ?
		true 
		:
	false;
		
			
	public static final boolean IS_ONLY_LARGE_FONT=
           false;
	
	 
	
	public static final boolean IS_ONLY_SMALL_IMAGES=
	false;
	 
	public static final boolean IS_NOT_CUTTING_IMAGE=  false;
	
 
	public static final boolean IS_USE_NOKIA_API = 
 		false;

 	public static final int PICTURE_PRIORITY = 100;  

	public static final boolean IS_ONLY_DEFAULT_LETTER
	= false;
	
	public static final boolean IS_MONOTONOUS_BACKGROUND= false;
	
	
	/**
	 * Captured once, when the class is initialised, in milliseconds since the epoch.
	 */
	public static long startTime = System.currentTimeMillis();
    
	/**
	 * Cleared on the first startApp call; later calls see false.
	 */
	private boolean startPending=true;

    
	/**
	 * Highest used-heap figure seen by traceMem. It only ever grows and is never reset in this
	 * class.
	 */
	public static long maxMem=0; 
	  
	
	
	/**
	 * Parallel arrays that share an index: id, cumulative end offset inside the data section of
	 * "/0", and type code. Entry i spans from resourceOffsets[i-1] (0 for the first) to
	 * resourceOffsets[i]. For example, offsets {10, 25} give entry 1 a start of 10 and a length of
	 * 15.
	 */
	private static int[] resourceIds =null;
	private static int[] resourceOffsets=null;
	private static int[] resourceTypes=null;
	
	/**
	 * Parallel arrays for entries that live outside "/0". fileTypes holds the number of the
	 * resource file, and fileOffsets holds a cumulative end offset measured inside that file. The
	 * offset resets when the file number changes, so entries of one file must sit next to each
	 * other.
	 */
	private static int[] fileIds=null;
	private static int[] fileTypes=null;
	private static int[] fileOffsets=null;
	
	
	/**
	 * Length of the entry that getStream last positioned a stream at. It is overwritten by every
	 * getStream call, so a caller must read it before making another lookup.
	 */
	private static int resourceSize;
	private static String fallbackImageName;
	
	/**
	 * Maps an Integer id to a Tile[], String, String[] or byte[], chosen by the entry's type code
	 * in loadResourceIndex. The getters cast the value, so asking for the wrong kind throws
	 * ClassCastException.
	 */
	public static Hashtable resourceCache=new Hashtable();
	
	/**
	 * String-keyed cache for decoded data. getImageFile stores Images under id followed by "0",
	 * and getColorLetter stores Sprites under keys that contain the letters "c" and "s", so the
	 * two sets of keys never collide.
	 */
	public static Hashtable temporaryResourceCache=new Hashtable();
  public static Hashtable temporaryClothesCache=new Hashtable();
   /**
    * Created in loadResourceIndex, so it stays null until the constructor has run.
    */
   public static Vector temporaryBodyPartsCache ;
	
	/**
	 * Type codes read from the index. Entries with any other code are skipped at load time and can
	 * only be reached through getStream.
	 */
	public static final int RESOURCE_TYPE_IMAGE_ARRAY=2;
  public static final int RESOURCE_TYPE_STRING=4;
  public static final int RESOURCE_TYPE_STRING_ARRAY=5;
  public static final int RESOURCE_TYPE_DESIGN=6;
  public static final int RESOURCE_TYPE_SOUND=10;
    
	
	
	public static String allStrings;

 


	/**
	 * Player for short effects. playSound drops a new request while this player is still STARTED,
	 * so effects never overlap.
	 */
	public static Player sound = null;
	/**
	 * Player for background music. playMusic sets it and stopSound releases it and clears it to
	 * null.
	 */
	private static Player musicPlayer=null;
	/**
	 * Set at the start of playMusic, even when the player then fails to load.
	 */
	public static int currentMusicId;

 

	/**
	 * Resource ids. Each is used as a key into resourceCache or searched for in resourceIds and
	 * fileIds, so it must equal the id stored in the packed index exactly. Otherwise the getters
	 * return null and getStream returns null.
	 */
	public static final int STRA_MAIN_MENU_ITEMS=115805463;
	public static final int STRA_SHOP_ITEMS=-39741338;

	
	public static final int STR_TASK=-1696839949;
	public static final int STR_TASK_DESK=-438056859;
	public static final int STR_REFILLS=-466327377;
	public static final int STR_ENERGY=1006541942;
	public static final int STR_OK=-1838635318;
	public static final int STR_SETTINGS=582442641;
  public static final int STR_LANGUAGE=1829189062;
 
  public static final int STR_RESET_CONFIRM=-237944350;
  public static final int STR_RESET_ISLAND_CONFIRM=-626785036;
  public static final int STR_LANGUAGE_CHANGED_TO=-1845956577;
	public static final int STR_LOCKED=1207803128;
	public static final int STR_BACK=-1697376683;
	public static final int STR_ENERGY_AT_MAXIMUM=-1651015331;   
	public static final int STR_LOADING=-1214860050;
  public static final int STR_HOME_ISLAND=2110235719;
  public static final int STR_SHOP=-1696863132;
  public static final int STR_COLLECTIONS=1856096327;

	public static final int STR_COST=-1697332933;
	public static final int STR_BOUGHT=922044121;
	public static final int STR_YOU_HAVE=-1521748970;
	public static final int STR_SCORE=-1063298364;
	public static final int STR_ALREADY_BOUGHT=698124992;
	public static final int STR_REWARD=1370929437;
	public static final int STR_QUEST_COMPLETED=-1016795968;
	public static final int STR_YOUR_REWARD=1478858637;
	public static final int STR_NO_TASKS=1058115038;
	public static final int STR_YOU_HAVE_NO_CURRENT_TASKS=-366699501;
	public static final int STR_NO_MORE_ENERGY=-674763486;
	public static final int STR_ENERGY_NEEDED=769346462;
	public static final int STR_ITEM_NEEDED=2093041971;
	public static final int STR_ISLE_COMPLETE=1652292647;
	public static final int STR_ISLE_TREASURES_FOUND=425275449;
	public static final int STR_COMPLETED=-2050973315;
	public static final int STR_EXPLORED=1513880223;
	public static final int STR_YOU_ARE_HERE=135755465;
	public static final int STR_PRESS_OK_TO_UNLOCK=-980924817;
	public static final int STR_ISLAND=1125868547;
	public static final int STR_NEEDED=1255879075;
	public static final int STR_LEVEL_UP=1311183812;
	public static final int STR_YOU_ARE_NOW_LEVEL=-491551390;
	public static final int STR_DAILY_BONUS=998138123;
	public static final int STR_DAY=-1163130802;
	public static final int STR_GET_REWARD=867242822;
  public static final int STR_BACKPACK_IS_EMPTY=593277193;
  public static final int STR_THIS_PLACE_IS_OCCUPED=676145663;                                                                    
  public static final int STR_NO_MORE_DIAMODS=-477316941;                                                                    
  public static final int STR_NO_MORE_MONEY=2063869638;                                                                    
  public static final int STR_NOTHING_TO_DIG=2035855710;                                                                    
  public static final int STR_DIGS_REMAINS=-984494905;
  public static final int STR_EXPANDING=-630610374;
  public static final int STR_EXPANDED=1503678247;
  public static final int STR_TREASURE_CLOSE=-863566794;
  public static final int STR_TREASURE_NEARBY=-692728863;
	 
	

	public static final int ISLE_GROUP_1=-1125764555;
	public static final int ISLE_GROUP_2=-1125764554;
	public static final int ISLE_GROUP_3=-1125764553;
	public static final int ISLE_GROUP_4=-1125764552;
	public static final int ISLE_GROUP_5=-1125764551;
	
	public static final int ISLE_1_1=1266915719;
  public static final int ISLE_1_2=1266915720;
  public static final int ISLE_1_3=1266915721;
  public static final int ISLE_1_4=1266915722;

	public static final int ISLE_2_1=1266916680;
  public static final int ISLE_2_2=1266916681;
  public static final int ISLE_2_3=1266916682;
  public static final int ISLE_2_4=1266916683;

  public static final int ISLE_3_1=1266917641;
  public static final int ISLE_3_2=1266917642;
  public static final int ISLE_3_3=1266917643;
  public static final int ISLE_3_4=1266917644;

	public static final int ISLE_4_1=1266918602;
  public static final int ISLE_4_2=1266918603;
  public static final int ISLE_4_3=1266918604;
  public static final int ISLE_4_4=1266918605;
  
	public static final int ISLE_5_1=1266919563;
  public static final int ISLE_5_2=1266919564;
  public static final int ISLE_5_3=1266919565;
  public static final int ISLE_5_4=1266919566;


	public static final int COLLECTION_1=-341608752;
	public static final int COLLECTION_2=-341608751;
	public static final int COLLECTION_3=-341608750;
	public static final int COLLECTION_4=-341608749;
	public static final int COLLECTION_5=-341608748;
	public static final int COLLECTION_6=-341608747;
	public static final int COLLECTION_7=-341608746;
	public static final int COLLECTION_8=-341608745;
	public static final int COLLECTION_9=-341608744;
	public static final int COLLECTION_10=-1999936672;
	public static final int COLLECTION_11=-1999936671;
	public static final int COLLECTION_12=-1999936670;
	public static final int COLLECTION_13=-1999936669;
	public static final int COLLECTION_14=-1999936668;
	public static final int COLLECTION_15=-1999936667;
	public static final int COLLECTION_16=-1999936666;
	public static final int COLLECTION_17=-1999936665;
	public static final int COLLECTION_18=-1999936664;
	public static final int COLLECTION_19=-1999936663;
	public static final int COLLECTION_20=-1999936641;
	public static final int COLLECTION_21=-1999936640;

	public static final int FRUIT_1=129096358;
	public static final int FRUIT_2=129096359;
	public static final int FRUIT_3=129096360;
	public static final int FRUIT_4=129096361;
	public static final int FRUIT_5=129096362;
	public static final int FRUIT_6=129096363;
	public static final int FRUIT_7=129096364;
	public static final int FRUIT_8=129096365;

	public static final int SPECIAL_1=1091835403;
  public static final int SPECIAL_2=1091835404;
  public static final int SPECIAL_3=1091835405;
  public static final int SPECIAL_4=1091835406;
  public static final int SPECIAL_5=1091835407;
  public static final int SPECIAL_6=1091835408;
  public static final int SPECIAL_7=1091835409;
  public static final int SPECIAL_8=1091835410;
  public static final int SPECIAL_9=1091835411;

  public static final int SPECIAL_1_DESC=-299259835;
  public static final int SPECIAL_2_DESC=-270630684;
  public static final int SPECIAL_3_DESC=-242001533;
  public static final int SPECIAL_4_DESC=-213372382;
  public static final int SPECIAL_5_DESC=-184743231;
  public static final int SPECIAL_6_DESC=-156114080;
  public static final int SPECIAL_7_DESC=-127484929;
  public static final int SPECIAL_8_DESC=-98855778;
  public static final int SPECIAL_9_DESC=-70226627;


	public static final int MONEY_1=1954188370;
	public static final int MONEY_2=1954188371;
	public static final int MONEY_3=1954188372;
	public static final int MONEY_4=1954188373;
	
	
	public static final int COLLECTION_1_1=-1868493182;
  public static final int COLLECTION_1_2=-1868493181;
  public static final int COLLECTION_1_3=-1868493180;
  public static final int COLLECTION_1_4=-1868493179;
  public static final int COLLECTION_1_5=-1868493178;

  public static final int COLLECTION_2_1=-1868492221;
  public static final int COLLECTION_2_2=-1868492220;
  public static final int COLLECTION_2_3=-1868492219;
  public static final int COLLECTION_2_4=-1868492218;
  public static final int COLLECTION_2_5=-1868492217;
	
	public static final int COLLECTION_3_1=-1868491260;
	public static final int COLLECTION_3_2=-1868491259;
	public static final int COLLECTION_3_3=-1868491258;
	public static final int COLLECTION_3_4=-1868491257;
	public static final int COLLECTION_3_5=-1868491256;
	
	public static final int COLLECTION_4_1=-1868490299;
	public static final int COLLECTION_4_2=-1868490298;
	public static final int COLLECTION_4_3=-1868490297;
	public static final int COLLECTION_4_4=-1868490296;
	public static final int COLLECTION_4_5=-1868490295;
	
	public static final int COLLECTION_5_1=-1868489338;
	public static final int COLLECTION_5_2=-1868489337;
  public static final int COLLECTION_5_3=-1868489336;
  public static final int COLLECTION_5_4=-1868489335;
  public static final int COLLECTION_5_5=-1868489334;
	
  public static final int COLLECTION_6_1=-1868488377;
  public static final int COLLECTION_6_2=-1868488376;
  public static final int COLLECTION_6_3=-1868488375;
  public static final int COLLECTION_6_4=-1868488374;
  public static final int COLLECTION_6_5=-1868488373;
	
  public static final int COLLECTION_7_1=-1868487416;
  public static final int COLLECTION_7_2=-1868487415;
  public static final int COLLECTION_7_3=-1868487414;
  public static final int COLLECTION_7_4=-1868487413;
  public static final int COLLECTION_7_5=-1868487412;
	
  public static final int COLLECTION_8_1=-1868486455;
  public static final int COLLECTION_8_2=-1868486454;
  public static final int COLLECTION_8_3=-1868486453;
  public static final int COLLECTION_8_4=-1868486452;
  public static final int COLLECTION_8_5=-1868486451;
	
  public static final int COLLECTION_9_1=-1868485494;
  public static final int COLLECTION_9_2=-1868485493;
  public static final int COLLECTION_9_3=-1868485492;
  public static final int COLLECTION_9_4=-1868485491;
  public static final int COLLECTION_9_5=-1868485490;
	
  public static final int COLLECTION_10_1=-2088757486;
  public static final int COLLECTION_10_2=-2088757485;
  public static final int COLLECTION_10_3=-2088757484;
  public static final int COLLECTION_10_4=-2088757483;
  public static final int COLLECTION_10_5=-2088757482;
	
  public static final int COLLECTION_11_1=-2088756525;
  public static final int COLLECTION_11_2=-2088756524;
  public static final int COLLECTION_11_3=-2088756523;
  public static final int COLLECTION_11_4=-2088756522;
  public static final int COLLECTION_11_5=-2088756521;
	
  public static final int COLLECTION_12_1=-2088755564;
  public static final int COLLECTION_12_2=-2088755563;
  public static final int COLLECTION_12_3=-2088755562;
  public static final int COLLECTION_12_4=-2088755561;
  public static final int COLLECTION_12_5=-2088755560;
	
  public static final int COLLECTION_13_1=-2088754603;
  public static final int COLLECTION_13_2=-2088754602;
  public static final int COLLECTION_13_3=-2088754601;
  public static final int COLLECTION_13_4=-2088754600;
  public static final int COLLECTION_13_5=-2088754599;
	
  public static final int COLLECTION_14_1=-2088753642;
  public static final int COLLECTION_14_2=-2088753641;
  public static final int COLLECTION_14_3=-2088753640;
  public static final int COLLECTION_14_4=-2088753639;
  public static final int COLLECTION_14_5=-2088753638;
	
  public static final int COLLECTION_15_1=-2088752681;
  public static final int COLLECTION_15_2=-2088752680;
  public static final int COLLECTION_15_3=-2088752679;
  public static final int COLLECTION_15_4=-2088752678;
  public static final int COLLECTION_15_5=-2088752677;
	
  public static final int COLLECTION_16_1=-2088751720;
  public static final int COLLECTION_16_2=-2088751719;
  public static final int COLLECTION_16_3=-2088751718;
  public static final int COLLECTION_16_4=-2088751717;
  public static final int COLLECTION_16_5=-2088751716;
	
  public static final int COLLECTION_17_1=-2088750759;
  public static final int COLLECTION_17_2=-2088750758;
  public static final int COLLECTION_17_3=-2088750757;
  public static final int COLLECTION_17_4=-2088750756;
  public static final int COLLECTION_17_5=-2088750755;
	
  public static final int COLLECTION_18_1=-2088749798;
  public static final int COLLECTION_18_2=-2088749797;
  public static final int COLLECTION_18_3=-2088749796;
  public static final int COLLECTION_18_4=-2088749795;
  public static final int COLLECTION_18_5=-2088749794;
	
  public static final int COLLECTION_19_1=-2088748837;
  public static final int COLLECTION_19_2=-2088748836;
  public static final int COLLECTION_19_3=-2088748835;
  public static final int COLLECTION_19_4=-2088748834;
  public static final int COLLECTION_19_5=-2088748833;
	
  public static final int COLLECTION_20_1=-2088727695;
  public static final int COLLECTION_20_2=-2088727694;
  public static final int COLLECTION_20_3=-2088727693;
  public static final int COLLECTION_20_4=-2088727692;
  public static final int COLLECTION_20_5=-2088727691;
	
  public static final int COLLECTION_21_1=-2088726734;
  public static final int COLLECTION_21_2=-2088726733;
  public static final int COLLECTION_21_3=-2088726732;
  public static final int COLLECTION_21_4=-2088726731;
  public static final int COLLECTION_21_5=-2088726730;
	
	public static final int TASK_1_NAME=1564811731;
	public static final int TASK_1_DESC=1564517849;
  
	public static final int SUBTASK_1_1=-1301022711;   
	public static final int SUBTASK_1_2=-1301022710;  

	public static final int TASK_2_NAME=1593440882;
	public static final int TASK_2_DESC=1593147000;
  
	public static final int SUBTASK_2_1=-1301021750;
	public static final int SUBTASK_2_2=-1301021749;
	
	
	
	
	public static final int TASK_3_NAME=1622070033;
	public static final int TASK_3_DESC=1621776151;

	public static final int SUBTASK_3_1=-1301020789;   
	public static final int SUBTASK_3_2=-1301020788;  
	public static final int SUBTASK_3_3=-1301020787;  

	
	public static final int DECOR_1=-2034536521;
	public static final int DECOR_2=-2034536520;
	public static final int DECOR_3=-2034536519;
	public static final int DECOR_4=-2034536518;
	public static final int DECOR_5=-2034536517;
	public static final int DECOR_6=-2034536516;
	public static final int DECOR_7=-2034536515;
	public static final int DECOR_8=-2034536514;
	public static final int DECOR_9=-2034536513;
	
	public static final int DECOR_10=1353877337;
	public static final int DECOR_11=1353877338;
	public static final int DECOR_12=1353877339;
	public static final int DECOR_13=1353877340;
	public static final int DECOR_14=1353877341;
	public static final int DECOR_15=1353877342;
	public static final int DECOR_16=1353877343;
	public static final int DECOR_17=1353877344;
	public static final int DECOR_18=1353877345;
	public static final int DECOR_19=1353877346;

	public static final int DECOR_20=1353877368;
	public static final int DECOR_21=1353877369;
	public static final int DECOR_22=1353877370;
	public static final int DECOR_23=1353877371;
	public static final int DECOR_24=1353877372;
	public static final int DECOR_25=1353877373;
	public static final int DECOR_26=1353877374;
	public static final int DECOR_27=1353877375;
	public static final int DECOR_28=1353877376;
	public static final int DECOR_29=1353877377;
	
	public static final int ANIMAL_1=-12583250;
	public static final int ANIMAL_2=-12583249;
	public static final int ANIMAL_3=-12583248;
	public static final int ANIMAL_4=-12583247;
	public static final int ANIMAL_5=-12583246;
	public static final int ANIMAL_6=-12583245;
	public static final int ANIMAL_7=-12583244;
	public static final int ANIMAL_8=-12583243;
	

	public static final int EXPANSION_0=-2140914544;
	public static final int EXPANSION_1=-2140914543;
	public static final int EXPANSION_2=-2140914542;
	public static final int EXPANSION_3=-2140914541;

	 
	public static final int DIAMONDS_PACK_1=-989592021;
	public static final int DIAMONDS_PACK_2=-989592020;
	public static final int DIAMONDS_PACK_3=-989592019;
	
	
	 
	public static final int QUEST1=-1895368785;
	public static final int QUEST2=-1895368784;
	public static final int QUEST3=-1895368783;
	public static final int QUEST4=-1895368782;
	public static final int QUEST5=-1895368781;
 
	public static final int QUEST6=-1895368780;
	public static final int QUEST7=-1895368779;
	public static final int QUEST8=-1895368778;
	public static final int QUEST9=-1895368777;
	public static final int QUEST10=1373109857;
 
	
	
	public static final int QUEST11=1373109858;
	public static final int QUEST12=1373109859;
	public static final int QUEST13=1373109860;
	public static final int QUEST14=1373109861;
	public static final int QUEST15=1373109862;
 
	public static final int QUEST16=1373109863;
	public static final int QUEST17=1373109864;
	public static final int QUEST18=1373109865;
	public static final int QUEST19=1373109866;
	public static final int QUEST20=1373109888;
	
	public static final int QUEST21=1373109889;
	public static final int QUEST22=1373109890;
	public static final int QUEST23=1373109891;
	public static final int QUEST24=1373109892;
	public static final int QUEST25=1373109893;
  
	public static final int QUEST26=1373109894;
	public static final int QUEST27=1373109895;
	public static final int QUEST28=1373109896;
	public static final int QUEST29=1373109897;
	 
	
	public static final int STRA_TUTORIAL=-767777171;
	
	public static final int JAD_PARAM_SID=882763274;

  
  public static final int STR_VERSION=-1199902582;
  
  public static final int PHONE_LEFT_SOFTKEY_LG=-1389963668;

	public static final int PHONE_RIGHT_SOFTKEY_LG=1087548697;


	public static final int STRA_LANGS=893623158; 
 

	public static final int STRA_LANGS_ID=1720292996; 

  public static final int PHONE_SCREEN_WIDTH=-286458012;
	public static final int PHONE_SCREEN_HEIGHT=-723258583;
	
    
    
	public static final int ART_WIDTH=-300640086;
	public static final int ART_HEIGHT=-1162902877;

	public static final int PHONE_LEFT_SOFTKEY=-1735276306;
	public static final int PHONE_RIGHT_SOFTKEY=-1295763103;
	public static final int PHONE_BACK_KEY=-234977608;
	public static final int PHONE_C_KEY=-1948226030;
	/**
	 * The record store name is itself a string resource, so saving and loading only work once the
	 * index has been loaded.
	 */
	public static final int RECORDSTORE_NAME=-1986303398;
	/**
	 * A string resource naming the character set that serializeString and deserializeString try
	 * when UTF-8 is unavailable.
	 */
	public static final int PHONE_ENCODING=-645979868;


	public static final int PNG_INTRO=1310629014;
	/**
	 * Whether an id is served from "/0" or from a separate file depends only on which index table
	 * contains it, not on its name; see getStream.
	 */
	public static final int FILE_ee789z=-1225866555;


 
	public static final int PNG_LOGO=319462945;


	public static final int FILE_xih0me=-676764940;
	public static final int CURSOR_TILE=612770295;
 
 

	public static final int FILE_8nug5b=1790992696;


    public static final int DARK_TILE=964056535;


    public static final int FILE_m9h76p=-1036009576;

    
	public static final int BLACK_TILE=-1123320050;
	
 

	public static final int FILE_5s3120=1707704605;



	 

	public static final int GREEN_BUTTON=1598311438;
	public static final int FILE_4vtets=1683834517;

	public static final int GREEN_BUTTON_SELECTED=837187500;
	public static final int FILE_wtabsl=-695395654;


  
	public static final int GRAY_BUTTON=1686220942;
	public static final int FILE_wtlgk0=-695063456;



	public static final int GRAY_BUTTON_SELECTED=-1775099092;

	public static final int FILE_grcyc5=-1155227978;


	   
	public static final int INDICATOR_EXP=-1504871507;
	public static final int FILE_ypdezb=-641738973;

	public static final int SMALL_PROGRESS=-1635853691;
	public static final int FILE_sluctr=-816703608;

 

	public static final int HUD_ICONS=-462710382;
	public static final int FILE_mq2fu3=-985854055;


  
	public static final int HUD_BOX=1974928963;
	public static final int FILE_16dshy=1538378152;

	public static final int IMG_SHADOW=1143046460;
 

	public static final int TEXT_BOX=-219738215;



	public static final int WINDOW_BUTTONS=910545426;
	public static final int FILE_r4gn4z=-897458414;



	public static final int ACTION_BUTTONS=375246424;
	public static final int FILE_xesn5y=-680073457;

	public static final int FILE_a6jr5c=-1382213714;



	public static final int WINDOW_ICONS=-1843406357;
	public static final int FILE_lmk49n=-1016529054;



  
	public static final int MAIN_MENU_BUTTONS=1573876039;
	public static final int FILE_q9sog=-722449888;

 
 

	public static final int MENU_ICONS=1305937946;
	public static final int FILE_kr1tce=-1042205681;



	 

	public static final int SHOP_ICONS=599720049;
	public static final int FILE_rb3spr=-856518923;



 
	public static final int WINDOW=-1734422544;
 

	public static final int FILE_us8nxn=-754787219;

	   


	public static final int ANIM_AXE=-11700288;
	public static final int FILE_q2d90l=-928075051;

 

	public static final int ANIM_SHOVEL=-169997679;
	public static final int FILE_w0izzo=-757933470;



	public static final int ANIM_MACHETE=2078048687;
	public static final int FILE_kr61sa=-1042120621;


	 

	public static final int TUTORIAL_PICTURES=-2136919306;
	public static final int FILE_3chk1e=1637304650;

 

	public static final int TUTORIAL_POINTER=662392380;
	public static final int FILE_1fguxd=1582798930;
  

	public static final int PNG_MAP1_LAYER0=355555571;
	public static final int FILE_9llkl7=1817512192;



	public static final int PNG_MAP1_LAYER1=355555572;
	public static final int FILE_9l1rzu=1815761746;

 

	public static final int MAP_1_OBJECTS=-1782251613;
 

	public static final int FILE_ou1gc8=-924931052;
	public static final int FILE_rejlu5=-852116488;
	public static final int FILE_9e1uxd=1809299903;
	public static final int FILE_ru6bc9=-838899448;
	public static final int FILE_6kpbw4=1730812071;
	public static final int FILE_4453yg=1620957391;
	public static final int FILE_npj1mc=-956531262;
	public static final int FILE_4zrh2q=1687469854;
	public static final int FILE_z8y38k=-664251474;

	public static final int FILE_b2pvpj=-1357094221;
	public static final int FILE_a7e5j0=-1381496177;
	public static final int FILE_d5pqat=-1297070616;
	public static final int FILE_50xj5h=1647939203;
	public static final int FILE_nfhifu=-965772437;
	public static final int FILE_cljbf9=-1275099177;
	public static final int FILE_lai1i2=-1027672343;
	public static final int FILE_t7uhyw=-837016105;
	public static final int FILE_le0l44=-1025621288;
 

	public static final int MAP_1_1=1555963424;
	public static final int MAP_1_2=1555963425;
	public static final int MAP_1_3=1555963426;
	public static final int MAP_1_4=1555963427;

	public static final int MAP_2_1=1555964385;
	public static final int MAP_2_2=1555964386;
	public static final int MAP_2_3=1555964387;
	public static final int MAP_2_4=1555964388;

	public static final int MAP_3_1=1555965346;
  public static final int MAP_3_2=1555965347;
  public static final int MAP_3_3=1555965348;
  public static final int MAP_3_4=1555965349;

	public static final int MAP_4_1=1555966307;
  public static final int MAP_4_2=1555966308;
  public static final int MAP_4_3=1555966309;
  public static final int MAP_4_4=1555966310;

	public static final int MAP_5_1=1555967268;
  public static final int MAP_5_2=1555967269;
  public static final int MAP_5_3=1555967270;
  public static final int MAP_5_4=1555967271;


	public static final int HOME0=68923185;
	public static final int HOME1=68923186;
	public static final int HOME2=68923187;
	public static final int HOME3=68923188;
 
	
	
	
  public static final int WOLD_ITEMS_VIEW=592594227;
	public static final int FILE_8k46r3=1786240473;

  
	public static final int FILE_z514at=-669164748;

   
	public static final int FILE_tnaxq7=-786803206;

	  
	public static final int FILE_scv4ed=-825031152;

	 
	public static final int FILE_6iq822=1728952317;


	public static final int FILE_jijdp3=-1077463457;


	public static final int FILE_3tcuf7=1652866759;

 
	public static final int FILE_2h8sk2=1611872571;


	public static final int FILE_j14zed=-1130768497;


	public static final int FILE_ocpi9h=-939676929;

	 
	public static final int FILE_f6sngv=-1238802115;

  
	public static final int FILE_c1lv0=-735624075;

 
	public static final int FILE_lf8ao2=-1024468183;

 
	public static final int FILE_p6tgkm=-952487426;

	 
	public static final int FILE_6q9wzi=1734735019;


	public static final int FILE_u6dsdn=-809807011;

     
	public static final int FILE_exdvzg=-1206917483;


	public static final int FILE_64u53n=1680122076;

  
	public static final int FILE_gm6fah=-1161204448;

	 
	public static final int FILE_nwo477=-949916495;

 
	public static final int FILE_usoxri=-753139295;


	public static final int FILE_a4sec2=-1383803753;


	public static final int FILE_9gsc39=1813093671;


	public static final int FILE_539spm=1648843416;


	public static final int FILE_qyv0d5=-861975914;

 
	public static final int ISLE_ICONS=2051622878;
	public static final int FILE_s94e5m=-865739630;

  


	public static final int WOLD_DECORS_VIEW=1821320487;
	public static final int FILE_7pjuq9=1763898159;


	public static final int FILE_f1fc92=-1243819068;


	public static final int FILE_6n1n65=1731715319;


	public static final int FILE_yxxjf0=-633750850;


	public static final int FILE_pl3ph=-721915540;


	public static final int FILE_bx996g=-1294146678;


	public static final int FILE_fafk4y=-1199482456;


	 

	public static final int ENERGY_BY_LEVEL=-624028333;

  

	public static final int EXPIRIENCE_BY_LEVEL=38210605;
	

	public static final int FAME_BY_LEVEL=-1536333656;
	

	public static final int TREASURE_TYPE_CHANCE=51292745;


	public static final int WORLD=82781042;


 

	public static final int SOUND_EXP_GOLD=1721652914;
	public static final int FILE_yzempa=-632466595;


      
	public static final int SOUND_COLLECTION_TRADED_IN=563477299;
	public static final int FILE_g3z22r=-1212794297;


  

	public static final int SOUND_ITEM_BOUGHT_IN_SHOP=-664243752;
	public static final int FILE_v6ergi=-781148942;


	public static final int SOUND_LEVEL_UP=1501650598;
	public static final int FILE_oimw0g=-934212002;



	public static final int SOUND_BUTTON=1763519618;
	public static final int FILE_5wsrd8=1713369336;


	public static final int SOUND_MENU_SLIDE=570874881;
	public static final int FILE_6ko9ez=1730742391;


	public static final int SOUND_ISLAND_COMPLETED=695256529;
	public static final int FILE_g6ettx=-1210583867;

   
	public static final int SOUND_CUTTING_TREES_GRASS=1889013837;
	public static final int FILE_wk963t=-704943243;



 
	public static final int SOUND_DIGGING_SAND=53429078;
	public static final int FILE_kc9o00=-1055826607;


	public static final int SOUND_MINING_ON_STONE=613044644;
	public static final int FILE_l4qe1e=-1068944173;


	public static final int SOUND_TREASURE_FOUND=-1393699038;
	public static final int FILE_qmjivg=-873360273;


	 

	public static final int SOUND_FRUIT_FOUND=1910732807;
	public static final int FILE_k6rzwv=-1095674123;
 
	
	public static final int SOUND_GOLD_FOUND=-549938157;
	public static final int FILE_skvpvh=-817584793;
 
	
	

	public static final int FONT_SMALL_WHITE_PNG=-407647349;

	public static final int FILE_u6lfwc=-809580598;
 
	
	public static final int FONT_SMALL_WHITE_STR=-407644269;
 

	 
	public static final int FONT_LARGE_YELLOW_PNG=-1683149486;
	public static final int FILE_igk34t=-1107958743;


	public static final int FONT_LARGE_YELLOW_STR=-1683146406;


	/**
	 * Order matters: the index and caches must be filled before the canvas exists, because the
	 * static lookups read them. An exception from either step is caught and dropped, so
	 * construction always completes.
	 */
	public Main() {
		try {
				loadResourceIndex();
        new GameCanvas(this);
		} catch (Exception e) {
		}
	}


	/**
	 * Only clears the first-start flag. Resuming after pauseApp therefore does nothing extra.
	 */
	public void startApp() throws MIDletStateChangeException {
		if (startPending) {
			startPending = false;
		}
	}


	public void pauseApp() {
	}


	/**
	 * Releases the music player through stopSound, then asks the Game singleton to shut down.
	 * saveProgress is not consulted.
	 */
	public void destroyApp(boolean saveProgress) throws MIDletStateChangeException{
		stopSound();
		Game.getInstance().shutdown();
	}


	/**
	 * Requests garbage collection first so the figure is closer to live data. Used memory is total
	 * minus free heap, and maxMem keeps the peak. The label reads "u = <used> <peak>", and the
	 * same string is stored in GameCanvas.noneLabel and returned.
	 */
	public static String traceMem() {
		System.gc();
		long us = Runtime.getRuntime().totalMemory()
		- Runtime.getRuntime().freeMemory();
		if (us > maxMem) {
			maxMem = us;
		}
		GameCanvas.noneLabel = "u = "
		+ us + " "
		+ maxMem;
		return GameCanvas.noneLabel;
	}
	
	public static void traceALL(String s){
	}

	/**
	 * Prints to standard output and also puts the text in GameCanvas.noneLabel so it can be shown
	 * on screen.
	 */
	public static void traceDuke(String s) {
                try{System.out.println(s);} 
		catch (java.lang.NullPointerException e){ }
		GameCanvas.noneLabel = s;	
	}
	
	
	/**
	 * Reads "/0" in three sequential parts: a resource table (count, then id/offset/type entries),
	 * a file table (count, then id/type/offset entries), and the resource data in index order. The
	 * data for types 2, 4, 5, 6 and 10 is decoded into resourceCache, and every other entry is
	 * skipped.
	 */
	private static final void loadResourceIndex() throws IOException{
		               temporaryBodyPartsCache =new Vector(); 
		// "/0" is opened again by getStream for non-cached entries, so its layout must stay as
		// parsed here.
		InputStream file_input=Main.class.getResourceAsStream("/0");
		GameInputStream in=new GameInputStream(file_input);
		// Counts are signed shorts, so each table can hold at most 32767 entries.
		int count=in.readShort();
		resourceIds=new int[count];
		resourceOffsets=new int[count];
		resourceTypes=new int[count];
		for(int i=0;i<count;i++){
			
			resourceIds[i]=in.readInt();
			// Offsets are unsigned 16-bit values, so the data section of "/0" cannot exceed 65535
			// bytes.
			resourceOffsets[i]=in.readShort()&0xFFFF;
			resourceTypes[i]=in.readByte();
		}
		// The file table stores its fields as id, type, offset, which is a different order from
		// the resource table's id, offset, type.
		count=in.readShort();
		fileIds=new int[count];
		fileTypes=new int[count];
		fileOffsets=new int[count];
		for(int i=0;i<count;i++){
			fileIds[i]=in.readInt();
			fileTypes[i]=in.readByte()&0xFF;
			fileOffsets[i]=in.readShort()&0xFFFF;
		}
		// The stream now sits at the first data byte. Because entries are read back to back, each
		// decoder below must consume exactly its entry's bytes, or every later entry is misread.
		count=resourceOffsets.length;
		for(int i=0;i<count;i++){
			// The length comes from consecutive end offsets. For example, offsets {12, 40, 41}
			// give entry 1 the length 40 - 12 = 28. Types 2, 4 and 5 ignore this figure and read
			// their own counts instead.
			int start=i==0? 0 : resourceOffsets[i-1];
			int length=resourceOffsets[i]-start;
			switch(resourceTypes[i]){
			case RESOURCE_TYPE_IMAGE_ARRAY:
				// The number of tiles is one unsigned byte (0 to 255), and each Tile reads its own
				// fields from the stream.
				int imCount=in.readByte()&0xFF;
				Tile []imgs=new Tile[imCount];
				for(int j=0;j<imgs.length;j++){
					imgs[j]=new Tile();
					imgs[j].readFrom(in);
				}
				resourceCache.put(new Integer(resourceIds[i]), imgs);
				break;
			case RESOURCE_TYPE_STRING:
				// The character count is a signed short followed by that many readChar values; the
				// result is cached as one String.
				int len=in.readShort();
				char []chars=new char[len];
				for(int j=0;j<chars.length;j++){
					chars[j]=in.readChar();
				}
				String str=new String(chars);
				resourceCache.put(new Integer(resourceIds[i]), str);
				break;
			case RESOURCE_TYPE_DESIGN:
			// Design and sound entries are kept as raw bytes. getDesign and loadSound later wrap
			// them in fresh streams.
			case RESOURCE_TYPE_SOUND:
				byte[] bytes=new byte[length];
				in.readFully(bytes);
				resourceCache.put(new Integer(resourceIds[i]), bytes);
				break;
      case RESOURCE_TYPE_STRING_ARRAY:
				// A one-byte string count, then for each string the same short-length-plus-chars
				// layout as a single string.
				int strCount=in.readByte()&0xFF;
				String []strs=new String[strCount];
				for(int j=0;j<strs.length;j++){
					len=in.readShort();
					chars=new char[len];
					for(int k=0;k<chars.length;k++){
						chars[k]=in.readChar();
					}
					strs[j]=new String(chars);
				}
				resourceCache.put(new Integer(resourceIds[i]), strs);
				break;
			default:
				// Uncached entries are stepped over using their offset-derived length.
				in.skipBytes(length);
			}
		}
		in.close();
         // Both string tables start empty; escogerAlfabeto later loads text into Game.textTable.
         Game.textTable= new StringTable();
		  Game.fontLarge= new StringTable(); 
                
	}
	
	/**
	 * Reads the application's alphabet from the given text resource
	 * into a table of 10 rows by 26 characters.
	 * @param contador path of the text resource
	 * @return 2-dimensional table with the alphabet read from the file.
	 */
	public char[][] escogerAlfabeto(String contador) 
        {
	      // extrae el alfabeo de un String txt 
                int w = 0;
                       // Entries are read from key 2 upwards. l is the column (0 to 25) and w is
                       // the row.
                       int k = 2;
		char[][] txtte= new char[10][26]; 

		int l=0;
		try			{
			InputStream fich_texto = getClass().getResourceAsStream(contador);
				// The two numeric arguments are passed to StringTable.load as they stand.
				Game.textTable.load(null, fich_texto, 58, 630);
				// Reading stops at the first key that has no text. The first character of each
				// entry fills the next cell.
				while(Game.textTable.getText(k) != null){
					// Rows wrap after 26 entries: the 27th entry (key 28) goes to row 1, column 0.
					// More than 260 entries would move w to 10 and throw
					// ArrayIndexOutOfBoundsException, which the IOException handler does not
					// catch.
					if ( l > 25) {
						w++;
						l=0;
					}
					txtte[w][l] = Game.textTable.getText(k).charAt(0);
					l++;
					k++;
		}
				

			// The stream is closed only on the success path. On an IOException the partly filled
			// table is still returned.
			fich_texto.close();
		
		} catch (IOException e){}
		return txtte;
	}



	/**
	 * Gets index of integer in array or -1 if not found.
	 * @param table which is searched;
	 * @param value which index must be found.
	 * @return index of integer in array or -1 if not found.
	 */
	private static final int indexOf(int[]table, int value){
		// Linear scan that returns the first match, so a duplicated id always resolves to its
		// earliest entry.
		for(int i=0;i<table.length;i++){
			if(table[i]==value) return i;
		}
		return -1;
	}
	
	/**
	 * Returns a stream positioned at the start of the entry and sets resourceSize to its length,
	 * or returns null for an unknown id. The caller owns the stream and must close it.
	 */
	public static GameInputStream getStream(int id){
		// The resource table is checked first, so an id present in both tables is always read from
		// "/0".
		int index=indexOf(resourceIds,id);
		InputStream resourceStream;
		GameInputStream stream;
		int offset=0;
		if(index<0){
			String fileName;
				index=indexOf(fileIds, id);
				if(index>=0){
					// The file number is written in base 36 and used as a root resource name. For
					// example, 10 gives "/a" and 36 gives "/10".
					fileName="/"+Integer.toString(fileTypes[index],36);
				}else{
					return null;
				}
				resourceStream=Main.class.getResourceAsStream(fileName);
				stream=new GameInputStream(resourceStream);
				// The entry starts where the previous entry of the same file ended. For example,
				// file entries {type 3, end 50} and {type 3, end 120} put the second at offset 50
				// with size 70, while a first entry or a change of file starts at 0.
				offset=index!=0 && fileTypes[index-1]==fileTypes[index]?  fileOffsets[index-1] : 0;
				resourceSize=fileOffsets[index]-offset;            
			}
				else		{
				resourceStream=Main.class.getResourceAsStream("/0");
				stream=new GameInputStream(resourceStream);
        int startingOffset=0;
				// size of the index header at the start of "/0"
				int startingOffset2=(4+(resourceIds.length*7)+(fileIds.length*7));
        
        // The data offset is measured from the end of the index header. For example, 100 resources
        // and 20 files make the header 4 + 700 + 140 = 844 bytes, so an entry starting at data
        // offset 12 begins at byte 856 of "/0".
        offset=index==0? 0 : resourceOffsets[index-1];
        resourceSize=resourceOffsets[index]-offset;
        offset+=startingOffset+startingOffset2;
			}
		
		try {
			// The stream is positioned by skipping bytes from the start of the file.
			stream.skipBytes(offset);
			return stream;
		} catch (IOException e) {
			return null;
		}
	}
	
	 
	/**
	 * Returns null when the id is not cached.
	 */
	public static final String getString(int id){
		return (String)resourceCache.get(new Integer(id));
	}

  
	/**
	 * The cache key is the product id*index, using wrapping int multiplication. For example, id 3
	 * with index 4 looks up key 12.
	 */
	public static final String getString(int id, int index){
		return (String)resourceCache.get(new Integer(id*index));
	}
	
  
	/**
	 * Each call wraps the cached bytes in a new stream, so callers never share a read position.
	 */
	public static final GameInputStream getDesign(int id){
    return new GameInputStream(new ByteArrayInputStream((byte[])resourceCache.get(new Integer(id))));
	}
	
 
	/**
	 * Uses the same product key as getString(int, int).
	 */
	public static final String[] getStringArray(int id, int index){
		return (String[])resourceCache.get(new Integer(id*index));
	}
 
	public static final String[] getStringArray(int id){
		return (String[])resourceCache.get(new Integer(id));
	}
        
        
        /**
         * Returns the cached array itself, so changes to its Tiles are seen by every later caller.
         */
        public static Tile[] getImageViewDescriptionArray(int id) {
        return (Tile[]) resourceCache.get(new Integer(id));
        }
        
          /**
           * Decodes an image from the raw entry bytes and caches it, so later calls with the same
           * id return the same Image object.
           */
          public static Image getImageFile(int id) {
                  // Image keys are the id followed by the digit 0. For example, id 42 gives "420"
                  // and id -7 gives "-70".
                  java.lang.String key = id + "0";
        try {
            Image img = null;
            GameInputStream in;
            // On a cache hit no stream is opened at all.
            img = (Image) temporaryResourceCache.get(key);
            if(img == null){
            in =getStream(id);
           // resourceSize here is the figure getStream has just set. A non-positive size leads to
           // loading the image named by fallbackImageName instead.
           if (resourceSize >0)  
           {
            // The whole entry is read into memory because Image.createImage decodes from a byte
            // array.
            byte[] buf = new byte[resourceSize ];
            in.readFully(buf);
            in.close();
            traceDuke(String.valueOf(resourceSize));
            img = Image.createImage(buf,0, resourceSize);
           }
           else              
            {  img = Image.createImage(fallbackImageName) ;
            }
            // The fallback image is cached under the same key, so the lookup is not retried later.
            temporaryResourceCache.put(key, img);
                  }
            return img;

        }catch (Throwable e )
        {
        }      
        // Any throwable, such as an unknown id or a decode failure, ends in null and nothing is
        // cached.
        return null;
        }
          
          
        /**
         * Wraps every Tile of the entry in a new Sprite, in the same order. Returns null if the
         * entry is missing or any Sprite fails to build.
         */
        public static Sprite[] getImageSpriteArray(int id) 
        {
        try {
            Tile[] imgView = getImageViewDescriptionArray(id);
            Sprite[] spriteArray = new Sprite[imgView.length];
            
            for (int i=0; i<imgView.length; i++)
            {
                Tile imgDesc = imgView[i];
                spriteArray[i] = new Sprite(imgDesc); 
                imgDesc.toString();
            }
            return spriteArray;
        }catch (Exception e)
        {
        }
        return null;
        }
        /**
         * Builds a Sprite from the entry's first Tile only. A missing or empty entry gives null.
         */
        public static Sprite getImageSprite(int id) {
  try {
           
            Tile[] imgView = getImageViewDescriptionArray(id);
            
              Sprite ss; 
              ss  =  new Sprite(imgView[0]);
            
            return ss;   
        }catch (Exception e )
        {
        }        
        return null;
        }        
        
        /**
         * Copies the whole image under one of the MIDP transform codes, such as a mirror or
         * rotation. Any failure gives null instead of an IOException.
         */
        public static Image getImage(Image im, int flip) throws IOException{
		try{       
		return Image.createImage(im, 0, 0, im.getWidth(), im.getHeight(), flip);

         
                }catch(Throwable t){
                    return null;
                }
	}
  
	/**
	 * Loads audio data of the given resource and creates
	 *  audio player.<b/>
	 * Opens and closes resource stream.
	 * @param id resource with the audio description
	 * @return player of audio data or null on failure
	 */
	public static Player loadSound(int id) {
			try{
		Player newSound = null;
		GameInputStream in;
		in =new GameInputStream(new ByteArrayInputStream((byte[])resourceCache.get(new Integer(id))));
		// The cached descriptor holds an int id of the entry with the audio bytes, followed by a
		// UTF-8 content-type string for the player.
		int streamId=in.readInt();
		String type=in.readUtf8String();
		in.close();
		in =getStream(streamId);
		byte[] buf = new byte[resourceSize ];
		in.readFully(buf);
		in.close();
			// The audio is replayed from memory, so the resource stream is already closed before
			// the player is created.
			in=new GameInputStream(new ByteArrayInputStream(buf));
		Manager.getSupportedContentTypes(null);
		newSound = Manager.createPlayer(in, type);
		// Realizing here moves the player to REALIZED, so callers can set loops and start it at
		// once.
		newSound.realize();
		return newSound;
                        }catch(Throwable t){ return null;}
	}
        
 
  
  /**
   * Affects only the music player; the effects player in sound is left alone.
   */
  public static void stopSound()
  {
  if(musicPlayer==null) return;  
  try {   
      // stop is called only on a started player. deallocate and close then run in any state.
      if ( musicPlayer.getState()== Player.STARTED) {
    musicPlayer.stop();
      }
     musicPlayer.deallocate();
    musicPlayer.close();
    // Clearing the reference makes a second call return at the first line.
    musicPlayer=null;
   }catch(Throwable t){  }
  }
  
	     /**
	      * Replaces musicPlayer without stopping the previous one, so callers call stopSound first
	      * to release any running music.
	      */
	     public static void playMusic(int id, int loops) 
             {
		try{
                 currentMusicId = id;
				musicPlayer = loadSound(id);
				// If loadSound returned null this throws, and the handler leaves musicPlayer null.
				musicPlayer.setLoopCount(loops);
				musicPlayer.start();
		}catch(Throwable t){  }
      }

 

	 	
	/**
	 * Plays an effect unless sound is off for the current Player2 or an earlier effect is still
	 * playing.
	 */
	public static void playSound(int id, int loops) 
     {
				try{
			Player2 p = Game.getInstance().player; 
			// Sound is skipped when no Player2 exists yet, as well as when its soundOn flag is
			// false.
			if(p==null || !p.soundOn) return;
			if(sound != null && sound.getState()== Player.STARTED) return;
		sound = loadSound(id);
		// The MediaPlayerCloser listener is attached only for single plays, never for looping
		// effects.
		if(loops == 1){
			sound.addPlayerListener(new MediaPlayerCloser());
		}
		sound.setLoopCount(loops);
		sound.start();
				}catch(Throwable t){  }
      }
        
      
		/**
		 * Tries UTF-8, then the character set named by the PHONE_ENCODING resource, then the
		 * platform default. deserializeString uses the same chain, so data written on one device
		 * decodes consistently there.
		 */
		public static byte[] serializeString(String s){
				try {
					return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			try {
						return s.getBytes(Main.getString(PHONE_ENCODING));
		} catch (UnsupportedEncodingException e1) {
						return s.getBytes();
				}
		}
		} 
	
		/**
		 * Mirrors serializeString's fallback order, so bytes produced there decode back to the
		 * same text.
		 */
		public static String deserializeString(byte[] s){
				try {
					return new String(s,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			try {
						return new String(s,Main.getString(PHONE_ENCODING));
		} catch (UnsupportedEncodingException e1) {
						return new String(s);
				}
		}
		}
	
	
	/**
	 * Writes one record made of a type byte followed by the payload. Returns the record id used,
	 * or null on any failure.
	 */
	public static Integer saveGameData(Integer saveToId, byte type, Object data) {
		try{
			// The store is created if missing, so the first save always has a place to go.
			RecordStore recordStore = RecordStore.openRecordStore(Main.getString(Main.RECORDSTORE_NAME), true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		 
			GameOutputStream out = new GameOutputStream(baos);
			// The type byte must come first, because loadGameData matches records on b[0].
			out.writeByte(type);
                        System.out.println("save data ");
			// An unknown type writes a record holding only the type byte.
			switch(type){
			case Main.RECORD_TYPE_WORLD:
				Player2 p = (Player2) data;
				p.writeState(out);
                         System.out.println("save en World ");
				   break;
			case Main.RECORD_TYPE_MAP:
				GameMap cm = (GameMap) data;
			 	cm.writeTo(out);
                        System.out.println("save en Record Type ");
	
				break;
			}
			
			 
			byte[] b = baos.toByteArray();
			 
			// A null id appends a new record and returns its id. A given id overwrites that record
			// in place.
			if(saveToId == null){
				saveToId = new Integer(recordStore.addRecord(b, 0, b.length));
			}else{
				recordStore.setRecord(saveToId.intValue(), b, 0, b.length);
			}
			recordStore.closeRecordStore();
			return saveToId;
		}catch(Throwable t){ }
		return null;
	}
       
	
	 
	
	/**
	 * Fills data from a stored record and returns that record's id, or null when nothing suitable
	 * is found or any step fails.
	 */
	public static Integer loadGameData(Integer loadFromId, byte type, Object data) {
		try{
			// The store is not created here, so a device that has never saved ends in the handler
			// and returns null.
			RecordStore recordStore = RecordStore.openRecordStore(Main.getString(Main.RECORDSTORE_NAME), false);
			byte[] b = null;
			if(loadFromId == null){
				// With no id, records are scanned and the first whose type byte matches wins. With
				// a null comparator, the record store does not define the order of the scan.
				RecordEnumeration re = recordStore.enumerateRecords(null, null, true);
				while(re.hasNextElement()){
					loadFromId =  new Integer(re.nextRecordId());
					b = recordStore.getRecord(loadFromId.intValue());
					if(b[0] == type){
						break;
					}else{
						// Clearing b on a mismatch ensures that a scan finding no match returns
						// null rather than the last record.
						b = null;
					}
				}
				re.destroy();
			}else{
					// With an explicit id the stored type byte is not checked, so the caller must
					// pass the id of a record of the requested type.
					b = recordStore.getRecord(loadFromId);
			}
			recordStore.closeRecordStore();
			if(b == null){
				return null;
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(b);
			GameInputStream in = new GameInputStream(bis);
			// Skips the type byte so the decoders start at the payload.
			in.readByte();// type
                        System.out.println(" loading3..");
			switch(type){
			case Main.RECORD_TYPE_WORLD:
                                System.out.println(" load World");
				Player2 p = (Player2) data;
				p.readState(in);
				break;
				
			case Main.RECORD_TYPE_MAP:
                                System.out.println(" load type mapa");
				GameMap cm = (GameMap) data;
				cm.readFrom(in);
				break;
                                
			// An unknown requested type returns null after the store is already closed.
			default: 
				return null;
			}
			return loadFromId;
		}catch(Throwable t){ 
                }
		return null;
	}



	/**
	 * Drops every cached image and letter sprite and starts with an empty table. Objects still
	 * referenced elsewhere stay alive, and the next lookups decode again.
	 */
	public static void cleanTemporaryResourceCache(){
		Enumeration en=temporaryResourceCache.elements();
		while(en.hasMoreElements()){
			Object o=en.nextElement();
		}
		temporaryResourceCache.clear();
		temporaryResourceCache=null;
		System.gc();
		temporaryResourceCache=new Hashtable();
	}
	
	/**
	 * Reads an int matrix from the entry's stream. The id must be in one of the index tables:
	 * getStream's null result is not checked, so an unknown id throws NullPointerException, which
	 * the IOException handler does not catch.
	 */
	public static final int [][] getIntMatrix(int resId)
	{
            try {

                GameInputStream gis = getStream(resId); 
                int[][] matrix = gis.readIntMatrix();
                gis.close();
                return matrix;
            }catch( IOException e)
            {
                return null;
            }

	}

	
	/**
	 * Same rules as getIntMatrix, but reads a one-dimensional array.
	 */
	public static final int[] getIntArray(int resId){


            try {
                GameInputStream gis;
		int[] array = (gis = getStream(resId)).readIntArray();
		gis.close();
		return array;
            }catch( IOException e)
            {
                return null;
            }

	}
       
	
	/**
	 * Splits a cached string on commas and trims each token. For example, "1, 2,3" gives {1, 2,
	 * 3}. A trailing comma adds nothing, an empty string gives an empty array, and a missing id
	 * throws NullPointerException.
	 */
	public static int[] getIntArrayFromString(int resId, boolean intStr){
		String str = getString(resId).trim();
		int dc ;
		Vector vec = new Vector();
		str.trim();
		while(str.length() > 0){
			dc = str.indexOf(',');
			// Without a further comma the remaining text is the last token.
			if(dc == -1){
				vec.addElement(str.trim());
				break;
			}
			vec.addElement(str.substring(0, dc).trim());
			str = str.substring(dc+1).trim();		
		}
		int[] arr = new int[vec.size()];
		for(int i = 0; i< vec.size();i++){
			String s= (String)vec.elementAt(i);
			if(intStr){
				// With intStr each token becomes its String.hashCode; otherwise it must parse as a
				// decimal int, or NumberFormatException propagates. An empty token, such as in
				// ",5", fails this parse.
				arr[i] = s.hashCode();
			}else{
				arr[i] = Integer.parseInt(s);
			}
		}
		return arr;
	}
        
        /**
         * Maps each channel of value to a mix of color1 and color2: channel 0 gives color2's
         * channel and 255 gives color1's. The result is always fully opaque. A value with zero
         * alpha is returned untouched, and -1 and -2 stand for white as color1 and black as
         * color2.
         */
        public static int getInterpoletedColor(int color1, int color2, int value){
		int rgb=value;
		if((rgb&0xFF000000)==0){
			return value;
		}
		// -1 and -2 become white for color1 and black for color2, so a grey value then keeps its
		// own shade.
		if(color1==-1 || color1==-2) color1=0xFFFFFFFF;
		if(color2==-1 || color2==-2) color2=0xFF000000;
		//linear interpolation between color1 and color2
		int r=0x00FF & (value>>16);
		int g=0x00FF & (value>>8);
		int b=0x00FF & value;
		int r1=0x00FF & (color1>>16);
		int g1=0x00FF & (color1>>8);
		int b1=0x00FF & color1;
		int r2=0x00FF & (color2>>16);
		int g2=0x00FF & (color2>>8);
		int b2=0x00FF & color2;
		// This works out to r2 - (r2 - r1) * r / 255, truncated toward zero. For example, white to
		// black with red channel 128 gives 0 - (-255 * -128) / -255 = 128.
		r2 -= (r2-r1)*(0-r)/-255;
		// Masking keeps each channel in 0..255 before they are packed back together.
		r2 &= 0xFF;
		g2 -= (g2-g1)*(0-g)/-255;
		g2 &= 0xFF;
		b2 -= (b2-b1)*(0-b)/-255;
		b2 &= 0xFF;
		rgb = 0xFF000000 | (r2<<16) | (g2<<8) | b2;
		return rgb;
	}
       
	/**
	 * Returns a recoloured copy of a letter sprite, cached per letter, letter colour and class
	 * colour. Opaque light pixels take letterColor and opaque dark pixels take colorClass; -1
	 * keeps the pixel and -2 makes it transparent.
	 */
	public static final Sprite getColorLetter(Sprite letter, int letterId, int letterColor, int colorClass) {
		// The key joins the three numbers with "c" and "s". For example, letter 5, colour 255 and
		// class -1 give "5c255s-1".
		String classKey = new StringBuffer().append(letterId).append("c").append(letterColor).append("s").append(colorClass).toString();	
		String colorKey = new StringBuffer().append(letterColor).append("s").append(colorClass).toString();
		Sprite transformedLetter = null;
		// A cache hit returns the same Sprite object, so callers must not change its image.
		transformedLetter = (Sprite) temporaryResourceCache.get(classKey);
		if(transformedLetter == null) {
      try {
			Image imgSrc = letter.image;
        int imgW = imgSrc.getWidth(),  imgH = imgSrc.getHeight();
        transformedLetter = new Sprite(letter);
  		// One int per pixel, row by row, as getRGB fills it with scanlength imgW.
  		int[] rgb = new int[imgW * imgH];
  		int a,r,g,b;
  		// Light means every channel is above 127 and dark means every channel is at most 127, so
  		// an opaque 0xFFC0C0C0 pixel with letterColor 0xFF0000 becomes 0xFFFF0000. Other opaque
  		// pixels stay as they are, and any pixel that is not fully opaque becomes 0.
  		imgSrc.getRGB(rgb, 0, imgW, 0, 0, imgW, imgH);
			for(int i=0; i<rgb.length; i++) {
				a = (rgb[i]>>24)&0xff;
				r = (rgb[i]>>16)&0xff;
				g = (rgb[i]>> 8)&0xff;
				b = rgb[i]&0xff;
				// light opaque pixels take letterColor, dark ones colorClass
				if(a == 0xff && r > 127 && g > 127 && b > 127)
					if(letterColor == -1)
						continue;
					else if(letterColor == -2)
						rgb[i] = 0;
					else
						rgb[i] = 0xff000000|letterColor;
				else if(a == 0xff && r <= 127 && g <= 127 && b <= 127)
					if(colorClass == -1)
						continue;
					else if(colorClass == -2)
						rgb[i] = 0;
					else
						rgb[i] = 0xff000000|colorClass;
				else if(a == 0xff)
					continue;
				else
					rgb[i] = 0;
			}
			// The alpha flag is true so the transparent pixels set above survive in the new image.
			// The result is cached only when the whole conversion succeeds.
			transformedLetter.image = Image.createRGBImage(rgb, imgW, imgH, true);
			temporaryResourceCache.put(classKey, transformedLetter);
      		
    	} catch (Exception e) {
    	}
		}
		return transformedLetter;
	} 

  
}
