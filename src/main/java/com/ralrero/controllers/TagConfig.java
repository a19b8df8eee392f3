/*
 * Builds fixed configuration tables in static initializers and hands callers copies of them.
 * TagTable fills two byte-array maps first, then two tag tables whose entries take those arrays,
 * then a merged table of both. Its reverse name map comes from ConfigDefaults' key aliases, and
 * that first access runs ConfigDefaults' own initializers. ConfigDefaults holds alias maps, named
 * configuration items and per-key arrays of items. Getters return new maps built by copyStrings,
 * copyTagMap with copyTags, or deepCopy; getArrayDefaults instead returns the stored array.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level1.HStr;

import java.util.LinkedHashMap;
import java.util.Set;

public class TagConfig {
    private static final String TAG = TagConfig.class.getSimpleName();
    /**
     * Returns a new map with the same keys in the same order, each value rebuilt through
     * DataDTLimitDefaultValue's copy constructor; null input gives null.
     */
    private static LinkedHashMap<String, DataDTLimitDefaultValue> copyTags(LinkedHashMap<String, DataDTLimitDefaultValue> src) {
        if (src == null) {
            return null;
        }
        LinkedHashMap<String, DataDTLimitDefaultValue> dst = new LinkedHashMap<>();
        Set<String> kS = src.keySet();
        for (String k: kS) {
            DataDTLimitDefaultValue v = src.get(k);
            dst.put(k, new DataDTLimitDefaultValue(v));
        }
        return dst;
    }
    /**
     * Copies key by key and keeps insertion order; the values are shared Strings, which are
     * immutable, so the result cannot alter the source map.
     */
    private static LinkedHashMap<String, String> copyStrings(LinkedHashMap<String, String> src) {
        if (src == null) {
            return null;
        }
        LinkedHashMap<String, String> dst = new LinkedHashMap<>();
        Set<String> kS = src.keySet();
        for (String k: kS) {
            dst.put(k, src.get(k));
        }
        return dst;
    }
    /**
     * Its static blocks run top to bottom on first use, and that order is required because later
     * blocks read maps that earlier blocks fill.
     */
    public static class TagTable {
        /**
         * Maps each alias value in keyAliases back to its key; if two keys share a value, the
         * later key wins.
         */
        private static final LinkedHashMap<String, String> reverseNames = new LinkedHashMap<>();
        private static final LinkedHashMap<String, DataDTLimitDefaultValue> primaryTags;
        private static final LinkedHashMap<String, DataDTLimitDefaultValue> secondaryTags;
        private static final LinkedHashMap<String, DataDTLimitDefaultValue> allTags;
        /**
         * Arrays handed to the primary entries.
         */
        private static final LinkedHashMap<String, byte[]> byteDefaults = new LinkedHashMap<>();
        /**
         * Arrays handed to the secondary entries; a key stored with null, or a key never stored,
         * yields null from get.
         */
        private static final LinkedHashMap<String, byte[]> byteValues = new LinkedHashMap<>();
        static {
            // Reading ConfigDefaults.keyAliases here initializes ConfigDefaults first, so its
            // aliases are filled before this loop runs.
            LinkedHashMap<String, String> s = reverseNames;
            Set<String> kS = ConfigDefaults.keyAliases.keySet();
            for (String k: kS) {
                s.put(ConfigDefaults.keyAliases.get(k), k);
            }
            LinkedHashMap<String, byte[]> o;
            o = byteDefaults;
            // A repeated put on the same key replaces the value, while the key keeps its first
            // position in iteration order.
            o.put("", new byte[]{});
            o.put("", new byte[]{});
            o.put("", new byte[]{});
            o.put("", new byte[]{});
            o.put("", new byte[]{});
            o.put("", new byte[]{});
            o = byteValues;
            o.put("", HStr.toAb(""));
            o.put("", HStr.toAb(""));
            o.put("", HStr.toAb("05"));
            o.put("", HStr.toAb("00"));
            o.put("", HStr.toAb("00"));
            o.put("", HStr.toAb("00"));
            o.put("", HStr.toAb(""));
            o.put("", null);
            o.put("", null);
            o.put("", HStr.toAb(""));
            // getBytes() encodes with the platform default charset.
            o.put("", "APOLLO_12345678".getBytes());
            o.put("", HStr.toAb("07"));
        }
        static {
            LinkedHashMap<String, DataDTLimitDefaultValue> t;
            t = primaryTags =  new LinkedHashMap<>();
            // Primary entries pass 1 as the fourth argument and an array from byteDefaults;
            // secondary entries pass 0 and an array from byteValues.
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)1, (byte)1, byteDefaults.get("")
            ));
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)2, (byte)2, (byte)1, byteDefaults.get("")
            ));
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)1, (byte)1, byteDefaults.get("")
            ));
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)4, (byte)4, (byte)1, byteDefaults.get("")
            ));
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)1, (byte)1, byteDefaults.get("")
            ));
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)1, (byte)1, byteDefaults.get("")
            ));
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)1, (byte)1, byteDefaults.get("")
            ));
        }
        static {
            LinkedHashMap<String, DataDTLimitDefaultValue> t;
            t = secondaryTags = new LinkedHashMap<>();
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)1, (byte)0, byteValues.get("")
            ));
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)1, (byte)0, byteValues.get("")
            ));
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)1, (byte)0, byteValues.get("")
            ));
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)1, (byte)0, byteValues.get("")
            ));
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)1, (byte)0, byteValues.get("")
            ));
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)1, (byte)0, byteValues.get("")
            ));
            // (byte)0x80 stores -128 in a Java byte; masking with 0xFF recovers 128.
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)0x80, (byte)0, byteValues.get("")
            ));
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)0x80, (byte)0, byteValues.get("")
            ));
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)0x80, (byte)0, byteValues.get("")
            ));
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)0x80, (byte)0, byteValues.get("")
            ));
            // (byte)0xF is 15.
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)0xF, (byte)0, byteValues.get("")
            ));
            t.put("", new DataDTLimitDefaultValue(
                    HStr.toInt(""), (byte)1, (byte)1, (byte)0, byteValues.get("")
            ));
        }
        static {
            // Merged view with primary entries first, then secondary; a secondary key equal to a
            // primary one replaces that value but keeps the primary key's position.
            LinkedHashMap<String, DataDTLimitDefaultValue> list = allTags = new LinkedHashMap<>();
            LinkedHashMap<String, DataDTLimitDefaultValue> src = primaryTags;
            Set<String> kS = src.keySet();
            for (String k : kS) {
                DataDTLimitDefaultValue v = src.get(k);
                // A null value is logged and still stored, so lookups in the merged map can return
                // null for a present key.
                if (v == null) {
                    TraceLog.debug(TAG, "src.get is NULL");
                }
                list.put(k, v);
            }
            src = secondaryTags;
            kS = src.keySet();
            for (String k : kS) {
                DataDTLimitDefaultValue v = src.get(k);
                if (v == null) {
                    TraceLog.debug(TAG, "src.get is NULL");
                }
                list.put(k, v);
            }
        }
        /**
         * Returns a copy, so callers cannot modify reverseNames.
         */
        public static final LinkedHashMap<String, String> getNames() {
            return copyStrings(reverseNames);
        }
        /**
         * Each call returns a new map of rebuilt entries in table order.
         */
        public static LinkedHashMap<String, DataDTLimitDefaultValue> getPrimaryTags() {
            return copyTagMap( primaryTags, true );
        }
        public static LinkedHashMap<String, DataDTLimitDefaultValue> getSecondaryTags() {
            return copyTagMap( secondaryTags, true );
        }
        /**
         * With cloneFlag false the shared source map itself is returned; both getters here pass
         * true.
         */
        private static LinkedHashMap<String, DataDTLimitDefaultValue> copyTagMap(
                LinkedHashMap<String, DataDTLimitDefaultValue> src, boolean cloneFlag
        ) {
            LinkedHashMap<String, DataDTLimitDefaultValue> dst;
            String methodName = "getTags";
            if( src == null ) {
                // String.format fills %s with methodName, and nothing is logged unless TraceLog is
                // enabled.
                TraceLog.debug(TAG, "%s: src == null", methodName);
                return null;
            }
            dst = src;
            if( cloneFlag ) {
                dst = copyTags(src);
            }
            return dst;
        }
    }
    /**
     * Its static blocks fill the maps once, in order, when the class is first accessed.
     */
    public static class ConfigDefaults {
        private static final LinkedHashMap<String, String> keyAliases = new LinkedHashMap<>();
        private static final LinkedHashMap<String, String> reverseAliases = new LinkedHashMap<>();
        /**
         * Each key is the same string passed as the item's name; getConfigItems copies the items
         * in this insertion order.
         */
        private static final LinkedHashMap<String, NameValue> configItems = new LinkedHashMap<>();
        /**
         * Each array holds one item; these keys also appear in configItems, paired with a
         * different number.
         */
        private static final LinkedHashMap<String, NameValue[]> configArrays = new LinkedHashMap<>();
        static {
            LinkedHashMap<String, String> a = keyAliases;
            a.put(                                      "", "combinationOptions");
            a.put(                                      "", "");
            a.put(                                      "", "");
            a.put(                                      "", "mcKernelCfg");
        }
        static {
            LinkedHashMap<String, String> a = reverseAliases;
        }
        static {
            LinkedHashMap<String, NameValue> a = configItems;
            a.put( "appIndex", new NameValue( "appIndex", "-1", -1 ) );
            a.put( "", new NameValue( "", "", 40710 ) );
            a.put( "appVersion", new NameValue( "appVersion", "", 40713 ) );
            a.put( "contactTACDefault", new NameValue( "contactTACDefault", "-1", -1 ) );
            a.put( "contactTACDenial", new NameValue( "contactTACDenial", "-1", -1 ) );
            a.put( "contactTACOnline", new NameValue( "contactTACOnline", "-1", -1 ) );
            a.put( "contactlessTACDefault", new NameValue( "contactlessTACDefault", "", 8096 ) );
            a.put( "contactlessTACDenial", new NameValue( "contactlessTACDenial", "", 8097 ) );
            a.put( "contactlessTACOnline", new NameValue( "contactlessTACOnline", "", 8098 ) );
            a.put( "defaultTDOL", new NameValue( "defaultTDOL", "97", 151 ) );
            a.put( "defaultDDOL", new NameValue( "defaultDDOL", "", 40777 ) );
            a.put( "contactlessTransactionLimit", new NameValue( "contactlessTransactionLimit", "", 57255 ) );
            a.put( "contactlessTransactionLimitODCV", new NameValue( "contactlessTransactionLimitODCV", "", 8101 ) );
            a.put( "contactlessCVMRequiredLimit", new NameValue( "contactlessCVMRequiredLimit", "", 57256 ) );
            a.put( "contactlessFloorLimit", new NameValue( "contactlessFloorLimit", "", 57254 ) );
            a.put( "terminalFloorLimit", new NameValue( "terminalFloorLimit", "", 40731 ) );
            a.put( "terminalCapabilities", new NameValue( "terminalCapabilities", "", 40755 ) );
            a.put( "additTermCapabilities", new NameValue( "additTermCapabilities", "", 40768 ) );
            a.put( "overseaFloorLimit", new NameValue( "overseaFloorLimit", "", 57215 ) );
            a.put( "terminalCountryCode", new NameValue( "terminalCountryCode", "", 40730 ) );
            a.put( "transCurrencyCode", new NameValue( "transCurrencyCode", "", 24362 ) );
            a.put( "eType", new NameValue( "eType", "-1", -1 ) );
            a.put( "eBitField", new NameValue( "eBitField", "-1", -1 ) );
            a.put( "eRSBThresh", new NameValue( "eRSBThresh", "-1", -1 ) );
            a.put( "eRSTarget", new NameValue( "eRSTarget", "-1", -1 ) );
            a.put( "", new NameValue( "", "-1", -1 ) );
            a.put( "terminalType", new NameValue( "terminalType", "", 40757 ) );
            a.put( "", new NameValue( "", "", 40732 ) );
            a.put( "", new NameValue( "", "", 40806 ) );
            a.put( "transactionType", new NameValue( "transactionType", "", 156 ) );
            a.put( "pwaveEnchancedDDAIdr", new NameValue( "pwaveEnchancedDDAIdr", "", 57091 ) );
            a.put( "pwaveCVMRequirement", new NameValue( "pwaveCVMRequirement", "", 57092 ) );
            a.put( "pwaveDispOfflFundIdr", new NameValue( "pwaveDispOfflFundIdr", "", 57093 ) );
            a.put( "cltTermEntryCap", new NameValue( "cltTermEntryCap", "", 57279 ) );
            a.put( "", new NameValue( "", "DFBE", 57278 ) );
            a.put( "", new NameValue( "", "", 57253 ) );
            a.put( "contactlessKernelInfo", new NameValue( "contactlessKernelInfo", "", 57252 ) );
            a.put( "combinationOptions", new NameValue( "combinationOptions", "", 57249 ) );
            a.put( "xpTermCap", new NameValue( "xpTermCap", "", 40813 ) );
            a.put( "", new NameValue( "", "", 40814 ) );
            a.put( "", new NameValue( "", "", 8088 ) );
            a.put( "", new NameValue( "", "", 8089 ) );
            a.put( "mcKernelCfg", new NameValue( "mcKernelCfg", "", 8091 ) );
            a.put( "", new NameValue( "", "", 40787 ) );
            a.put( "mcSecurityCap", new NameValue( "mcSecurityCap", "", 8095 ) );
            a.put( "acquirerIdentifier", new NameValue( "acquirerIdentifier", "", 40705 ) );
            a.put( "transCurrencyExponent", new NameValue( "transCurrencyExponent", "", 24374 ) );
            a.put( "merchantNameAndLocation", new NameValue( "merchantNameAndLocation", "", 40782 ) );
            a.put( "merchantIdentifier", new NameValue( "merchantIdentifier", "", 40726 ) );
            a.put( "merchantCatCode", new NameValue( "merchantCatCode", "", 40725 ) );
            a.put( "terminalRiskMgmData", new NameValue( "terminalRiskMgmData", "", 40733 ) );
        }
        static {
            LinkedHashMap<String, NameValue[]> a0 = configArrays;
            NameValue[] a = new NameValue[1];
            a[0] = new NameValue("contactlessFloorLimit", "", 8099);
            a0.put("contactlessFloorLimit", a);
            a = new NameValue[1];
            a[0] = new NameValue("contactlessCVMRequiredLimit", "", 8102);
            a0.put( "contactlessCVMRequiredLimit", a);
            a = new NameValue[1];
            a[0] = new NameValue("contactlessTransactionLimit", "", 8100);
            a0.put("contactlessTransactionLimit", a);
        }
        /**
         * true copies keyAliases, false copies reverseAliases; the copy keeps insertion order.
         */
        public static final LinkedHashMap<String, String> getAliases( boolean direction ) {
            if( direction )
                return copyStrings( keyAliases );
            else
                return copyStrings( reverseAliases );
        }
        /**
         * A null or unknown key gives null; otherwise the stored array itself is returned rather
         * than a copy, so writes into it change what later callers get.
         */
        public static NameValue[] getArrayDefaults( String key ) {
            if( key == null )
                return null;
            return configArrays.get( key );
        }
        /**
         * Each call builds new NameValue objects through deepCopy.
         */
        public static final LinkedHashMap<String, NameValue> getConfigItems() {
            return deepCopy( configItems );
        }
        private static LinkedHashMap<String, NameValue> deepCopy( LinkedHashMap<String, NameValue> src ) {
            if( src == null )
                return null;
            // Built as a raw LinkedHashMap and returned through an unchecked conversion; each
            // value is rebuilt through NameValue's copy constructor.
            LinkedHashMap dst = new LinkedHashMap<>();
            Set<String> kS = src.keySet();
            for( String k: kS ) {
                NameValue v = src.get( k );
                dst.put( k, new NameValue( v ) );
            }
            return dst;
        }
    }


}
