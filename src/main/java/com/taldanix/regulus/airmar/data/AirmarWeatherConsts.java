package com.taldanix.regulus.airmar.data;

/**
 * Class to define constants associated with the Airmar weather sensor.
 */
public class AirmarWeatherConsts {

    /**
     * Constants only; not instantiable.
     */
    private AirmarWeatherConsts() {
        // Throwing here also blocks instantiation through reflection.
        throw new AssertionError();
    }
    
    /**
     * Inserted unescaped as the alternation in SENTENCE_REGEX, so entries must stay plain letters
     * separated by '|'.
     */
    public static final String VALID_NMEA_SENTENCES = "DTM|GGA|GLL|GSA|GSV|HDG|HDT|MDA|MWD|MWVR|MWVT|RMC|ROT|VTG|VWR|VWT|XDRA|XDRB|ZDA|ALL";
        
    public static final String CMD_REQ_FW = "PAMTC,QV";        //Returns the firmware version information.
    public static final String CMD_REQ_HW = "PAMTC,QPS";       //Returns the hardware versions, part number, serial #, and product name
    public static final String CMD_SUSPEND_TX = "PAMTX,0";     //Turns off transmission. Devices will remain inactive until resumed.
    public static final String CMD_RESUME_TX = "PAMTX,1";      //Resumes previous transmission state (either on or off).
    public static final String CMD_WND_FLTR_ON = "PAMTC,WIND,FILTER,SET,1,10";  //Turn on windspeed filter.
    public static final String CMD_WND_FLTR_OFF = "PAMTC,WIND,FILTER,SET,1,1";  //Turn off windspeed filter.
    public static final String CMD_REQ_WND_FLTR = "PAMTC,WIND,FILTER,Q";        //Return windspeed filtering information.
    
    public static final String PAMTC_PREFIX = "PAMTC,EN,";      //Enables/disables sentence ID.
    public static final String CMD_DIS_ALL = "PAMTC,EN,ALL,0,1";    //Disable transmission of all sentences.
    public static final String CMD_WR_CONF = "PAMTC,EN,S";      //Save configuration to device.
    public static final String CMD_REQ_CONF = "PAMTC,EN,Q";     //Query configuration from device.
    /*Above commands are helpers. Basic command format is:
    $PAMTC,EN,<sentence ID>,<enable/disable bit>,<transmission frequency in 100ms>
    Example: $PAMTC,EN,ZDA,1,30
        Will enable/add ZDA sentence at 3 Hz.
            
    Can also use this format, especially useful when using it with multiplexer.
    PAMTC:EN:<sentence ID>:<enable/disable bit>:<transmission frequency in 100ms>
    Example: PAMTC:EN:ZDA:1:30

    For command responses, the format is:
    EN,<request bit>,<number of commands>,<command 1>,<command 2>,...
    Example: PAMTR,EN,2,1,3,ZDA,1,30,GGA,1,50
    */
    
    public static final String GRP_ID = "ID";
    /**
     * Groups of SENTENCE_REGEX. For ZDA,1,30 or ZDA:1:30: ID is ZDA, OPTION is 1,30, ACTION is 1
     * and FREQUENCY is 30.
     */
    public static final String GRP_OPTION = "OPTION";
    public static final String GRP_ACTION = "ACTION";
    public static final String GRP_FREQUENCY = "FREQUENCY";
    public static final String GRP_COUNT = "COUNT";
    //sentence regex
    public static final String SENTENCE_REGEX = String.format("\\$?(?<%s>%s)[,:](?<%s>(?<%s>[01])[,:](?<%s>[\\d]+))", GRP_ID, VALID_NMEA_SENTENCES, GRP_OPTION, GRP_ACTION, GRP_FREQUENCY);
    //configuration command regex
    public static final String PAMTC_REGEX = "^\\$?PAMTC[,:]EN[,:](?:" + SENTENCE_REGEX + "|S|Q)";
    
    /**
     * Skips the two numbers after EN and then matches only the first sentence in the list.
     * PAMTC_REGEX above also accepts a bare S or Q; in that case every named group returns null.
     */
    public static final String PAMTR_REGEX = "^\\$?PAMTR[,:]EN[,:][\\d]+[,:][\\d]+[,:]" + SENTENCE_REGEX;
    /**
     * The lookbehind reads the number right after EN. For PAMTR,EN,2,1,3,ZDA,1,30,GGA,1,50 it
     * captures 2. Only the comma form matches.
     */
    public static final String PAMTR_CNT_REGEX = "(?<=EN),(?<" + GRP_COUNT + ">[\\d]+)";

    /**
     * Model and Version Test Objects
     */
    public static final String GRP_HW_VER = "HWVER";
    public static final String GRP_BOOT1_FW = "BOOT1FW";
    public static final String GRP_APP1_FW = "APP1FW";
    public static final String GRP_BOOT2_FW = "BOOT2FW";
    public static final String GRP_APP2_FW = "APP2FW";
    public static final String GRP_GPS_FW = "GPSFW";
    public static final String GRP_COMP_FW = "COMPFW";
    public static final String GRP_PART_NUM = "PARTNUM";
    public static final String GRP_SN = "SN";
    public static final String GRP_MODEL = "MODEL";
    //$PAMTR,QV,,01,00,,090A080F00,090A0901,090A0906,090A071B,090A0807,040808,040607<CR><LF>
    //$PAMTR,QPS,9290-00018,21010-00034,50400<CR><LF>
    public static final String PAMTR_QV_REGEX = String.format("^\\$?PAMTR,QV,,(?<%s>[\\d]*),(?<%s>[\\d]*),,(?<%s>[\\dA-F.]*),(?<%s>[\\dA-F.]*),(?<%s>[\\dA-F.]*),(?<%s>[\\dA-F.]*),(?<%s>[\\dA-F.]*),(?<%s>[\\dA-F.]*)",
            GRP_HW_VER, GRP_OPTION, GRP_BOOT1_FW, GRP_APP1_FW, GRP_BOOT2_FW, GRP_APP2_FW, GRP_GPS_FW, GRP_COMP_FW);
    /**
     * For the QV example, HWVER is 01 and OPTION is 00. The six firmware groups take the first six
     * values, so the trailing 040607 is not captured. For QPS, PARTNUM is 9290-00018, SN is
     * 21010-00034 and MODEL is 50400.
     */
    public static final String PAMTR_QPS_REGEX = String.format("^\\$?PAMTR,QPS,(?<%s>[\\d-]*),(?<%s>[\\d-a-zA-Z]*),(?<%s>[\\d.]*)",
            GRP_PART_NUM, GRP_SN, GRP_MODEL);
    
    /**
     * MDA Meteorological Composite
     */
    public static final String GRP_PRESS = "PRESS";
    public static final String GRP_TEMP = "TEMP";
    public static final String GRP_WDIR = "WDIR";
    /**
     * In WIMDA_REGEX, ,{7} skips exactly the six empty fields after C. For the example, PRESS is
     * 1.0210, TEMP is 1.9, WDIR is 5.8 and SPD is 2.2. Every value pattern also matches an empty
     * field.
     */
    public static final String GRP_WSPD = "SPD";
    //$WIMDA,30.1512,I,1.0210,B,1.9,C,,,,,,,5.8,T,319.1,M,2.2,N,1.2,M*25<CR><LF>
    public static final String WIMDA_REGEX = String.format("^\\$?(?<%s>WIMDA),[\\d.]*?,I?,(?<%s>[\\d.]*?),B?,(?<%s>[\\d.-]*?),C?,{7}(?<%s>[\\d.]*?),T?,[\\d.]*?,M?,(?<%s>[\\d.]*?),N?,[\\d.]*?,M?",
            GRP_ID, GRP_PRESS, GRP_TEMP, GRP_WDIR, GRP_WSPD);
    
    /**
     * XDR Transducer Measurements
     */
    public static final String GRP_PITCH = "PITCH";
    /**
     * For the XDR example, PITCH is 1.9 and ROLL is -0.3. In YXXDRA_REGEX the greedy .* runs to
     * the last "P," before the pressure, which yields 1.0123.
     */
    public static final String GRP_ROLL = "ROLL";
    //$YXXDR,A,1.9,D,PTCH,A,-0.3,D,ROLL<CR><LF>
    public static final String YXXDRB_REGEX = String.format("^\\$?(?<%s>YXXDR),A,(?<%s>[\\d.-]*)?,D?,(?:PTCH)?,A,(?<%s>[\\d.-]*?),D?,(?:ROLL)?",
            GRP_ID, GRP_PITCH, GRP_ROLL);
    //YXXDR,C,26.7,C,AIRT,P,1.0123,B,STNP
    public static final String YXXDRA_REGEX = String.format("^\\$?(?<%s>YXXDR),C.*P,(?<%s>[\\d.]*)?,B,STNP",
            GRP_ID, GRP_PRESS);
    
    /**
     * HDG Heading, Deviation and Variation
     */
    public static final String GRP_HEAD = "HEAD";
    //$HCHDT,122.0,T<CR><LF>
    public static final String HCHDT_REGEX = String.format("^\\$?(?<%s>HCHDT),(?<%s>[\\d.-]*?),T?",
            GRP_ID, GRP_HEAD);
    /**
     * HCHDG_REGEX skips the deviation field. For the example, HEAD is 122.0, MAGVAR is 13.1 and
     * MAGVARDIR is W.
     */
    public static final String GRP_MAGVAR = "MAGVAR";
    public static final String GRP_MAGVARDIR = "MAGVARDIR";
    //$HCHDG,122.0,0.8,E,13.1,W*6E<CR><LF>
    public static final String HCHDG_REGEX = String.format("^\\$?(?<%s>HCHDG),(?<%s>[\\d.-]*?),[\\d.-]*?,[EW]?,(?<%s>[\\d.-]*?),(?<%s>[EW]?)",
            GRP_ID, GRP_HEAD, GRP_MAGVAR, GRP_MAGVARDIR);
    
    /**
     * Other Command Constants
     */
    public static final char COMMA_SUBSTITUTE = ':';
    public static final double MAX_DEGREE = 360;
    public static final double MIN_DEGREE = 0;
    /**
     * These use the colon form; SENTENCE_REGEX accepts either separator.
     */
    public static final String [] DEFAULT_SENTENCES = {"PAMTC:EN:ZDA:1:10", "PAMTC:EN:GGA:1:10",
        "PAMTC:EN:HDG:1:10", "PAMTC:EN:XDRB:1:10", "PAMTC:EN:XDRA:1:10",
        "PAMTC:EN:MDA:1:10"};
}
