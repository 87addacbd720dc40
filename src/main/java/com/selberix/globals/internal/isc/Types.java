/*
 * Builds type codes by adding flag bits to a base number held in the low five bits. 0x20 marks an
 * array, 0x40 a wrapper, 0x80 an integer-like primitive, 0x100 a floating primitive and 0x200 a
 * collection. Example: TYPE_INT is 0x80 + 5 = 133. TYPE_INTEGER_WRAPPER adds 0x40 to give 197, and
 * TYPE_INTEGER_WRAPPER_ARRAY adds 0x20 to give 229. Array codes are formed by adding TYPE_ARRAY to
 * the element's code.
 */
package com.selberix.globals.internal.isc;

/**
  Type codes of values the Java binding encodes and decodes.*/
public final class Types
{
    /**
     * Each flag is a single bit above 0x1F, so adding flags never changes the base number.
     */
    public static final int
        TYPE_ARRAY            = 0x20,
        TYPE_WRAPPER          = 0x40,
        TYPE_GENERIC_INTEGER  = 0x80,
        TYPE_GENERIC_FLOAT    = 0x100,
        TYPE_COLLECTION       = 0x200;

    // Primitive types
    public static final int
        TYPE_STRING                 = 0x00,
        TYPE_BOOLEAN                = 0x01,
        TYPE_BYTE                   = TYPE_GENERIC_INTEGER + 2,
        TYPE_CHAR                   = TYPE_GENERIC_INTEGER + 3,
        TYPE_SHORT                  = TYPE_GENERIC_INTEGER + 4,
        TYPE_INT                    = TYPE_GENERIC_INTEGER + 5,
        TYPE_LONG                   = TYPE_GENERIC_INTEGER + 6,
        TYPE_FLOAT                  = TYPE_GENERIC_FLOAT + 7,
        TYPE_DOUBLE                 = TYPE_GENERIC_FLOAT + 8;

    // Java Objects
    public static final int TYPE_OBJECT = 0x09;
    // Date and time types
    public static final int
        TYPE_SQL_DATE               = TYPE_WRAPPER +  0xa,  // 74
        TYPE_SQL_TIME               = TYPE_WRAPPER + 0xb,   // 75
        TYPE_SQL_TIMESTAMP          = TYPE_WRAPPER + 0xc,   // 76
        TYPE_UTIL_DATE              = TYPE_WRAPPER + 0xd;   // 77
    /**
     * Carries no flag bits.
     */
    public static final int
        TYPE_ENUM                   = 0x0E;  // 14
    public static final int
    	TYPE_SERIALIZED				= 0x0F;	// 15
    public static final int
        TYPE_LIST                   = TYPE_COLLECTION + 0x10,   // 528
        TYPE_SET                    = TYPE_COLLECTION + 0x11,   // 529
        TYPE_MAP                    = TYPE_COLLECTION + 0x12;   // 530
    /**
     * Adding 0x0A to TYPE_OBJECT lands on base 0x13. It is a plain code with no flag bits, not a
     * variant of object.
     */
    public static final int
        TYPE_INTERFACE              = TYPE_OBJECT +  0x0A; // 19
    /**
     * 0x40 + 0x14 = 84.
     */
    public static final int
    	TYPE_BIGDECIMAL				= TYPE_WRAPPER + 0x14;

    /**
     * Equals 0x14, the largest base number used here, from TYPE_BIGDECIMAL.
     */
    public static final int MAX_CORE_TYPE = 0x14;

    // Arrays
    public static final int
        TYPE_ARRAY_CARDINALITY      = 0x1F,
        TYPE_STRING_ARRAY           = TYPE_ARRAY + TYPE_STRING,
        TYPE_BOOLEAN_ARRAY          = TYPE_ARRAY + TYPE_BOOLEAN,
        TYPE_BYTE_ARRAY             = TYPE_ARRAY + TYPE_BYTE,
        TYPE_CHAR_ARRAY             = TYPE_ARRAY + TYPE_CHAR,
        TYPE_SHORT_ARRAY            = TYPE_ARRAY + TYPE_SHORT,
        TYPE_INT_ARRAY              = TYPE_ARRAY + TYPE_INT,
        TYPE_LONG_ARRAY             = TYPE_ARRAY + TYPE_LONG,
        TYPE_FLOAT_ARRAY            = TYPE_ARRAY + TYPE_FLOAT,
        TYPE_DOUBLE_ARRAY           = TYPE_ARRAY + TYPE_DOUBLE;
    /**
     * 0x20 + 9 = 41 and 0x20 + 14 = 46.
     */
    public static final int
        TYPE_OBJECT_ARRAY           = TYPE_ARRAY + TYPE_OBJECT,
        TYPE_ENUM_ARRAY             = TYPE_ARRAY + TYPE_ENUM;
    // Wrappers
    public static final int
        TYPE_BOOLEAN_WRAPPER        = TYPE_WRAPPER + TYPE_BOOLEAN,
        TYPE_BYTE_WRAPPER           = TYPE_WRAPPER + TYPE_BYTE,
        TYPE_CHARACTER_WRAPPER      = TYPE_WRAPPER + TYPE_CHAR,
        TYPE_SHORT_WRAPPER          = TYPE_WRAPPER + TYPE_SHORT,
        TYPE_INTEGER_WRAPPER        = TYPE_WRAPPER + TYPE_INT,
        TYPE_LONG_WRAPPER           = TYPE_WRAPPER + TYPE_LONG,
        TYPE_FLOAT_WRAPPER          = TYPE_WRAPPER + TYPE_FLOAT,
        TYPE_DOUBLE_WRAPPER         = TYPE_WRAPPER + TYPE_DOUBLE;
    // Wrapped Arrays
    public static final int
        TYPE_BOOLEAN_WRAPPER_ARRAY  = TYPE_ARRAY + TYPE_BOOLEAN_WRAPPER,
        TYPE_BYTE_WRAPPER_ARRAY     = TYPE_ARRAY + TYPE_BYTE_WRAPPER,
        TYPE_CHARACTER_WRAPPER_ARRAY= TYPE_ARRAY + TYPE_CHARACTER_WRAPPER,
        TYPE_SHORT_WRAPPER_ARRAY    = TYPE_ARRAY + TYPE_SHORT_WRAPPER,
        TYPE_INTEGER_WRAPPER_ARRAY  = TYPE_ARRAY + TYPE_INTEGER_WRAPPER,
        TYPE_LONG_WRAPPER_ARRAY     = TYPE_ARRAY + TYPE_LONG_WRAPPER,
        TYPE_FLOAT_WRAPPER_ARRAY    = TYPE_ARRAY + TYPE_FLOAT_WRAPPER,
        TYPE_DOUBLE_WRAPPER_ARRAY   = TYPE_ARRAY + TYPE_DOUBLE_WRAPPER;
    /**
     * Example: TYPE_SQL_DATE_ARRAY is 0x20 + 74 = 106.
     */
    public static final int
        TYPE_SQL_DATE_ARRAY         = TYPE_ARRAY + TYPE_SQL_DATE,
        TYPE_SQL_TIME_ARRAY         = TYPE_ARRAY + TYPE_SQL_TIME,
        TYPE_SQL_TIMESTAMP_ARRAY    = TYPE_ARRAY + TYPE_SQL_TIMESTAMP,
        TYPE_UTIL_DATE_ARRAY        = TYPE_ARRAY + TYPE_UTIL_DATE;
    /**
     * Both flags combine: TYPE_LIST_ARRAY is 0x20 + 528 = 560.
     */
    public static final int
        TYPE_LIST_ARRAY             = TYPE_ARRAY + TYPE_LIST,
        TYPE_SET_ARRAY              = TYPE_ARRAY + TYPE_SET,
        TYPE_MAP_ARRAY              = TYPE_ARRAY + TYPE_MAP;
    /**
     * 0x20 + 19 = 51, the code matches checks for interface arrays.
     */
    public static final int
        TYPE_INTERFACE_ARRAY        = TYPE_ARRAY + TYPE_INTERFACE;
    
    /**
     * 0x20 + 84 = 116.
     */
    public static final int
        TYPE_BIGDECIMAL_ARRAY		= TYPE_ARRAY + TYPE_BIGDECIMAL;

}
