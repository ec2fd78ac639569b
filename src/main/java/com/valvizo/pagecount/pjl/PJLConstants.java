/*
 * Holds shared constants for PJL print data: byte signatures for the start of a UEL sequence and
 * of a PJL line, directive keyword strings, comment label prefixes and printer language names.
 */
package com.valvizo.pagecount.pjl;

/**
 * Declares only public static constants, with no instance state or methods.
 */
public class PJLConstants {

	
    /**
     * the UEL signature to denote start of PJL
     */
    public static final byte[] UEL_SIGNATURE = 
    	new byte[] {0x1B, 0x25, 0x2D, 0x31, 0x32, 0x33, 0x34, 0x35, 0x58};
    
    /**
     * Kept as raw bytes, like UEL_SIGNATURE, so it can be compared with job bytes without decoding
     * text.
     */
    public static final byte[] PJL_SIGNATURE = 
        new byte[] {0x40, 0x50, 0x4A, 0x4C, 0x20};

    // PJL & UEL Directive Strings
    
    public static final String PJL_DIRECTIVE_JOB_NAME = "JOB NAME";
    /**
     * Directive strings hold upper-case keyword text only, with no signature before them and no
     * value after.
     */
    public static final String PJL_DIRECTIVE_ENTER_LANGUAGE = "ENTER LANGUAGE";
    public static final String PJL_DIRECTIVE_GRAYSCALE = "GRAYSCALE";
    public static final String PJL_DIRECTIVE_SET_RENDERMODE = "SET RENDERMODE";
    public static final String PJL_DIRECTIVE_SET_COPIES = "SET COPIES";

    public final static String PJL_DIRECTIVE_QTY =  "QTY";
    public final static String PJL_DIRECTIVE_SET_DUPLEX =  "SET DUPLEX";
    public final static String PJL_DIRECTIVE_SET_PAPERWIDTH =  "SET PAPERWIDTH";
    public final static String PJL_DIRECTIVE_SET_PAPERLENGTH =  "SET PAPERLENGTH";
    public final static String PJL_DIRECTIVE_SET_JOBATTR =  "SET JOBATTR";
    public final static String PJL_DIRECTIVE_SET_HOSTLOGINNAME= "SET HOSTLOGINNAME";    
    public static final String PJL_DIRECTIVE_SET_USERNAME = "SET USERNAME";
    public static final String PJL_DIRECTIVE_SET_JOBNAME = "SET JOBNAME";
    public static final String PJL_DIRECTIVE_SET_HOST = "SET HOST";
    
    /**
     * Each label ends with a space, so text appended to it follows after one space.
     */
    public static final String PJL_COMMENT_USERNAME = "Username: ";
    public static final String PJL_COMMENT_FILENAME = "App Filename: ";

    
    /**
     * Printer language names, all in upper case.
     */
    public static final String LANG_PCL = "PCL";
    public static final String LANG_PCLXL ="PCLXL";
    public static final String LANG_POSTSCRIPT = "POSTSCRIPT";
    public static final String LANG_HPGL2 = "HPGL2";
    public static final String LANG_PDF = "PDF";
    public static final String LANG_PCL3GUI = "PCL3GUI";
    public static final String LANG_HBPL = "HBPL";
    
    
    }
